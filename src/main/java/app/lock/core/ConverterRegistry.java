/*
 * A process-wide map from field class to converter; Column reads it once when a Table is built, so
 * a later registration does not reach tables already cached.
 */
package app.lock.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Column converters by field type. Register one before the first query of a table that uses it.
 */
public class ConverterRegistry {
    private static final ConcurrentHashMap<Class<?>, ColumnConverter> converters = new ConcurrentHashMap<Class<?>, ColumnConverter>();

    public static void register(Class<?> type, ColumnConverter converter) {
        // A second registration for the same type replaces the first.
        converters.put(type, converter);
    }

    public static ColumnConverter get(Class<?> type) {
        return converters.get(type);
    }
}
