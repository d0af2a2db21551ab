package render;

import org.json.JSONObject;

/**
 * Renders an error object, which already holds ret_code and ret_msg, with an HTTP status.
 */
public class ApiErrorRender extends JsonRender {

	public ApiErrorRender(int status, JSONObject json) {
		super(json, status);
	}
}
