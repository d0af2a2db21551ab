/*
 * Abstract Quartz job whose static helpers read fields of the current local date and time from the
 * system clock.
 */
package job;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoField;

import org.quartz.Job;

public abstract class NotifyJob implements Job {
	
	public static int minuteOfDay(){
		// Returns the minute within the hour (0–59), not minutes since midnight.
		return LocalTime.now().getMinute();
	}
	
	public static int hourOfDay(){
		return LocalTime.now().getHour();
	}
	
	public static int dayOfWeek(){
		// ISO numbering: Monday is 1, Sunday is 7.
		return LocalDate.now().getDayOfWeek().get(ChronoField.DAY_OF_WEEK);
	}
	
	public static int dayOfMonth(){
		return LocalDate.now().getDayOfMonth();
	}
	
	public static int monthOfYear(){
		return LocalDate.now().getMonthValue();
	}

}
