/*
 * Periodically publishes a status report from Broker to a fixed topic and key on a daemon timer
 * thread. The constructor arms a one-shot task, and each run sends the report and then schedules a
 * fresh one-shot task, so each report follows the end of the previous run by intervalSeconds
 * rather than running at a fixed rate.
 */
package broker;

import com.zaltatia.broker.Broker;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorReporter {
	private final Timer timer;
	private ReportTask task;
	private String key = "";
	private String topic;
	private long intervalSeconds = -1;
	private final Logger logger = LoggerFactory.getLogger("Broker");

	public MonitorReporter(String key, String topic, long intervalSeconds) {
		// Daemon thread, so the timer doesn't keep the JVM alive.
		this.timer = new Timer("MonitorThread", true);
		this.key = key;
		this.topic = topic;

		this.intervalSeconds = intervalSeconds;
		this.logger.info("initing monitor thread");
		this.scheduleNext();
	}

	private void scheduleNext() {
		try {
			this.task = new ReportTask();
			this.timer.schedule(this.task, this.intervalSeconds * 1000L);
		} catch (Exception ex) {
			logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
					+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
		}
	}

	private void sendReport() {
		try {
			String report = Broker.getInstance().createReport();
			Broker.getInstance().monitorConsumer();
			logger.warn("sending report = " + report);
			Broker.getInstance().send(this.topic, 0, report, this.key);
		} catch (Exception ex) {
			logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
					+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
		}

	}

	class ReportTask extends TimerTask {
		public void run() {
			try {
				sendReport();
				this.cancel();
				timer.purge();
				// A TimerTask can't be scheduled twice, so each cycle creates a new one; the
				// interval is converted from seconds to milliseconds.
				task = new ReportTask();
				timer.schedule(task, intervalSeconds * 1000L);
			} catch (Exception ex) {
				logger.error("Exception: " + ex.getMessage() + "\nStackTrace: "
						+ Arrays.toString(ex.getStackTrace()).replaceAll(", ", "\n"));
			}
		}
	}
}
