/*
 * Lazily built singleton that sends messages through a Producer and receives payment-check answers
 * through a ResponseConsumer, while keeping a per-user cache of whether payment is enabled. A
 * caller registers a response class with setProcess. sendCheckPayment then either answers from the
 * cache, by invoking that class's method directly, or passes the user and room to the producer.
 * processResponse parses an answer, updates the cache and the shared version, and invokes the same
 * method. Latency sums and counts filled by processResponse are drained by collectStats for
 * createReport. When CommonConfig reports the broker disabled, initialize stops early and the
 * guarded methods do nothing.
 */
package com.zaltatia.broker;

import broker.AppConstants;
import broker.MonitorReporter;
import broker.ResponseConsumer;

import com.zaltatia.broker.config.CommonConfig;
import com.zaltatia.broker.consumer.IMessageHandler;
import com.zaltatia.broker.entities.EnablePaymentInfo;
import com.zaltatia.broker.producer.Producer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Broker {

    private JSONObject config;
    private static Broker instance = null;
    private static final Object instanceLock = new Object();
    private Producer producer = null;
    private ResponseConsumer consumer = null;
    /**
     * The class and its public one-String method are registered by setProcess. Answers are
     * delivered by calling the class's static getInstance and invoking this method on the object
     * it returns.
     */
    private Class processClass = null;
    private Method processMethod = null;
    /**
     * Newest version seen. It starts at -1, so any cached entry with version 0 or more counts as
     * current until a version is set by processResponse on UPDATEVERSION or by savePaymentInfo
     * when a newer answer is saved.
     */
    private int version = -1;
    private Logger logger = LoggerFactory.getLogger("Broker");
    private Logger testLogger = LoggerFactory.getLogger("TestEnablePayment");
    private MonitorReporter monitor;
    /**
     * Latency totals in milliseconds and answer counts, split by the flag in the fifth field of an
     * answer. processResponse adds to them and collectStats reads and resets them.
     */
    private AtomicLong zeroLatencySum = new AtomicLong(0);
    private AtomicLong oneLatencySum = new AtomicLong(0);
    private AtomicLong zeroCount = new AtomicLong(0);
    private AtomicLong oneCount = new AtomicLong(0);
    /**
     * Copied from CommonConfig in initialize; it guards sendCheckPayment, setIndex, addProcessor
     * and sendUpdateVersion.
     */
    private boolean enabled = true;

    private Broker() {

    }

    private void initialize() {
        enabled = CommonConfig.getInstance().isEnabled();
        // Returning here leaves config, producer, consumer and monitor null. The send methods
        // check producer for null, and several other methods check enabled.
        if(!CommonConfig.getInstance().isEnabled()) return;
        this.config = CommonConfig.getInstance().getConfig();
        producer = new Producer();
        consumer = new ResponseConsumer();
        try {
            // A missing or non-boolean onlySend throws and the catch still starts the consumer, so
            // consumption is skipped only when onlySend is explicitly true.
            if (!config.getBoolean("onlySend")) {
                consumer.start();
            }
        } catch (Exception ex) {
            consumer.start();
        }
        try {
            // Falls back to 300 when timeUnit is absent or not an integer.
            monitor = new MonitorReporter("monitor", CommonConfig.getInstance().getGameId(), config.getInt("timeUnit"));
        } catch (Exception ex) {
            monitor = new MonitorReporter("monitor", CommonConfig.getInstance().getGameId(), 300L);
        }
        logger.warn("Broker version: " + AppConstants.version);
    }

    /**
     * Every call takes the lock, so other threads wait until initialize has finished. The thread
     * that initializes gets the instance back at once, as ConsumerSettings asks for it meanwhile.
     */
    public static Broker getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new Broker();
                instance.initialize();
            }
            return instance;
        }
    }

    public void sendLog(String msg) {
        if (producer != null) {
            producer.sendTimestamped(msg);
        }
    }
    
    public void send(String key, String msg, String topic) {
        if(producer != null) {
            producer.sendMessage(key, msg, topic);
        }
    }
    
    public void send(String key, int partition, String msg, String topic) {
        if(producer != null) {
            producer.sendMessageWithPartition(key, partition, msg, topic);
        }
    }

    public void sendLog(String msg, String topic) {
        if (producer != null) {
            producer.sendToTopic(msg, topic);
        }
    }

    /**
     * Either answers from the cache or forwards the request. The cached path is taken only when
     * useCache is on and the stored entry says enabled with a version at least the current one, so
     * a cached disabled entry still goes to the producer. Parse and cache errors are logged, not
     * thrown; only a bad gameId throws.
     */
    public void sendCheckPayment(String userId, String roomId) throws Exception {
        if(!enabled) return;
        // "unknown" is CommonConfig's default when gameId is missing, so an unconfigured game is
        // rejected here.
        if (CommonConfig.getInstance().getGameId() == null || CommonConfig.getInstance().getGameId().isEmpty() || CommonConfig.getInstance().getGameId().equalsIgnoreCase("unknown")) {
            throw new Exception("invalid gameID");
        } else {
            logger.debug("send Check payment, uid = " + userId);
            try {
                EnablePaymentInfo eInfo = EnablePaymentInfo.load(Integer.parseInt(userId));
                if (eInfo == null) {
                    logger.debug("eInfo of userId " + userId + " == null!!");
                } else {
                    logger.debug("eInfo = " + eInfo.toString());
                }
                if (eInfo != null && eInfo.isEnable() && eInfo.getVersion() >= getVersion()
                        && CommonConfig.getInstance().isUseCache()) {
                    String detail = getDetailPayment(userId);
                    // Builds the same shape processResponse delivers: user 42 with detail abc
                    // gives 42|true|abc, and just 42|true when detail is null or empty.
                    detail = eInfo.getUserId() + "|" + eInfo.isEnable() + (detail == null || detail.isEmpty() ? "" : "|" + detail);
                    logger.debug("don't send, userid = " + userId + " is up-to-date, " + eInfo.toString());
                    try {
                        // If setProcess was never called, the null fields throw here and only the
                        // error is logged.
                        processMethod.invoke(processClass.getMethod("getInstance").invoke(null), detail);
                    } catch (Exception ex) {
                        logger.error("Exception: Fail to call response process method, "
                                + "please recheck init step and refer lib document for detail !!");
                    }
                } else {
                    // Cache off, no entry, stale version or disabled entry: userId and roomId go
                    // to producer.logMonitor.
                    producer.logMonitor(userId, roomId);
                }
            } catch (Exception ex) {
                logger.error("Exception: " + ex.getMessage()
                        + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
            }
        }
    }

    public JSONObject getConfig() {
        return config;
    }

    public void setProcess(Class processClass, String methodName) {
        try {
            this.processClass = processClass;
            // getMethod finds only a public method taking a single String; a lookup failure is
            // logged, not thrown.
            this.processMethod = this.processClass.getMethod(methodName, String.class);
            this.processMethod.setAccessible(true);
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    private void setVersion(int newVersion) {
        this.version = newVersion;

    }

    public int getVersion() {
        return version;
    }

    /**
     * Parses one pipe-separated answer. Field 0 is the send time in ms, 1 the user id, 2 the
     * enable flag, 3 the version, 4 an optional latency flag and 5 an optional detail. For a
     * version update, field 1 is UPDATEVERSION and field 2 holds the new version. The method is
     * synchronized so that one answer's counter updates and collectStats' reset do not interleave.
     */
    synchronized public void processResponse(String msg) {
        logger.debug("process message: " + msg);
        // split drops trailing empty fields, so an answer ending in an empty detail yields five
        // fields and no detail is appended.
        String[] content = msg.split("\\|");
        try {
            // A message with fewer than two fields throws here and falls to the outer catch, which
            // logs it as an invalid format.
            if (content[1].equalsIgnoreCase("UPDATEVERSION")) {
                try {
                    // The version is replaced as given, even when it is lower than the current
                    // one.
                    setVersion(Integer.parseInt(content[2]));
                    logger.info("new version: " + content[2]);
                } catch (Exception ex) {
                    logger.warn("Exception: " + ex.getMessage()
                            + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
                }
            } else {

                logger.debug("processing check payment request...");
                try {
                    
                    try {
                        long currentTime = System.currentTimeMillis();
                        // Latency is now minus field 0. For example, sent at 1000, handled at
                        // 1250, with flag 1 adds 250 to oneLatencySum. With more than four fields,
                        // a flag other than 0 or 1 is not counted; with four or fewer, the answer
                        // counts under 0.
                        if (content.length > 4) {
                            logger.debug("content[4] = " + content[4]);
                            if (content[4].equals("1")) {
                                oneLatencySum.addAndGet(currentTime - Long.parseLong(content[0]));
                                oneCount.incrementAndGet();
                            } else if (content[4].equals("0")) {
                                zeroLatencySum.addAndGet(currentTime - Long.parseLong(content[0]));
                                zeroCount.incrementAndGet();
                            }
                        } else {
                            zeroLatencySum.addAndGet(currentTime - Long.parseLong(content[0]));
                            zeroCount.incrementAndGet();
                        }
                    } catch (Exception ex) {
                        logger.error("Exception: " + ex.getMessage()
                                + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
                    }


                    // For example, 1000|42|true|7|1|xyz delivers 42|true|xyz.
                    String idAndEnable = content[1] + "|" + content[2];
                    if (content.length > 5) {
                        idAndEnable += "|" + content[5];
                    }
                    if(CommonConfig.getInstance().isUseCache()) {
                        // savePaymentInfo catches its own errors, so this catch runs only when
                        // building its arguments fails, such as a missing or non-numeric field 3.
                        // The user is then cached as disabled at the current version. Any flag
                        // other than "true", in any case, is stored as false.
                        try {
                            savePaymentInfo(content[1],content[2].equalsIgnoreCase("true")
                                    ,Integer.parseInt(content[3])
                                    , (content.length > 5 ? content[5] : ""));
                        } catch (Exception ex) {
                            logger.error("Exception: " + ex.getMessage()
                                + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
                            cachePaymentInfo(content[1], false, getVersion());
                        }
                    } 
                    logger.debug("throwing check payment request...");
                    try {
                        // Delivery happens whether or not caching succeeded.
                        processMethod.invoke(processClass.getMethod("getInstance").invoke(null), idAndEnable);
                    } catch (Exception ex) {
                        logger.error("Exception: Fail to call response process method, "
                                + "please recheck init step and refer lib document for detail !!");
                    }
                } catch (Exception ex) {
                    logger.error("Exception: " + ex.getMessage()
                            + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
                }
            }
        } catch (Exception ex) {
            logger.error("Invalid format: " + msg);
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    /**
     * Passes an empty detail, replacing any detail saved before.
     */
    private void cachePaymentInfo(String userId, boolean enable, int version) {
        savePaymentInfo(userId, enable, version, "");
    }
    
    /**
     * Drops answers older than the current version and raises the version for newer ones, so one
     * newer answer makes every entry with a lower version stale for getEnablePayment and
     * sendCheckPayment. For example, with the current version at 5, an answer with version 7 sets
     * it to 7 and is saved, while one with version 4 is dropped.
     */
    private void savePaymentInfo(String userId, boolean enable, int version, String detail) {
        try {
            if (version < getVersion()) {
                logger.warn("old version, pls check!!");
                return;
            }
            if (version > getVersion()) {
                setVersion(version);
            }
            EnablePaymentInfo eInfo = EnablePaymentInfo.load(Integer.parseInt(userId));
            // No entry yet, so a fresh one is created for this user.
            if (eInfo == null) {
                logger.warn("eInfo == null, uId = " + userId);
                eInfo = new EnablePaymentInfo(Integer.parseInt(userId));
            }
            eInfo.setEnable(enable);
            eInfo.setVersion(version);
            eInfo.setDetail(detail);
            EnablePaymentInfo.save(eInfo);
            logger.debug("cached: " + userId + "|" + enable + "|" + version + "|" + detail);
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
        }
    }
    
    public void logTest(int userId, boolean enable, String roomId) {
        // Writes user|enable|room to the separate TestEnablePayment logger.
        testLogger.info(userId + "|" + enable + "|" + roomId);
    }

    /**
     * getAndSet(0) takes each counter and resets it in one step, so no response is counted in two
     * reports. They are taken under the lock that processResponse holds, so a response's sum and
     * count land in the same report. An average is "-1" when its count is zero. For example, 4
     * responses summing 1000 ms give "4|250.0".
     */
    private String collectStats() {
        try {
            long numberZeros, numberOnes, sumZeros, sumOnes;
            synchronized (this) {
                numberZeros = zeroCount.getAndSet(0);
                numberOnes = oneCount.getAndSet(0);
                sumZeros = zeroLatencySum.getAndSet(0);
                sumOnes = oneLatencySum.getAndSet(0);
            }

            // Field order: time, producer request counters, consumer stats, zero count, zero
            // average, one count, one average, producer stats; averages are in ms.
            return System.currentTimeMillis() + "|" + 
                    producer.pollRequestCounters() + "|" + 
                    consumer.takeStats() + "|" + 
                    numberZeros + "|" + 
                    (numberZeros == 0 ? "-1" : sumZeros*1.0/numberZeros) + "|" + 
                    numberOnes + "|" + 
                    (numberOnes == 0 ? "-1" : sumOnes*1.0/numberOnes) + "|" +
                    producer.collectStats();
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
            // Any failure, including producer or consumer being null when the broker is disabled,
            // gives this line of -1 fields after the timestamp.
            return System.currentTimeMillis() + "|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1|-1";
        }
    }

    public String createReport() {
        return collectStats();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Returns true or false only from an entry whose version is not older than the current one.
     * null means unknown: cache off, no entry, a failed load or a stale entry.
     */
    public Boolean getEnablePayment(String userId) {
        if(CommonConfig.getInstance().isUseCache()) {
            EnablePaymentInfo eInfo = null;
            try {
                eInfo = EnablePaymentInfo.load(Integer.parseInt(userId));
            } catch (Exception ex) {
                logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
            }
            if (eInfo == null) {
                return null;
            }
            if(eInfo.getVersion() < getVersion()) {
                return null;    //not enough to confident to say if the user can pay or not, return null (out of cache)
            }
            return eInfo.isEnable();
        } else {
            return null;
        }
    }
    
    public String getDetailPayment(String userId) {
        try {
            // Returns an empty string when the cache is off, no entry exists or loading fails;
            // otherwise the stored detail.
            if(!CommonConfig.getInstance().isUseCache()) return "";    
            EnablePaymentInfo eInfo = EnablePaymentInfo.load(Integer.parseInt(userId));
            if (eInfo == null) {
                return "";
            }
            return eInfo.getDetail();
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
        }
        return "";
    }
    
    /**
     * The new index is stored in CommonConfig before the consumer is replaced. Like
     * monitorConsumer, this hands the old consumer's handlers to the new one, and it starts the
     * consumer even when onlySend is set.
     */
    public void setIndex(int index) {
        if(!enabled) return;
        CommonConfig.getInstance().setServerIndex(index);
        try {
            // The old consumer is shut down before its handlers are read; if any step throws, the
            // error is logged and the index stays changed in CommonConfig.
            consumer.shutdown();
            Map<String, Set<IMessageHandler>> oldHandlers = consumer.getHandlers();
            consumer = new ResponseConsumer();
            consumer.setHandlers(oldHandlers);
            consumer.start();
        } catch (Exception ex) {
            logger.error("Set index fail!!");
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
        }
    }
    
    //auto add handlers when close consumer
    public void monitorConsumer() {
        try {
            // Handlers are read before the liveness check so a dead consumer's handlers move to
            // its replacement. Every call, live or not, logs each topic key with its handler
            // class.
            Map<String, Set<IMessageHandler>> oldHandlers = consumer.getHandlers();
            if(!consumer.isAlive()) {
                //re connect
                logger.warn("Consumer is dead!! Reconnecting...");
                consumer = new ResponseConsumer();
                consumer.setHandlers(oldHandlers);
                consumer.start();
            }
            for(String key : oldHandlers.keySet()) {
                for(IMessageHandler handler : oldHandlers.get(key)) {
                    logger.info("Handler detail: " + key + " - " + handler.getClass().getName());
                }
            }

        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage()
                    + "\nStackTrace: " + Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
        }
    }
    
    public void addProcessor(String topicKey, IMessageHandler handler) {
        // Ignored when disabled, as consumer is null then.
        if(enabled) consumer.addHandler(topicKey, handler);
    }
    
    public void sendUpdateVersion() {
        if(enabled) producer.sendVersion();
    }
    
}
