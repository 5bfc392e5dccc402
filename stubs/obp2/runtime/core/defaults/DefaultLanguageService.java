/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.runtime.core.defaults;

/**
 * A service of a language, bound to the module it serves.
 */
public class DefaultLanguageService<C, A, P> {
	Object module;

	public void setModule(Object module) {
		this.module = module;
	}

	public Object getModule() {
		return module;
	}
}
