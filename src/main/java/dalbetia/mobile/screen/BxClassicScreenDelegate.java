package dalbetia.mobile.screen;

import dalbetia.mobile.model.datacontext.BxDataContext;

/**
 * ScreenDelegates are simple delegates implemented by the host
 * activities to present screens.
 */
public interface BxClassicScreenDelegate {

    /**
     * Initializes the state with the given data context. 
     * Displays the interstitial, or loads data and makes
     * the screen prepared to present.
     * 
     * @param dataContext
     */
    void Introduce(BxDataContext dataContext, BxScreenListener listener);
    
    /**
     * Prepares the screen with the data context.
     * 
     * @param dataContext screen data context.
     */
    void Prepare(BxDataContext dataContext);

    /**
     * Delegates the screen content to the host environment. When
     * isFirstTime is true, the screen is responsible for delivering
     * its content through a view. Otherwise it may update
     * its existing content.
     * 
     * @param isFirstTime whether this is first time delegation or not.
     */
    void Delegate(boolean isFirstTime);

    /**
     * Exits the current screen, disposes the internal state of the screen.
     */
    boolean Exit();
}
