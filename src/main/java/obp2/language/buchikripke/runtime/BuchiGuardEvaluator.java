/*
 * Evaluates the guards of Büchi transitions under the valuation last set in an
 * APValuationEvaluator.
 */
package obp2.language.buchikripke.runtime;

import properties.BuchiAutomata.BuchiAutomataModel.And;
import properties.BuchiAutomata.BuchiAutomataModel.Guard;
import properties.BuchiAutomata.BuchiAutomataModel.Not;
import properties.BuchiAutomata.BuchiAutomataModel.Or;
import properties.BuchiAutomata.BuchiAutomataModel.Proposition;

/**
 * Tells whether a guard holds under the current valuation.
 */
public class BuchiGuardEvaluator {
	final APValuationEvaluator apValuationEvaluator;

	public BuchiGuardEvaluator(APValuationEvaluator apValuationEvaluator) {
		this.apValuationEvaluator = apValuationEvaluator;
	}

	/**
	 * True when the guard holds; true holds always, a name holds when its proposition does.
	 */
	public boolean evaluate(Guard guard) {
		if (guard instanceof Proposition p)
			return apValuationEvaluator.valueOf(p.name());
		if (guard instanceof Not n)
			return !evaluate(n.operand());
		if (guard instanceof And a)
			return evaluate(a.left()) && evaluate(a.right());
		if (guard instanceof Or o)
			return evaluate(o.left()) || evaluate(o.right());
		return true;
	}
}
