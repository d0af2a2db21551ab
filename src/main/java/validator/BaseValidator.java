/*
 * Shared base for the request validators, adding a parameter check chosen by a type constant, a
 * check that rejects forbidden parameters, and JSON error rendering. Errors are kept as controller
 * attributes: "validateError" for missing or malformed values and "1003" for forbidden ones.
 * handleError looks for "1003" first, so a forbidden-parameter error is the one reported when both
 * are present.
 */
package validator;

import com.jfinal.core.Controller;
import com.jfinal.validate.Validator;

import common.ReturnCode;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import render.ApiErrorRender;

public abstract class  BaseValidator extends Validator {


    public final static int TYPE_PARAMETER = 0;
    public final static int TYPE_URL = 1;




    /**
     * A type other than the two constants adds no check; for example, (TYPE_URL, "url") reports
     * "url is not valid URL" under validateError.
     */
    protected void validateValue(final int type, final String name) {

        if (type == TYPE_PARAMETER) {
            validateRequired(name, "validateError", "missing required parameter: "+name);
        } else if (type == TYPE_URL){
            validateUrl(name, "validateError", name+" is not valid URL");
        }

    }


    /**
     * Stops at the first listed parameter with a non-empty value. For example, with ["type",
     * "id"], an empty type and id=5, one error names id; an empty string counts as absent.
     */
    protected void blockParameter(ArrayList<String> blockedParameter) {

        for (int i = 0; i< blockedParameter.size(); i++) {

            String blockString = controller.getPara(blockedParameter.get(i));
            if (blockString != null && blockString.length() > 0) {
                addError("1003", ReturnCode.map.get("1003")+": "+blockedParameter.get(i));
                return;
            }
        }
    }


    /**
     * Otherwise it renders ret_code "2001" with the validateError message through ApiErrorRender
     * with 200. Any exception, such as neither attribute being set, falls back to a fixed JSON
     * string with ret_code 9999.
     */
    protected void handleError(Controller controller) {
        try {
            JSONObject result = new JSONObject();
            if (controller.getAttr("1003") != null) {
                illegalParameterError(controller.getAttr("1003").toString());
            } else {
                result.put("ret_code", "2001");
                result.put("ret_msg", controller.getAttr("validateError").toString());
                controller.render(new ApiErrorRender(200, result));
            }
        } catch (Exception e) {
            controller.renderJson("{\"ret_code\":9999, \"ret_msg\": \"system error\"}");
        }
    }


    /**
     * Render illegal parameter error with a message
     * @param errorMessage
     * @throws JSONException
     */
    protected void illegalParameterError(String errorMessage) throws JSONException {
        // The message goes into ret_msg as given, so handleError passes the stored "text:
        // parameter" string.
        JSONObject result = new JSONObject();
        result.put("ret_code", "1003");
        result.put("ret_msg", errorMessage);
        controller.render(new ApiErrorRender(200, result));
    }


    protected void validatedNestedResource(String body, Validator childValidator) {

    }



}
