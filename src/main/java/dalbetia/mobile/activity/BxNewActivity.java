/*
 * Screen activity that can be used directly. It builds its screen context from the launch intent
 * or from saved state, puts the data source objects back into it, registers with the screen
 * service on resume, and sends back presses to that service through Leave.
 */
package dalbetia.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxServiceFactory;

public class BxNewActivity extends Activity implements BxScreen {

	private static final String LOG_TAG = "BxNewActivity";

	private String m_ScreenId;
	private Bundle m_ScreenContext;

	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// A recreate reuses the saved bundle as the context and sets activity_restarted on it.
		if( savedInstanceState == null )
			m_ScreenContext = this.getIntent().getExtras();
		else {
			m_ScreenContext = savedInstanceState;
			m_ScreenContext.putBoolean( "activity_restarted", true );
		}//if

		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( m_ScreenContext );
				
	}//onCreate()

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// The persistable copy drops RSS_FEED and CELL_DATA only when their provider id or item
		// index keys are present to reload them.
		outState.putAll( BxScreenDataSetUtil.ReturnPersistableScreenDataSet( m_ScreenContext ) );
		super.onSaveInstanceState( outState );
	}//onSaveInstanceState()

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( savedInstanceState );
		// The context is reloaded first, so the screen id is read from the reloaded bundle.
		m_ScreenId = m_ScreenContext.getString( "screenName" ); //this need to be after the persist/restore process
		super.onRestoreInstanceState( savedInstanceState );
	}//onRestoreInstanceState()
	
	@Override
	public void onBackPressed() {
		// Overrides the default finish; back goes to the screen service as BACK.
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
		// Marks this activity as the service's current screen each time it comes to the
		// foreground.
		BxServiceFactory.GetScreenService().SetCurrent( this );
	}//onResume()

}//BxNewActivity()
