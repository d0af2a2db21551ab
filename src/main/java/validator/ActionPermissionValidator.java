/*
 * Validates action permission requests: a POST must carry action_id, type and external_user_id,
 * each failure reported under the validateError key.
 */
package validator;

import com.jfinal.core.Controller;

public class ActionPermissionValidator extends BaseValidator {

    protected void validate(Controller controller) {
        String method = controller.getRequest().getMethod().toLowerCase();
        System.out.println("call service validator"+controller.getClass()+", method="+method);

        // GET, PATCH or any other method adds no checks.
        if (method.equals("post")) {
            System.out.println("enter validation, method: "+method);
            validateRequired("action_id", "validateError", "missing required parameter: action_id");

            validateRequired("type", "validateError", "missing required parameter: type");

            validateRequired("external_user_id", "validateError", "missing required parameter: external_user_id");

        }
    }
}
