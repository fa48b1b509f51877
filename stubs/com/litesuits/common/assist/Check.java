// Stand-in for LiteCommon's Check (com.litesuits.common.assist): emptiness tests where null counts as empty.
package com.litesuits.common.assist;

import java.util.Collection;

public class Check {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
