package cmcc.ueprob.agent;

import android.content.Context;

import org.json.JSONObject;

/**
 * One message on the agent's thread: hands the command to the agent, which adds it to the cached
 * body and sends it when the policies allow.
 */
class AgentThreadRunnable implements Runnable {

	private final UEProbAgent m_Agent;
	private final Context m_Context;
	private final JSONObject m_CommandJSON;

	AgentThreadRunnable(UEProbAgent agent, Context context, JSONObject commandJSON) {
		m_Agent = agent;
		m_Context = context;
		m_CommandJSON = commandJSON;
	}

	@Override
	public void run() {
		m_Agent.UEProbAgentThread_CheckCommandAndWriteFileCache(m_Context, m_CommandJSON);
	}
}
