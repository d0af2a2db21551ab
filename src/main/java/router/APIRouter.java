package router;

import com.jfinal.config.Routes;

public class APIRouter extends Routes {

    public void config() {
    }
}
