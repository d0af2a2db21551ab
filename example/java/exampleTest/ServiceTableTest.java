package exampleTest;

import iSTest.ControllerTest;

import model.ServiceRoutingCode;

/**
 * An in-app test that iSTest.TestConfig runs: model table names follow the convention.
 */
public class ServiceTableTest extends ControllerTest {
	public static volatile Boolean passed = null;

	public void runTest() {
		passed = assertEquals("service_routing_codes", new ServiceRoutingCode().getTableName());
	}
}
