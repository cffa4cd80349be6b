/*
 * Plays the Android system's part for whole-app runs under Robolectric. It keeps a stack of screen
 * controllers, starts each activity the app asks for, tears screens down as they finish, and
 * records every activity, embedded ones too, in the static started list it shares with its
 * callers. Run is the pump: it idles the main looper, launches pending intents in the order the
 * app made them, hands video views a prepared player and pops finished screens. NewProcess and End
 * clear static state by reflection, so one JVM can host several process lifetimes. User actions
 * act on the screen Top picks, and Describe turns a screen into one line of text.
 */
package dalbetia.mobile;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ActivityThread;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.view.Window;
import android.media.MediaPlayer;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewAnimator;

import dalbetia.mobile.activity.BxStartingActivity;
import dalbetia.mobile.adapter.ImageAdapter;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenCommandDelegate;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.view.ViewFlow;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.google.android.gms.maps.model.Marker;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.Overlay;

import contentserver.ContentServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The host's part of running the app under Robolectric: embedded activities (ActivityGroup,
 * TabActivity) run for real, and each activity the app starts is started, as the system would.
 */
public final class AppHost extends ExternalResource {

	/**
	 * The servers started by Serve, stopped in after.
	 */
	private final List<ContentServer> servers = new ArrayList<ContentServer>();

	/** The activities started so far, in order, embedded ones included. */
	public static final List<Activity> started = new ArrayList<Activity>();

	/** The intents for other apps (viewers, share, mail, phone), in order. */
	public static final List<Intent> external = new ArrayList<Intent>();

