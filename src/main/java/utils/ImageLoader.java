/*
 * Wraps one Glide call behind a small builder: the caller fills a Builder with context, URL,
 * placeholder resource, listener and target view, then passes it to load. canLoadImages lets
 * callers skip a load for a destroyed activity.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;

/**
 * Loads contact photos with Glide.
 */
public class ImageLoader {

    /** Glide can load for a context that is not a destroyed activity. */
    public static boolean canLoadImages(Context context) {
        return context != null && !(context instanceof Activity && ((Activity) context).isDestroyed());
    }

    public static void load(Builder request) {
        // Every field is passed as it was set; fields never set reach Glide as 0 for the
        // placeholder and null for the URL, listener and target.
        Glide.with(request.context).load(request.url).placeholder(request.placeholder)
                .listener(request.listener).into(request.target);
    }

    public static class Builder {
        private final Context context;
        private String url;
        private int placeholder;
        private RequestListener<Drawable> listener;
        private ImageView target;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setPlaceholder(int placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public Builder setListener(RequestListener<Drawable> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only records the view; nothing loads until the builder is passed to load.
         */
        public Builder into(ImageView target) {
            this.target = target;
            return this;
        }
    }
}
