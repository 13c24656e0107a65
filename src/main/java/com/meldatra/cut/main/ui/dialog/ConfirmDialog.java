/*
 * Shows a modal message with yes and no buttons, using the BaseDialog style and the dialog_confirm
 * layout. The no button only dismisses. The yes button has no handler here, so callers attach one
 * through getPositiveButton. Back presses and outside touches cannot close it.
 */
package com.meldatra.cut.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldatra.cut.R;

public class ConfirmDialog extends Dialog implements DialogInterface.OnKeyListener {

    private Button mBtnYes;
    private Button mBtnNo;
    private Context mContext;
    private TextView mMessage;

    public ConfirmDialog(Context context) {
        super(context, R.style.BaseDialog);
        mContext = context;
        setContentView(R.layout.dialog_confirm);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnKeyListener(this);
        mMessage = findViewById(R.id.message);
        mBtnYes = findViewById(R.id.btn_yes);
        mBtnNo = findViewById(R.id.btn_no);
        mBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public Button getPositiveButton() {
        return mBtnYes;
    }

    public Button getNegativeButton() {
        return mBtnNo;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // Returning true consumes both the down and up events of the back key, so the dialog's
        // default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
