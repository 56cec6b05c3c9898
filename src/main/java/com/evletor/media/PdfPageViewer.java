/*
 * Shows one page of a PDF at a time in an image view, with optional previous and next buttons and
 * a page label. A file is opened into a renderer and page descriptor that close releases. showPage
 * renders the page either on the calling thread or on a new thread whose result is posted back
 * through the handler, then refreshes the controls and calls the page callback. Renderer and page
 * access is synchronized, and every renderer call is gated on API level 21, so on older devices it
 * does nothing and the queries return -1.
 */
package com.evletor.media;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.logging.RemoteLogger;
import app.util.DeviceInfo;

import app.ui.PageStateListener;
import app.task.BackgroundTask;
import app.task.ClipCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class PdfPageViewer {
    private final String logTag = "JSPdfRenderer@" + Integer.toHexString(hashCode());
    private final boolean useBackgroundThread;
    /**
     * Created with no looper argument, so it binds to the constructing thread's looper; posted
     * view updates and listener calls run on that thread.
     */
    private final Handler handler = new Handler();
    private final PageStateListener listener;
    private final ImageView pageView;
    private final ImageView prevButton;
    private final ImageView nextButton;
    private final TextView pageLabel;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Callback from the most recent showPage call, reused by the previous and next buttons.
     */
    private ClipCallback pageListener;

    public PdfPageViewer(boolean inBackground, ImageView pageView, ImageView prevButton, ImageView nextButton, TextView pageLabel, PageStateListener listener) {
        super();
        useBackgroundThread = inBackground;
        this.pageView = pageView;
        this.prevButton = prevButton;
        this.nextButton = nextButton;
        this.pageLabel = pageLabel;
        this.listener = listener;
        // Controls start hidden and are shown by updateControls only once a document has more than
        // one page.
        if (null != prevButton) {
            prevButton.setVisibility(View.INVISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceInfo.isApi21OrLater()) {
                        showPage(getCurrentIndex() - 1, pageListener);
                    }
                }
            });
        }
        if (null != nextButton) {
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceInfo.isApi21OrLater()) {
                        showPage(getCurrentIndex() + 1, pageListener);
                    }
                }
            });
        }
        if (null != pageLabel) {
            pageLabel.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressWarnings("unused")
    private void notifyPageReady() {
        if (null != listener) {
            handler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    listener.onPageReady();
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private void notifyPageLoading() {
        if (null != listener) {
            handler.post(new BackgroundTask() {
                @Override
                protected void execute() {
                    listener.onPageLoading();
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private void updateControls() {
        // For page index 0 of 5, previous is disabled, next is enabled and the label reads "1/5".
        // Controls made visible are never hidden here again.
        int pageCount = getPageCount();
        int pageIndex = getCurrentIndex();
        if (null != prevButton) {
            if (1 < pageCount) {
                prevButton.setVisibility(View.VISIBLE);
            }
            prevButton.setEnabled(0 != pageIndex);
        }
        if (null != nextButton) {
            if (1 < pageCount) {
                nextButton.setVisibility(View.VISIBLE);
            }
            nextButton.setEnabled((pageIndex + 1) < pageCount);
        }
        if (null != pageLabel) {
            if (1 < pageCount) {
                pageLabel.setVisibility(View.VISIBLE);
            }
            pageLabel.setText(String.format(Locale.ENGLISH, "%d/%d", pageIndex + 1, pageCount));
        }
        notifyPageReady();
    }

    @SuppressWarnings("unused")
    public int getPageCount() {
        // Returns -1 when no document is open or the API level is too low.
        if (DeviceInfo.isApi21OrLater() && (null != pdfRenderer)) {
            return pdfRenderer.getPageCount();
        }
        return -1;
    }

    @SuppressWarnings("unused")
    public synchronized int getCurrentIndex() {
        if (DeviceInfo.isApi21OrLater() && (null != pdfRenderer)) {
            return currentPage.getIndex();
        }
        return -1;
    }

    @SuppressWarnings("unused")
    public boolean open(File file) {
        if (!DeviceInfo.isApi21OrLater()) {
            return false;
        }
        // Any earlier document is released before opening a new one.
        close();
        try {
            fileDescriptor =
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                pdfRenderer = new PdfRenderer(fileDescriptor);
            } finally {
                // If the renderer constructor throws, the descriptor is closed here; the exception
                // then reaches the catch blocks and the method returns false.
                if (null == pdfRenderer) {
                    fileDescriptor.close();
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            RemoteLogger.debug(logTag, e);
        } catch (IOException e) {
            RemoteLogger.verbose(logTag, e);
        } catch (SecurityException e) {
            RemoteLogger.verbose(logTag, e);
        }
        return false;
    }

    @SuppressWarnings("unused")
    public synchronized void close() {
        // The open page is closed before the renderer, and the renderer before its descriptor.
        if (DeviceInfo.isApi21OrLater() && (null != pdfRenderer)) {
            try {
                if (null != currentPage) {
                    currentPage.close();
                    currentPage = null;
                }
                pdfRenderer.close();
                pdfRenderer = null;
                fileDescriptor.close();
                fileDescriptor = null;
            } catch (IOException e) {
                RemoteLogger.verbose(logTag, e);
            }
        }
    }

    @SuppressWarnings("unused")
    public void showPage(final int pageIndex, ClipCallback listener) {
        if (DeviceInfo.isApi21OrLater()) {
            pageListener = listener;
            // Indexes at or beyond the page count are ignored; the callback is still stored for
            // later button presses.
            if ((null != pdfRenderer) && (pageIndex < getPageCount())) {
                if (useBackgroundThread) {
                    // Renders off the calling thread and posts the bitmap back through the
                    // handler, so the view, the controls and the callback are touched only on the
                    // handler's thread.
                    new Thread(new BackgroundTask() {
                        @Override
                        protected void execute() {
                            if (DeviceInfo.isApi21OrLater()) {
                                final Bitmap bitmap = renderPage(pageIndex);
                                handler.post(new BackgroundTask() {
                                    @Override
                                    protected void execute() {
                                        pageView.setImageBitmap(bitmap);
                                        updateControls();
                                        if (null != pageListener) {
                                            pageListener.call(pageIndex);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // Synchronous path: renders and updates the view on the calling thread.
                    pageView.setImageBitmap(renderPage(pageIndex));
                    updateControls();
                    if (null != pageListener) {
                        pageListener.call(pageIndex);
                    }
                }
            }
        }
    }

    private synchronized Bitmap renderPage(int pageIndex) {
        if (DeviceInfo.isApi21OrLater()) {
            notifyPageLoading();
            // The previous page is closed first, because the platform renderer allows only one
            // open page at a time.
            if (null != currentPage) {
                currentPage.close();
            }
            currentPage = pdfRenderer.openPage(pageIndex);
            // The bitmap matches the page's size in points, and the page is then rendered into it
            // in display mode.
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            if (RemoteLogger.isActive()) {
                RemoteLogger.verbose(logTag, "page: " + currentPage.getWidth() + "x" + currentPage.getHeight() +
                        " bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
            return bitmap;
        }
        return null;
    }

}
