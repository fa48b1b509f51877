/*
 * Holds the settings for one request: a URL fixed at construction plus a mutable connect timeout,
 * method, save path and two download flags. Whatever sends the request reads them back through the
 * getters.
 */
package app.lock.core;

import org.xutils.http.HttpMethod;

/**
 * One HTTP request for DatabaseFactory.http(). With a save file path the response body is written
 * to that file; autoResume continues a partial download, autoRename takes the file name from the
 * response's Content-Disposition header.
 */
public class HttpRequest {
    private final String url;
    private int connectTimeout;
    /**
     * GET unless setMethod replaces it; setMethod stores whatever it is given, null included.
     */
    private HttpMethod method = HttpMethod.GET;
    /**
     * Stays null unless setSaveFilePath is called, and autoResume and autoRename stay false until
     * set.
     */
    private String saveFilePath;
    private boolean autoResume;
    private boolean autoRename;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * In milliseconds; 0 keeps OkHttp's default.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }
}
