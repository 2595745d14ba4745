/*
 * Posts public talk reminder notifications for the current week and handles their snooze action. A
 * "notify" broadcast with an "_id" extra shows one assignment. One without it shows every
 * assignment of the week, or a no-speaker warning, and then has GeneralPreference schedule the
 * next reminder. A "delay" broadcast cancels one notification and sets an alarm for it a day
 * later. All alarm broadcasts share one action and request code, so only their data Uri tells them
 * apart.
 */
package com.service.meetingschedule;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BootReceiver;
import com.service.common.DateUtil;
import com.service.common.notification.NotificationHelper;
import com.service.meetingschedule.preferences.GeneralPreference;
import com.service.meetingschedule.preferences.LocalCongregationPreference;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BootReceiver {

    /**
     * Cancels the shown notification and re-arms a per-assignment alarm exactly one day from now,
     * so a tap at 18:30 fires again at 18:30 the next day.
     */
    private void snoozeReminder (Context context, long id) {
        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MeetingScheduleUtil.reminderNotificationId(id));
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.add(Calendar.DATE, 1);

        setAlarmAt(context, alarmTime, getNotifyPendingIntentForId(context, id));
    }
    
    /**
     * Draws the number centred in a filled 128 by 128 circle for use as a large notification icon.
     * When drawing fails it returns null after showing a toast, an error report or a dialog.
     */
    public static Bitmap createNumberBitmap(final Context context, int number) {
        try {
            TextPaint textPaint = new TextPaint() {{
                this.setColor(AppUtils.getColorCompat(context, R.color.loc_colorAccent));
                this.setTextAlign(Paint.Align.LEFT);
                this.setTextSize(48);
                this.setAntiAlias(true);
            }};

            String numberString = String.valueOf(number);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(numberString, 0, numberString.length(), textBounds);
            Point size = new Point(128, 128);

            Bitmap iconBitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(iconBitmap);

            Paint backgroundPaint = new Paint() {{
                setColor(AppUtils.getColorCompat(context, R.color.com_background));
            }};
            bitmapCanvas.drawCircle(size.x / 2, size.y / 2, size.x / 2, backgroundPaint);

            // drawText takes the baseline origin and getTextBounds is relative to it, so
            // subtracting the bounds' centre puts the digits' centre at (64, 64).
            bitmapCanvas.drawText(numberString,
                    size.x / 2 - textBounds.centerX(),
                    size.y / 2 - textBounds.centerY(), textPaint);

            return iconBitmap;


        } catch (OutOfMemoryError ex) {
            ShareHelper.showShortToast(context, R.string.msg_toast_image_creation_failed);
        } catch (Error err) {
            ShareHelper.reportError(err, context);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        }
        return null;
    }

    /**
     * Identifies the weekly alarm: with no data Uri and no extra, onReceive takes the notify-all
     * path.
     */
    public static PendingIntent getNotifyPendingIntent(Context context) {

        return getBroadcastPendingIntent(context, new Intent(context, AlarmReceiver.class));
    }

    /**
     * With FLAG_NO_CREATE this returns null unless the weekly alarm's pending intent exists, since
     * it builds the same action, category and request code.
     */
    public static PendingIntent getExistingPendingIntent(Context context, int flags) {

        return createBroadcastPendingIntent(context,
                new Intent(context, AlarmReceiver.class), flags);
    }

    /**
     * Extras are not part of PendingIntent identity, so the data Uri keeps this one apart from
     * getNotifyPendingIntent: a snooze must not replace the weekly alarm.
     */
    public static PendingIntent getNotifyPendingIntentForId(Context context, long assignmentId) {
        Intent notifyIntent = new Intent(context, AlarmReceiver.class);
        // The extra sends onReceive to notifyReminder for just this assignment.
        notifyIntent.putExtra("_id", assignmentId);
        notifyIntent.setData(Uri.fromParts("reminder", String.valueOf(assignmentId), null));

        return getBroadcastPendingIntent(context, notifyIntent);
    }

    private static PendingIntent getBroadcastPendingIntent(Context context, Intent intent) {
        return createBroadcastPendingIntent(context, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the category and action to the caller's intent itself. Every broadcast shares one
     * request code, and FLAG_IMMUTABLE is always added to the caller's flags.
     */
    private static PendingIntent createBroadcastPendingIntent(Context context, Intent intent, int flags) {

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.service.reminder1.notify");
        return PendingIntent.getBroadcast(context, MeetingScheduleUtil.reminderBroadcastRequestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The request code comes from the assignment id, so each notification keeps its own content
     * intent; with no params, the current week's assignment date is written in instead.
     */
    private static PendingIntent createActivityPendingIntent(Context context, Bundle params, long assignmentId) {
        Intent detailIntent = new Intent(context, SpeakerAssignmentDetailSave.class);
        detailIntent.putExtra("isReminder", true);
        if(params == null) {
            LocalCongregationPreference.getPublictalkAssignmentDate(context, DateUtil.currentWeekStart())
                    .writeToIntent(detailIntent);
        } else {
            detailIntent.putExtras(params);
        }
        return PendingIntent.getActivity(context, MeetingScheduleUtil.reminderContentRequestCode(assignmentId), detailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Queries the current week twice through one database. The unassigned rows come first: their
     * bundle, possibly null, goes straight to showReminderNotification, where a null bundle yields
     * the no-speaker warning. Each assigned row follows.
     */
    public static void notifyAllReminders(Context context) {

        Cursor cursor = null;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);

        try {
            db.withDefaultLimit();
            DateUtil.DateValue weekStart = DateUtil.currentWeekStart();
            cursor = db.queryUnassignedWeek(weekStart);

            showReminderNotification(context, AppUtils.readBundle(cursor));

            // The first cursor is closed before the variable is reused, because finally only
            // closes the last one.
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
            cursor = db.queryAssignedWeek(weekStart);
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    Bundle params = AppUtils.readBundle(cursor);
                    // Rows that give no bundle are skipped rather than shown as warnings.
                    if(params != null) {
                        showReminderNotification(context, params);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            db.closeHelper();
        }

        // Runs after finally, so the next reminder is scheduled even when the queries failed.
        GeneralPreference.scheduleNotificationReminder(context);
    }

    /**
     * Reached from a snoozed alarm. The bundle comes from readBundle as is, and a null bundle
     * falls into the no-speaker branch.
     */
    public static void notifyReminder(Context context, long assignmentId) {

        Cursor cursor = null;
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(context, true);

        try {
            db.withDefaultLimit();
            cursor = db.queryAssignmentById(assignmentId);
            showReminderNotification(context, AppUtils.readBundle(cursor));
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            db.closeHelper();
        }
    }

    /**
     * Builds and posts one reminder when the week type and week start allow an assignment. With
     * params it shows speaker, congregation, number and title, with the speaker photo or a number
     * icon. Without them it warns of a missing speaker, using assignment id -1, the current week's
     * record type and an empty DateValue.
     */
    private static void showReminderNotification (Context context, Bundle params) {
        Bitmap avatar = null;
        long assignmentId;
        String contentTitle;
        String contentText;
        int assignmentNumber = 0;
        int weektype = 0;
        DateUtil.DateValue weekStart = new DateUtil.DateValue();
        List<String> messageLines = new ArrayList<>();

        if (params != null) {
            assignmentId = params.getLong("_id");
            contentText = params.getString("StudentName");
            contentTitle = context.getString(R.string.loc_publictalk);
            assignmentNumber = params.getInt("Number");
            avatar = SpeakerDetailActivity.fetchSpeakerPhoto(params.getLong("idStudent"), context);
            weektype = params.getInt("WeekType");
            weekStart = new DateUtil.DateValue(params);

            messageLines.add(params.getString("StudentName"));
            // A congregation id of 0 shows the stored name alone; any other id joins the name with
            // the congregation label.
            messageLines.add(params.getLong("idCongregation") == 0
                    ? params.getString("Congregation")
                    : StringUtils.joinSuffixedResources(context, R.string.loc_congregation, params.getString("Congregation")));
            messageLines.add(StringUtils.joinSuffixedResources(context, R.string.com_number, String.valueOf(assignmentNumber)));
            messageLines.add(params.getString("Title"));

        } else {
            assignmentId = -1;
            contentText = context.getString(R.string.loc_nospeaker_warning);
            contentTitle = contentText;
            weektype = MeetingScheduleUtil.queryIntForRecord(DateUtil.currentWeekStart(), context);
        }
        if (MeetingScheduleDatabase.isAssignable(weektype, weekStart)) {
            NotificationChannel channel = NotificationHelper.createHighPriorityChannel(context, "Reminder", R.string.loc_reminder);

            NotificationHelper.NotificationBuilder notificationGroup =
                    NotificationHelper.createBuilder(context, R.string.loc_publictalk, R.drawable.ic_file_document_box_outline_white, context.getResources().getColor(R.color.loc_colorAccent), "PublicTalk", channel);
            NotificationHelper.applyCategory(notificationGroup);
            // without a speaker photo, show the assignment number instead
            Bitmap image = avatar == null
                    && assignmentNumber != 0
                    ? createNumberBitmap(context, assignmentNumber)
                    : avatar;

            Intent delayIntent = new Intent(context, AlarmReceiver.class);
            delayIntent.addCategory(Intent.CATEGORY_DEFAULT);
            delayIntent.setAction("com.service.reminder1.delay");
            delayIntent.putExtra("_id", assignmentId);
            // The request code is the id cast to int, which keeps the snooze actions of different
            // assignments apart. This intent stays separate from the notify ones because its
            // action differs.
            PendingIntent pendingIntentDelay = PendingIntent.getBroadcast(context, (int) assignmentId, delayIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationHelper.NotificationAction actionDelay = new NotificationHelper.NotificationAction(
                    R.drawable.com_ic_plus_white_24dp, context.getString(R.string.loc_delayed_1day_2), pendingIntentDelay);

            NotificationHelper.NotificationBuilder notificationAssignment =
                    new NotificationHelper.NotificationBuilder(context, channel)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setInboxLines(messageLines)
                    .setTicker(context.getString(R.string.loc_reminder))
                    .setSmallIcon(R.drawable.ic_file_document_box_outline_white)
                    .setLargeIcon(image)
                    .setColor(context.getResources().getColor(R.color.loc_colorAccent))
                    .addAction(actionDelay)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setGroup("PublicTalk")
                    .setContentIntent(createActivityPendingIntent(context, params, assignmentId));
            NotificationHelper.applyCategory(notificationAssignment);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationGroup != null) {
                // The group summary is posted under the fixed id for -2 before the item, so items
                // with the "PublicTalk" group key collect under it.
                notificationManager.notify(MeetingScheduleUtil.reminderNotificationId(-2), notificationGroup.build());
            }
            // Each assignment has its own notification id, so reminders stack and a repeat for the
            // same id replaces the earlier one.
            notificationManager.notify(MeetingScheduleUtil.reminderNotificationId(assignmentId), notificationAssignment.build());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Base handling runs first; actions other than notify and delay get nothing further here.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action.equals("com.service.reminder1.notify")) {
            if(intent.hasExtra("_id")) {
                // The -1 default cannot apply here, since hasExtra was checked.
                long assignmentId = intent.getLongExtra("_id", -1);
                AlarmReceiver.notifyReminder(context, assignmentId);
            } else {
                AlarmReceiver.notifyAllReminders(context);
            }
        } else if (action.equals("com.service.reminder1.delay")) {
            // Delay broadcasts built in showReminderNotification always carry "_id", which is -1
            // for the no-speaker warning.
            long assignmentId = intent.getLongExtra("_id", -1);
            snoozeReminder(context, assignmentId);
        }
    }
}
