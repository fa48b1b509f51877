/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package app.lock.core;

public interface Tagged {}
