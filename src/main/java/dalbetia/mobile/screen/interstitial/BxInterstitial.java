/*
 * Views shown as interstitials build themselves from a data context.
 */
package dalbetia.mobile.screen.interstitial;

import dalbetia.mobile.model.datacontext.BxDataContext;

public interface BxInterstitial
{
	public void Initialize(BxDataContext dataContext);
	
	public void Exit();
}
