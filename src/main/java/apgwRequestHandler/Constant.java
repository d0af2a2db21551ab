/*
 * Connector version, which the alive check reports as connector_version.
 */
package apgwRequestHandler;

public class Constant {
	public static final String VERSION = "1.0.0";

	public static String getVersion() {
		return VERSION;
	}
}
