/*
 * Checks every request, whatever its method: user_id, password and type must be present and url
 * must be a valid URL.
 */
package validator;

import com.jfinal.core.Controller;

public class ServiceConnectionValidator extends BaseValidator  {

    protected void validate(Controller controller) {
     
        validateValue(TYPE_PARAMETER, "user_id");

        validateValue(TYPE_URL, "url");

        validateValue(TYPE_PARAMETER, "password");

        validateValue(TYPE_PARAMETER, "type");

    }
}
