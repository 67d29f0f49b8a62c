/*
 * Shows a title-less dialog fragment, inflated from the validation dialog layout, which closes
 * when its OK button is clicked.
 */
package com.swrve.sdk.conversations.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.swrve.sdk.common.R;

public class ValidationDialog extends DialogFragment implements View.OnClickListener {
    public static ValidationDialog create() {
        ValidationDialog fragment = new ValidationDialog();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Android requires requestFeature before content is set. DialogFragment sets the view
        // returned by onCreateView afterwards, so this is the place for it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cio__validation_dialog, container);
        // This fragment listens only to the OK button, so any click it receives dismisses the
        // dialog.
        view.findViewById(R.id.cio__btnDialogOk).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
