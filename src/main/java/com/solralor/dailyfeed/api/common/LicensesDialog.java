/*
 * Builds a dialog that shows a licenses layout with a close button. Tapping the license area of
 * the layout opens the license page in a browser through IntentHelper. IntentHelper shows a toast
 * with the browser-error string if no app can handle the link.
 */
package com.solralor.dailyfeed.api.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.solralor.dailyfeed.api.R;

public class LicensesDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.licenses_dialog_title);

        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The null parent is passed because the builder attaches the view itself through setView
        // below.
        View detailView = inflater.inflate(R.layout.dialog_licenses, null);

        LinearLayout clickable_layout = (LinearLayout) detailView.findViewById(R.id.license_layout);
        clickable_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on each tap. IntentHelper resolves the error string only at that moment and
                // starts the view intent as a new task.
                IntentHelper.openUrl(getActivity(), "http://www.apache.org/licenses/LICENSE-2.0.html",
                        R.string.browser_error_no_client_installed);
            }
        });

        builder.setView(detailView);

        return builder.create();
    }

}
