/*
 * Collects app usage telemetry (session launches and terminations, custom events, crash logs and
 * user IDs) as JSON commands and uploads them to a web service under configurable policies.
 * InitialConfig fills PublicResource statics that the later steps read. The static UI handlers
 * validate and truncate their input, then start a TriggerThread or post directly. The synchronized
 * TriggerThread_* methods keep session state in the preferences returned by
 * Util_SPTools.GetAppStatement and build commands, which are queued on one HandlerThread through
 * AgentThreadRunnable. UEProbAgentThread_CheckCommandAndWriteFileCache merges each command into
 * the file-cached body, then uploads it or writes it back as CheckPolicyPermission decides.
 */
package cmcc.ueprob.agent;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEProbAgent {

	// dedicated thread handling TRACE data
	private final Handler m_AgentThreadHandler;
	
	// context from onResume trigger
	private Context m_Context;
	
	/**
	 * The one instance, created when the class loads, so the agent thread starts the first time
	 * the class is used; the private constructor keeps it the only one, and all six Post* methods
	 * queue onto its handler.
	 */
	public static final UEProbAgent mstatic_Agent = new UEProbAgent();
	
	/**
	 * private constructor
	 */
	private UEProbAgent()
	{
		// create the TRACE Agent Thread
		HandlerThread tmpTraceAgentThread = new HandlerThread(PublicResource.AGENT_NAME);
		// The thread must be started before getLooper(), which waits until the looper exists; the
		// handler then runs posted runnables one at a time in posting order, so cache reads and
		// writes on the agent thread never interleave.
		tmpTraceAgentThread.start();

		Utilities.Log_Info("UEProbAgent constructor: AgentThreadHandler started and looper acquired");

		m_AgentThreadHandler = new Handler(tmpTraceAgentThread.getLooper());
	}	

	/**
	 * Returns false only for a null config or an empty service_api string; a missing service_api
	 * key still returns true, and any setting not reached by an early return keeps or resets its
	 * value as described below.
	 */
	public static boolean InitialConfig(JSONObject config)
	{
		if(config == null)
			return false;

		try
		{
			PublicResource.webservice_log_api = config.getString(ConfigJSON.service_api);
			if(PublicResource.webservice_log_api == null || PublicResource.webservice_log_api.length() < 1)
				return false;
		}
		catch (JSONException e)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			// The finally runs on every path, including the early return, so a missing key keeps
			// the previous API string, or "" if there was none, and never leaves it null.
			if(PublicResource.webservice_log_api == null)
				PublicResource.webservice_log_api = "";
		}

		try {
			// A missing or non-numeric timer keeps the previous value, and the finally clamps
			// anything under 3000 ms; for example, a configured 500 becomes 3000, so a resume
			// within 3 s of a pause always extends the session.
			PublicResource.new_session_timer = config
					.getLong(ConfigJSON.session_timer);
		} catch (JSONException e) {
		} catch (Exception e) {
		} finally {
			// enforce a minimum of 3000 ms
			if (PublicResource.new_session_timer < 3000) {
				PublicResource.new_session_timer = 3000;
			}
		}

		
		try
		{
			// Unlike the API string and the timer, a missing proxy address or port is reset to
			// null or 0 instead of keeping an earlier value.
			PublicResource.wifi_proxy_addr = config.getString(ConfigJSON.proxy_addr);
			
		} 
		catch (JSONException e) 
		{
			PublicResource.wifi_proxy_addr = null;
		} 
		catch (Exception e) 
		{
			PublicResource.wifi_proxy_addr = null;
		}
		

		
		try {
			PublicResource.wifi_proxy_port = config
					.getInt(ConfigJSON.proxy_port);

		} catch (JSONException e) {
			PublicResource.wifi_proxy_port = 0;
		} catch (Exception e) {
			PublicResource.wifi_proxy_port = 0;
		}
		

		try {
			PublicResource.flag_user_location_open = config.getBoolean(ConfigJSON.flag_get_location);
		} catch (JSONException e) {
			PublicResource.flag_user_location_open = false;
		} catch (Exception e) {
			PublicResource.flag_user_location_open = false;
		}

		
		try {
			// These two ints pick the branches in CheckPolicyPermission; an upload policy that
			// matches none of its four constants makes every upload fail that check, so data only
			// accumulates in the cache.
			PublicResource.flag_batch_policy = config.getInt(ConfigJSON.batch_policy);
		} catch (JSONException e) {
			// default is BATCH_AT_TERMINATE
			PublicResource.flag_batch_policy = ReportPolicy.BATCH_AT_TERMINATE;
		} catch (Exception e) {
			PublicResource.flag_batch_policy = ReportPolicy.BATCH_AT_TERMINATE;

		}

		
		try 
		{
			PublicResource.flag_upload_policy = config.getInt(ConfigJSON.upload_policy);
		} 
		catch (JSONException e) 
		{
			// default is ONLY_WIFI
			PublicResource.flag_upload_policy = ReportPolicy.ONLY_WIFI;
		} 
		catch (Exception e) 
		{
			PublicResource.flag_upload_policy = ReportPolicy.ONLY_WIFI;
		}
		
		return true;
	}

	//////////////////////////////////////////////////////////////////////////////////////////
	//	UI handlers
	//////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * called from an onResume() method of the Activity class of this application.
	 * When dealing with several Activity classes, make sure to add calls to this
	 * method in each onResume() method of each Activity class.
	 * 
	 * @param context
	 */
	public static void onResume(Context context)
	{
		String tmpAppKey = Utilities.GetAppKey(context);
		Utilities.Log_Info("UEProbAgent: OnResume: app_key: " + tmpAppKey);

		// The channel is always the fixed "reserved" string when the one-argument overload is
		// used.
		String deliverChannel = "reserved";

		// start into onResume() event processing function
		onResume(context, tmpAppKey, deliverChannel);
		
	}
	
	/**
	 * Returns without touching any state on a null context or an empty key; otherwise the key and
	 * channel are cut to 256 characters and the session work runs on a new TriggerThread, not the
	 * caller's thread. Exceptions are logged and swallowed so they do not reach the calling
	 * Activity.
	 */
	public static void onResume(Context context, String applicationKey, String deliverChannel)
	{

		try 
		{
			if (context == null)
			{
				Utilities.Log_Error("unexpected null context. ");
				
				return;
			}

			if(applicationKey == null || applicationKey.length() == 0)
			{
				Utilities.Log_Error("unexpected empty appkey");
				
				return;
			}

			// restrict length of the applicationKey to 256
			String safeAppKey = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(applicationKey), 256);
			
			// restrict length of the deliverChannel to 256
			String safeDeliverChannel = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(deliverChannel), 256);
			
			new TriggerThread(context, safeAppKey, safeDeliverChannel, TriggerThread.T_RESUME).start();
			
			Utilities.Log_Info("UEProbAgent: OnResume: app_key: " + applicationKey + " TriggerThread started. ");
			
		}
		catch (Exception ex)
		{
			// guard against any unexpected exception
			Utilities.Log_Error("Exception occurred in UEProb.onResume(). ");
		}
		
	}
	
	/**
	 * called from an onPause() method of the Activity class of this application.
	 * When dealing with several Activity classes, make sure to add calls to this
	 * method in each onPause() of each Activity class.
	 * 
	 * @param context
	 */
	public static void onPause(Context context)
	{

		try
		{
			if (context == null)
			{
				Utilities.Log_Error("unexpected null context");
				
				return;
			}

			// No app key is required before the pause thread starts; the key is read only for the
			// log line below.
			new TriggerThread(context, TriggerThread.T_PAUSE).start();

			
			String tmpAppKey = Utilities.GetAppKey(context);
			Utilities.Log_Info("UEProbAgent: onPause: app_key: " + tmpAppKey + " TriggerThread started. ");
			
		} 
		catch (Exception ex) 
		{

			// guard against any unexpected exception
			Utilities.Log_Error("Exception occurred in UEProb.onRause(). ");
		}
	}

	public static void onError(Context context){

		try{
			String tmpAppKey = Utilities.GetAppKey(context);
			if(tmpAppKey == null || tmpAppKey.length() == 0)
			{
				Utilities.Log_Error("unexpected empty appkey. ");
				return;
			}

			if (context == null)
			{
				Utilities.Log_Error("unexpected null context. ");
				return;
			}

			// The logcat read and the error message are built later, in
			// TriggerThread_OnErrorAction on the TriggerThread, not here on the caller's thread.
			new TriggerThread(context, tmpAppKey, TriggerThread.T_ERROR).start();
			Utilities.Log_Info("UEProbAgent: onError: app_key: " + tmpAppKey + " TriggerThread started. ");
		}
		catch(Exception ex) {
			// guard against any unexpected exception
			Utilities.Log_Error("Exception occurred in UEProb.onError(). ");
		}

	}

	/**
	 * The shorter overloads pass null for a missing attribute or label and 1 for acc; all of them
	 * go through the five-argument version, which does the validation.
	 */
	public static void onEvent(Context context, String eventTag){
		onEvent(context, eventTag, null, null, 1);
	}

	public static void onEvent(Context context, String eventTag, String eventLabel, int acc){
		onEvent(context, eventTag, null, eventLabel, acc);
	}

	public static void onEvent(Context context, String eventTag, String eventAttr, String eventLabel){
		 onEvent(context, eventTag, eventAttr, eventLabel, 1);
	}

	/**
	 * Drops the event when the key, context or tag is missing, or when acc is 0 or negative (for
	 * example acc -3); the tag is cut to 64 characters and the label and attribute to 128.
	 */
	public static void onEvent(Context context, String eventTag, String eventAttr, String eventLabel, int acc){

		try{
			String tmpAppKey = Utilities.GetAppKey(context);
			if(tmpAppKey == null || tmpAppKey.length() == 0)
			{
				Utilities.Log_Error("unexpected empty appkey");
				return;
			}
			
			if (context == null)
			{
				Utilities.Log_Error("unexpected null context");
				return;
			}

			if (eventTag == null || eventTag.length() == 0) {
				Utilities.Log_Error("event tag is null or empty");
				return;
			}
			if (eventAttr == null || eventAttr == "") {
				Utilities.Log_Info("event attribute is null or empty");
				// Null becomes "" so the event JSON always carries the attribute and label keys;
				// JSONObject.put with a null value would remove the key instead.
				eventAttr = "";
			}
			if (eventLabel == null || eventLabel == "") {
				Utilities.Log_Info("event label is null or empty");
				eventLabel = "";
			}
			if (acc <= 0) {
				Utilities.Log_Error("Illegal value of event acc");
				return;
			}
			
			
			String safeTag = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(eventTag), 64);
			String safeLabel = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(eventLabel), 128);
			String safeAttr = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(eventAttr), 128);
			
			new TriggerThread(context, tmpAppKey, safeTag, safeAttr, safeLabel, acc, TriggerThread.T_EVENT).start();
			Utilities.Log_Info("UEProbAgent: onEvent: app_key: " + tmpAppKey + " event_tag: " + eventTag + "event_label" + eventLabel + " TriggerThread started. ");
		}
		catch (Exception ex){
			// guard against any unexpected exception
			Utilities.Log_Error("Exception occurred in UEProb.onEvent(). ");
		}
	}

	public static void onUserID(Context context, String UserID){
		try {
			String tmpAppKey = Utilities.GetAppKey(context);
			if (tmpAppKey == null || tmpAppKey.length() == 0) {
				Utilities.Log_Error("unexpected empty appkey");
				return;
			}

			if (context == null) {
				Utilities.Log_Error("unexpected null context");
				return;
			}

			// Stores the truncated ID in preferences, then queues a user-id report.
			if (UserID == null || UserID.length() == 0){
				Utilities.Log_Error("user id is null or empty");
				return;
			}

			SharedPreferences tmpUserIDSharedPreferences = Util_SPTools
					.GetAppStatement(context);
			String safeID = JSONUtilities.GetRestrictLengthString(JSONUtilities.GetSecureStringEmpty(UserID), 128);

			SharedPreferences.Editor localEditor = tmpUserIDSharedPreferences.edit();

			localEditor.putString(JSONUtilities.tkn_userid.getKey(), safeID);

			// commit() writes synchronously, so the stored ID is already persisted when the
			// TriggerThread below starts.
			localEditor.commit();

			Utilities.Log_Info("UEProbAgent: onUserID: app_key: " + tmpAppKey + " user id: " + UserID + " saved in sp. ");

			new TriggerThread(context, tmpAppKey, safeID, TriggerThread.T_USER_ID).start();
		}
		catch(Exception ex){
			Utilities.Log_Error("Exception occurred in UEProb.onUserId ");
		}

	}
	
	public static void flush(Context context)
	{
		try {
			if (context == null) {
				Utilities.Log_Error("unexpected null context");
				return;
			} else {

				// Flush skips TriggerThread and posts straight to the agent thread from the
				// caller's thread, holding the agent lock only while the message is queued.
				mstatic_Agent.UIMainThread_OnFlush(context);

				String tmpAppKey = Utilities.GetAppKey(context);
				Utilities.Log_Info("UEProbAgent: flush: app_key: " + tmpAppKey
						+ " TriggerThread started. ");
			}
		} catch (Exception ex) {

			Utilities.Log_Error("Exception occurred in UEProb.flush(). ");
		}

	}
	
	/**
	 * Synchronized on the singleton so resume, pause, event and user-id actions from concurrent
	 * TriggerThreads update the shared preferences one at a time. The context is saved so the
	 * matching pause can be recognized.
	 */
	public synchronized void TriggerThread_OnResumeAction(Context context, String applicationKey, String deliverChannel)
	{
		m_Context = context;
		
		SharedPreferences tmpUEProbStateSharedPreferences = Util_SPTools.GetAppStatement(context);
		if(tmpUEProbStateSharedPreferences == null)
		{
			return;
		}

		// end_millis is -1 on first run and after any resume until the next pause, so a resume in
		// that state always counts as timed out and starts a new session.
		if (IfTimeOutForNewSession(tmpUEProbStateSharedPreferences))
		{

			String tmpSessionId = ActionOnNewSessionStart(context, applicationKey, tmpUEProbStateSharedPreferences);
			
			Utilities.Log_Info("Start new session: " + tmpSessionId);
			
		}
		else
		{

			String tmpSessionId = ActionOnOldSessionStart(context, tmpUEProbStateSharedPreferences);
			
			Utilities.Log_Info("Extend current session: " + tmpSessionId);
		}
	}
	
	public synchronized void TriggerThread_OnErrorAction(Context context, String applicationKey){

		// The reader returns its own "" literal when no line qualifies, so the check below catches
		// that case; a log longer than 10240 characters is dropped whole, not truncated.
		String error = ActionOnError_ReadAndroidAppErrorLog(context);
		if(error == "" || error.length()>10240){
			return;
		}

		PostErrorMessage2UEProbAgentThread(context, error);

	}


	public synchronized void TriggerThread_OnEventAction(Context context, String applicationKey, String eventTag, String eventAttr, String eventLabel, int eventAcc){
		SharedPreferences tmpUEProbStateSharedPreferences = Util_SPTools
				.GetAppStatement(context);
		if (tmpUEProbStateSharedPreferences == null) {
			return;
		}

		// The event is tagged with whatever session ID the preferences hold at this moment, or ""
		// if no session has started yet.
		PostEventMessage2UEProbAgentThread(context, tmpUEProbStateSharedPreferences, eventTag, eventAttr, eventLabel, eventAcc);
	}


	public synchronized void TriggerThread_OnUserIDAction(Context context, String applicationKey, String UserID){
		SharedPreferences tmpUserIDSharedPreferences = Util_SPTools
				.GetAppStatement(context);
		if (tmpUserIDSharedPreferences == null) {
			return;
		}

		PostUserIDMessage2UEProbAgentThread(context, tmpUserIDSharedPreferences, UserID);
	}

	/**
	 * Closes the span opened by the last resume: it adds the time since start_millis to duration,
	 * stores the pause time as end_millis for the next timeout check, and sets start_millis to -1.
	 * For example, start 100000 and pause 160000 give a span of 60000, and a stored duration of
	 * 30000 becomes 90000.
	 */
	public synchronized void TriggerThread_OnPauseAction(Context context)
	{
		
		// A reference comparison: a pause from any other Activity instance, or a pause with no
		// resume since the agent was created (m_Context still null), is ignored.
		if(m_Context != context)
		{
			Utilities.Log_Error("context changed, onPause() called without context from corresponding onResume()");
			
			return;
		}
		
		m_Context = context;

		SharedPreferences tmpUEProbStateSharedPreferences = Util_SPTools.GetAppStatement(context);
		if(tmpUEProbStateSharedPreferences == null)
		{
			return;
		}

		long tmpStartTime = tmpUEProbStateSharedPreferences.getLong(JSONUtilities.tkn_start_millis.getKey(), -1);
		// -1 is written by every successful pause below, so a second pause without a resume in
		// between is rejected here.
		if(tmpStartTime == -1)
		{
			Utilities.Log_Error("onEndSession called before onStartSession");
			return;
		}

		long tmpPauseTime = System.currentTimeMillis();
		long tmpMillisSpan = (tmpPauseTime - tmpStartTime);
		long tmpDuration = tmpUEProbStateSharedPreferences.getLong(JSONUtilities.tkn_duration.getKey(), 0);

		SharedPreferences.Editor localEditor = tmpUEProbStateSharedPreferences.edit();

		//---------------------------------------------------------------
		if (PublicResource.flag_activity_duration_track) {
			String local_activity_string = tmpUEProbStateSharedPreferences
					.getString(JSONUtilities.tkn_activities.getKey(), "");

			String tmpActName = context.getClass().getName();

			if (!"".equals(local_activity_string)) {
				local_activity_string += ";";
			}

			// Entries are kept as "[name,span]" pieces joined by ";", for example
			// "[first,5000];[second,60000]", which PostTerminateMessage2UEProbAgentThread splits
			// and parses back into JSON arrays.
			local_activity_string += "[" + tmpActName + "," + tmpMillisSpan
					+ "]";

			// rewrite
			localEditor
					.remove(JSONUtilities.tkn_activities.getKey());
			localEditor.putString(
					JSONUtilities.tkn_activities.getKey(),
					local_activity_string);
		}
		// ---------------------------------------------------------------
		
		localEditor.putLong(JSONUtilities.tkn_start_millis.getKey(), -1);
		localEditor.putLong(JSONUtilities.tkn_end_millis.getKey(), tmpPauseTime);
		localEditor.putLong(JSONUtilities.tkn_duration.getKey(), (tmpDuration + tmpMillisSpan));

		localEditor.commit();
		
	}
	
	private synchronized void UIMainThread_OnFlush(Context context)
	{
		PostFlushJSON2UEProbAgentThread(context);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//	UEProbAgent service framework
	/////////////////////////////////////////////////////////////////////////////////////////////

	private String ActionOnNewSessionStart(Context context, String applicationKey, SharedPreferences tmpUEProbStateSharedPreferences)
	{
		
		// The terminate for the previous session is queued before that session's state is
		// overwritten, because it reads the old session ID, duration and activities from the same
		// preferences; on first run there is no session ID and nothing is queued.
		PostTerminateMessage2UEProbAgentThread(context, tmpUEProbStateSharedPreferences);
		
		long currTimeMillis = System.currentTimeMillis();
		
		String tmpSessionId = Utilities.GenerateSessionID(applicationKey, context);
		
	
		SharedPreferences.Editor localEditor = tmpUEProbStateSharedPreferences.edit();		
		
		// These lines reset the per-session state: duration and activities are cleared and
		// end_millis is set to -1 until the first pause.
		localEditor.putString(JSONUtilities.tkn_appkey.getKey(), applicationKey);		
		localEditor.putString(JSONUtilities.tkn_session_id.getKey(), tmpSessionId);		
		localEditor.putLong(JSONUtilities.tkn_start_millis.getKey(),currTimeMillis);		
		localEditor.putLong(JSONUtilities.tkn_end_millis.getKey(), -1L);		
		localEditor.putLong(JSONUtilities.tkn_duration.getKey(), 0L);
		localEditor.putString(JSONUtilities.tkn_activities.getKey(), "");
		localEditor.commit();

		// Posted after commit() so the launch message reads the new session ID, not the old one.
		PostLaunchJSON2UEProbAgentThread(context, tmpUEProbStateSharedPreferences);
		return tmpSessionId;
	}

	/**
	 * Keeps the session ID, duration and activity list, and only restarts the span clock, so the
	 * next pause adds just the time since this resume.
	 */
	private String ActionOnOldSessionStart(Context context, SharedPreferences tmpUEProbStateSharedPreferences)
	{
		
		long currTimeMillis = System.currentTimeMillis();
		
		SharedPreferences.Editor localEditor = tmpUEProbStateSharedPreferences.edit();
		
		localEditor.putLong(JSONUtilities.tkn_start_millis.getKey(), currTimeMillis);
		localEditor.putLong(JSONUtilities.tkn_end_millis.getKey(), -1L);
		
		localEditor.commit();
		
		return tmpUEProbStateSharedPreferences.getString(JSONUtilities.tkn_session_id.getKey(), null);
	}


	/**
	 * Dumps logcat (-d) in raw format, limited to AndroidRuntime error lines, with this package
	 * name after -p. The text is kept only if some line contains "exception" in any case and some
	 * line contains the package name; otherwise "" is returned.
	 */
	private static String ActionOnError_ReadAndroidAppErrorLog(Context context)
	{
		String LOGString = "";

		try 
		{
			String tmpPackageName = context.getPackageName();

			String tmpLOGString = "";

			boolean flgAtLeastOneLineRead = false;
			boolean flgHadException = false;
			
			ArrayList<String> commandLine = new ArrayList<String>();
			commandLine.add("logcat");
			commandLine.add("-d");
			commandLine.add("-v");
			commandLine.add("raw");
			
			commandLine.add("-s");
			commandLine.add("AndroidRuntime:E");
			
			commandLine.add("-p");
			commandLine.add(tmpPackageName);


			Process proc = Runtime.getRuntime().exec(commandLine.toArray(new String[commandLine.size()]));

			// read the process output
			BufferedReader procReader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 1024);

			// read the log into a string

			String tmpReadLine = procReader.readLine();

			while (tmpReadLine != null)
			{
				// ingore lines to be discarded
				if (tmpReadLine.indexOf("thread attach failed") < 0)
				{
					// Lines containing "thread attach failed" are left out of the text but still
					// count toward the two checks below.
					tmpLOGString += (tmpReadLine + '\n');
				}

				// check exception
				if(flgHadException == false)
				{
					if(tmpReadLine.toLowerCase().indexOf("exception") >= 0)
					{
						flgHadException = true;
					}
				}

				// check package name
				if(flgAtLeastOneLineRead == false)
				{
					if(tmpReadLine.indexOf(tmpPackageName) >= 0)
					{
						flgAtLeastOneLineRead = true;
					}
				}


				tmpReadLine = procReader.readLine();
			}

			// For example, three crash lines that mention the package and a RuntimeException pass;
			// a log with no "exception" anywhere returns "".
			if((tmpLOGString.length() > 0) && flgHadException && flgAtLeastOneLineRead)
			{
				// have valid log text

				LOGString = tmpLOGString;
			}

			// The log is cleared whether or not valid text was found, so the same crash lines are
			// not reported by a later onError.
			try {
				// clear the logcat on the mobile device
				Runtime.getRuntime().exec("logcat -c");
			} catch (Exception ex) {

				Utilities.Log_Error("Failed to clear log");
			}

		}
		catch (Exception ex)
		{
			// Any failure to start or read the process leaves the result as "".
			Utilities.Log_Error("Failed to catch error log");
		}
		
		return LOGString;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//	UEProbAgent service framework with background thread
	/////////////////////////////////////////////////////////////////////////////////////////////

	private void PostLaunchJSON2UEProbAgentThread(Context context, SharedPreferences sp)
	{
		// Reads the session ID that ActionOnNewSessionStart has just committed; the message holds
		// the launch type, the session ID and the current time string.
		String tmpSessionId = sp.getString(JSONUtilities.tkn_session_id.getKey(), null);

		if (tmpSessionId == null) {
			Utilities.Log_Error("Missing session_id, ignore message");
			return;
		}

		String tmpSessionTimeInfo = Utilities.GetTimeString(Calendar.getInstance().getTime());

		// construct json now
		JSONObject jsonMsg = new JSONObject();

		try {

			jsonMsg.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_launch.getKey());

			jsonMsg.put(JSONUtilities.tkn_session_id.getKey(), tmpSessionId);

			jsonMsg.put(JSONUtilities.tkn_time.getKey(), tmpSessionTimeInfo);


		} catch (JSONException jsonEx) {
			return;
		}
	
		// send message to UEProbAgentThread
		m_AgentThreadHandler.post(new AgentThreadRunnable(this, context,
				jsonMsg));
	
	}

	private void PostTerminateMessage2UEProbAgentThread(Context context, SharedPreferences sp)
	{
		String sessionID = sp.getString(JSONUtilities.tkn_session_id.getKey(), null);

		if (sessionID == null) {
			Utilities.Log_Error("Missing session_id, ignore message");
			return;
		}

		// A missing or non-positive duration is sent as "0"; the duration is stored as a string,
		// not a number.
		long tmpDuration = sp.getLong(JSONUtilities.tkn_duration.getKey(), -1);
		if (tmpDuration <= 0) {
			tmpDuration = 0;
		}

		String tmpSessionTimeInfo = Utilities.GetTimeString(Calendar
				.getInstance().getTime());

		// construct json now
		JSONObject jsonMsg = new JSONObject();
		
		try {
			
			jsonMsg.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_terminate
					.getKey());

			jsonMsg.put(JSONUtilities.tkn_session_id.getKey(), sessionID);

			jsonMsg.put(JSONUtilities.tkn_time.getKey(), tmpSessionTimeInfo);

			jsonMsg.put(JSONUtilities.tkn_duration.getKey(),
					String.valueOf(tmpDuration));
			

			//-----------------------------------------------------------------------------------------
			
			if (PublicResource.flag_activity_duration_track) {
				

				String local_activity_string = sp.getString(
						JSONUtilities.tkn_activities.getKey(), "");

				if(!"".equals(local_activity_string)){
					// Each ";" piece must parse as a JSON array; a piece that fails throws
					// JSONException, and the whole terminate message is dropped by the catch
					// below.
					String[] arrays = local_activity_string.split(";");

					JSONArray jArray = new JSONArray();
					for (int i = 0; i < arrays.length; i++) {
						String tmp = arrays[i];
						JSONArray tmpArray = new JSONArray(tmp);

						jArray.put(tmpArray);

					}

					jsonMsg.put(
							JSONUtilities.tkn_activities.getKey(),
							jArray);
				}

			}
			//-----------------------------------------------------------------------------------------


		} catch (JSONException jsonEx) {
			return;
		}
		
		// send message to UEProbAgentThread
		m_AgentThreadHandler.post(new AgentThreadRunnable(this, context,
				jsonMsg));
		
	}

	private void PostErrorMessage2UEProbAgentThread(Context context, String error_context)
	{
		
		String tmpSessionTimeInfo = Utilities.GetTimeString(Calendar
				.getInstance().getTime());

		// construct json now
		JSONObject jsonMsg = new JSONObject();
		
		try {
			jsonMsg.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_error
					.getKey());

			// The message holds the full log text as one string, already limited to 10240
			// characters by the caller.
			jsonMsg.put(JSONUtilities.tkn_context.getKey(), error_context);

			jsonMsg.put(JSONUtilities.tkn_time.getKey(), tmpSessionTimeInfo);

		} catch (JSONException jsonEx) {
			return;
		}
		
		// send message to UEProbAgentThread
		m_AgentThreadHandler.post(new AgentThreadRunnable(this, context,
				jsonMsg));
		
	}

	private void PostFlushJSON2UEProbAgentThread(Context context)
	{
		// construct json now
		JSONObject jsonMsg = new JSONObject();

		try {
			// Only the type key is set; a flush carries no data of its own.
			jsonMsg.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_flush
					.getKey());
			
		} catch (JSONException jsonEx) {
			return;
		}
		
		// send message to UEProbAgentThread
		m_AgentThreadHandler.post(new AgentThreadRunnable(this, context,
				jsonMsg));
		
	}

	private void PostEventMessage2UEProbAgentThread(Context context, SharedPreferences sp, String eventTag, String eventAttr, String eventLabel, int EventAcc)
	{
		// "" is used when no session exists, so events before the first launch are still queued.
		String sessionID = sp.getString(JSONUtilities.tkn_session_id.getKey(), "");


		String tmpSessionTimeInfo = Utilities.GetTimeString(Calendar
				.getInstance().getTime());

		// construct json now
		JSONObject jsonMsg = new JSONObject();

		try {

			jsonMsg.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_event
					.getKey());

			jsonMsg.put(JSONUtilities.tkn_session_id.getKey(), sessionID);
			jsonMsg.put(JSONUtilities.tkn_time.getKey(), tmpSessionTimeInfo);
			jsonMsg.put(JSONUtilities.tkn_tag.getKey(), eventTag);
			jsonMsg.put(JSONUtilities.tkn_attribute.getKey(), eventAttr);
			jsonMsg.put(JSONUtilities.tkn_label.getKey(), eventLabel);
			jsonMsg.put(JSONUtilities.tkn_acc.getKey(), EventAcc);

		} catch (JSONException jsonEx) {
			return;
		}

		// send message to UEProbAgentThread
		m_AgentThreadHandler.post(new AgentThreadRunnable(this, context,
				jsonMsg));

	}

	private void PostUserIDMessage2UEProbAgentThread(Context context, SharedPreferences sp, String UserID)
	{

		// construct json now
		JSONObject jsonMsg = new JSONObject();

		try {

			// The type is the header token, so the agent thread stores this command in the body
			// under that key.
			jsonMsg.put(JSONUtilities.tkn_type.getKey(), JSONUtilities.tkn_header
					.getKey());

			jsonMsg.put(JSONUtilities.tkn_userid.getKey(), UserID);
		} catch (JSONException jsonEx) {
			return;
		}

		// send message to UEProbAgentThread
		m_AgentThreadHandler.post(new AgentThreadRunnable(this, context,
				jsonMsg));

	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//	UEProbAgent service framework
	/////////////////////////////////////////////////////////////////////////////////////////////

	public void UEProbAgentThread_CheckCommandAndWriteFileCache(Context context,
																JSONObject commandJSON)
	{
		// Runs on the agent thread for each posted command. The header is rebuilt on every call,
		// and the body is read from the file cache and gains the new command under its type key.
		// The result is either uploaded and the cache deleted, or written back to the cache.
		Utilities.Log_Info("UEProbAgentThread_CheckCommandAndWriteFileCache start");
		
		JSONObject uploadJSON = new JSONObject();
		
		String tmpInterfaceType = null;

		// Construct the header of upload message every time
		JSONObject messageHeaderJSON = Util_JsonTools.CreateHeaderJson(context);
		JSONObject messageBodyJSON = Util_JsonTools.CreateBodyJsonFormFileCache(context);

		if ( messageHeaderJSON == null ) {
			Utilities.Log_Error("Fail to construct message header");
			return;
		} else {

			try {
				// Construct the cached body if existed
				tmpInterfaceType = commandJSON.getString(JSONUtilities.tkn_type.getKey());
				if(tmpInterfaceType == null){
					throw new JSONException("Null Json Interface Type");
				}
				if(tmpInterfaceType != JSONUtilities.tkn_flush.getKey()){

					// The type key is removed from the command because the body array it joins is
					// already keyed by that type; for example, events accumulate as {"<event
					// key>":[{...},{...}]}.
					commandJSON.remove(JSONUtilities.tkn_type.getKey());

					if (messageBodyJSON != null) {
						// Append new message to previous cached body
						JSONArray typeJsonArray = null;
						// isNull is also true for a missing key, so the first command of a type
						// creates its array.
						if(messageBodyJSON.isNull(tmpInterfaceType)){
							typeJsonArray = new JSONArray();
							typeJsonArray.put(commandJSON);
							messageBodyJSON.put(tmpInterfaceType, typeJsonArray);
						}else{
							typeJsonArray = messageBodyJSON.getJSONArray(tmpInterfaceType);
							typeJsonArray.put(commandJSON);
						}
					} else {
						// Construct the body
						messageBodyJSON = new JSONObject();
						JSONArray cmdJsonArray = new JSONArray();
						cmdJsonArray.put(commandJSON);
						messageBodyJSON.put(tmpInterfaceType, cmdJsonArray);
					}
				}

				// The body is still null only when nothing was cached and nothing was appended.
				if (messageBodyJSON == null) {
					Utilities.Log_Error("No cache message to cache");
					throw new JSONException("Null Json Body");
				}
				// The limit is 512*1024 = 524288 characters of JSON text; a larger body takes the
				// catch below, which discards the whole cache, this command included.
				if(messageBodyJSON.toString().length() > 512*1024){
					Utilities.Log_Error("Local cache is out of size");
					throw new JSONException("Local cache out of size");
				}

				uploadJSON.put(JSONUtilities.tkn_header.getKey(), messageHeaderJSON);
				uploadJSON.put(JSONUtilities.tkn_body.getKey(), messageBodyJSON);
			} catch (JSONException ex) {
				// clear cached json 
				Utilities.Log_Error("Fail to update cached json.");
				// Both the stored header state and the cache file are deleted, so the next command
				// starts from an empty body.
				Util_SPTools.DelHeaderFileSP(context);
				Util_FileCache.DelCacheFile(context);
				return;
			}
		}

		// Check UpLoad Policy and send message to server
		if (CheckPolicyPermission(tmpInterfaceType, context)) {

			Utilities.Log_Info("CheckPolicyPermission success");
			String tmpRcvBuffer = Util_Http.SendAndRcvHTTP(context, uploadJSON,
				PublicResource.webservice_log_api);

			// Only a null response counts as a failure; any non-null reply, even an empty one,
			// clears the cache.
			if (tmpRcvBuffer != null) {
				Utilities.Log_Info("send message succeed, clear cache");
				
				// ONLY_DAILY: remember today's upload
				if(PublicResource.flag_upload_policy == ReportPolicy.ONLY_DAILY)
				{
					Util_SPTools.SetUpdateStatus(context, "true");
				}
				
				Util_SPTools.DelHeaderFileSP(context);
				Util_FileCache.DelCacheFile(context);
			} else {
				Utilities.Log_Info("send message failed, write back to cache");
				// The written-back body includes this command, so it is retried together with the
				// next one.
				Util_FileCache.Write2CacheFile(context, messageBodyJSON);
			}
		} else {
			Utilities.Log_Info("NOT the time to send message, write back to cache");
			Util_FileCache.Write2CacheFile(context, messageBodyJSON);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static boolean CheckPolicyPermission(String interfaceType, Context context)
	{
		// Checks connectivity first, then the upload policy and then the batch policy;
		// connectivity is only tested when ACCESS_NETWORK_STATE is granted, and without that
		// permission the check goes straight to the policies.
		Utilities.Log_Info("CheckPolicyPermission start");

		PackageManager tmpPackageManager = context.getPackageManager();

		if (tmpPackageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			
			if(!Utilities.CheckIfNetworkConnected(context))
			{
				Utilities.Log_Info("CheckPolicyPermission false 0");
				return false;
			}

		}



		boolean flgPermitSend = false;

		Utilities.Log_Info("CheckPolicyPermission at PublicResource.flag_upload_policy: " + PublicResource.flag_upload_policy);
		Utilities.Log_Info("CheckPolicyPermission at PublicResource.flag_batch_policy: " + PublicResource.flag_batch_policy);
		// check upload policy
		if (PublicResource.flag_upload_policy == ReportPolicy.ONLY_FLUSH) {
			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ONLY_FLUSH");
			
			// Under ONLY_FLUSH, only a flush command may trigger an upload.
			flgPermitSend = interfaceType.equalsIgnoreCase(JSONUtilities.tkn_flush.getKey());
			
			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ONLY_FLUSH: "+flgPermitSend);
		}
		else if(PublicResource.flag_upload_policy == ReportPolicy.ONLY_DAILY)
		{	
			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ONLY_DAILY");
			// The status preferences are keyed by today's date string; an upload is allowed only
			// for a launch and only if today is not yet marked "true", which the caller sets after
			// a successful upload.
			SharedPreferences tmpUpdateStatusSharedPreferences = Util_SPTools.GetUpdateStatus(context);
			String Current_Date_Time = Utilities.GetDateFormatStr();
			String Update_Data_Status = tmpUpdateStatusSharedPreferences.getString(Current_Date_Time,"false");
			if(	Update_Data_Status.equals("true")||!interfaceType.equals(JSONUtilities.tkn_launch.getKey()))
			{
				flgPermitSend = false;	
			}
			else
			{
				flgPermitSend = true;
			}
			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ONLY_DAILY: "+flgPermitSend);
		}
		else if (PublicResource.flag_upload_policy == ReportPolicy.ONLY_WIFI) {

			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ONLY_WIFI");
			
			// The first element of the network info must equal "Wi-Fi" exactly; any other
			// connection type keeps the data cached.
			String tmpConnectionType = Utilities.GetNetworkTypeInfo(context)[0];
			flgPermitSend = tmpConnectionType.equals("Wi-Fi");
			
			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ONLY_WIFI: "+flgPermitSend);
		} else if (PublicResource.flag_upload_policy == ReportPolicy.ANYTIME) {
			// ANYTIME lets any command through this step; the batch policy below still applies.
			flgPermitSend = true;
			
			Utilities.Log_Info("CheckPolicyPermission for ReportPolicy.ANYTIME: true");
		}

		// Both policies must pass. With the defaults ONLY_WIFI/BATCH_AT_TERMINATE, a send happens
		// only on Wi-Fi and only when a terminate arrives. A flush is neither launch, terminate nor
		// error, so it is sent only under BATCH_ON_REALTIME.
		if(flgPermitSend)
		{
			// check batch policy: errors always go, then launch, terminate or everything
			if(interfaceType == JSONUtilities.tkn_error.getKey())
			{
				return true;
			}
			else if((PublicResource.flag_batch_policy == ReportPolicy.BATCH_AT_LAUNCH) && (interfaceType == JSONUtilities.tkn_launch.getKey()))
			{
				
				return true;
			}
			else if((PublicResource.flag_batch_policy == ReportPolicy.BATCH_AT_TERMINATE) && (interfaceType == JSONUtilities.tkn_terminate.getKey()))
			{
				return true;
			}
			else if(PublicResource.flag_batch_policy == ReportPolicy.BATCH_ON_REALTIME)
			{
				return true;
			}
			else
			{
				Utilities.Log_Info("CheckPolicyPermission false 2");
				// For example, an event under BATCH_AT_TERMINATE lands here and stays in the cache
				// until a terminate command triggers the upload.
				return false;
			}
		}
		else
		{
			Utilities.Log_Info("CheckPolicyPermission false 3");
			return false;
		}

	}

	private boolean IfTimeOutForNewSession(SharedPreferences tmpUEProbStateSharedPreferences)
	{

		// The default of -1 applies when no pause has been recorded, which makes nowTime - endTime
		// larger than any timer.
		long endTime = tmpUEProbStateSharedPreferences.getLong(JSONUtilities.tkn_end_millis.getKey(),-1);

		long nowTime = System.currentTimeMillis();

		// For example, a pause at end_millis 10000 and a resume at 20000 give 10000, which is
		// above a 3000 ms timer, so a new session starts; a resume at 12000 gives 2000 and extends
		// the current session.
		if((nowTime - endTime) > PublicResource.new_session_timer){ 
			
			return true;
		}else{
			
			return false;
		}
	}
	

}
