package dalbetia.mobile.screen;

/**
 * Delegate responsibility for action issued by platform specific {@link BxScreen} implementation.  
 */
public interface BxScreenCommandDelegate
{
    /**
     * Short share event. 
     */
    void ShareCommand();

    /**
     * General actions events, as a result of clicks on different controls inside UI or device buttons.
     */
    void OnSenderCommand(Object sender, String command);
}
