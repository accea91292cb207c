/*
 * Shows a bottom sheet with a title, a message and yes/no buttons, and reports the choice to a
 * listener. newInstance fills the fields directly and registers the sheet as an observer of the
 * given owner's lifecycle. When that owner stops, the sheet hides any soft keyboard and closes
 * itself. A tap on either button calls the listener first and then dismisses the sheet.
 */
package com.ixvevex.asr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.debug.AppLogger;

public class BottomSheetYesNoDialog extends BottomSheetDialogFragment implements DefaultLifecycleObserver {

    private YesNoListener listener;
    private String title;
    private String message;

    /**
     * The listener, title and message live only in fields, not in the fragment's arguments, which
     * is why onCreate checks the listener after a recreation.
     */
    public static BottomSheetYesNoDialog newInstance(String title, String message, boolean useDarkTheme, LifecycleOwner
        lifecycleOwner, YesNoListener listener) {
        BottomSheetYesNoDialog modalBottomSheet = new BottomSheetYesNoDialog();
        // The style argument is STYLE_NORMAL; only the theme resource changes with useDarkTheme.
        modalBottomSheet.setStyle(STYLE_NORMAL, useDarkTheme ? R.style.Theme_MaterialComponents_BottomSheetDialog : R.style.Theme_MaterialComponents_Light_BottomSheetDialog);
        modalBottomSheet.setTitle(title);
        modalBottomSheet.setMessage(message);
        modalBottomSheet.setListener(listener);
        modalBottomSheet.observeLifecycle(lifecycleOwner);
        return modalBottomSheet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system after a rotation or a process restore, the sheet has lost its
        // listener, title and message, so it closes as its owner's onStop meant it to.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back button can still close the sheet, but a tap outside it cannot.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.bottom_sheet_yes_no_dialog, container, false);
        TextView titleTv = (TextView) v.findViewById(R.id.title);
        TextView messageTv = (TextView) v.findViewById(R.id.message);
        titleTv.setText(title);
        messageTv.setText(message);
        // Lambdas route the clicks to the private handlers, which need the listener set by
        // newInstance.
        v.findViewById(R.id.no).setOnClickListener(view -> onNoClicked(view));
        v.findViewById(R.id.yes).setOnClickListener(view -> onYesClicked(view));
        return v;
    }

    /**
     * The listener is called before the dismissal, so it runs while the sheet is still showing.
     */
    private void onYesClicked(View view) {
        listener.onYes();
        getDialog().dismiss();
    }

    private void onNoClicked(View view) {
        listener.onNo();
        getDialog().dismiss();
    }


    public void setListener(YesNoListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Registers the sheet itself, so the owner's lifecycle events reach the
     * DefaultLifecycleObserver callbacks below rather than the fragment's own lifecycle methods.
     */
    public void observeLifecycle(LifecycleOwner
                                     lifecycleOwner) {
        lifecycleOwner.getLifecycle().addObserver(BottomSheetYesNoDialog.this);
    }


    /**
     * This is the observer callback for the owner's stop, separate from the fragment's no-argument
     * onStop. It acts only while the dialog is showing.
     */
    @Override
    public void onStop(LifecycleOwner
                      owner) {
        if (getDialog() != null && getDialog().isShowing()) {
            if (App.DEBUG) {
                AppLogger.log("BottomSheetYesNoDialog", "onStop() called an dialog was showing. Dismissing.");
            }
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the focused view's window token before dismissing. If
            // any piece is missing, such as no active input method, no window or no focused view,
            // the hide is skipped and the dismiss still happens.
            if (imm != null && imm.isActive()) {
                Window window = getDialog().getWindow();
                if (window != null) {
                    View currentFocus = window.getCurrentFocus();
                    if (currentFocus != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                }
            }
            getDialog().dismiss();
        }
    }

    public interface YesNoListener {
        void onYes();

        void onNo();
    }
}
