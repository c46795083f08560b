/*
 * Gathers the Kafka consumer settings from the shared CommonConfig singleton, starting from the
 * field defaults and overriding each one the configuration supplies. Each lookup has its own try
 * block, so a missing or mistyped key leaves only that field at its default, while the outer catch
 * just logs. ResponseConsumer builds its consumer properties from these fields, reads the topic it
 * polls from responseTopic, and loads extra handlers from otherProcessors when that is not null.
 */
package broker;

import com.zaltatia.broker.Broker;
import com.zaltatia.broker.config.CommonConfig;

import java.util.Arrays;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConsumerSettings {
	String bootstrapServers = "kafka1.example:9092";
	String groupId = "unknown";
	String keyDeserializer = StringDeserializer.class.getName();
	String valueDeserializer = StringDeserializer.class.getName();
	Integer maxPollRecords = 1000;
	/**
	 * Offsets are not committed automatically; ResponseConsumer commits after each poll instead.
	 */
	String enableAutoCommit = "false";
	String autoOffsetReset = "latest";
	int pollTimeoutMs = 1000;
	String responseTopic = "";
	JSONObject otherProcessors;

	private Logger logger = LoggerFactory.getLogger("Broker");

	ConsumerSettings() {
		try {
			try {
				bootstrapServers = CommonConfig.getInstance().getBrokers();
			} catch (Exception e) {
			}
			try {
				this.groupId = CommonConfig.getInstance().getConfig().getString("groupID");
			} catch (Exception e) {
				Broker.getInstance().getLogger().warn("groupID is not config, default is used!!");
				// Without a groupID key the game id becomes the group id; the null check below
				// covers a null from either source.
				this.groupId = CommonConfig.getInstance().getGameId();
			}
			try {
				this.maxPollRecords = CommonConfig.getInstance().getConfig().getInt("maxPoll");
			} catch (Exception e) {
				Broker.getInstance().getLogger().warn("maxPoll is not config, default is used!!");
			}
			if (groupId == null)
				groupId = "unknown";
			responseTopic = CommonConfig.getInstance().getGameId() + "Response";
			try {
				this.otherProcessors = CommonConfig.getInstance().getConfig().getJSONObject("otherProcessor");
			} catch (Exception ex) {
				otherProcessors = null;
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}

	}
}
