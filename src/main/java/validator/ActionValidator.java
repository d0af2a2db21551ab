/*
 * Validates action requests: a POST must carry type, description, display_name and denied_message.
 * Requests with other methods get no checks.
 */
package validator;

import com.jfinal.core.Controller;

public class ActionValidator extends BaseValidator {

    protected void validate(Controller controller) {
        String method = controller.getRequest().getMethod().toLowerCase();
        System.out.println("call service validator"+controller.getClass()+", method="+method);

        if (method.equals("post")) {
            System.out.println("enter validation, method: "+method);

            validateRequired("type", "validateError", "missing required parameter: type");

            validateRequired("description", "validateError", "missing required parameter: description");

            validateRequired("display_name", "validateError", "missing required parameter: display_name");

            // With TYPE_PARAMETER this is the same required check, with the message "missing
            // required parameter: denied_message".
            validateValue(TYPE_PARAMETER, "denied_message");

        } else if (method.equals("patch")) {



        }
    }
}
