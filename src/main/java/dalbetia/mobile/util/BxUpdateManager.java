package dalbetia.mobile.util;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxApplicationContext;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxClassicScreenDelegate;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.screen.BxUpdateScreen;
import dalbetia.mobile.service.BxBootService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTaskService;
import dalbetia.mobile.service.BxTaskService.BxTask;
import dalbetia.mobile.service.BxTaskService.BxTaskListener;

/**
 * Coordinates one check-for-update task and at most one update dialog across screens. The state is
 * static, so a new screen calling in replaces the previous task and closes the previous dialog.
 */
public class BxUpdateManager
{
	//#region fields
	private static final String LOG_TAG = "BxUpdateManager";
	/**
	 * Guards cancelling, replacing and clearing the task handles, and showing or dismissing the
	 * dialog.
	 */
	private static final Object LOCKER = new Object();
	
	private static volatile UpdateAsyncTask checkUpdateTask;
	/**
	 * This is the handle returned by EnqueueTask. Its status decides whether a running check gets
	 * cancelled before a new one starts.
	 */
	private static volatile BxTaskService.BxManageableTask<Boolean, Void> manageableUpdateTask;
	
	/**
	 * At most one dialog is referenced. Any earlier one is dismissed before a new check starts or
	 * a new dialog opens.
	 */
	private static volatile AlertDialog updateDialog; 
	//#endregion
	
