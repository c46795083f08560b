package com.zaltatia.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltatia.broker.config.CommonConfig;
import com.zaltatia.broker.consumer.IMessageHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONObject;

/**
 * Shared test helpers: each test class runs in its own JVM with its own config and game id.
 */
public class TestKit {
	/**
	 * Built from the load time in milliseconds, so each JVM gets its own keys and topic names.
	 */
	public static final String gameId = "g" + System.currentTimeMillis();
	/**
	 * Taken when the class loads, before start changes user.dir, so it keeps the project
	 * directory.
	 */
	public static final Path root = Path.of("").toAbsolutePath();
	/**
	 * Filled by Game.process; an answer left in it would be the one returned by the next
	 * nextAnswer or poll.
	 */
	public static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	/**
	 * Created by the first answer call and reused by every later one.
	 */
	private static KafkaProducer<String, String> producer;

	/** The game's own class, as setProcess takes it. */
	public static class Game {
		private static final Game instance = new Game();

		public static Game getInstance() {
			return instance;
		}

		public void process(String answer) {
			answers.add(answer);
		}
	}

	/** A handler that a config's otherProcessor names. */
	public static class Chat implements IMessageHandler {
		public static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

		public void processMessage(String message) {
			received.add(message);
		}
	}

	public static JSONObject config() {
		// Defaults are plain Kafka on 9092, memcached on 11211 and server index 0; tests put over
		// single keys to change them.
		return new JSONObject().put("gameId", gameId).put("brokers", "127.0.0.1:9092").put("useCache", true)
				.put("serverIndex", 0).put("timeUnit", 600)
				.put("security", new JSONObject().put("isSecured", false))
				.put("database", new JSONObject().put("host", "127.0.0.1").put("port", 11211).put("useKittyCache", true));
	}

	/** Writes the config where CommonConfig reads it, then starts the broker as a game server does. */
	public static Broker start(JSONObject config) throws Exception {
		// A fresh directory on each call, so each start reads only its own config.
		Path dir = Files.createTempDirectory("broker");
		Files.createDirectories(dir.resolve("conf"));
		Files.writeString(dir.resolve("conf/configBroker.json"), config.toString());
		// Set before getInstance so that conf/configBroker.json is found under the new directory.
		System.setProperty("user.dir", dir.toString());
		Broker broker = Broker.getInstance();
		broker.setProcess(Game.class, "process");
		return broker;
	}

	/** Waits until the broker's consumer reads its partition of the response topic. */
	public static void awaitConsumer(Broker broker) throws Exception {
		CountDownLatch ready = new CountDownLatch(1);
		broker.addProcessor("ready", message -> ready.countDown());
		// Sends a ping after each 500 ms wait without one, up to 120 times (about a minute), until
		// the handler has counted down.
		for (int i = 0; i < 120 && !ready.await(500, TimeUnit.MILLISECONDS); i++)
			answer("ready", "ping");
		assertEquals(0, ready.getCount(), "the consumer never read its partition");
	}

	/** Puts a record on this server's partition of the response topic, as the payment service does. */
	public static void answer(String key, String value) throws Exception {
		if (producer == null)
			producer = new KafkaProducer<>(Map.of("bootstrap.servers", "127.0.0.1:9092"), new StringSerializer(),
					new StringSerializer());
		// The partition is the server index CommonConfig holds; get() blocks until Kafka
		// acknowledges the record.
		producer.send(new ProducerRecord<>(gameId + "Response", CommonConfig.getInstance().getServerIndex(), key,
				value)).get();
	}

	public static void answer(String value) throws Exception {
		// Keyed by the game id, as payment answers are.
		answer(gameId, value);
	}

	public static String nextAnswer() throws InterruptedException {
		// Gives null after 30 seconds without an answer, which the asserting test then reports as
		// a mismatch.
		return answers.poll(30, TimeUnit.SECONDS);
	}

	/** Reads the topic from its start until count records match or waitMs has passed. */
	public static List<ConsumerRecord<String, String>> records(String topic,
			Predicate<ConsumerRecord<String, String>> match, int count, long waitMs) {
		List<ConsumerRecord<String, String>> found = new ArrayList<>();
		// A new consumer on each call, assigned and positioned by hand, so nothing carries over
		// between calls.
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers",
				"127.0.0.1:9092"), new StringDeserializer(), new StringDeserializer())) {
			long end = System.currentTimeMillis() + waitMs;
			// Repeats while nothing is assigned, as when partitionsFor lists no partitions yet,
			// until some are or time runs out.
			while (consumer.assignment().isEmpty() && System.currentTimeMillis() < end) {
				consumer.assign(consumer.partitionsFor(topic).stream()
						.map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList()));
				consumer.seekToBeginning(consumer.assignment());
			}
			// Stops at count matches or at the deadline; all matches of one poll are added, so the
			// result can hold more than count, or fewer.
			while (found.size() < count && System.currentTimeMillis() < end)
				consumer.poll(Duration.ofMillis(200)).forEach(r -> {
					if (match.test(r))
						found.add(r);
				});
		}
		return found;
	}

	public static ConsumerRecord<String, String> awaitRecord(String topic,
			Predicate<ConsumerRecord<String, String>> match) {
		// Waits up to 30 seconds for a first match and fails the test if none comes.
		List<ConsumerRecord<String, String>> found = records(topic, match, 1, 30000);
		assertFalse(found.isEmpty(), "no such record on " + topic);
		return found.get(0);
	}
}
