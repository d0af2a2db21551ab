/*
 * Transaction interceptor built on TxByMethods. For BaseController actions it answers OPTIONS
 * requests with code 0000 and checks global access unless the controller skips validation; it then
 * runs the action inside the inherited transaction handling. Any exception becomes a 422 API
 * result chosen by the deepest cause found: an ErrorCodedException gives its own code and message,
 * an SQL exception gives code 2002 and anything else gives 9999.
 */
package interceptor;

import com.jfinal.aop.Invocation;
import com.jfinal.kit.LogKit;
import com.jfinal.plugin.activerecord.tx.TxByMethods;
import com.mysql.jdbc.exceptions.jdbc4.MySQLIntegrityConstraintViolationException;

import common.ReturnCode;

import controller.BaseController;

import exception.ErrorCodedException;

import java.sql.SQLDataException;
import java.sql.SQLException;

public class GlobalTransactionInterceptor extends TxByMethods {
	
	public GlobalTransactionInterceptor(String... methods) {
		super(methods);
	}

	@Override
	public void intercept(Invocation inv) {
		try{
			// Actions on other controllers skip the OPTIONS and permission checks and go straight
			// into the transaction.
			if (inv.getController() instanceof BaseController) {
				if(inv.getController().getRequest().getMethod().equalsIgnoreCase("options")) {
					((BaseController) inv.getController()).renderApiResult("0000");
					return;
				}
				if(!((BaseController) inv.getController()).skipValidate()){
					boolean isValidated = validateGlobalAccessPermission((BaseController) inv.getController());
					
					if(!isValidated) {
						validateFailedAndRedirect((BaseController) inv.getController());
						return;
					}
				}
			}
			super.intercept(inv);	
		}
		catch(Exception e){
			// Unwrapping the cause chain lets an ErrorCodedException raised deep in model code
			// still choose the response.
			Throwable lastThrowable = getLastCause(e);
			if(lastThrowable instanceof ErrorCodedException) {
				((BaseController) inv.getController()).renderApiResult(
						((ErrorCodedException)lastThrowable).returnCode, 422, lastThrowable.getMessage());
			}
			else if(lastThrowable instanceof SQLDataException || lastThrowable instanceof MySQLIntegrityConstraintViolationException || lastThrowable instanceof SQLException) {
				((BaseController) inv.getController()).renderApiResult("2002", 422, lastThrowable.getMessage());
			}
			else {
				((BaseController) inv.getController()).renderApiResult("9999", 422, ReturnCode.map.get("9999"));
			}
			LogKit.info(e.getMessage());
			e.printStackTrace();
		}
	}
	
	// follows the cause chain at most 5 levels deep
	private Throwable getLastCause(Exception e) {
		Throwable lastThrowable = e;
		for(int i=0;i<5;i++){
			// The self-reference check stops on a cause that points to itself, which would
			// otherwise loop on the same object until the cap.
			if(lastThrowable.getCause() == null || lastThrowable.getCause() == lastThrowable){
				break;
			}
			lastThrowable = lastThrowable.getCause();
		}
		return lastThrowable;
	}
	
	/**
	 * Hooks for subclasses. The default check allows every request, so this 302 result with code
	 * 9998 is only reached when an override returns false.
	 */
	protected void validateFailedAndRedirect(BaseController controller) {
		controller.renderApiResult("9998", 302, "http://www.google.com.tw");
	}
	
	protected boolean validateGlobalAccessPermission(BaseController controller) {
		return true;
	}

}
