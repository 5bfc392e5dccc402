/*
 * Tests of both product semantics, joined as a host joins them: a KripkeBuchiLanguageModule over a
 * small Kripke runtime written here and a BuchiAutomataModel.
 */
package obp2.language.buchikripke.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.LanguageModule;
import plug.utils.Pair;
import properties.BuchiAutomata.BuchiAutomataModel;
import properties.BuchiAutomata.BuchiAutomataModel.And;
import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;
import properties.BuchiAutomata.BuchiAutomataModel.Not;
import properties.BuchiAutomata.BuchiAutomataModel.Or;
import properties.BuchiAutomata.BuchiAutomataModel.Proposition;
import properties.BuchiAutomata.BuchiAutomataModel.State;
import properties.BuchiAutomata.BuchiAutomataModel.True;

/**
 * Checks both product semantics over a KripkeBuchiLanguageModule that joins a Kripke runtime,
 * whose edges are set per test, with a BuchiAutomataModel. The helpers `at`, `steps` and `explore`
 * drive any product: `at` builds a product state from a Kripke name, `steps` lists one state's
 * steps, and `explore` gathers every state reachable breadth-first. Results are compared as
 * strings, so the tests rest on the "(kripke, buchi)" form of KripkeBuchiConfiguration.toString.
 * The valuation test reads the shared APValuationEvaluator field right after a call to
 * fireableTransitionsFrom, so it depends on the valuation that call leaves behind.
 */
public class ProductSemanticsTest {

	/**
	 * Each edge is an action and a target, a null target being blocked; p holds in the states whose
	 * name holds a p, q likewise.
	 */
	static class Kripke implements ITransitionRelation<IConfiguration, Object, Object>, IAtomicPropositionsEvaluator {
		/**
		 * A record, so two S with the same name are equal and product states holding them merge;
		 * the name is also the key that the edge lookup and the valuation read.
		 */
		record S(String name) implements IConfiguration {
			@Override
			public String toString() {
				return name;
			}
		}

		/**
		 * Not final, because tests replace it. The insertion order decides the order in which the
		 * KRIPKE2TBA start step reaches the initial states.
		 */
		Set<IConfiguration> initial = new LinkedHashSet<>(List.of(new S("s0")));
		/**
		 * Keyed by source name, each entry being {action, target}; a source with no entry has no
		 * steps at all.
		 */
		final Map<String, List<String[]>> edges = new HashMap<>();
		/**
		 * The answer of hasBlockingTransitions; a test sets it false to see a null target
		 * rejected.
		 */
		boolean blocking = true;
		/**
		 * One "action payload" entry per call of the four-argument valuation, so a test can see
		 * which step was evaluated.
		 */
		final List<String> stepsEvaluated = new ArrayList<>();

		/**
		 * Edges keep their insertion order; a null target makes the edge blocked, and returning
		 * this lets edges be chained.
		 */
		Kripke edge(String source, String action, String target) {
			edges.computeIfAbsent(source, k -> new ArrayList<>()).add(new String[] { action, target });
			return this;
		}

		public Set<IConfiguration> initialConfigurations() {
			return initial;
		}

		public Collection<Object> fireableTransitionsFrom(IConfiguration source) {
			// A copy, so a caller changing the returned list leaves the edges map as it is.
			return new ArrayList<>(edges.getOrDefault(source.toString(), List.of()));
		}

		public IFiredTransition<IConfiguration, Object, Object> fireOneTransition(IConfiguration source, Object action) {
			String[] edge = (String[]) action;
			// The payload is the action with "payload-" before it, so action "a" carries
			// "payload-a".
			return edge[1] == null ? null : new FiredTransition<>(source, new S(edge[1]), edge[0], "payload-" + edge[0]);
		}

		public boolean hasBlockingTransitions() {
			return blocking;
		}

		public boolean[] getAtomicPropositionValuations(IConfiguration target) {
			// Entry 0 is p and entry 1 is q: "spq" gives {true, true}, while "s0" and "s" give
			// {false, false}.
			return new boolean[] { target.toString().contains("p"), target.toString().contains("q") };
		}

		public boolean[] getAtomicPropositionValuations(IConfiguration source, Object action, Object payload,
				IConfiguration target) {
			stepsEvaluated.add(action + " " + payload);
			return getAtomicPropositionValuations(target);
		}
	}

