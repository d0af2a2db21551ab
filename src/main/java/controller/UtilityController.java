package controller;

import apgwRequestHandler.Constant;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilityController extends BaseController{
	/**
	 * Health check that answers code 0000 with the message "connector alive" and the
	 * connector_version from Constant.getVersion.
	 */
	public void aliveCheck(){
		JSONObject param = new JSONObject();
		try {
			param.put("connector_version",Constant.getVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.renderApiResult("0000", "connector alive", param);
		return;
	}
}
