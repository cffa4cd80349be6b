package dalbetia.mobile.screen;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import dalbetia.mobile.BxApplication;
import dalbetia.mobile.datasource.BxDataSourceProviderFactory;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.model.rss.BxRssItem;
import dalbetia.mobile.service.BxDownloadService;
import dalbetia.mobile.service.BxScreenService;
import dalbetia.mobile.service.BxServiceFactory;
import dalbetia.mobile.util.BxCommonUtils;
import dalbetia.mobile.util.BxGraphicsUtils;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.util.BxUrlHandler;
import dalbetia.mobile.util.BxUrlUtils;
import dalbetia.mobile.view.BxAdUnitView;
import dalbetia.mobile.view.BxHeaderView;
import dalbetia.mobile.view.BxTableView;
import dalbetia.mobile.view.BxViewFactory;
import dalbetia.mobile.view.table.BxTableDataSourceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Listing screen that shows a header, a table of RSS items and an optional ad unit, stacked
 * vertically in a base layout. It listens for data source changes and for table cell events, and
 * it can lay a refresh overlay above everything.
 */
public class BxListingScreen extends BxClassicScreen implements
    BxDataSource.BxDataSourceChangedListener,
    BxTableView.BxTableEvent,
    BxDataSouceAware<BxDataSource<BxRssItem>, BxTableDataSourceProvider<BxDataSource<BxRssItem>>> {

  private static final String	LOG_TAG	= "BxListingScreen";
  /**
   * Contains header definition.
   */
  protected BxHeaderView			headerView;
  /**
   * Contains list definition.
   */
  protected BxTableView				tableView;
  /**
   * Contains advertisement unit view.
   */
  protected BxAdUnitView			adUnitView;

  /**
   * Holds entity as information provider for the {@link BxDataSource} object.
   * 
   */
  private BxTableDataSourceProvider<BxDataSource<BxRssItem>>											dataSourceProvider;

  /**
   * Holds reusable status message view.
   */
  private android.view.View		dataSourceMessageView;

  /**
   * It's base layout of the screen. All content inside must be inserted in.
   */
  private LinearLayout				screenBaseLayout;

  /**
   * It's root layout of the screen. Must be of the same size as screen.
   */
  private RelativeLayout			screenRootLayout;

  /**
   * Holds entity as {@link LinearLayout} instance, which is visual indicator
   * of refreshing state of the screen.
   */
  private volatile LinearLayout	refreshIndicatorPanel;

  /**
   * {@inheritDoc}
   * 
   * @see #Prepare(BxDataContext)
   * @see #GetScreenId()
   */
  @Override
  public void Introduce(BxDataContext interstDataContext, BxScreenListener listener) {
    super.Introduce(interstDataContext, listener);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Creates the table data source provider for the configured listing type
   * and registers this screen as a change listener of its data source.
   * </p>
   * 
   * @see #GetScreenId()
   */
  @Override
  public void Prepare(BxDataContext dataContext) {
    super.Prepare(dataContext);
    // When the context has no "listing.type", the adaptive table type is used.
    String listingType = (String) dataContext.Get("listing.type",
        "bx:mobile:table:type:adaptive");
    dataSourceProvider = BxDataSourceProviderFactory.CreateTableDataSourceProvider(listingType,
        viewFactory);
    // The screen subscribes to its data source so OnDataSourceChanged can drop the refresh overlay
    // and rebuild the status message. Exit unsubscribes it again.
    if (dataSourceProvider != null) {
      BxDataSource<BxRssItem> dataSource = dataSourceProvider.GetDataSource();
      if (dataSource != null) {
        dataSource.AddChangeListener(this);
      }
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * Builds the screen layout the first time, later only updates it.
   * </p>
   */
  @Override
  @SuppressWarnings("deprecation")
  public void Delegate(boolean isFirstTime) {
    if (isFirstTime) {
      screenBaseLayout = new LinearLayout(this);
    }

    // The background is applied on every call, not only the first, so a changed "bg" value in the
    // context is picked up on updates.
    Drawable backgroundDrawable = (Drawable) dataContext.Get("bg");
    if (backgroundDrawable != null) {
      if (screenBaseLayout != null) {
        screenBaseLayout.setBackgroundDrawable(backgroundDrawable);
      }
    }

    if (isFirstTime) { // Simply prepare whole
      if (BxLogger.IsTrace()) {
        BxLogger.trace(LOG_TAG,
            "Start building initial screen layout for screen '" + GetScreenId() + "'");
      }

      screenBaseLayout.setOrientation(LinearLayout.VERTICAL);

      /************************************************
       * Go through each part and apply style.
       ***********************************************/

      // Start
      LinearLayout.LayoutParams headerParams = null;
      headerView = viewFactory.CreateStyledHeader("header");
      if (headerView != null) {
        String title = GetDataContextScreenTitle();
        // When the context gives no screen title, the data source title is used instead. If both
        // are empty, the header keeps whatever title it already has.
        if (TextUtils.isEmpty(title) && (dataSourceProvider != null)
            && (dataSourceProvider.HasDataSource())) {
          title = BxCommonUtils.SafeTrimString(dataSourceProvider.GetDataSource().GetTitle());
        }
        if (!TextUtils.isEmpty(title)) {
          headerView.SetTitle(title);
        }

        int headerHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        // Drawables without an intrinsic size report -1, so the header then keeps WRAP_CONTENT. A
        // positive intrinsic height is treated as dips and converted to pixels.
        if (headerView.getBackground() != null) { // prepare for invalid dimensions
          int headerBgHeight = headerView.getBackground().getIntrinsicHeight();
          if (headerBgHeight > 0) {
            headerHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(headerBgHeight, true);
          }
        }
        headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, headerHeight);
      }

      // Build content - the table view and its layout params.
      CreateTableView(viewFactory);
      // These params carry weight 1, so the table fills whatever vertical space the header and ad
      // unit leave.
      LinearLayout.LayoutParams tableParams = ExtractTableViewAlignmentStylesFromContext();

      // Advertisement unit.
      adUnitView = viewFactory.CreateStyledAdUnit(null);
      int adUnitHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
      if ((adUnitView != null) && (adUnitView.getBackground() != null)) {
        int adBgHeight = adUnitView.getBackground().getIntrinsicHeight();
        if (adBgHeight > 0) {
          adUnitHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(adBgHeight, true);
        }
      }
      LinearLayout.LayoutParams adUnitParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, adUnitHeight);

      // Add constructed views into views container.
      List<View> viewsOrder = new ArrayList<View>(3);
      List<LinearLayout.LayoutParams> viewsParams = new ArrayList<LinearLayout.LayoutParams>(3);

      // The order is built first and then applied in one pass. The ad unit location setting can
      // insert ahead of the header, so views cannot be added as they are created.
      CreateOrderedViewsList(headerParams, tableParams, adUnitParams, viewsOrder, viewsParams);

      // Apply made view to layout container
      ApplyOrderedUIElements(viewsOrder, viewsParams, screenBaseLayout);

      // Build root layout for screen - must be exact size of screen. Will
      // be responsive in case of refresh display some progress
      // indication.
      screenRootLayout = new RelativeLayout(this);
      RelativeLayout.LayoutParams screenBaseLayoutParams = new RelativeLayout.LayoutParams(
          android.view.ViewGroup.LayoutParams.FILL_PARENT,
          android.view.ViewGroup.LayoutParams.FILL_PARENT);
      screenBaseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      screenBaseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

      // Build refresh layout preparation - just one time
      if (HasRefreshableDatasource()) {
        // The indicator is only created here and not attached. RefreshDataSource attaches it above
        // the base layout later.
        GetRefreshIndicator(); // create instance
      }

      // Add child as base layout.
      screenRootLayout.addView(screenBaseLayout, screenBaseLayoutParams);

      // Set content view
      AddContentView(screenRootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT));

      // Try add status indicator after everything was added.
      TryAddDataSourceStatusMessage();

      if (BxLogger.IsTrace()) {
        BxLogger.trace(LOG_TAG,
            "Initial screen layout for screen '" + GetScreenId() + "' build");
      }
    }
    else { // update current view - just datasource changed
      if ((screenBaseLayout != null) && (tableView != null)) {
        // A refreshable source is fetched again behind the overlay. Otherwise the adapter is told
        // its data changed and the views are redrawn with what is already loaded.
        if (HasRefreshableDatasource()) {
          RefreshDataSource();
        }
        else {
          // Content changed, so it needs redraw.
          TryAddDataSourceStatusMessage();

          tableView.setBackgroundColor(Color.TRANSPARENT);
          ListAdapter adapter = tableView.getAdapter();
          // notifyDataSetChanged exists only on BaseAdapter, so other adapters are left as they
          // are.
          if ((adapter != null) && (adapter instanceof BaseAdapter)) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
          }

          tableView.invalidate();
          screenBaseLayout.invalidate();
        }
      }
    }

    super.Delegate(isFirstTime);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Releases the data source provider and detaches the table view.
   * </p>
   */
  @Override
  public boolean Exit() {
    // Remove datasource provider and reference from all owners.
    if (dataSourceProvider != null) {
      // The listener is removed before the provider is released, so no change callback reaches a
      // screen that has exited.
      if (dataSourceProvider.HasDataSource()) {
        BxDataSource<BxRssItem> dataSource = dataSourceProvider.GetDataSource();
        dataSource.RemoveChangeListener(this);
      }
      BxDataSourceProviderFactory.RemoveDataSourceProvider(dataSourceProvider.GetProviderId());
      dataSourceProvider = null;
    } // end if

    // Clear the table view
    if (tableView != null) {
      // The event callback and the provider are cleared so the table keeps no reference back to
      // this screen or to the released provider.
      tableView.SetTableEvent(null);
      tableView.SetTableDataSourceProvider(null);
      tableView = null;
    }

    return super.Exit();
  }

  /**
   * {@inheritDoc}
   * 
   * @see BxTableDataSourceProvider#GetDataSource()
   */
  @Override
  public BxDataSource<BxRssItem> GetDataSource() {
    BxDataSource<BxRssItem> datasource = null;
    BxTableDataSourceProvider<BxDataSource<BxRssItem>> provider = GetDataSourcePrivider();
    if (provider != null) {
      if (provider.HasDataSource()) {
        datasource = provider.GetDataSource();
      } // end if
    } // end if

    return datasource;
  }

  /**
   * {@inheritDoc}
   * <p>
   * In error situation, it will return <code>null</code>. It's highly
   * recommended to handle <code>null</code> values.
   * 
   * @see #Introduce(BxDataContext, BxScreenListener)
   */
  @Override
  public BxTableDataSourceProvider<BxDataSource<BxRssItem>> GetDataSourcePrivider() {
    return dataSourceProvider;
  }

  /**
   * Refresh screen's data source. Refresh indicator will be shown when called
   * on the main thread.
   */
  @Override
  public void RefreshDataSource() {
    // Views may only be touched on the main thread. From any other thread the data update still
    // runs, but without the overlay.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      TryRemoveDataSourceStatusMessage();

      View refreshIndicator = GetRefreshIndicator();
      // The view is removed before it is added, so the same instance is never attached twice.
      // Adding a view that already has a parent throws IllegalStateException.
      if (screenRootLayout.indexOfChild(refreshIndicator) != -1) {
        screenRootLayout.removeView(refreshIndicator);
      }

      RelativeLayout.LayoutParams refreshIndicatorPanelLayoutParams = new RelativeLayout.LayoutParams(
          android.view.ViewGroup.LayoutParams.FILL_PARENT,
          android.view.ViewGroup.LayoutParams.FILL_PARENT);
      refreshIndicatorPanelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      refreshIndicatorPanelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

      // It is added after the base layout, so it draws on top and covers the whole screen.
      screenRootLayout.addView(refreshIndicator, refreshIndicatorPanelLayoutParams);
    } // end if

    // Perform background updating, when the provider could be created.
    if (dataSourceProvider != null) {
      dataSourceProvider.UpdateDataSource(true, true);
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   * On the UI thread, removes the refresh indicator and shows the current
   * data source status message again.
   * </p>
   */
  @Override
  public void OnDataSourceChanged(boolean result) {
    if ((screenBaseLayout != null) && (tableView != null)) {
      // Changes that arrive while the screen is not resumed are ignored here. View work is posted
      // to the UI thread because the data source may call back from a background thread.
      if (manager.state.get() == BxClassicScreenManager.STATE_RESUMED) {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            // The check is repeated because Exit can null tableView between posting and running.
            if ((screenBaseLayout != null) && (tableView != null)) {
              if ((refreshIndicatorPanel != null) && (screenRootLayout != null)) {
                if (screenRootLayout.indexOfChild(refreshIndicatorPanel) != -1) {
                  screenRootLayout.removeView(refreshIndicatorPanel);
                }
              }
              // The message is rebuilt because it depends on the new data source status.
              TryRemoveDataSourceStatusMessage();
              TryAddDataSourceStatusMessage();
            } // end if
          } // end Procedure::run
        }); // end AnonymousClass: Runnable
      } // end if
    } // end if
  } // end of Procedure: OnDataSourceChanged

  /**
   * {@inheritDoc}
   * 
   * @see BxTableView.BxTableEvent#OnCellChangeEvent(BxRssItem)
   */
  @Override
  public void OnCellChangeEvent(BxRssItem cellModel) {
    if (cellModel != null) {
      String actionLink = cellModel.GetLink();
      if (TextUtils.isEmpty(actionLink)) {
        if (BxLogger.IsWarn()) {
          BxLogger.warn(LOG_TAG, "ListingScreen '" + GetScreenId()
              + "'; 'EMPTY' value cell action link. CellModel: " + cellModel);
        }
      }
      else {
        if (BxLogger.IsInfo()) {
          BxLogger.info(LOG_TAG, "ListingScreen '" + GetScreenId()
              + "'; Cell event action link:" + actionLink);
        }

        // Make whole action from action link value
        actionLink = BxUrlHandler.ToAbsoluteUrl(actionLink, false);
        if (BxUrlUtils.IsValidURL(actionLink)) {
          BxDownloadService downloadService = BxServiceFactory.GetDownloadService();
          actionLink = downloadService.BuildUrlContextDependant(actionLink, null, "GET",
              dataContext);
        }

        Bundle screenDataSet = new Bundle();
        // This may fill screenDataSet. The provider id and item index are added on top of whatever
        // it wrote.
        String actionCommand = BxUrlHandler.DetermineExitCommand(actionLink, screenDataSet);
        if (dataSourceProvider != null) {
          if (dataSourceProvider.HasDataSource()) {
            screenDataSet.putLong(
                "bx:dataset:android:datasource:provider:id",
                dataSourceProvider.GetProviderId());

            // Add index of current element which is in datasource.
            int itemIndex = dataSourceProvider.GetDataSource().IndexOf(cellModel);
            // An item not found in the data source gives -1, and then no index is stored.
            if (itemIndex != -1) {
              screenDataSet.putInt(
                  "bx:dataset:android:datasource:curr:item:index",
                  itemIndex);
            }
          } // end if
        } // end if

        BxScreenService screenService = BxServiceFactory.GetScreenService();
        screenService
            .OnLeave(BxListingScreen.this, new BxScreenResult(actionCommand, screenDataSet));
      }
    }
  }

  /**
   * Add message to screen according to configuration.
   */
  private void TryAddDataSourceStatusMessage() {
    if (tableView != null) {
      BxDataSource<BxRssItem> dataSource = GetDataSource();
      if (dataSource != null) {
        // first check if some message also exists
        TryRemoveDataSourceStatusMessage();

        dataSourceMessageView = viewFactory.CreateStyledDataSourceMessage(dataSource.GetStatus());
        if (dataSourceMessageView != null) {
          BxApplication bxApplication = BxApplication.GetInstance();
          boolean offlineMode = !bxApplication.IsNetworkAvailableAndConnected();

          // Key example: for a status named S while offline, the lookup is
          // "datasource.status.S.offline.message.position". The fallback is
          // "datasource.status.offline.message.position".
          String positionKey = String.format("%s.%s%s",
              "datasource.status",
              dataSource.GetStatus().GetName(), offlineMode ? ".offline" : "");

          // Style should exists but if we do not have position then use
          // default value.
          String positionData = (String) dataContext.Get(positionKey + ".message.position");
          if (positionData == null) {
            // try default
            positionKey = "datasource.status"
                + (offlineMode ? ".offline" : "") + ".message";
            positionData = (String) dataContext.Get(positionKey + ".position");
          }

          boolean isTop = true;
          // Only "bottom", in any letter case, places the message below the table. A missing value
          // or any other value places it above.
          if ("bottom".equalsIgnoreCase(positionData)) {
            isTop = false;
          }

          // pick location
          int tablePositionIndex = screenBaseLayout.indexOfChild(tableView);
          if (tablePositionIndex >= 0) {
            // Example: with the header at 0 and the table at 1, the message goes to 1 (above,
            // pushing the table down) or to 2 (below).
            int messageViewPosition = tablePositionIndex + (isTop ? 0 : 1);
            int viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            Drawable background = dataSourceMessageView.getBackground();
            if (background != null) {
              int intrinsicHeight = background.getIntrinsicHeight();
              if (intrinsicHeight > 0) {
                viewHeight = BxGraphicsUtils.ConvertDipsToDevicePixels(intrinsicHeight, true);
              }
            }
            screenBaseLayout.addView(dataSourceMessageView, messageViewPosition,
                new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, viewHeight));
          }
        }
      }
    }
  }

  /**
   * If there's a status message in the screen then it is removed.
   */
  private void TryRemoveDataSourceStatusMessage() {
    if (dataSourceMessageView != null) {
      int viewIndex = screenBaseLayout.indexOfChild(dataSourceMessageView);
      if (viewIndex >= 0) {
        screenBaseLayout.removeViewAt(viewIndex);
        dataSourceMessageView.setOnClickListener(null);
        dataSourceMessageView = null;
      }
    }
  }

  /**
   * @return whether the data context enables refreshing of the data source
   */
  private boolean HasRefreshableDatasource() {
    return (Boolean) dataContext.Get("datasource.refresh", Boolean.FALSE);
  }

  /**
   * @return the lazily created refresh indicator panel
   */
  private View GetRefreshIndicator() {
    if (refreshIndicatorPanel == null) {
      synchronized (this) {
        // Double-checked creation. The volatile field makes a panel built under the lock visible
        // to later unlocked reads.
        if (refreshIndicatorPanel == null) {
          refreshIndicatorPanel = new LinearLayout(this);
          refreshIndicatorPanel.setOrientation(LinearLayout.VERTICAL);
          refreshIndicatorPanel.setGravity(Gravity.CENTER);
          // The panel is half-transparent grey. Being clickable, it takes touches so the list
          // beneath cannot be used during a refresh.
          refreshIndicatorPanel.setBackgroundColor(Color.argb(136, 136, 136, 136));
          refreshIndicatorPanel.setClickable(true);

          ProgressBar progressIndicator = new ProgressBar(this);
          refreshIndicatorPanel.addView(progressIndicator, new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
      }
    }
    return refreshIndicatorPanel;
  }

  /**
   * Create table view.
   */
  private void CreateTableView(BxViewFactory factory) {
    tableView = new BxTableView(BxListingScreen.this);
    tableView.SetTableEvent(this);

    // Prepare list apparence
    Integer dividerHeight = (Integer) dataContext.Get("listing.divider.height");
    // A divider is only configured for a positive height. A drawable from "listing.divider.bg"
    // wins over "listing.divider.color".
    if ((dividerHeight != null) && (dividerHeight.intValue() > 0)) {
      Drawable dividerBg = (Drawable) dataContext.Get("listing.divider.bg");
      if (dividerBg == null) {
        Integer dividerColor = (Integer) dataContext.Get("listing.divider.color");
        if (dividerColor != null) {
          dividerBg = new ColorDrawable(dividerColor.intValue());
        } // end if
      } // end if

      if (dividerBg != null) {
        tableView.setDivider(dividerBg);
      }
      else if (BxLogger.IsWarn()) {
        BxLogger
            .warn(
                LOG_TAG,
                String
                    .format(
                        "%s is defined but there are no definitions for divider's background image or color.",
                        "listing.divider.height"));
      }
      // The height is set after setDivider, because ListView.setDivider resets the divider height
      // to the drawable's intrinsic height.
      tableView.setDividerHeight(BxGraphicsUtils.ConvertDipsToDevicePixels(dividerHeight.intValue()));
    } // end if

    tableView.SetTableDataSourceProvider(dataSourceProvider);
  }

  /**
   * Create list of ordered views and their final styling params.
   * 
   * @param headerParams
   *          header view styling params
   * @param tableParams
   *          table view styling params
   * @param adUnitParams
   *          advertisement unit styling params
   * @param viewsOrder
   *          list of view elements showing the order of display. It will be
   *          cleared and populated again.
   * @param viewsParams
   *          relevant list of layout params of matching view elements from
   *          viewsOrder list
   * 
   * @see #ApplyOrderedUIElements(List, List, LinearLayout)
   */
  private void CreateOrderedViewsList(final LinearLayout.LayoutParams headerParams,
      final LinearLayout.LayoutParams tableParams, final LinearLayout.LayoutParams adUnitParams,
      List<View> viewsOrder, List<LinearLayout.LayoutParams> viewsParams) {

    // Both lists are cleared so they stay index-aligned: entry i of viewsParams belongs to entry i
    // of viewsOrder.
    viewsOrder.clear();
    viewsParams.clear();
    // Header is optional, table is always present.
    if (headerView != null) {
      viewsOrder.add(headerView);
      viewsParams.add(headerParams);
    }
    viewsOrder.add(tableView);
    viewsParams.add(tableParams);

    // AdUnit options
    String adUnitPosition = (String) dataContext.Get("listing.adunit.location");
    // An empty or unrecognised location leaves the ad unit out of the layout.
    if (!TextUtils.isEmpty(adUnitPosition)) {
      if ("beforeheader".equals(adUnitPosition)) {
        viewsOrder.add(0, adUnitView);
        viewsParams.add(0, adUnitParams);
      }
      else if ("afterheader".equals(adUnitPosition)) {
        // Index 1 puts the ad between the header and the table, giving [header, ad, table].
        // Without a header it goes first.
        int positon = (headerView != null ? 1 : 0);
        viewsOrder.add(positon, adUnitView);
        viewsParams.add(positon, adUnitParams);
      }
      else if ("aftercontent".equals(adUnitPosition)) {
        viewsOrder.add(adUnitView);
        viewsParams.add(adUnitParams);
      }
    }
  }

  /**
   * Populate container layout with sorted ui components.
   * 
   * @param views
   * @param layoutParams
   * @param parent
   * 
   * @see #CreateOrderedViewsList(LinearLayout.LayoutParams, LinearLayout.LayoutParams,
   *      LinearLayout.LayoutParams, List, List)
   */
  private void ApplyOrderedUIElements(List<View> views,
      List<LinearLayout.LayoutParams> layoutParams, LinearLayout parent) {

    // Both lists are expected to have the same size. The views are added in list order, which is
    // top-to-bottom in the vertical layout.
    for (int i = 0; i < views.size(); i++) {
      View view = views.get(i);
      LinearLayout.LayoutParams params = layoutParams.get(i);
      parent.addView(view, params);
    }
  }

  /**
   * Table view params analyses
   * 
   * @return layout params of the table view with the configured margins
   */
  private LinearLayout.LayoutParams ExtractTableViewAlignmentStylesFromContext() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        android.view.ViewGroup.LayoutParams.FILL_PARENT,
        android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1);

    // Each margin from the context is in dips and converted to device pixels. Margins that are
    // absent stay 0.
    Integer topMargin = (Integer) dataContext.Get("listing.topmargin");
    if (topMargin != null) {
      params.topMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(topMargin.intValue());
    }
    Integer bottomMargin = (Integer) dataContext.Get("listing.bottommargin");
    if (bottomMargin != null) {
      params.bottomMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(bottomMargin.intValue());
    }
    Integer leftMargin = (Integer) dataContext.Get("listing.leftmargin");
    if (leftMargin != null) {
      params.leftMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(leftMargin.intValue());
    }
    Integer rightMargin = (Integer) dataContext.Get("listing.rightmargin");
    if (rightMargin != null) {
      params.rightMargin = BxGraphicsUtils.ConvertDipsToDevicePixels(rightMargin.intValue());
    }
    return params;
  }
}
