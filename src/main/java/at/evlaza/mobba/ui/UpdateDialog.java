/*
 * Offers to install newer form definitions or reports that none are available. The
 * FormUpdateResponse is stored in the fragment arguments so Android can rebuild the dialog, and
 * onCreateDialog reads it back to choose which dialog to build. Installing hands the version and
 * definitions to FormRepo.SaveForms; the other buttons only close the dialog.
 */
package at.evlaza.mobba.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import at.evlaza.mobba.R;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.proxy.messages.FormUpdateResponse;

/**
 * Dialog offering to install a newer form definition version
 */
public class UpdateDialog extends DialogFragment {

    private FormRepo formRepo = FormRepo.getInstance();
    /**
     * Filled in onCreateDialog and read later by the install button.
     */
    private FormUpdateResponse formupdate = null;




    /**
     * Android re-creates a shown dialog, e.g. on rotation, with this constructor and the
     * arguments that the other one set.
     */
    public UpdateDialog() {
    }

    public UpdateDialog(FormUpdateResponse f) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("formupdate", f);
        this.setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = null;

        try {
            this.formupdate = (FormUpdateResponse) this.getArguments().getSerializable("formupdate");

            // The new version must be strictly higher: a last version of 3 with a response of 4
            // offers the install, while 4 with 4 does not. A missing or unsuccessful response also
            // leads to the unavailable notice.
            if (this.formupdate != null && this.formupdate.isSuccess()
                    && this.formRepo.getLastFormVersion() < this.formupdate.getVersion()) {
                d = this.buildAvailable();

            } else {
                d = this.buildUnavailable();
            }
        } catch (Exception e) {
            // Without arguments, as after the no-argument constructor alone, the failure is logged
            // and null is returned.
            Log.e(this.getClass().getName(), "update not possible", e);
        }

        return d;
    }

    private Dialog buildAvailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(R.string.form_update_check);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.form_update_install,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {

                        int version = UpdateDialog.this.formupdate.getVersion();
                        String form = UpdateDialog.this.formupdate.getFormDefinitions();

                        // The raw definitions text is passed on unchanged along with its version.
                        UpdateDialog.this.formRepo.SaveForms(version, form);
                    }
                });

        // AlertDialog closes itself after any button click, so no action is needed here.
        builder.setNegativeButton(R.string.form_update_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {

                    }
                });

        return builder.create();
    }

    private Dialog buildUnavailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(R.string.form_update_check_false);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.form_update_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        return builder.create();
    }
}
