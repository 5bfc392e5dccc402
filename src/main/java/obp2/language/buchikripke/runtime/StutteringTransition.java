/*
 * The action of a stutter step, where the Kripke side stays in place. The semantics compare it by
 * identity, so there is one shared instance.
 */
package obp2.language.buchikripke.runtime;

/**
 * The action of a stutter step.
 */
public final class StutteringTransition {

	/**
	 * The one stutter action.
	 */
	public static final StutteringTransition instance = new StutteringTransition();

	private StutteringTransition() {
	}

	@Override
	public String toString() {
		return "stutter";
	}
}
