/*
 * Builds a synchronous product of a Kripke runtime and a Büchi automaton, stepping both sides
 * together. Product states start with no Kripke part, and the first step moves the Kripke side
 * into one of its initial configurations. fireableTransitionsFrom pairs each Kripke target with
 * the Büchi transitions whose guards hold under that target's atomic-proposition valuation, and
 * fireOneTransition applies such a pair to both sides. When the Kripke side has no Kripke
 * transitions or every one is blocked, it stutters in place. For each target, the module's shared
 * valuation is written first and then read by guard evaluation, under one lock.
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
import obp2.runtime.core.IAtomicPropositionsEvaluator;
import obp2.runtime.core.ITransitionRelation;
import obp2.runtime.core.defaults.DefaultLanguageService;

import plug.utils.Pair;

import properties.BuchiAutomata.BuchiAutomataModel.GuardedTransition;

/**
 * Evaluate the product language. The runtime is stuttering.
 * Allows Kripke to block transitions.
 */
public class KRIPKE2TBA_TBA_ProductSemantics
		extends DefaultLanguageService<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void>
		implements
		ITransitionRelation<KripkeBuchiConfiguration, Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>, Void> {

	/**
	 * The module must be a KripkeBuchiLanguageModule, because every later access casts getModule()
	 * to that type.
	 */
	public KRIPKE2TBA_TBA_ProductSemantics(KripkeBuchiLanguageModule languageModule) {
		this.setModule(languageModule);
	}

	protected ITransitionRelation getKripkeTransitionRelation() {
		return ((KripkeBuchiLanguageModule) this.getModule()).kripke.getTransitionRelation();
	}

	protected ITransitionRelation getBuchiTransitionRelation() {
		return ((KripkeBuchiLanguageModule) this.getModule()).buchi.getTransitionRelation();
	}

	/**
	 * Yields one product state per Büchi initial configuration, each with a null Kripke part; that
	 * null marks the state as not yet started in fireableTransitionsFrom.
	 */
	@Override
	public Set<KripkeBuchiConfiguration> initialConfigurations() {

		Set<? extends IBuchiConfiguration> buchiInitialSet = this.getBuchiTransitionRelation().initialConfigurations();

		Set<KripkeBuchiConfiguration> result = new HashSet<KripkeBuchiConfiguration>();

		for (IBuchiConfiguration b : buchiInitialSet) {
			KripkeBuchiConfiguration kbc = new KripkeBuchiConfiguration();
			kbc.kripke = null;
			kbc.buchiState = b;
			result.add(kbc);
		}

		return result;
	}

	/**
	 * Each returned pair holds a one-target Kripke step and the Büchi transition to take alongside
	 * it, so a Kripke step with two targets and one enabled Büchi edge yields two pairs.
	 */
	@Override
	public Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> fireableTransitionsFrom(
			KripkeBuchiConfiguration source) {

		Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> fireables = new ArrayList<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>>();

		if (source.kripke == null) {
			// in case of an initial configuration
			getKripkeBuchiSynchronousTransitions(source, this.getKripkeTransitionRelation().initialConfigurations(),
					null, fireables);

			// The pre-initial state offers only these moves into Kripke initial configurations,
			// with a null action, and no stuttering.
			return fireables;
		}

		// get Kripke transitions:
		Collection<Object> fireableTransitions = this.getKripkeTransitionRelation()
				.fireableTransitionsFrom(source.kripke);

		// Counts the Kripke transitions that are not blocked; when it reaches zero, a stutter step
		// is added so the product never ends in a deadlock.
		int numberOfFireableTransitions = fireableTransitions.size();
		for (Object kripkeFireable : fireableTransitions) {
			IFiredTransition<IConfiguration, ?, ?> kripkeTransition = this.getKripkeTransitionRelation()
					.fireOneTransition(source.kripke, kripkeFireable);

			// if blocking transitions:
			if (kripkeTransition == null && this.getKripkeTransitionRelation().hasBlockingTransitions()) {
				// A null result from a runtime that declares blocking transitions means this
				// transition is disabled, so it is neither paired nor counted.
				numberOfFireableTransitions--;
				continue;
			}

			getKripkeBuchiSynchronousTransitions(source, kripkeTransition.getTargets(), kripkeTransition.getAction(),
					fireables);
		}
		// Example: three fireables that are all blocked take the count from 3 to 0, so the Kripke
		// state loops to itself under StutteringTransition.instance.
		if (numberOfFireableTransitions == 0) {
			getKripkeBuchiSynchronousTransitions(source, Collections.singleton(source.kripke),
					StutteringTransition.instance, fireables);
		}
		return fireables;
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
		// The Büchi step is fired again from the source Büchi state to get its target
		// configuration.
		myNewState.buchiState = buchiTransition.getTarget(0);

		return new FiredTransition(source, myNewState, transition);
	}

	/**
	 * Appends to outFireables rather than returning a list, so one call per Kripke step adds up in
	 * the caller's collection.
	 */
	void getKripkeBuchiSynchronousTransitions(KripkeBuchiConfiguration source,
			Collection<IConfiguration> kripkeTargets, Object kripkeFireable,
			Collection<Pair<IFiredTransition<IConfiguration, Object, Object>, GuardedTransition>> outFireables) {

		IAtomicPropositionsEvaluator atomicPropositionsEvaluator = ((KripkeBuchiLanguageModule) getModule()).kripke
				.getAtomicPropositionEvaluator();

		for (IConfiguration target : kripkeTargets) {

			// the valuation is shared, so setting it and evaluating the guards must not interleave
			synchronized (((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator) {

				((KripkeBuchiLanguageModule) getModule()).apValuationEvaluator
						.setValuation(atomicPropositionsEvaluator.getAtomicPropositionValuations(target));

				// get büchi transitions:
				Collection<GuardedTransition> buchiTransitions = this.getBuchiTransitionRelation().fireableTransitionsFrom(source.buchiState);

				// Until some transition is enabled, currentPriority follows each transition in
				// iteration order. Example: priorities 1, 1, 2 with the first disabled and the
				// second enabled keep only the second; with both disabled, the third becomes
				// current and is kept if its guard holds.
				int currentPriority = Integer.MIN_VALUE;
				boolean hasFireableAtCurrentPriority = false;

				// once a transition is enabled, only those sharing its priority are kept
				for (GuardedTransition buchiTransition : buchiTransitions) {

					if (!hasFireableAtCurrentPriority)
						currentPriority = buchiTransition.getPriority();
					if (currentPriority == buchiTransition.getPriority()
							&& ((KripkeBuchiLanguageModule) getModule()).buchiEvaluator
									.evaluate(buchiTransition.getGuard())) {
						// The Kripke step is rebuilt with this single target, so fireOneTransition
						// can read its target directly.
						outFireables.add(
								new Pair<>(new FiredTransition<IConfiguration, Object, Object>(source.kripke, target,
										kripkeFireable), buchiTransition));
						hasFireableAtCurrentPriority = true;
					}
				}
			}
		}
	}

}
