/*
 * Validates action setting requests: a POST must carry success_message and failure_message, each
 * failure reported under validateError. Requests with other methods are not checked.
 */
package validator;

import com.jfinal.core.Controller;

public class ActionSettingValidator extends BaseValidator {

    protected void validate(Controller controller) {
        String method = controller.getRequest().getMethod().toLowerCase();
        System.out.println("call service validator"+controller.getClass()+", method="+method);

        if (method.equals("post")) {
            System.out.println("enter validation, method: "+method);
            validateRequired("success_message", "validateError", "missing required parameter: success_message");

            validateRequired("failure_message", "validateError", "missing required parameter: failure_message");

        } else if (method.equals("patch")) {



        }
    }
}
