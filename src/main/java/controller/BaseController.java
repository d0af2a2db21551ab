/*
 * Base for the JSON API controllers, with empty CRUD hooks for subclasses and paging parameters
 * that have defaults. All renderApiResult overloads end in one method, which adds ret_code and
 * ret_msg to a JSON object and renders it with an HTTP status. For requests other than GET,
 * parameters come from a JSON body that is parsed once and cached in jsonBody.
 */
package controller;

import com.jfinal.core.Controller;

import common.JSONHelper;
import common.ReturnCode;

import exception.ErrorCodedException;
import exception.RequestParseException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

import render.JsonRender;

public class BaseController extends Controller {
	protected JSONObject payload = new JSONObject();// Initial a payload
	/**
	 * Holds the parsed request body and stays null until getBody first succeeds.
	 */
	protected JSONObject jsonBody = null;

	protected void list() throws Exception {
	}

	protected void show(String id) throws Exception {

	}

	protected void create(JSONObject body) throws Exception {

	}

	protected void update(String id, JSONObject body) throws Exception {

	}

	protected void destroy(String id) throws Exception {

	}

	protected Integer getCurrentPage() {
		Integer page = getParaToInt("page");
		// Pages start at 1, so a missing, zero or negative page becomes 1; for example, page=-3
		// gives 1.
		if (page == null || page <= 1) {
			page = 1;
		}
		return page;
	}

	protected Integer getItemCountPerPage() {
		Integer count = getParaToInt("count");
		// A missing count, or one below 1, falls back to 50 items per page.
		if (count == null || count < 1) {
			count = 50;
		}
		return count;
	}

	protected void renderApiSuccess() {
		renderApiResult("0000");
	}

	/**
	 * The message is looked up in ReturnCode.map by the code.
	 */
	public void renderApiResult(String code, int status) {
		this.renderApiResult(
				code, 
				status, 
				ReturnCode.map.get(code),
				new JSONObject()
			);
	}

	public void renderApiResult(String code) {
		this.renderApiResult(code, 200);
	}

	public void renderApiResult(String code, int status, String returnMessage) {

		this.renderApiResult(code, status, returnMessage, new JSONObject());

	}

	public void renderApiResult(String code, String returnMessage) {

		this.renderApiResult(code, returnMessage, new JSONObject());

	}

	public void renderApiResult(String code, JSONObject jsonObj) {
		this.renderApiResult(code, ReturnCode.map.get(code), jsonObj);
	}

	public void renderApiResult(String code, String returnMessage, JSONObject jsonObj) {
		this.renderApiResult(code, 200, returnMessage, jsonObj);
	}

	/**
	 * Every overload ends here, and the code and message are written into the object passed in, so
	 * the caller's fields are returned next to ret_code and ret_msg.
	 */
	public void renderApiResult(String code, int status, String returnMessage, JSONObject jsonObj) {
		try {
			jsonObj.put("ret_code", code);
			jsonObj.put("ret_msg", returnMessage);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.render(new JsonRender(jsonObj, status));
	}

	protected void renderApiResultWithAdditonal(String code, String additional) {
		this.renderApiResult(code, ReturnCode.map.get(code) + additional);
	}

	protected JSONObject getBody() {
		// A body that is not JSON is answered as an illegal parameter (1003), through the
		// interceptor.
		if (jsonBody != null) {
			return jsonBody;
		}
		HttpServletRequest request = this.getRequest();
		try {
			jsonBody = JSONHelper.jsonFromRequest(request);
		} catch (RequestParseException e) {
			e.printStackTrace();
			throw new RuntimeException(new ErrorCodedException("1003", "(" + e.getMessage() + ")"));
		}
		return jsonBody;
	}

	@Override
	public String getPara(String field) {
		return getPara(field, true);
	}

	public String getPara(String field, Boolean usingBody) {
		// GET requests, and callers that pass usingBody false, read query or path parameters;
		// other methods read the field from the JSON body, where optString returns an empty string
		// for an absent key.
		if (this.getRequest().getMethod().equalsIgnoreCase("get") || usingBody == false) {
			return super.getPara(field);
		} else {
			System.out.println("call my getPara()");
			JSONObject params = this.getBody();
			try {
				return params.optString(field);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * check field in param, if param is blank, render missing param msg...
	 * @param parameters
	 * @return
	 */
	protected Boolean notNull(List<String> parameters) {
		Boolean notNull = true;
		String message = "(";
		for (Integer i = 0; i < parameters.size(); i++) {
			// For GET, a parameter counts as missing when getPara returns null; for other methods,
			// it counts as missing only when the body lacks the key.
			if (this.getRequest().getMethod().equalsIgnoreCase("get")) {
				if (this.getPara(parameters.get(i)) == null) {
					// A comma goes only before the second and later missing names, so missing a
					// and b gives the suffix (a,b).
					if (notNull == false) {
						message += ",";
					}
					message += parameters.get(i);
					notNull = false;
				}
			} else {
				JSONObject body = this.getBody();
				if (!body.has(parameters.get(i))) {
					if (notNull == false) {
						message += ",";
					}
					message += parameters.get(i);
					notNull = false;
				}
			}
		}
		message += ")";
		if (notNull == false) {
			// Error 1002 is rendered here, so a false return means the response has already been
			// set.
			this.renderApiResultWithAdditonal("1002", message);
		}
		return notNull;
	}
	
	public boolean skipValidate() {
		return false;
	}
	
}
