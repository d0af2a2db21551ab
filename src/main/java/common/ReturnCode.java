/*
 * Maps each API return code to its message, for example 2007 to "duplicate data". The map is a
 * plain HashMap that is filled once, when the class loads.
 */
package common;

import java.util.HashMap;
import java.util.Map;

/**
 * Return codes of the connector API and their messages.
 */
public class ReturnCode {
	public static final Map<String, String> map = new HashMap<String, String>();

	static {
		map.put("0000", "success");
		map.put("1002", "missing parameter");
		map.put("1003", "illegal parameter");
		map.put("2001", "validation error or data not found");
		map.put("2002", "database error");
		map.put("2003", "delete failed");
		map.put("2004", "update failed");
		map.put("2005", "create failed");
		map.put("2007", "duplicate data");
		map.put("4040", "unsupported method");
		map.put("9998", "no permission");
		map.put("9999", "system error");
	}
}
