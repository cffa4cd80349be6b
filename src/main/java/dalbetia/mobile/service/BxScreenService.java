package dalbetia.mobile.service;

import android.app.ActivityGroup;

import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenListener;
import dalbetia.mobile.screen.BxScreenResult;

/**
 * Router service, which handles the screen navigation process.
 */
public interface BxScreenService extends BxScreenListener
{
    /**
     * Sets the {@link ActivityGroup} delegate to the service instance.
     */
    void Delegate(ActivityGroup delegate);

    /**
     * Returns the current screen in visible state.
     *
     * @return the screen.
     */
    BxScreen GetTopScreen();

    /**
     * See {@link #Delegate(android.app.ActivityGroup)}. This method additionally
     * passes the screen id and the result of the screen opening.
     */
    void DelegateFromUpdate(ActivityGroup delegate, String screenId, BxScreenResult result);
}
