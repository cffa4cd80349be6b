/*
 * Runs the launch screen of the app: it shows a full-screen background taken from a local default
 * image, with a status label at the bottom, and installs a crash handler for the whole process. On
 * each resume it takes one of three paths. If the intent asks for an update and carries a screen
 * result, control goes to the screen service. If the executed flag is set (from saved state, an
 * earlier resume or an "exit" extra), it persists resource metadata, sends an EXIT request to
 * licensing and finishes. Otherwise it builds the screen model on a background task and, on
 * success, delegates to the screen service.
 */
package dalbetia.mobile.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxDiagnosticsService;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxScreenService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTaskService;
import dalbetia.mobile.service.BxTaskService.BxTask;
import dalbetia.mobile.service.BxTaskService.BxTaskListener;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUpdateManager;

import java.io.Serializable;

public class BxStartingActivity
extends ActivityGroup
{
    /*
     * CONSTANTS
     */
    
    private static final String SEVERE_ERROR_MESSAGE = "A severe exception occured while initializing application. Could not continue execution.";

    private static final String LOG_TAG = "BxStartingActivity";
    /**
     * Bundle key under which the executed flag is written in onSaveInstanceState and read back in
     * onCreate and onRestoreInstanceState, so a recreated instance takes the exit path instead of
     * building the model again.
     */
    private static final String KEY_EXECUTED = "bx:context:executed";
    
    /*
     * FIELD
     */
    
    private boolean executed;
    
    /**
     * Holds the background and the status label; onResume sets the background on it again.
     */
    private RelativeLayout rootLayout;
    
    /**
     * Status label at the bottom of the screen, visible only while the logger is enabled.
     */
    private TextView debuggerInfo;
    
    /**
     * Kept so that onResume can set the same background again without another resource lookup.
     */
    private Drawable bgDrawable;
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Installed before any view or service work, so a failure in the rest of startup already
        // reaches the handler.
        this.InitGlobalUncaughtExceptionHandler();
        
        this.rootLayout = new RelativeLayout(this);
        this.rootLayout.addView(new ViewStub(this));
        
        this.debuggerInfo = new TextView(this);
        this.debuggerInfo.setTextColor(Color.LTGRAY);
        this.debuggerInfo.setText("Parsing manifest...");
        this.debuggerInfo.setGravity(Gravity.CENTER);
        
        LayoutParams textLayoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        textLayoutParam.bottomMargin = 5;
        // Pins the label to the bottom edge of the screen, 5 pixels above it.
        textLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        this.rootLayout.addView(debuggerInfo, textLayoutParam);

        this.bgDrawable = this.GetDefaultBackground();
        if(this.bgDrawable != null) {
            this.rootLayout.setBackgroundDrawable(this.bgDrawable);
        }
        
        this.setContentView(this.rootLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        
        if(savedInstanceState != null){
            // Read here so the flag is already set before the first onResume after recreation.
            this.executed = savedInstanceState.getBoolean(KEY_EXECUTED, false);
        }
        
        // Visibility is computed again in onResume, so the label follows the logger state each
        // time the screen returns.
        this.debuggerInfo.setVisibility( (BxLogger.IsEnabled() ? View.VISIBLE : View.GONE));
    }

    /**
     * This method will try to create a drawable from the image called default.png or Default.png,
     * as a 9patch drawable if the image carries a 9patch chunk, otherwise as a plain bitmap drawable.
     * In the chance that it is not found there, it will create an empty drawable instead.
     * 
     * @return The default drawable.
     */
    
    private Drawable GetDefaultBackground(){
        
        BxResourceService mRes = BxServiceFactory.GetResourceService();
        
        // The lowercase name is tried first; the capitalized name is looked up only when the first
        // lookup gives null.
        Bitmap defaultImage = (Bitmap)mRes.GetLocalResource("/default.png", "bitmap");
        if(defaultImage == null){
            defaultImage = (Bitmap)mRes.GetLocalResource("/Default.png", "bitmap");
        }
        
        Drawable result = null;
        
        if(defaultImage != null){
            
            byte[] chunk = defaultImage.getNinePatchChunk();
            
            // Bitmaps without nine-patch data give a null chunk, so they fall through to a plain
            // BitmapDrawable; an empty Rect gives the nine-patch no padding.
            if(chunk != null && NinePatch.isNinePatchChunk(chunk)){
                result = new NinePatchDrawable(defaultImage, chunk, new Rect(), null);
            } else {
                result = new BitmapDrawable(defaultImage);
            }
            
        } else {
            // With this fallback the method never returns null, so callers always get a drawable.
            result = new ColorDrawable(Color.TRANSPARENT);
        }
        
        return result;
    }
    
    /**
     * Installs a default handler that will be called if an uncaught exception was thrown.
     */
    
    private void InitGlobalUncaughtExceptionHandler(){
        
        Thread.UncaughtExceptionHandler mHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                
                BxLogger.log("f", LOG_TAG, SEVERE_ERROR_MESSAGE, ex);
                
                BxDiagnosticsService mDiag = BxServiceFactory.GetDiagnosticsService();
                // The report text joins the exception and its cause with no separator between
                // them. Only when the report was queued does the thread wait 2.5 seconds before
                // the process exits; an interrupt during the wait is swallowed, so exit still
                // happens.
                if(mDiag.QueueDiagnosticReport(null, "Uncaught exception with reason: " + ex.toString() + ((ex.getCause() != null) ? ex.getCause().toString() : ""))){
                    
                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {}
                }
                
                System.exit(1);
            }
        };
        
        // Replaces the default handler for every thread in the process, each time onCreate runs.
        Thread.setDefaultUncaughtExceptionHandler(mHandler);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        this.debuggerInfo.setVisibility(BxLogger.IsEnabled() ? View.VISIBLE : View.GONE);
        
        if(this.bgDrawable != null) {
            this.rootLayout.setBackgroundDrawable(this.bgDrawable);
        }
            
        Intent mIntent = this.getIntent();
        Bundle b = mIntent.getExtras();
        
        if(b != null) {
            
            // The update path needs both "update" set to true and a BxScreenResult under
            // "from.screen.result"; it returns early and leaves the executed flag unchanged. Any
            // other case falls through to the checks below.
            boolean update = b.getBoolean("update", false);
            
            if(update){
                
                String screenId = b.getString("from.screen");
                Serializable result = b.getSerializable("from.screen.result");
                
                if(result instanceof BxScreenResult){
                    BxScreenService screenService = BxServiceFactory.GetScreenService();
                    screenService.DelegateFromUpdate(this, screenId, (BxScreenResult)result);
                    return;
                }
            }
        }
        
        // The "exit" extra can only turn the flag on; once it is true from saved state or an
        // earlier resume, the extras are not read.
        if(!this.executed && b != null) {
            this.executed = b.getBoolean("exit", false);
        }
        
        // Example: on first launch executed is false and there is no exit extra, so the model task
        // runs and the flag is then set to true; the next resume of the same instance finds true
        // and exits.
        if(this.executed) {
            
            BxServiceFactory.GetResourceInformationService().PersistResourceMeta();
            
            BxServiceFactory.GetLicensingService().PushRequest("EXIT");
            
            if(BxLogger.IsInfo()) {
                BxLogger.info(LOG_TAG, "Exiting application...");
            }
            
            // The update manager's request flag is cleared before the activity finishes.
            BxUpdateManager.SetUpdateRequestExecuted(false);
            this.finish();
            
        } else {
            
            BxTaskService mTask = BxServiceFactory.GetTaskService();
            
            // CreateScreenModel runs inside the queued task; the screen service takes over only in
            // OnSuccess, while failure and cancel are just logged and the launch screen stays
            // shown.
            mTask.EnqueueTask(new BxTaskService.BxTask<Void, Void>(){
    
                @Override
                public Void Execute(Void... params)
                {
                    BxApplication mApp = BxApplication.GetInstance();
                    mApp.CreateScreenModel();
                    
                    return null;
                }
            }, new BxTaskListener<Void,Void>(){
    
                @Override
                public void OnStarted(BxTask<Void, Void> sender)
                {}
    
                @Override
                public void OnSuccess(BxTask<Void, Void> sender, Void result)
                {
                    BxScreenService mService = BxServiceFactory.GetScreenService();
                    mService.Delegate(BxStartingActivity.this);
                }
    
                @Override
                public void OnFailure(BxTask<Void, Void> sender, Throwable exception)
                {
                    if(BxLogger.IsError()) {
                        BxLogger.error(LOG_TAG, "An error has occured while creating the screen model.", exception);
                    }
                }
    
                @Override
                public void OnCancel(BxTask<Void, Void> sender)
                {
                    if(BxLogger.IsError()) {
                        BxLogger.error(LOG_TAG, "Async task was cancel while creating the screen model.");
                    }
                }
            });
        }
        
        // Set after either branch, so any later resume of this instance takes the exit path.
        this.executed = true;
    }
    
    /**
     * {@inheritDoc}
     */
    
    @Override
    protected void onDestroy()
    {
        // Runs on every destroy, so after the exit path the metadata is persisted a second time.
        BxServiceFactory.GetResourceInformationService().PersistResourceMeta();
        
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        this.executed = savedInstanceState.getBoolean(KEY_EXECUTED, false);
        
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the flag so a recreated instance exits rather than rebuilding the screen model.
        outState.putBoolean(KEY_EXECUTED, this.executed);
        
        super.onSaveInstanceState(outState);
    }
}
