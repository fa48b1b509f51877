/*
 * Wraps Glide so callers never touch it by name. Each with(..) overload wraps the RequestManager
 * Glide gives for that context, activity or fragment, and the load methods return Glide's builders
 * unchanged. withActivity instead returns a Request that keeps one builder and replaces it at each
 * chained step until into starts the load.
 */
package app.lock.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Glide behind one name. with(..) hands out Glide's own request builders; withActivity(..) gives
 * a short request whose skipCaching keeps the image out of both caches.
 */
public class ImageLoader {
    private final RequestManager requestManager;

    private ImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(Glide.with(context));
    }

    public static ImageLoader with(Activity activity) {
        return new ImageLoader(Glide.with(activity));
    }

    public static ImageLoader with(Fragment fragment) {
        return new ImageLoader(Glide.with(fragment));
    }

    public static Request withActivity(Activity activity) {
        return new Request(Glide.with(activity));
    }

    public static Glide get(Context context) {
        return Glide.get(context);
    }

    public DrawableTypeRequest<Uri> load(Uri uri) {
        return requestManager.load(uri);
    }

    public DrawableTypeRequest<String> load(String path) {
        return requestManager.load(path);
    }

    public DrawableTypeRequest<Integer> load(int resourceId) {
        return requestManager.load(resourceId);
    }

    /**
     * Same call as load(int); both names exist for callers.
     */
    public DrawableTypeRequest<Integer> loadResource(int resourceId) {
        return requestManager.load(resourceId);
    }

    public static class Request {
        private final RequestManager requestManager;
        /**
         * Null until load or loadResource runs. placeholder, skipCaching and into all dereference
         * it, so calling them first throws NullPointerException.
         */
        private DrawableRequestBuilder<?> builder;

        private Request(RequestManager requestManager) {
            this.requestManager = requestManager;
        }

        public Request load(Uri uri) {
            // A new load replaces the builder, dropping any placeholder or caching choice made
            // before it.
            builder = requestManager.load(uri);
            return this;
        }

        public Request loadResource(int resourceId) {
            builder = requestManager.load(resourceId);
            return this;
        }

        public Request placeholder(int resourceId) {
            builder = builder.placeholder(resourceId);
            return this;
        }

        public Request skipCaching(boolean skip) {
            builder = builder.skipMemoryCache(skip)
                    .diskCacheStrategy(skip ? DiskCacheStrategy.NONE : DiskCacheStrategy.RESULT);
            return this;
        }

        public void into(ImageView view) {
            builder.into(view);
        }
    }
}
