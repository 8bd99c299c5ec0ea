/*
 * Shares app data by e-mail and subscribes a user to a remote mailing list. sendDatabase copies a
 * database file to external storage and sendCSV exposes a file through a FileProvider; both hand
 * an ACTION_SEND intent to a system chooser started from the given activity. mailingListAdd calls
 * the list service on a new background thread, stores the name and email in settings on success or
 * when already subscribed, and reports a result code to the delegate on the main thread via
 * notifyDelegate. getMailchimpErrorCode maps exception messages to the interface's error codes.
 */
package com.valroren.blusensor.platform.mail;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.valroren.blusensor.platform.BluSensorPlatformApp;
import com.valroren.blusensor.platform.R;
import com.valroren.blusensor.platform.tools.LogTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;

import rsg.mailchimp.api.MailChimpApiException;
import rsg.mailchimp.api.lists.ListMethods;
import rsg.mailchimp.api.lists.MergeFieldListUtil;

/**
 *  Mail-Manager Class
 */

public class BluSensorMailManager implements IBluSensorMailManager {

    private static final String TAG = "BluSensorMailManager";

    // MailChimp Account Data
    private static final String MAILCHIMP_API_KEY = "YOUR_MAILCHIMP_API_KEY";

    // MailChimp Mailing List Key
    private static final String MAILCHIMP_LIST_KEY_PRODUCTION = "YOUR_MAILCHIMP_LIST_ID";

