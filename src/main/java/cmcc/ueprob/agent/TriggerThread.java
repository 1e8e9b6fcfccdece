/*
 * A worker thread that moves one agent call (pause, resume, error, event or user id) off the
 * caller's thread and into the shared UEProbAgent.mstatic_Agent. Each constructor records the
 * context, the interface type and whichever arguments its form accepts. run then dispatches on
 * m_InterfaceType to the matching TriggerThread_On...Action method. All instances share one static
 * lock, so actions dispatched from different threads run one at a time. Exceptions are logged, not
 * propagated to the caller.
 */
package cmcc.ueprob.agent;

import android.content.Context;

final class TriggerThread extends Thread {
    /**
     * These are the call-type codes passed as interface_type; run does nothing for any code
     * outside 0 to 4.
     */
    public static final int T_PAUSE = 0;
    public static final int T_RESUME = 1;
    public static final int T_ERROR = 2;
    public static final int T_EVENT = 3;
    public static final int T_USER_ID = 4;

    private String m_user_id;
	private int m_InterfaceType;
    private Context m_Context;
    private String m_app_key;
	private String m_deliver_channel;
    private String m_event_tag;
    private String m_event_label, m_event_attr;
    private int m_event_acc;

    TriggerThread(Context context, String app_key, String event_tag, String attributes, String label, int accumulation, int interface_type) {
        m_Context = context;
        m_app_key = app_key;
        m_event_tag = event_tag;
        m_event_attr = attributes;
        m_event_label = label;
        m_event_acc = accumulation;
        m_InterfaceType = interface_type;
    }

	/**
	 * The channel argument is reused by type. It is stored as the deliver channel for T_RESUME and
	 * as the user id for T_USER_ID, and it is dropped for any other type.
	 */
	TriggerThread(Context context, String app_key, String channel, int interface_type) {
		m_Context = context;
		m_InterfaceType = interface_type;
		m_app_key = app_key;
		if(m_InterfaceType == T_RESUME){
			m_deliver_channel = channel;
		}else if(m_InterfaceType == T_USER_ID){
			m_user_id = channel;
		}
	}

	TriggerThread(Context context, String app_key, int interface_type) {
		m_Context = context;
		m_InterfaceType = interface_type;
		m_app_key = app_key;
	}

    /**
     * This form stores no app key, so it fits T_PAUSE, whose action receives only the context.
     */
    TriggerThread(Context context, int interface_type) {
        m_Context = context;
        m_InterfaceType = interface_type;
    }

    /**
     * The lock is static, so it serializes actions across every TriggerThread instance, not just
     * within one.
     */
    private static final Object mszf_LockObject = new Object();

    @Override
    public void run() {
        try {
            synchronized (mszf_LockObject) {
                if (m_InterfaceType == T_PAUSE){
					try{
	                    // The pause branch alone checks for a null context; the other branches
	                    // pass m_Context on as it is.
	                    if (m_Context == null) {
	                        Utilities.Log_Error("unexpected null context");
	                        return;
	                    }
	                    UEProbAgent.mstatic_Agent.TriggerThread_OnPauseAction(m_Context);
					}catch(Exception sessionError){
						Utilities.Log_Exception("Exception occurred in UEProbAgent.onRause()", sessionError);
					}
				}
				else if (m_InterfaceType == T_RESUME) {
					UEProbAgent.mstatic_Agent.TriggerThread_OnResumeAction(m_Context, m_app_key, m_deliver_channel); 
				}
				else if (m_InterfaceType == T_ERROR) {
					UEProbAgent.mstatic_Agent.TriggerThread_OnErrorAction(m_Context, m_app_key);
				}
                else if (m_InterfaceType == T_EVENT){
                    UEProbAgent.mstatic_Agent.TriggerThread_OnEventAction(m_Context, m_app_key, m_event_tag, 
                        m_event_attr, m_event_label, m_event_acc);
                }
				else if (m_InterfaceType == T_USER_ID) {
					UEProbAgent.mstatic_Agent.TriggerThread_OnUserIDAction(m_Context, m_app_key, m_user_id);
				}
            }
        } catch (Exception e) {
            // This outer catch covers the non-pause branches, including a NullPointerException if
            // mstatic_Agent is null. The pause branch has its own catch so that its log message
            // names that action.
            Utilities.Log_Exception("Exception occurred when recording usage.", e);
        }
    }

}
