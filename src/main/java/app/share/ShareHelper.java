/*
 * Builds Android share, email and SMS intents, launches them, and reports any failure to the user
 * through a dialog or a toast. The public share methods fill an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent with a MIME type taken from a file extension and a read grant for
 * any attachment. They then hand it to launchEmail or launchHtmlEmail, which add subject, title,
 * text and recipients and start the activity, through a chooser when asked. Exceptions from
 * launching go to showExceptionDialog, which logs them, toasts a fixed notice when no app can
 * handle the intent, and otherwise shows an alert dialog, posting it to the main looper from other
 * threads. All toasts go through showToast, which picks its thread route by whether the context is
 * an Activity.
 */
package app.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

public class ShareHelper {

    public static void showAppInfo(Context context) {
        // Resolves both resource ids and puts them on separate lines, so header and body appear as
        // two lines of one short toast.
        showShortToast(context, StringUtils.joinLinesResources(context, StringIds.infoHeader, StringIds.infoBody));
    }

    /**
     * Falls back to toString() when the message is null or empty, so the dialog never gets blank
     * text; toString() adds the exception class name.
     */
    private static String getErrorMessage(final Exception exception) {
        final String message = exception.getMessage();
        return StringUtils.isEmpty(message) ? exception.toString() : message;
    }

    private static boolean isOnMainThread(final Context context) {
        // Looper.isCurrentThread only exists from API 23 (M); on older devices this reports true,
        // so the dialog is built directly on whatever thread called.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?  //
                context.getMainLooper().isCurrentThread() : true;
    }

    public static boolean isMainThread() {
        // A plain background thread has no looper, so myLooper() returns null there and the
        // comparison gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void logException(final Exception exception) {
        // Prints the stack trace first, then logs only the message; logError skips a null message,
        // so an exception without one leaves just the trace.
        exception.printStackTrace();
        logError(exception.getMessage());
    }

    private static void logError(final String message) {
        if (message != null) {
            Log.e("Error", message);
        }
    }

