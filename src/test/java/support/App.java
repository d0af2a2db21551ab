package support;

import apgwRequestHandler.APGWRequestHandler;

import common.ConnectionSetting;

import entry.Config;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;

import stubs.ApgwStub;

/**
 * Starts, once for all tests, the APGW stand-in and the web application (web.xml with the
 * example's Config, on a copy of the web root) with runTestCase on a fresh test database.
 */
public class App {
	public static File webRoot;
	private static Server server;
	private static final OkHttpClient client = new OkHttpClient();

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		ApgwStub.start(18080);
		sql("DROP DATABASE IF EXISTS example_connector_test");
		Config.runTestCase = true;
		webRoot = Files.createTempDirectory("webroot").toFile();
		IO.copyDir(new File("src/main/webapp"), webRoot);
		WebAppContext context = new WebAppContext(webRoot.getPath(), "/");
		context.setOverrideDescriptor("example/web.xml");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		server = new Server(0);
		server.setHandler(context);
		server.start();
	}

	public static void sql(String statement) throws Exception {
		try (Connection connection = DriverManager.getConnection(ApgwStub.DB_URL, "root", "")) {
			connection.createStatement().executeUpdate(statement);
		}
	}

	/** Sends a request (body as JSON, jobId as FET_APGW_JOB_ID when not null); gives the status in "status". */
	public static JSONObject call(String method, String path, String body, String jobId) throws Exception {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		Request.Builder request = new Request.Builder().url("http://localhost:" + port + path)
				.method(method, body == null ? null : RequestBody.create(ConnectionSetting.JSON, body));
		if (jobId != null) {
			request.header(APGWRequestHandler.JOB_ID_HEADER, jobId);
		}
		try (Response response = client.newCall(request.build()).execute()) {
			return new JSONObject(response.body().string()).put("status", response.code());
		}
	}

	/** What the APGW stand-in received on the given path. */
	public static JSONArray received(String path) {
		JSONArray found = new JSONArray();
		synchronized (ApgwStub.received) {
			for (Object record : ApgwStub.received) {
				if (((JSONObject) record).getString("path").equals(path)) {
					found.put(record);
				}
			}
		}
		return found;
	}
}
