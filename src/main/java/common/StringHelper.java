/*
 * Converts camel-case names to snake case by adding underscores at lower-to-upper boundaries.
 */
package common;

public class StringHelper {
	/**
	 * ServiceRoutingCode gives service_routing_code.
	 */
	public static String camelToSnake(String camel) {
		return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}
}