	/**
	 * The runtime serves as both the transition relation and the evaluator; the Büchi side has no
	 * evaluator, and the propositions name the valuation entries in order.
	 */
	static KripkeBuchiLanguageModule module(Kripke kripke, BuchiAutomataModel buchi, String... propositions) {
		return new KripkeBuchiLanguageModule(new LanguageModule(kripke, kripke), new LanguageModule(buchi, null),
				List.of(propositions));
	}

	/** An automaton whose initial q0 stays on true. */
	static BuchiAutomataModel loop() {
		BuchiAutomataModel buchi = new BuchiAutomataModel();
		State q0 = buchi.addState("q0", true);
		// A True guard, so the Büchi side pairs each Kripke step with q0 exactly once and never
		// restricts it.
		buchi.addTransition(q0, q0, 1, new True());
		return buchi;
	}

	static List<ITransitionRelation<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void>> both(
			KripkeBuchiLanguageModule module) {
		// Both semantics share this module and so its single APValuationEvaluator; the SE one is
		// built without the deadlock proposition.
		return List.of(new KRIPKE2TBA_TBA_ProductSemantics(module), new SE_KRIPKE_TBA_ProductSemantics(module, false));
	}

	/** The product state of the given Kripke state and the first initial Büchi state. */
	static KripkeBuchiConfiguration at(
			ITransitionRelation<KripkeBuchiConfiguration, ?, ?> product, String kripke) {
		// Works on a copy so the initial state object is left unchanged; replacing the Kripke part
		// also turns the KRIPKE2TBA start state, whose Kripke part is null, into an ordinary one.
		KripkeBuchiConfiguration state = product.initialConfigurations().iterator().next().createCopy();
		state.kripke = new Kripke.S(kripke);
		return state;
	}

	/** Each step from state as its Kripke action and the product target. */
	static List<String> steps(
			ITransitionRelation<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> product,
			KripkeBuchiConfiguration state) {
		List<String> steps = new ArrayList<>();
		// Each step is a Pair whose a is the Kripke fired transition; the tests expect its action
		// to print "null" for the KRIPKE2TBA start step and "stutter" for a stutter step.
		for (Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition> step : product
				.fireableTransitionsFrom(state))
			steps.add(step.a.getAction() + "->" + product.fireOneTransition(state, step).getTarget(0));
		return steps;
	}

	/** The product states reached breadth-first from the initial ones. */
	static Set<String> explore(
			ITransitionRelation<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> product) {
		// Duplicates are merged through KripkeBuchiConfiguration.equals, and every initial state
		// enters the queue once.
		Set<KripkeBuchiConfiguration> seen = new LinkedHashSet<>(product.initialConfigurations());
		Deque<KripkeBuchiConfiguration> queue = new ArrayDeque<>(seen);
		while (!queue.isEmpty()) {
			KripkeBuchiConfiguration state = queue.poll();
			for (var step : product.fireableTransitionsFrom(state)) {
				// Each product step is read as having a single target.
				KripkeBuchiConfiguration target = product.fireOneTransition(state, step).getTarget(0);
				if (seen.add(target))
					queue.add(target);
			}
		}
		// Converted to strings; the Set.of they are compared with ignores order.
		Set<String> names = new LinkedHashSet<>();
		seen.forEach(state -> names.add(state.toString()));
		return names;
	}

	/**
	 * s0 goes to sp, which goes to sq, which can only stutter; q0 goes to q1 on p; with the
	 * deadlock proposition, q1 goes to qd on it.
	 */
	static KripkeBuchiLanguageModule jobModule(boolean deadlock) {
		// s0 has a blocked x edge and steps to sp on a; sp steps to sq on b; sq has no edges, so
		// it can only stutter.
		Kripke kripke = new Kripke().edge("s0", "a", "sp").edge("s0", "x", null).edge("sp", "b", "sq");
		BuchiAutomataModel buchi = new BuchiAutomataModel();
		State q0 = buchi.addState("q0", true), q1 = buchi.addState("q1", false), qd = buchi.addState("qd", false);
		buchi.addTransition(q0, q1, 1, new Proposition("p"));
		buchi.addTransition(q0, q0, 2, new True());
		buchi.addTransition(qd, qd, 1, new True());
		// Added before q1's True self-loop and at priority 1, so when deadlock holds it wins over
		// that loop at priority 2.
		if (deadlock)
			buchi.addTransition(q1, qd, 1, new Proposition("deadlock"));
		buchi.addTransition(q1, q1, 2, new True());
		// With the deadlock proposition, its name comes first in the valuation.
		return deadlock ? module(kripke, buchi, "deadlock", "p", "q") : module(kripke, buchi, "p", "q");
	}

