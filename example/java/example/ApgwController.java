/*
 * Answers APGW traffic for the example connector. A job request gets its EMMA text echoed back
 * with "echo: " in front, either in the HTTP reply or, when the body sets async, as a separate
 * reply carrying the job id. A callback gets the receiver service id looked up, and then the
 * matching request service id. receiveAutoMessageJobs hands the users and the service name to a
 * ReportJob that Quartz runs at once. Body parsing, the permission check and rendering all come
 * from TemplateController.
 */
package example;

import apgwRequestHandler.EmmaMessage;

import controller.TemplateController;
import exception.ErrorCodedException;

import iSTest.TestConfig;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import exampleTest.ServiceTableTest;

/**
 * The example's APGW endpoint: it echoes EMMA messages, answers callbacks with the service's
 * receiver id and schedules auto reports.
 */
public class ApgwController extends TemplateController {

	protected void receiveAPGWRequest() throws Exception {
		JSONObject action = getBody().optJSONObject("action");
		// A body without "action" skips the check, and an action with no permission list passes. A
		// refusal throws code 9998 (no permission), which the tests see as a 422 reply.
		if (action != null && !hasActionPermission(action)) {
			throw new ErrorCodedException("9998", ": " + ERROR_PERMISSION_DENIED);
		}
		EmmaMessage message = getEmmaMessage();
		// The message is changed in place, so the reply keeps the sender and group and only the
		// text changes: "hi" becomes "echo: hi".
		message.text = "echo: " + message.text;
		if (getBody().optBoolean("async")) {
			// The tests see status 202 for this path, with the echoed message reaching APGW's
			// /apgw2/response under the job id.
			willResponseWithAsyncCall();
			resultToAPGW(message, "0000", true);
		} else {
			resultToAPGW(message, "0000");
		}
	}

	protected void apgwCallback() throws Exception {
		// notNull already renders the missing-parameter error, 1002 "missing
		// parameter(service_id)", so returning here avoids a second render.
		if (!notNull(Arrays.asList("service_id"))) {
			return;
		}
		String receiverServiceId = getReceiverServiceId(getBody().optString("service_id"));
		JSONObject result = new JSONObject().put("receiver_service_id", receiverServiceId);
		// An unknown service id gives null, and org.json's put with null leaves the key out, so
		// the reply then has no receiver_service_id.
		if (receiverServiceId != null) {
			result.put("request_service_id", getRequestServiceId(receiverServiceId));
		}
		renderApiResult("0000", result);
	}

	protected void externalCall() throws Exception {
		renderApiSuccess();
	}

	public void report() throws Exception {
		connectorReport();
		renderApiSuccess();
	}

	public void selfTest() {
		// Runs the in-app tests of package exampleTest; ServiceTableTest stores its result in the
		// static flag read on the next line.
		new TestConfig("exampleTest").testStart(false);
		renderApiResult("0000", new JSONObject().put("passed", ServiceTableTest.passed));
	}

	protected void receiveAutoMessageJobs(JSONArray jsonUsers, JSONArray jsonGroups, JSONObject actionSetting, JSONObject service) {
		try {
			// The default scheduler is shared by the process. The job gets the service name and
			// the users array as text, such as ["u1"], and a startNow trigger fires it once.
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();
			scheduler.scheduleJob(JobBuilder.newJob(ReportJob.class).usingJobData("service", service.optString("name"))
					.usingJobData("users", jsonUsers.toString()).build(), TriggerBuilder.newTrigger().startNow().build());
		} catch (SchedulerException e) {
			// The checked SchedulerException is rethrown unchecked, because the method declares no
			// exceptions.
			throw new RuntimeException(e);
		}
	}
}
