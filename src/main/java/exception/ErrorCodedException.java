/*
 * Checked exception that carries a return code; its message is the text that ReturnCode.map holds
 * for that code, optionally followed by extra detail.
 */
package exception;

import common.ReturnCode;

public class ErrorCodedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ErrorCodedException(String usingReturnCode) {
		super(ReturnCode.map.get(usingReturnCode));
		returnCode = usingReturnCode;
	}

	public ErrorCodedException(String usingReturnCode, String additionMessage) {
		super(ReturnCode.map.get(usingReturnCode) + additionMessage);
		returnCode = usingReturnCode;
	}	
	

	public String returnCode = null;

}
