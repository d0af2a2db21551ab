/*
 * A Quartz job that writes a report line from its service and users data and the current date
 * parts, and prints it.
 */
package example;

import job.NotifyJob;

import org.quartz.JobExecutionContext;

/**
 * The auto report of a service, run by Quartz.
 */
public class ReportJob extends NotifyJob {
	/**
	 * Volatile, because a test thread polls it while the Quartz thread writes it.
	 */
	public static volatile String lastReport = null;

	public void execute(JobExecutionContext context) {
		lastReport = "report of " + context.getMergedJobDataMap().getString("service") + " to "
				+ context.getMergedJobDataMap().getString("users") + " on " + monthOfYear() + "/" + dayOfMonth()
				+ " (day " + dayOfWeek() + ") at " + hourOfDay() + ":" + minuteOfDay();
		System.out.println(lastReport);
	}
}
