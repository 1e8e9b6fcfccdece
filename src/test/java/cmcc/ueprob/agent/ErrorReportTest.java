/*
 * Checks onError against a device log file named by the UEPROB_LOGCAT_FILE environment variable. A
 * log holding no crash is cleared without any report being sent. A log holding a fatal exception
 * is sent as one error report whose context is the whole trace, and then the log is emptied again.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class ErrorReportTest extends AgentTestBase {

	/**
	 * If the variable is unset, new File(null) throws a NullPointerException when the class loads.
	 */
	private static final File DEVICE_LOG = new File(System.getenv("UEPROB_LOGCAT_FILE"));

	@Test
	public void crashInTheDeviceLogIsReportedOnceAndTheLogCleared() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ANYTIME, ReportPolicy.BATCH_AT_TERMINATE);
		Files.write(DEVICE_LOG.toPath(), "Process: cmcc.ueprob.agent, PID: 4242\nstarted\n".getBytes("UTF-8"));
		UEProbAgent.onError(context);
		// Waiting for the log to empty first keeps these lines from being mixed into the crash
		// written next.
		awaitEmptyLog();

		String trace = "FATAL EXCEPTION: main\nProcess: cmcc.ueprob.agent, PID: 4242\n"
				+ "java.lang.IllegalStateException: boom\n\tat cmcc.ueprob.agent.MainActivity.onClick(MainActivity.java:42)\n";
		Files.write(DEVICE_LOG.toPath(), trace.getBytes("UTF-8"));
		UEProbAgent.onError(context);

		List<JSONObject> reports = awaitReports(1);
		assertEquals(1, reports.size());
		assertEquals(1, body(reports.get(0), "error").length());
		assertEquals(trace, body(reports.get(0), "error").getJSONObject(0).getString("context"));
		awaitEmptyLog();
	}

	private static void awaitEmptyLog() throws Exception {
		// Polls every 50 ms for up to 10 seconds, then asserts the log is empty.
		for (long end = System.currentTimeMillis() + 10000; DEVICE_LOG.length() > 0 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertEquals(0, DEVICE_LOG.length());
	}
}
