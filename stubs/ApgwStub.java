/*
 * Stand-in for APGW, the gateway that calls this back end and that can't be had here. It answers
 * POST /m2p/getReceiverServiceId.api?serviceID=... from m2pdb's services table (whose schema it
 * creates), accepts every other POST (/apgw2/response with the FET_APGW_JOB_ID header,
 * <connectorURL>/v1/module_name) with ret_code 0000, and records what it receives, which
 * GET /received gives back. Run: java -cp <classpath> stubs/ApgwStub.java [port, default 18080].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApgwStub {
	public static final String DB_URL = "jdbc:mysql://localhost:3306/?useSSL=false";
	public static final JSONArray received = new JSONArray();

	public static HttpServer start(int port) throws IOException, SQLException {
		try (Connection connection = DriverManager.getConnection(DB_URL, "root", "");
				Statement statement = connection.createStatement()) {
			statement.executeUpdate("CREATE DATABASE IF NOT EXISTS m2pdb");
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS m2pdb.services ("
					+ "service_id VARCHAR(64) PRIMARY KEY, recevier_service_id VARCHAR(64))");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ApgwStub::handle);
		server.start();
		System.out.println("APGW stand-in on http://localhost:" + port);
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		JSONObject reply = new JSONObject().put("ret_code", "0000");
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getQuery();
			if (exchange.getRequestMethod().equals("GET") && path.equals("/received")) {
				synchronized (received) {
					send(exchange, received.toString());
				}
				return;
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (received) {
				received.put(new JSONObject().put("path", path).put("query", query).put("body", body)
						.put("job_id", exchange.getRequestHeaders().getFirst("FET_APGW_JOB_ID")));
			}
			if (path.equals("/m2p/getReceiverServiceId.api") && query != null && query.startsWith("serviceID=")) {
				String receiverServiceId = receiverServiceId(query.substring("serviceID=".length()));
				if (receiverServiceId != null) {
					reply.put("recevierServiceId", receiverServiceId);
				}
			}
		} catch (SQLException e) {
			reply.put("ret_code", "2002").put("ret_msg", e.getMessage());
		}
		send(exchange, reply.toString());
	}

	private static String receiverServiceId(String serviceId) throws SQLException {
		try (Connection connection = DriverManager.getConnection(DB_URL, "root", "");
				PreparedStatement statement = connection.prepareStatement(
						"SELECT recevier_service_id FROM m2pdb.services WHERE service_id = ?")) {
			statement.setString(1, serviceId);
			ResultSet result = statement.executeQuery();
			return result.next() ? result.getString(1) : null;
		}
	}

	private static void send(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
	}
}
