/*
 * Shows the app's help string in a dialog without a title and with a single OK button. Newlines
 * are converted to HTML breaks before rendering.
 */
package com.dravatro.phoneshield.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravatro.phoneshield.R;

/**
 * Lazily created single instance; repeated calls while the dialog is showing on the same screen
 * do nothing.
 */
public class DialogHelp {
    private static DialogHelp mDialogClass;
    private Dialog mDialog;

    public static DialogHelp getInstance() {
        if (mDialogClass == null) {
            mDialogClass = new DialogHelp();
        }
        return mDialogClass;
    }

    private DialogHelp() {

    }


    public void show(Context mContext) {
        // Same guard as DialogConfirm: the Dialog's context wraps the one it was given, so the
        // base context is compared with the caller's.
        if (mContext == null || (mDialog != null && mDialog.isShowing()
                && ((ContextWrapper) mDialog.getContext()).getBaseContext() == mContext)) return;
        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.help_dialog);
        TextView tvMessage = (TextView) mDialog.findViewById(R.id.tvMessage);
        TextView tvOk = (TextView) mDialog.findViewById(R.id.tvOk);
        String msg = mContext.getString(R.string.help);
        // Html.fromHtml treats a plain newline as whitespace, so "a\nb" would run together. As
        // "a<br>b" it keeps the line break.
        msg = msg.replaceAll("\n", "<br>");
        tvMessage.setText(Html.fromHtml(msg));
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mDialog is not cleared here. The dismissed dialog reports isShowing false, so
                // the next show still builds a new one. With setCancelable left unset, Back also
                // closes it.
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }
}
