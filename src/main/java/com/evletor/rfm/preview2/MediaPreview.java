/*
 * Plays an audio or video file inside a preview pane and reacts to a player pager's page events.
 * show stops earlier playback, rebuilds the container's content from a layout chosen by the item,
 * and creates a PlayView whose clicks toggle whichever page holder is currently ready. The
 * controller field is set by onPageReady and cleared by onPageStopped, so clicks while no page is
 * ready do nothing.
 */
package com.evletor.rfm.preview2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletor.android.rfm.R;
import com.evletor.media.JsMediaPlayer;
import com.evletor.rfm.item.FileItem;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.player.ui.PlayControl;
import com.evletor.rfm.player.ui.PlayView;
import com.evletor.rfm.player.ui.PlaybackInstance;

public class MediaPreview implements PlayControl.PagerListener {
    private final Context context;
    private final ViewGroup container;
    private PlayControl.PageHolder controller;
    private PlayView player;

    public MediaPreview(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    @Override
    public void onPageReady(PlayControl.PageHolder holder, int position) {
        this.controller = holder;
        holder.onShow();

    }

    @Override
    public void onPageStopped(PlayControl.PageHolder holder, int position) {
        this.controller = null;
        holder.onHide();

    }

    @Override
    public void onPageChanged(PlayControl.PageHolder holder, int position) {
        // A page change only hides the holder; the stored controller stays until onPageStopped.
        holder.onHide();
    }


    public void show(Item item) {
        int resourceId;
        stopPlayback();
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
            this.container.removeAllViews();
        }
        // Assumes the item is a FileItem; loaded being true picks the audio layout, false the
        // video one.
        if (((FileItem) item).loaded) {
            resourceId = R.layout.preview_audio;
        } else {
            resourceId = R.layout.preview_video;
        }
        View itemView = LayoutInflater.from(this.context).inflate(resourceId, this.container);
        PlaybackInstance instance = new PlaybackInstance(this.context, false);

        // The item's mimeType is overwritten with "preview" before PlayView receives it, and the
        // change stays on the item afterwards.
        item.mimeType = "preview";
        this.player = new PlayView(this.context, itemView, item, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaPreview.this.controller != null) {
                    MediaPreview.this.controller.toggle();
                }
            }
        }, instance, this, true, false, 0);
        // The control can only be set once the PlayView exists, since it comes from the player.
        instance.setControl(this.player.getController());
    }

    public void hide() {
        if (this.container != null) {
            this.container.setVisibility(View.GONE);
        }
        stopPlayback();
    }

    public void stopPlayback() {
        if (this.player != null) {
            // The player is kept after STOP, so every later call sends STOP again.
            this.player.getPlayerModel().sendCommand(JsMediaPlayer.PlayerAction.STOP);
        }
    }
}
