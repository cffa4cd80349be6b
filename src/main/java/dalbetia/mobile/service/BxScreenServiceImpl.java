/*
 * Drives screen-to-screen navigation for the app. Each move comes from the navigation rules of the
 * screen model, which is read from the root data context under "screen:model". Delegate and
 * DelegateFromUpdate embed the first screen into a host ActivityGroup through PushInParent.
 * Screens report their results to OnLeave, which acts on each command: it can go back, exit, store
 * a value, open a URL, refresh a data source, or look up a rule and start the next screen through
 * Push. SetCurrent records the visible screen. The licensing service is fetched in InitService,
 * which must run before Delegate or SetCurrent use it.
 */
package dalbetia.mobile.service;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import dalbetia.mobile.activity.BxStartingActivity;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxDataSouceAware;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenListener;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.screen.BxTabGroup;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUpdateManager;
import dalbetia.mobile.view.anim.BxTransitionUtils;

/**
 * The <tt>BxScreenService</tt> manages application screen navigation and maintains current
 * application screen view state including currently displayed screen. This implementation
 * performs all operations on the underlying in memory screen state using the global application model
 * object 'screen:model'.
 * 
 * Instances are created through the {@link BxServiceFactory}.
 */
class BxScreenServiceImpl extends BxBaseService implements BxScreenService, BxScreenListener {

	private static final String LOG_TAG = "BxScreenService";

	/**
	 * Stands for "no override": a result bundle without the flag key, or with the value -1, leaves
	 * the intent's default flags untouched.
	 */
	private static final int INTENT_FLAG_NONE = -1;
	
	/**
	 * Holds the last screen passed to SetCurrent; stays null until the first call.
	 */
	private BxScreen topScreen;
	
	/**
	 * Set once in InitService; Delegate and SetCurrent dereference it without a null check.
	 */
	private BxLicensingService licensingService;

	/**
	 * The IsInitialized guard keeps repeated calls from fetching the licensing service again.
	 */
	void InitService() {
		if(!IsInitialized()) {
			licensingService = BxServiceFactory.GetLicensingService();
			super.InitService();
		}
	}
	
	/**
	 * Initiates the screen processing of the screen model.
	 */
	public void Delegate(ActivityGroup hostActivity) {

		if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Executing Delegate method...");
		
		// Read on every call rather than cached, so navigation always uses whatever model is
		// stored under the key at that moment.
		BxScreenModel model = (BxScreenModel)BxDataContext.GetRootContext().Get("screen:model");
		
		// A null source screen with the "start" command selects the entry navigation of the model.
		BxScreenModel.BxScreenNavigation nav = model.GetScreenNavigation(null, "start");
		Class<? extends Activity> toScreenClazz = model.GetScreenClassForID(nav.GetToScreenID());
		
		// A null bundle means no intent flag override and no extras besides the screen name and
		// interstitial id.
		this.PushInParent(hostActivity, nav, toScreenClazz, null);
		
		licensingService.PushRequest("LAUNCHED");		
	}
	
	/**
	 * Initiates the screen processing of the screen model from update process.
	 */
	public void DelegateFromUpdate(ActivityGroup hostActivity, String fromScreenId, BxScreenResult screenResult) {

		if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Executing Delegate method...");
		
		BxScreenModel model = (BxScreenModel)BxDataContext.GetRootContext().Get("screen:model");
		
		// Resumes after an update by following the "next" rule of the given screen; the result's
		// bundle, if any, becomes extras and may carry an intent flag.
		BxScreenModel.BxScreenNavigation nav = model.GetScreenNavigation(fromScreenId, "next");
		Class<? extends Activity> toScreenClazz = model.GetScreenClassForID(nav.GetToScreenID());
		
		this.PushInParent(hostActivity, nav, toScreenClazz, (screenResult != null?screenResult.GetData():null));
		
	}

	public void OnLeave(BxScreen screen, BxScreenResult result) {
		
		if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, String.format("'%s' screen called its Leave(%s)" ,screen, result));
		
		// Back and exit cancel the update process here; custom commands cancel it further down,
		// while store, noop, launch and refresh leave it running.
		if(result.IsBackCommand() || result.IsExitCommand()) {
			//cancel update process
			BxUpdateManager.CancelUpdateProcess();
		}

