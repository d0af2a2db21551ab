package common;

import entry.Config;

public class ApgwAPIList {
	/**
	 * APGW's address on this host, used when the debug settings name no host.
	 */
	public static final String DEFAULT_HOST = "localhost";

	public static String getAPGWUrl(String path) {
		String host = Config.EMMA_HOST == null || Config.EMMA_HOST.isEmpty() ? DEFAULT_HOST : Config.EMMA_HOST;
		return "http://" + host + path;
	}
}
