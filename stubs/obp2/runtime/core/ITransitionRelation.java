/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.runtime.core;

import java.util.Collection;
import java.util.Set;

import obp2.core.IFiredTransition;

/**
 * The steps of a model: its initial configurations, and the actions that can be fired from a
 * configuration.
 */
public interface ITransitionRelation<C, A, P> {

	Set<C> initialConfigurations();

	Collection<A> fireableTransitionsFrom(C source);

	/**
	 * Fires the action from source; a runtime with blocking transitions gives null when the action
	 * is blocked.
	 */
	IFiredTransition<C, A, P> fireOneTransition(C source, A action);

	/**
	 * Whether fireOneTransition may give null for a blocked action.
	 */
	default boolean hasBlockingTransitions() {
		return false;
	}
}
