/*
 * Drives a screen activity through its lifecycle and runs its loading as a high-priority
 * background task. onStart enqueues one task per manager. The listener's OnStarted introduces the
 * screen and records a minimum display time. The task's Execute prepares the screen data, pads to
 * that time, then waits on a shared lock until the activity is resumed or the task is cancelled.
 * Lifecycle callbacks update an atomic state and call notifyAll on the lock so the waiting task
 * re-checks. Once loading succeeds, the delegate builds the screen with Delegate(true), later
 * resumes call Delegate(false), and onStop cancels a task still pending or running.
 */
package dalbetia.mobile.screen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.BxConstants;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTaskService;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUpdateManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class BxClassicScreenManager {
    private static final String LOG_TAG = "BxClassicScreenManager";
    
    /**
     * Current lifecycle phase, one of the STATE_ constants; it is atomic because Execute and the
     * listener callbacks read it outside the activity's own callbacks.
     */
    protected final AtomicInteger state;
    /**
     * Monitor guarding manageableScreenTask and the state changes made in onStart, onResume and
     * onStop; each of those blocks ends with notifyAll so the waiting Execute re-checks.
     */
    protected final Object lock;
    
    protected static final int STATE_UNKNOWN = 0;
    protected static final int STATE_CREATED = 1;
    protected static final int STATE_STARTED = 2;
    protected static final int STATE_RESUMED = 3;
    protected static final int STATE_PAUSED = 4;
    protected static final int STATE_STOPPED = 5;
    
    private final BxClassicScreenDelegate delegate;
    private final BxScreenTask screenTask;
    private final BxScreen screen;
    /**
     * Handle returned by the task service; it is set once in onStart and never cleared, so a
     * restarted activity keeps the same task instead of enqueueing another.
     */
    private BxTaskService.BxManageableTask<Void, Void> manageableScreenTask;
    
    public BxClassicScreenManager(BxScreen screen, BxClassicScreenDelegate delegate) {
    	this.state = new AtomicInteger(STATE_UNKNOWN);
    	this.lock = new Object();
    	
    	this.screenTask = new BxScreenTask();
    	
    	this.screen = screen;
    	this.delegate = delegate;
    }
    
    /**
     * Reads the interstitial data context named by the screen context, hands it to the delegate,
     * then sums the two phases' minimum display times into minDisplayTime. For example, phase 0 at
     * 1500 and phase 1 at 1000 store 2500. A null phase value is skipped, and with no context
     * nothing is stored.
     */
    protected void DoIntroduce() {
        final BxDataContext dataContext = BxDataContext.GetScreenContext(this.screen.GetScreenContext().getString("urn:bx:mobile:cxt:interstitial"), null);
        this.delegate.Introduce(dataContext, BxServiceFactory.GetScreenService());
        
        if (dataContext != null) {
            int minDisplay = 0;
            Integer minDisplayForPhase = (Integer)dataContext.Get("phase.0.minDisplayTime", BxConstants.DEFAULT_INTERSTITIAL_MIN_PHASE_TIME);
            if (minDisplayForPhase != null) {
                minDisplay += minDisplayForPhase;
            }
            
            minDisplayForPhase = (Integer)dataContext.Get("phase.1.minDisplayTime", BxConstants.DEFAULT_INTERSTITIAL_MIN_PHASE_TIME);
            if (minDisplayForPhase != null) {
                minDisplay += minDisplayForPhase;
            }
            
            this.screen.GetScreenContext().putInt("minDisplayTime", minDisplay);
        }
    }
    
    protected void DoPrepare() {
        long startAt = System.currentTimeMillis();
        
        final BxDataContext context = BxDataContext.GetScreenContext(this.screen.GetScreenId(), this.screen.GetScreenContext());
        this.delegate.Prepare(context);
        
        int minDisplayTime = this.screen.GetScreenContext().getInt("minDisplayTime");
        // Pads Prepare up to minDisplayTime: with 2500 stored and Prepare taking 900 ms the thread
        // sleeps 1600 ms, while a Prepare of 3000 ms gives a negative value and no sleep.
        long timeToSleep = minDisplayTime - (System.currentTimeMillis() - startAt);
        if (timeToSleep > 0) {
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                if (BxLogger.IsError()) {
                    BxLogger.error(LOG_TAG, "InterruptedException occured while waiting to interstitial minDisplay time.", e);
                }
            }
        }
    }
    
    // --------------------------------------------------------------------------
    // lifecycle methods
    
	public void onCreate() {
		// Set without the lock or notifyAll, since the waiting Execute only reacts to
		// STATE_RESUMED or a cancel.
		this.state.set(STATE_CREATED);
		
		final Activity activity = (Activity)this.screen;
		
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		final String screenId = this.screen.GetScreenId();
		
		final BxDataContext rootContext = BxDataContext.GetRootScreenContext();
		
		// screen's status bar hidden or visible
		final String hideStatusBarKey = String.format("%s.status.bar.hidden", screenId);
		// Keys are built per screen, so screen id home reads home.status.bar.hidden; an absent key
		// leaves the status bar visible.
		final Boolean doHideStatusBar = (Boolean) rootContext.Get(hideStatusBarKey, Boolean.FALSE);
		if (doHideStatusBar) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// screen's device orientation
		final String orientationKey = String.format("%s.supported.interface.orientation", screenId);
		// Only landscape or portrait, in any letter case, lock the orientation; the default both
		// or any other value leaves the activity's orientation as it is. The current value is
		// compared first so an unchanged request is not set again.
		final String requestedOrientation = (String) rootContext.Get(orientationKey, "both");
		
		if ("landscape".equalsIgnoreCase(requestedOrientation)) {
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if ("portrait".equalsIgnoreCase(requestedOrientation)) {
			if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}
	
	public void onDestroy() {
	}
	
	public void onStart() {
	    synchronized (this.lock) {
	        this.state.set(STATE_STARTED);
	        
	        // Enqueued inside the lock: Execute's wait loop takes the same lock, so a worker
	        // thread reaching it sees this field assigned once this block exits.
	        if (this.manageableScreenTask == null) {
                final BxTaskService taskService = BxServiceFactory.GetTaskService();
                this.manageableScreenTask = taskService.EnqueueTask(
                        this.screenTask, 
                        new BxScreenTaskListener(),
                        BxTaskService.PRIORITY_HIGH);
            }

	        // Wakes a waiting Execute, which re-checks and keeps waiting because STARTED is
	        // neither RESUMED nor a cancel.
	        this.lock.notifyAll();
	    }
	}
	
	public void onResume() {
	    final BxDataContext rootContext = BxDataContext.GetRootScreenContext();

		final Activity activity = (Activity) this.screen;
		final BxApplication application = BxApplication.GetInstance();
		
		// Records the package of the front task's base activity with the application on every
		// resume, and again on pause.
		application.PushForemostTask(this.GetForemostTask(activity));
		
		// set window background
		final Drawable bg = (Drawable) rootContext.Get("window.bg");
		// The window background comes from the root context; without it the window is left
		// untouched.
		if (bg != null) {
			final Window window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER,
					WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
			window.setBackgroundDrawable(bg);
		}

		boolean doDelegate = false;
		
		synchronized (this.lock) {
			this.state.set(STATE_RESUMED);
			
			// The delegate is re-run with isFirstTime false only when the task reports
			// STATUS_SUCCESS. The first-time call comes from OnSuccess.
			if (this.manageableScreenTask != null
					&& (this.manageableScreenTask.GetStatus() == BxTaskService.STATUS_SUCCESS)) {
				doDelegate = true;
			}
			
			// Wakes the task blocked in Execute, which now sees STATE_RESUMED and returns.
			this.lock.notifyAll();
		}
		
		if (doDelegate) {
		    // The update check passes false here and true on the first build from OnSuccess.
		    BxUpdateManager.CheckForNewVersion((Activity) this.screen, null, false);
		    this.delegate.Delegate(false);
		}
	}
	
	public void onPause() {
	    // Set without the lock or notify, because a waiting Execute ignores a pause.
	    this.state.set(STATE_PAUSED);
	    
	    final Activity activity = (Activity)this.screen;
	    final BxApplication application = BxApplication.GetInstance();
	    application.PushForemostTask(this.GetForemostTask(activity));
	}
	
	public void onStop() {
	    synchronized (this.lock) {
	        this.state.set(STATE_STOPPED);
	        
	        // The task is cancelled only while pending or running. In any other status it is left as
	        // is.
	        if ((this.manageableScreenTask != null) &&
	                ((this.manageableScreenTask.GetStatus() == BxTaskService.STATUS_PENDING || 
	                 this.manageableScreenTask.GetStatus() == BxTaskService.STATUS_RUNNING))) {
	            this.manageableScreenTask.CancelTask();
	        }
	        
	        // Wakes Execute so it can re-check the task status after the cancel.
	        this.lock.notifyAll();
	    }
	}
	
	/**
	 * Asks ActivityManager for at most two running tasks and returns the package of the first
	 * one's base activity. Returns null when the list is null or empty or that activity is
	 * unknown.
	 */
	private String GetForemostTask(Context context) {
	    final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(2);
        
        if (tasks != null && tasks.size() > 0) {
            final ComponentName component = tasks.get(0).baseActivity;
            
            if (component != null) {
                return component.getPackageName();
            }
        }
        
        return null;
	}
	
	// --------------------------------------------------------------------------
	
	private class BxScreenTask implements BxTaskService.BxTask<Void, Void> {
	    public BxScreenTask() {}
	     
        @Override
        public Void Execute(Void... param) {
            // Runs the delegate's Prepare and the minimum-display padding before the wait below.
            DoPrepare();
            
            // Blocks until the activity is resumed or the task is cancelled. Each wake-up
            // or interruption simply re-checks both conditions.
            // The check is made under the lock, so a resume between the check and the wait is not missed.
            synchronized (lock) {
                while (manageableScreenTask.GetStatus() != BxTaskService.STATUS_CANCELED &&
                        state.get() != STATE_RESUMED) {
                    try { lock.wait(); } catch (InterruptedException e) { }
                }
            }
            
            return null;
        }
	}
	
	/**
	 * OnStarted introduces the screen, and OnSuccess builds it the first time only if the activity
	 * is resumed at that moment; failure and cancel are only logged.
	 */
	private class BxScreenTaskListener implements
			BxTaskService.BxTaskListener<Void, Void> {

		@Override
		public void OnStarted(BxTaskService.BxTask<Void, Void> sender) {
		    DoIntroduce();
		}

		@Override
		public void OnSuccess(BxTaskService.BxTask<Void, Void> sender, Void result) {
		    // The first build and its update check happen only when the activity is resumed at
		    // this moment; the state is read without the lock.
		    if (state.get() == STATE_RESUMED) {
		        BxUpdateManager.CheckForNewVersion((Activity) screen, null, true);
		        delegate.Delegate(true);
		    }
		}

		@Override
		public void OnFailure(BxTaskService.BxTask<Void, Void> sender, Throwable exception) {
            if (BxLogger.IsError()) {
                BxLogger.error(LOG_TAG, "Error while loading a screen: " + screen.GetScreenId(), exception);
            }
		}

		@Override
		public void OnCancel(BxTaskService.BxTask<Void, Void> sender) {
		    if (BxLogger.IsWarn()) {
		        BxLogger.warn(LOG_TAG, "Cancel loading screen: " + screen.GetScreenId());
		    }
		}
	}
}
