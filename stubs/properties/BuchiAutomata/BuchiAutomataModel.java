/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package properties.BuchiAutomata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obp2.core.IBuchiConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.ITransitionRelation;

/**
 * A Büchi automaton: named states, some of them initial, linked by guarded transitions.
 */
public class BuchiAutomataModel implements ITransitionRelation<IBuchiConfiguration, BuchiAutomataModel.GuardedTransition, Void> {

	/**
	 * A guard: a boolean expression over atomic-proposition names.
	 */
	public interface Guard {
	}

	/** Holds always. */
	public record True() implements Guard {
	}

	/** Holds when the named atomic proposition does. */
	public record Proposition(String name) implements Guard {
	}

	/** Negation. */
	public record Not(Guard operand) implements Guard {
	}

	/** Conjunction. */
	public record And(Guard left, Guard right) implements Guard {
	}

	/** Disjunction. */
	public record Or(Guard left, Guard right) implements Guard {
	}

	/**
	 * A state of the automaton, with its outgoing transitions in the order they were added.
	 */
	public static class State implements IBuchiConfiguration {
		final String name;
		final List<GuardedTransition> outgoing = new ArrayList<>();

		State(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * An edge to a target state, taken when its guard holds.
	 */
	public static class GuardedTransition {
		final State target;
		final int priority;
		final Guard guard;

		GuardedTransition(State target, int priority, Guard guard) {
			this.target = target;
			this.priority = priority;
			this.guard = guard;
		}

		public int getPriority() {
			return priority;
		}

		public Guard getGuard() {
			return guard;
		}
	}

	final Set<IBuchiConfiguration> initialStates = new LinkedHashSet<>();

	/**
	 * Adds a state, initial or not.
	 */
	public State addState(String name, boolean initial) {
		State state = new State(name);
		if (initial)
			initialStates.add(state);
		return state;
	}

	/**
	 * Adds a transition after those already leaving source.
	 */
	public void addTransition(State source, State target, int priority, Guard guard) {
		source.outgoing.add(new GuardedTransition(target, priority, guard));
	}

	@Override
	public Set<IBuchiConfiguration> initialConfigurations() {
		return initialStates;
	}

	@Override
	public Collection<GuardedTransition> fireableTransitionsFrom(IBuchiConfiguration source) {
		return ((State) source).outgoing;
	}

	@Override
	public IFiredTransition<IBuchiConfiguration, GuardedTransition, Void> fireOneTransition(IBuchiConfiguration source,
			GuardedTransition transition) {
		return new FiredTransition<>(source, transition.target, transition);
	}
}
