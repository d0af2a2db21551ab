/*
 * REST controller for services. Each action maps onto a Service model call and renders through
 * ServiceSerializer or an error code. find renders 2001 for an unknown id, so callers just return
 * on null. Model errors in create and update become 422 replies with the exception's code.
 */
package example;

import com.jfinal.aop.Before;
import com.jfinal.plugin.activerecord.Page;

import controller.ApiController;
import exception.ErrorCodedException;
import model.Service;

import org.json.JSONObject;

import rest.API;
import validator.ServiceValidator;

@API("/services")
@Before(ServiceValidator.class)
public class ServiceController extends ApiController {

	protected void list() throws Exception {
		Service query = new Service();
		if (getRequest().getQueryString() != null) {
			// A query string such as name=crud&page=1&count=1 goes to the model's where filter.
			query.where(getRequest().getQueryString());
		}
		// paginate takes the select clause and the rest apart, so the "select *" prefix is cut off
		// the generated SQL.
		String sqlExceptSelect = query.gerCurrentSQL().substring("select *".length());
		Page<Service> page = Service.dao.paginate(getCurrentPage(), getItemCountPerPage(), "select *", sqlExceptSelect);
		renderApiResult("0000", new ServiceSerializer(page).getJson());
	}

	protected void show(String id) throws Exception {
		Service service = find(id);
		if (service != null) {
			renderApiResult("0000", new ServiceSerializer(service).getJson());
		}
	}

	protected void create(JSONObject body) throws Exception {
		Service service = new Service();
		try {
			service.create(body);
		} catch (ErrorCodedException e) {
			renderApiResult(e.returnCode, 422, e.getMessage());
			return;
		}
		// The new row is re-read through show, so the reply matches a GET, routing codes included.
		show(service.get("id").toString());
	}

	protected void update(String id, JSONObject body) throws Exception {
		Service service = find(id);
		if (service == null) {
			return;
		}
		try {
			service.update(body);
		} catch (ErrorCodedException e) {
			renderApiResult(e.returnCode, 422, e.getMessage());
			return;
		}
		show(id);
	}

	protected void destroy(String id) throws Exception {
		Service service = find(id);
		// Success is rendered only when the delete succeeded.
		if (service != null && service.deleteWithAssociation()) {
			renderApiSuccess();
		}
	}

	private Service find(String id) {
		Service service = Service.dao.findById(id);
		if (service == null) {
			renderApiResultWithAdditonal("2001", "(services , id = " + id + ")");
		}
		return service;
	}
}
