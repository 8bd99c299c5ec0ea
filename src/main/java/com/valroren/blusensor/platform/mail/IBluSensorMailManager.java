/*
 * Shares files by e-mail and subscribes users to a mailing list; mailingListAdd returns its result
 * asynchronously through IBluSensorMailDelegate as one of the codes below.
 */
package com.valroren.blusensor.platform.mail;

import android.app.Activity;

import java.io.File;

/**
 *  Mail-Manager INTERFACE
 */

public interface IBluSensorMailManager {

    // mailing error codes
    int MAIL_LIST_ADD_OK = 0;
    /**
     * Codes 1 to 4 are failures, chosen by the implementation from the exception message.
     */
    int MAIL_LIST_ADD_FAILED_NETWORK = 1;
    int MAIL_LIST_ADD_FAILED_EMAIL_INVALID = 2;
    int MAIL_LIST_ADD_FAILED_ALREADY_SUBSCRIBED = 3;
    int MAIL_LIST_ADD_FAILED_GENERAL = 4;

    // functions
    void sendDatabase(String subject, String database, Activity activity);
    void sendCSV(String subject, File csv, Activity activity);
    void mailingListAdd(final String firstname, final String email, final IBluSensorMailDelegate delegate);
    void mailingListSkip ();
}
