/*
 * Builds Android notifications through one API that works both before and after notification
 * channels exist. The channel helpers register a channel on API 26 and later and return null
 * before it. createConfiguredBuilder turns a title into a preconfigured NotificationBuilder, and
 * applyCategory adds a category chosen by API level. NotificationBuilder and NotificationAction
 * each wrap either a platform object (API 26+) or a NotificationCompat object (older), decided by
 * the same isLegacyApi test, so on one device an action matches the builder it is added to. Each
 * setter forwards to whichever builder exists and returns this for chaining, and build() produces
 * the final Notification.
 */
package com.service.common.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.service.common.AppUtils;

import java.util.List;

public class NotificationHelper {
    /**
     * Creates and registers a high-importance channel with lights, vibration and full lock-screen
     * content. Below API 26 nothing is registered and null is returned, which the
     * NotificationBuilder constructor accepts only on that older path.
     */
    public static NotificationChannel createHighPriorityChannel(Context context, String channelId, int nameResource) {
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(nameResource);
            notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If no notification service is available, the channel is still returned but is not
            // registered.
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return notificationChannel;
    }

    /**
     * Same steps as the high-priority variant, but with low importance and without enabling lights
     * or vibration.
     */
    public static NotificationChannel createLowPriorityChannel(Context context, String channelId, int nameResource) {
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = context.getString(nameResource);
            notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        return notificationChannel;
    }

    /**
     * Resolves the title resource to text and passes everything on, so the result is null below
     * API 24, as decided in createConfiguredBuilder.
     */
    public static NotificationBuilder createBuilder(Context context, int titleRes, int iconRes, int primaryColor, String group, NotificationChannel notificationChannel) {
        return NotificationHelper.createConfiguredBuilder(context, context.getString(titleRes), iconRes, primaryColor, group, notificationChannel);
    }

    public static NotificationBuilder createBuilderWithDefaultIcon(Context context, int titleRes, int iconRes, String group, NotificationChannel notificationChannel) {
        // Only the color is filled in here, from the app's primary color; the icon is still the
        // caller's iconRes.
        final int primaryColor = AppUtils.getPrimaryColor(context);

        return createBuilder(context, titleRes, iconRes, primaryColor, group, notificationChannel);
    }

