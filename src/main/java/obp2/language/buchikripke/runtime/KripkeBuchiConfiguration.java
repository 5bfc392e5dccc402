/*
 * A state of the synchronous product: a Kripke configuration paired with a Büchi state. Equal
 * pairs are equal states, so sets of product states merge them.
 */
package obp2.language.buchikripke.runtime;

import java.util.Objects;

import obp2.core.IBuchiConfiguration;
import obp2.core.IConfiguration;

/**
 * A product state of a Kripke configuration and a Büchi state.
 */
public class KripkeBuchiConfiguration implements IConfiguration {

	/**
	 * The Kripke part, null in the KRIPKE2TBA product until the first step.
	 */
	public IConfiguration kripke;

	/**
	 * The Büchi part.
	 */
	public IBuchiConfiguration buchiState;

	/**
	 * A new product state holding the same two parts.
	 */
	public KripkeBuchiConfiguration createCopy() {
		KripkeBuchiConfiguration copy = new KripkeBuchiConfiguration();
		copy.kripke = kripke;
		copy.buchiState = buchiState;
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof KripkeBuchiConfiguration that && Objects.equals(kripke, that.kripke)
				&& Objects.equals(buchiState, that.buchiState);
	}

	@Override
	public int hashCode() {
		return Objects.hash(kripke, buchiState);
	}

	@Override
	public String toString() {
		return "(" + kripke + ", " + buchiState + ")";
	}
}
