/*
 * Integration tests of the /services API: create, list, show, update and destroy, paging and its
 * defaults, the REST path mapping, HTTP methods outside REST, the service validator and duplicate
 * names.
 */
package controller;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import support.App;

/** The REST routes, validators and serializer through the example's @API("/services") controller. */
public class ServicesApiTest {

	@BeforeClass
	public static void start() throws Exception {
		App.start();
	}

	private static JSONObject create(String name) throws Exception {
		// The smallest valid body for type Emma has name, type and external_service_id; the nested
		// routing code checks that associations are created and serialized.
		return App.call("POST", "/services", "{\"name\":\"" + name + "\",\"type\":\"Emma\",\"external_service_id\":\"e1\","
				+ "\"service_routing_codes\":[{\"display_name\":\"a\",\"return_code\":\"r1\"}]}", null);
	}

	@Test
	public void createListShowUpdateDestroy() throws Exception {
		JSONObject created = create("crud").getJSONObject("service");
		assertEquals("r1", created.getJSONArray("service_routing_codes").getJSONObject(0).getString("return_code"));
		String path = "/services/" + created.getInt("id");

		// Filtering by a unique name with page 1 and count 1 gives one row on one page, so each
		// paging field is 1.
		JSONObject list = App.call("GET", "/services?name=crud&page=1&count=1", null, null);
		assertEquals("crud", list.getJSONArray("services").getJSONObject(0).getString("name"));
		assertEquals(1, list.getInt("current_page"));
		assertEquals(1, list.getInt("page_size"));
		assertEquals(1, list.getInt("total_count"));
		assertEquals(1, list.getInt("total_pages"));

		// the segments below the id reach the controller as further url paras
		assertEquals("crud", App.call("GET", path + "/extra", null, null).getJSONObject("service").getString("name"));
		JSONObject updated = App.call("PUT", path, "{\"name\":\"crud2\"}", null);
		assertEquals("crud2", updated.getJSONObject("service").getString("name"));
		// PUT and PATCH both reach update.
		assertEquals("crud3", App.call("PATCH", path, "{\"name\":\"crud3\"}", null).getJSONObject("service").getString("name"));

		assertEquals("0000", App.call("DELETE", path, null, null).getString("ret_code"));
		// After the delete, show no longer finds the id and answers 2001.
		assertEquals("2001", App.call("GET", path, null, null).getString("ret_code"));
	}

	@Test
	public void methodsOutsideRestAnswer4040AndOptions0000() throws Exception {
		// PROPFIND is no REST method and gets 4040 (unsupported method); OPTIONS gets success
		// without looking up the id.
		assertEquals("4040", App.call("PROPFIND", "/services", null, null).getString("ret_code"));
		assertEquals("0000", App.call("OPTIONS", "/services/1", null, null).getString("ret_code"));
	}

	@Test
	public void serviceValidatorRulesByTypeAndBlockedFields() throws Exception {
		// Required fields are reported one at a time: type first, then, for type Emma,
		// external_service_id. Other types need a valid verify_url and API credentials instead.
		JSONObject missing = App.call("POST", "/services", "{\"name\":\"v\"}", null);
		assertEquals("2001", missing.getString("ret_code"));
		assertEquals("missing required parameter: type", missing.getString("ret_msg"));
		assertEquals("missing required parameter: external_service_id",
				App.call("POST", "/services", "{\"name\":\"v\",\"type\":\"Emma\"}", null).getString("ret_msg"));
		assertEquals("verify_url is not valid URL", App.call("POST", "/services", "{\"name\":\"v\",\"type\":\"Tableau\","
				+ "\"verify_url\":\"nope\",\"api_user_id\":\"u\",\"api_user_password\":\"p\"}", null).getString("ret_msg"));
		assertEquals("0000", App.call("POST", "/services", "{\"name\":\"v\",\"type\":\"MobileIron\",\"verify_url\":"
				+ "\"http://mdm.example/verify\",\"api_user_id\":\"u\",\"api_user_password\":\"p\"}", null).getString("ret_code"));

		// A client-sent id is rejected with 1003 (illegal parameter), and so is a change of type
		// through PATCH.
		JSONObject blocked = App.call("POST", "/services", "{\"id\":9,\"name\":\"w\",\"type\":\"Emma\",\"external_service_id\":\"e\"}", null);
		assertEquals("1003", blocked.getString("ret_code"));
		assertEquals("illegal parameter: id", blocked.getString("ret_msg"));
		assertEquals("1003", App.call("PATCH", "/services/1", "{\"type\":\"Emma\"}", null).getString("ret_code"));
	}

	@Test
	public void duplicateNameAnswers2007With422() throws Exception {
		create("dup");
		// The second create with the same name and a rename onto a used name both give 2007
		// (duplicate data) with 422.
		JSONObject duplicate = create("dup");
		assertEquals("2007", duplicate.getString("ret_code"));
		assertEquals(422, duplicate.getInt("status"));
		int other = create("dup-other").getJSONObject("service").getInt("id");
		assertEquals("2007", App.call("PATCH", "/services/" + other, "{\"name\":\"dup\"}", null).getString("ret_code"));
	}

	@Test
	public void emptyPageKeepsTheModelsRootNameAndPagingDefaults() throws Exception {
		// An empty result still carries the "services" array.
		assertEquals(0, App.call("GET", "/services?name=nobody", null, null).getJSONArray("services").length());
		// A count of 0 and a negative page fall back to page 1 and a page size of 50.
		JSONObject defaults = App.call("GET", "/services?count=0&page=-3", null, null);
		assertEquals(1, defaults.getInt("current_page"));
		assertEquals(50, defaults.getInt("page_size"));
	}
}
