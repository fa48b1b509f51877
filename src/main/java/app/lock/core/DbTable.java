/*
 * Read at runtime by DatabaseManager: name is the quoted SQL table name; an empty onCreated runs
 * nothing.
 */
package app.lock.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class as a table. onCreated is run once, right after the table is created.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbTable {
    String name();

    String onCreated() default "";
}
