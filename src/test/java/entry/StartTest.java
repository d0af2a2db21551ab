/*
 * Starts the app, then checks that /utility/aliveCheck answers with its message and connector
 * version, that OPTIONS also gets 0000, and that the debug settings read at start point APGW calls
 * at their host.
 */
package entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ApgwAPIList;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import support.App;

/** Start, health check and the debug settings read at start. */
public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		App.start();
	}

	@Test
	public void aliveCheckAndOptionsAnswer0000() throws Exception {
		JSONObject alive = App.call("GET", "/utility/aliveCheck", null, null);
		assertEquals("0000", alive.getString("ret_code"));
		assertEquals("connector alive", alive.getString("ret_msg"));
		// Matches Constant.VERSION.
		assertEquals("1.0.0", alive.getString("connector_version"));
		assertEquals("0000", App.call("OPTIONS", "/utility/aliveCheck", null, null).getString("ret_code"));
	}

	@Test
	public void debugPropertiesPointApgwCallsAtTheirHost() throws Exception {
		assertTrue(Config.DEBUG_MODE);
		assertEquals("localhost:18080", Config.EMMA_HOST);
		assertEquals("root", Config.SSH_USER);
		// The host comes from emma_host in config/connectorInfo.xml under the web root.
		String xml = new String(Files.readAllBytes(new File(App.webRoot, "config/connectorInfo.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<emma_host>localhost:18080</emma_host>"));
		assertEquals("http://localhost:18080/apgw2/response", ApgwAPIList.getAPGWUrl("/apgw2/response"));
	}
}
