/*
 * Activity group version of the screen base activity, with the same screen context handling. This
 * lets a group of embedded activities act as one screen: the screen service marks it current on
 * resume, and it leaves through Leave.
 */
package dalbetia.mobile.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxServiceFactory;

public class BxActivityGroup extends ActivityGroup implements BxScreen {
	private static final String LOG_TAG = "BxActivityGroup";

	private String m_ScreenId;
	private Bundle m_ScreenContext;

	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if( savedInstanceState == null )
			m_ScreenContext = this.getIntent().getExtras();
		else {
			// The saved bundle itself becomes the context and gets the activity_restarted flag.
			// The intent extras are used only when there is no saved state.
			m_ScreenContext = savedInstanceState;
			m_ScreenContext.putBoolean( "activity_restarted", true );
		}//if

		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( m_ScreenContext );
		
		m_ScreenId = m_ScreenContext.getString( "screenName" ); //this need to be after the persist/restore process
	}//onCreate()

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// Only the persistable copy goes into outState: objects that can be reloaded by provider
		// id or item index are left out.
		outState.putAll( BxScreenDataSetUtil.ReturnPersistableScreenDataSet( m_ScreenContext ) );
		super.onSaveInstanceState( outState );
	}//onSaveInstanceState()

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		// Replaces the context with the restored bundle after reloading its data source and
		// current item, then reads the screen id from it again.
		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( savedInstanceState );
		m_ScreenId = m_ScreenContext.getString( "screenName" ); //this need to be after the persist/restore process
		super.onRestoreInstanceState( savedInstanceState );
	}//onRestoreInstanceState()

	@Override
	public void onBackPressed() {
		// Not calling super skips the default finish; the screen service handles BACK through
		// Leave.
		this.Leave( BxScreenResult.BACK );
	}//onBackPressed()

	public void Leave( BxScreenResult result ) {
		BxServiceFactory.GetScreenService().OnLeave( this, result );
	}//Leave()

	@Override
	public String GetScreenId() {
		return m_ScreenId;
	}//GetScreenId()

	@Override
	public Bundle GetScreenContext() {
		return m_ScreenContext;
	}//GetScreenContext()

	protected void onResume() {
		super.onResume();
		BxServiceFactory.GetScreenService().SetCurrent( this );
	}//onResume()

}//BxActivityGroup()
