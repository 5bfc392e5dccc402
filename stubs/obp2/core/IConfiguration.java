/*
 * Stand-in for the model-checking framework that this library plugs into; it is not served by
 * any registry, so only the members that the semantics call are written here.
 */
package obp2.core;

/**
 * A state of a model.
 */
public interface IConfiguration {
}
