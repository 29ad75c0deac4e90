/*
 * Shows a confirmation dialog with a message, Cancel and OK, through one lazily created shared
 * instance. OK runs the caller's listener and then dismisses. Both buttons clear mDialog, so the
 * next show builds a new dialog.
 */
package com.dravatro.phoneshield.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravatro.phoneshield.R;

public class DialogConfirm {
    private static DialogConfirm mDialogClass;
    private Dialog mDialog;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static DialogConfirm getInstance() {
        if (mDialogClass == null) {
            mDialogClass = new DialogConfirm();
        }
        return mDialogClass;
    }

    private DialogConfirm() {

    }

    public void show(Context context, String msg, final OnButtonClickListener listener) {
        // A second call while this screen's dialog is showing is ignored rather than stacking
        // dialogs; one still marked showing on a destroyed screen is replaced.
        if (context == null || (mDialog != null && mDialog.isShowing()
                && ((ContextWrapper) mDialog.getContext()).getBaseContext() == context)) return;
        // Dialog wraps the given context, which is why the guard above compares the wrapper's base
        // context with the caller's context.
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches can't close it, so the dialog ends only through Cancel or OK.
        mDialog.setCancelable(false);
        mDialog.setContentView(R.layout.confirm_dialog);
        TextView tvMessage = (TextView) mDialog.findViewById(R.id.tvMessage);
        TextView tvCancel = (TextView) mDialog.findViewById(R.id.tvCancel);
        TextView tvOk = (TextView) mDialog.findViewById(R.id.tvOk);
        tvMessage.setText(msg);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                mDialog = null;
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismissal, so it sees the dialog still showing. It must
                // be non-null for OK to work.
                listener.onOk();
                mDialog.dismiss();
                mDialog = null;
            }
        });
        mDialog.show();
    }

    public interface OnButtonClickListener {
        public void onOk();
    }
}
