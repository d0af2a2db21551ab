package apgwRequestHandler;

import org.json.JSONObject;

/**
 * The EMMA content of an APGW request body: {"emma_content": {"sender", "group", "text"}}.
 */
public class EmmaContentHandler {
	public final JSONObject content;
	private final EmmaMessage message;

	public EmmaContentHandler(JSONObject body) {
		JSONObject emmaContent = body.optJSONObject("emma_content");
		content = emmaContent == null ? new JSONObject() : emmaContent;
		message = new EmmaMessage(content);
	}

	public EmmaMessage getMessage() {
		return message;
	}
}
