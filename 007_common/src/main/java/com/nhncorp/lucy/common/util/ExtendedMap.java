package com.nhncorp.lucy.common.util;

import java.util.List;
import java.util.Map;

/**
 * Map with typed accessors. Each getter has a variant that takes a default for a missing key, and
 * the one-argument boolean getter gives false in that case. Cloneable declares no clone method, so
 * clone() cannot be called through this type.
 */
public interface ExtendedMap extends Map<Object, Object>,Cloneable {

    /**
     * Takes a map of any key and value types. How foreign key types or existing keys are merged is
     * left to implementations.
     */
    public void addAll(Map<?, ?> addAll);

    /**
     * Like Map.get(Object), but allow for default value
     * @param key 
     * @param defaultValue will be returned if there is not value for key
     * @return the value
     */
    public Object get(Object key, Object defaultValue);
    
    /**
     * convenience accessor for String values.
     * @return String representation of object, or null for no object
     */
    public String getString(String name);
    /**
     * convenience accessor for String values but does not have to exist.
     * @param name
     * @param defaultValue
     * @return String representation of object, or defaultValue for no object
     */
    public String getString(String name,String defaultValue);
    
    /**
     * convenience accessor for boolean values
     * @param name
     * @return value for name, false if not found
     */
    public boolean getBoolean(String name);
    /**
     * convenience accessor for boolean values
     * @param name
     * @param defaultValue
     * @return value for name, defaultValue if not found
     */
    public boolean getBoolean(String name,boolean defaultValue);
    
    /**
     * convenience accessor for double values
     * @param name
     * @return the double value
     */
    public double getDouble(String name);
    
    /**
     * convenience accessor for double values
     * @param name
     * @param defaultValue
     * @return the double value
     */
    public double getDouble(String name, double defaultValue);

    
    /**
     * convenience accessor for float values
     * @param name
     * @return the float value
     */
    public float getFloat(String name);
    
    /**
     * convenience accessor for float values
     * @param name
     * @param defaultValue
     * @return the float value
     */
    public float getFloat(String name, float defaultValue);
    
    /**
     * convenience accessor for int values
     * @param name
     * @return the int value
     */
    public int getInt(String name);
    
    /**
     * convenience accessor for int values
     * @param name
     * @param defaultValue
     * @return the int value
     */
    public int getInt(String name, int defaultValue);
    
    /**
     * convenience accessor for long values
     * @param name
     * @return the long value
     */
    public long getLong(String name);
    
    /**
     * convenience accessor for long values
     * @param name
     * @param defaultValue
     * @return the long value
     */
    public long getLong(String name, long defaultValue);
    /**
     * 
     * @param key
     * @return values for key
     */
    public List getValues(String key);
    
    /**
     * 
     * @return String[] with string representation of values for name
     */
    public String[] getStrings(String name);
    
    /**
     * 
     * @return int[] with int representation of values for name
     */
    public int[] getInts(String name);
}
