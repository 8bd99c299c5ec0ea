/*
 * Collects a first name and an email address and sends them to the mail manager's mailing-list
 * call, showing a titled dialog while the request runs. The delegate callback dismisses that
 * dialog. On a success or already-subscribed result it moves on to the buy screen; otherwise it
 * shows an OK dialog naming the problem. A separate skip button records the skip and goes to the
 * buy screen without sending anything.
 */
package com.valroren.blusensor.platform.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valroren.blusensor.platform.BluSensorActivity;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.mail.IBluSensorMailDelegate;
import com.valroren.blusensor.platform.mail.IBluSensorMailManager;

public class SplashRegisterActivity extends BluSensorActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_register);

        final EditText editTextFirstname = (EditText) findViewById(R.id.editTextFirstname);
        final EditText editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        Button buttonRegisterEmail = (Button) findViewById(R.id.buttonRegisterEmail);
        Button buttonRegisterEmailSkip = (Button) findViewById(R.id.buttonRegisterEmailSkip);

        buttonRegisterEmailSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same skip call the onboarding skip button makes, but here it leads
                // to the buy screen.
                getMailManager().mailingListSkip();
                Intent intent = new Intent(getBaseContext(),SplashBuyActivity.class);
                startActivity(intent);
            }
        });


        buttonRegisterEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog is final so that the delegate callback below can dismiss it once the
                // result comes back.
                final AlertDialog progress = createDialog(R.string.NLS_MAIL_REGISTER);
                progress.show();

                // Both fields go to the mail manager as typed; judging the address is left to the
                // result code.
                String firstName = editTextFirstname.getText().toString();
                String emailAddress = editTextEmail.getText().toString();

                // add email address to the mailing list
                getMailManager().mailingListAdd(firstName, emailAddress, new IBluSensorMailDelegate() {
                    @Override
                    public void handleMailingListAddResult(int result, String msg) {

                        // The dismiss runs first on every result, so the progress dialog never
                        // stays over the next screen or over the error dialog.
                        progress.dismiss();

                        // 0: success, 3: already registered, 2: invalid email address
                        if(result == IBluSensorMailManager.MAIL_LIST_ADD_OK || result == IBluSensorMailManager.MAIL_LIST_ADD_FAILED_ALREADY_SUBSCRIBED) {
                            Intent intent = new Intent(getBaseContext(), SplashBuyActivity.class);
                            startActivity(intent);
                        }else {
                            // Any result code other than the two accepted ones and the
                            // invalid-email one falls back to the network-problem message.
                            int nlsToShow = R.string.NLS_MAIL_RESULT_NETWORK_PROBLEM;
                            if(result == IBluSensorMailManager.MAIL_LIST_ADD_FAILED_EMAIL_INVALID){
                                nlsToShow = R.string.NLS_MAIL_RESULT_EMAIL_INVALID;
                            }

                                // The builder uses the activity as its context because an
                                // AlertDialog needs an activity window.
                                AlertDialog.Builder builder = new AlertDialog.Builder(SplashRegisterActivity.this);
                                builder.setMessage(nlsToShow).setTitle("bluSensor");
                                // The OK button only closes the dialog, leaving the user on this
                                // screen to correct the input.
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // nothing
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                        }
                    }
                });
            }
        });


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Helper function to create a dialog
     */
    private AlertDialog createDialog(int loadingText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(loadingText).setTitle("bluSensor");
        return builder.create();
    }


}
