package apgwRequestHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one APGW request: its job id (the FET_APGW_JOB_ID header, null for a callback) and its
 * EMMA content.
 */
public class APGWRequestHandler {
	public static final String JOB_ID_HEADER = "FET_APGW_JOB_ID";

	public final String jobId;
	public final EmmaContentHandler contentHandler;

	public APGWRequestHandler(JSONObject body, HttpServletRequest request) {
		jobId = request.getHeader(JOB_ID_HEADER);
		contentHandler = new EmmaContentHandler(body);
	}

	/**
	 * An action without action_permissions is open to all; otherwise one of them must name the
	 * message's sender (type user) or its group (type group) in external_user_id.
	 */
	public boolean hasActionPermission(JSONObject referAction) {
		JSONArray permissions = referAction.optJSONArray("action_permissions");
		if (permissions == null || permissions.length() == 0) {
			return true;
		}
		EmmaMessage message = contentHandler.getMessage();
		for (int i = 0; i < permissions.length(); i++) {
			JSONObject permission = permissions.getJSONObject(i);
			String id = "group".equalsIgnoreCase(permission.optString("type")) ? message.group : message.sender;
			if (permission.optString("external_user_id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reply that APGW gets for this job: {"job_id", "emma_content": message}.
	 */
	public JSONObject generateEmmaResponse(EmmaMessage message) {
		return new JSONObject().put("job_id", jobId).put("emma_content", message.toJSON());
	}
}
