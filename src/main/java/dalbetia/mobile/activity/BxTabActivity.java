/*
 * Base for tab screens that take part in the screen service's navigation. onCreate copies the
 * launch extras, or after recreation the saved bundle marked with "activity_restarted", into a
 * screen context. It loads that context through BxScreenDataSetUtil and takes its "screenName" as
 * the screen id. Each lifecycle callback runs the platform's handling first and then the same step
 * of a BxClassicScreenManager. onResume registers this screen as current before the manager
 * resumes, and back presses are sent to the screen service as a BACK leave.
 */
package dalbetia.mobile.activity;

import android.app.TabActivity;
import android.os.Bundle;

import dalbetia.mobile.screen.BxClassicScreenDelegate;
import dalbetia.mobile.screen.BxClassicScreenManager;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxServiceFactory;

public abstract class BxTabActivity
extends TabActivity
implements BxScreen, BxClassicScreenDelegate
{
    private String screenId;
    private Bundle screenContext;
    private BxClassicScreenManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            // The intent is expected to carry extras here; the bundle is cloned so later changes
            // to the context leave the intent's extras as they are.
            screenContext = (Bundle) getIntent().getExtras().clone();
        } else {
            screenContext = (Bundle) savedInstanceState.clone();
            screenContext.putBoolean("activity_restarted", true);
        }

        // Loads the data set into the context, the reverse of the persistable form written in
        // onSaveInstanceState.
        screenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet(screenContext);

        screenId = screenContext.getString("screenName");

        manager = new BxClassicScreenManager(this, this);
        manager.onCreate();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        manager.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        BxServiceFactory.GetScreenService().SetCurrent(this);

        manager.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        manager.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        manager.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        manager.onDestroy();
    }

    @Override
    public boolean Exit()
    {
        // Always allows the screen to exit.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Only the persistable form of the context goes into the saved state.
        outState.putAll(BxScreenDataSetUtil.ReturnPersistableScreenDataSet(screenContext));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Replaces the context built in onCreate with one loaded from the saved bundle itself, not
        // from the clone that got the activity_restarted entry.
        screenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet(savedInstanceState);

        screenId = screenContext.getString("screenName");

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void onBackPressed()
    {
        // Back presses go through Leave with BACK, so the screen service handles them instead of
        // the default finish.
        this.Leave(BxScreenResult.BACK);
    }

    /**
     * Let the {@link BxScreenService} work with this event.
     */

    public void Leave(BxScreenResult result)
    {
        BxServiceFactory.GetScreenService().OnLeave(this, result);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public String GetScreenId()
    {
        return this.screenId;
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public Bundle GetScreenContext()
    {
        return this.screenContext;
    }
}
