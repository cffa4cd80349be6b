/*
 * Presents the about content as a browser screen; each override passes straight to
 * BxBrowserScreen, so content loading, header setup and web view teardown behave exactly as there.
 */
package dalbetia.mobile.screen;

import dalbetia.mobile.model.datacontext.BxDataContext;

/**
 * About screen, presented as a browser screen.
 */
public class BxAboutScreen extends BxBrowserScreen {
    @Override
    public void Introduce(BxDataContext dataContext, BxScreenListener listener) {
	super.Introduce(dataContext, listener);
    }

    @Override
    public void Prepare(BxDataContext dataContext) {
	super.Prepare(dataContext);
    }
    
    @Override
    public void Delegate(boolean isFirstTime) {
	super.Delegate(isFirstTime);
    }

    @Override
    public boolean Exit() {
	return super.Exit();
    }

 
    
}
