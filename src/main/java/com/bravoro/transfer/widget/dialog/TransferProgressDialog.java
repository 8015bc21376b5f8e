/*
 * Dialog showing the transfer progress layout, made only through its builder, whose setters change
 * the cancel click, progress bar and message of the dialog built last.
 */
package com.bravoro.transfer.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hcsjkl.aijm.R;

public class TransferProgressDialog extends Dialog {
    private TransferProgressDialog(Context context) {
        super(context);
        // Setting the content view here lets the builder's findViewById calls find the views right
        // after build().
        setContentView(R.layout.dialog_transfer_progress);
    }

    public static class TransferProgressDialogBuilder {
        private final Context context;
        private TransferProgressDialog dialog;

        public TransferProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public TransferProgressDialog build() {
            dialog = new TransferProgressDialog(context);
            return dialog;
        }

        /**
         * build() must come first; before it, dialog is null and every setter throws
         * NullPointerException.
         */
        public void setListener(View.OnClickListener listener) {
            dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
        }

        public void setProgress(int progress) {
            ((ProgressBar) dialog.findViewById(R.id.progress_bar)).setProgress(progress);
        }

        public void setMessage(String message) {
            ((TextView) dialog.findViewById(R.id.txt_message)).setText(message);
        }
    }
}
