package model;

/**
 * A service of the example connector, with its routing codes; its name is unique.
 */
public class Service extends BaseModel<Service> {
	public static final Service dao = new Service();

	protected void initAssociationMap() {
		map.put("service_routing_codes", ServiceRoutingCode.class);
		setUniqueRelate("name");
	}

	public String getLinkName() {
		return "service_id";
	}
}