	@Test
	public void kripke2tbaExploration() {
		// From (null, q0) the start step reaches (s0, q0), where p is false and only q0's
		// priority-2 loop holds. Step a reaches sp, where p holds, so the priority-1 move to q1 is
		// kept and the loop is dropped. Step b reaches (sq, q1), which then stutters in place.
		assertEquals(Set.of("(null, q0)", "(s0, q0)", "(sp, q1)", "(sq, q1)"),
				explore(new KRIPKE2TBA_TBA_ProductSemantics(jobModule(false))));
	}

	@Test
	public void seExplorationWithoutDeadlockProposition() {
		assertEquals(Set.of("(s0, q0)", "(sp, q1)", "(sq, q1)"),
				explore(new SE_KRIPKE_TBA_ProductSemantics(jobModule(false), false)));
	}

	@Test
	public void seExplorationWithDeadlockProposition() {
		// Reaching sq on b, deadlock is false and q1 stays; the stutter step from (sq, q1) sees
		// deadlock true and moves to qd, whose True loop then keeps (sq, qd).
		assertEquals(Set.of("(s0, q0)", "(sp, q1)", "(sq, q1)", "(sq, qd)"),
				explore(new SE_KRIPKE_TBA_ProductSemantics(jobModule(true), true)));
	}

	@Test
	public void kripke2tbaStartsWithoutKripkePartIntoEveryKripkeInitial() {
		Kripke kripke = new Kripke().edge("s0", "a", "s1");
		kripke.initial = new LinkedHashSet<>(List.of(new Kripke.S("s0"), new Kripke.S("s1")));
		KRIPKE2TBA_TBA_ProductSemantics product = new KRIPKE2TBA_TBA_ProductSemantics(module(kripke, loop(), "p", "q"));
		KripkeBuchiConfiguration start = product.initialConfigurations().iterator().next();
		assertEquals("[(null, q0)]", product.initialConfigurations().toString());
		// The start step has a null action and leads once to each Kripke initial state, in the
		// set's order.
		assertEquals(List.of("null->(s0, q0)", "null->(s1, q0)"), steps(product, start));
	}

	@Test
	public void blockedTransitionsAreDroppedAndStuckStatesStutter() {
		Kripke kripke = new Kripke().edge("s0", "x", null).edge("s0", "a", "s1").edge("sb", "x", null);
		for (var product : both(module(kripke, loop(), "p", "q"))) {
			// The blocked x edge is dropped, leaving only a.
			assertEquals(List.of("a->(s1, q0)"), steps(product, at(product, "s0")));
			// sb has only a blocked edge and sn has no edge at all; both are expected to yield a
			// single stutter step.
			assertEquals(List.of("stutter->(sb, q0)"), steps(product, at(product, "sb")));
			assertEquals(List.of("stutter->(sn, q0)"), steps(product, at(product, "sn")));
		}
	}

	@Test
	public void seRuntimeWithoutBlockingThatGivesNoTargetFails() {
		Kripke kripke = new Kripke().edge("s0", "x", null);
		kripke.blocking = false;
		SE_KRIPKE_TBA_ProductSemantics product = new SE_KRIPKE_TBA_ProductSemantics(module(kripke, loop(), "p", "q"), false);
		// With blocking off, the null from fireOneTransition is expected to make SE fail with a
		// RuntimeException.
		assertThrows(RuntimeException.class, () -> product.fireableTransitionsFrom(at(product, "s0")));
	}

