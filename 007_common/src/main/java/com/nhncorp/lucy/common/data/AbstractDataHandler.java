/*
 * Base for data handlers that adds typed getters, default-value variants and alias methods on top
 * of the queries a subclass implements: get, peek, peekAll, peekChildren, select, selectAll and
 * getRootName. Every typed getter goes through get(key) and parses its text. The default-value
 * variants catch only the DataHandlerException raised for a missing key. load simply re-runs
 * initialize, so a subclass rebuilds its state from location on each call.
 */
package com.nhncorp.lucy.common.data;

import com.nhncorp.lucy.common.reload.AbstractFileReloadable;
import com.nhncorp.lucy.common.util.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>DataHandler</code> 에서 가장 많이 사용하게 될 method 들을 제공하는 abstract 클래스.
 */
public abstract class AbstractDataHandler extends AbstractFileReloadable implements DataHandler {

    /**
     * Matches a placeholder: "${", then any run of characters other than "}", then "}". Subclasses
     * use it to substitute values in get.
     */
    protected static final Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");

    /**
     * The logger category is DataHandler rather than the concrete class, so every subclass logs
     * under one name.
     */
    protected Log log = LogFactory.getLog(DataHandler.class);

    protected String name;

    protected String location;

    /**
     * Handlers built this way are not reloadable and start with no location.
     */
    public AbstractDataHandler() {
        super(false);
    }

    public AbstractDataHandler(String location, boolean reload) {
        super(reload);
        this.location = location;
    }

    /**
     * reload 될 데이터의 재구성을 위해 필요한 내부 상태 객체들을 초기화한다. {@link #load()} 호출 시에도 실행된다.
     */
    protected abstract void initialize();

    /**
     * Turns a null stream from loadFile into a DataHandlerException naming the location, so
     * callers can rely on getting a non-null stream.
     */
    protected InputStream getInputStream(String location, ResourceLoader loader) throws IOException {
        InputStream inputStream = loadFile(location, loader);
        if (inputStream == null) {
            throw new DataHandlerException("Invalid XMLData file path. " + location + " does not exist.");
        }
        return inputStream;
    }

    public String getHandlerName() {
        return name;
    }

    public String getLocation() {
        return location;
    }
    
    /**
     * {@link DataHandler#peek(String)} 와 같다.
     */
    public DataHandler subConfig(String key) {
        return peek(key);
    }
    
    /**
     * {@link DataHandler#peekAll(String)} 와 같다.
     */
    public List<DataHandler> sublists(String path) {
        return peekAll(path);
    }

    /**
     * {@link DataHandler#selectChildren()} 와 같다.
     */
    public List<DataHandler> childConfigs() throws DataHandlerException {
        return selectChildren();
    }

    /**
     * {@link DataHandler#select(String)} 와 같다.
     */
    public DataHandler subconfig(String key) throws DataHandlerException {
        return select(key);
    }

    /**
     * {@link DataHandler#selectAll(String)} 와 같다.
     */
    public List<DataHandler> subConfigs(String key) throws DataHandlerException {
        return selectAll(key);
    }

    /**
     * Unlike peekChildren, an empty result is an error here.
     */
    public List<DataHandler> selectChildren() {
        List<DataHandler> children = peekChildren();
        if (children.isEmpty()) {
            throw new DataHandlerException(getRootName() + " don't have children");
        }
        
        return children;
    }

    public void setHandlerName(String name) {
        this.name = name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Only a missing key falls back to defaultValue; any other runtime exception from get
     * propagates.
     */
    public String get(String key, String defaultValue) {
        String value;

        try {
            value = get(key);
        } catch (DataHandlerException e) {
            value = defaultValue;
        }

        return value;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Matching is case-insensitive; a present value other than true or false, such as "yes" or
     * "1", gives defaultValue, as does a missing key.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value;

        try {
            value = get(key);
        } catch (DataHandlerException e) {
            return defaultValue;
        }

        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }

        return defaultValue;
    }

    /**
     * Integer.parseInt does not trim, so a value of " 42" throws NumberFormatException.
     */
    public int getInt(String key) {
        return Integer.parseInt(get(key));
    }

    /**
     * A present but non-numeric value such as "12a" throws NumberFormatException, which is not
     * caught here; only a missing key yields defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        int value;

        try {
            value = getInt(key);
        } catch (DataHandlerException e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Double.parseDouble accepts surrounding whitespace, unlike Integer.parseInt in getInt.
     */
    public double getDouble(String key) {
        return Double.parseDouble(get(key));
    }

    public double getDouble(String key, double defaultValue) {
        double value;

        try {
            value = getDouble(key);
        } catch (DataHandlerException e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Long.valueOf boxes the parsed value and it is then unboxed, giving the same result as
     * Long.parseLong.
     */
    public long getLong(String key) {
        return Long.valueOf(get(key));
    }

    public long getLong(String key, long defaultValue) {
        long value;

        try {
            value = getLong(key);
        } catch (DataHandlerException e) {
            value = defaultValue;
        }

        return value;
    }

    public float getFloat(String key) {
        return Float.parseFloat(get(key));
    }

    public float getFloat(String key, float defaultValue) {
        float value;

        try {
            value = getFloat(key);
        } catch (DataHandlerException e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Always returns true; a failure in initialize surfaces as an exception, not as false.
     */
    public boolean load() {
        initialize();

        return true;
    }

}
