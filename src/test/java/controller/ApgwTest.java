/*
 * Integration tests that start the app once, seed m2pdb.services with one service pair and drive
 * /apgw through App.call. The fourth argument of App.call is the job id, and null makes the call a
 * callback. They cover sync and async replies, action permissions, the callback lookup,
 * module-name registration, report scheduling, scheduler shutdown and the in-app tests.
 * App.received reads the calls that reached APGW, and ReportJob.lastReport is polled for the
 * report line.
 */
package controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import contextListener.MyAppServletContextListener;

import example.ReportJob;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

import support.App;

/** APGW requests, callbacks and replies through the example's TemplateController at /apgw and the APGW stand-in. */
public class ApgwTest {
	/**
	 * The shared EMMA content; sender u1 and group g1 are the ids that the permission test matches
	 * against.
	 */
	private static final String EMMA = "\"emma_content\":{\"sender\":\"u1\",\"group\":\"g1\",\"text\":\"hi\"}";

	@BeforeClass
	public static void start() throws Exception {
		App.start();
		// REPLACE lets the setup run again without a duplicate-key error: service svc-test maps to
		// receiver recv-test.
		App.sql("REPLACE INTO m2pdb.services VALUES ('svc-test', 'recv-test')");
	}

	@Test
	public void jobRequestIsAnsweredInTheResponse() throws Exception {
		JSONObject reply = App.call("POST", "/apgw", "{" + EMMA + "}", "job-sync");
		assertEquals("job-sync", reply.getString("job_id"));
		assertEquals("0000", reply.getString("return_code"));
		assertEquals("echo: hi", reply.getJSONObject("emma_content").getString("text"));
		assertEquals("u1", reply.getJSONObject("emma_content").getString("sender"));
	}

	@Test
	public void asyncReplyReachesApgwWithTheJobId() throws Exception {
		// The last recorded response is read, because earlier tests may have posted replies too.
		assertEquals(202, App.call("POST", "/apgw", "{\"async\":true," + EMMA + "}", "job-async").getInt("status"));
		JSONArray responses = App.received("/apgw2/response");
		JSONObject last = responses.getJSONObject(responses.length() - 1);
		assertEquals("job-async", last.getString("job_id"));
		assertEquals("echo: hi", new JSONObject(last.getString("body")).getJSONObject("emma_content").getString("text"));
	}

	@Test
	public void actionPermissionsAllowTheSendersGroupAndDenyOthers() throws Exception {
		// The group permission names g1, the message's group, so it passes; the user permission
		// names u2, not sender u1, so the second call gets 9998 with 422.
		String allowed = "{\"action\":{\"action_permissions\":[{\"type\":\"group\",\"external_user_id\":\"g1\"}]}," + EMMA + "}";
		assertEquals("0000", App.call("POST", "/apgw", allowed, "job-allowed").getString("return_code"));
		String denied = "{\"action\":{\"action_permissions\":[{\"type\":\"user\",\"external_user_id\":\"u2\"}]}," + EMMA + "}";
		JSONObject refused = App.call("POST", "/apgw", denied, "job-denied");
		assertEquals("9998", refused.getString("ret_code"));
		assertEquals(422, refused.getInt("status"));
	}

	@Test
	public void callbackWithoutJobIdLooksUpServiceIds() throws Exception {
		// The lookup works both ways here: svc-test finds recv-test, and recv-test finds svc-test
		// again as request_service_id.
		JSONObject known = App.call("POST", "/apgw", "{\"service_id\":\"svc-test\"}", null);
		assertEquals("recv-test", known.getString("receiver_service_id"));
		assertEquals("svc-test", known.getString("request_service_id"));
		assertFalse(App.call("POST", "/apgw", "{\"service_id\":\"unknown\"}", null).has("receiver_service_id"));
		JSONObject missing = App.call("POST", "/apgw", "{}", null);
		assertEquals("1002", missing.getString("ret_code"));
		assertEquals("missing parameter(service_id)", missing.getString("ret_msg"));
	}

	@Test
	public void moduleNameIsRegisteredAtStart() {
		JSONArray registered = App.received("/connector/v1/module_name");
		// Registration happens at start, so the first recorded call carries the module name set in
		// ExampleConfig.
		assertEquals("example", new JSONObject(registered.getJSONObject(0).getString("body")).getString("modulename"));
	}

	@Test
	public void reportSchedulesANotifyJobAndMissingKeyIsAnError() throws Exception {
		String report = "{\"users\":[\"u1\"],\"groups\":[],\"actionSetting\":{},\"service\":{\"name\":\"svc-report\"}}";
		assertEquals("0000", App.call("POST", "/apgw/report", report, null).getString("ret_code"));
		// The job runs on a Quartz thread, so the test polls up to 50 times at 100 ms, five
		// seconds in all.
		for (int i = 0; i < 50 && ReportJob.lastReport == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(ReportJob.lastReport, ReportJob.lastReport.startsWith("report of svc-report to [\"u1\"]"));
		// A body without actionSetting or a service name fails with system error 9999, rendered
		// with status 422.
		JSONObject missing = App.call("POST", "/apgw/report", "{\"users\":[],\"groups\":[],\"service\":{}}", null);
		assertEquals("9999", missing.getString("ret_code"));
		assertEquals(422, missing.getInt("status"));
	}

	@Test
	public void contextDestroyedShutsEverySchedulerDown() throws Exception {
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		new MyAppServletContextListener().contextDestroyed(null);
		assertTrue(scheduler.isShutdown());
	}

	@Test
	public void inAppTestsRun() throws Exception {
		// The passed flag comes from ServiceTableTest, run by TestConfig on package exampleTest.
		assertTrue(App.call("GET", "/apgw/selfTest", null, null).getBoolean("passed"));
	}
}
