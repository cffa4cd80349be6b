package dalbetia.mobile.screen;

import android.os.Bundle;

/**
 * Platform specific screen, exposing its screen context and id.
 */
public interface BxScreen {

	/**
	 * Both values reach listeners through the BxScreen passed to OnLeave and SetCurrent.
	 */
	public Bundle GetScreenContext();
	
	public String GetScreenId();
}
