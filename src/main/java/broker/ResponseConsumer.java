/*
 * Builds a Kafka consumer from ConsumerSettings and CommonConfig and optionally loads extra
 * message handlers named in the config. Once started as a thread, it polls and dispatches records
 * until shutdown is called. dispatchRecord and takeStats are both synchronized on the instance, so
 * the message count and summed latency are read and reset as a consistent pair while the poll
 * thread updates them.
 */
package broker;

import com.zaltatia.broker.Broker;
import com.zaltatia.broker.config.CommonConfig;
import com.zaltatia.broker.consumer.IMessageHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as its own thread and reads this server's partition of the response topic. Records keyed by
 * the game id go to Broker; records with any other key go to the handlers registered under that
 * key, and records with no key are skipped.
 */
public class ResponseConsumer extends Thread {
	private Properties kafkaProps;
	private ConsumerSettings settings;
	private KafkaConsumer<String, String> consumer;
	private volatile boolean stopped = false;
	private long messageCount = 0;
	private double totalLatency = 0;
	private Map<String, Set<IMessageHandler>> handlers;
	private Logger logger = LoggerFactory.getLogger("Broker");

	public ResponseConsumer() {
		settings = new ConsumerSettings();
		this.kafkaProps = new Properties();
		this.handlers = new ConcurrentHashMap<String, Set<IMessageHandler>>();

		this.kafkaProps.put("bootstrap.servers", this.settings.bootstrapServers);
		// The group id gets a "Consumer" suffix; it names the group for offset commits, since the
		// partition is assigned directly rather than through group subscription.
		this.kafkaProps.put("group.id", this.settings.groupId + "Consumer");
		this.kafkaProps.put("key.deserializer", this.settings.keyDeserializer);
		this.kafkaProps.put("value.deserializer", this.settings.valueDeserializer);
		this.kafkaProps.put("max.poll.records", this.settings.maxPollRecords);
		this.kafkaProps.put("enable.auto.commit", this.settings.enableAutoCommit);
		this.kafkaProps.put("auto.offset.reset", settings.autoOffsetReset);
		this.kafkaProps.put("request.timeout.ms", CommonConfig.getInstance().getTimeout());
		if(CommonConfig.getInstance().isSecured()) {
			this.kafkaProps.put("security.protocol", CommonConfig.getInstance().getProtocol());
			this.kafkaProps.put("ssl.truststore.location", CommonConfig.getInstance().getTruststoreLocation());
			this.kafkaProps.put("ssl.truststore.password", CommonConfig.getInstance().getTruststorePassword());

			this.kafkaProps.put("ssl.keystore.location", CommonConfig.getInstance().getKeystoreLocation());
			this.kafkaProps.put("ssl.keystore.password", CommonConfig.getInstance().getKeystorePassword());
			this.kafkaProps.put("ssl.key.password", CommonConfig.getInstance().getKeyPassword());

			this.kafkaProps.put("ssl.endpoint.identification.algorithm", CommonConfig.getInstance().getEndpointIdentificationAlgorithm());
		}
		try {
			this.consumer = new KafkaConsumer<String, String>(this.kafkaProps);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
		
		if (this.settings.otherProcessors != null)
			loadHandlers();

	}

	/**
	 * Adds to the set already under the key, or starts a new one; the set ignores a handler
	 * already in it, and because it is copy-on-write, dispatchRecord can iterate it while handlers
	 * are added.
	 */
	public void addHandler(String key, IMessageHandler handler) {
		Set<IMessageHandler> set;
		if (this.handlers.containsKey(key))
			set = this.handlers.get(key);
		else
			set = new CopyOnWriteArraySet<>();

		set.add(handler);
		this.handlers.put(key, set);
	}

	/**
	 * Each entry of otherProcessors is an object with a "classpath", instantiated through its
	 * no-argument constructor, and a "key" to register it under. The whole loop shares one try, so
	 * the first failing entry stops the entries after it from loading.
	 */
	private void loadHandlers() {
		try {
			Iterator<String> names = this.settings.otherProcessors.keys();
			while (names.hasNext()) {
				JSONObject processor = this.settings.otherProcessors.getJSONObject(names.next());
				Class<?> handlerClass = Class.forName(processor.getString("classpath"));
				this.addHandler(processor.getString("key"), (IMessageHandler) handlerClass.newInstance());

			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}

	}

	public void run() {
		try {
			// Run order: announce the version through Broker, take this server's partition of the
			// response topic (its number is the server index), then poll until stopped.
			Broker.getInstance().sendUpdateVersion();

			TopicPartition partition = new TopicPartition(this.settings.responseTopic,
					CommonConfig.getInstance().getServerIndex());
			consumer.assign(Collections.singletonList(partition));
			logger.info("subcribe topic: " + this.settings.responseTopic);
			for (TopicPartition p : consumer.assignment())
				logger.info("assigned to: " + p.toString());
			while (!stopped) {
				ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(this.settings.pollTimeoutMs));
				for (ConsumerRecord<String, String> record : records) {
					logger.debug("message: " + record.value());
					dispatchRecord(record);
				}
				// Commits this batch's offsets without blocking, since auto-commit is off in
				// ConsumerSettings.
				consumer.commitAsync();
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}

		if (consumer != null)
			consumer.close();
	}

	/**
	 * For game-id records, messageCount counts each one whether or not it carried a timestamp,
	 * while totalLatency grows only for those that did.
	 */
	private synchronized void dispatchRecord(ConsumerRecord<String, String> record) {
		if (record.key() == null)
			return;
		if (record.key().equals(CommonConfig.getInstance().getGameId())) {
			String value = record.value();
			// the payload may carry its send time after '#', used for latency stats
			if (record.value().contains("#")) {
				// Example: "abc#1000" gives value "abc" and timestamp "1000", and "abc#" gives an
				// empty timestamp. Text after a second '#' is dropped.
				String[] parts = record.value().split("#", -1);
				String timestamp = parts[1];
				value = parts[0];
				try {
					long ts = Long.parseLong(timestamp);
					totalLatency += (System.currentTimeMillis() - ts);
				} catch (Exception ex) {
					logger.warn("Consumer: invalid timestamp " + timestamp);

					logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
							+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
				}
			}
			++messageCount;
			Broker.getInstance().processResponse(value);
		} else {
			if (this.handlers.containsKey(record.key())) {
				Set<IMessageHandler> set = this.handlers.get(record.key());
				for (IMessageHandler h : set) {
					h.processMessage(record.value());
				}
			}
		}
	}

	/**
	 * Returns -1 before any game-id record has been counted, instead of dividing by zero.
	 */
	public double getAverageLatency() {
		if (messageCount == 0)
			return -1;
		return totalLatency / messageCount;
	}

	double getTotalLatency() {
		return totalLatency;
	}

	public long getMessageCount() {
		return messageCount;
	}

	/**
	 * Takes effect when the loop next checks the volatile flag, after the current poll, which
	 * waits up to pollTimeoutMs.
	 */
	public void shutdown() {
		stopped = true;
	}

	private void resetStats() {
		totalLatency = 0;
		messageCount = 0;
	}

	/**
	 * Formats "count|average" and resets both: 4 records with 1000 ms in total give "4|250.0", and
	 * none give "0|-1". Holding the lock keeps a record from being counted between the read and
	 * the reset.
	 */
	public synchronized String takeStats() {
		String result = messageCount + "|" + ((messageCount == 0) ? "-1"
				: (totalLatency / messageCount));
		resetStats();
		return result;
	}

	public Map<String, Set<IMessageHandler>> getHandlers() {
		return handlers;
	}

	/**
	 * Replaces the whole map, so handlers added earlier through addHandler are dropped unless the
	 * new map holds them.
	 */
	public void setHandlers(Map<String, Set<IMessageHandler>> handlers) {
		this.handlers = handlers;
	}

}
