package apgwRequestHandler;

import org.json.JSONObject;

/**
 * One EMMA message: who sent it, in which group (null for a direct message) and its text.
 */
public class EmmaMessage {
	public String sender;
	public String group;
	public String text;

	public EmmaMessage(JSONObject message) {
		sender = message.optString("sender", null);
		group = message.optString("group", null);
		text = message.optString("text", null);
	}

	public JSONObject toJSON() {
		return new JSONObject().put("sender", sender).put("group", group).put("text", text);
	}
}
