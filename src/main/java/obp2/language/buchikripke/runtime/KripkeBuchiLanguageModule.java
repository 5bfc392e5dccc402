/*
 * The module that both product semantics take: the Kripke side, the Büchi side, and the two
 * evaluators through which a Kripke valuation reaches the Büchi guards.
 */
package obp2.language.buchikripke.runtime;

import java.util.List;

import obp2.runtime.core.LanguageModule;

/**
 * A Kripke module and a Büchi module joined for their product.
 */
public class KripkeBuchiLanguageModule {

	/**
	 * The Kripke side: its transition relation and atomic-proposition evaluator.
	 */
	public final LanguageModule kripke;

	/**
	 * The Büchi side, whose transition relation is the automaton.
	 */
	public final LanguageModule buchi;

	/**
	 * Holds the valuation shared by the semantics; they lock on it.
	 */
	public final APValuationEvaluator apValuationEvaluator;

	/**
	 * Evaluates the Büchi guards under that valuation.
	 */
	public final BuchiGuardEvaluator buchiEvaluator;

	/**
	 * The atomic propositions are named in valuation order; with a deadlock proposition, its name
	 * stands first.
	 */
	public KripkeBuchiLanguageModule(LanguageModule kripke, LanguageModule buchi, List<String> atomicPropositions) {
		this.kripke = kripke;
		this.buchi = buchi;
		this.apValuationEvaluator = new APValuationEvaluator(atomicPropositions);
		this.buchiEvaluator = new BuchiGuardEvaluator(apValuationEvaluator);
	}
}
