/*
 * Exercises the model layer through the running test application: each test builds a Service with
 * nested service_routing_codes from JSON, then reads the rows back through findById, getChilds,
 * where and findBy and checks error codes. App.start must run before any test because it starts
 * the web application and the database these calls use. All tests share one database, so each uses
 * its own name prefix.
 */
package modeltest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import exception.ErrorCodedException;

import model.Service;
import model.ServiceRoutingCode;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import support.App;

/** BaseModel through the example's Service and ServiceRoutingCode, mapped by Config.loadModel. */
public class BaseModelTest {

	@BeforeClass
	public static void start() throws Exception {
		App.start();
	}

	private static Service create(String name, String codes) throws Exception {
		Service service = new Service();
		// The name is spliced in unescaped, so it must hold no quote; codes must be a JSON array
		// literal, and the extra unknown key checks that create drops fields that have no column.
		service.create(new JSONObject("{\"name\":\"" + name + "\",\"type\":\"Emma\",\"unknown\":1,\"service_routing_codes\":" + codes + "}"));
		return service;
	}

	@Test
	public void createsOnlyColumnsWithDatesAndAssociations() throws Exception {
		Service service = create("model-create", "[{\"return_code\":\"a\"},{\"return_code\":\"b\"}]");
		Service stored = Service.dao.findById(service.<Object>get("id"));
		assertEquals("model-create", stored.getStr("name"));
		// create_dt is never passed in, so a non-null value shows create fills it.
		assertEquals(false, stored.get("create_dt") == null);
		assertEquals(2, stored.getChilds(ServiceRoutingCode.class).size());
		// getChild by table name returns the first child, here "a" of the two.
		assertEquals("a", stored.getChild("service_routing_codes").getStr("return_code"));
	}

	@Test
	public void updatesDeletesAndDeletesAllAssociations() throws Exception {
		Service service = create("model-assoc", "[{\"return_code\":\"a\"},{\"return_code\":\"b\"}]");
		ServiceRoutingCode first = service.getChilds(ServiceRoutingCode.class).get(0);
		ServiceRoutingCode second = service.getChilds(ServiceRoutingCode.class).get(1);

		// A nested object carrying an existing id updates that child in place.
		service.update(new JSONObject().put("service_routing_codes", new JSONObject().put("id", first.getInt("id")).put("return_code", "a2")));
		assertEquals("a2", new ServiceRoutingCode().findById(first.<Object>get("id")).getStr("return_code"));
		// The same id with delete true removes only that child, leaving one of two.
		service.update(new JSONObject().put("service_routing_codes", new JSONObject().put("id", second.getInt("id")).put("delete", true)));
		assertEquals(1, service.getChilds(ServiceRoutingCode.class).size());
		try {
			// An id with no matching child is refused with code 2001.
			service.update(new JSONObject().put("service_routing_codes", new JSONObject().put("id", 999999).put("return_code", "x")));
			fail();
		} catch (ErrorCodedException e) {
			assertEquals("2001", e.returnCode);
		}
		// deleteAll by table_name clears every remaining child.
		service.update(new JSONObject("{\"deleteAll\":{\"table_name\":\"service_routing_codes\"}}"));
		assertEquals(0, service.getChilds(ServiceRoutingCode.class).size());

		// The parent is gone by name and its child by return_code, so both rows were deleted.
		create("model-gone", "[{\"return_code\":\"c\"}]").deleteWithAssociation();
		assertNull(Service.dao.findFirstBy("name", "model-gone"));
		assertEquals(0, new ServiceRoutingCode().findBy("return_code", "c").size());
	}

	@Test
	public void uniqueRelationConflictIs2007() throws Exception {
		create("model-unique", "[]");
		try {
			// A second Service with the same name hits the unique relation and gives 2007.
			create("model-unique", "[]");
			fail();
		} catch (ErrorCodedException e) {
			assertEquals("2007", e.returnCode);
		}
	}

	@Test
	public void whereBuildsQueriesAndRefusesUnknownColumns() throws Exception {
		create("model-where-1", "[]");
		create("model-where-2", "[]");
		// An array value matches either name, so both rows come back.
		assertEquals(2, new Service().where("name", new String[] { "model-where-1", "model-where-2" }).find().size());
		// Chained where calls combine, so only model-where-2 passes the like and the != filters.
		assertEquals("model-where-2", new Service().where("name", "like", "model-where-%").where("name", "!=", "model-where-1").findFirst().getStr("name"));
		// unknown columns of a query string are skipped
		assertEquals(1, new Service().where("name=model-where-1&page=2").find().size());
		try {
			// A column-and-value where on an unknown column throws 2002.
			new Service().where("nope", "x");
			fail();
		} catch (ErrorCodedException e) {
			assertEquals("2002", e.returnCode);
		}
	}
}
