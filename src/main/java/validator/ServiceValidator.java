/*
 * Validates service requests by HTTP method. A POST is rejected if it carries a non-empty id, must
 * carry type, and gets further required fields chosen by the type's value. A PATCH is rejected if
 * it carries a non-empty type or id.
 */
package validator;

import com.jfinal.core.Controller;

import java.util.ArrayList;

public class ServiceValidator extends BaseValidator {

    protected void validate(Controller controller) {
        String method = controller.getRequest().getMethod().toLowerCase();
        System.out.println("call service validator"+controller.getClass()+", method="+method);

        if (method.equals("post")) {

            ArrayList<String> blockedParameter = new ArrayList<String>();
            blockedParameter.add("id");
            blockParameter(blockedParameter);

            validateValue(TYPE_PARAMETER, "type");

            String type = controller.getPara("type");

            // a missing type is already reported by the required check above
            if (type != null) {
                // The comparison ignores case. For example, type=tableau requires verify_url as a
                // URL plus api_user_id and api_user_password, while a type not listed here adds
                // nothing.
                if (type.equalsIgnoreCase("MobileIron") || type.equalsIgnoreCase("Tableau")) {
                    validateValue(TYPE_URL, "verify_url");
                    validateValue(TYPE_PARAMETER, "api_user_id");
                    validateValue(TYPE_PARAMETER, "api_user_password");
                } else if (type.equalsIgnoreCase("Emma")) {
                    validateValue(TYPE_PARAMETER, "external_service_id");
                }
            }

       } else if (method.equals("patch")) {

            ArrayList<String> blockedParameter = new ArrayList<String>();
            blockedParameter.add("type");
            blockedParameter.add("id");
            blockParameter(blockedParameter);

       }
    }
}
