/*
 * Config is a singleton built once when the class initializes. It loads a properties resource from
 * the class path, named by the system property lucy-npc.config.path or else lucy-npc.properties.
 * If the resource is missing or cannot be read, it keeps an empty Properties, so every getter
 * falls back to its default. Each getter reads the raw string on every call and then parses and
 * validates it.
 */
package com.nhncorp.lucy.npc.config;

import com.nhncorp.lucy.npc.connector.NbfpConstant;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Config {
    /**
     * Instance field initializers run before the constructor body, so the logger is ready when the
     * constructor logs.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());

    // shared info

    private static Config instance = new Config();

    // for singleton
    private Properties properties;

    // for lucy-npc
    private static final String SYSTEM_PROPERTY_KEY = "lucy-npc.config.path";
    /**
     * The name is resolved through the class loader, so it is a class-path resource name, not a
     * file system path.
     */
    private static final String PROPERTY_FILENAME = "lucy-npc.properties";

    // for lucy-npc AcceptorPoolSize
    private static final String THREAD_COUNT_KEY = "acceptorPoolSize";
    /**
     * Used when the key is absent and also when any requested size falls outside the accepted
     * range.
     */
    private static final int THREAD_COUNT_DEFAULT_VALUE = 4;

    // streamToByteArray
    private static final String STREAM_STREAMTOBYTEARRAY_KEY = "binaryAsBytes";
    private static final boolean STREAM_STREAMTOBYTEARRAY_DEFAULT_VALUE = false;

    // pendingResponseMessage ttl scheduler
    private static final long PENDING_RESPONSE_MESSAGEE_DELETE_TIME_DEFAULT_VALUE = -1;

    // Box Directory Server Host List
    private static final String BOX_DIRECTORY_SERVER_KEY = "boxDirectoryServer";
    private static final String BOX_DIRECTORY_STANDBY_SERVER_KEY = "boxDirectoryStandbyServer";

    /**
     * Returned only when the property is absent or empty; a present but malformed value throws
     * instead.
     */
    private static final InetSocketAddress BOX_DIRECTORY_SERVER_DEFAULT_VALUE =
            NbfpConstant.BOX_SERVICE_HOST_1;
    private static final InetSocketAddress BOX_DIRECTORY_STANDBY_SERVER_DEFAULT_VALUE =
            NbfpConstant.BOX_SERVICE_HOST_2;

    // Box Directory Cache Expire time in milliseconds
    private static final String BOX_DIRECTORY_CACHE_EXPIRE_TIME_KEY =
            "boxDirectoryCacheExpireTime";

    // default expire time 1 hour
    private static final long BOX_DIRECTORY_CACHE_EXPIRE_TIME_DEFAULT_VALUE = 60 * 60 * 1000L;

    // Connector Close Timeout
    private static final long LIGHT_WEIGHT_CONNECTOR_CLOSE_TIMEOUT = 10 * 1000L;

    public static Config getInstance() {
        return instance;
    }

    private Config() {
        String configfileName = System.getProperty(SYSTEM_PROPERTY_KEY, PROPERTY_FILENAME);

        InputStream inputStream =
                Config.class.getClassLoader().getResourceAsStream(configfileName);
        // With no resource, the constructor stops here with empty properties, so all keys take
        // their defaults.
        if (inputStream == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("Could not find " + configfileName);
                logger.info("load default setting");
            }
            properties = new Properties();
            return;
        }

        // The finally block closes the stream even if loading throws an unchecked exception.
        try {
            properties = loadConfigFile(inputStream);
        } finally {
            close(inputStream);
        }

        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("properties:" + properties);
        }
    }

    private void close(InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * On IOException this returns a fresh empty Properties rather than the partly loaded one, so a
     * failed read behaves like a missing file.
     */
    private Properties loadConfigFile(InputStream inputStream) {
        Properties temp = new Properties();
        try {
            temp.load(inputStream);
            return temp;
        } catch (IOException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(
                        Level.WARNING,
                        "Couldn't find 'lucy-npc.properties', so default values would be set.", e);
            }
            return new Properties();
        }
    }

    // Accptor Pool Size
    public int getAcceptorPoolSize() {
        return getAcceptorPoolSize(THREAD_COUNT_DEFAULT_VALUE);
    }

    public int getAcceptorPoolSize(int defaultPoolSize) {
        String poolSize = properties.getProperty(THREAD_COUNT_KEY);
        if (poolSize == null) {
            return validateAcceptorPoolSize(defaultPoolSize);
        }
        // A non-numeric value makes parseInt throw NumberFormatException to the caller; only the
        // range is checked afterwards.
        return validateAcceptorPoolSize(Integer.parseInt(poolSize));
    }

    /**
     * Accepts 1 through 1023. For example, 0 or 1024 both give 4, and because the caller's own
     * default also passes through here, getAcceptorPoolSize(2000) with no property set returns 4.
     */
    private int validateAcceptorPoolSize(int poolSize) {
        if (poolSize > 0 && poolSize < 1024) {
            return poolSize;
        }

        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("range error AcceptorPoolSize(0 < size < 1024)=" + poolSize);
            logger.config("set defaultAcceptorPoolSize=" + THREAD_COUNT_DEFAULT_VALUE);
        }
        return THREAD_COUNT_DEFAULT_VALUE;
    }

    // Stream Send to ByteArray
    public boolean isEnabledBinaryToByteArray() {
        String stereamToBytes = properties.getProperty(STREAM_STREAMTOBYTEARRAY_KEY);
        if (stereamToBytes == null) {
            return STREAM_STREAMTOBYTEARRAY_DEFAULT_VALUE;
        }

        // Boolean.valueOf gives true only for "true" in any letter case; any other text, such as
        // "yes" or "1", gives false.
        return Boolean.valueOf(stereamToBytes);
    }

    // Box Directory Server List

    public InetSocketAddress getBoxDirectoryServerAddress() {
        return parseAddressToInetSocketAddress(BOX_DIRECTORY_SERVER_KEY,
                BOX_DIRECTORY_SERVER_DEFAULT_VALUE);
    }

    public InetSocketAddress getBoxDirectoryStandbyServerAddress() {
        return parseAddressToInetSocketAddress(BOX_DIRECTORY_STANDBY_SERVER_KEY,
                BOX_DIRECTORY_STANDBY_SERVER_DEFAULT_VALUE);
    }

    /**
     * The value is split on colons: "host:9000" gives port 9000, and "host" alone gets port 80.
     * "host:" also gets port 80, because split drops the trailing empty part. A value with three
     * or more parts throws, which includes IPv6 literals, and a non-numeric port throws
     * NumberFormatException.
     */
    private InetSocketAddress parseAddressToInetSocketAddress(String propertyKey,
            InetSocketAddress defaultAddress) {
        String address = properties.getProperty(propertyKey);
        if (address == null || address.isEmpty()) {
            return defaultAddress;
        }

        String[] directoryServerAddress = address.split(":");
        if (directoryServerAddress.length > 2) {
            throw new IllegalArgumentException("'lucy-npc.properties' " + propertyKey + "="
                    + address + " is invalid.");
        } else if (directoryServerAddress.length == 1) {
            return new InetSocketAddress(directoryServerAddress[0], 80);
        }

        int port = Integer.valueOf(directoryServerAddress[1]);
        return new InetSocketAddress(directoryServerAddress[0], port);
    }

    // Box Directory Cache Expire Time

    public long getBoxDirectoryCacheExpireTime() {
        // The value is in milliseconds; DirectoryServiceAddressCache reads it once in its
        // constructor as its expiry window.
        String expireTimeStr = properties.getProperty(BOX_DIRECTORY_CACHE_EXPIRE_TIME_KEY);
        if (expireTimeStr == null || expireTimeStr.isEmpty()) {
            return BOX_DIRECTORY_CACHE_EXPIRE_TIME_DEFAULT_VALUE;
        }

        try {
            long expireTime = Long.parseLong(expireTimeStr);
            // A zero or negative value falls through to the default, so "0" or "-5" both yield
            // 3,600,000 ms. A non-numeric value also ends at the default, after logging at CONFIG
            // level.
            if (expireTime > 0) {
                return expireTime;
            }

            // print error msg
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG, "Invalid Box Directory Cache Expire Time:" + expireTimeStr
                        + " is lower than zero.");
            }
        } catch (NumberFormatException ex) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.log(Level.CONFIG, "Invalid Box Directory Cache Expire Time:" + expireTimeStr,
                        ex);
            }
        }

        return BOX_DIRECTORY_CACHE_EXPIRE_TIME_DEFAULT_VALUE;
    }

    /**
     * This timeout is a fixed 10,000 ms and is never read from the properties.
     */
    public long getLightWeightConnectorCloseTimeout() {
        return LIGHT_WEIGHT_CONNECTOR_CLOSE_TIMEOUT;
    }
}
