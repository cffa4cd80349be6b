package dalbetia.mobile.service;

public abstract class BxBaseService {
    /**
     * Volatile so a flag set on one thread is seen by others; nothing here ever resets either flag
     * to false.
     */
    private volatile boolean serviceDestroyed;
    private volatile boolean serviceInitialized;
    private volatile boolean servicePostInitialized;

    BxBaseService() {}

    /**
     * Service initial step.
     */
    void InitService() {
        serviceInitialized = true;
    }

    void PostInitService() {
        // optional step; overrides call this last, so the flag marks a finished set-up
        servicePostInitialized = true;
    }

    void DestroyService() {
        serviceDestroyed = true;
    }

    protected boolean IsInitialized() {
        return serviceInitialized;
    }

    boolean IsPostInitialized() {
        return servicePostInitialized;
    }

    boolean IsDestroyed() {
        return serviceDestroyed;
    }
}
