/*
 * Builds a synchronous product of a Kripke runtime and a Büchi automaton whose initial states
 * combine each Kripke initial configuration with each Büchi one. fireableTransitionsFrom fires
 * every Kripke transition and hands each fired result to getKripkeBuchiSynchronousTransitions.
 * That method sets the module's shared atomic-proposition valuation for each target and keeps the
 * Büchi transitions whose guards hold at the chosen priority. When every Kripke transition is
 * blocked or none exist, a stutter step on the same Kripke state is offered, optionally flagged
 * through a deadlock proposition at index 0 of the valuation. fireOneTransition then advances both
 * sides from such a pair.
 */
package obp2.language.buchikripke.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import obp2.core.IBuchiConfiguration;
import obp2.core.IConfiguration;
import obp2.core.IFiredTransition;
import obp2.core.defaults.FiredTransition;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.defaults.DefaultLanguageService;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

/**
 * Evaluate the product language. The runtime is stuttering.
 */
public class SE_KRIPKE_TBA_ProductSemantics
		extends DefaultLanguageService<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void>
		implements
		ITransitionRelation<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> {

	/**
	 * When true, every valuation gets an extra leading entry for the deadlock proposition: false
	 * on real Kripke steps, true on stutter steps.
	 */
	boolean hasDeadlockAtomicProposition = false;
	/**
	 * When true, stutter steps evaluate the real propositions of the unchanged Kripke state; when
	 * false, all propositions except the deadlock one are set false.
	 */
	boolean evaluateStutteringStep = true;

	public SE_KRIPKE_TBA_ProductSemantics(KripkeBuchiLanguageModule languageModule,
			boolean hasDeadlockAtomicProposition) {
		super();
		this.setModule(languageModule);
		this.hasDeadlockAtomicProposition = hasDeadlockAtomicProposition;
	}

	protected ITransitionRelation<IConfiguration, Object, ?> getKripkeTransitionRelation() {
		return ((KripkeBuchiLanguageModule) this.getModule()).kripke.getTransitionRelation();
	}

	protected ITransitionRelation<IBuchiConfiguration, GuardedTransition, ?> getBuchiTransitionRelation() {
		return ((KripkeBuchiLanguageModule) this.getModule()).buchi.getTransitionRelation();
	}

	/**
	 * Cartesian product of the initial sets, so 2 Kripke and 3 Büchi initial configurations give
	 * up to 6 product states, fewer if the set finds equal pairs.
	 */
	@Override
	public Set<KripkeBuchiConfiguration> initialConfigurations() {

		Set<KripkeBuchiConfiguration> result = new HashSet<KripkeBuchiConfiguration>();

		for (IConfiguration cKripke : this.getKripkeTransitionRelation().initialConfigurations()) {
			for (IBuchiConfiguration cBuchi : this.getBuchiTransitionRelation().initialConfigurations()) {
				KripkeBuchiConfiguration kbc = new KripkeBuchiConfiguration();
				kbc.kripke = cKripke;
				kbc.buchiState = cBuchi;
				result.add(kbc);
			}
		}

		return result;
	}

	/**
	 * Unlike a lazy start, the Kripke part is always set here, since initial states already hold a
	 * Kripke configuration.
	 */
	@Override
	public Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> fireableTransitionsFrom(
			KripkeBuchiConfiguration source) {

		Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> synchronousFireables = new ArrayList<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>>();

		Collection<Object> kFireableTransitions = this.getKripkeTransitionRelation()
				.fireableTransitionsFrom(source.kripke);

		// Counts the non-blocked Kripke transitions; reaching zero triggers the stutter step
		// below.
		int numberOfFireableTransitions = kFireableTransitions.size();
		for (Object kripkeFireable : kFireableTransitions) {

			IFiredTransition<IConfiguration, ?, ?> kripkeTransition = this.getKripkeTransitionRelation()
					.fireOneTransition(source.kripke, kripkeFireable);

			// A fired transition counts only if it has at least one target. Otherwise it is
			// treated as blocked when the runtime declares blocking transitions, and as an error
			// when it does not.
			if (kripkeTransition != null && kripkeTransition.getTargets() != null
					&& !kripkeTransition.getTargets().isEmpty()) {
				getKripkeBuchiSynchronousTransitions(source, kripkeTransition, synchronousFireables);
			} else if (this.getKripkeTransitionRelation().hasBlockingTransitions())
				// if blocking transitions:
				numberOfFireableTransitions--;
			else
				throw new RuntimeException("The runtime " + this.getKripkeTransitionRelation()
						+ " does not have blocking transitions, yet it didn't produce a target when firing "
						+ kripkeFireable + " in " + source.kripke);

		}
		// Example: with no fireable Kripke transitions the count starts and stays at 0, so only
		// the stutter step is offered.
		if (numberOfFireableTransitions == 0) {
			// take into account the stuttering step
			getKripkeBuchiSynchronousTransitions(source, StutteringTransition.instance, synchronousFireables);
		}

		return synchronousFireables;
	}

	/**
	 * Builds the next product state from a pair made by getKripkeBuchiSynchronousTransitions.
	 */
	@Override
	public IFiredTransition<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> fireOneTransition(
			KripkeBuchiConfiguration source,
			Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition> transition) {

		KripkeBuchiConfiguration myNewState = source.createCopy();
		// Pairs built here hold a single Kripke target, so the first element is the whole target.
		myNewState.kripke = transition.a.getTargets().iterator().next();
		IFiredTransition<? extends IBuchiConfiguration, ?, ?> buchiTransition = this.getBuchiTransitionRelation()
				.fireOneTransition(source.buchiState, transition.b);
		myNewState.buchiState = buchiTransition.getTarget(0);

		return new FiredTransition(source, myNewState, transition);
	}

	/**
	 * Accepts either StutteringTransition.instance or a fired Kripke transition, which is why the
	 * parameter is typed Object and cast below.
	 */
	void getKripkeBuchiSynchronousTransitions(KripkeBuchiConfiguration source, Object kripkeFiredTransition,
			Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> outFireables) {

		Collection<IConfiguration> kripkeTargets;
		Object kripkeFireable = null;
		Object kripkePayload = null;

		boolean isDeadlock = false;

		// Identity check: only the shared stutter instance takes this branch, and it keeps the
		// Kripke state as the sole target.
		if (kripkeFiredTransition == StutteringTransition.instance) {
			kripkeFireable = kripkeFiredTransition;
			// The stutter step carries an empty payload.
			kripkePayload = new byte[0];
			kripkeTargets = Collections.singleton(source.kripke);
			isDeadlock = true;
		} else {

			@SuppressWarnings("unchecked")
			IFiredTransition<IConfiguration, Object, Object> transition = (IFiredTransition<IConfiguration, Object, Object>) kripkeFiredTransition;

			kripkeFireable = transition.getAction();
			kripkePayload = transition.getPayload();
			kripkeTargets = transition.getTargets();
		}

		for (IConfiguration kripkeTarget : kripkeTargets) {

			// the valuation is shared, so setting it and evaluating the guards must not interleave
			synchronized (((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator) {

				if (!isDeadlock) {
					// The action is passed on unless it is the very object given as the fired
					// transition, in which case null is passed.
					boolean[] valuation = getValuation(source,
							kripkeFireable == kripkeFiredTransition ? null : kripkeFireable, kripkePayload,
							kripkeTarget);
					if (!hasDeadlockAP()) {
						((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator.setValuation(valuation);
					} else {
						// Example: a valuation of {true, false} becomes {false, true, false},
						// shifting real propositions up by one so index 0 can hold the deadlock
						// proposition.
						boolean[] v = new boolean[valuation.length + 1];
						v[0] = false;
						System.arraycopy(valuation, 0, v, 1, valuation.length);
						((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator.setValuation(v);
					}
				} else {
					// Stutter evaluation uses no action and no payload, only the current Kripke
					// state as both source and target.
					if (evaluateStutteringStep) {
						boolean[] valuation = getValuation(source, null, null, kripkeTarget);
						if (!hasDeadlockAP()) {
							((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator.setValuation(valuation);
						} else {
							boolean[] v = new boolean[valuation.length + 1];
							v[0] = true;
							System.arraycopy(valuation, 0, v, 1, valuation.length);
							((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator.setValuation(v);
						}
					} else {
						// set everything to false, except the deadlock proposition if present
						boolean[] valuation = new boolean[((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator.atomicPropositions
								.size()];
						// The array length comes from the evaluator's proposition list, so index 0
						// exists here only if that list includes the deadlock slot.
						if (hasDeadlockAP()) {
							valuation[0] = true;
						}

						((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator.setValuation(valuation);
					}
				}

				// get büchi transitions:
				Collection<GuardedTransition> buchiTransitions = this.getBuchiTransitionRelation()
						.fireableTransitionsFrom(source.buchiState);

				// Until some transition is enabled, currentPriority follows each transition in
				// iteration order; afterwards only transitions at the first enabled priority are
				// kept. Example: priorities 2, 2, 3 with only the first enabled keep the first and
				// skip the third.
				int currentPriority = Integer.MIN_VALUE;
				boolean hasFireableAtCurrentPriority = false;

				// once a transition is enabled, only those sharing its priority are kept
				for (GuardedTransition buchiTransition : buchiTransitions) {

					// This reassignment stops once a transition has been accepted, which pins the
					// priority for the rest of the loop.
					if (!hasFireableAtCurrentPriority)
						currentPriority = buchiTransition.getPriority();
					if (currentPriority == buchiTransition.getPriority()
							&& ((KripkeBuchiLanguageModule) getModule()).buchiEvaluator
									.evaluate(buchiTransition.getGuard())) {
						outFireables.add(
								new Pair<>(new FiredTransition<IConfiguration, Object, Object>(source.kripke,
										kripkeTarget, kripkeFireable, kripkePayload), buchiTransition));
						hasFireableAtCurrentPriority = true;
					}
				}
			}
		}
	}

	/**
	 * Delegates to the Kripke proposition evaluator with the source Kripke state, the action, the
	 * payload and the target, so propositions can depend on the step as well as on the states.
	 */
	private boolean[] getValuation(KripkeBuchiConfiguration source, Object kripkeFireable, Object kripkePayload,
			IConfiguration kripkeTarget) {
		return ((KripkeBuchiLanguageModule) getModule()).kripke.getAtomicPropositionEvaluator()
				.getAtomicPropositionValuations(source.kripke, kripkeFireable, kripkePayload, kripkeTarget);
	}

	/**
	 * Reports the flag fixed at construction.
	 */
	boolean hasDeadlockAP() {
		return hasDeadlockAtomicProposition;
	}
}
