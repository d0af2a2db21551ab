/*
 * Reads a servlet request body into an org.json object, and turns JSON objects into maps.
 */
package common;

import exception.RequestParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	/**
	 * Parses the request body as a JSON object; an empty body gives an empty object.
	 */
	public static JSONObject jsonFromRequest(HttpServletRequest request) throws RequestParseException {
		StringBuilder body = new StringBuilder();
		try {
			BufferedReader reader = request.getReader();
			String line;
			while ((line = reader.readLine()) != null) {
				// The lines are joined with newlines, which JSON treats as whitespace between
				// tokens.
				body.append(line).append('\n');
			}
			String text = body.toString().trim();
			// A blank or whitespace-only body gives {} instead of a parse error.
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		} catch (IOException | JSONException e) {
			// Read failures and syntax failures both become the one checked RequestParseException.
			throw new RequestParseException("request body is not a JSON object: " + e.getMessage());
		}
	}

	public static Map<String, Object> jsonToMap(JSONObject obj) throws JSONException {
		return obj.toMap();
	}
}
