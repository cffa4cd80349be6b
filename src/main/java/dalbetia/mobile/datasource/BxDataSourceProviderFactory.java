package dalbetia.mobile.datasource;

import android.text.TextUtils;

import dalbetia.mobile.datasource.impl.BxDataSourceProviderImpl;
import dalbetia.mobile.model.BxDataSource;
import dalbetia.mobile.model.BxPersistAware;
import dalbetia.mobile.model.datacontext.BxDataContext;
import dalbetia.mobile.util.BxLogger;
import dalbetia.mobile.view.BxViewFactory;
import dalbetia.mobile.view.table.BxTableDataSourceProvider;
import dalbetia.mobile.view.table.BxTableDataSourceProviderMeta;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <b>BxDataSourceProviderFactory</b>
 */
public final class BxDataSourceProviderFactory
{
    public static final String APP_LISTING_TYPE_MENU = "bx:mobile:table:type:menu";

    public static final String APP_LISTING_TYPE_TOWER = "bx:mobile:table:type:tower";

    public static final String APP_LISTING_TYPE_ADAPTIVE = "bx:mobile:table:type:adaptive";

    /**
     * Keyed by cell type. A second SetTableDataSourceProviderMeta call for the same type replaces
     * the earlier meta.
     */
    private static final Map<String, BxTableDataSourceProviderMeta> PROVIDERS_META = new HashMap<String, BxTableDataSourceProviderMeta>();

    /**
     * Every created provider is kept here, keyed by GetProviderId, until RemoveDataSourceProvider
     * drops it. The static map holds strong references meanwhile.
     */
    private static final ConcurrentMap<Long, BxDataSourceProvider<? extends BxDataSource<? extends BxPersistAware>>> PROVIDERS = new ConcurrentHashMap<Long, BxDataSourceProvider<? extends BxDataSource<? extends BxPersistAware>>>();

    /**
     * Creates and registers a <i>BxDataSourceProvider</i> instance in the {@link #PROVIDERS}' repository.
     * 
     * @param viewFactory
     *            the <i>BxViewFactory</i> instance that contains the
     *            necessary context information for creating the dataprovider
     * @return the registered provider instance
     */
    public static <I extends BxPersistAware> BxDataSourceProvider<BxDataSource<I>> CreateDataSourceProvider(final BxViewFactory viewFactory)
    {
        if (viewFactory == null) {
            throw new IllegalArgumentException("'viewFactory' cannot be NULL.");
        }
        // A view factory whose data context is null fails in the overload below with
        // IllegalArgumentException.
        return CreateDataSourceProvider(viewFactory.GetDataContext());
    }

    /**
     * Creates and registers a <i>BxDataSourceProvider</i> instance in the {@link #PROVIDERS}' repository.
     * 
     * @param dataContext
     *            the <i>BxDataContext</i> instance that contains the
     *            necessary context information for creating the dataprovider
     * @return the registered provider instance
     */
    public static <I extends BxPersistAware> BxDataSourceProvider<BxDataSource<I>> CreateDataSourceProvider(final BxDataContext dataContext)
    {
        if (dataContext == null) {
            throw new IllegalArgumentException("'dataContext' cannot be NULL.");
        }
        BxDataSourceProvider<BxDataSource<I>> dataSourceProvider = new BxDataSourceProviderImpl<I>(dataContext);
        // Registration happens before the return, so a duplicate id throws and the new provider is
        // never handed out.
        RegisterDataSourceProvider(dataSourceProvider);
        return dataSourceProvider;
    }

    /**
     * Sets the table datasource provider meta for the given <i>cellType</i> cell type.
     * 
     * @param providerMeta
     *            the table datasource provider meta
     * @param cellType the data cell type
     */
    public static void SetTableDataSourceProviderMeta(final BxTableDataSourceProviderMeta providerMeta,
                                                      final String cellType)
    {
        if (providerMeta == null) {
            throw new IllegalArgumentException("'providerMeta' cannot be NULL.");
        }
        if (TextUtils.isEmpty(cellType)) {
            throw new IllegalArgumentException("Invalid 'cellType' value");
        }
        PROVIDERS_META.put(cellType,
                           providerMeta);
    }

