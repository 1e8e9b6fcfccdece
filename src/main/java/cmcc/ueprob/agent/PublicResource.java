/*
 * Process-wide defaults for the agent, kept as static fields: the log tag and log level, the
 * service endpoint, the session timer, proxy and MAC values, and the report and tracking flags.
 */
package cmcc.ueprob.agent;

public class PublicResource
{
	public static final String LOG_TAG  = "TRACE-Agent";
	public static final String AGENT_NAME = "TRACE-Agent";
	public static final String SYSTEM_NAME = "Android";
	public static int LOG_LEVEL = Utilities.LOG_LEVEL_TEST;
	public static String webservice_log_api = "http://trace.example:8080/TRACEProbeService/accept";
	public static long new_session_timer = 60000;
	public static String wifi_proxy_addr = null;
	public static int wifi_proxy_port = 0;
	public static String wifi_mac_addr = null;
	/**
	 * Both policy defaults take their codes from ReportPolicy: the batch codes are in the 10s and
	 * the upload codes are in the 20s.
	 */
	public static int flag_batch_policy = ReportPolicy.BATCH_AT_LAUNCH;
	public static int flag_upload_policy = ReportPolicy.ANYTIME;
	public static boolean flag_activity_duration_track = true;
	public static boolean flag_imei_md5 = false;
	public static boolean flag_imsi_md5 = false;
	public static boolean flag_user_location_open = false;

}
