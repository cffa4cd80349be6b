package dalbetia.mobile.service;

public abstract class BxBaseService {
    /**
     * Volatile so a flag set on one thread is seen by others; nothing here ever resets either flag
     * to false.
     */
    private volatile boolean serviceDestroyed;
    private volatile boolean serviceInitialized;

    BxBaseService() {}

    /**
     * Service initial step.
     */
    void InitService() {
        serviceInitialized = true;
    }

    void PostInitService() {
        // optional step
    }

    void DestroyService() {
        serviceDestroyed = true;
    }

    protected boolean IsInitialized() {
        return serviceInitialized;
    }

    boolean IsDestroyed() {
        return serviceDestroyed;
    }
}
