/*
 * Shows a full-screen background image and, on the first resume, leaves for the next screen after
 * a short delay. onCreate takes the background from the screen context or from a bundled image.
 * onResume uses a boolean in the screen context to tell a first visit from a return: the first
 * visit schedules the move on, while a later one resets the update flag and finishes.
 */
package dalbetia.mobile.screen;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import dalbetia.mobile.activity.BxActivity;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.service.BxResourceService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.service.BxTaskService;
import dalbetia.mobile.util.BxUpdateManager;

/**
 * Boot screen showing a background image before moving on to the next screen.
 */
public class BxBootScreen extends BxActivity {
    /**
     * Context key to keep execute state.
     */
    private static final String KEY_EXECUTED = "bx:context:executed";
    private Drawable bgDrawable;
    private LinearLayout rootLayout;
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	rootLayout = new LinearLayout(this);
	
	rootLayout.addView(new ViewStub(this)); // add dummy view
	final BxDataContext cxt = BxDataContext.GetScreenContext(GetScreenId(), GetScreenContext());
	// A drawable stored under "bg" in the screen data context takes priority over the bundled
	// image.
	bgDrawable = (Drawable) cxt.Get("bg");
	if(bgDrawable == null){
	    final BxResourceService resourceSvc = BxServiceFactory.GetResourceService();
	    // The lowercase name is tried first, and the capitalised one only if that yields no
	    // bitmap.
	    Bitmap bgBitmap = (Bitmap) resourceSvc.GetLocalResource("/default.png", "bitmap");
	    if(bgBitmap == null)
	    {
		bgBitmap = (Bitmap) resourceSvc.GetLocalResource("/Default.png", "bitmap");
	    }
	    if(bgBitmap != null){
		final byte[] chunk = bgBitmap.getNinePatchChunk();
		// Bitmaps carrying a valid nine-patch chunk become stretchable drawables with an empty
		// padding rect; all others are drawn as a plain bitmap.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
		    // 9-patch image
		    bgDrawable = new NinePatchDrawable(bgBitmap, chunk, new Rect(), null);
		} else {
		    bgDrawable = new BitmapDrawable(bgBitmap);
		}
	    }
	}
	if(bgDrawable != null)
	{
	    rootLayout.setBackgroundDrawable(bgDrawable);
	}
	setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
	super.onResume();
	// set the background again when resuming
	if(bgDrawable != null)
	{
	    rootLayout.setBackgroundDrawable(bgDrawable);
	}
	// The flag is false only on the first resume for this screen context, since every call sets it
	// to true at its end.
	boolean executed = GetScreenContext().getBoolean(KEY_EXECUTED, false);
	if(!executed)
	{
	    if(bgDrawable != null){
		// execute delayed task.
		final BxTaskService taskSvc = BxServiceFactory.GetTaskService();
		// The task only sleeps 250 ms so the image stays visible; success, failure and cancel all
		// leave with NEXT, so the screen moves on whatever the outcome.
		taskSvc.EnqueueTask(new BxTaskService.BxTask<Void, Void>() {

		    @Override
		    public Void Execute(Void... param) {
			if (bgDrawable != null) 
			{
			    try 
			    {
				Thread.sleep(250);
			    }
			    catch (Exception ex) 
			    {
			    }
			}
			return null;
		    }
		}, new BxTaskService.BxTaskListener<Void, Void>() {

		    @Override
		    public void OnStarted(BxTaskService.BxTask<Void, Void> sender) {
		    }

		    @Override
		    public void OnSuccess(BxTaskService.BxTask<Void, Void> sender, Void result) {
			// go next screen
			Leave(BxScreenResult.NEXT);
		    }

		    @Override
		    public void OnFailure(BxTaskService.BxTask<Void, Void> sender,
			    Throwable exception) {
			Leave(BxScreenResult.NEXT);
		    }

		    @Override
		    public void OnCancel(BxTaskService.BxTask<Void, Void> sender) {
			Leave(BxScreenResult.NEXT);
		    }
		});
	    
	    } else {
		// Without a background there is nothing to show, so the screen leaves at once.
		Leave(BxScreenResult.NEXT);
	    }
	}
	else
	{
	    // already executed: reset the global update executed value and finish
	    BxUpdateManager.SetUpdateRequestExecuted(false);
	    finish();
	}
	GetScreenContext().putBoolean(KEY_EXECUTED, true);
    }
}
