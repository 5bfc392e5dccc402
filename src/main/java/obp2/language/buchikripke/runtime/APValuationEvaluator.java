/*
 * Holds the atomic-proposition valuation shared by the product semantics: they set it for each
 * Kripke target, under a lock on this object, and then evaluate the Büchi guards against it.
 */
package obp2.language.buchikripke.runtime;

import java.util.List;

/**
 * The valuation last set, one entry per atomic proposition.
 */
public class APValuationEvaluator {

	/**
	 * The names of the atomic propositions, at their indices in the valuation.
	 */
	public final List<String> atomicPropositions;

	boolean[] valuation;

	public APValuationEvaluator(List<String> atomicPropositions) {
		this.atomicPropositions = atomicPropositions;
	}

	public void setValuation(boolean[] valuation) {
		this.valuation = valuation;
	}

	/**
	 * The value of the named proposition in the valuation last set.
	 */
	public boolean valueOf(String atomicProposition) {
		return valuation[atomicPropositions.indexOf(atomicProposition)];
	}
}
