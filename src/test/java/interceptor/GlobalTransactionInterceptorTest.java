/*
 * Calls GlobalTransactionInterceptor directly with a hand-built controller and Invocation, without
 * going through HTTP. Each run reads the JSON render's private responseJson by reflection and adds
 * the render's status code. The tests check how an exception escaping an action becomes a return
 * code, and that only actions named as write actions run inside a database transaction.
 */
package interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jfinal.aop.Invocation;
import com.jfinal.core.Controller;
import com.jfinal.plugin.activerecord.DbKit;

import controller.BaseController;

import exception.ErrorCodedException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import render.JsonRender;

import support.App;

/** What an exception escaping an action becomes, and the transaction of write actions. */
public class GlobalTransactionInterceptorTest {
	/**
	 * Set inside invoke and read after intercept returns; JUnit gives each test method a fresh
	 * instance.
	 */
	private boolean ranInTransaction;

	@BeforeClass
	public static void start() throws Exception {
		App.start();
	}

	private JSONObject intercept(final String actionName, final RuntimeException thrown) throws Exception {
		final BaseController controller = new BaseController() {
			public HttpServletRequest getRequest() {
				// Every method called on this proxy request returns the string "POST".
				return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "POST");
			}
		};
		// The interceptor gets the write action names; the action name given to intercept decides
		// whether one of them matches.
		new GlobalTransactionInterceptor("post", "patch", "put", "delete").intercept(new Invocation() {
			public Controller getController() {
				return controller;
			}

			public <T> T getTarget() {
				return (T) controller;
			}

			public Method getMethod() {
				try {
					// Any real Method object serves here; Object.toString is always present.
					return Object.class.getMethod("toString");
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException(e);
				}
			}

			public String getMethodName() {
				return actionName;
			}

			public void invoke() {
				// Records whether the action body ran inside a transaction.
				ranInTransaction = DbKit.getConfig().isInTransaction();
				if (thrown != null) {
					throw thrown;
				}
				// The success path renders 0000, so there is a render to read afterwards.
				controller.renderApiResult("0000");
			}
		});
		JsonRender render = (JsonRender) controller.getRender();
		Field json = JsonRender.class.getDeclaredField("responseJson");
		json.setAccessible(true);
		// The render's statusCode is added so that the tests can compare it with the JSON.
		return ((JSONObject) json.get(render)).put("status", render.statusCode);
	}

	@Test
	public void exceptionsBecomeTheirCodesWith422() throws Exception {
		// A wrapped ErrorCodedException gives its own code, a wrapped SQLException gives 2002
		// (database error), and anything else gives 9999; all three use status 422.
		JSONObject coded = intercept("index", new RuntimeException(new ErrorCodedException("2007", "(x)")));
		assertEquals("2007", coded.getString("ret_code"));
		assertEquals(422, coded.getInt("status"));
		JSONObject sql = intercept("index", new RuntimeException(new SQLException("bad sql")));
		assertEquals("2002", sql.getString("ret_code"));
		assertEquals(422, sql.getInt("status"));
		JSONObject other = intercept("index", new IllegalStateException("boom"));
		assertEquals("9999", other.getString("ret_code"));
		assertEquals(422, other.getInt("status"));
	}

	@Test
	public void writeActionsRunInATransaction() throws Exception {
		assertEquals("0000", intercept("post", null).getString("ret_code"));
		assertTrue(ranInTransaction);
		// "index" is not among the write action names, so no transaction is opened.
		intercept("index", null);
		assertEquals(false, ranInTransaction);
	}
}
