package common;

public class ConnectorModelFactory {
	/**
	 * APGW's path prefix for calls made by connectors.
	 */
	public static String connectorURL = "/connector";
}
