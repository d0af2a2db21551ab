/*
 * Routing-code model whose table name, service_routing_codes, follows BaseModel's naming
 * convention.
 */
package model;

public class ServiceRoutingCode extends BaseModel<ServiceRoutingCode> {
}
