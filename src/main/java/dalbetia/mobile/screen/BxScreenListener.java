package dalbetia.mobile.screen;

/**
 * Listen for platform specific {@link BxScreen} notifications.
 */
public interface BxScreenListener
{
    /**
     * Raised when a screen is left.
     * 
     * @param screen
     *            - source screen object.
     * @param result
     *            - the screen execution results
     */
    void OnLeave(final BxScreen screen, final BxScreenResult result);


    /**
     * Takes the same BxScreen type as OnLeave, so both calls can be matched to one screen.
     */
    void SetCurrent(final BxScreen screen);
}
