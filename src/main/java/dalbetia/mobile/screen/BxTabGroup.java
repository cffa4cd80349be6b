package dalbetia.mobile.screen;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.AnimationUtils;

import dalbetia.mobile.R;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.view.BxViewFlipper;

import java.util.List;
import java.util.Vector;

/**
 * Activity group for a tab gesture. Basically a tab gesture will
 * be used as click action of the tab button in the tab bar screen.
 * A tab group contains one or more tab screens to be navigated.
 * 
 * Thus, a tab activity group has its own history as push and pop
 * methods. Screens are changed in the group "inside" the tab
 * with a fade animation.
 * 
 * @see BxTabBarScreen How a tab activity group is used.
 *
 */
public class BxTabGroup extends ActivityGroup {
	
    BxViewFlipper flipper;
	LocalActivityManager localActivityManager;
	Context context;
	String scrId;

	/**
	 * Read when the group is constructed, so the root context must already hold "screen:model".
	 */
	BxScreenModel model = (BxScreenModel) BxDataContext.GetRootContext().Get("screen:model");
	List<String> scrIds = new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.flipper = new BxViewFlipper(this);
		this.localActivityManager = getLocalActivityManager();

        // The intent must carry extras and a mapped screen ID, or creation fails.
        String firstScrId = getIntent().getExtras().getString("screenName");
        this.scrId = firstScrId;
        String firstScrInterst = getIntent().getExtras().getString("urn:bx:mobile:cxt:interstitial");
		Class<? extends Activity> firstScrCls = model.GetScreenClassForID(firstScrId);

		this.Push(firstScrCls, firstScrId, firstScrInterst);
		this.setContentView(this.flipper);
		// Animations are set after the first push, so the first screen appears without a fade.
		this.flipper.setInAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fade_in));
		this.flipper.setOutAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fade_out));
	}

	public void Push(Class<? extends Activity> cls, String scrId, String scrInterst) {
		Intent intent = new Intent(this.context, cls);
		intent.putExtra("screenName", scrId);
		intent.putExtra("urn:bx:mobile:cxt:interstitial", scrInterst);
		this.Push(scrId, intent);
	}

	public void Push(String scrId, Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window w = this.localActivityManager.startActivity(scrId, intent);
		this.flipper.addView(w.getDecorView());
		this.flipper.showNext();
		// Tracks push order for Pop; the same ID pushed twice appears twice.
		this.scrIds.add(scrId);
	}

	public void Pop() {
		// The first screen is never popped; backing out of it goes to the parent tab screen.
		if (this.scrIds.size() > 1) {
			String id = this.scrIds.remove(this.scrIds.size() - 1);
			// Flips back before removing the top view, so the fade goes to the previous screen.
			this.flipper.showPrevious();
			this.flipper.removeView(this.localActivityManager.getActivity(id).getWindow().getDecorView());
			// The popped screen's activity goes as well, unless the same id is still lower in the history.
			if (!this.scrIds.contains(id)) {
				this.localActivityManager.destroyActivity(id, true);
			}
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// Requires being hosted inside a parent activity such as BxTabBarScreen; back is always
		// handled by that parent.
		getParent().onBackPressed();
	}
}
