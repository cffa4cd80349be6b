/*
 * Declares the entry points for queuing licensing events, from event name alone up to two data
 * values and three properties.
 */
package dalbetia.mobile.service;

public interface BxLicensingService
{
    void PushRequest(String event);
    void PushRequest(String event, Object data);
    void PushRequest(String event, Object data1, Object data2);
    void PushRequest(String event, Object data1, Object data2, String property1, String property2, String property3);
}