    /**
     * send database via email
     * @param subject Subject
     * @param database Database Name
     * @param activity Calling activity
     */
    public void sendDatabase(String subject, String database, Activity activity) {

        LogTools.i(TAG, "sendDatabase " + database);

        try {
            // The external storage root receives the copy; the data directory is the base for
            // locating the database.
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // When external storage is not writable, nothing is copied and no e-mail intent is
            // started.
            if (sd.canWrite()) {
                // Relative to the data directory: "/data" plus this gives
                // /data/data/com.valroren.blusensor.platform/databases/<database>. java.io.File
                // collapses the doubled slashes.
                String backupDBPath = "//data//com.valroren.blusensor.platform//databases//" + database;
                File currentDB = new File(data, backupDBPath);
                // The copy keeps the database's own file name, directly in the external storage
                // root.
                File backupDB = new File(sd, database);

                // copy database to external storage root directory
                if (backupDB.exists()) backupDB.delete();
                // The copy runs only when the source database exists; transferFrom writes
                // src.size() bytes starting at position 0 of the new file.
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }

                // add as attachement to e-mail
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_EMAIL_TEXT));
                emailIntent.setType("application/octet-stream");
                // The attachment is the external copy, passed as a file URI rather than through
                // FileProvider as in sendCSV.
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupDB));
                activity.startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
            }

        } catch (Exception e) {
            // Any failure, from file access to starting the chooser, is only logged, and the
            // caller gets no result.
            LogTools.e(TAG, "sendDatabase " + e.toString());
        }
    }

    /**
     * send CSV data via email
     * @param subject Subject
     * @param file CSV file
     * @param activity Calling activity
     */
    public void sendCSV(String subject, File file, Activity activity) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, BluSensorPlatformApp.getInstance().getNLS(R.string.NLS_EMAIL_TEXT));
        // The CSV is attached with a text-csv MIME type, and the body text comes from the same
        // localized string as sendDatabase.
        emailIntent.setType("application/text-csv");

        // A way to create a Uri without exposing the backing file descriptor to other applications is to use a ContentProvider.
        Uri uriFile = FileProvider.getUriForFile(activity, "com.valroren.blusensor.air.provider", file);
        // getUriForFile throws IllegalArgumentException when the file is outside the provider's
        // configured paths; sendCSV has no try block, so that reaches the caller.
        emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // create resolvers, grant read only access permissions to URI
        Intent chooserIntent = Intent.createChooser(emailIntent, "Send e-mail");
        // Each activity that resolves the chooser intent gets explicit read access to the URI, in
        // addition to the flag set on the inner intent.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uriFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(chooserIntent);
    }

    /**
     * mailing list skip
     */
    public void mailingListSkip () {
        // Writes fixed values to the same two settings that a successful or already-subscribed
        // mailingListAdd writes.
        BluSensorPlatformApp.getInstance().getSettingsManager().setMailingListEmail("support@mail.example");
        BluSensorPlatformApp.getInstance().getSettingsManager().setMailingListFirstname("blusensor");
    }

    /**
     * add person to mailchimp email list
     */
    public void mailingListAdd(final String firstname, final String email, final IBluSensorMailDelegate delegate) {

        // publish person data data
        final MergeFieldListUtil mergeFields = new MergeFieldListUtil();
        mergeFields.addEmail(email);
        mergeFields.addField("FNAME", firstname);
        mergeFields.addField("OS", "Android");
        // The language field holds the default locale's language code, for example "en".
        mergeFields.addField("OS_LANG", Locale.getDefault().getLanguage());

        // put REST API call into Thread, since network ops in main thread are not allowed
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // This call blocks on the network, which is why it runs on its own thread;
                    // errors reported by the API arrive as MailChimpApiException.
                    new ListMethods(MAILCHIMP_API_KEY).listSubscribe(MAILCHIMP_LIST_KEY_PRODUCTION, email, mergeFields);

                    LogTools.i(TAG, "MailChimp: SUCCESS subscribing person: " + email);
                    // Settings are written only after the subscribe call returns without an
                    // exception.
                    BluSensorPlatformApp.getInstance().getSettingsManager().setMailingListEmail(email);
                    BluSensorPlatformApp.getInstance().getSettingsManager().setMailingListFirstname(firstname);

                    // notify delegate on main thread
                    notifyDelegate(delegate, MAIL_LIST_ADD_OK, "");
                }
                catch (MailChimpApiException mex) {

                    // An already-subscribed person is stored in settings as on success, but the
                    // delegate still receives MAIL_LIST_ADD_FAILED_ALREADY_SUBSCRIBED (3) together
                    // with the message.
                    if (getMailchimpErrorCode(mex.getMessage()) == MAIL_LIST_ADD_FAILED_ALREADY_SUBSCRIBED) {
                        BluSensorPlatformApp.getInstance().getSettingsManager().setMailingListEmail(email);
                        BluSensorPlatformApp.getInstance().getSettingsManager().setMailingListFirstname(firstname);
                        LogTools.e(TAG, "MailChimp: API WARNING: person ALREADY_SUBSCRIBED: " + mex.getMessage());
                    }
                    else {
                        LogTools.e(TAG, "MailChimp: API EXCEPTION subscribing person: " + mex.getMessage());
                    }
                    // The code comes from the message text; for example, a message containing
                    // "code 502" yields MAIL_LIST_ADD_FAILED_EMAIL_INVALID (2).
                    notifyDelegate(delegate, getMailchimpErrorCode(mex.getMessage()), mex.getMessage());
                }
                catch (Exception e) {
                    LogTools.e(TAG, "MailChimp: GENERAL EXCEPTION subscribing person: " + e.getMessage());
                    // Any other exception maps to MAIL_LIST_ADD_FAILED_GENERAL (4), and its
                    // message may be null.
                    notifyDelegate(delegate, MAIL_LIST_ADD_FAILED_GENERAL, e.getMessage());
                }
            }
        };
        // The method returns at once; the result arrives only through the delegate, and every call
        // starts a separate thread.
        thread.start();
    }

    /**
     * With a null delegate nothing is posted; otherwise the callback runs on the main looper,
     * whatever thread calls this.
     */
    private void notifyDelegate(final IBluSensorMailDelegate delegate, final int errorCode, final String errorMessage) {
        if (delegate != null) {

            final Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() { @Override public void run() {
                delegate.handleMailingListAddResult(errorCode, errorMessage); }
            });
        }
    }

    /**
     * The checks run in order and the first match wins, so a message containing both "java.net"
     * and "code 214" yields MAIL_LIST_ADD_FAILED_NETWORK.
     */
    private int getMailchimpErrorCode(String errorMessage) {
        if (errorMessage.contains("java.net"))  return MAIL_LIST_ADD_FAILED_NETWORK;
        if (errorMessage.contains("code 214"))  return MAIL_LIST_ADD_FAILED_ALREADY_SUBSCRIBED;
        if (errorMessage.contains("code 502"))  return MAIL_LIST_ADD_FAILED_EMAIL_INVALID;
        return MAIL_LIST_ADD_FAILED_GENERAL;
    }
}
