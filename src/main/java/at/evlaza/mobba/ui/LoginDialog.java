/*
 * Asks the user for e-mail and password, prefilled from the saved settings when credentials are
 * set. The login button sends an AuthenticateRequest through MobbaService. On success the
 * credentials are saved via SettingsRepo, showAlert is cleared and the dialog closes; otherwise
 * the error text is shown and the dialog stays open. showAlert starts true and becomes false only
 * after a successful login.
 */
package at.evlaza.mobba.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.dal.SettingsRepo;
import at.evlaza.mobba.models.Settings;
import at.evlaza.mobba.proxy.MobbaService;
import at.evlaza.mobba.proxy.messages.AuthenticateRequest;
import at.evlaza.mobba.proxy.messages.AuthenticateResponse;

/**
 * Dialog for logging in the user
 */
public class LoginDialog extends DialogFragment {

    private View view;
    private SettingsRepo settingsRepo = SettingsRepo.getInstance();

    public boolean showAlert = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        final TextView tvError = (TextView) this.view.findViewById(R.id.dialog_login_error);
        final EditText tbEmail = (EditText) this.view.findViewById(R.id.dialog_login_email);
        final EditText tbPassword = (EditText) this.view.findViewById(R.id.dialog_login_password);

        Button pbPositive = (Button) this.view.findViewById(R.id.dialog_login_login);
        Button pbNegative = (Button) this.view.findViewById(R.id.dialog_login_chancel);

        // This one Settings object is read at creation and, after a successful login, updated and
        // saved.
        final Settings settings = this.settingsRepo.LoadSettings();
        if (settings.isCredentialsSet()) {
            tbEmail.setText(settings.getUserName());
            tbPassword.setText(settings.getPassword());
        }

        tvError.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setView(this.view);
        builder.setCancelable(true);

        // The buttons live in the layout instead of the builder, since builder buttons close the
        // dialog on every click and a failed login must keep it open.
        pbPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    MobbaService service = new MobbaService();
                    AuthenticateRequest request = new AuthenticateRequest(tbEmail.getText().toString(), tbPassword.getText().toString());
                    AuthenticateResponse response = service.Authenticate(request);

                    if (response.isSuccess()) {
                        settings.setUserName(tbEmail.getText().toString());
                        settings.setPassword(tbPassword.getText().toString());

                        LoginDialog.this.settingsRepo.SaveSettings(settings);

                        LoginDialog.this.showAlert = false;
                        LoginDialog.this.dismiss();
                    } else {
                        tvError.setVisibility(View.VISIBLE);
                        // This text comes from AuthenticateResponse.getMessage, which derives it
                        // from the HTTP status and authenticated flag, not from the server's
                        // message.
                        tvError.setText(response.getMessage());

                        LoginDialog.this.showAlert = true;
                    }

                } catch (Exception e) {
                    // Any exception while authenticating or saving shows its own message in the
                    // error view.
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText(e.getMessage());
                }
            }

        });

        pbNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling leaves showAlert as it was.
                LoginDialog.this.getDialog().cancel();
            }
        });

        return builder.create();
    }

}
