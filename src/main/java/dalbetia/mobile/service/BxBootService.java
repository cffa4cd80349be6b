package dalbetia.mobile.service;

/**
 * This interface provides methods to subscribe for and unsubscribe from application update notifications.
 * During an update process the following notifications are sent, thus you might control an UI displayed
 * to users:
 * <ol>
 * <li>{@link BxUpdateProcessListener#OnUpdateStarted()}</li>
 * <li>{@link BxUpdateProcessListener#OnOldCachedResourcesRemoved()}</li>
 * <li>{@link BxUpdateProcessListener#OnOldManifestResourcesRemoved()}</li>
 * <li>{@link BxUpdateProcessListener#OnManifestDownloaded(int)}</li>
 * <li>Issued for each dynamic resource:<br>
 * {@link BxUpdateProcessListener#OnResourceDownloaded(int)}</li>
 * <li>{@link BxUpdateProcessListener#OnNewManifestPersisted()}</li>
 * </ol>
 */
public interface BxBootService {
    boolean HasNewVersion();

    boolean UpdateVersion();

    /**
     * The interface leaves open what the boolean result means and how duplicate or null listeners
     * are handled.
     */
    boolean AddUpdateProcessListener(BxUpdateProcessListener iListener);

    boolean RemoveUpdateProcessListener(BxUpdateProcessListener iListener);

    /**
     * Being nested in an interface, this type is implicitly public and static, so it can be
     * implemented without any BxBootService instance. Sizes arrive as int, so a single call can
     * report at most 2,147,483,647 bytes, just under 2 GiB.
     */
    interface BxUpdateProcessListener {
        /**
         * In case update request was sent successfully.
         */
        void OnUpdateStarted();

        /**
         * In case non-static resources used in previous versions were successfully removed from cache.
         */
        void OnOldCachedResourcesRemoved();

        /**
         * In case resources used in previous version were successfully removed from cache.
         */
        void OnOldManifestResourcesRemoved();

        /**
         * New manifest was downloaded from server.
         *
         * @param iManifestSize size of new manifest in bytes
         */
        void OnManifestDownloaded(int iManifestSize);

        /**
         * Corresponding resource from new version is downloaded from server.
         *
         * @param iSize size of resource in bytes
         */
        void OnResourceDownloaded(int iSize);

        /**
         * All dynamic (non-static) resources used in new version were successfully downloaded
         * as well as role-based resource assignments persisted in cache database.
         */
        void OnNewManifestPersisted();
    }
}
