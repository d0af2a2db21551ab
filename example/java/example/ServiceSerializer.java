/*
 * Renders one service or a page of them as JSON, after loading each service's associations such as
 * its routing codes.
 */
package example;

import com.jfinal.plugin.activerecord.Page;

import model.Service;
import view.JsonSerializer;

public class ServiceSerializer extends JsonSerializer<Service> {

	public ServiceSerializer(Service model) {
		super(model);
	}

	public ServiceSerializer(Page<Service> models) {
		super(models);
	}

	protected void loadAssociations(Service service, Boolean isFirst) {
		service.readAssociationValue();
	}
}
