/*
 * Validates action command requests: a POST must carry action_id and command. Requests with any
 * other method pass with only the debug print.
 */
package validator;

import com.jfinal.core.Controller;

public class ActionCommandValidator extends BaseValidator {

    protected void validate(Controller controller) {
        // Lowercased so that "POST" and "post" compare equal.
        String method = controller.getRequest().getMethod().toLowerCase();
        System.out.println("call service validator"+controller.getClass()+", method="+method);

        if (method.equals("post")) {
            System.out.println("enter validation, method: "+method);
            validateRequired("action_id", "validateError", "missing required parameter: action_id");

            validateRequired("command", "validateError", "missing required parameter: command");

        }
    }
}
