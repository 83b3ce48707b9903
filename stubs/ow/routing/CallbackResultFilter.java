// Stand-in for Overlay Weaver's ow.routing.CallbackResultFilter (releases before 0.10), which no
// registry serves: a filter sent along with a routed request and applied to the root's values.
package ow.routing;

import java.io.Serializable;
import java.util.Set;

public interface CallbackResultFilter extends Serializable {
	Serializable filter(Serializable value);

	Set filter(Set values);
}
