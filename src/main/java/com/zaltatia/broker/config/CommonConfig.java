/*
 * Lazily created singleton that reads the broker JSON configuration once, in its constructor, and
 * exposes the values with defaults. Each key is read in its own try, so a missing or mistyped key
 * only logs a warning and keeps the field's initial value. A missing gameId instead stops loading
 * at once, leaving gameId at unknown and every later field, including the security settings and
 * the enable flag, at its default. Broker reads the enable flag, gameId, useCache and the raw
 * JSON, and setServerIndex is the only setter.
 */
package com.zaltatia.broker.config;

import broker.JsonUtils;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonConfig {
    private String brokers = "";
    private static final Object instanceLock = new Object();
    /**
     * Defaults to true, so the store settings are read unless the security object sets isSecured
     * to false.
     */
    private boolean isSecured = true;
    private String truststoreLocation = "";
    private String truststorePassword = "";
    private String keystoreLocation = "";
    private String keystorePassword = "";
    private String keyPassword = "";
    private String protocol = "SSL";
    private String endpointIdentificationAlgorithm = "";
    private JSONObject config;
    /**
     * Fixed at 15000; no configuration key sets it.
     */
    private int timeout = 15000;
    /**
     * Stays unknown when gameId is missing, which Broker.sendCheckPayment rejects.
     */
    private String gameId = "unknown";
    private int serverIndex = 0;
    private boolean useCache = false;
    private Logger logger = LoggerFactory.getLogger("Broker");
    private int queueCapacity = 200000;
    /**
     * Defaults to true: a file without enable, or one whose loading stops at gameId, leaves the
     * broker on.
     */
    private boolean enabledFlag = true;
    
    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed instance, and
     * the second check under the lock stops two threads from both creating one.
     */
    private static volatile CommonConfig instance = null;
    
    public static CommonConfig getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if(instance == null) {
                    instance = new CommonConfig();
                }
            }
        }
        return instance;
    }
    
    private CommonConfig() {
        loadConfig();
    }
    
    private void loadConfig() {
        // If this yields null, the gameId lookup below throws and loading stops as for a missing
        // gameId.
        config = JsonUtils.readJsonFile("/conf/configBroker.json");
        try {
            gameId = config.getString("gameId");
        } catch (Exception ex) {
            logger.error("Initial fail, missing gameId config!!");
            return;
        }
        try {
            brokers = config.getString("brokers");
        } catch (Exception ex) {
            logger.warn("Missing brokers config, default is used!!");
        }
        try {
            useCache = config.getBoolean("useCache");
        } catch (Exception ex) {
            logger.warn("Missing useCache config, default = false!");
        }
        try {
            serverIndex = config.getInt("serverIndex");
        } catch (Exception ex) {
            logger.warn("Missing partition config, default is used!!");
        }
        try {
            enabledFlag = config.getBoolean("enable");
        } catch (Exception ex) {
            logger.warn("Missing enable config, default is used!!");
        }
        loadSecurityConfig();
    }
    
    private void loadSecurityConfig() {
        try {
            // A missing security object throws here and skips every security field, which is
            // logged at info rather than warn.
            JSONObject configSecurity = config.getJSONObject("security");
            
            try {
                isSecured = configSecurity.getBoolean("isSecured");
            } catch (Exception ex) {
                logger.warn("Missing isSecured config, default = true!!");
            }
            // When isSecured is false, the store paths, passwords, protocol and algorithm keep
            // their empty or SSL defaults.
            if(isSecured) {
                    try {
                        this.truststoreLocation  = configSecurity.getString("truststoreLocation");
                    } catch (Exception ex) {
                        logger.warn("Default truststoreLocation is used!");
                    }
                    try {
                        this.truststorePassword  = configSecurity.getString("truststorePassword");
                    } catch (Exception ex) {
                        logger.warn("Default truststorePassword is used!");
                    }
                    try {
                        this.keystoreLocation  = configSecurity.getString("keystoreLocation");
                    } catch (Exception ex) {
                        logger.warn("Default keystoreLocation is used!");
                    }
                    try {
                        this.keystorePassword  = configSecurity.getString("keystorePassword");
                    } catch (Exception ex) {
                        logger.warn("Default keystorePassword is used!");
                    }
                    try {
                        this.keyPassword  = configSecurity.getString("keyPassword");
                    } catch (Exception ex) {
                        logger.warn("Default keyPassword is used!");
                    }
                    try {
                        this.protocol  = configSecurity.getString("protocol");
                    } catch (Exception ex) {
                        logger.warn("Default protocol is used!");
                    }
                    try {
                        this.endpointIdentificationAlgorithm = configSecurity.getString("endpointIdentificationAlgorithm");
                    } catch (Exception ex) {
                        logger.warn("Default endpointIdentificationAlgorithm is used!");
                    }
                
            }
        } catch (Exception ex) {
            logger.info("Missing security config, default config is used!!");
        }
    }

    public String getTruststoreLocation() {
        return truststoreLocation;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getEndpointIdentificationAlgorithm() {
        return endpointIdentificationAlgorithm;
    }

    public String getGameId() {
        return gameId;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public boolean isSecured() {
        return isSecured;
    }

    public String getBrokers() {
        return brokers;
    }

    public JSONObject getConfig() {
        return config;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getServerIndex() {
        return serverIndex;
    }
    
    /**
     * Called by Broker.setIndex before it replaces the consumer.
     */
    public void setServerIndex(int index) {
        this.serverIndex = index;
    }
    
    /**
     * Read from the JSON on each call rather than at load; returns 60 when timeUnit is absent or
     * not an integer, or when config is null.
     */
    public int getTimeUnit() {
        try {
            return config.getInt("timeUnit");
        } catch (Exception ex) {
            return 60;
        }
    }
    
    public boolean isEnabled() {
        return enabledFlag;
    }
}
