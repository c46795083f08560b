/*
 * Collects Kafka producer and send-pool settings from the shared CommonConfig, reading each key in
 * its own try block so a missing or mistyped key affects only that field. Some fields fall back to
 * values set in their catch blocks, while bootstrapServers, requestTimeout and acks keep their
 * field initializers when absent. If reading the config object or the game id fails, the outer
 * catch logs it and the fields not yet set keep their initial values.
 */
package broker;

import com.zaltatia.broker.config.CommonConfig;

import java.util.Arrays;

import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerConfig {
	public String bootstrapServers = "kafka1.example:9092";
	public String clientId = "unknown";
	public String keySerializer = StringSerializer.class.getName();
	public String valueSerializer = StringSerializer.class.getName();
	public String requestTopic = "";
	public String logTopic = "";
	public String acks = "all";
	/**
	 * Only requestTimeout has an initializer here; maxFailures and maxQueued are 0 until the
	 * constructor sets them.
	 */
	public int maxFailures, maxQueued, requestTimeout = 15000;
	public int minSendThreads, maxSendThreads, keepAliveTime, workerNum;
	private Logger logger = LoggerFactory.getLogger("Broker");

	public int lingerMs;
	public boolean queueOnlyDisableUser;

	public ProducerConfig() {
		try {
			JSONObject config = CommonConfig.getInstance().getConfig();
			try {
				bootstrapServers = CommonConfig.getInstance().getBrokers();
			} catch (Exception e) {
			}
			// Client id is the game id plus "Producer".
			this.clientId = CommonConfig.getInstance().getGameId() + "Producer";
			try {
				this.requestTopic = config.getString("requestTopic");
			} catch (Exception e) {
				this.requestTopic = "request";
			}
			try {
				this.logTopic = config.getString("logTopic");
			} catch (Exception e) {
				this.logTopic = "logGame";
			}
			try {
				this.requestTimeout = config.getInt("requestTimeout");
			} catch (Exception ex) {
			}
			try {
				this.minSendThreads = config.getInt("minSendThreadSize");
			} catch (Exception e) {
				this.minSendThreads = 1;
			}
			try {
				this.maxSendThreads = config.getInt("maxSendThreadSize");
			} catch (Exception e) {
				this.maxSendThreads = 2;
			}
			try {
				this.keepAliveTime = config.getInt("keepAliveTime");
			} catch (Exception ex) {
				this.keepAliveTime = 60;
			}
			try {
				this.workerNum = config.getInt("workerNum");
			} catch (Exception e) {
				this.workerNum = 10;
			}
			try {
				// Read from the key "linger.ms", named like the Kafka producer property; defaults
				// to 0.
				this.lingerMs = config.getInt("linger.ms");
			} catch (Exception e) {
				this.lingerMs = 0;
			}
			try {
				this.maxFailures = config.getInt("maxFail");
			} catch (Exception e) {
				this.maxFailures = 1000000;
			}
			try {
				this.maxQueued = config.getInt("maxAll");
			} catch (Exception e) {
				this.maxQueued = 2000000;
			}
			try {
				this.queueOnlyDisableUser = config.getBoolean("queueOnlyDisableUser");
			} catch (Exception e) {
				this.queueOnlyDisableUser = false;
			}
			try {
				this.acks = config.getString("acks");
			} catch (Exception ex) {
			}

		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}
}
