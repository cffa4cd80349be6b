/*
 * Mock screen that shows a single opaque green ImageView, built on the first Delegate call.
 * Prepare does nothing, and Exit always returns false.
 */
package dalbetia.mobile.mock;

import android.widget.ImageView;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxClassicScreen;

public class BxMockScrTwo extends BxClassicScreen	
{

	@Override
	public void Prepare(BxDataContext dataContext) {
		
	}

	@Override
	public void Delegate(boolean isFirstTime) {
		
		if(isFirstTime){
			ImageView iView = new ImageView(this);
			
			iView.setBackgroundColor(0xFF00FF00);
			
			AddContentView(iView);
		}

		// Called on every pass, while the view is built only once.
		super.Delegate(isFirstTime);
	}
	@Override
	public boolean Exit() {
		return false;
	}

}
