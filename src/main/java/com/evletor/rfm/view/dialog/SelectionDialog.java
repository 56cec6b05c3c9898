/*
 * Message dialog with three action buttons and an optional select-all toggle, each forwarding to
 * an ActionListener that is set later. Touching outside does not cancel it. The toggle flips the
 * selectAll flag, swaps its icon, then notifies the listener, so isSelectAll already returns the
 * new state inside onToggleAll.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evletor.android.rfm.R;
import com.evletor.rfm.item.Item;

public class SelectionDialog extends MessageDialog {
    private ActionListener listener;
    /**
     * Starts false whatever the constructor argument is; that argument only decides whether the
     * toggle button is set up.
     */
    private boolean selectAll;

    public SelectionDialog(Context context, boolean selectAll) {
        super(context);
        setCancelOnOutsideTouch(false);
        setBottomButton1(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks let clicks arrive before setActionListener is called; they then
                // do nothing.
                if (listener != null) {
                    listener.onFirstAction();
                }
            }
        });
        showBottomButton2(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSecondAction();
                }
            }
        });
        setTopLeftButton(0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThirdAction();
                }
            }
        });
        setFirstImageResource(0, null, null);
        if (selectAll) {
            // The button is shown through the base class with a zero resource and no listener,
            // then its own listener is attached directly.
            setBottomRightButton(0, null);
            final ImageView selectAllButton = (ImageView) findViewById(R.id.imageBottomRight);
            selectAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectionDialog.this.selectAll = !SelectionDialog.this.selectAll;
                    if (SelectionDialog.this.selectAll) {
                        selectAllButton.setImageResource(R.drawable.ic_button_done_all_w);
                    } else {
                        selectAllButton.setImageResource(R.drawable.ic_button_done_all_i);
                    }
                    if (listener != null) {
                        listener.onToggleAll();
                    }
                }
            });
        }
    }

    public void setItem(Item entry) {
        // The thumbnail icon is added only when one exists, but setEntry is called either way.
        if (entry.getThumbnail() != null) {
            addIconButton(entry.getThumbnail(), null, null);
        }
        setEntry(entry);
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public interface ActionListener {
        void onFirstAction();

        void onSecondAction();

        void onThirdAction();

        void onToggleAll();
    }
}
