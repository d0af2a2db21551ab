/*
 * Validates service routing code requests: a POST must carry display_name, description and
 * return_code, each failure reported under the validateError key. Requests with other methods pass
 * with only the debug print.
 */
package validator;

import com.jfinal.core.Controller;

public class ServiceRoutingCodeValidator extends BaseValidator {

    protected void validate(Controller controller) {
        String method = controller.getRequest().getMethod().toLowerCase();
        System.out.println("call service validator"+controller.getClass()+", method="+method);

        if (method.equals("post")) {
            System.out.println("enter validation, method: "+method);
            validateRequired("display_name", "validateError", "missing required parameter: display_name");

            validateRequired("description", "validateError", "missing required parameter: description");

            validateRequired("return_code", "validateError", "missing required parameter: return_code");

        } else if (method.equals("patch")) {



        }
    }
}
