// Stand-in for xUtils3's HttpMethod (org.xutils.http): the request method.
package org.xutils.http;

public enum HttpMethod {
    /**
     * Only GET here, while xUtils3's HttpMethod also lists POST, PUT, DELETE and the other request
     * methods.
     */
    GET
}