	/** The activities on the screen stack, the one in front last. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	public AppHost() {
		// Starts from fresh process state, so a new host sees nothing left behind by an earlier
		// one.
		NewProcess();
	}

	/**
	 * Drops what a process holds (services, contexts, memory caches) and creates the application
	 * anew, as the system does after the app's process ended; its files stay.
	 */
	public void NewProcess() {
		// Screens are torn down and services dropped before the statics below are cleared and the
		// application is created again.
		End();
		started.clear();
		external.clear();
		// Video views of the old screens would never be prepared again; clearing this lets new
		// views with the same path be prepared.
		preparedVideos.clear();
		// Nulling these statics makes the app build them again on use; each class and field name
		// must match the app's own, or Reset fails.
		Reset("dalbetia.mobile.BxApplicationContext", "instance");
		Reset("dalbetia.mobile.model.datacontext.BxDataContext", "rootContext", "rootScreenContext");
		Reset("dalbetia.mobile.service.BxLicensingServiceImpl", "sessionId");
		Reset("dalbetia.mobile.util.BxUpdateManager", "checkUpdateTask", "manageableUpdateTask", "updateDialog");
		Reset("dalbetia.mobile.service.BxResourceInformationServiceImpl$BxResourcesMetaInformation", "instance");
		// The app's own task is put in front before onCreate runs, so the new application sees
		// itself as the foreground task.
		TaskInFront(RuntimeEnvironment.getApplication().getPackageName());
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** The system's list of tasks: the given package's in front. */
	private static void TaskInFront(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(packageName, "Main");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
	}

	/** The user goes to the home screen and comes back to the app; its state is saved meanwhile, as the system does. */
	public void HomeAndBack() {
		ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
		// The launcher's task goes in front before the pause, so any check of the running tasks
		// made while pausing or stopping finds another task in front.
		TaskInFront("com.android.launcher");
		front.pause().stop();
		for (Activity activity : started) {
			// each screen stopped, embedded ones included
			if (!activity.isFinishing()) {
				InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
			}
		}
		// Lets messages and background work run while the app is in the background.
		Run(500);
		TaskInFront(RuntimeEnvironment.getApplication().getPackageName());
		// Only the front screen is restarted; the screens below it stay stopped, as they were.
		front.restart().resume();
	}

	/** Starts the app from its launcher activity. */
	public Activity Start() {
		Activity start = Launch(new Intent(RuntimeEnvironment.getApplication(), BxStartingActivity.class));
		// The app's own handler ends the process on a crash; the crash is printed first, as a log would.
		Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Read after Launch, so the captured handler is whichever one is set once the launcher
		// activity is up; the wrapper prints and then delegates to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			e.printStackTrace();
			appHandler.uncaughtException(thread, e);
		});
		return start;
	}

	private static void Reset(String className, String... fields) {
		try {
			for (String field : fields) {
				// A class that cannot be found becomes an IllegalStateException, so a renamed
				// class fails the host at once.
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
	public ContentServer Serve(String... manifestReplacements) throws IOException {
		// Each call gets its own temporary copy, so manifest edits never touch the sample content
		// or another server's copy.
		Path folder = Files.createTempDirectory("content");
		try (Stream<Path> files = Files.list(Paths.get("stubs/content"))) {
			// Only the top level is copied; Files.copy of a subfolder creates an empty directory
			// without its contents.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, folder.resolve(file.getFileName()));
			}
		}
		Edit(folder.resolve("manifest.xml"), manifestReplacements);
		ContentServer server = new ContentServer(8765, folder, 300).Start();
		servers.add(server);
		return server;
	}

	/** Makes each replacement (text, then its new text) in a file of the served content, as its publisher would. */
	public static void Edit(Path file, String... replacements) throws IOException {
		String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		// Replacements come in pairs applied in order, so a later pair sees earlier changes: ("a",
		// "b", "b", "c") turns "a" into "c". With an odd count the last index fails with
		// ArrayIndexOutOfBoundsException before the file is written.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** Ends the app and stops the servers. */
	@Override
	protected void after() {
		// End runs before the servers stop, so the app's last tasks can still reach them.
		End();
		for (ContentServer server : servers) {
			server.Stop();
		}
	}

	/**
	 * Ends the app as the system does when its process goes: its screens are destroyed, and once
	 * its background tasks are done, its services.
	 */
	private void End() {
		// Front to back, each screen is finished and then walked through pause, stop and destroy.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).get().finish();
			screens.get(i).pause().stop().destroy();
		}
		screens.clear();
		// The pool is read reflectively from the factory's static service; with no service yet,
		// there is nothing to wait for.
		Object taskService = ReflectionHelpers.getStaticField(BxServiceFactory.class, "taskService");
		ThreadPoolExecutor tasks = taskService == null ? null : ReflectionHelpers.getField(taskService, "threadPoolExecutor");
		// Idles the main looper, with 20 ms sleeps between, until the pool has no running or
		// queued task, for ten seconds at most; each idle runs results posted back to the main
		// thread.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (tasks == null || (tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty())) {
				break;
			}
			Sleep(20);
		}
		// The services go with the process: dropped, not destroyed (classes keep some in static finals).
		if (tasks != null) {
			tasks.shutdown();
		}
		// Only non-final statics are nulled, so the next process starts without the old services;
		// finals cannot be reset and keep their values.
		for (Field field : BxServiceFactory.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				ReflectionHelpers.setStaticField(field, null);
			}
		}
	}

	private static void Sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The screen the user acts on: the innermost live screen shown in the window in front. */
	public Activity Top() {
		Activity top = null;
		int topDepth = -1;
		// The decor of the front screen's window; an activity counts only if its decor sits in
		// that same window tree.
		View front = screens.isEmpty() ? null : screens.get(screens.size() - 1).get().getWindow().getDecorView();
		for (Activity activity : started) {
			View decor = activity.getWindow().getDecorView();
			// decor == front lets the front activity itself count even when its decor does not
			// report itself shown.
			if (!activity.isFinishing() && decor.getRootView() == front && (decor == front || decor.isShown())) {
				int depth = 0;
				// Depth counts ancestors, so the innermost embedded screen wins over the screens
				// that host it.
				for (View v = decor; v.getParent() instanceof View; v = (View) v.getParent()) {
					depth++;
				}
				if (depth > topDepth) {
					top = activity;
					topDepth = depth;
				}
			}
		}
		return top;
	}

	/** Gives a command to the top screen, as a header button with that command does. */
	public void Command(String command) {
		Activity top = Top();
		if (top instanceof BxScreenCommandDelegate) {
			((BxScreenCommandDelegate) top).OnSenderCommand(null, command);
		} else {
			// A screen that cannot take commands leaves with the command as its result, through
			// the screen service.
			BxServiceFactory.GetScreenService().OnLeave((BxScreen) top, new BxScreenResult(command));
		}
	}

	/** Presses back on the top screen. */
	public void Back() {
		Top().onBackPressed();
	}

	/** Shows the tab at the given index of the tab bar in front, wherever it is embedded; false when none shows. */
	public boolean Tab(int index) {
		// Searches only the front window and takes the first TabHost found depth-first, whichever
		// screen embeds it.
		TabHost tabs = (TabHost) FindView(screens.get(screens.size() - 1).get().getWindow().getDecorView(), TabHost.class);
		if (tabs != null) {
			tabs.setCurrentTab(index);
		}
		return tabs != null;
	}

	/**
	 * Taps the view that shows the given text in a live screen: its list row, or the nearest
	 * clickable view. Returns false when no such view shows.
	 */
	public boolean Click(String text) {
		if (ClickShown(text)) {
			return true;
		}
		// A tap on a video that the player has prepared shows its controls, in a window of their own.
		VideoView video = (VideoView) FindView(Top().getWindow().getDecorView(), VideoView.class);
		// Only a video whose current path PrepareVideos has prepared has controls to show; a tap
		// on any other video finds nothing.
		if (video != null && preparedVideos.containsKey(video) && preparedVideos.get(video).equals(shadowOf(video).getVideoPath())) {
			MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
			if (controls != null && !controls.isShowing()) {
				controls.show();
				return ClickShown(text);
			}
		}
		return false;
	}

	private boolean ClickShown(String text) {
		// the windows that no activity owns (a player's controls, a popup) are in front
		List<View> roots = new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews());
		// Reversed so the windows added last come first.
		Collections.reverse(roots);
		// From the newest activity to the oldest, each decor is moved to the end and finishing
		// ones are dropped. Windows with no activity are tried first, then activities from newest
		// to oldest.
		for (int i = started.size() - 1; i >= 0; i--) {
			roots.remove(started.get(i).getWindow().getDecorView());
			if (!started.get(i).isFinishing()) {
				roots.add(started.get(i).getWindow().getDecorView());
			}
		}
		// The first root whose match has a clickable ancestor takes the tap; a match with none
		// falls through to the next root.
		for (View root : roots) {
			View view = FindText(root, text);
			// Climbs from the matched text toward the root; at each level, being a row of an
			// AdapterView wins over a click listener, so a tap inside a list row clicks the row.
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					return list.performItemClick(v, position, list.getItemIdAtPosition(position));
				}
				if (v.hasOnClickListeners()) {
					return v.performClick();
				}
			}
		}
		return false;
	}

	private static View FindText(View view, String text) {
		// A hidden view hides its whole subtree; text must match exactly, and the first match in
		// depth-first order is returned.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = FindText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Taps the item at the given position in the list, grid or gallery of the top screen, once
	 * scrolled on screen as the user does. Returns false when no such item shows.
	 */
	public boolean Item(int position) {
		AdapterView<?> list = (AdapterView<?>) FindView(Top().getWindow().getDecorView(), AdapterView.class);
		if (list == null || position < 0 || position >= list.getCount()) {
			return false;
		}
		// Selecting, then measuring and laying out at the current bounds, makes the list create a
		// child for that position; rows off screen have no view to click.
		list.setSelection(position);
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// Children are indexed from the first visible position: first visible 3 and position 5
		// give child 2.
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		return list.performItemClick(item, position, list.getItemIdAtPosition(position));
	}

	/**
	 * Taps the map pin with the given title on the top screen: on a Maps v2 map its info window,
	 * on a legacy map the pin. Returns false when no such pin shows.
	 */
	public boolean Pin(String title) {
		View decor = Top().getWindow().getDecorView();
		com.google.android.gms.maps.MapView map = (com.google.android.gms.maps.MapView) FindView(decor, com.google.android.gms.maps.MapView.class);
		// A missing map, or one that has no map object yet, gives an empty list, so the loop is
		// skipped and the legacy map is tried.
		for (Marker marker : map == null || map.getMap() == null ? List.<Marker>of() : map.getMap().getMarkers()) {
			if (title.equals(marker.getTitle())) {
				map.getMap().clickInfoWindow(marker);
				return true;
			}
		}
		com.google.android.maps.MapView legacy = (com.google.android.maps.MapView) FindView(decor, com.google.android.maps.MapView.class);
		// With no legacy map the loop sees no overlays and the method returns false.
		for (Overlay overlay : legacy == null ? List.<Overlay>of() : legacy.getOverlays()) {
			// An overlay that is not itemized ends the inner loop at once, since it holds no pins.
			for (int i = 0; overlay instanceof ItemizedOverlay && i < ((ItemizedOverlay<?>) overlay).size(); i++) {
				if (title.equals(((ItemizedOverlay<?>) overlay).getItem(i).getTitle())) {
					return ((ItemizedOverlay<?>) overlay).tap(i);
				}
			}
		}
		return false;
	}

	/** Swipes the gallery of the top screen to the next page (left) or the previous one; false when none shows. */
	public boolean Swipe(boolean left) {
		ViewFlow flow = (ViewFlow) FindView(Top().getWindow().getDecorView(), ViewFlow.class);
		if (flow == null) {
			return false;
		}
		// Starts and ends 10 pixels in from the edges; at a width of 480 a left swipe goes from
		// 470 through 240 to 10, far past the quarter width ViewFlow needs. The events go straight
		// to onTouchEvent, so the middle move, 230 pixels from the start, begins the drag.
		int from = left ? flow.getWidth() - 10 : 10;
		int to = left ? 10 : flow.getWidth() - 10;
		Touch(flow, MotionEvent.ACTION_DOWN, from);
		Touch(flow, MotionEvent.ACTION_MOVE, (from + to) / 2);
		Touch(flow, MotionEvent.ACTION_MOVE, to);
		Touch(flow, MotionEvent.ACTION_UP, to);
		return true;
	}

	/** A touch on the view at x, as the user's finger gives it. */
	static void Touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// y is fixed at 100 and meta state at 0; ViewFlow reads only x.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	/** Presses the button with the given text on the dialog shown, and tells whether there was one. */
	public boolean Dialog(String button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Tries the positive, negative and neutral buttons in turn; only the latest dialog is
		// considered, and it must still be showing.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			if (dialog != null && dialog.isShowing() && dialog.getButton(which) != null && button.contentEquals(dialog.getButton(which).getText())) {
				return dialog.getButton(which).performClick();
			}
		}
		return false;
	}

	/** Follows a link in the page of the top web screen, as a tap on it does. */
	public boolean Link(String url) {
		WebView web = (WebView) FindView(Top().getWindow().getDecorView(), WebView.class);
		// Asks the page's WebViewClient, as a tapped link would, and returns its answer: true when
		// the client handles the url itself.
		return web != null && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	static View FindView(View view, Class<?> cls) {
		// Depth-first with the view itself first; the first match is returned whether or not it is
		// visible.
		if (cls.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = FindView(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The last activity started of the given class, or null. */
	public <T extends Activity> T Find(Class<T> cls) {
		// Searches from the newest entry, so with several instances of a class the latest one
		// wins.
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
		// A do-while, so even a zero duration idles the looper once.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric hands out the last started first: taken in the order the app started them.
			LinkedList<Intent> intents = new LinkedList<Intent>();
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				intents.addFirst(next);
			}
			for (Intent next : intents) {
				// An intent naming a component is taken as one of the app's activities and
				// launched here; any other is only recorded as handed to another app.
				if (next.getComponent() != null) {
					Launch(next);
				} else {
					external.add(next);
				}
			}
			if (!intents.isEmpty()) {
				// Loops again without sleeping, so activities that new screens start in turn are
				// picked up first.
				continue;
			}
			PrepareVideos();
			// A finishing front screen is taken off the stack and torn down, and the one beneath
			// it restarts, as when the system returns to it.
			if (!screens.isEmpty() && screens.get(screens.size() - 1).get().isFinishing()) {
				screens.remove(screens.size() - 1).pause().stop().destroy();
				if (!screens.isEmpty()) {
					screens.get(screens.size() - 1).restart().resume();
				}
				continue;
			}
			Sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * The path each video view was last prepared with, so a view is prepared at most once for each
	 * new path.
	 */
	private final Map<VideoView, String> preparedVideos = new HashMap<VideoView, String>();

	/** Tells each video view that its video is ready, as the device's player does once it has loaded it. */
	private void PrepareVideos() {
		for (Activity activity : started) {
			VideoView video = activity.isFinishing() ? null : (VideoView) FindView(activity.getWindow().getDecorView(), VideoView.class);
			String path = video == null ? null : shadowOf(video).getVideoPath();
			// Map.put returns the previous path, so the rest runs only when a view shows a path it
			// had not been prepared with.
			if (path != null && !path.equals(preparedVideos.put(video, path)) && shadowOf(video).getOnPreparedListener() != null) {
				// Registers a 1000 ms duration with no preparation delay for this path, so the
				// shadow player can prepare it.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
				// the player attaches the video's controls once it opens the video
				MediaController controls = ReflectionHelpers.getField(video, "mMediaController");
				if (controls != null) {
					controls.setMediaPlayer(video);
					controls.setAnchorView(video.getParent() instanceof View ? (View) video.getParent() : video);
				}
				MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(path);
					player.prepare();
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				// The player is prepared before the listener receives it, as a device's player is
				// ready when it reports being prepared.
				shadowOf(video).getOnPreparedListener().onPrepared(player);
			}
		}
	}

	/**
	 * Starts an activity as the system does: the one in front is paused and stopped; with
	 * CLEAR_TOP an instance of the same class and all above it are finished first.
	 */
	private Activity Launch(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// While any screen on the stack is of the class, the top one is finished and
				// removed: with stack [A, B, C], launching B removes C, then B, leaving [A]; B
				// then starts anew.
				for (int i = screens.size() - 1; i >= 0 && screens.stream().anyMatch(c -> cls.isInstance(c.get())); i--) {
					screens.get(i).get().finish();
					screens.remove(i).pause().stop().destroy();
				}
			}
			if (!screens.isEmpty()) {
				// The screen beneath is only paused and stopped and stays on the stack; Run
				// restarts it when the new one finishes.
				screens.get(screens.size() - 1).pause().stop();
			}
			// setup takes the new activity through create, start, post-create, resume and visible
			// before it is recorded.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			screens.add(controller);
			started.add(controller.get());
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs until the condition holds, for 20 s at most. */
	public boolean RunUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before any run, so one that already holds returns true at once;
		// each step runs the host for 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Run(50);
		}
		return true;
	}

	public Activity Last() {
		// Embedded activities count, so this may be an inner screen; with nothing started the list
		// access throws.
		return started.get(started.size() - 1);
	}

	/** What a screen shows: its class, its visible texts and the rows of its lists. */
	public static String Describe(Activity activity) {
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		Describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void Describe(View view, StringBuilder out) {
		// Hidden subtrees are left out, as in FindText.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof BxInterstitial) {
			out.append(" <").append(view.getClass().getSimpleName()).append('>');
		}
		if (view instanceof ImageAdapter.AsyncImageView) {
			// The first ImageView inside is taken as the shown image; a loaded bitmap is written
			// with its size, for example <image 64x48>.
			Drawable image = ((ImageView) FindView(view, ImageView.class)).getDrawable();
			out.append(image instanceof BitmapDrawable ? " <image " + ((BitmapDrawable) image).getBitmap().getWidth() + "x"
					+ ((BitmapDrawable) image).getBitmap().getHeight() + ">" : " <no image>");
		}
		if (view instanceof com.google.android.gms.maps.MapView && ((com.google.android.gms.maps.MapView) view).getMap() != null) {
			out.append(" <map, pins: ").append(((com.google.android.gms.maps.MapView) view).getMap().getMarkers().size()).append('>');
		}
		if (view instanceof com.google.android.maps.MapView) {
			int pins = 0;
			for (Object overlay : ((com.google.android.maps.MapView) view).getOverlays()) {
				pins += overlay instanceof ItemizedOverlay ? ((ItemizedOverlay<?>) overlay).size() : 0;
			}
			out.append(" <map, pins: ").append(pins).append('>');
		}
		if (view instanceof VideoView) {
			out.append(" <video ").append(shadowOf((VideoView) view).getVideoPath()).append('>');
		}
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			// Prefers the last loaded url, then the data of the last loadDataWithBaseURL call,
			// otherwise none.
			out.append(" <page ").append(web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
					: web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : "none").append('>');
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			// the rows on screen
			AdapterView<?> list = (AdapterView<?>) view;
			// The count covers every row of the adapter, while only the children on screen are
			// described.
			out.append(" {rows: ").append(list.getAdapter().getCount());
			for (int i = 0; i < list.getChildCount(); i++) {
				out.append(" (");
				Describe(list.getChildAt(i), out);
				out.append(" )");
			}
			out.append('}');
			// Returns after the rows so the list's children are not described a second time by the
			// branch below.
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
			// Once per thread, sets a system context and a feature-flags object that answers false
			// to every call, before the real startActivity runs.
			ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
			if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
				ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
				Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
				Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (proxy, method, args) -> false);
				ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
			}
			Window window = reflector(LocalActivityManagerReflector.class, real).startActivity(id, intent);
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			// The parent comes from the manager's own field, so the embedded activity reports its
			// hosting activity as its parent.
			shadowOf(real.getActivity(id)).setParent(parent);
			// Recorded in started, so Top, ClickShown and Describe see embedded screens as well.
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
