/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.runtime.core;

/**
 * A loaded model: its transition relation and the evaluator of its atomic propositions.
 */
public class LanguageModule {
	final ITransitionRelation transitionRelation;
	final IAtomicPropositionsEvaluator atomicPropositionEvaluator;

	public LanguageModule(ITransitionRelation transitionRelation,
			IAtomicPropositionsEvaluator atomicPropositionEvaluator) {
		this.transitionRelation = transitionRelation;
		this.atomicPropositionEvaluator = atomicPropositionEvaluator;
	}

	public ITransitionRelation getTransitionRelation() {
		return transitionRelation;
	}

	public IAtomicPropositionsEvaluator getAtomicPropositionEvaluator() {
		return atomicPropositionEvaluator;
	}
}