    /**
     * Returns the versionName of this app's own package, or null when the package manager throws
     * NameNotFoundException.
     */
    public static String getAppVersion(final Context context) {
        String result = null;
        try {
            final android.content.pm.PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (final android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void shareFile(final Context context, final int titleId, final String headline, final //
    String bodyText, final Uri attachmentUri, final String... recipients) {
        // Passes a null extension, so no MIME type is set from an extension and launchEmail falls
        // back to its default type.
        shareFileWithExtension(context, titleId, headline, bodyText, null, attachmentUri, recipients);
    }

    public static void shareFileWithExtension(final Context context, final int titleId, //
                                              final String headline, final String bodyText, final String extension, final //
                                              Uri attachmentUri, final String... recipients) {

        // Resolves the title resource here and always asks sendStream for a chooser.
        sendStream(true, context, context.getString(titleId), headline, bodyText, extension, attachmentUri, recipients);
    }

    public static void shareFiles(final Context context, final String title, final String headline, final //
    String bodyText, final String extension, final java.util.ArrayList<Uri> uris, final String... recipients) {

        // Unlike the single-file methods, this goes straight to the default handler without a
        // chooser.
        sendMultipleStreams(false, context, title, headline, bodyText, extension, uris, recipients);
    }

    private static void launchEmail(final Intent intent, final boolean useChooser, final Context context, final String title, //
                                    final String shortText, final String longText, final String... recipients) {
        try {
            // Recipients are attached only when the first entry is non-empty, so a lone empty
            // string leaves EXTRA_EMAIL unset; later entries are not checked.
            if (recipients != null && recipients.length > 0 && !StringUtils.isEmpty(recipients[0])) {
                intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, shortText);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, longText);
            // This runs after the callers' extension lookup, so this type is used only when they
            // set none.
            if (intent.getType() == null) {
                intent.setType("text/Message");
            }
            // With a chooser, the title doubles as the chooser prompt.
            context.startActivity(useChooser ? Intent.createChooser(intent, title) : intent);
        } catch (final Exception exception) {
            // Catches failures from putExtra and startActivity, including
            // ActivityNotFoundException when no app matches.
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void sendStream(final boolean useChooser, final Context context, final String title, final //
    String shortText, final String longText, final //
                                  String extension, final Uri attachmentUri, final String... recipients) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        if (extension != null) {
            final android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
            // MimeTypeMap expects the extension without a dot, so "pdf" gives "application/pdf";
            // an unknown extension gives null, leaving the type unset for launchEmail to fill.
            final String type = mime.getMimeTypeFromExtension(extension);
            intent.setType(type);
        }
        if (attachmentUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);

            // setFlags replaces every flag on the intent; this one lets the receiving app read the
            // content URI.
            intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        launchEmail(intent, useChooser, context, title, shortText, longText, recipients);
    }

    private static void sendMultipleStreams(final boolean useChooser, final Context context, final String title, final String shortText, final String longText, //
                                            final String extension, final java.util.ArrayList<Uri> uris, final String... recipients) {
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (extension != null) {
            final android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
            final String type = mime.getMimeTypeFromExtension(extension);
            intent.setType(type);
        }
        // The list and the read grant are set unconditionally, even when uris is null.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);

        launchEmail(intent, useChooser, context, title, shortText, longText, recipients);
    }

    public static void composeEmail(final Context context, final String recipientEmailAddress) {
        try {
            // ACTION_SENDTO with a mailto URI limits the choice to apps that handle mailto, with
            // the address in the URI itself.
            final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipientEmailAddress, null));
            context.startActivity(intent);
        } catch (final Exception exception) {
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void sendEmail(final Context context, final String recipientEmailAddressesSeparatedBySemicolon, final String subject, final String body) {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            // Splitting "a;b" gives two recipients; a trailing ";" yields no empty entry, and
            // spaces around addresses are kept. A null string throws here and ends in the error
            // dialog.
            final String[] recipients = recipientEmailAddressesSeparatedBySemicolon.split(";");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(emailIntent);
        } catch (final Exception exception) {
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void sendBlindCopyEmail(final Context context, final String recipientEmailAddressesSeparatedBySemicolon, final String subject, final String body) {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            final String[] recipients = recipientEmailAddressesSeparatedBySemicolon.split(";");
            // Same as sendEmail, except the addresses go to BCC and the visible recipient list
            // stays empty.
            emailIntent.putExtra(Intent.EXTRA_BCC, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(emailIntent);
        } catch (final Exception exception) {
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void shareEmailWithAttachment(final //
                                                Context context, final boolean useChooser, //
                                                final String title, final String htmlContent, final Uri attachmentUri, final String... recipients) {
        // The MIME type is left for launchHtmlEmail to choose from whether HTML content is given.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        if (attachmentUri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            emailIntent.setFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        launchHtmlEmail(emailIntent, context, useChooser, title, htmlContent, recipients);
    }

    private static void launchHtmlEmail(final Intent emailIntent, final Context context, final boolean useChooser, final String title, //
                                         final String htmlContent, final String... recipients) {
        try {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            emailIntent.putExtra(Intent.EXTRA_TITLE, title);
            // Without content no text extra is added and the type becomes "text/message".
            if (htmlContent == null){
                emailIntent.setType("text/message");

            }
            else {
                final android.text.Spanned htmlSpanned;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // FROM_HTML_MODE_LEGACY on N and later matches the older one-argument parse,
                    // so both branches produce the same spanned text.
                    htmlSpanned = Html.fromHtml(htmlContent, android.text.Html.FROM_HTML_MODE_LEGACY);
                } else {
                    // noinspection deprecation
                    htmlSpanned = android.text.Html.fromHtml(htmlContent);
                }
                // The spanned text's toString() strips the markup, giving a plain version for apps
                // that ignore EXTRA_HTML_TEXT, which exists only from API 16.
                emailIntent.putExtra(Intent.EXTRA_TEXT, htmlSpanned.toString());
                emailIntent.setType("text/plain");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    emailIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlSpanned);
                }
            }
            if (recipients != null && recipients.length > 0 && !StringUtils.isEmpty(recipients[0])) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            }
            context.startActivity(useChooser ? Intent.createChooser(emailIntent, title) : emailIntent);
        } catch (final Exception exception) {
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void sendSms(final Context context, final String phoneNumber, final String message) {
        try {
            final Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // The smsto URI selects messaging apps; the "address" and "sms_body" extras repeat
            // number and text for apps that read extras instead of the URI.
            smsIntent.setData(android.net.Uri.parse("smsto:" + phoneNumber));
            smsIntent.putExtra("address", phoneNumber);
            smsIntent.putExtra("sms_body", message);
            context.startActivity(smsIntent);
        } catch (final Exception exception) {
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void shareTextWithResource(final Context context, final int titleId, final String headline, final String bodyText) {
        final String title = context.getString(titleId);
        shareText(context, title, headline, bodyText);
    }

    public static void shareTextWithTitle(final Context context, final String title, final String bodyText) {
        // The one title serves as subject, EXTRA_TITLE and chooser prompt.
        shareText(context, title, title, bodyText);
    }

    public static void shareText(final Context context, //
                                 final String title, //
                                 final String headline, //
                                 final String bodyText) {
        try {
            final Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, headline);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            // Always shown through a chooser titled with title.
            context.startActivity(Intent.createChooser(intent, title));
        } catch (final Exception exception) {
            ShareHelper.showExceptionDialog(exception, context);
        }
    }

    public static void reportError(final Error error, final Context context) {
        // The message is logged only when non-empty, but the toast is shown either way; joinLines
        // drops the newline when one side is empty.
        final String errorMessage = error.toString();
        if (!StringUtils.isEmpty(errorMessage)) {
            logError(errorMessage);
            Log.e("Error", errorMessage);
        }
        showLongToast(context, StringUtils.joinLines(context.getString(StringIds.errorLabel), errorMessage));
    }

    public static void reportActivityException(final Exception exception, final Activity context) {
        logException(exception);
        // A missing handler gets a fixed resource message; anything else shows the label and
        // message, and a null message leaves just the label.
        if (exception instanceof ActivityNotFoundException) {
            showLongToast(context, StringIds.activityNotFound);
        } else {
            showLongToast(context, StringUtils.joinLines(context.getString(StringIds.errorLabel), exception.getMessage()));
        }
    }

    public static void showExceptionDialog(final Exception exception, final Context context) {
        // Logging comes first, so the exception is recorded even if neither dialog nor toast can
        // be shown.
        logException(exception);
        try {
            if (exception instanceof ActivityNotFoundException) {
                showLongToast(context, StringIds.activityNotFound);
            } else {
                // AlertDialog must be built and shown on the main thread, hence the split between
                // showing now and posting to the main looper.
                if (isOnMainThread(context)) {
                    new android.app.AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(getErrorMessage(exception))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Dialogs must be shown from the main thread
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        // Runs later on the main thread, after showExceptionDialog has already
                        // returned, so failures here never reach the outer catch.
                        public void run() {
                            try {
                                new android.app.AlertDialog.Builder(context)
                                        .setTitle("Error")
                                        .setMessage(getErrorMessage(exception))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            } catch (final Exception ignored) {

                                // When the dialog fails, a fallback toast is shown instead. This
                                // runs on the main thread, so any context can show it.
                                ShareHelper.showLongToast(context, getErrorMessage(exception));
                            }
                        }
                    });
                }
            }
        } catch (final Exception ignored) {
            // Reached when the synchronous dialog fails; showToast may still show nothing for a
            // non-Activity context off the main thread.
            showLongToast(context, getErrorMessage(exception));
        }
    }

    /**
     * Returns true when a toast was shown or queued, and false only for a non-Activity context
     * called off the main thread, where nothing is shown.
     */
    private static boolean showToast(final Context context, final CharSequence message, final int duration) {
        boolean ret = false;
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // runOnUiThread runs at once on the UI thread and posts otherwise; the application
            // context ties the toast to the app, not to this activity.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    android.widget.Toast.makeText(activity.getApplicationContext(), message, duration).show();
                }
            });
            ret = true;
        } else {
            // Non-Activity contexts have no UI-thread helper here, so the toast is only made when
            // already on the main thread.
            if (isMainThread()) {
                android.widget.Toast.makeText(context, message, duration).show();
                ret = true;
            }
        }
        return ret;
    }

    public static boolean showExceptionToast(final Context context, final Exception exception) {
        // Shows only the message, without the class name that getErrorMessage would substitute.
        return showLongToast(context, exception.getMessage());
    }

    public static boolean showLongToast(final Context context, final int messageIds) {
        // The id is resolved with getString, so an unknown id throws Resources.NotFoundException
        // before any toast.
        return showToast(context, context.getString(messageIds), Toast.LENGTH_LONG);
    }

    public static boolean showLongToast(final Context context, final CharSequence message) {
        return showToast(context, message, Toast.LENGTH_LONG);
    }

    public static boolean showShortToast(final Context context, final int messageIds) {
        return showToast(context, context.getString(messageIds), Toast.LENGTH_SHORT);
    }

    public static boolean showShortToast(final Context context, final CharSequence message) {
        return showToast(context, message, Toast.LENGTH_SHORT);
    }
}
