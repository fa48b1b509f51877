/*
 * Read at runtime by DatabaseManager's Table, which makes a Column from each annotated field, with
 * name as the quoted SQL column name.
 */
package app.lock.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a column. The id column must be an int or long; its value is generated on save.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DbColumn {
    String name();

    boolean isId() default false;
}
