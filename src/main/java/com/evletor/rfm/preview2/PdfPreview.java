/*
 * Shows a PDF file one page at a time in an image view, handing the previous and next buttons,
 * page label and progress indicator to a PdfPageViewer. Each open closes the previous viewer and
 * builds a new one; once the first page is shown, pinch zoom is attached to the image. A failed
 * open closes the preview and returns false.
 */
package com.evletor.rfm.preview2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.task.ClipCallback;
import uk.co.senab.photoview.PhotoViewAttacher;
import lib.common.widget.ProgressIndicator;

import com.evletor.android.rfm.R;
import com.evletor.media.PdfPageViewer;
import com.evletor.rfm.item.Item;

public class PdfPreview {
    private final ViewGroup container;
    private final ImageView image;
    private final ImageView previousButton;
    private final ImageView nextButton;
    private final TextView pageText;
    private final ProgressIndicator progress;
    private PdfPageViewer pdf;


    public PdfPreview(Context ctx, ViewGroup container) {
        this.container = container;
        View view = LayoutInflater.from(ctx).inflate(R.layout.preview_pdf, this.container);
        this.image = (ImageView) view.findViewById(R.id.image);
        this.previousButton = (ImageView) view.findViewById(R.id.imagePdfPrevious);
        this.nextButton = (ImageView) view.findViewById(R.id.imagePdfNext);
        this.pageText = (TextView) view.findViewById(R.id.textPdf);
        this.progress = new ProgressIndicator(view.findViewById(R.id.jsLayoutProgress), true);
    }

    public PdfPreview(View root) {
        this.container = null;
        this.image = (ImageView) root.findViewById(R.id.image);
        this.previousButton = (ImageView) root.findViewById(R.id.imagePdfPrevious);
        this.nextButton = (ImageView) root.findViewById(R.id.imagePdfNext);
        this.pageText = (TextView) root.findViewById(R.id.textPdf);
        this.progress = new ProgressIndicator(root.findViewById(R.id.jsLayoutProgress), true);
    }


    public boolean open(Item item) {
        return openWithCallback(item, null);
    }


    /**
     * Returns true once the file opens and page 0 is requested; the tap callback may be null, as
     * open passes it.
     */
    public boolean openWithCallback(Item item, final PhotoViewAttacher.OnViewTapListener callback) {
        if (this.container != null) {
            this.container.setVisibility(View.VISIBLE);
        }
        if (this.pdf != null) {
            // An earlier document is closed before the field is replaced, so only one viewer
            // drives the shared views.
            this.pdf.close();
        }
        this.pdf = new PdfPageViewer(true, this.image, this.previousButton, this.nextButton, this.pageText, this.progress);
        if (this.pdf.open(item.getFile())) {
            // Zoom is attached in the page callback, after page 0 is shown, with FIT_CENTER and
            // the caller's tap listener.
            this.pdf.showPage(0, new ClipCallback() {
                @Override
                public boolean call(Object... params) {
                    PhotoViewAttacher zoomer = new PhotoViewAttacher(PdfPreview.this.image, true);
                    zoomer.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    zoomer.setOnViewTapListener(callback);
                    return false;
                }
            });
            return true;
        }
        // On failure the preview hides itself and drops the new viewer before reporting false.
        close();
        return false;
    }

    /**
     * A second call only hides the container, since the viewer field is already null after the
     * first.
     */
    public void close() {
        if (this.container != null) {
            this.container.setVisibility(View.GONE);
        }
        if (this.pdf != null) {
            this.pdf.close();
            this.pdf = null;
        }
    }
}