		if(result.IsBackCommand()) {
			
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'back' command...");
			
			Activity activity = (Activity)screen;
			// A screen hosted in a BxTabGroup is popped from that group; any other screen goes
			// through Pop, which reads the animations stored in its screen context.
			if(activity.getParent() != null && activity.getParent() instanceof BxTabGroup) {
				BxTabGroup tabGroup = (BxTabGroup)activity.getParent();
				tabGroup.Pop();
			} else {
				this.Pop((Activity)screen, screen.GetScreenContext());
			}
		} else if(result.IsExitCommand()) {
			
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'exit' command...");
			
			Activity activity = (Activity)screen;
			// CLEAR_TOP brings back an existing BxStartingActivity in the task and finishes the
			// activities above it; the "exit" extra tells it to close, and the caller also
			// finishes itself.
			Intent intent = new Intent(activity, BxStartingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("exit", true);
			activity.startActivity(intent);
			activity.finish();
		} else if(result.IsStoreCommand()) {
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'store' command...");
			// A non-empty params value is saved in the non-manageable scope; a missing bundle or
			// an empty value removes the stored entry, so a bare store command clears it.
			Bundle bundle = result.GetData();
			String params = null;
			if(bundle != null) {
				params = bundle.getString("@@@{bx:app:params}@@@");
			}
			BxResourceService resourceService = BxServiceFactory.GetResourceService();
			if(!TextUtils.isEmpty(params)) {
				if(BxLogger.IsInfo()) BxLogger.info(LOG_TAG, String.format("Storing %s = %s", "@@@{bx:app:params}@@@", params));
				resourceService.Set("@@@{bx:app:params}@@@", params, "literal", BxResourceService.SCOPE_NON_MANAGEABLE_DATA);
			} else {
				if(BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "No data to store found in the 'store' command. Removing currently stored information.");
				resourceService.Remove("@@@{bx:app:params}@@@");
			}
		} else if(result.IsNoOpCommand()) {
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'noop' command - doing nothing.");
		} else if("launch".equals(result.GetCommand())) {
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'launch' command - starting exgternal aplication.");
			Bundle bundle = result.GetData();
			if(bundle != null) {
				// The URL is opened with ACTION_VIEW from the sending screen; an empty URL or a
				// missing bundle is only logged.
				String url = bundle.getString("URL");
				if(!TextUtils.isEmpty(url)) {
			        // Any screen activity starts the viewer (the tab bar and the legacy map are no BxActivity).
			        Intent wvIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        ((Activity)screen).startActivity(wvIntent);
				} else {
					BxLogger.warn(LOG_TAG, "Launch command 'URL' is empty.");
				}
			} else {
				BxLogger.warn(LOG_TAG, "Launch command does not have a bundle data (ScreenResult).");
			}
		} else if("refresh".equals(result.GetCommand())) {
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'refresh' datasource command...");
			// Only screens implementing BxDataSouceAware can be refreshed; for any other sender a
			// warning is logged.
			if(screen instanceof BxDataSouceAware) {
				((BxDataSouceAware)screen).RefreshDataSource();
			} else {
				if(BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Refresh command detected but the sender screen is not: BxDataSouceAware.");
			}
		} else {
			if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Handling 'custom command' command...");
			BxScreenModel model = (BxScreenModel)BxDataContext.GetRootContext().Get("screen:model");
			
			if(BxLogger.IsDebug()) BxLogger.debug("Retrieving screen navigation command...");
			// Any other command name is looked up as a rule keyed by the current screen id and
			// that command.
			BxScreenModel.BxScreenNavigation nav = model.GetScreenNavigation(screen.GetScreenId(), result.GetCommand());
			
			if(BxLogger.IsDebug()) BxLogger.debug("Received navigation command: " + nav);
			
			// The flag set here is read by Push after it starts the next screen, and makes it
			// finish the current activity.
			if("urn:bx:mobile:history:screen:from:remove".equalsIgnoreCase(nav.GetHistoryScreen())) {
				//set the flag in the result to instruct BxScreenService to remove the 'from' screen from the stack.
				result.SetRemoveFromScreenFromStack(true);
			}
			
			//cancel update process
			BxUpdateManager.CancelUpdateProcess();
			
			Class<? extends Activity> toScreenClazz = model.GetScreenClassForID(nav.GetToScreenID());
			// The result must have been non-null since the command checks above, and Push reads
			// its bundle for extras and flags.
			Push((Activity) screen, nav, toScreenClazz, result);
		}
		
	}

	/**
	 * @param current
	 * @param nav
	 * @param toScreenClazz
	 * @param result
	 */
	private void Push(Activity current, BxScreenModel.BxScreenNavigation nav, Class<? extends Activity> toScreenClazz, BxScreenResult result) {
		if(BxLogger.IsInfo()) BxLogger.info("Starting new activity: " + nav);

		// The enter pair animates this transition right away; the exit pair is stored under
		// "enterAnim" and "exitAnim", the same keys Pop reads to animate closing the new screen.
		int exTransId[] = BxTransitionUtils.GetEnterTrans(nav.GetTransitionId());
		int refTransId[] = BxTransitionUtils.GetExitTrans(nav.GetTransitionId());

		Bundle context = result.GetData();

		Intent i = new Intent(current,toScreenClazz);
		
		int intentFlag = INTENT_FLAG_NONE;
		if (context != null) {
			// For example, a bundle holding FLAG_ACTIVITY_CLEAR_TOP under this key makes setFlags
			// replace all default flags with that value.
			intentFlag = context.getInt("urn:bx:extra:intent:flag", INTENT_FLAG_NONE);
		}

		if (intentFlag != INTENT_FLAG_NONE) {
			i.setFlags(intentFlag);
		}
		
		String scrId = nav.GetToScreenID();
		i.putExtra("screenName", scrId);
		i.putExtra("enterAnim", refTransId[0]);
		i.putExtra("exitAnim", refTransId[1]);
		i.putExtra("urn:bx:mobile:cxt:interstitial", nav.GetInterstitialScreenID());
		// Added after the fixed extras, so a bundle key named "screenName", for example, overrides
		// the navigation's screen id.
		if(context != null) {
			i.putExtras(context);
		}

		// Only a "hosted" target inside a tab group goes into the group, with the transition set
		// on the group; every other case starts a normal activity, even from inside a tab group.
		if(current.getParent() != null && current.getParent() instanceof BxTabGroup
				&& "urn:bx:mobile:target:hosted".equals(nav.GetTarget())) {
			BxTabGroup tabGroup = (BxTabGroup)current.getParent();
			tabGroup.Push(scrId, i);
			current.getParent().overridePendingTransition(exTransId[0], exTransId[1]);
		} else {
			current.startActivity(i);
			current.overridePendingTransition(exTransId[0], exTransId[1]);
		}
		
		//The screen result object may tell us to destroy the screen when starting the new one
		if(result.ShouldRemoveFromScreenFromStack()) {
			// Finishing after startActivity keeps the new screen launched even though the current
			// one is removed from the back stack.
			current.finish();
		}

	}

	/**
	 * This method can be used by low level client code (like BxUpdateActivity),
	 * because we need the parent activity even if we do not use its SubActivity API,
	 * but we still need to add the view of the started activity.
	 * 
	 * @param parent
	 * @param nav
	 * @param toScreenClazz
	 * @param context
	 */
	public void PushInParent(ActivityGroup parent, BxScreenModel.BxScreenNavigation nav, Class<? extends Activity> toScreenClazz, Bundle context) {
		if(BxLogger.IsInfo()) BxLogger.info("Starting new activity in parent: " + nav);

		// The activity runs inside the ActivityGroup's LocalActivityManager with its class name as
		// its id, and its decor view replaces the parent's content, so no separate activity window
		// is shown.
		Intent i = new Intent(parent,toScreenClazz);
		
		int intentFlag = INTENT_FLAG_NONE;
		if (context != null) {
			intentFlag = context.getInt("urn:bx:extra:intent:flag", INTENT_FLAG_NONE);
		}

		if (intentFlag != INTENT_FLAG_NONE) {
			i.setFlags(intentFlag);
		}
		
		String scrId = nav.GetToScreenID();
		// Because no animation extras are stored, a later Pop of this screen finds no keys and
		// passes 0, 0, which means no animation.
		i.putExtra("screenName", scrId);
		//nested activities don't use transitions
		i.putExtra("urn:bx:mobile:cxt:interstitial", nav.GetInterstitialScreenID());
		if(context != null) {
			// Same order as in Push: extras from the bundle override the fixed ones.
			i.putExtras(context);
		}

        Window w = parent.getLocalActivityManager().startActivity(toScreenClazz.getName(), i);
        View wd = w.getDecorView();
        parent.setContentView(wd);
	}

	/**
	 * The context must not be null because it is read directly; a missing key leaves its animation
	 * at 0.
	 */
	public void Pop(Activity current, Bundle context) {
		
		int enterAnim = 0;
		Integer tmp = (Integer)context.get("enterAnim");
		if(tmp != null) {
			enterAnim = tmp.intValue();
		}
		int exitAnim = 0;
		tmp = (Integer)context.get("exitAnim");
		if(tmp != null) {
			exitAnim = tmp.intValue();
		}
		Activity activity = current;
		// A tab group parent pops its own stack and returns without animation; any other parent,
		// such as a host ActivityGroup, is finished in place of the child.
		if(activity.getParent() != null) {
			if(activity.getParent() instanceof BxTabGroup) {
				BxTabGroup tabGroup = (BxTabGroup)activity.getParent();
				tabGroup.Pop();
				return;
			} else {
				activity = activity.getParent();
			}
		}
		activity.finish();
		// Called right after finish so that the pair replaces the default close animation.
		activity.overridePendingTransition(enterAnim, exitAnim);
	}

	public BxScreen GetTopScreen() {
		// Only logs a warning; callers still get null before any screen has called SetCurrent.
		if(topScreen == null && BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "No current top screen available in the application!");
		return topScreen;
	}

	/**
	 * The screen must not be null, since its id is logged and sent to licensing as a DISPLAYSCREEN
	 * request on every call.
	 */
	public void SetCurrent(BxScreen currentScreen) {
		topScreen = currentScreen;
		if(BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Current screen set to (from callback): " + topScreen.GetScreenId());
		licensingService.PushRequest("DISPLAYSCREEN", topScreen.GetScreenId());
	}

}
