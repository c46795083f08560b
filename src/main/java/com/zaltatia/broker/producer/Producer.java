/*
 * Wraps a KafkaProducer behind a fixed set of reusable SendTask workers that run on a thread pool.
 * dispatchRecord hands each record to an idle worker while connected, and otherwise parks it in
 * pendingRecords within the configured limits. After a SendTask finishes,
 * SendExecutor.afterExecute reuses it for the next pending record, or returns it to the idle pool.
 * A failed send requeues its record and can start ReconnectTask, which retries test sends and
 * recreates the producer until one succeeds, then flushes the queue. Counters are read and mostly
 * reset by pollRequestCounters and collectStats.
 */
package com.zaltatia.broker.producer;

import broker.AppConstants;
import broker.ProducerConfig;

import com.zaltatia.broker.Broker;
import com.zaltatia.broker.config.CommonConfig;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Producer {

	private KafkaProducer<String, String> kafkaProducer;
	private ProducerConfig config;
	private Properties kafkaProps;
	/**
	 * pendingRecordCount and idleWorkerCount mirror the sizes of pendingRecords and idleWorkers,
	 * so they must change together with every add or poll on those queues. unackedCount mirrors
	 * inFlightRecords.
	 */
	private AtomicInteger requestCount, monitorCount, latencyCount, resendCount, ackCount, customSendCount,
			pendingRecordCount, unackedCount, idleWorkerCount;
	private AtomicLong latencySum;
	private Logger logger = LoggerFactory.getLogger("Broker");
	private String gameId;
	private ReconnectTask reconnectTask;
	private ConcurrentLinkedQueue<SendTask> idleWorkers;
	/**
	 * pendingRecords holds records waiting for a worker. inFlightRecords holds records that have
	 * failed at least once and are still waiting for a successful acknowledgement.
	 */
	private ConcurrentLinkedQueue<ProducerRecord<String, String>> pendingRecords, inFlightRecords;
	private SendExecutor sendExecutor;

	/**
	 * Reconnect cycle: CONNECTED becomes PENDING_RECONNECT in requeueRecord, then DISCONNECTED in
	 * scheduleReconnect, then CONNECTED again at the end of ReconnectTask.run.
	 */
	private static final int STATE_CONNECTED = 1, STATE_DISCONNECTED = 2, STATE_PENDING_RECONNECT = 3;

	private long lastConnectedTime = 0;

	private int connectionState = STATE_CONNECTED;

	/**
	 * collectStats divides the sum by the count to report the average latency.
	 */
	void recordLatency(long latencyMs) {
		latencyCount.incrementAndGet();
		latencySum.addAndGet(latencyMs);
	}

	void countResend() {
		resendCount.incrementAndGet();
	}

	void countAck() {
		ackCount.incrementAndGet();
	}

	private void addIdleWorker(SendTask worker) {
		try {
			idleWorkers.add(worker);
			idleWorkerCount.incrementAndGet();
		} catch (Exception e) {
			logger.error("Add Worker Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * No size limit is applied here. The maxFailures and maxQueued bounds exist only in
	 * dispatchRecord, so requeued records are always accepted.
	 */
	private void enqueueRecord(ProducerRecord<String, String> record) {
		try {
			pendingRecords.add(record);
			pendingRecordCount.incrementAndGet();
		} catch (Exception e) {
			logger.error("Add Record Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * If building the KafkaProducer fails, kafkaProducer stays null. The first SendTask then
	 * throws, requeueRecord starts a reconnect because lastConnectedTime is 0, and ReconnectTask
	 * creates the producer.
	 */
	public Producer() {
		config = new ProducerConfig();
		sendExecutor = new SendExecutor(config.minSendThreads, config.maxSendThreads, config.keepAliveTime,
				TimeUnit.SECONDS, new LinkedBlockingQueue<>());
		pendingRecords = new ConcurrentLinkedQueue<>();
		inFlightRecords = new ConcurrentLinkedQueue<>();
		idleWorkers = new ConcurrentLinkedQueue<>();

		requestCount = new AtomicInteger(0);
		monitorCount = new AtomicInteger(0);
		customSendCount = new AtomicInteger(0);
		latencyCount = new AtomicInteger(0);
		resendCount = new AtomicInteger(0);
		ackCount = new AtomicInteger(0);
		reconnectTask = new ReconnectTask();
		unackedCount = new AtomicInteger(0);
		idleWorkerCount = new AtomicInteger(0);
		latencySum = new AtomicLong(0);
		pendingRecordCount = new AtomicInteger(0);

		// These SendTask objects are the only send workers, so at most workerNum records are
		// handed to the executor at once.
		for (int i = 0; i < config.workerNum; i++)
			addIdleWorker(new SendTask());

		this.kafkaProps = new Properties();
		this.kafkaProps.put("bootstrap.servers", this.config.bootstrapServers);
		this.kafkaProps.put("client.id", this.config.clientId);
		this.kafkaProps.put("key.serializer", this.config.keySerializer);
		this.kafkaProps.put("value.serializer", this.config.valueSerializer);
		this.kafkaProps.put("request.timeout.ms", this.config.requestTimeout);
		this.kafkaProps.put("acks", this.config.acks);
		this.kafkaProps.put("linger.ms", this.config.lingerMs);

		// TLS properties are added only when the common config reports a secured connection.
		if (CommonConfig.getInstance().isSecured()){
			kafkaProps.put("security.protocol", CommonConfig.getInstance().getProtocol());
			kafkaProps.put("ssl.truststore.location", CommonConfig.getInstance().getTruststoreLocation());
			kafkaProps.put("ssl.truststore.password", CommonConfig.getInstance().getTruststorePassword());
			kafkaProps.put("ssl.keystore.location", CommonConfig.getInstance().getKeystoreLocation());
			kafkaProps.put("ssl.keystore.password", CommonConfig.getInstance().getKeystorePassword());
			kafkaProps.put("ssl.key.password", CommonConfig.getInstance().getKeyPassword());
			kafkaProps.put("ssl.endpoint.identification.algorithm", CommonConfig.getInstance().getEndpointIdentificationAlgorithm());

		}

		try {
			this.kafkaProducer = new KafkaProducer<>(this.kafkaProps);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}

		// gameId becomes the record key for every message sent through sendWithGameKey.
		this.gameId = CommonConfig.getInstance().getGameId();
		if (this.gameId == null)
			this.gameId = "unknown";
	}

	private void sendWithGameKey(String message, String topic) {
		try {
			sendMessage(gameId, message, topic);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * This function is for send to custom topic
	 *
	 */
	public void sendMessage(String key, String message, String topic) {
		try {
			// The partition is the server index, and the creation time becomes the record
			// timestamp that SendCallback later uses for latency.
			ProducerRecord<String, String> record = new ProducerRecord<>(topic,
					CommonConfig.getInstance().getServerIndex(), System.currentTimeMillis(), key, message);
			dispatchRecord(record);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * Connected with an idle worker means send now. Otherwise the record is queued while fewer
	 * than maxFailures are pending. Between maxFailures and maxQueued it is queued, subject to the
	 * payment filter. At maxQueued or above it is dropped without a log.
	 */
	private void dispatchRecord(ProducerRecord<String, String> record) {
		if (this.closed)
			return;
		try {
			// This warning is logged only for records on the "monitor" topic.
			if (this.connectionState != STATE_CONNECTED && record.topic().equals("monitor")) {
				logger.warn("Producer is disconnected!! Message will be delayed...");
			}
			if (this.connectionState == STATE_CONNECTED && idleWorkerCount.get() > 0) {
				// Another thread can take the last worker between the count check and this poll. A
				// null poll therefore falls back to queueing.
				SendTask task = idleWorkers.poll();
				if (task == null)
					enqueueRecord(record);
				else {
					idleWorkerCount.decrementAndGet();
					task.setRecord(record);
					sendExecutor.execute(task);
				}
			} else if (pendingRecordCount.get() < config.maxFailures) {
				enqueueRecord(record);
			} else if (pendingRecordCount.get() < config.maxQueued) {
				// With the filter on, a log or request record takes its second '|'-separated field
				// as the user id, so "a|42|x" gives "42". The record is dropped when that user's
				// payment flag is true. A value without '|' throws, and the catch below logs it,
				// so the record is lost.
				if (this.config.queueOnlyDisableUser && CommonConfig.getInstance().isUseCache()) {
					if (record.topic().equals(this.config.logTopic) || record.topic().equals(this.config.requestTopic)) {
						String value = record.value();
						String userId = value.split("\\|")[1];
						Boolean enablePayment = Broker.getInstance().getEnablePayment(userId);
						if (enablePayment != null && enablePayment)
							return;
					}
				}
				enqueueRecord(record);
			}
		} catch (Exception e) {
			logger.error(ExceptionUtils.getStackTrace(e));
		}
	}

	/**
	 * This function is for send to custom topic and custom parition
	 *
	 */
	public void sendMessageWithPartition(String key, int partition, String message, String topic) {
		try {
			// Counted separately and reported, then reset, as the ninth field of collectStats.
			customSendCount.incrementAndGet();

			ProducerRecord<String, String> record = new ProducerRecord<>(topic, partition, System.currentTimeMillis(),
					key, message);
			dispatchRecord(record);

		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * Appends "|" plus the current millis before sending, so "a|b" goes out as "a|b|<millis>" on
	 * the log topic.
	 */
	public synchronized void sendTimestamped(String message) {
		try {
			requestCount.incrementAndGet();

			sendWithGameKey(message + "|" + System.currentTimeMillis(), this.config.logTopic);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	public synchronized void sendToTopic(String message, String topic) {
		try {
			requestCount.incrementAndGet();

			sendWithGameKey(message, topic);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * Monitor lines go to the request topic and are counted in monitorCount, not requestCount.
	 */
	private synchronized void sendMonitorLog(String message) {
		try {
			monitorCount.incrementAndGet();

			sendWithGameKey(message, this.config.requestTopic);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	public void logMonitor(String opType, String data) {
		try {
			long ts = System.currentTimeMillis();
			sendMonitorLog(ts + "|" + opType + "|" + data);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	public void sendVersion() {
		try {
			long ts = System.currentTimeMillis();
			sendMonitorLog(ts + "|UPDATEVERSION|" + AppConstants.version);
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * Returns "requests|metrics" since the last call and zeroes both. The fallback is "-1|-1".
	 */
	public String pollRequestCounters() {
		try {
			int requests = requestCount.getAndSet(0);
			int metrics = monitorCount.getAndSet(0);

			return requests + "|" + metrics;
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
		return "-1|-1";
	}

	/**
	 * The average latency is sum / count. For example, 3 acks totalling 150 ms give 50.0, and no
	 * samples gives "-1". The latency, resend, ack and custom counters reset on each call, while
	 * the idle, pending and unacked figures are snapshots.
	 */
	public String collectStats() {
		try {
			long latencyTotalSize = latencyCount.getAndSet(0);
			long latencyTotal = latencySum.getAndSet(0);

			return CommonConfig.getInstance().getServerIndex() + "|" + idleWorkers.size() + "|"
					+ pendingRecordCount.get() + "|" + latencyTotalSize + "|"
					+ (latencyTotalSize == 0 ? "-1" : (latencyTotal * 1.0 / latencyTotalSize)) + "|"
					+ resendCount.getAndSet(0) + "|" + ackCount.getAndSet(0) + "|" + unackedCount.get() + "|"
					+ customSendCount.getAndSet(0) + "|" + connectionState;
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
		// The fallback still has ten fields, with the real state last.
		return "-1|-1|-1|-1|-1|-1|-1|-1|-1|" + connectionState;
	}

	/**
	 * Pairs min(idle, pending) workers with queued records, so 3 idle and 5 pending start 3 sends.
	 * If the queue empties early, the worker goes back into idleWorkers. The count is left
	 * unchanged because it was never decremented for that worker.
	 */
	private void flushPendingRecords() {
		try {
			int workerNum = Math.min(idleWorkerCount.get(), pendingRecordCount.get());
			for (int i = 0; i < workerNum; i++) {
				SendTask task = idleWorkers.poll();
				if (task != null) {
					ProducerRecord<String, String> record = pendingRecords.poll();
					if (record != null) {
						pendingRecordCount.decrementAndGet();
						idleWorkerCount.decrementAndGet();
						task.setRecord(record);
						sendExecutor.execute(task);
					} else
						idleWorkers.add(task);
				}
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * Moving to DISCONNECTED before submitting means only one ReconnectTask is queued per cycle.
	 * It runs on the same executor as the sends.
	 */
	private void scheduleReconnect() {
		try {
			if (connectionState == STATE_PENDING_RECONNECT) {
				connectionState = STATE_DISCONNECTED;
				sendExecutor.execute(reconnectTask);
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	/**
	 * The first failure of a record adds it to inFlightRecords and counts it as both a resend and
	 * unacked. Later failures of the same record only queue it again.
	 */
	private void requeueRecord(ProducerRecord<String, String> record) {
		try {
			enqueueRecord(record);
			if (!inFlightRecords.contains(record)) {
				inFlightRecords.add(record);
				unackedCount.incrementAndGet();
				countResend();
			}
		} catch (Exception e) {
			logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
					+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
		}

		// While connected, a reconnect starts at most once per getTimeUnit() seconds after the
		// last one, e.g. 10 gives 10000 ms. lastConnectedTime starts at 0, so the first failure
		// triggers a reconnect right away. The lock lets only one of several failing sends start it.
		synchronized (reconnectTask) {
			if (connectionState == STATE_CONNECTED && (System.currentTimeMillis() - lastConnectedTime) >= (CommonConfig.getInstance().getTimeUnit() * 1000)) {
				connectionState = STATE_PENDING_RECONNECT;
				scheduleReconnect();
			}
		}
	}

	/**
	 * On error the record is requeued. On success, a record that had failed before is counted as
	 * acked and removed from the in-flight set. Latency is measured from the record timestamp, so
	 * time spent waiting in the queue is included.
	 */
	class SendCallback implements Callback {

		private ProducerRecord<String, String> record;

		SendCallback(ProducerRecord<String, String> record) {
			this.record = record;
		}

		public void onCompletion(RecordMetadata metadata, Exception e) {
			try {
				if (e != null) {
					logger.error("Sending Exception: " + e.getMessage());
					requeueRecord(record);
				} else {
					if (inFlightRecords.contains(record)) {
						countAck();
						inFlightRecords.remove(record);
						unackedCount.decrementAndGet();
					}
					recordLatency(System.currentTimeMillis() - record.timestamp());
				}
			} catch (Exception ex) {
				logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
						+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
			}
		}
	}

	/**
	 * One instance is reused for many records: setRecord swaps in the next record before each
	 * execution, and afterExecute decides whether it runs again.
	 */
	class SendTask implements Runnable {

		ProducerRecord<String, String> record;

		private SendTask() {
		}

		void setRecord(ProducerRecord<String, String> record) {
			this.record = record;
		}

		@Override
		public void run() {
			if (closed)
				return;
			try {
				// While not connected, requeueRecord only queues the record, because its reconnect
				// check acts only in the CONNECTED state.
				if (connectionState != STATE_CONNECTED) {
					logger.info("Producer is disconnected!! Return here...");
					requeueRecord(record);
				} else {
					SendCallback sendCallback = new SendCallback(record);

					// send is asynchronous, so broker failures arrive in SendCallback. Exceptions
					// thrown here directly go to the catch and are requeued.
					kafkaProducer.send(record, sendCallback);
					logger.info("sending: " + record.topic() + " - " + record.value());
				}
			} catch (Exception e) {
				logger.error("send message to topic " + record.topic() + " fail!!");
				logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
						+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
				requeueRecord(record);
			}
		}
	}

	/**
	 * The single instance is also the lock that requeueRecord synchronises on.
	 */
	class ReconnectTask implements Runnable {

		private ReconnectTask() {
		}

		/**
		 * Loops until a test send succeeds, recreating the producer after each failed test and
		 * pausing 1 s, also when recreating it fails. The state becomes CONNECTED before the flush,
		 * so flushed tasks keep draining the queue in afterExecute. lastConnectedTime is set last,
		 * which starts the cooldown checked in requeueRecord.
		 */
		@Override
		public void run() {
			while (true)
				try {
					logger.error("reconnecting...");

					if (!testConnection()) {
						if (kafkaProducer != null)
							kafkaProducer.close();
						logger.info("reinit producer");
						kafkaProducer = new KafkaProducer<>(kafkaProps);
						logger.info("inited producer, start check connection");
					} else {
						logger.info("connected");
						break;
					}
					logger.info("reconnect pausing");
					Thread.sleep(1000);
					logger.info("reconnect wake up");
				} catch (Exception e) {
					logger.error("Exception: " + e.getMessage() + "\nStackTrace: "
							+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
					connectionState = STATE_DISCONNECTED;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
				}
			connectionState = STATE_CONNECTED;

			flushPendingRecords();
			logger.info("done reconnect");

			lastConnectedTime = System.currentTimeMillis();
		}

		/**
		 * Blocks until the broker answers a send to the "testConnection" topic. It returns true
		 * only when an offset is assigned, and false on any exception, including a null producer.
		 */
		private boolean testConnection() {
			try {
				ProducerRecord<String, String> record = new ProducerRecord<>("testConnection",
						CommonConfig.getInstance().getGameId(), "PingPong");
				return kafkaProducer.send(record).get().hasOffset();
			} catch (Exception e) {
				logger.error("Check Connection Exception: " + e.getMessage() + "\nStackTrace: "
						+ Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
				return false;
			}
		}
	}

	class SendExecutor extends ThreadPoolExecutor {

		SendExecutor(int poolSize, int maxSize, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue) {
			super(poolSize, maxSize, keepAlive, unit, queue);
		}

		@Override
		public void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			try {
				// While connected, a finished worker takes the next pending record and resubmits
				// itself, so it keeps draining the queue until it is empty. It then rejoins the
				// idle pool. When other workers are idle and records remain, flushPendingRecords
				// spreads the work. ReconnectTask is not a SendTask and is skipped here.
				if (r instanceof SendTask) {
					if (connectionState == STATE_CONNECTED) {
						ProducerRecord<String, String> record = pendingRecords.poll();
						if (record != null) {
							pendingRecordCount.decrementAndGet();
							((SendTask) r).setRecord(record);
							execute(r);
							if (idleWorkerCount.get() > 0 && pendingRecordCount.get() > 0)
								flushPendingRecords();
						} else
							addIdleWorker((SendTask) r);
					} else
						addIdleWorker((SendTask) r);
				}
			} catch (Exception ex) {
				logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
						+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
			}
		}
	}

	/**
	 * When true, dispatchRecord discards new records and SendTask.run returns without sending or
	 * requeueing.
	 */
	private boolean closed = false;
}
