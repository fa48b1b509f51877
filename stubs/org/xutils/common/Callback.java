// Stand-in for xUtils3's Callback interfaces (org.xutils.common): the callbacks of an HTTP request and its handle.
package org.xutils.common;

public interface Callback {

    interface CommonCallback<ResultType> extends Callback {
        void onSuccess(ResultType result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    /**
     * jh(): the request waits to start (xUtils' onWaiting). ji(): the request is done; onFinished hands on to it.
     */
    interface ProgressCallback<ResultType> extends CommonCallback<ResultType> {
        void jh();

        void onStarted();

        void onLoading(long total, long current, boolean isDownloading);

        void ji();

        @Override
        default void onFinished() {
            ji();
        }
    }

    interface Cancelable {
        void cancel();
    }

    class CancelledException extends RuntimeException {
        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
