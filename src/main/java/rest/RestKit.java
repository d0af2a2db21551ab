package rest;

import com.jfinal.config.Handlers;
import com.jfinal.handler.Handler;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestKit {
	/**
	 * Paths of the controllers annotated with API, added by router.APIRouter.
	 */
	public static final List<String> paths = new ArrayList<String>();

	/**
	 * Adds the handler that hands the path segments below an API path to its controller as url
	 * paras, so /things/5/parts gives getPara(0) "5" and getPara(1) "parts".
	 */
	public static void buildHandler(Handlers me) {
		me.add(new Handler() {
			public void handle(String target, HttpServletRequest request, HttpServletResponse response, boolean[] isHandled) {
				for (String path : paths) {
					if (target.startsWith(path + "/")) {
						target = path + "/" + target.substring(path.length() + 1).replace('/', '-');
						break;
					}
				}
				nextHandler.handle(target, request, response, isHandled);
			}
		});
	}
}
