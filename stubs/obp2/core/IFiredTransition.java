/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.core;

import java.util.Collection;

/**
 * The result of firing an action from a configuration.
 */
public interface IFiredTransition<C, A, P> {

	/**
	 * The configurations reached.
	 */
	Collection<C> getTargets();

	/**
	 * The i-th configuration reached.
	 */
	C getTarget(int i);

	/**
	 * The action fired.
	 */
	A getAction();

	/**
	 * The data the step carries besides its action, or null.
	 */
	P getPayload();
}
