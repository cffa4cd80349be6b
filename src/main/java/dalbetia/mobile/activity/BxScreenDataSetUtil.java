package dalbetia.mobile.activity;

import android.os.Bundle;

import dalbetia.mobile.datasource.BxDataSourceProvider;
import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;

/**
 * Static helpers that swap large objects in a screen bundle for reload ids and back.
 */
final class BxScreenDataSetUtil {

	private BxScreenDataSetUtil() {
	}//BxScreenDataSetUtil()

	// Puts the data source and current item back into the bundle, looked up through the stored provider id and item index
	public static Bundle ReturnLoadedScreenDataSet( Bundle dataSet ) {

		// A null bundle is returned as null.
		if( dataSet != null ) {
			BxDataSource<? extends BxPersistAware> dataSource = null;
			BxPersistAware currCellData = null;

			if( dataSet.containsKey( "bx:dataset:android:datasource:provider:id" ) ) {
				long providerId = dataSet.getLong( "bx:dataset:android:datasource:provider:id", 0L );
				
				// An id of 0, a missing provider or a provider without a data source all leave the
				// bundle unchanged.
				if( providerId != 0 ) {
					BxDataSourceProvider<BxDataSource<? extends BxPersistAware>> provider = BxDataSourceProviderFactory.GetDataSourceProvider( providerId );
					
					if( provider != null ) {
						if( provider.HasDataSource() ) {
							dataSource = provider.GetDataSource();
						}//if
					}//if
				}//if				
			}//if				
			
			if( dataSource != null ) {
				if( dataSet.containsKey( "bx:dataset:android:datasource:curr:item:index" ) ) {
					int currItemIndex = dataSet.getInt( "bx:dataset:android:datasource:curr:item:index", -1 );
					// A negative index, including the -1 default, means there is no current item.
					if( currItemIndex >= 0 ) {
						currCellData = dataSource.GetItem( currItemIndex );
					}//if
				}//if
			}//if

			// Entries are only added here, so existing "RSS_FEED" or "CELL_DATA" values stay when
			// nothing loads.
			if( dataSource != null )
				dataSet.putSerializable( "RSS_FEED", dataSource );
			
			if( currCellData != null )
				dataSet.putSerializable( "CELL_DATA", currCellData );
			
		}//if

		return dataSet;
	}//ReturnLoadedScreenDataSet()

	// Drops the data source and current item when they can be reloaded from the provider id and item index
	public static Bundle ReturnPersistableScreenDataSet( Bundle dataSet ) {

		if( dataSet != null ) {

			// Each object is removed only when its reload key exists. A copy is changed, so a live
			// screen context passed in keeps its objects.
			dataSet = new Bundle( dataSet );
			if( dataSet.containsKey( "RSS_FEED" ) ) {
				if( dataSet.containsKey( "bx:dataset:android:datasource:provider:id" ) ) {
					dataSet.remove( "RSS_FEED" );
				}//if
			}//if

			if( dataSet.containsKey( "CELL_DATA" ) ) {
				if( dataSet.containsKey( "bx:dataset:android:datasource:curr:item:index" ) ) {
					dataSet.remove( "CELL_DATA" );
				}//if
			}//if
			
		}//if

		return dataSet;
	}//ReturnPersistableScreenDataSet()

}//BxScreenDataSetUtil()
