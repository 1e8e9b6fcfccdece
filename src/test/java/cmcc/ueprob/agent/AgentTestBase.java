/*
 * Base class for the agent's Robolectric tests. Before each test it builds an Activity, puts the
 * device on Wi-Fi, starts the local collection service from stubs/ once per JVM, and records how
 * many reports that service's file already holds. Tests then configure the agent against the
 * service and drive its public calls. Because the agent's work runs off the test thread, they wait
 * through settle, awaitReports and awaitCached. Reports are counted from the mark taken in
 * setUpDevice, so each test sees only the reports it caused.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the app that uses the agent: an Activity on a Wi-Fi device, and the collection-service
 * stand-in from stubs/, started once for all tests, whose report file the tests read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
	/**
	 * Shared by every test class in the JVM. The service appends one JSON line to it for each
	 * accepted report.
	 */
	static final File REPORTS = new File("target/reports.txt");
	/**
	 * Zero means the service has not been started yet. It is set once the service accepts a
	 * connection and is kept for all later tests.
	 */
	static int servicePort;

	Context context;
	Activity activity;
	/**
	 * The number of reports already in the file when this test began; awaitReports skips that
	 * many.
	 */
	private int mark;

	@Before
	public void setUpDevice() throws Exception {
		context = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each test starts on Wi-Fi, so the default ONLY_WIFI upload policy lets reports out
		// unless the test switches networks.
		onNetwork(ConnectivityManager.TYPE_WIFI, null);
		if (servicePort == 0) {
			startCollectionService();
		}
		// Taken after the service is up, so reports left by earlier tests are not counted.
		mark = readReports().size();
	}

	static String serviceApi(int port) {
		return "http://127.0.0.1:" + port + "/TRACEProbeService/accept";
	}

	/**
	 * Binds an ephemeral port and closes it at once, returning a port that is free right now.
	 * Since nothing listens there afterwards, failedSendKeepsTheBodyForTheNextSend uses it as an
	 * address whose sends fail.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The session timer is fixed at 3000 ms, the lowest value the agent keeps (ConfigureTest shows
	 * 1000 raised to 3000), so session tests can run past it in a few seconds.
	 */
	static void configure(String serviceApi, int uploadPolicy, int batchPolicy) throws Exception {
		ConfigJSON config = new ConfigJSON();
		config.set_service_api(serviceApi);
		config.set_upload_policy(uploadPolicy);
		config.set_batch_policy(batchPolicy);
		config.set_session_timer(3000);
		assertTrue(UEProbAgent.InitialConfig(config));
	}

	/** Puts the device on Wi-Fi, or on mobile with the given APN. */
	void onNetwork(int type, String apn) {
		NetworkInfo active = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// The extra info carries the APN name; null models a mobile network without one.
		shadowOf(active).setExtraInfo(apn);
		// The other network type is set as disconnected, so a query for a specific type finds
		// exactly one connected network.
		int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(active);
		shadowOf(cm).setNetworkInfo(type, active);
		shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other,
				0, true, NetworkInfo.State.DISCONNECTED));
	}

	/** Waits for the agent's calls that were started so far to finish their part on their threads. */
	static void settle() throws Exception {
		// Joins each TriggerThread alive at the time of this snapshot, waiting up to 10 seconds
		// for each. Threads started later are not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof TriggerThread) {
				thread.join(10000);
			}
		}
	}

	/** Waits until the stand-in has received count reports since the test began, and returns them. */
	List<JSONObject> awaitReports(int count) throws Exception {
		List<JSONObject> reports = readReports();
		// Polls every 50 ms for up to 20 seconds. On timeout the assertion below still runs and
		// reports how many reports arrived.
		for (long end = System.currentTimeMillis() + 20000; reports.size() < mark + count
				&& System.currentTimeMillis() < end; reports = readReports()) {
			Thread.sleep(50);
		}
		assertTrue("reports received: " + (reports.size() - mark), reports.size() >= mark + count);
		// Can return more than count reports, so callers that need an exact number assert the size
		// themselves.
		return reports.subList(mark, reports.size());
	}

	/** Waits until the agent's cache file holds the text. */
	void awaitCached(String text) throws Exception {
		// The file name comes from the agent's own cache code, so this helper follows any change
		// to it. The loop polls for up to 20 seconds.
		File cache = context.getFileStreamPath(Util_FileCache.GetCacheFileName(context));
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (cache.exists() && new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains(text)) {
				return;
			}
		}
		throw new AssertionError("not cached: " + text);
	}

	static String repeat(char c, int n) {
		// Builds n NUL characters and replaces each with c; an n of zero gives an empty string.
		return new String(new char[n]).replace('\0', c);
	}

	static JSONArray body(JSONObject report, String type) throws Exception {
		return report.getJSONObject("body").getJSONArray(type);
	}

	private static List<JSONObject> readReports() throws Exception {
		List<JSONObject> reports = new ArrayList<JSONObject>();
		if (REPORTS.exists()) {
			// the last piece is empty, or a line still being written
			String[] lines = new String(Files.readAllBytes(REPORTS.toPath()), "UTF-8").split("\n", -1);
			// Stopping at lines.length - 1 drops that last piece, so a half-written report never
			// reaches the JSON parser.
			for (int i = 0; i < lines.length - 1; i++) {
				reports.add(new JSONObject(lines[i]));
			}
		}
		return reports;
	}

	private static void startCollectionService() throws Exception {
		// Reports from an earlier run are removed before the service starts appending.
		REPORTS.delete();
		int port = freePort();
		// Runs the single-file source program directly with the same JDK that runs the tests,
		// sending its combined output to a log under target.
		Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/CollectionService.java", String.valueOf(port), REPORTS.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/collection-service.log")).start();
		// A child process is not ended when the JVM exits, so this hook destroys the service when
		// the tests finish.
		Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
		// Polls every 100 ms for up to 60 seconds and treats the first accepted connection as a
		// sign the service is ready.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				servicePort = port;
				return;
			} catch (java.io.IOException notYet) {
				// still starting
			}
		}
		throw new AssertionError("collection service stand-in did not start");
	}
}
