/*
 * Declares a single no-argument method that returns the WAR path as a string.
 */
package cg.cz;

public interface IWarPathResolver {
    String ResolveWarPath();
}
