/*
 * Collects the title, message, an optional item list and up to two buttons in a builder, then
 * create() copies them into a fresh dialog; show() is create() followed by show. Items are not
 * passed to AlertDialog's own list support: they become a ListView set as the dialog's custom
 * view, so the builder wires the row clicks itself. Anything left unset stays out, so a null
 * button text adds no button and null items add no list.
 */
package app.lock.core;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * An alert dialog put together by ConfirmDialogBuilder. Theme 0 takes the alert dialog theme of
 * the context. A click on an item or a button closes the dialog after its listener has run.
 */
public class ConfirmDialog extends AlertDialog {

    protected ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class ConfirmDialogBuilder {
        private Context context;
        private int themeResId;
        private CharSequence title;
        private CharSequence message;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults to true, so the back key cancels the dialog unless setCancelable(false) is
         * called.
         */
        private boolean cancelable = true;

        public ConfirmDialogBuilder(Context context) {
            this(context, 0);
        }

        public ConfirmDialogBuilder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public ConfirmDialogBuilder setTitle(int titleId) {
            // getText keeps any styling in the string resource, which a plain String would lose.
            title = context.getText(titleId);
            return this;
        }

        public ConfirmDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        /**
         * Gives the same result as setMessage(int).
         */
        public ConfirmDialogBuilder setMessageRes(int messageId) {
            return setMessage(messageId);
        }

        public ConfirmDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // Loads a string array resource; the position later passed to the listener is an index
            // into this array.
            items = context.getResources().getTextArray(itemsId);
            itemsListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        public ConfirmDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(context, themeResId);
            dialog.setTitle(title);
            dialog.setMessage(message);
            if (items != null) {
                // Built with dialog.getContext(), the themed context, so the rows follow the
                // dialog's theme rather than the builder's context.
                ListView listView = new ListView(dialog.getContext());
                listView.setAdapter(new ArrayAdapter<>(dialog.getContext(),
                        android.R.layout.simple_list_item_1, items));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The tapped position is passed as the "which" argument, the same value
                        // AlertDialog's own item lists deliver.
                        itemsListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                dialog.setView(listView);
            }
            if (positiveText != null) {
                // The listener is passed straight on; with a null listener the button still closes
                // the dialog, since AlertDialog dismisses after any button.
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            // Applied last, after every part has been added.
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public ConfirmDialog show() {
            ConfirmDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
