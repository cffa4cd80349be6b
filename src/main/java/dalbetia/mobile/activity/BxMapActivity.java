/*
 * Map activity base for screens that can show an interstitial view. It builds and reloads its
 * screen context like the other screen activities and forwards each lifecycle step to a
 * BxClassicScreenManager created in onCreate. The activity itself is handed to that manager as its
 * delegate: Introduce puts an interstitial in as the full-window content view, and Delegate exits
 * it. Any interstitial still held is released through Exit when the activity is destroyed.
 */
package dalbetia.mobile.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.BxClassicScreenDelegate;
import dalbetia.mobile.screen.BxClassicScreenManager;
import dalbetia.mobile.screen.BxScreen;
import dalbetia.mobile.screen.BxScreenListener;
import dalbetia.mobile.screen.BxScreenModel;
import dalbetia.mobile.screen.BxScreenResult;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxLogger;

import com.google.android.maps.MapActivity;

import java.lang.reflect.Constructor;

@Deprecated
public abstract class BxMapActivity extends MapActivity implements BxScreen, BxClassicScreenDelegate {

	private static final String LOG_TAG = "BxMapActivity";

	private String m_ScreenId;
	private Bundle m_ScreenContext;
	private BxInterstitial m_InterstInstance;
	
	private BxClassicScreenManager _manager;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Both sources are cloned, so the activity_restarted flag and the objects added by
		// reloading go into a separate bundle, not into the intent extras or the saved bundle.
		if( savedInstanceState == null )
			m_ScreenContext = ( Bundle ) this.getIntent().getExtras().clone();
		else {
			m_ScreenContext = ( Bundle ) savedInstanceState.clone();
			m_ScreenContext.putBoolean( "activity_restarted", true );
		}//if

		m_ScreenContext = BxScreenDataSetUtil.ReturnLoadedScreenDataSet( m_ScreenContext );

		m_ScreenId = m_ScreenContext.getString( "screenName" ); //this need to be after the persist/restore process

		// Created after the context and screen id are set, with the same instance passed as both
		// activity and delegate. Every later lifecycle method uses _manager, so it must exist
		// before onStart.
		_manager = new BxClassicScreenManager( this, this );
		_manager.onCreate();

	}//onCreate()
	
	@Override
	protected void onStart() {
		super.onStart();
		// The manager runs after super on the way up (start, resume) and before super on the way
		// down (pause, stop, destroy).
		_manager.onStart();
	}//onStart()
	
	@Override
	protected void onResume() {
		super.onResume();
		BxServiceFactory.GetScreenService().SetCurrent( this );
		_manager.onResume();
	}//onResume()
	
	@Override
	protected void onPause() {
		_manager.onPause();
		super.onPause();
	}//onPause()
	
	@Override
	protected void onStop() {
		_manager.onStop();
		super.onStop();
	}//onStop()
	
	@Override
	protected void onDestroy() {
		_manager.onDestroy();
		// Releases any interstitial before super tears the activity down.
		Exit();
		super.onDestroy();
	}//onDestroy()

	@Override
	public boolean Exit() {
		// The field is cleared after the interstitial's Exit, so a second call does nothing more
		// and still returns true.
		if( m_InterstInstance != null ) {
			m_InterstInstance.Exit();
			m_InterstInstance = null;
		}//if

		return true;
	}//Exit()
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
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
	
	@Override
	public void Introduce( BxDataContext interstDataContext, BxScreenListener listener ) {
		// A type id that is null or empty after trimming means no interstitial, and only a warning
		// is logged.
		String interstTypeId = m_ScreenContext.getString( "urn:bx:mobile:cxt:interstitial" );
		interstTypeId = BxCommonUtils.SafeTrimString( interstTypeId );
		if( interstTypeId != null && interstTypeId.length() != 0 ) {
			// The screen model held in the root data context maps the type id to an interstitial
			// class.
			BxScreenModel model = ( BxScreenModel ) BxDataContext.GetRootContext().Get( "screen:model" );
			Class<? extends BxInterstitial> interstCls = model.GetInterstClsForId( interstTypeId );

			try {
				// The class needs a public constructor taking a Context, and its instances must be
				// Views for the cast below. Any failure, such as a missing constructor or a
				// failing Initialize, is caught and logged at error level.
				Constructor<? extends BxInterstitial> constructor = interstCls.getConstructor( Context.class );
				m_InterstInstance = constructor.newInstance( this );
				m_InterstInstance.Initialize( interstDataContext );
				// The interstitial fills the whole window, replacing any content view set before.
				this.setContentView( ( View ) m_InterstInstance, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
			} catch( Exception e ) {
				if( BxLogger.IsError() ) {
					BxLogger.error( LOG_TAG, "Exception occured while trying to instantiate an interstitial cls.", e );
				}//if
			}//try-catch

		} else {
			if( BxLogger.IsWarn() ) {
				BxLogger.warn( LOG_TAG, "No interstitial for screen " + this.GetScreenId() );
			}//if
		}//if-else
	}//Introduce()
	
	@Override
	public void Delegate( boolean isFirstTime ) {
		// Only a first-time call exits the interstitial; calls with isFirstTime false do nothing.
		if( isFirstTime ) {
			// Only exit interstitial if it exists
			if( m_InterstInstance != null ) {
				m_InterstInstance.Exit();
			}//if
		}//if
	}//Delegate()
	

}//BxMapActivity()
