/*
 * Builds a tab bar screen from data-context keys, where each tab hosts a BxTabGroup that starts
 * the tab's screen. Introduce must run first: it loads the layout, adds a hidden placeholder tab
 * and can show an interstitial inside the tab content frame. Prepare then reads the tab type and
 * the numbered tab keys into tab specs and, in custom mode, matching indicator views. On the first
 * Delegate call the widget height is set from the tab background, the interstitial is exited and
 * removed, the placeholder is cleared and the real tabs are added and shown. Delegate uses the
 * view factory that Prepare creates and the frame that Introduce stores.
 */
package dalbetia.mobile.screen;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import dalbetia.mobile.R;
import dalbetia.mobile.activity.BxTabActivity;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.screen.interstitial.BxInterstitial;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxTabIndicator;
import dalbetia.mobile.view.BxViewFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class BxTabBarScreen extends BxTabActivity implements BxClassicScreenDelegate {

	private static final String LOG_TAG = "BxTabBarScreen";

	/**
	 * Chosen in Prepare from the "tab.type" value, and it decides in Delegate whether custom
	 * indicator views replace the default title and icon.
	 */
	private enum TabIndicatorType {

		/**
		 * The tabs indicate themselves by using custom indicator views.
		 */
		CUSTOM,

        /**
		 * The tabs indicate themselves by using native Android
		 * tab mechanism.
		 */
		DEFAULT

	}
	
	private TabIndicatorType indicatorType = TabIndicatorType.DEFAULT;
	
	private BxViewFactory viewFactory;
	
	private FrameLayout frame;

	/**
	 * Kept parallel: in custom mode, indicators.get(i) belongs to specs.get(i). In default mode
	 * indicators stays empty.
	 */
	private List<TabHost.TabSpec> specs = new ArrayList<TabHost.TabSpec>(8);
	private List<BxTabIndicator> indicators = new ArrayList<BxTabIndicator>(5);
	
    private BxInterstitial interstInstance;
	
	@Override
	@SuppressWarnings("deprecation")
	public void Introduce(BxDataContext dataContext, BxScreenListener listener) {
		this.setContentView(R.layout.bx_tab);

		// Standard initialization of a tabbed view.
		final TabHost tabHost = this.getTabHost();
		// The placeholder tab holds an empty View so the host has content before the real specs
		// exist. Delegate drops it with clearAllTabs.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec("dummy").setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(BxTabBarScreen.this);
			}
		});
		tabSpec.setIndicator("dummy");
		tabHost.addTab(tabSpec);

		// hide the tab widget					
		TabWidget tabWidget = this.getTabWidget();
		tabWidget.setVisibility(View.GONE);

		frame = (FrameLayout) findViewById(android.R.id.tabcontent);
		String interstId = this.GetScreenContext().getString("urn:bx:mobile:cxt:interstitial");
		// A null or empty interstitial ID skips the interstitial entirely.
		if (TextUtils.isEmpty(interstId)) {
		    if (BxLogger.IsDebug()) {
			    BxLogger.debug(LOG_TAG, "No interstitial for screen " + this.GetScreenId());
		    }
		} else {
			BxScreenModel model = (BxScreenModel)BxDataContext.GetRootContext().Get("screen:model");
			Class<? extends BxInterstitial> interstCls = model.GetInterstClsForId(interstId);
			try {
				// The interstitial class needs a public constructor taking a Context and must also
				// be a View, since it is added to the frame. If the ID has no mapped class,
				// interstCls is null and the resulting exception is caught and logged like any
				// other failure here.
				Constructor<? extends BxInterstitial> constructor = interstCls.getConstructor(Context.class);
				this.interstInstance = constructor.newInstance(this);
				this.interstInstance.Initialize(dataContext);
				frame.addView((View) this.interstInstance);
			} catch (Exception e) {
				if (BxLogger.IsWarn()) {
					BxLogger.warn(LOG_TAG, "Exception occured while trying to instantiate an interstitial class '" + interstCls + "' instance.", e);
				}
			}
		}
    }

	@Override
	public void Prepare(BxDataContext dataContext) {
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Prepare() - Begin;");
		}
		this.viewFactory = BxViewFactory.Util.CreateFromDataAndActivityContext(dataContext, this, this, BxServiceFactory.GetScreenService());
		String tabType = (String) dataContext.Get("tab.type");
		// Any other value, including null, falls back to DEFAULT.
		if ("urn:bx:mobile:tab:custom".equals(tabType)) {
			this.indicatorType = TabIndicatorType.CUSTOM;
		} else {
			this.indicatorType = TabIndicatorType.DEFAULT;
		}

		final TabHost tabHost = this.getTabHost();

		// Tabs are numbered from 1 until no screen ID is found.
		int n = 1;
		final String screenIdFmt = "tab.%d.screenId";
		while (true) {
			String screenId = (String) dataContext.Get(String.format(screenIdFmt, n));
			if (TextUtils.isEmpty(screenId)) {
				break;
			} else {
				this.specs.add(this.NewTabSpec(tabHost, screenId, n));
				if (this.indicatorType == TabIndicatorType.CUSTOM) {
					this.indicators.add(this.NewCustomIndicator(this, n));
				}
			}
			n++;
		}
		if (BxLogger.IsTrace()) {
			BxLogger.trace(LOG_TAG, "Prepare() - End;");
		}
	}

	@Override
	public void Delegate(boolean isFirstTime) {

		if (isFirstTime) {

			final TabHost tabHost = this.getTabHost();
			
			if (this.indicatorType == TabIndicatorType.CUSTOM) {

				final TabWidget tabWidget = tabHost.getTabWidget();
				// The image is applied under the "tab" prefix. When it is applied, the widget
				// height follows the "tab.bg" drawable; otherwise the height is left unlimited and
				// an error is logged.
				boolean applied = this.viewFactory.ApplyImageToView(tabWidget, true, "tab", false);
				if (applied) {
					Drawable normalBg = null;
					try {
						normalBg = (Drawable) this.viewFactory.GetDataContext().Get("tab.bg");
					} catch (ClassCastException e) {
						BxLogger.error(LOG_TAG, "ClassCastException occured while trying to get images for view.", e);
					}
					// The intrinsic height is treated as dips and converted to pixels. For
					// example, a 48-high drawable becomes 48 dips. A missing drawable or one of
					// the wrong type gives -1, which skips the resize.
					int height = normalBg != null ? normalBg.getIntrinsicHeight() : -1;
					if (height > 0) { 
			        	height = BxGraphicsUtils.ConvertDipsToDevicePixels(height, true);
					    ViewGroup.LayoutParams tabWidgetLayoutParams = tabWidget.getLayoutParams();
					    if (tabWidgetLayoutParams != null) {
							tabWidgetLayoutParams.height = height;
					    	tabWidget.setLayoutParams(tabWidgetLayoutParams);
					    } else {
	                        if (BxLogger.IsWarn()) {
							    BxLogger.warn(LOG_TAG, "Cound not get layout params for tab screen -> tab widget.");
	                        }
					    }
					}
				} else {
                    if (BxLogger.IsError()) {
			            BxLogger.error(LOG_TAG, "'tab.bg' manifest property key is missing to a custom tab bar screen. This may cause some undefined behaviour because is height of the container is not limited.");
                    }
				}
			}

			// The interstitial only covers the wait before the first Delegate call, so it is
			// exited and cleared from the frame before the real tabs fill it.
			if (this.interstInstance != null) {
				this.interstInstance.Exit();
				this.interstInstance = null;
			}
            frame.removeAllViews();
	        // This also removes the placeholder tab added in Introduce.
	        tabHost.clearAllTabs();
			if (this.indicatorType == TabIndicatorType.DEFAULT) {
				for (final TabHost.TabSpec spec : this.specs) {
					tabHost.addTab(spec);
				}
			} else if (this.indicatorType == TabIndicatorType.CUSTOM) {
				for (int i = 0; i < this.specs.size(); i++) {
					TabHost.TabSpec spec = this.specs.get(i);
					// Relies on indicators having one entry per spec, which Prepare ensures
					// whenever the type is CUSTOM.
					spec.setIndicator(this.indicators.get(i));
					tabHost.addTab(spec);
				}
			}
			this.getTabWidget().setVisibility(TabWidget.VISIBLE);
		}
	}
	
	@Override
    public boolean Exit() {
		if (this.interstInstance != null) {
			this.interstInstance.Exit();
			this.interstInstance = null;
		}
		// After Exit the view factory is gone, so Prepare must run again before Delegate or
		// NewTabSpec is used.
		this.viewFactory = null;
		return super.Exit();
	}
	
	/**
	 * For n = 2 the prefix is "tab.2", so this reads "tab.2.interstitialId", "tab.2.title.text"
	 * and the "tab.2" drawable. The intent extras carry the screen ID and interstitial ID, which
	 * BxTabGroup.onCreate reads to start its first screen. The spec tag is the screen ID itself.
	 */
	private TabHost.TabSpec NewTabSpec(TabHost tabHost, String screenId, int n) {
		final BxDataContext dataContext = this.viewFactory.GetDataContext();
		final String tabButtonPrefix = String.format("%s.%s", "tab", String.valueOf(n));
		final String scrInterst = (String) dataContext.Get(tabButtonPrefix + ".interstitialId");
		final String screenTitle = (String) dataContext.Get(tabButtonPrefix + ".title.text");
		final Drawable tabIndicatorIcon = this.viewFactory.CreateDrawable(tabButtonPrefix);
		final Intent intent = new Intent(this.getApplicationContext(), BxTabGroup.class);
		intent.putExtra("screenName", screenId);
		intent.putExtra("urn:bx:mobile:cxt:interstitial", scrInterst);
		final TabHost.TabSpec spec = tabHost.newTabSpec(screenId).setContent(intent);
		spec.setIndicator(screenTitle, tabIndicatorIcon);
		return spec;
	}
	
	private BxTabIndicator NewCustomIndicator(Context context, int n) {
		final String tabButtonPrefix = String.format("%s.%s", "tab", String.valueOf(n));
		return new BxTabIndicator(context, this.viewFactory, tabButtonPrefix);
	}

}
