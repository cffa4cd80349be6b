package dalbetia.mobile;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the app under Robolectric: embedded activities (ActivityGroup,
 * TabActivity) run for real, and each activity the app starts is started, as the system would.
 */
public final class AppHost {

	/** The activities started so far, in order. */
	public final List<Activity> started = new ArrayList<Activity>();

	/** Starts the app from its launcher activity. */
	public Activity Start() {
		started.add(Robolectric.buildActivity(dalbetia.mobile.activity.BxStartingActivity.class).setup().get());
		return started.get(0);
	}

	/**
	 * Runs the main looper for the given time while the app's own threads work, starting each
	 * activity that the app asks for.
	 */
	public void Run(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					started.add(Robolectric.buildActivity(cls, next).setup().get());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				continue;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds, for 20 s at most. */
	public boolean RunUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Run(50);
		}
		return true;
	}

	public Activity Last() {
		return started.get(started.size() - 1);
	}

	/** What a screen shows: its class, its visible texts and the rows of its lists. */
	public static String Describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		Describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void Describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			out.append(" {rows: ").append(((AdapterView<?>) view).getAdapter().getCount()).append('}');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@ForType(LocalActivityManager.class)
	interface LocalActivityManagerReflector {
		@Direct
		Window startActivity(String id, Intent intent);
	}

	/** Lets LocalActivityManager start embedded activities, and gives them their parent. */
	@Implements(LocalActivityManager.class)
	public static class ShadowLocalActivityManagerHost {
		@RealObject
		LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
			if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
				ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
				Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
				Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (proxy, method, args) -> false);
				ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
			}
			Window window = reflector(LocalActivityManagerReflector.class, real).startActivity(id, intent);
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			shadowOf(real.getActivity(id)).setParent(parent);
			return window;
		}
	}

	/** The real TabHost, ViewAnimator, TabSpec and TabActivity instead of Robolectric's fakes. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}
}
