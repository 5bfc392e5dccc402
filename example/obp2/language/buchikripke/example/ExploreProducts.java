/*
 * Does a model-checking host's part: builds a small Kripke runtime and Büchi automaton, joins
 * them in a KripkeBuchiLanguageModule, and explores each product breadth-first, printing every
 * reachable product state with its steps.
 */
package obp2.language.buchikripke.example;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.language.buchikripke.runtime.KRIPKE2TBA_TBA_ProductSemantics;
import obp2.language.buchikripke.runtime.KripkeBuchiConfiguration;
import obp2.language.buchikripke.runtime.KripkeBuchiLanguageModule;
import obp2.language.buchikripke.runtime.SE_KRIPKE_TBA_ProductSemantics;
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.LanguageModule;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel;
import properties.BuchiAutomata.BuchiAutomataModel.And;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.BuchiAutomata.BuchiAutomataModel.Not;
import properties.BuchiAutomata.BuchiAutomataModel.Proposition;
import properties.BuchiAutomata.BuchiAutomataModel.State;
import properties.BuchiAutomata.BuchiAutomataModel.True;

/**
 * Explores the KRIPKE2TBA product and the SE product without and with the deadlock proposition.
 */
public class ExploreProducts {

	/** A Kripke state, known by its name. */
	record KripkeState(String name) implements IConfiguration {
		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The Kripke runtime: each edge is source, action, target, and a target of "-" marks a blocked
	 * transition, so s2 can only stutter. p holds in s1, q in s2.
	 */
	static class Kripke implements ITransitionRelation<IConfiguration, Object, Object>, IAtomicPropositionsEvaluator {
		static final String[][] EDGES = { { "s0", "a", "s1" }, { "s0", "b", "s2" }, { "s1", "c", "s0" },
				{ "s1", "d", "-" }, { "s2", "e", "-" } };

		@Override
		public Set<IConfiguration> initialConfigurations() {
			return Set.of(new KripkeState("s0"));
		}

		@Override
		public Collection<Object> fireableTransitionsFrom(IConfiguration source) {
			List<Object> edges = new ArrayList<>();
			for (String[] edge : EDGES)
				if (edge[0].equals(((KripkeState) source).name()))
					edges.add(edge);
			return edges;
		}

		@Override
		public IFiredTransition<IConfiguration, Object, Object> fireOneTransition(IConfiguration source, Object action) {
			String[] edge = (String[]) action;
			return edge[2].equals("-") ? null : new FiredTransition<>(source, new KripkeState(edge[2]), edge[1]);
		}

		@Override
		public boolean hasBlockingTransitions() {
			return true;
		}

		@Override
		public boolean[] getAtomicPropositionValuations(IConfiguration target) {
			String name = ((KripkeState) target).name();
			return new boolean[] { name.equals("s1"), name.equals("s2") };
		}
	}

	/**
	 * q0 goes to q1 on p and not q, else on not p stays; with readsDeadlock it also goes to qd, at
	 * the first priority, when the deadlock proposition holds.
	 */
	static LanguageModule buchi(boolean readsDeadlock) {
		BuchiAutomataModel automaton = new BuchiAutomataModel();
		State q0 = automaton.addState("q0", true);
		State q1 = automaton.addState("q1", false);
		automaton.addTransition(q0, q1, 1, new And(new Proposition("p"), new Not(new Proposition("q"))));
		if (readsDeadlock) {
			State qd = automaton.addState("qd", false);
			automaton.addTransition(q0, qd, 1, new Proposition("deadlock"));
			automaton.addTransition(qd, qd, 1, new True());
		}
		automaton.addTransition(q0, q0, 2, new Not(new Proposition("p")));
		automaton.addTransition(q1, q0, 1, new True());
		return new LanguageModule(automaton, null);
	}

	public static void main(String[] args) {
		Kripke kripke = new Kripke();
		LanguageModule kripkeModule = new LanguageModule(kripke, kripke);
		KripkeBuchiLanguageModule module = new KripkeBuchiLanguageModule(kripkeModule, buchi(false),
				List.of("p", "q"));
		KripkeBuchiLanguageModule deadlockModule = new KripkeBuchiLanguageModule(kripkeModule, buchi(true),
				List.of("deadlock", "p", "q"));
		explore("KRIPKE2TBA_TBA_ProductSemantics", new KRIPKE2TBA_TBA_ProductSemantics(module));
		explore("SE_KRIPKE_TBA_ProductSemantics, no deadlock proposition",
				new SE_KRIPKE_TBA_ProductSemantics(module, false));
		explore("SE_KRIPKE_TBA_ProductSemantics, deadlock proposition",
				new SE_KRIPKE_TBA_ProductSemantics(deadlockModule, true));
	}

	/**
	 * Prints each reachable product state, then its steps as the Kripke action and the target.
	 */
	static void explore(String title,
			ITransitionRelation<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> product) {
		System.out.println("== " + title);
		Set<KripkeBuchiConfiguration> seen = new LinkedHashSet<>(product.initialConfigurations());
		Deque<KripkeBuchiConfiguration> queue = new ArrayDeque<>(seen);
		int transitions = 0;
		while (!queue.isEmpty()) {
			KripkeBuchiConfiguration state = queue.poll();
			System.out.println(state);
			for (Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition> step : product
					.fireableTransitionsFrom(state)) {
				KripkeBuchiConfiguration target = product.fireOneTransition(state, step).getTarget(0);
				System.out.println("  -" + step.a.getAction() + "-> " + target);
				transitions++;
				if (seen.add(target))
					queue.add(target);
			}
		}
		System.out.println(seen.size() + " states, " + transitions + " transitions");
	}
}