	@Test
	public void onlyTheFirstEnabledPriorityIsKept() {
		Kripke kripke = new Kripke().edge("s0", "a", "sp").edge("s0", "b", "spq").edge("s0", "c", "s");
		BuchiAutomataModel buchi = new BuchiAutomataModel();
		State q0 = buchi.addState("q0", true);
		buchi.addTransition(q0, buchi.addState("qa", false), 1, new Proposition("p"));
		buchi.addTransition(q0, buchi.addState("qb", false), 1, new Proposition("q"));
		buchi.addTransition(q0, buchi.addState("qc", false), 2, new True());
		// The valuations are sp {p}, spq {p, q} and s none. From sp only qa is enabled; from spq
		// both priority-1 moves are kept; from s no priority-1 guard holds, so qc at priority 2 is
		// used.
		for (var product : both(module(kripke, buchi, "p", "q")))
			assertEquals(List.of("a->(sp, qa)", "b->(spq, qa)", "b->(spq, qb)", "c->(s, qc)"),
					steps(product, at(product, "s0")));
	}

	@Test
	public void seStartsFromTheProductOfInitialSetsWithEqualPairsMerged() {
		Kripke kripke = new Kripke();
		// An identity set, so two distinct S("s0") objects stay in it. The 3 × 2 = 6 pairs are
		// expected to merge by equals into 4.
		kripke.initial = Collections.newSetFromMap(new IdentityHashMap<>());
		kripke.initial.addAll(List.of(new Kripke.S("s0"), new Kripke.S("s0"), new Kripke.S("s1")));
		BuchiAutomataModel buchi = loop();
		buchi.addState("q1", true);
		Set<KripkeBuchiConfiguration> initial = new SE_KRIPKE_TBA_ProductSemantics(module(kripke, buchi, "p", "q"), false)
				.initialConfigurations();
		assertEquals(4, initial.size());
		assertEquals(Set.of("(s0, q0)", "(s0, q1)", "(s1, q0)", "(s1, q1)"), new HashSet<>(initial.stream().map(Object::toString).toList()));
	}

	@Test
	public void seValuationsCarryTheDeadlockPropositionAndTheStep() {
		Kripke kripke = new Kripke().edge("s0", "a", "sp");
		KripkeBuchiLanguageModule module = module(kripke, loop(), "deadlock", "p", "q");
		SE_KRIPKE_TBA_ProductSemantics product = new SE_KRIPKE_TBA_ProductSemantics(module, true);

		// The step to sp gives {deadlock false, p true, q false}, computed through the
		// four-argument evaluator with the step's action and payload.
		var step = product.fireableTransitionsFrom(at(product, "s0")).iterator().next().a;
		assertArrayEquals(new boolean[] { false, true, false }, module.apValuationEvaluator.valuation);
		assertEquals(List.of("a payload-a"), kripke.stepsEvaluated);
		assertEquals("a payload-a", step.getAction() + " " + step.getPayload());

		// sp has no edges, so the only step is a stutter: deadlock holds, p holds, and the payload
		// is expected to be an empty byte array.
		var stutter = product.fireableTransitionsFrom(at(product, "sp")).iterator().next().a;
		assertArrayEquals(new boolean[] { true, true, false }, module.apValuationEvaluator.valuation);
		assertArrayEquals(new byte[0], (byte[]) stutter.getPayload());

		// With this flag off, the stutter valuation is expected to read p and q as false while
		// deadlock stays true.
		product.evaluateStutteringStep = false;
		product.fireableTransitionsFrom(at(product, "sp"));
		assertArrayEquals(new boolean[] { true, false, false }, module.apValuationEvaluator.valuation);
	}

	@Test
	public void guardsHoldUnderTheValuationSet() {
		KripkeBuchiLanguageModule module = module(new Kripke(), loop(), "p", "q");
		// p is true and q is false, so p and not q holds, p and q fails, q or p holds, and q or
		// not p fails.
		module.apValuationEvaluator.setValuation(new boolean[] { true, false });
		Proposition p = new Proposition("p"), q = new Proposition("q");
		assertTrue(module.buchiEvaluator.evaluate(new And(p, new Not(q))));
		assertFalse(module.buchiEvaluator.evaluate(new And(p, q)));
		assertTrue(module.buchiEvaluator.evaluate(new Or(q, p)));
		assertFalse(module.buchiEvaluator.evaluate(new Or(q, new Not(p))));
		assertTrue(module.buchiEvaluator.evaluate(new True()));
	}
}