	public static void SetUpdateRequestExecuted(boolean value)
	{
		final BxApplicationContext ctx = BxApplicationContext.GetInstance();
		ctx.PutBoolean("boot:has_checked_for_update", value);
		
		if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, String.format("Application context key '%s' set to '%s'.", "boot:has_checked_for_update", value));
	}
	
	public static boolean HasUpdateRequestExecuted()
	{
		final BxApplicationContext ctx = BxApplicationContext.GetInstance();
		// Returns false until the key has been set, so a check runs on first use.
		return ctx.Get("boot:has_checked_for_update", Boolean.FALSE);
	}
	
	/**
	 * Starts a check only when the network is connected, the context allows checks and no answer
	 * has been recorded. firstTimeDelegate is handed back to the delegate when the user declines.
	 */
	public static void CheckForNewVersion(Activity senderActivity, BxClassicScreenDelegate delegate, boolean firstTimeDelegate)
	{
		// Runs before any of the guards, so a stale dialog closes even when no new check starts.
		TryCloseUpdateDialog();
		
		final BxApplication app = BxApplication.GetInstance();
		if (app.IsNetworkAvailableAndConnected())
		{
			final BxApplicationContext ctx = BxApplicationContext.GetInstance();
			if (ctx.CheckForNewVersion() && !HasUpdateRequestExecuted())
			{
				synchronized (LOCKER)
				{
					//- cancel a previous task that is still pending or running
					if (manageableUpdateTask != null && (manageableUpdateTask.GetStatus() == BxTaskService.STATUS_PENDING || manageableUpdateTask.GetStatus() == BxTaskService.STATUS_RUNNING))
					{
						manageableUpdateTask.CancelTask();
					}
					
					//- prepare async task only if the sender activity is different from update screen
					if (!(senderActivity instanceof BxUpdateScreen))
					{
						// The constructor throws unless senderActivity is a non-null BxScreen.
						// This happens after any previous task was already cancelled.
						checkUpdateTask = new UpdateAsyncTask(senderActivity, delegate, firstTimeDelegate);
						
						//- execute task
						if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Check for update request not yet executed. Starting async task to check for update...");
						
						final BxTaskService taskService = BxServiceFactory.GetTaskService();
						// The same object is task and listener, so its own callbacks receive the
						// result.
						manageableUpdateTask = taskService.EnqueueTask(checkUpdateTask, checkUpdateTask);
					}
				}
			}	
		}
	}
	
	public static void CancelUpdateProcess()
	{
		synchronized (LOCKER)
		{
			if (manageableUpdateTask != null && (manageableUpdateTask.GetStatus() == BxTaskService.STATUS_PENDING || manageableUpdateTask.GetStatus() == BxTaskService.STATUS_RUNNING))
			{
				if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Trying to cancel check to update async task.");
				manageableUpdateTask.CancelTask();
				
				manageableUpdateTask = null;
				checkUpdateTask = null;
			}
		}
	}
	
	/**
	 * A failing dismiss is only logged. The reference is cleared either way, so it is never
	 * retried.
	 */
	private static void TryCloseUpdateDialog()
	{
		synchronized (LOCKER)
		{
			if (updateDialog != null) //- TODO: may try to re-check 'isShowing()' property 
			{
				if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Update dialog opened. Closing old dialog.");
			
				try
				{
					updateDialog.dismiss();
				}
				catch (Exception ex)
				{
					if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Could not close update dialog.", ex);	
				}
				
				updateDialog = null;
			}
		}
	}
	
	/**
	 * Runs the version query off the caller, then shows the dialog from OnSuccess.
	 */
	private static final class UpdateAsyncTask implements BxTask<Boolean, Void>, BxTaskListener<Boolean, Void>
	{
		//#region fields
		private final Activity sourceActivity;
		private final BxClassicScreenDelegate delegate;
		private final boolean firstTimeDelegate;
		//#endregion
		
		//#region constructor
		public UpdateAsyncTask(Activity activity, BxClassicScreenDelegate delegate, boolean firstTimeDelegate)
		{
			if (activity == null) throw new IllegalArgumentException("'activity' cannot be NULL.");
			// Must be a BxScreen because the positive button casts it for OnLeave.
			if (!(activity instanceof BxScreen)) throw new IllegalArgumentException("'activity' must be BxScreen.");
			
			this.sourceActivity = activity;
			this.delegate = delegate;
			this.firstTimeDelegate = firstTimeDelegate;
		}
		//#endregion
		
		//#region BxTask<Boolean, Void>
		@Override
		public void OnStarted(BxTask<Boolean, Void> sender) { }

		@Override
		public Boolean Execute(Void... params)
		{
			if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Executing check for update query...");
			
			final BxBootService bootService = BxServiceFactory.GetBootService();
			return bootService.HasNewVersion();
		}
		
		@Override
		public void OnSuccess(BxTask<Boolean, Void> sender, Boolean result)
		{
			if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Check for update query executed. Result: " + result);
			
			// Closes any earlier dialog so only one is shown at a time.
			TryCloseUpdateDialog();
			if (result)
			{
				if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Preparing update information dialog...");
				
				//- callback button listener for update dialog buttons
				final DialogInterface.OnClickListener updateDialogClickListener = new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						//- user has clicked the mandatory button and selected if he wants to download the update or not
						//- update request has been accomplished for the application current session
						SetUpdateRequestExecuted(true);
						if (BxLogger.IsDebug()) BxLogger.debug(LOG_TAG, "Update infor dialog closed with user input.");
						
						//- execute the update request based on user input
						//	* positive button - execute update
						//	* otherwise - notify the delegate, if any
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "User wants to start update process. Preparing to execute 'update' command.");
							
							//- navigate to update screen
							BxScreenResult result = new BxScreenResult("update");
							BxServiceFactory.GetScreenService().OnLeave((BxScreen)sourceActivity, result);
						}
						else if (delegate != null)
						{
							// Any non-positive button passes firstTimeDelegate back to the
							// delegate.
							delegate.Delegate(firstTimeDelegate);
						}
					}
				};
				
				Activity activityContext = sourceActivity;
				// Inside an ActivityGroup, the dialog is built on the parent activity, which owns
				// the window the child is embedded in.
				if (activityContext.getParent() instanceof ActivityGroup)
				{
					activityContext = sourceActivity.getParent();
				}
				
				final BxDataContext dcCtx = BxDataContext.GetRootScreenContext();
				
				// Texts come from the root screen data context, with the English literals used
				// when a key is absent.
				final String title = (String) dcCtx.Get("update.title", "Update available"); 
				final String message = (String) dcCtx.Get("update.message", "An update is available. Would you like to download it now?");
				final String positiveButton = (String) dcCtx.Get("update.button.yes", "Yes"); 
				final String negativeButton = (String) dcCtx.Get("update.button.no", "No");

				final AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(activityContext);
				updateDialogBuilder.setTitle(title);
				updateDialogBuilder.setMessage(message);
				updateDialogBuilder.setPositiveButton(positiveButton, updateDialogClickListener);
				updateDialogBuilder.setNegativeButton(negativeButton, updateDialogClickListener);
				// Back cannot close the dialog, so it only closes through the listener that sets
				// the flag.
				updateDialogBuilder.setCancelable(false);
				
				synchronized (LOCKER)
				{
					//- show new dialog
					try
					{
						// If show throws, updateDialog stays null, since it was cleared just
						// before.
						updateDialog = updateDialogBuilder.show();
					}
					catch (Exception ex)
					{
						if (BxLogger.IsWarn()) BxLogger.warn(LOG_TAG, "Could not open update dialog.", ex);	
					}
				}
			}
			
			// The handles are cleared whether or not a dialog was shown, letting a later call
			// start a new check unless the flag is set. As in OnCancel, only this task's own.
			synchronized (LOCKER)
			{
				if (checkUpdateTask == this)
				{
					checkUpdateTask = null;
					manageableUpdateTask = null;
				}
			}
		}
		
		/**
		 * A failed query shows nothing and leaves the flag unset.
		 */
		@Override
		public void OnFailure(BxTask<Boolean, Void> sender, Throwable exception)
		{
			//- suppress this
		}
		
		@Override
		public void OnCancel(BxTask<Boolean, Void> sender)
		{
			if (BxLogger.IsInfo()) BxLogger.info(LOG_TAG, "Update task canceled.");
			
			synchronized (LOCKER)
			{
				// The identity check keeps a late cancel of a replaced task from closing the dialog
				// or clearing the handles of the task that replaced it.
				if (checkUpdateTask == this)
				{
					// TryCloseUpdateDialog takes LOCKER again; Java monitors are reentrant.
					TryCloseUpdateDialog();
					checkUpdateTask = null;
					manageableUpdateTask = null;
				}
			}
		}
		//#endregion
	}
}
