/*
 * Builds routes by scanning classes for the API annotation and mapping each annotated Controller
 * subclass to the annotation's path, also recording that path in RestKit.paths.
 */
package router;

import com.jfinal.config.Routes;
import com.jfinal.core.Controller;

import rest.API;
import rest.ClassScanner;
import rest.RestKit;

public class APIRouter extends Routes {

    /**
     * Routes every controller annotated with API to its path.
     */
    @SuppressWarnings("unchecked")
    public void config() {
        for (Class<?> clazz : ClassScanner.scan("")) {
            API api = clazz.getAnnotation(API.class);
            // Annotated classes that are not Controllers are skipped.
            if (api != null && Controller.class.isAssignableFrom(clazz)) {
                add(api.value(), (Class<? extends Controller>) clazz);
                RestKit.paths.add(api.value());
            }
        }
    }
}
