/*
 * Abstract base for controllers that serve APGW requests carrying EMMA content. index runs
 * initData, which wraps the body and request in an APGWRequestHandler and branches on its job id:
 * without a job id the call goes to apgwCallback, and with one it goes to receiveAPGWRequest, both
 * of which subclasses implement. The handler is kept in a field that the accessors, the permission
 * check and resultToAPGW all read, so initData must run first. Results go back either as this
 * request's JSON response or as an asynchronous POST to APGW.
 */
package controller;

import apgwRequestHandler.APGWRequestHandler;
import apgwRequestHandler.EmmaContentHandler;
import apgwRequestHandler.EmmaMessage;

import com.jfinal.plugin.activerecord.Db;
import com.jfinal.plugin.activerecord.Record;

import common.ApgwAPIList;
import common.ConnectionSetting;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import render.EmptyRender;
import render.JsonRender;

public abstract class TemplateController extends BaseController {

	/**
	 * constant string for error message
	 */
	public static final String ERROR_NO_Service = "無法找到相關的服務";

	public static final String ERROR_NO_ACTION = "無此貼圖/指令設定";

	public static final String ERROR_CHECK_EMMA_GROUP = "檢查群組權限時出錯";

	public static final String ERROR_PERMISSION_DENIED = "權限不足";

	/**
	 * private request handler for all request with emma content..
	 */
	private APGWRequestHandler requestHandler = null;

	/**
	 * MUST call this method at first to parse the structure of APGW request..
	 * @throws Exception
	 */
	protected void initData() throws Exception {
		// An empty render is set first so that a request no branch answers still completes; any
		// later render call replaces it.
		this.render(new EmptyRender());
		this.requestHandler = new APGWRequestHandler(this.getBody(), this.getRequest());
		if (this.requestHandler.jobId == null) {
			this.apgwCallback();
		} else { /* request with job id: do request business logic... */
			this.receiveAPGWRequest();
		}
	}

	public void index() throws Exception {
		this.initData();
	}

	protected EmmaContentHandler getEmmaContent() {
		// Throws NullPointerException if initData has not run, because requestHandler starts as
		// null.
		return this.requestHandler.contentHandler;
	}

	protected EmmaMessage getEmmaMessage() {
		return this.requestHandler.contentHandler.getMessage();
	}
	
	/**
	 * @param referAction
	 */
	protected boolean hasActionPermission(JSONObject referAction)
			throws Exception {
		return this.requestHandler.hasActionPermission(referAction);
	}
	
	/**
	 * ask APGW for the receiver service id of the given service.
	 * @param serviceId
	 * @return receiver service id, or null if none is returned
	 */
	protected String getReceiverServiceId(String serviceId) {
		try {
			URL apgwUrl = new URL(ApgwAPIList.getAPGWUrl("/m2p/getReceiverServiceId.api") + "?serviceID=" + serviceId);
			JSONObject result = ConnectionSetting.connectToURL(apgwUrl,null,null,"POST",null);
			// A reply without the id key gives null, and URL or JSON errors are printed and also
			// give null.
			if(!result.has("recevierServiceId")) return null;
			return result.get("recevierServiceId").toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return null;
	}	


	protected void connectorReport() throws JSONException{
		// The body must hold actionSetting and service objects and users and groups arrays; if any
		// is missing, JSONException is thrown before receiveAutoMessageJobs is called.
		JSONObject body = this.getBody();
		JSONObject actionSetting = body.getJSONObject("actionSetting");
		JSONObject service = body.getJSONObject("service");
		JSONArray users = body.getJSONArray("users");
		JSONArray groups = body.getJSONArray("groups");
		this.receiveAutoMessageJobs(users,groups,actionSetting,service);
	}
	
	/**
	 * must override to let subclass define how to handle jobs for auto
	 * reporting message.
	 * 
	 * @param jsonUsers
	 * @param jsonGroups
	 * @param actionSetting
	 * @param service
	 */
	protected abstract void receiveAutoMessageJobs(JSONArray jsonUsers,JSONArray jsonGroups,JSONObject actionSetting,JSONObject service);

	protected void resultToAPGW(EmmaMessage message,String return_code) {
		try {
			// Defaults to a synchronous reply; the MalformedURLException, which only the async
			// path can raise, is printed.
			this.resultToAPGW(message,return_code,false);
		} catch (MalformedURLException e) {
		    e.printStackTrace();
        }
	}

	/**
	 * 
	 * @param message
	 * @param return_code
	 * @param isAsync
	 * @throws MalformedURLException
	*/
	protected void resultToAPGW(EmmaMessage message,String return_code,Boolean isAsync) throws MalformedURLException {
	    // Both paths start from the response that the handler builds for the message and add
	    // return_code to it.
	    JSONObject response = this.requestHandler.generateEmmaResponse(message);
	    if(isAsync){
	    	try {
        		response.put("return_code",return_code);
        	} catch (JSONException e1) {
        		e1.printStackTrace();
        	}
			// The async reply is posted as JSON to APGW's response endpoint with the current job
			// id in a header, and this request's own HTTP response is left untouched.
			Request.Builder builder = new Request.Builder().addHeader("FET_APGW_JOB_ID",this.requestHandler.jobId).url(ApgwAPIList.getAPGWUrl("/apgw2/response"))
	    														.post(RequestBody.create(ConnectionSetting.JSON, response.toString()));
			OkHttpClient client = ConnectionSetting.createHttpClient(true);
	    	ConnectionSetting.connectToURL(builder.build(),client);
	    }else{
        	try {
        		response.put("return_code",return_code);
        	} catch (JSONException e) {
        		e.printStackTrace();
        	}
	    	// The synchronous reply becomes this request's JSON body.
	    	this.render(new JsonRender(response));
	    }
    }
	
	protected void willResponseWithAsyncCall(){
	    // Answers 202 with an empty object, which fits handlers that later send their result
	    // through resultToAPGW with isAsync set to true.
	    this.render(new JsonRender(new JSONObject(), 202)); 
	}

	protected APGWRequestHandler getAPGWRequestHandler()
	        throws JSONException, UnsupportedEncodingException {
	    return this.requestHandler;
	}

	/**
	 * must override to let subclass define how to handle requets from apgw...
	 * @throws Exception
	 */
	protected abstract void receiveAPGWRequest() throws Exception;

	/**
	 * must override to let subclass define the logic when apgw call back
	 * @throws Exception
	 */
	protected abstract void apgwCallback() throws Exception;

	/**
	 * must override to let subclass define the logic when external program
	 * call back..
	 * @throws Exception
	 */
	protected abstract void externalCall() throws Exception;
	
	
	/**
	 * get the service uuid from m2p
	 * @param receiverServiceId
	 * @return
	 */
	public String getRequestServiceId(String receiverServiceId) {
		// Returns null when Db.use gives no m2pdb handle or when no services row matches the
		// receiver service id; otherwise returns the service_id of the first match.
		if(Db.use("m2pdb")==null) return null;
		Record service = Db.use("m2pdb").findFirst("select * from services where recevier_service_id = ?",receiverServiceId);
		if(service==null) return null;
		return service.getStr("service_id");
	}
}
