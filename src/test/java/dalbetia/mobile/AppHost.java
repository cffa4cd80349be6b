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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewAnimator;

import dalbetia.mobile.activity.BxStartingActivity;
import dalbetia.mobile.service.BxServiceFactory;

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

import contentserver.ContentServer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of running the app under Robolectric: embedded activities (ActivityGroup,
 * TabActivity) run for real, and each activity the app starts is started, as the system would.
 */
public final class AppHost {

	/** The activities started so far, in order, embedded ones included. */
	public static final List<Activity> started = new ArrayList<Activity>();

	public AppHost() {
		NewProcess();
	}

	/**
	 * Drops what a process holds (services, contexts, memory caches) and creates the application
	 * anew, as the system does after the app's process ended; its files stay.
	 */
	public void NewProcess() {
		started.clear();
		BxServiceFactory.DestroyServices();
		Reset("dalbetia.mobile.BxApplicationContext", "instance");
		Reset("dalbetia.mobile.model.datacontext.BxDataContext", "rootContext", "rootScreenContext");
		Reset("dalbetia.mobile.service.BxLicensingServiceImpl", "sessionId");
		Reset("dalbetia.mobile.util.BxUpdateManager", "checkUpdateTask", "manageableUpdateTask", "updateDialog");
		Reset("dalbetia.mobile.service.BxResourceInformationServiceImpl$BxResourcesMetaInformation", "instance");
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Starts the app from its launcher activity. */
	public Activity Start() {
		Activity start = Robolectric.buildActivity(BxStartingActivity.class).setup().get();
		started.add(0, start);
		return start;
	}

	private static void Reset(String className, String... fields) {
		try {
			for (String field : fields) {
				ReflectionHelpers.setStaticField(Class.forName(className), field, null);
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Copies the sample content to a new folder, with each replacement (text, then its new text)
	 * made in the manifest, and serves it on the port of the app's manifest URL.
	 */
	public static ContentServer Serve(String... manifestReplacements) throws IOException {
		Path folder = Files.createTempDirectory("content");
		try (Stream<Path> files = Files.list(Paths.get("stubs/content"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, folder.resolve(file.getFileName()));
			}
		}
		Path manifest = folder.resolve("manifest.xml");
		String text = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
		for (int i = 0; i < manifestReplacements.length; i += 2) {
			text = text.replace(manifestReplacements[i], manifestReplacements[i + 1]);
		}
		Files.write(manifest, text.getBytes(StandardCharsets.UTF_8));
		return new ContentServer(8765, folder, 300).Start();
	}

	/** The last activity started of the given class, or null. */
	public <T extends Activity> T Find(Class<T> cls) {
		for (int i = started.size() - 1; i >= 0; i--) {
			if (cls.isInstance(started.get(i))) {
				return cls.cast(started.get(i));
			}
		}
		return null;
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
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			out.append(" {rows: ").append(adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++) {
				out.append(" (");
				Describe(adapter.getView(i, null, (ViewGroup) view), out);
				out.append(" )");
			}
			out.append('}');
			return;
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
			started.add(real.getActivity(id));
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
