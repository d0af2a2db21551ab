/*
 * Runs each class that ClassScanner finds under a path as a ControllerTest: it creates each class
 * with its no-argument constructor and then calls runTest.
 */
package iSTest;

import java.util.List;

import org.apache.log4j.Logger;

import rest.ClassScanner;

public class TestConfig {
	
	Logger logger = Logger.getLogger(TestConfig.class);
	
	String projectPath = null;

	public TestConfig(String testClassGroupPath) {
		projectPath = testClassGroupPath;
	}

	public void testStart(Boolean removeDBAfter) {
		List<Class<?>> list = ClassScanner.scan(projectPath);

		for (Class<?> c : list) {
			Class<? extends ControllerTest> controllerClass = (Class<? extends ControllerTest>) c;
			testClass(controllerClass);
		}
	}

	public void testClass(Class<? extends ControllerTest> controllerClass) {

		try {
			ControllerTest testUnit = controllerClass.newInstance();
			testUnit.runTest();
		} catch (InstantiationException | IllegalAccessException e) {
			// A class that cannot be created is logged and skipped, so the remaining classes still
			// run.
			logger.error("class can't alloc :" + controllerClass.getName());
		}

	}

}
