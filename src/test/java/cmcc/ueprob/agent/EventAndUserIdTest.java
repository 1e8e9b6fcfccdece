/*
 * Checks events and the user id as they arrive at the collection service. An event with an empty
 * tag or a count of zero sends nothing, and long values are cut to their limits. A user id is sent
 * in a header entry and carried in the headers of later reports, and a later empty id leaves it
 * unchanged.
 */
package cmcc.ueprob.agent;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

public class EventAndUserIdTest extends AgentTestBase {

	/** What an empty text field gives: an empty string, but not the literal "". */
	private String typedEmpty() {
		return new EditText(activity).getText().toString();
	}

	@Test
	public void eventsCarryTheirValuesCutToLength() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ANYTIME, ReportPolicy.BATCH_ON_REALTIME);

		UEProbAgent.onEvent(activity, typedEmpty(), "label", 1);
		UEProbAgent.onEvent(activity, "zero", "label", 0);
		// Traced through the cuts: the 70-character tag keeps 64 characters, and the 130-character
		// attribute and label keep 128 each.
		UEProbAgent.onEvent(activity, repeat('t', 70), repeat('a', 130), repeat('l', 130), 5);
		UEProbAgent.onEvent(activity, "counted", "label", 7);

		// Two reports are awaited, one for each of the two events that should be accepted.
		List<JSONObject> reports = awaitReports(2);
		Map<String, JSONObject> events = new HashMap<String, JSONObject>();
		for (JSONObject report : reports) {
			for (int i = 0; i < body(report, "event").length(); i++) {
				JSONObject event = body(report, "event").getJSONObject(i);
				// Keyed by tag, so the map holds one entry per distinct tag across both reports; a
				// size of 2 shows the empty-tag and zero-count events were dropped.
				events.put(event.getString("tag"), event);
			}
		}
		assertEquals(2, events.size());
		JSONObject cut = events.get(repeat('t', 64));
		assertEquals(repeat('a', 128), cut.getString("attribute"));
		assertEquals(repeat('l', 128), cut.getString("label"));
		assertEquals(5, cut.getInt("acc"));
		assertEquals("label", events.get("counted").getString("label"));
		assertEquals(7, events.get("counted").getInt("acc"));
	}

	@Test
	public void userIdIsReportedAndCarriedInLaterHeaders() throws Exception {
		configure(serviceApi(servicePort), ReportPolicy.ANYTIME, ReportPolicy.BATCH_ON_REALTIME);

		UEProbAgent.onUserID(activity, "user-42");
		JSONObject report = awaitReports(1).get(0);
		// The first report carries the user id in a header entry inside its body.
		assertEquals("user-42", body(report, "header").getJSONObject(0).getString("user_id"));
		UEProbAgent.onUserID(activity, typedEmpty());
		// settle lets the empty-id call finish before the event, so the later header shows whether
		// that call changed the stored id.
		settle();
		UEProbAgent.onEvent(activity, "after");
		JSONObject later = awaitReports(2).get(1);
		assertEquals("after", body(later, "event").getJSONObject(0).getString("tag"));
		assertEquals("user-42", later.getJSONObject("header").getString("user_id"));
	}
}
