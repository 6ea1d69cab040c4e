package com.solralor.dailyfeed.api.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Helper class for {@link Intent Intents}.<br>
 */
public class IntentHelper {
    /**
     * Creates and starts an Intent for e-mailing (with composer view opened).<br>
     *
     * @param context     {@link Context} of caller
     * @param email_id    resource id for email (recipient)
     * @param subject_id  resource id for subject
     * @param text_id     resource id for text
     * @param picker_id   resource id for picker (caption)
     * @param add_info_id resource id for error message if {@link android.content.ActivityNotFoundException} thrown
     */
    public static void sendEmail(Context context, Integer email_id, Integer subject_id, Integer text_id, Integer picker_id, Integer add_info_id) {
        // A null id becomes a null string. A non-null id must be a string resource, or getString
        // throws.
        sendEmail(context, email_id == null ? null : context.getResources().getString(email_id), subject_id == null ? null : context.getResources().getString(subject_id),
                text_id == null ? null : context.getResources().getString(text_id), picker_id == null ? null : context.getResources().getString(picker_id), add_info_id == null ? null : context.getResources().getString(add_info_id));
    }

    /**
     * Creates and starts an Intent for e-mailing (with composer view opened).<br>
     *
     * @param context     {@link Context} of caller
     * @param email       string email (recipient)
     * @param subject     string subject
     * @param text        string text
     * @param picker      string picker (caption)
     * @param errorMessage error message if {@link android.content.ActivityNotFoundException} was thrown
     */
    public static void sendEmail(Context context, String email, String subject, String text, String picker, String errorMessage) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        // Needed because the context may not be an Activity; starting an activity from such a
        // context without this flag throws.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType("text/html");

        // EXTRA_EMAIL expects a String array, so the single recipient is wrapped; a null email
        // gives a one-element array holding null.
        String[] emaildata = new String[1];
        emaildata[0] = email;

        i.putExtra(android.content.Intent.EXTRA_EMAIL, emaildata);
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        i.putExtra(android.content.Intent.EXTRA_TEXT, text);

        try {
            // The chooser lets the user pick the mail app, with picker as its title.
            context.startActivity(Intent.createChooser(i, picker));
        } catch (android.content.ActivityNotFoundException ex) {
            // When no app can handle the intent, only a short toast is shown and the exception
            // does not reach the caller.
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates and starts an Intent for viewing an URL.<br>
     *
     * @param context      {@link Context} of caller
     * @param url_id       resource id (str url address to fetch)
     * @param add_info_id resource id for error message if {@link android.content.ActivityNotFoundException} was thrown
     */
    public static void openUrl(Context context, int url_id, Integer add_info_id) {
        openUrl(context, context.getResources().getString(url_id), add_info_id);
    }

    /**
     * Creates and starts an Intent for viewing an URL.<br>
     *
     * @param context      {@link Context} of caller
     * @param url          string url address to fetch
     * @param add_info_id resource id for error message if {@link android.content.ActivityNotFoundException} was thrown
     */
    public static void openUrl(Context context, String url, Integer add_info_id) {
        // Stays null when no message id is given.
        String info = null;
        if (add_info_id != null) {
            info = context.getResources().getString(add_info_id);
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The string is parsed without validation; a malformed address surfaces only when an
        // activity tries to open it.
        i.setData(Uri.parse(url));
        try {
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates and starts an Intent for a phonecall.<br>
     *
     * @param context {@link Context} of caller
     * @param str_num phone number to dial
     */
    public static void dial(Context context, String str_num) {
        // str_num must not be null. Surrounding whitespace is trimmed before the tel: scheme is
        // added.
        String number = "tel:" + str_num.trim();
        Intent i = new Intent(Intent.ACTION_DIAL);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.setData(Uri.parse(number));
        // Unlike openUrl, ActivityNotFoundException is not caught here and reaches the caller.
        context.startActivity(i);
    }

    /**
     * Creates and starts an Intent to navigate to given destination (with directions view opened).<br>
     *
     * @param context         {@link Context} of caller
     * @param source_lat      source position latitude
     * @param source_long     source position longitude
     * @param destination_lat destination position latitude
     * @param destination_long destination position longitude
     */
    public static void directions(Context context, Double source_lat, Double source_long, double destination_lat,
                                  double destination_long) {
        StringBuilder uri = new StringBuilder();
        uri.append("http://maps.google.com/maps?");

        // Just add source coordinates if given
        if (source_lat != null && source_long != null) {
            // %s on a Double uses its plain toString form, so 52.5 becomes "52.5" regardless of
            // locale.
            uri.append(String.format("saddr=%s,%s&", source_lat, source_long));
        }

        // The destination is always present; it is the only required part of the query.
        uri.append(String.format("daddr=%s,%s", destination_lat, destination_long));

        // start navigation
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri.toString()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // ActivityNotFoundException is not caught here either.
        context.startActivity(intent);
    }
}
