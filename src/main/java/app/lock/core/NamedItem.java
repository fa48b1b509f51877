/*
 * Tagged item that also exposes a name through getName.
 */
package app.lock.core;

public interface NamedItem extends Tagged {
    String getName();
}
