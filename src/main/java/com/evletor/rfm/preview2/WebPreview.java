/*
 * Shows a file in a WebView with JavaScript enabled. A container-backed instance inflates the
 * WebView on its first show; a view-backed one finds it at construction and forwards touches to
 * the given listener. The loaded flag records that a page was shown, so hide only blanks the view
 * after a show.
 */
package com.evletor.rfm.preview2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.item.Item;

public class WebPreview {
    private final Context context;
    private final ViewGroup container;
    private WebView webView;
    private boolean loaded;

    public WebPreview(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebPreview(View root, View.OnTouchListener touchListener) {
        this.context = null;
        this.container = null;
        this.webView = (WebView) root.findViewById(R.id.webView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setOnTouchListener(touchListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void show(Item item) {
        if (this.container != null) {
            if (this.webView == null) {
                // Inflated only once; later shows reuse the same WebView.
                this.webView = (WebView) LayoutInflater.from(this.context).inflate(R.layout.preview_webview, this.container).findViewById(R.id.webView);
                this.webView.getSettings().setJavaScriptEnabled(true);
            }
            this.container.setVisibility(View.VISIBLE);
        }
        // Loading about:blank first replaces the previous page before the new file URI is
        // requested.
        loadUrl("about:blank");
        loadUrl(item.getFile().toURI().toString());
        this.loaded = true;
    }

    public void hide() {
        if (this.container != null) {
            this.container.setVisibility(View.GONE);
        }
        if (this.loaded) {
            loadUrl("about:blank");
        }
        this.loaded = false;
    }

    private void loadUrl(String url) {
        // In container mode the WebView is null until the first show, so loads before then do
        // nothing.
        if (this.webView != null) {
            this.webView.loadUrl(url);
        }
    }
}