    /**
     * Creates and registers a <i>BxTableDataSourceProvider</i> instance in the {@link #PROVIDERS}' repository.
     * 
     * @param cellType the data cell type
     * @param viewFactory
     *            the <i>BxViewFactory</i> instance that contains the
     *            necessary context information for creating the dataprovider
     * @return the registered provider instance
     */
    @SuppressWarnings("unchecked")
    public static <D extends BxDataSource<? extends BxPersistAware>> BxTableDataSourceProvider<D> CreateTableDataSourceProvider(final String cellType,
                                                                                                                                final BxViewFactory viewFactory)
    {
        if (viewFactory == null) {
            throw new IllegalArgumentException("'viewFactory' cannot be NULL.");
        }
        if (TextUtils.isEmpty(cellType)) {
            throw new IllegalArgumentException("Invalid 'cellType' value.");
        }

        BxTableDataSourceProvider<D> instance = null;

        // SetTableDataSourceProviderMeta must already have been called for this cell type.
        BxTableDataSourceProviderMeta providerMeta = PROVIDERS_META.get(cellType);
        if (providerMeta == null) {
            throw new IllegalArgumentException("Could not find table datasource provider meta for: " + cellType);
        }
        Class<? extends BxTableDataSourceProvider<D>> clazzImpl = (Class<? extends BxTableDataSourceProvider<D>>) providerMeta.GetTableDataSourceProviderClazz();
        if (clazzImpl == null) {
            throw new IllegalArgumentException("Could not find table datasource provider implemetation clazz for: " + cellType);
        }
        try {
            // getConstructor finds only public constructors. The implementation class therefore
            // needs a public constructor taking (BxTableDataSourceProviderMeta, BxViewFactory).
            Constructor<? extends BxTableDataSourceProvider<D>> constructor = (Constructor<? extends BxTableDataSourceProvider<D>>) clazzImpl.getConstructor(BxTableDataSourceProviderMeta.class,
                                                                                                                                                          BxViewFactory.class);
            instance = constructor.newInstance(providerMeta,
                                               viewFactory);
        }
        catch (SecurityException e) {
            BxLogger.error("Could not initialize table datasource provider.",
                           e);
        }
        catch (NoSuchMethodException e) {
            BxLogger.error("Could not initialize table datasource provider. Check if a public constructor with 'BxTableDataSourceProviderMeta' parameter exists",
                           e);
        }
        catch (IllegalArgumentException e) {
            BxLogger.error("Could not initialize table datasource provider.",
                           e);
        }
        catch (InstantiationException e) {
            BxLogger.error("Could not initialize table datasource provider.",
                           e);
        }
        catch (IllegalAccessException e) {
            BxLogger.error("Could not initialize table datasource provider.",
                           e);
        }
        catch (InvocationTargetException e) {
            // An exception thrown by the implementation's own constructor arrives here wrapped,
            // and is logged like the others.
            BxLogger.error("Could not initialize table datasource provider.",
                           e);
        }

        // Only a successfully built instance is registered. After a logged reflection failure the
        // method returns null, so callers must check for it.
        if (instance != null) {
            RegisterDataSourceProvider(instance);
        }
        return instance;
    }

    private static <D extends BxDataSource<? extends BxPersistAware>> void RegisterDataSourceProvider(final BxDataSourceProvider<D> dataSourceProvider)
    {
        if (dataSourceProvider == null) {
            throw new IllegalArgumentException("'dataSourceProvider' cannot be NULL.");
        }
        Long providerId = Long.valueOf(dataSourceProvider.GetProviderId());
        // putIfAbsent checks and inserts in one atomic step, so two registrations with the same id
        // cannot both succeed. The provider already registered stays in place.
        if (PROVIDERS.putIfAbsent(providerId,
                                  dataSourceProvider) != null) {
            // %x prints the id in hex, so id 255 appears as 0xff.
            throw new IllegalStateException(String.format("'dataSourceProvider' with id 0x%x is already registered in the PROVIDERS set.",
                                                          providerId));
        }
    }

    /**
     * @param id
     *            the provider id
     * @return the data source provider with the given id
     */
    @SuppressWarnings("unchecked")
    public static <D extends BxDataSource<? extends BxPersistAware>> BxDataSourceProvider<D> GetDataSourceProvider(final long id)
    {
        // Returns null for an unknown id. The cast is unchecked, so asking for the wrong D fails
        // only later, with ClassCastException where the data source is used.
        return (BxDataSourceProvider<D>) PROVIDERS.get(Long.valueOf(id));
    }

    /**
     * Removes the data source provider with the given id
     * 
     * @param id
     *            the provider id
     */
    public static void RemoveDataSourceProvider(final long id)
    {
        PROVIDERS.remove(Long.valueOf(id));
    }
}
