/*
 * A singleton that keeps the Application for building database managers and runs HTTP requests on
 * one shared OkHttp client through a TaskExecutor. send and execute both go through start, which
 * wraps the request in an HttpTask; a worker runs the task, which picks text or file mode from the
 * save path and posts every callback to the main looper. A single done flag per task decides which
 * outcome is delivered, so a cancel that races with completion still yields one terminal callback.
 */
package app.lock.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xutils.common.Callback;

/**
 * Entry point for the databases (getDb) and for HTTP (http().send / execute). init must be called
 * with the application before the first database is used. HTTP callbacks arrive on the main thread.
 */
public enum DatabaseFactory {
    INSTANCE;

    private Application application;
    /**
     * Only stored and read back here; nothing in this class branches on it.
     */
    private boolean debug;
    /**
     * Requests with their own connect timeout use a derived copy of this client, so the shared one
     * keeps its defaults.
     */
    private final OkHttpClient client = new OkHttpClient();
    private final TaskExecutor httpExecutor = new TaskExecutor(3, true);

    public void init(Application application) {
        this.application = application;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public static DatabaseManager getDb(DatabaseManager.DatabaseConfig config) {
        // A new manager on each call, so the table cache is not shared between two getDb calls,
        // even for the same config.
        return new DatabaseManager(INSTANCE.application, config);
    }

    public static DatabaseFactory http() {
        return INSTANCE;
    }

    /**
     * The response body is handed to onSuccess as a String.
     */
    public Callback.Cancelable send(HttpRequest request, Callback.CommonCallback<String> callback) {
        return start(request, callback);
    }

    /**
     * Downloads to the request's save file path, reporting progress; onSuccess gets the File.
     */
    public Callback.Cancelable execute(HttpRequest request, Callback.ProgressCallback<File> callback) {
        return start(request, callback);
    }

    private Callback.Cancelable start(HttpRequest request, final Callback.CommonCallback<?> callback) {
        HttpTask task = new HttpTask(request, callback);
        // Posted before the task is queued, so onWaiting reaches the main thread before the
        // onStarted that the task posts once a worker picks it up.
        if (callback instanceof Callback.ProgressCallback) {
            task.post(new Runnable() {
                @Override
                public void run() {
                    ((Callback.ProgressCallback<?>) callback).onWaiting();
                }
            });
        }
        httpExecutor.execute(task);
        // The task itself is the Cancelable; calling cancel on it drives HttpTask.cancel.
        return task;
    }

    /**
     * Exactly one of onSuccess, onError and onCancelled is called, then onFinished.
     */
    private class HttpTask implements Runnable, Callback.Cancelable {
        final HttpRequest request;
        final Callback.CommonCallback<?> callback;
        final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Flipped once, by finish; run and open also read it to skip network work after a cancel.
         */
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Read on the main thread by the progress runnables, so onLoading messages still queued
         * when cancel runs are dropped.
         */
        volatile boolean cancelled;
        /**
         * Written by open on the worker and read by cancel on whichever thread calls it, hence
         * volatile.
         */
        volatile Call call;

        HttpTask(HttpRequest request, Callback.CommonCallback<?> callback) {
            this.request = request;
            this.callback = callback;
        }

        void post(Runnable runnable) {
            handler.post(runnable);
        }

        @Override
        public void run() {
            // A task cancelled while still waiting in the queue returns here without touching the
            // network.
            if (done.get()) {
                return;
            }
            if (callback instanceof Callback.ProgressCallback) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((Callback.ProgressCallback<?>) callback).onStarted();
                    }
                });
            }
            OkHttpClient httpClient = client;
            // Only a positive timeout makes a derived client; 0 or a negative value keeps the
            // shared client's default.
            if (request.getConnectTimeout() > 0) {
                httpClient = client.newBuilder().connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS).build();
            }
            final Object result;
            try {
                // A null save path selects text mode; any path selects a download to a file.
                if (request.getSaveFilePath() == null) {
                    Response response = open(httpClient, 0);
                    try {
                        // string() reads the whole body into memory; the finally block releases
                        // the connection even if reading throws.
                        result = response.body().string();
                    } finally {
                        response.close();
                    }
                } else {
                    result = download(httpClient);
                }
            } catch (final Exception ex) {
                finish(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(ex, false);
                    }
                });
                return;
            }
            finish(new Runnable() {
                @Override
                @SuppressWarnings("unchecked")
                public void run() {
                    ((Callback.CommonCallback<Object>) callback).onSuccess(result);
                }
            });
        }

        @Override
        public void cancel() {
            // The order matters: the flag stops progress delivery, cancelling the live call ends a
            // blocked execute or read, and finish claims the outcome before the worker can.
            cancelled = true;
            Call current = call;
            // Null when the worker has not reached open yet; open's own done check covers that
            // gap.
            if (current != null) {
                current.cancel();
            }
            finish(new Runnable() {
                @Override
                public void run() {
                    callback.onCancelled(new Callback.CancelledException("cancelled by user"));
                }
            });
        }

        private void finish(final Runnable outcome) {
            // compareAndSet lets the first of success, error or cancel win; later calls do
            // nothing, and onFinished always runs right after the outcome, in the same main-thread
            // message.
            if (done.compareAndSet(false, true)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        outcome.run();
                        callback.onFinished();
                    }
                });
            }
        }

        /**
         * Starts the request from byte offset start; any status other than 2xx is an error.
         */
        private Response open(OkHttpClient httpClient, long start) throws IOException {
            Request.Builder builder = new Request.Builder().url(request.getUrl()).method(request.getMethod().name(), null);
            if (start > 0) {
                // For example, start = 4000 sends "bytes=4000-", asking for everything after the
                // first 4000 bytes.
                builder.header("Range", "bytes=" + start + "-");
            }
            call = httpClient.newCall(builder.build());
            // If cancel ran before call was assigned, it saw null and could not stop this call;
            // cancelling here makes execute throw at once.
            if (done.get()) {
                call.cancel();
            }
            Response response = call.execute();
            if (!response.isSuccessful()) {
                // Closed before throwing so the failed response does not hold its connection.
                response.close();
                throw new IOException("HTTP " + response.code() + " for " + request.getUrl());
            }
            return response;
        }

        /**
         * Writes into "<path>.tmp", which autoResume continues where an earlier run stopped, and
         * moves it to the path (or the Content-Disposition name, with autoRename) when complete.
         */
        private File download(OkHttpClient httpClient) throws IOException {
            File target = new File(request.getSaveFilePath());
            File temp = new File(target.getPath() + ".tmp");
            // With autoResume and a 4000-byte temp file, start is 4000; without autoResume it is 0
            // and the temp file is overwritten.
            long start = request.isAutoResume() && temp.exists() ? temp.length() : 0;
            Response response = open(httpClient, start);
            try {
                // Only a 206 reply appends; a server that ignores Range answers 200 with the full
                // body, so the temp file is rewritten from the start and the count restarts at 0.
                boolean append = response.code() == HttpURLConnection.HTTP_PARTIAL;
                ResponseBody body = response.body();
                long current = append ? start : 0;
                // The total counts the resumed part too: 4000 already on disk plus a 6000-byte
                // body gives 10000. An unknown length gives -1.
                final long total = body.contentLength() < 0 ? -1 : current + body.contentLength();
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(temp, append);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        current += read;
                        // A final copy for the runnable; one progress message is posted per read
                        // of up to 8192 bytes.
                        final long loaded = current;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled && callback instanceof Callback.ProgressCallback) {
                                    ((Callback.ProgressCallback<?>) callback).onLoading(total, loaded, true);
                                }
                            }
                        });
                    }
                } finally {
                    // Only the file stream is closed here; the input stream belongs to the
                    // response closed below.
                    out.close();
                }
                String disposition = response.header("Content-Disposition");
                if (request.isAutoRename() && disposition != null && disposition.contains("filename=")) {
                    // For example, attachment; filename="a.apk" gives a.apk in the target's
                    // directory; the 9 skips the characters of "filename=".
                    String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
                    target = new File(target.getParentFile(), name);
                }
            } finally {
                response.close();
            }
            // Any earlier file at the target is removed first so the rename does not meet an
            // existing file.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
            return target;
        }
    }
}
