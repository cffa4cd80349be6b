/*
 * Base activity for a navigable screen. It builds a screen context bundle from the launch intent
 * or from saved state, puts the data source objects back into it, and reads its screen id from it.
 * When resumed it registers itself with the screen service, and it hands back presses and exits to
 * that service through Leave.
 */
package dalbetia.mobile.activity;

import android.app.Activity;
import android.os.Bundle;

import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.service.BxServiceFactory;

public abstract class BxActivity extends Activity implements BxScreen {

	private static final String LOG_TAG = "BxActivity";

	private String m_ScreenId;
	private Bundle m_ScreenContext;

	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// On a fresh start the intent extras become the context. On a recreate the saved bundle
		// itself is reused and flagged with activity_restarted, so screen code can tell the two
		// cases apart.
		if( savedInstanceState == null )
			m_ScreenContext = this.getIntent().getExtras();
		else {
			m_ScreenContext = savedInstanceState;
			m_ScreenContext.putBoolean( "activity_restarted", true );
		}//if

		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( m_ScreenContext );
		
		m_ScreenId = m_ScreenContext.getString( "screenName" ); //this need to be after the persist/restore process

	}//onCreate()

	protected void onResume() {
		super.onResume();
		BxServiceFactory.GetScreenService().SetCurrent( this );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		// Saves a copy of the context. The data source and current item are dropped from the copy
		// when a provider id and item index are there to reload them, so m_ScreenContext keeps its
		// live objects.
		outState.putAll( BxScreenDataSetUtil.ReturnPersistableScreenDataSet( m_ScreenContext ) );
		super.onSaveInstanceState( outState );
	}//onSaveInstanceState()

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( savedInstanceState );
		m_ScreenId = m_ScreenContext.getString( "screenName" ); //this need to be after the persist/restore process
		super.onRestoreInstanceState( savedInstanceState );
	}//onRestoreInstanceState()
	
	@Override
	public void onBackPressed() {
		// Skipping super skips the default finish, so the screen service decides what BACK means.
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

}//BxActivity()
