// Stand-in for Overlay Weaver's ow.routing.RoutingServiceConfiguration, which no registry serves:
// the routing style (recorded; routes are resolved the same way) and the routing time-out.
package ow.routing;

public class RoutingServiceConfiguration {
	private String routingStyle = "Iterative";
	private int routingTimeout = 10000;

	public String getRoutingStyle() {
		return routingStyle;
	}

	public void setRoutingStyle(String style) {
		routingStyle = style;
	}

	public int getRoutingTimeout() {
		return routingTimeout;
	}

	public void setRoutingTimeout(int timeout) {
		routingTimeout = timeout;
	}
}
