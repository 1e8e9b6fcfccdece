/*
 * Integer codes for report policies. The 1x group sets when records are batched, and the 2x group
 * sets when they may be uploaded.
 */
package cmcc.ueprob.agent;

public class ReportPolicy {
	
	public static final int BATCH_ON_REALTIME = 10;
	public static final int BATCH_AT_LAUNCH = 11;
	public static final int BATCH_AT_TERMINATE = 12;
	
	public static final int ONLY_FLUSH = 20;
	public static final int ONLY_DAILY = 21;
	public static final int ONLY_WIFI = 22;
	public static final int ANYTIME = 29;
}
