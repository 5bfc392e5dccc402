/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.core.defaults;

import java.util.Collections;
import java.util.List;

import obp2.core.IFiredTransition;

/**
 * A fired transition with a single target.
 */
public class FiredTransition<C, A, P> implements IFiredTransition<C, A, P> {
	final List<C> targets;
	final A action;
	final P payload;

	public FiredTransition(C source, C target, A action) {
		this(source, target, action, null);
	}

	public FiredTransition(C source, C target, A action, P payload) {
		this.targets = Collections.singletonList(target);
		this.action = action;
		this.payload = payload;
	}

	@Override
	public List<C> getTargets() {
		return targets;
	}

	@Override
	public C getTarget(int i) {
		return targets.get(i);
	}

	@Override
	public A getAction() {
		return action;
	}

	@Override
	public P getPayload() {
		return payload;
	}
}
