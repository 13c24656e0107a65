/*
 * Hosts a progress bar, a percentage label and a cancel button inside a DialogFragment that the
 * user cannot close by pressing back or touching outside. Callers push progress through
 * updateProgress. Pressing cancel only notifies the registered Listener.
 */
package com.meldatra.cut.main.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.meldatra.cut.R;

public class ProgressDialog extends DialogFragment implements DialogInterface.OnKeyListener {

    private ProgressBar mProgressBar;
    private TextView mProgressText;

    public interface Listener {
        void onCanceled();
    }

    Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
         // The style must be set here, before onCreateDialog builds the dialog.
         super.onCreate(savedInstanceState);
         setStyle(DialogFragment.STYLE_NO_TITLE,
        android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mProgressText = view.findViewById(R.id.progress_text);
        view.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only notifies the listener, which is left to dismiss the fragment or
                        // stop the work. Without a listener, pressing it has no effect.
                        if (mListener != null) {
                            mListener.onCanceled();
                        }
                    }}
        );
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // These are set on the Dialog itself, together with the key listener, so neither back
        // presses nor outside touches close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        return dialog;
    }

    /**
     * Valid only after onCreateView has assigned the views. Passing 42 moves the bar to 42 and
     * shows 42%.
     */
    public void updateProgress(int percentage) {
        mProgressBar.setProgress(percentage);
        mProgressText.setText(String.format("%d%%", percentage));
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