    /**
     * Returns null below API 24, so callers must check before chaining more setters. Otherwise the
     * title doubles as the ticker, the timestamp is the current time, tapping dismisses the
     * notification, and it is marked as the summary of the given group. On API 24 and 25 the
     * compat builder is used and the channel is ignored; from API 26 the channel's id is used.
     */
    public static NotificationBuilder createConfiguredBuilder(Context context, String title, int iconRes, int primaryColor, String group, NotificationChannel notificationChannel) {
        NotificationBuilder ret = null;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            ret = new NotificationBuilder(context, notificationChannel)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setSmallIcon(iconRes)
                    .setColor(primaryColor)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setGroup(group)
                    .setGroupSummary(true);
        }
        return ret;
    }
 
    /**
     * A null builder is ignored. API 23 and later get the reminder category, API 21 and 22 get the
     * alarm category, and older versions get no category.
     */
    public static void applyCategory(NotificationBuilder builder) {
        if (null != builder) {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                builder.setCategory(Notification.CATEGORY_REMINDER);
            }else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_ALARM);
            }
        }
    }

    /**
     * Only one of the two fields is set, matching the kind of builder NotificationBuilder creates
     * on the same device; the other stays null.
     */
    @SuppressLint("NewApi")
    public static class NotificationAction {
        private Notification.Action action = null;
        private NotificationCompat.Action compatAction = null;

        public NotificationAction(int iconRes, CharSequence title, PendingIntent pendingIntent) {
            if (NotificationBuilder.isLegacyApi()) {
                this.compatAction = new NotificationCompat.Action(iconRes, title, pendingIntent);
            }else {
                this.action = new Notification.Action(iconRes, title, pendingIntent);
            }
        }
    }

    @SuppressLint("NewApi")
    public static class NotificationBuilder {
        private Notification.Builder builder = null;
        private NotificationCompat.Builder compatBuilder = null;

        /**
         * True below API 26, where the compat builder is used; every forwarding method relies on
         * builder being null in exactly that case.
         */
        public static boolean isLegacyApi() {
            boolean ret = true;
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ret = false;
            }
            return ret;
        }

        /**
         * On API 26 and later the channel must be non-null because its id is read; below that the
         * channel argument is unused.
         */
        public NotificationBuilder(Context context, NotificationChannel notificationChannel) {
            if (NotificationHelper.NotificationBuilder.isLegacyApi()) {
                this.compatBuilder = new NotificationCompat.Builder(context);
            }else {
                this.builder = new Notification.Builder(context, notificationChannel.getId());
            }
        }

        /**
         * Reads the private field that matches this builder's kind, which is the one a
         * NotificationAction created on the same device has filled.
         */
        public NotificationBuilder addAction(NotificationAction notificationAction) {
            if (null == this.builder) {
                this.compatBuilder.addAction(notificationAction.compatAction);
            }else {
                this.builder.addAction(notificationAction.action);
            }
            return this;
        }

        /**
         * A null list leaves any existing style unchanged; otherwise each string becomes one line,
         * in list order, of an inbox style that replaces the current style, including one set by
         * setBigText.
         */
        public NotificationBuilder setInboxLines(List<String> lines) {
            if (null != lines) {
                if (null == this.builder) {
                    NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                    for (String line : lines) {
                        style.addLine(line);
                    }
                    this.compatBuilder.setStyle(style);
                }else {
                    Notification.InboxStyle style = new Notification.InboxStyle();
                    for (String line : lines) {
                        style.addLine(line);
                    }
                    this.builder.setStyle(style);
                }
            }
            return this;
        }

        /**
         * Returns whatever the wrapped builder produces; no defaults are added at this point.
         */
        public Notification build() {
            Notification notification = null;
            if (null == this.builder) {
                notification = this.compatBuilder.build();
            }else {
                notification = this.builder.build();
            }
            return notification;
        }

        public NotificationBuilder setAutoCancel(boolean autocancel) {
            if (null == this.builder) {
                this.compatBuilder.setAutoCancel(autocancel);
            }else {
                this.builder.setAutoCancel(autocancel);
            }
            return this;
        }

        public NotificationBuilder setCategory(String category) {
            if (null == this.builder) {
                this.compatBuilder.setCategory(category);
            }else {
                this.builder.setCategory(category);
            }
            return this;
        }

        public NotificationBuilder setColor(int argb) {
            if (null == this.builder) {
                this.compatBuilder.setColor(argb);
            }else {
                this.builder.setColor(argb);
            }
            return this;
        }

        public NotificationBuilder setContentIntent(PendingIntent intent) {
            if (null == this.builder) {
                this.compatBuilder.setContentIntent(intent);
            }else {
                this.builder.setContentIntent(intent);
            }
            return this;
        }

        public NotificationBuilder setContentText(String text) {
            if (null == this.builder) {
                this.compatBuilder.setContentText(text);
            }else {
                this.builder.setContentText(text);
            }
            return this;
        }

        public NotificationBuilder setContentTitle(CharSequence title) {
            if (null == this.builder) {
                this.compatBuilder.setContentTitle(title);
            }else {
                this.builder.setContentTitle(title);
            }
            return this;
        }

        public NotificationBuilder setGroup(String group) {
            if (null == this.builder) {
                this.compatBuilder.setGroup(group);
            }else {
                this.builder.setGroup(group);
            }
            return this;
        }

        public NotificationBuilder setGroupSummary(boolean isGroupSummary) {
            if (null == this.builder) {
                this.compatBuilder.setGroupSummary(isGroupSummary);
            }else {
                this.builder.setGroupSummary(isGroupSummary);
            }
            return this;
        }

        public NotificationBuilder setLargeIcon(Bitmap icon) {
            if (null == this.builder) {
                this.compatBuilder.setLargeIcon(icon);
            }else {
                this.builder.setLargeIcon(icon);
            }
            return this;
        }

        public NotificationBuilder setSmallIcon(int iconRes) {
            if (null == this.builder) {
                this.compatBuilder.setSmallIcon(iconRes);
            }else {
                this.builder.setSmallIcon(iconRes);
            }
            return this;
        }

        public NotificationBuilder setTicker(CharSequence tickerText) {
            if (null == this.builder) {
                this.compatBuilder.setTicker(tickerText);
            }else {
                this.builder.setTicker(tickerText);
            }
            return this;
        }

        public NotificationBuilder setWhen(long when) {
            if (null == this.builder) {
                this.compatBuilder.setWhen(when);
            }else {
                this.builder.setWhen(when);
            }
            return this;
        }

        /**
         * Uses setStyle like setInboxLines, so whichever of the two is called last decides the
         * style.
         */
        public NotificationBuilder setBigText(String text) {
            if (null == this.builder) {
                this.compatBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }else {
                this.builder.setStyle(new Notification.BigTextStyle().bigText(text));
            }
            return this;
        }

        /**
         * An empty id keeps the channel given to the constructor.
         */
        public NotificationBuilder setChannelId(String channelId) {
            // A null id is treated like an empty one, and on the compat path (below API 26) this
            // call has no effect.
            if (null != this.builder && channelId != null && !channelId.isEmpty()) {
                this.builder.setChannelId(channelId);
            }
            return this;
        }
    }
}
