/*
 * Builds one pager page that shows the playlist item at the position stored in its arguments,
 * choosing a layout and preview helper from the item's kind, description and MIME subtype.
 * onAttach stores the PopupActivity and onCreate the context, and onCreateView uses both, so it
 * depends on those callbacks having run first. Only a media preview creates a PlayView, and only
 * then does the fragment register a receiver whose popup events are replayed into that view on
 * launcher handler 0. onDestroyView undoes that registration, closes any PDF preview and hides any
 * web preview. Taps from every preview type send the page position to the activity.
 */
package com.evletor.rfm.preview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.logging.RemoteLogger;
import app.task.BackgroundTask;
import app.util.ScreenUtils;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.evletor.android.rfm.R;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.AppLauncher;
import com.evletor.rfm.PopupActivity;
import com.evletor.rfm.PopupInstance;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.player.ui.PlayView;
import com.evletor.rfm.preview2.IconPreview;
import com.evletor.rfm.preview2.ImagePreview;
import com.evletor.rfm.preview2.PdfPreview;
import com.evletor.rfm.preview2.WebPreview;

public class PreviewFragment extends Fragment {
    /**
     * The hex hash code tells the log lines of different fragment instances apart.
     */
    private final String tag = "PopupFragment@" + Integer.toHexString(hashCode());
    private Context context;
    /**
     * Set from the arguments on each onCreateView and read by every tap handler below.
     */
    private int position;
    private Item item;
    /**
     * Non-null only after setupMediaPreview. Receiver registration, unregistration and
     * configuration forwarding all check it.
     */
    private PlayView contentView;
    private PdfPreview pdfPreview;
    private WebPreview imagePreview;
    private PopupActivity popupActivity;
    /**
     * Events are handed to handler 0 rather than handled in onReceive.
     */
    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (contentView != null) {
                AppLauncher.getInstance().getHandler(0).post(new BackgroundTask() {
                    @Override
                    protected void execute() {
                        final String action = intent.getAction();
                        // A null action becomes "", because a switch on a null String throws
                        // NullPointerException and "" matches no case.
                        switch (action == null ? "" : action) {
                            case "com.evletor.android.rfm.POPUP_EVENT":
                                // The extra defaults to false, so a popup event without it is
                                // ignored.
                                if (intent.getBooleanExtra("this", false)) {
                                    contentView.playFromIntent(intent);
                                }
                                break;
                        }
                    }
                });
            }
        }
    };
    /**
     * One listener serves both the page root and the PlayView, so a tap on either reports the same
     * page position.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            popupActivity.onPageClicked(position);
        }
    };

    /**
     * The position is kept in the arguments Bundle, so a fragment the framework recreates still
     * knows its page.
     */
    public static PreviewFragment newInstance(final int position) {
        final PreviewFragment fragment = new PreviewFragment();
        final Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onCreate: " + savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // Kept for the preview helpers and for PopupInstance calls, including the one in
        // onDestroyView.
        context = getContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        position = getArguments().getInt("position");
        item = popupActivity.getPlaylist().get(position);
        // Assigns the popup's view list to the item's extras field, replacing whatever it held.
        item.extras = PopupInstance.getInstance(context).getViewList();
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onCreateView: " + position + " " + item.kind + " " + item + " " + savedInstanceState);
        }
        View view = null;
        // Only APK and FILE kinds build a view. Any other kind returns null, so that page has no
        // content and no click listener.
        switch (item.kind) {
            case APK:
                view = inflater.inflate(R.layout.preview_icon, container, false);
                setupIconPreview(view, item);
                break;
            case FILE:
                // Unscanned video and audio, disabled application files and disabled files of
                // other types all get the plain icon layout. For example, an unscanned "video"
                // item shows its icon and has no PlayView.
                switch (item.getDescription()) {
                    case "video":
                        if (item.scanned) {
                            view = inflater.inflate(R.layout.preview_video, container, false);
                            setupMediaPreview(view, item);
                        } else {
                            view = inflater.inflate(R.layout.preview_icon, container, false);
                            setupIconPreview(view, item);
                        }
                        break;
                    case "audio":
                        if (item.scanned) {
                            view = inflater.inflate(R.layout.preview_audio, container, false);
                            setupMediaPreview(view, item);
                        } else {
                            view = inflater.inflate(R.layout.preview_icon, container, false);
                            setupIconPreview(view, item);
                        }
                        break;
                    case "image":
                        view = inflater.inflate(R.layout.preview_image, container, false);
                        setupImagePreview(view, item);
                        break;
                    case "text":
                        view = inflater.inflate(R.layout.preview_webview, container, false);
                        initWebPreview(view, item);
                        break;
                    case "application":
                        if (item.enabled) {
                            // The subtype is taken from the title. Only "pdf" gets the PDF layout,
                            // and any other enabled application subtype is shown in the web view.
                            switch (MimeTypes.getSubType(item.getTitle())) {
                                case "pdf":
                                    view = inflater.inflate(R.layout.preview_pdf, container, false);
                                    // On a false result the icon layout replaces the PDF one, but
                                    // pdfPreview still holds the instance, so onDestroyView() still closes it.
                                    if (!setupPdfPreview(view, item)) {
                                        view = inflater.inflate(R.layout.preview_icon, container, false);
                                        setupIconPreview(view, item);
                                    }
                                    break;
                                default:
                                    view = inflater.inflate(R.layout.preview_webview, container, false);
                                    initWebPreview(view, item);
                            }
                        } else {
                            view = inflater.inflate(R.layout.preview_icon, container, false);
                            setupIconPreview(view, item);
                        }
                        break;
                    // Any other description is shown in the web view when the item is enabled.
                    default:
                        if (item.enabled) {
                            view = inflater.inflate(R.layout.preview_webview, container, false);
                            initWebPreview(view, item);
                        } else {
                            view = inflater.inflate(R.layout.preview_icon, container, false);
                            setupIconPreview(view, item);
                        }
                }
                break;
            default:
                break;
        }
        if (view != null) {
            view.setOnClickListener(clickListener);
        }
        if (contentView != null) {
            // Registered against this item, and onDestroyView unregisters it with the same item,
            // so the pair must match.
            PopupInstance.getInstance(context).registerEventReceiver(popupReceiver, item);
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onConfigurationChanged: " + newConfig);
        }
        if (contentView != null) {
            // PlayView gets configuration changes only through this forward.
            contentView.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroyView() {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onDestroyView: " + item);
        }
        super.onDestroyView();
        if (contentView != null) {
            // This uses the same contentView check as registration, so only a fragment that
            // registered the receiver unregisters it.
            PopupInstance.getInstance(context).unregisterEventReceiver(popupReceiver, item);
        }
        if (pdfPreview != null) {
            pdfPreview.close();
        }
        if (imagePreview != null) {
            imagePreview.hide();
        }
    }

    /**
     * The WebPreview is kept in imagePreview so onDestroyView() can hide it. setupImagePreview keeps its
     * ImagePreview in a local only.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebPreview(final View root, final Item item) {
        // TouchListener reports only touches that did not become drags, so scrolling the web
        // content does not count as a page click.
        imagePreview = new WebPreview(root, new TouchListener(new TouchListener.TouchCallback() {
            @Override
            public void onTap(final View v, final MotionEvent event) {
                if (RemoteLogger.isActive()) {
                    RemoteLogger.verbose(tag, "onTouch " + event.getAction());
                }
                popupActivity.onPageClicked(position);
            }
        }));
        imagePreview.show(item);
    }

    private void setupIconPreview(final View view, final Item item) {
        // Icon, image and media previews all paint the page root black before binding.
        view.setBackgroundColor(Color.BLACK);
        new IconPreview(context, view).bind(item);
    }

    private void setupImagePreview(final View view, final Item item) {
        view.setBackgroundColor(Color.BLACK);
        final ImagePreview imagePreview = new ImagePreview(context, view);
        // The image is shown at the activity's screen size, and a tap on it reports the page.
        final ScreenUtils.Size size = ScreenUtils.getScreenSize(popupActivity);
        imagePreview.showMedia(item, size.width, size.height, new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(final View view, final float x, final float y) {
                popupActivity.onPageClicked(position);
            }
        });
    }

    private boolean setupPdfPreview(final View view, final Item item) {
        pdfPreview = new PdfPreview(view);
        // Returns the result of opening the PDF, and onCreateView switches to the icon layout on
        // false.
        return pdfPreview.openWithCallback(item, new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(final View view, final float x, final float y) {
                popupActivity.onPageClicked(position);
            }
        });
    }

    private void setupMediaPreview(final View view, final Item item) {
        view.setBackgroundColor(Color.BLACK);
        final PopupInstance popupInstance = PopupInstance.getInstance(context);
        // Writes the page position and the "popup" MIME type into the item before PlayView reads
        // it.
        item.position = position;
        item.mimeType = "popup";
        // The current screenWidthDp is passed at creation, and later changes arrive through
        // onConfigurationChanged.
        contentView = new PlayView(context, view, item, clickListener, popupInstance, popupActivity, false, false, getResources().getConfiguration().screenWidthDp);
    }

    @Override
    public void onAttach(final Context context) {
        if (RemoteLogger.isActive()) {
            RemoteLogger.verbose(tag, "onAttach " + context);
        }
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity is not a PopupActivity.
        popupActivity = (PopupActivity) getActivity();
    }
}
