/*
 * Logs when the web application starts and, when it shuts down, stops every Quartz scheduler known
 * to the standard scheduler factory so that their threads do not outlive the application.
 */
package contextListener;

import java.util.Collection;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class MyAppServletContextListener implements ServletContextListener {
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		System.out.println("Connector destroyed");
		SchedulerFactory schedFact = new StdSchedulerFactory();
		try {
			System.out.println("call quartz Scheduler.shutdown()");
			// A newly created factory still finds schedulers created elsewhere, because
			// getAllSchedulers reads Quartz's process-wide scheduler repository.
			Collection<Scheduler> schedulers = schedFact.getAllSchedulers();
		    for(Scheduler s:schedulers) {
		    	s.shutdown();
		    }
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}
	public void contextInitialized(ServletContextEvent event)  {
		System.out.println("Connector started");
	}
}
