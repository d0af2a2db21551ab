/*
 * Writes a JSONObject to the servlet response as a UTF-8 JSON body with a chosen HTTP status,
 * optionally adding permissive CORS headers first. When the object has no "ret_code" and
 * autoSuccessMessage is on, a "0000"/"success" pair is injected. The constructors and public
 * fields only set configuration, which must be in place before the framework calls render.
 */
package render;

import com.jfinal.render.Render;
import com.jfinal.render.RenderException;

import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Render for restful resource
 */
public class JsonRender extends Render {
	protected JSONObject responseJson;
	public Boolean autoSuccessMessage = true;
	public Boolean allowAllAccessControl = true;
	public int statusCode = 200;

	public JsonRender(JSONObject json, int code) {
		responseJson = json;
		statusCode = code;
	}

	public JsonRender(JSONObject json) {
		responseJson = json;
	}

	public JsonRender(JSONObject json, Boolean render_normal_success_json, Boolean acceptAllRequests) {
		responseJson = json;
		autoSuccessMessage = render_normal_success_json;
		allowAllAccessControl = acceptAllRequests;
	}

	@Override
	public void render() {
		PrintWriter writer = null;
		try {
			response.setContentType("application/json;charset=UTF-8");
			response.setStatus(statusCode);
			if (allowAllAccessControl) {
				response.addHeader("Access-Control-Allow-Origin", "*");
				response.addHeader("Access-Control-Allow-Methods",
						"GET, POST, PATCH, PUT, DELETE, HEAD");
				response.addHeader("Access-Control-Allow-Headers",
						"Origin, X-Requested-With, Content-Type, Accept, Authorization");
			}


			// The put calls change the caller's own JSONObject. An existing ret_code, even an
			// error code, is left as it is.
			if (!responseJson.has("ret_code") && autoSuccessMessage) {
				responseJson.put("ret_code", "0000");
				responseJson.put("ret_msg", "success");
			}

			writer = response.getWriter();
			writer.write(responseJson.toString());
			writer.flush();

		} catch (IOException | JSONException e) {
			// Wraps I/O and JSON failures in the framework's unchecked RenderException.
			throw new RenderException(e);
		} finally {
			if (writer != null)
				writer.close();
		}
	}

}
