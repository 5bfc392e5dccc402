/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.runtime.core;

import obp2.core.IConfiguration;

/**
 * Gives the value of each atomic proposition, one entry per proposition.
 */
public interface IAtomicPropositionsEvaluator {

	/**
	 * The valuation in a configuration.
	 */
	boolean[] getAtomicPropositionValuations(IConfiguration target);

	/**
	 * The valuation of a step; by default, that of its target.
	 */
	default boolean[] getAtomicPropositionValuations(IConfiguration source, Object action, Object payload,
			IConfiguration target) {
		return getAtomicPropositionValuations(target);
	}
}
