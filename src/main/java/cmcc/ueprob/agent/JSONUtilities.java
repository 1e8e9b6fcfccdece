/*
 * Holds the fixed JSON field names used in the report headers and bodies, each a token_pair built
 * from the same string twice. It also has two small string helpers that the public calls use on
 * values an app passes in: one turns null into an empty string, the other caps a string's length.
 * All fields are static and final, so every writer of a report uses the same spellings.
 */
package cmcc.ueprob.agent;

/**
 * The JSON field names of the reports and their headers, each key also its token, and the
 * string guards the public calls apply to what an app hands in.
 */
class JSONUtilities {

	/**
	 * Each constant passes the same text as both arguments, and the list runs in alphabetical
	 * order of that text. A new field should keep both strings equal and keep that order.
	 */
	public static final token_pair tkn_acc = new token_pair("acc", "acc");
	public static final token_pair tkn_access = new token_pair("access", "access");
	public static final token_pair tkn_access_subtype = new token_pair("access_subtype", "access_subtype");
	public static final token_pair tkn_activities = new token_pair("activities", "activities");
	public static final token_pair tkn_app_version = new token_pair("app_version", "app_version");
	public static final token_pair tkn_appkey = new token_pair("appkey", "appkey");
	public static final token_pair tkn_attribute = new token_pair("attribute", "attribute");
	/**
	 * body and header name the two top-level parts of each sent report, which the tests read back
	 * as report.getJSONObject("body") and report.getJSONObject("header").
	 */
	public static final token_pair tkn_body = new token_pair("body", "body");
	public static final token_pair tkn_carrier = new token_pair("carrier", "carrier");
	public static final token_pair tkn_channel = new token_pair("channel", "channel");
	public static final token_pair tkn_content = new token_pair("content", "content");
	public static final token_pair tkn_context = new token_pair("context", "context");
	public static final token_pair tkn_country = new token_pair("country", "country");
	public static final token_pair tkn_cpu = new token_pair("cpu", "cpu");
	public static final token_pair tkn_device_id = new token_pair("device_id", "device_id");
	public static final token_pair tkn_device_imsi = new token_pair("device_imsi", "device_imsi");
	public static final token_pair tkn_device_mac = new token_pair("device_mac", "device_mac");
	public static final token_pair tkn_device_manufacture = new token_pair("device_manufacture", "device_manufacture");
	public static final token_pair tkn_device_model = new token_pair("device_model", "device_model");
	public static final token_pair tkn_duration = new token_pair("duration", "duration");
	public static final token_pair tkn_end_millis = new token_pair("end_millis", "end_millis");
	public static final token_pair tkn_error = new token_pair("error", "error");
	public static final token_pair tkn_event = new token_pair("event", "event");
	public static final token_pair tkn_flush = new token_pair("flush", "flush");
	public static final token_pair tkn_header = new token_pair("header", "header");
	public static final token_pair tkn_label = new token_pair("label", "label");
	public static final token_pair tkn_language = new token_pair("language", "language");
	public static final token_pair tkn_lat = new token_pair("lat", "lat");
	public static final token_pair tkn_launch = new token_pair("launch", "launch");
	public static final token_pair tkn_lng = new token_pair("lng", "lng");
	public static final token_pair tkn_os = new token_pair("os", "os");
	public static final token_pair tkn_os_version = new token_pair("os_version", "os_version");
	public static final token_pair tkn_resolution = new token_pair("resolution", "resolution");
	public static final token_pair tkn_sdk_type = new token_pair("sdk_type", "sdk_type");
	public static final token_pair tkn_sdk_version = new token_pair("sdk_version", "sdk_version");
	public static final token_pair tkn_session_id = new token_pair("session_id", "session_id");
	public static final token_pair tkn_start_millis = new token_pair("start_millis", "start_millis");
	public static final token_pair tkn_tag = new token_pair("tag", "tag");
	public static final token_pair tkn_terminate = new token_pair("terminate", "terminate");
	public static final token_pair tkn_time = new token_pair("time", "time");
	public static final token_pair tkn_timezone = new token_pair("timezone", "timezone");
	public static final token_pair tkn_type = new token_pair("type", "type");
	public static final token_pair tkn_unknown = new token_pair("unknown", "unknown");
	/**
	 * Unlike its key user_id, the constant name has no underscore, so search by the key string
	 * when tracing this field.
	 */
	public static final token_pair tkn_userid = new token_pair("user_id", "user_id");
	public static final token_pair tkn_version_code = new token_pair("version_code", "version_code");

	/**
	 * Gives "" for null, otherwise the string itself.
	 */
	public static String GetSecureStringEmpty(String s) {
		// Only null is replaced. An empty or blank string passes through unchanged, so a caller
		// that must reject empty input needs its own check after this.
		return s == null ? "" : s;
	}

	/**
	 * Cuts the string to at most maxLength characters.
	 */
	public static String GetRestrictLengthString(String s, int maxLength) {
		// Throws NullPointerException on null, so call GetSecureStringEmpty first when the input
		// can be null. For example, a 70-character tag with maxLength 64 keeps its first 64
		// characters, as EventAndUserIdTest expects. A string of exactly maxLength comes back as
		// is.
		return s.length() > maxLength ? s.substring(0, maxLength) : s;
	}
}
