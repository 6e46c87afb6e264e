// Stand-in for the QI-Agent app's own plugin code, which host.QiAgent builds into QI-Agent's APK
// with the plugin builder: each message is answered with the QI-Agent definitions that came with it.
package com.qi.qi_agent;

import java.util.Map;

import org.json.JSONArray;

public class AgentPlugin {
    public Object onMessage(Map<String, Object> message) throws Exception {
        Object definitions = message.get("qiAgentDefinitions");
        if (definitions == null) return "QI-Agent: no definitions";
        JSONArray list = new JSONArray(definitions.toString());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            ids.append(i == 0 ? "" : ",").append(list.getJSONObject(i).optString("id"));
        }
        return "QI-Agent: " + list.length() + " definitions [" + ids + "] for " + message.get("text");
    }
}
