/*
 * Checks session handling with the 3000 ms session timer from AgentTestBase.configure. A pause
 * followed by a resume within the timer keeps the session id. A resume after the timer sends a
 * terminate for the old session and a launch with a new id.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AgentTestBase {

	@Test
	public void resumePastTheTimerEndsTheSessionAndWithinItExtendsIt() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ANYTIME, ReportPolicy.BATCH_ON_REALTIME);

		UEProbAgent.onResume(activity);
		String sessionId = body(awaitReports(1).get(0), "launch").getJSONObject(0).getString("session_id");
		UEProbAgent.onPause(activity);
		settle();
		UEProbAgent.onResume(activity);
		settle();
		// The id is read from the agent's stored app state, because an extended session sends no
		// new launch to compare against.
		assertEquals(sessionId, Util_SPTools.GetAppStatement(context).getString("session_id", null));
		UEProbAgent.onPause(activity);
		settle();
		// 3200 ms is just past the 3000 ms timer, so the next resume counts as a new session.
		Thread.sleep(3200);
		UEProbAgent.onResume(activity);

		List<JSONObject> reports = awaitReports(3);
		assertEquals(3, reports.size());
		JSONObject terminate = body(reports.get(1), "terminate").getJSONObject(0);
		assertEquals(sessionId, terminate.getString("session_id"));
		JSONArray activities = terminate.getJSONArray("activities");
		// There is one activity entry per resume-pause pair, each holding the class name and a
		// duration, and the two durations add up to the session's duration.
		assertEquals(2, activities.length());
		assertEquals(activity.getClass().getName(), activities.getJSONArray(0).getString(0));
		assertEquals(activities.getJSONArray(0).getLong(1) + activities.getJSONArray(1).getLong(1),
				terminate.getLong("duration"));
		assertNotEquals(sessionId, body(reports.get(2), "launch").getJSONObject(0).getString("session_id"));
	}
}
