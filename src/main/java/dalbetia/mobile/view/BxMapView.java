/*
 * Deprecated MapView that accepts data contexts and view factories but configures nothing from
 * them.
 */
package dalbetia.mobile.view;

import android.content.Context;

import dalbetia.mobile.model.datacontext.BxDataContext;

import com.google.android.maps.MapView;

/**
 * General map view component.
 */
@Deprecated
public class BxMapView extends MapView implements BxDataContextAwareView {

    /** Map constructor. */
    public BxMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    @Override
    public void InitWithDataContext(BxDataContext dataContext) {
        if (dataContext != null) {
            BxViewFactory factory = BxViewFactory.Util
                    .CreateFromDataAndActivityContext(dataContext, getContext());
            this.InitWithViewFactory(factory);
        }
    }

    /**
     * Empty, so neither init method changes the map; InitWithDataContext just builds a factory
     * that nothing uses.
     */
    @Override
    public void InitWithViewFactory(BxViewFactory factory) {

    }
}
