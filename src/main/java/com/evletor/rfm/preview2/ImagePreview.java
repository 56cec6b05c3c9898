/*
 * Shows an image file in a preview pane, using an animated GIF view when the title gives a gif
 * subtype and a decoded bitmap with pinch zoom for everything else. If the GIF fails to load, its
 * callback posts a task to the main handler that reruns the static path with the same item, size
 * and listener. Only one of the two views is visible after either path has run. A container-backed
 * instance shows and hides itself; a view-backed one leaves that to the caller.
 */
package com.evletor.rfm.preview2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.task.BackgroundTask;
import app.task.ClipCallback;
import app.image.loader.BitmapUtils;
import uk.co.senab.photoview.PhotoViewAttacher;

import com.evletor.android.rfm.R;
import com.evletor.media.JSAnimatedGIF;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.item.Item;

public class ImagePreview {
    private final Context context;
    private final ViewGroup container;
    private final ImageView image;
    private final JSAnimatedGIF animatedGif;


    public ImagePreview(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
        View view = LayoutInflater.from(this.context).inflate(R.layout.preview_image, this.container);
        this.image = (ImageView) view.findViewById(R.id.image);
        this.animatedGif = (JSAnimatedGIF) view.findViewById(R.id.imageAnimatedGIF);
    }


    public ImagePreview(Context context, View view) {
        this.context = context;
        this.container = null;
        this.image = (ImageView) view.findViewById(R.id.image);
        this.animatedGif = (JSAnimatedGIF) view.findViewById(R.id.imageAnimatedGIF);
    }


    public void hide() {
        ViewGroup viewGroup = this.container;
        if (viewGroup != null) {
            viewGroup.setVisibility(View.GONE);
        }
    }


    /**
     * Same as showMedia with no tap listener.
     */
    public void show(Item item, int width, int height) {
        showMedia(item, width, height, null);
    }


    public void showMedia(Item item, int width, int height, PhotoViewAttacher.OnViewTapListener listener) {
        ViewGroup viewGroup = this.container;
        if (viewGroup != null) {
            viewGroup.setVisibility(View.VISIBLE);
        }
        // The choice rests on the subtype derived from the title, not the file contents; only an
        // exact "gif" takes the animated branch.
        String extension = MimeTypes.getSubType(item.getTitle());
        if (!extension.equals("gif")) {
            showImage(item, width, height, listener);
        } else {
            this.image.setVisibility(View.GONE);
            this.animatedGif.setVisibility(View.VISIBLE);
            // The callback keeps the item, size and listener so that a failed GIF load can be
            // redone as a static image.
            this.animatedGif.loadMovie(item.getFile(), true, new ImageLoadCallback(this, item, width, height, listener));
        }
    }


    final void showImage(Item item, int width, int height, PhotoViewAttacher.OnViewTapListener listener) {
        this.image.setVisibility(View.VISIBLE);
        this.animatedGif.setVisibility(View.GONE);
        // Decodes the file at the given width and height; zoom is only attached in the callback,
        // once the decode reports back.
        BitmapUtils.setBitmapFromFileWithCallback(this.context,
                this.image, item.getFile(), width, height, true,
                AppLauncher.getInstance().mainHandler, new ClipCallback() {
                    @Override
                    public boolean call(Object... result) {
                        // Each call attaches a new PhotoViewAttacher with FIT_CENTER and the
                        // listener, which is null when show was used.
                        PhotoViewAttacher zoomer = new PhotoViewAttacher(ImagePreview.this.image, true);
                        zoomer.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        zoomer.setOnViewTapListener(listener);
                        return false;
                    }
                });
    }

    // Falls back to a static image when the animated GIF could not be loaded.
    static class ImageLoadCallback implements ClipCallback {
        final ImagePreview owner;
        final Item item;
        final int width;
        final int height;
        final PhotoViewAttacher.OnViewTapListener listener;

        static class ImageReloadTask extends BackgroundTask {
            final ImageLoadCallback callback;

            ImageReloadTask(ImageLoadCallback callback) {
                this.callback = callback;
            }

            @Override
            protected void execute() {
                this.callback.owner.showImage(this.callback.item, this.callback.width, this.callback.height, this.callback.listener);
            }
        }

        ImageLoadCallback(ImagePreview owner, Item item, int width, int height, PhotoViewAttacher.OnViewTapListener listener) {
            this.owner = owner;
            this.item = item;
            this.width = width;
            this.height = height;
            this.listener = listener;
        }

        @Override
        public boolean call(Object... result) {
            // result[0] must be a Boolean success flag; when it is true nothing else happens and
            // the GIF view stays visible.
            if (!((Boolean) result[0]).booleanValue()) {
                // The posted task runs showImage, which makes the static image visible and hides
                // the GIF view.
                AppLauncher.getInstance().mainHandler.post(new ImageReloadTask(this));
            }
            return false;
        }
    }
}
