/*
 * Stores named values of any type in a synchronized hash table and gives out lookups, live views
 * and enumerations of them.
 */
package dalbetia.mobile.model;

import dalbetia.mobile.util.BxLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Class that represents simple dynamic key-value property container.
 */
public class BxPropertyBag implements BxPersistAware{

    private static final long serialVersionUID = -3179712847857102622L;

    private final static String LOG_TAG = "BxPropertyBag";

    private final Hashtable<String, Object> props = new Hashtable<String, Object>();

    public Object Get(String name) {
        return Get(name, null);
    }

    /**
     * A name that is absent gives defaultValue; a null name throws NullPointerException from the
     * table.
     */
    public Object Get(String name, Object defaultValue) {
        Object value = props.get(name);
        if (value == null) {
            value = defaultValue;
        }

        return value;
    }
    /**
     * The set is backed by the table, so removing entries through it changes the bag.
     */
    public Set<Map.Entry<String, Object>> GetEntrySet(){
        return props.entrySet();
    }

    /**
     * The table rejects null names and values with NullPointerException, and an existing name is
     * overwritten.
     */
    public void Set(String name, Object value) {
        props.put(name, value);
        BxLogger.debug(LOG_TAG, String.format("Added to propertyBag (Key: %s; Value: %s;)", name,value));
    }

    public Enumeration<String> GetKeys() {
        return props.keys();
    }

    public Enumeration<Object> GetValues() {
        return props.elements();
    }
    
    public int Count(){
    	return props.size();
    }

}
