package common;

import java.io.IOException;
import java.net.URL;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionSetting {
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	/**
	 * The clients made here share this one's connection pool and threads.
	 */
	private static final OkHttpClient SHARED_CLIENT = new OkHttpClient();

	public static OkHttpClient createHttpClient(boolean retryOnConnectionFailure) {
		return SHARED_CLIENT.newBuilder().retryOnConnectionFailure(retryOnConnectionFailure).build();
	}

	/**
	 * Sends params as a JSON body with the given method ("POST" or "post"), with basic
	 * authentication when a user is given, and returns the reply as a JSON object.
	 */
	public static JSONObject connectToURL(URL url, String user, String password, String method, JSONObject params)
			throws JSONException {
		String verb = method.toUpperCase();
		RequestBody body = HttpMethod.permitsRequestBody(verb)
				? RequestBody.create(JSON, params == null ? "" : params.toString()) : null;
		Request.Builder builder = new Request.Builder().url(url).method(verb, body);
		if (user != null) {
			builder.header("Authorization", Credentials.basic(user, password));
		}
		return connectToURL(builder.build(), createHttpClient(false));
	}

	/**
	 * Returns the reply as a JSON object: empty when the reply has no body or the call fails.
	 */
	public static JSONObject connectToURL(Request request, OkHttpClient client) throws JSONException {
		try (Response response = client.newCall(request).execute()) {
			String text = response.body() == null ? "" : response.body().string().trim();
			return text.isEmpty() ? new JSONObject() : new JSONObject(text);
		} catch (IOException e) {
			System.out.println("connect to " + request.url() + " failed: " + e.getMessage());
			return new JSONObject();
		}
	}
}
