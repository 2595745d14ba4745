/*
 * Static helpers for Android screens: unit conversion and text parsing, themed and tinted icons,
 * dialogs for text entry and group editing, runtime permissions, locale switching, notification
 * ids, and store, review and update flows through the Play Core libraries. Most dialog helpers
 * build an AlertDialog on the given context and report back through the small callback interfaces
 * declared here, such as OnTextEntered, OnGroupCreateListener and its subtypes, Refreshable and
 * ReloadableActivity. Persistent state lives in the default SharedPreferences, plus a separate
 * "BackgroundApps" file; startup code writes FirstInstall, LastSDK and a per-version key, and the
 * timed prompts count their intervals from FirstInstall. showStartupPrompts is the entry point:
 * checkStartup runs on each fresh creation, then a weekly gate lets at most one of the timed
 * prompts through, tried in a fixed order.
 */
package com.service.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.notification.NotificationHelper;
import com.service.common.phone.PhoneCountryCode;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.ContactEmailAutoComplete;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.MyToolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * Utility functions for activities, views, dialogs and preferences.
 */
public class AppUtils {

	/**
	 * Request code for the store page opened from the rating dialog; the result comes back to the
	 * calling activity's onActivityResult with 207.
	 */
	private static final int INTENT_RATEDPREF = 207;

	/**
	 * Reads versionCode of this app's own package; it returns 0 when the lookup throws
	 * NameNotFoundException, so getVersionKey then builds the key for version 0.
	 */
	private static int getVersionCode(Context ctx) {
        int code = 0;
		try {
			final PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			code = pi.versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}

	/**
	 * With hasNumber true the icon comes back untouched apart from a log line; with false, alpha
	 * 30 out of 255 is set after mutate(), so the dimmed look does not spread to other users of
	 * the same cached resource drawable.
	 */
	public static Drawable applyIconAlpha(Drawable icon, boolean hasNumber) {
		if (hasNumber) {
			Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
		} else {
			icon.mutate().setAlpha(30);
		}
		return icon;
	}

	/**
	 * Loads the drawable resource through ctx and passes it to applyIconAlpha; getTintedDrawable
	 * calls this with true so that only its tint changes the look.
	 */
	public static Drawable loadIcon(Context ctx, int icon, boolean hasNumber) {
		return applyIconAlpha(ctx.getResources().getDrawable(icon), hasNumber);
	}

	/**
	 * Null or empty input gives null rather than an empty Uri, so callers can test the result for
	 * null.
	 */
	public static Uri toUri(String uri) {
		return StringUtils.isEmpty(uri) ? null : Uri.parse(uri);
	}

	/**
	 * SRC_ATOP paints the color over the icon's existing pixels only and keeps its transparent
	 * areas; the filter goes on a mutated drawable so the shared resource is not tinted elsewhere.
	 */
	public static Drawable getTintedDrawable(Context ctx, int icon, int color) {
		final Drawable mIcon = loadIcon(ctx, icon, true);
		mIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return mIcon;
	}

	public static String integerToString(Integer value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Gives 0 for null, empty or unparsable text; see parseIntOrDefault for what counts as
	 * unparsable.
	 */
	public static int parseInt(String value) {
		return parseIntOrDefault(value, 0);
	}

	/**
	 * Reads the field's current text; blank or non-numeric content gives 0.
	 */
	public static int getIntValue(EditText editText) {
		return parseInt(editText.getText().toString());
	}

	/**
	 * Any parse failure yields defaultValue, including out-of-range text: "2147483648" returns
	 * defaultValue while "+7" returns 7. Spaces are not trimmed, so " 7" also returns
	 * defaultValue.
	 */
	public static int parseIntOrDefault(String value, int defaultValue) {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}

		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}

	/**
	 * Tints with getPrimaryColor, which resolves ResourceIds.colorAccentAttr from ctx's theme, so
	 * the result follows the theme of the context passed in.
	 */
	public static Drawable getDefaultTintedDrawable(Context ctx, int icon) {
		int color = getPrimaryColor(ctx);
		return getTintedDrawable(ctx, icon, color);
	}

    /**
     * Inflates a text-plus-checkbox row. Each toggle writes isChecked under prefKey in the default
     * preferences at once with apply(), so the choice is saved even if the surrounding dialog is
     * later cancelled. Reading that key is left to other code; for example
     * showBackgroundAppsDialog reads skipBackgroundAppsMessage.
     */
    public static View createDontAskView(Context themedCtx, String text,
                                         final String prefKey) {
        View view = AppUtils.inflateLayout(themedCtx, R.layout.simple_list_item_2_checked);
        AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
        checkBox.setText(R.string.com_dont_show_again_2);

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(text);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(buttonView.getContext())
                        .edit()
                        .putBoolean(prefKey, isChecked)
                        .apply();
            }
        });

        return view;
    }

    /**
     * Selects the icon and background color in createReportTypeView and, for every value except
     * Relatorios, an install prompt in showStartupPrompts.
     */
    public enum ReportType {
        Territory, WaterMeter, MeetingSchedule, ServiceReports, Toolmaps, Secretary, Relatorios
    }

	public static Drawable getInfoIcon(Context themedContext) {
		return AppUtils.getDefaultTintedDrawable(themedContext, DrawableRes.ic_info);
	}

	/**
	 * True only when the package named here has a launchable activity; see isAppInstalled.
	 */
	public static boolean isWhatsAppInstalled(Context ctx) {
		return isAppInstalled(ctx, "com.whatsapp");
	}

	/**
	 * Fills text1 and text2, then draws the type's icon over a rounded square of its color; the
	 * color literals are ARGB ints written in decimal and go straight to
	 * GradientDrawable.setColor.
	 */
	public static View createReportTypeView(Context ctx, ReportType reportType,
			String text1, String text2) {
		View view = inflateLayout(ctx, R.layout.report_type_item);

		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(text1);
		TextView tv2 = (TextView) view.findViewById(android.R.id.text2);
		tv2.setText(text2);

		int color;
		int icon;
        switch (reportType) {
            case Territory:
                color = -1723828;
                icon = DrawableRes.ic_territory;
                break;
            case WaterMeter:
                color = -9070399;
                icon = DrawableRes.ic_water_meter;
                break;
            case ServiceReports:
                color = -10378803;
                icon = DrawableRes.ic_service_reports;
                break;
            case MeetingSchedule:
                color = -5552196;
                icon = DrawableRes.ic_meeting_schedule;
                break;
            case Secretary:
                color = -11817649;
                icon = DrawableRes.ic_secretary;
                break;
            case Toolmaps:
                color = -8562613;
                icon = DrawableRes.ic_toolmaps;
                break;
            case Relatorios:
                color = -16603150;
                icon = DrawableRes.ic_relatorios;
                break;
            default:
                return view;
        }

        // 6 dp becomes whole pixels with rounding; at density 1.5 that is (int)(9 + 0.5) = 9.
        final int mRoundedCornerDp = 6;
        float roundedCorners = dpToPxSimple(ctx, mRoundedCornerDp);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Eight values because setCornerRadii takes an x and a y radius for each corner, in the
        // order top-left, top-right, bottom-right, bottom-left; all are equal here.
        drawable.setCornerRadii(new float[]{roundedCorners, roundedCorners,
                roundedCorners, roundedCorners, roundedCorners,
                roundedCorners, roundedCorners, roundedCorners});
        drawable.setColor(color);
        // The layout must contain an ImageView with IdRes.icon; the square becomes its background
        // and the icon is drawn over it.
        ImageView iconView = (ImageView) view.findViewById(IdRes.icon);
        iconView.setBackgroundDrawable(drawable);
        iconView.setImageResource(icon);

		return view;
	}

	/**
	 * Scales by the system-wide display density from Resources.getSystem(), not by ctx's
	 * resources, and does not round: 4 dp at density 2.75 gives 11.0.
	 */
	public static float dpToPx(Context ctx, float dp) {
		ctx.getResources();
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Rounds to the nearest pixel through roundScaled, using ctx's own display density.
	 */
	public static int dpToPxInt(Context ctx, float dp) {
		return roundScaled(getScreenDensity(ctx), dp);
	}

	public static int dpToPxSimple(Context ctx, int dp) {
		float density = getScreenDensity(ctx);
		return dpToPxSimpleCompute(density, dp);
	}

	/**
	 * Adding 0.5 before the int cast rounds half up for non-negative values: 1.5 dp at density 1.5
	 * is 2.25 + 0.5 = 2.75, truncated to 2, while 3 dp at 1.5 is 4.5 + 0.5, giving 5.
	 */
	public static int roundScaled(float density, float dp) {
		return (int) (dp * density + 0.5F);
	}

	/**
	 * Same rounding as roundScaled, for whole dp values.
	 */
	public static int dpToPxSimpleCompute(float density, int dp) {
		return (int) (dp * density + 0.5F);
	}

	public static float getScreenDensity(Context ctx) {
		return ctx.getResources().getDisplayMetrics().density;
	}

	/**
	 * From API 13 the configuration's screenWidthDp is returned; earlier, pixel width is divided
	 * by density and truncated, e.g. 720 px at density 2.0 gives 360 dp.
	 */
	public static int getScreenWidthDp(Context ctx) {
		int sdk = getSdkVersion();
		Resources resources = ctx.getResources();
		if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			return resources.getConfiguration().screenWidthDp;
		}
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		return (int) (displayMetrics.widthPixels / displayMetrics.density);
	}

	public static float parseFloat(String value) {
		return parseFloatOrDefault(value, 0.0F);
	}

	/**
	 * Float.valueOf trims surrounding whitespace and accepts forms such as "1e3" (1000.0) and
	 * "NaN"; anything it rejects, and null or empty text, gives defaultValue.
	 */
	public static float parseFloatOrDefault(String value, float defaultValue) {
		if (StringUtils.isEmpty(value)) {
			return defaultValue;
		}

		try {
			return Float.valueOf(value);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Lets ContactsLoadTask ask the activity whether a toast may still be shown when the
	 * background work ends.
	 */
	public interface DismissGuard {
		boolean canShow();
	}

	/**
	 * Implemented by activities that can rebuild their content; onActivityResultRefresh and the
	 * in-app update check call onReload.
	 */
	public interface ReloadableActivity {
		void onReload();
	}

	/**
	 * Implemented by activities that redraw after a group change; refreshIfNeeded calls onRefresh
	 * after the group dialogs save or delete.
	 */
	public interface Refreshable {
		void onRefresh();
	}

	/**
	 * Callback of the text-entry dialogs; reqId is the id passed when the dialog was opened, so
	 * one listener can tell several dialogs apart.
	 */
	public interface OnTextEntered {
		void onOkClicked(int reqId, String text);
	}

	/**
	 * Reopens the app database off the main thread and toasts success afterwards. The activity is
	 * held through a WeakReference so a task that outlives it does not keep it in memory; once it
	 * is collected, both steps do nothing.
	 */
	@SuppressWarnings("deprecation")
	private static class ContactsLoadTask extends
			AsyncTask<Void, Void, Boolean> {
		private final WeakReference<Activity> activityRef;

		public ContactsLoadTask(Activity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (activityRef == null) {
				return false;
			} else {
				Activity activity = activityRef.get();
				if (activity != null) {
					// The application context must be a BaseApplication. The adapter is closed in
					// finally whether reopen returns or throws; a throw is reported and ends as
					// false.
					DatabaseAdapter adapter = ((BaseApplication) activity.getApplicationContext())
							.openDatabase(activity, false);
					try {
						return adapter.reopen();
					} catch (Exception e) {
						ShareHelper.reportActivityException(e, activity);
					} finally {
						adapter.close();
					}
				}
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                // The toast needs a true result and a present activity, plus either a DismissGuard
                // that allows it or, on API 17+, an activity not yet destroyed; below API 17 an
                // activity without DismissGuard gets no toast.
                if (activity != null && Boolean.TRUE.equals(result)
                        && (((activity instanceof DismissGuard) && ((DismissGuard) activity).canShow())
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()))) {
                    ShareHelper.showShortToast(activity,
                            R.string.com_Success);
                }
            }
		}
	}

	/**
	 * Asks for the package's launch intent and then whether that intent resolves to an activity,
	 * so a package with no launcher entry counts as not installed. Any Throwable from the package
	 * manager yields false.
	 */
	public static boolean isAppInstalled(Context ctx, String packageName) {
		boolean found = false;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			Intent intent = packageManager
					.getLaunchIntentForPackage(packageName);

			if (intent != null) {
				List<ResolveInfo> appList = packageManager
						.queryIntentActivities(intent,
								PackageManager.MATCH_DEFAULT_ONLY);
				found = !appList.isEmpty();
			}
		} catch (Throwable ignored) {
		}

		return found;
	}

	public static boolean isPlayStoreInstalled(Context ctx) {
		return isAppInstalled(ctx, "com.android.vending");
	}

	public static Drawable getWarningIcon(Context ctx) {
		return AppUtils.getDefaultTintedDrawable(ctx, DrawableRes.ic_warning);
	}

	/**
	 * Sets RatedPrefOk once at least 8 seconds have passed since the rating dialog stored
	 * RatedPrefIntent, with DateUtil.nowUnixSeconds treated as seconds. When RatedPrefIntent was
	 * never stored it reads 0, so the elapsed time is the whole clock value and the flag is set.
	 */
	public static void markRatedIfDue(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		long intentTime = sp.getLong("RatedPrefIntent", 0L);
		long elapsed = DateUtil.nowUnixSeconds() - intentTime;
		if (elapsed >= 8L) {
			final SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean("RatedPrefOk", true);
			edit.apply();
		}
	}

	/**
	 * True only when both preference flags are set; a missing key counts as false.
	 */
	public static boolean isOnlineRestoreEnabled(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean("prefDBOnlineAccountDefault", false)
				&& sp.getBoolean("prefDBOnlineRestoreMenu", false);
	}

	/**
	 * Show a toast message notifying the user if there is no network available
	 * 
	 * @param ctx
	 *            reference to the activity
	 * @param showMessage
	 *            when true shows a notification message alerting the user about
	 *            lack of network
	 * @return true when network is available
	 */
	public static boolean isNetworkAvailable(Context ctx, boolean showMessage) {
		// Without ACCESS_NETWORK_STATE the connectivity service cannot be queried, so the method
		// assumes a network and returns true without any message.
		if (!hasPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE)) {
			return true;
		}

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// A null NetworkInfo means no active network; a connection still being set up counts as
		// available.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			return true;
		}

		if (showMessage) {
			ShareHelper.showShortToast(ctx, R.string.com_NoInternet);
		}
		return false;
	}

	/**
	 * Checks this app's own package through the package manager rather than the runtime
	 * checkSelfPermission used in requestPermissionsInternal.
	 */
	public static boolean hasPermission(Context ctx, String permission) {
		return ctx.getPackageManager().checkPermission(permission, ctx.getPackageName())
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Binds the cursor's Name column into text1 of the platform one-line row. SimpleCursorAdapter
	 * needs an _id column in the cursor, and flags 0 means no automatic requery and no content
	 * observer.
	 */
	public static SimpleCursorAdapter createCursorAdapter(Context ctx,
			Cursor cursor) {
		String[] fromColumns = { "Name" };
		int[] toViews = { android.R.id.text1 };
		return new SimpleCursorAdapter(ctx,
				android.R.layout.simple_list_item_1, cursor, fromColumns,
				toViews, 0);
	}

    /**
     * Lists the cursor's rows. Tapping one reads that row's Name and _id and opens the group
     * dialog to edit it; the neutral button opens the same dialog in create mode with the -2 id
     * and neutralText as title. A null cursor shows nothing.
     */
    public static void showCursorChoiceDialog(final Cursor cursor, final CharSequence title,
                                              final int neutralText, final Activity activity,
                                              final OnGroupCreateListener listener) {
        if (cursor != null) {
            try {
                // Now create a simple cursor adapter and set it to display
                final SimpleCursorAdapter adapter = createCursorAdapter(
                        activity, cursor);

                // The negative button, labelled with the new-entry string, has no listener and
                // only closes the dialog; creation runs from the neutral button.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setIcon(getWarningIcon(activity))
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the list position, and it matches the cursor row
                                // because the adapter binds position n to row n.
                                cursor.moveToPosition(which);
                                String name = cursor.getString(cursor
                                        .getColumnIndex("Name"));
                                long rowId = cursor.getLong(cursor
                                        .getColumnIndex("_id"));
                                showGroupDialogInflated(name, rowId, activity, title.toString(),
                                        listener);
                            }
                        })
                        .setNegativeButton(R.string.com_group_newEntry, null)
                        .setNeutralButton(neutralText,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showGroupDialogInflated("", -2L,
                                                activity, activity.getString(neutralText), listener);
                                    }
                                }).show();
            } catch (Exception e) {
                // Builder or adapter errors are reported here instead of being thrown to the
                // caller.
                ShareHelper.reportActivityException(e, activity);
            }
        }
    }

	/**
	 * Spinner variant: the closed spinner uses cursor_spinner_item and the open list the platform
	 * one-line row; the same Name and _id columns are needed as for createCursorAdapter.
	 */
	public static SimpleCursorAdapter createCursorAdapterLayout(Context ctx,
			Cursor cursor) {
		String[] fromColumns = { "Name" };
		int[] toViews = { android.R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(ctx,
				R.layout.cursor_spinner_item, cursor, fromColumns, toViews, 0);

		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

		return adapter;
	}

	/**
	 * Called after group dialogs change data; an activity that does not implement Refreshable is
	 * left as it is.
	 */
	public static void refreshIfNeeded(final Activity activity) {
		if (activity instanceof Refreshable) {
			((Refreshable) activity).onRefresh();
		}
	}

	/**
	 * onNewGroup receives the typed name and the whole dialog content view, so an implementation
	 * can also read extra fields of a custom layout.
	 */
	public interface OnGroupCreateListener {
		long onNewGroup(String name, View dlgContent);
	}

	/**
	 * onEditGroup runs only when the listener given to the group dialog has this type;
	 * ConfirmDeleteListener casts to it to call onDeleteGroup.
	 */
	public interface OnGroupEditListener extends OnGroupCreateListener {
		boolean onDeleteGroup(long id);

		boolean onEditGroup(long id, String name, View view);
	}

	/**
	 * A listener of this type makes the group dialog keep its search button and forward clicks
	 * with the group id.
	 */
	public interface OnSearchListener extends OnGroupEditListener {
		void onSearchClick(long groupId);
	}

	/**
	 * Returns 0 when nothing is selected, e.g. with an empty adapter, instead of the platform's
	 * INVALID_ROW_ID.
	 */
	public static long getSpinnerItemId(Spinner spinner) {
		return spinner.getSelectedItem() == null ? 0 : spinner
				.getSelectedItemId();
	}

	/**
	 * Only zero length fails, so a field holding just spaces passes. A valid field has its error
	 * cleared, so a later call after the user fixes it removes the marker.
	 */
	public static boolean validateNotEmpty(EditText editText,
			Context themedContext, boolean requestFocus) {
		if (editText.getText().length() == 0) {
			editText.setError(themedContext.getString(R.string.com_Required));
			if (requestFocus) {
				editText.requestFocus();
			}
			return false;
		}

		editText.setError(null);
		return true;
	}

	/**
	 * Type codes come from CursorColumnTypes on API 11+ and from CursorWindowTypes below that;
	 * cursorToBundle maps these codes to Bundle puts.
	 */
	public static int[] getColumnTypes(Cursor cursor) {
		if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			return CursorColumnTypes.getColumnTypes(cursor);
		}

		return CursorWindowTypes.getColumnTypes(cursor);
	}

	/**
	 * Does nothing below API 21. The value goes to View.setElevation unchanged, and that method
	 * takes pixels, so a dp amount has to be converted first.
	 */
	@TargetApi(21)
	public static void setElevationCompat(View view, float dps) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			view.setElevation(dps);
		}
	}

	public static String formatColoredString(Context context, int resId,
			String color) {
		return buildColoredHtml(context.getString(resId), color);
	}

	/**
	 * Wraps text in a font tag for later HTML parsing; both strings go in as given, e.g. ("Hi",
	 * "#FF0000") gives <font color="#FF0000">Hi</font>.
	 */
	public static String buildColoredHtml(String text, String color) {
		return "<font color=\"".concat(color).concat("\">").concat(text).concat("</font>");
	}

	/**
	 * The language preference is applied before setContentView so the inflated layout and the
	 * title are both resolved in the chosen locale.
	 */
	public static void setupToolbar(AppCompatActivity activity, int layoutResId,
			int titleResId, boolean disableElevation) {
		applyLanguagePreference(activity);
		setupToolbarWithLayout(layoutResId, activity, disableElevation);
		activity.setTitle(titleResId);
	}

	/**
	 * The layout must contain a MyToolbar with IdRes.toolbar; it becomes the support action bar,
	 * and with disableElevation its elevation is set to 0, which only takes effect on API 21+.
	 */
	public static void setupToolbarWithLayout(int layoutResId, AppCompatActivity activity,
			boolean disableElevation) {
		activity.setContentView(layoutResId);
		MyToolbar toolbar = (MyToolbar) activity.findViewById(IdRes.toolbar);
		activity.setSupportActionBar(toolbar);
		if (disableElevation) {
			setElevationCompat(toolbar, 0.0F);
		}
	}

    public static void onActivityIdle(Activity activity) {
    }

	public static Drawable getAppIcon(Context themedContext) {
		return getDefaultTintedDrawable(themedContext, DrawableRes.ic_app);
	}

	/**
	 * With no number, a plain-text share goes to the package named here through ACTION_SEND. With
	 * a number, separators are removed and the device's country code is put in front unless the
	 * number starts with "+" or already with that code; the number and the URL-encoded text then
	 * form a send link opened with ACTION_VIEW. startActivity is not guarded, so a missing
	 * handler's exception reaches the caller.
	 */
	public static void shareViaWhatsApp(Context themedContext,
			String whatsAppNumber, String text) {
		if (StringUtils.isEmpty(whatsAppNumber)) {

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setPackage("com.whatsapp");
			share.putExtra(Intent.EXTRA_TEXT, text);
			share.setType("text/plain");

			themedContext.startActivity(share);

		} else {
			// Example: "(12) 34-56" becomes "123456", and with country code "55" the link gets
			// "55123456". A local number whose digits happen to begin with the code is left
			// without a prefix.
			whatsAppNumber = PhoneNumberUtils.stripSeparators(whatsAppNumber);
			if (!whatsAppNumber.startsWith("+")) {
				PhoneCountryCode ph = new PhoneCountryCode();
				String code = ph.getPhoneCode(themedContext);
				if (!whatsAppNumber.startsWith(code)) {
					whatsAppNumber = code + whatsAppNumber;
				}
			}
			Intent share = new Intent();
			share.setAction(Intent.ACTION_VIEW);
			share.setData(Uri.parse("https://api.whatsapp.com/send?phone="
					+ whatsAppNumber + "&text=" + Uri.encode(text)));
			themedContext.startActivity(share);
		}
	}

	/**
	 * A missing key counts as the empty string, so an empty field against no saved value is
	 * unchanged.
	 */
	public static boolean isTextChanged(EditText edit, String key, Bundle b) {
		return !StringUtils.equalsNullSafe(edit.getText().toString(),
				StringUtils.nullToEmpty(b.getString(key)));
	}

	/**
	 * 1 when checked and 0 when not, the form these helpers use for stored flags.
	 */
	public static int getCheckedValue(CheckBox checkBox) {
		return booleanToInt(checkBox.isChecked());
	}

	/**
	 * The saved value must be exactly 1 for checked; a missing key reads as 0, meaning unchecked.
	 */
	public static boolean isCheckboxChanged(CheckBox checkBox, String key,
			Bundle b) {
		return checkBox.isChecked() != isOne(b.getInt(key));
	}

	public static boolean isOne(int value) {
		return (value == 1);
	}

	/**
	 * A missing key reads as 0; a spinner with no selection reports INVALID_ROW_ID, which differs
	 * from 0 and so counts as changed.
	 */
	public static boolean isSpinnerChanged(Spinner spinner, String key, Bundle b) {
		return spinner.getSelectedItemId() != b.getLong(key, 0L);
	}

	public static String longToString(Long value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Null stays null; true gives "1" and false "0", the values GroupFilter.addArgs passes for the
	 * Disabled placeholder.
	 */
	public static String booleanToString(Boolean value) {
		if (value == null)
			return null;
		else
			return String.valueOf(booleanToInt(value));

	}

	/**
	 * The request id handed to listener is offset + 30005, so 30005 for the default offset 0.
	 * requestCodeOffset is set on the widget before the dialog shows, and the widget is returned
	 * so the caller can reach it while the dialog is open.
	 */
	public static EditTextAutoComplete showAutoCompleteDialog(
			String initialValue, int titleForm, int hintId,
			final Activity activity, int offset, final OnTextEntered listener) {
		final ContactEmailAutoComplete autoComplete = new ContactEmailAutoComplete(
				activity, null);
		autoComplete.requestCodeOffset = offset;
		showTextEntry(wrapInLinearLayout(autoComplete, activity),
				autoComplete.getTextView(), initialValue,
				activity.getString(titleForm), activity.getString(hintId),
				activity, offset + 30005, listener);

		return autoComplete;
	}

	public static EditTextAutoComplete showAutoCompleteDialogDefault(
			String initialValue, int titleForm, int hintId,
			Activity activity, OnTextEntered listener) {
		return showAutoCompleteDialog(initialValue, titleForm, hintId, activity, 0, listener);
	}

	/**
	 * New Group Dialog with user defined layout
	 * 
	 * @param initialValue
	 *            initial text for input field
	 * @param groupId
	 *            the group row's database id, used when working with edit mode
	 * @param activity
	 *            the activity to attach and manage the dialog
	 * @param title
	 *            dialog's title
	 * @param layoutView
	 *            XML Layout Template View
	 * @param listener
	 *            OnGroupCreateListener implementation interface to get the
	 *            result
	 */
	public static void showGroupEditDialog(String initialValue, long groupId,
			final Activity activity, String title, final View layoutView,
			final OnGroupCreateListener listener) {
		final long id = groupId;
		// -2 marks create mode: no delete button, keyboard opened at once and OK calling
		// onNewGroup; any other id is edit mode.
		final boolean isNewGroup = (id == -2L);
		// The layout must hold an EditText with IdRes.name_edit and an ImageButton with
		// IdRes.search_button; the IdRes.label view is optional.
		final EditText editText = (EditText) layoutView.findViewById(IdRes.name_edit);
		final TextView labelText = (TextView) layoutView.findViewById(IdRes.label);

		if (labelText != null) {
			labelText.setText(activity.getString(R.string.com_name_2).concat(":"));
		}

		editText.setText(initialValue);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
				.setView(layoutView).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String groupName = editText.getText().toString();
						// In edit mode a listener that is not an OnGroupEditListener gets no call,
						// but the activity is still refreshed below.
						if (isNewGroup) {
							listener.onNewGroup(groupName, layoutView);
						} else if (listener instanceof OnGroupEditListener) {
							((OnGroupEditListener) listener).onEditGroup(id,
									groupName, layoutView);
						}

						refreshIfNeeded(activity);
					}
				}).setNegativeButton(android.R.string.cancel, null);

		// The delete button's GroupNeutralListener receives initialValue, which it uses as the
		// title of its confirmation dialog.
		if (!isNewGroup) {
			builder.setNeutralButton(
                    activity.getResources().getString(
                            R.string.com_menu_delete, ""),
                    new GroupNeutralListener(activity,
                            initialValue, listener, groupId));
		}

		final AlertDialog dialog = builder.create();
		// Only create mode opens the keyboard; edit mode starts with it hidden and no focus
		// request.
		if (isNewGroup) {
			showSoftInputOnOpen(dialog);
			editText.requestFocus();
		}

		dialog.show();

		final ImageButton searchButton = (ImageButton) layoutView
				.findViewById(IdRes.search_button);
		// Search in edit mode also cancels this dialog, while in create mode the dialog stays open
		// behind whatever the search opens.
		if (listener instanceof OnSearchListener) {
			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((OnSearchListener) listener).onSearchClick(id);

					if (!isNewGroup && dialog != null) {
						dialog.cancel();
					}
				}
			});
		} else {
			searchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks createTitle for the -2 create id and editTitle for any other id, and uses the caller's
	 * own layout, which must meet the requirements of showGroupEditDialog.
	 */
	public static void showGroupDialogForId(String initialValue, long rowId,
			Activity activity, int editTitle, int createTitle, View layoutView,
			OnGroupCreateListener listener) {
		String title = activity.getString(rowId == -2L ? createTitle
				: editTitle);
		showGroupEditDialog(initialValue, rowId, activity, title, layoutView, listener);
	}

	/**
	 * Inflates a fresh group_edit_dialog with the dialog theme on each call, so no views are
	 * shared between dialogs.
	 */
	public static void showGroupDialogInflated(String initialValue, long rowId, Activity activity,
                                               String title, OnGroupCreateListener listener) {
		showGroupEditDialog(initialValue, rowId, activity, title, inflateLayout(
				activity, R.layout.group_edit_dialog), listener);
	}

	/**
	 * Create mode: empty name and the -2 id.
	 */
	public static void showNewGroupDialog(Activity activity, int titleRes, OnGroupCreateListener listener) {
		showGroupDialogInflated("", -2L, activity, activity.getString(titleRes), listener);
	}

	public static void showNewGroupDialogDefault(Activity activity, OnGroupCreateListener listener) {
		showNewGroupDialog(activity, R.string.com_Group_new, listener);
	}

	/**
	 * Shows an OK/Cancel dialog around view, which must already contain input; it is not
	 * cancelable, so only its buttons close it. The initial text is set after show() because
	 * setTextIfShown does nothing for a view that is not yet on screen.
	 */
	public static void showTextEntry(View view, final EditText input, String initialValue,
			String title, String label, Context context, final int reqId,
			final OnTextEntered listener) {
		TextView labelView = (TextView) view.findViewById(IdRes.label);
		if (labelView != null) {
			labelView.setText(StringUtils.withLabel(context, label));
		}
		showDialogWithInput(new AlertDialog.Builder(context).setTitle(title).setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read when OK is pressed; Cancel has no listener, so listener
						// hears nothing on cancel.
						String text = input.getText().toString();
						listener.onOkClicked(reqId, text);
					}
				}).setNegativeButton(android.R.string.cancel, null), input);
		setTextIfShown(input, initialValue);
	}

	/**
	 * Whether to open the keyboard is decided from the field's text before the dialog shows; a
	 * blank field gets focus and the visible soft-input state.
	 */
	public static void showDialogWithInput(AlertDialog.Builder builder, EditText input) {
		AlertDialog dialog = builder.create();
		if (StringUtils.isBlank(input)) {
			showSoftInputOnOpen(dialog);
			input.requestFocus();
		}
		dialog.show();
	}

	/**
	 * Adds view at full width and content height to a fresh input_container, whose root must be a
	 * LinearLayout for the cast to succeed.
	 */
	public static View wrapInLinearLayout(View view, Context context) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = (LinearLayout) inflateLayout(context, R.layout.input_container);
		layout.addView(view, params);
		return layout;
	}

	/**
	 * Single-line variant: input type 8193 goes to showTextInputDialog.
	 */
	public static void showTextDialog(String initialValue, String title, String label,
											  final Context themedContext, final int reqId, final OnTextEntered listener) {
		showTextInputDialog(8193, initialValue, title, label, themedContext, reqId, listener);
	}

	public static void showInputDialog(String initialValue, int resTitle, int resLabel,
                                       Context themedContext, final int reqId, final OnTextEntered listener) {
        showTextDialog(initialValue, themedContext.getString(resTitle),
                themedContext.getString(resLabel), themedContext, reqId, listener);
    }

	/**
	 * setSoftInputMode replaces the window's whole mode value, so this drops an adjust flag set
	 * earlier, and setKeyboardAdjustResize in turn drops this state.
	 */
	public static void setSoftInputStateHidden(Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Does nothing when no view has focus; otherwise focus is cleared first and the keyboard
	 * hidden using that view's window token.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			view.clearFocus();
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Inflates with no parent, so the root's layout_ attributes are not applied until the view is
	 * added somewhere; every view gets R.style.DialogTheme through getThemedInflater.
	 */
	public static View inflateLayout(Context context, int layoutRes) {
		return getThemedInflater(context).inflate(layoutRes, null);
	}

	private static LayoutInflater getThemedInflater(Context context) {
		return LayoutInflater.from(new ContextThemeWrapper(context, R.style.DialogTheme));
	}

	/**
	 * Without READ_CONTACTS the permission is requested with code 30003 and "" comes back at once,
	 * so the caller must call again after the grant. With it, the first row's number is read; no
	 * row, a null cursor or any other failure, which is reported, also gives "".
	 */
	public static String readContactPhone(final Activity context, Uri result) {
		String phoneNumber = "";

		if (requestPermissions(context, 30003, Manifest.permission.READ_CONTACTS)) {
			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(result,
						new String[] { Phone.NUMBER }, null, null, null);

				if (cursor.moveToFirst()) {
					phoneNumber = cursor.getString(0);
				}
			} catch (Exception e) {
				ShareHelper.reportActivityException(e, context);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return phoneNumber;
	}

	/**
	 * A null activity counts as alive and gives false. On API 17+ a destroyed activity also counts
	 * as dead; below that only isFinishing is checked.
	 */
	public static boolean isActivityDead(Activity activity) {
		if (activity == null) {
			return false;
		}

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return activity.isFinishing() || activity.isDestroyed();
		} else {
			return activity.isFinishing();
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	public static boolean isSdkBetween(int minSdk, int maxSdk) {
		int sdk = Build.VERSION.SDK_INT;
		return sdk >= minSdk && sdk <= maxSdk;
	}

	/**
	 * resolveRefs true follows references to the final value; if the attribute is missing from the
	 * theme, the fresh TypedValue keeps data 0 and 0 is returned.
	 */
	public static int resolveThemeColor(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * The three color getters resolve the colorAccent, colorPrimary and colorPrimaryDark attribute
	 * ids of ResourceIds respectively.
	 */
	public static int getPrimaryColor(Context ctx) {
		return resolveThemeColor(ctx, ResourceIds.colorAccentAttr);
	}

	public static int getSecondaryColor(Context ctx) {
		return resolveThemeColor(ctx, ResourceIds.colorPrimaryAttr);
	}

	public static int getTertiaryColor(Context ctx) {
		return resolveThemeColor(ctx, ResourceIds.colorPrimaryDarkAttr);
	}

	/**
	 * Context.getColor from API 23 applies the context's theme; below it the Resources form is
	 * used.
	 */
	public static int getColorCompat(Context context, int colorRes) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(colorRes);
		} else {
			return context.getResources().getColor(colorRes);
		}
	}

    /**
     * Order matters: a StateListDrawable picks the first matching state set and the empty set
     * matches every state, so the pressed entry must come first. Pressed uses the colorPrimaryDark
     * attribute color, all other states the colorPrimary one.
     */
    public static StateListDrawable createPressedStateDrawable(Context context) {
        int pressedColor = getTertiaryColor(context);
        int selectedColor = getSecondaryColor(context);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(pressedColor));
        stateListDrawable.addState(new int[]{},
                new ColorDrawable(selectedColor));

        return stateListDrawable;
    }

    /**
     * color is a color resource id, turned into an int with Resources.getColor before tinting.
     */
    public static Drawable getTintedDrawableColor(Context themedContext,
			int drawable, int color) {
		return getTintedDrawable(themedContext, drawable,
				themedContext.getResources().getColor(color));
	}

    /**
     * Request code for READ_CONTACTS in startContactsSync; the permission result comes back with
     * this code.
     */
    private static final int CONTACT_SYNC_CODE = 24219;

	/**
	 * Without the permission only the request is made; the sync starts on a later call made after
	 * the grant.
	 */
	public static void startContactsSync(Activity activity) {
		if (requestPermissions(activity, CONTACT_SYNC_CODE,
				Manifest.permission.READ_CONTACTS)) {
			ShareHelper.showShortToast(activity,
					R.string.com_Updating);

			new ContactsLoadTask(activity).execute(new Void[0]);
		}
	}

	/**
	 * Only the first grant result counts. An empty array, as delivered when the request is
	 * interrupted, returns false without a toast.
	 */
	public static boolean checkPermissionResult(Activity activity, int[] grantResults) {
		if (grantResults.length == 0) {
			return false;
		}
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			ShareHelper.showShortToast(activity, R.string.com_PermissionDenied_2);
			return false;
		}
		return true;
	}

	/**
	 * Applies the stored language first so titleRes is read in that locale.
	 */
	public static void setTitleLocalized(Activity activity, int titleRes) {
		applyLanguagePreference(activity);
		activity.setTitle(titleRes);
	}

	/**
	 * An empty or missing prefConflanguage means the system locale; a failure is reported and the
	 * current locale stays.
	 */
	public static void applyLanguagePreference(Activity activity) {
		try {
			applyLocale(activity, PreferenceManager.getDefaultSharedPreferences(activity)
					.getString("prefConflanguage", ""));
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * Locale.setDefault changes the process-wide default, which String.format calls such as
	 * padNumber also use. The base context's resources are updated in place, so only resources
	 * read afterwards change.
	 */
	public static void applyLocale(Activity activity, String language) {
		Locale locale = getLocale(language);
		Locale.setDefault(locale);
		Resources resources = activity.getBaseContext().getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			configuration.setLayoutDirection(locale);
		}
		resources.updateConfiguration(configuration, displayMetrics);
	}

	/**
	 * Empty means the system locale; "pt_BR" splits into language pt and country BR, "en" becomes
	 * a language-only locale, and parts past the second, as in "a_b_c", are dropped. language must
	 * not be null.
	 */
	public static Locale getLocale(String language) {
		Locale locale;
		if ("".equals(language)) {
			locale = Resources.getSystem().getConfiguration().locale;
		} else {
			String[] parts = language.split("_");
			locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
		}
		return locale;
	}

	public static void showCursorDialog(Cursor cursor, int titleRes,
			Activity activity, OnGroupCreateListener listener) {
		String title = activity.getString(titleRes);
		showCursorChoiceDialogDefault(cursor, title, activity, listener);
	}

	/**
	 * Uses the group new-entry string as the neutral button's label.
	 */
	public static void showCursorChoiceDialogDefault(Cursor cursor,
			CharSequence title, Activity activity, OnGroupCreateListener listener) {
		showCursorChoiceDialog(cursor, title, R.string.com_group_newEntry, activity, listener);
	}

	/**
	 * The prompt variants form a chain of defaults: this one fixes the message, the WithListener
	 * one the title, the Default one passes no listener, and each returns whether a dialog was
	 * shown.
	 */
	public static boolean showBackgroundAppsPrompt(Context context, int titleRes,
			DialogInterface.OnClickListener listener) {
		return showBackgroundAppsDialog(context,
                titleRes, R.string.com_RunBackground_Prevent_Notification_2, listener);
	}

	public static boolean showBackgroundAppsPromptDefault(Context context) {
		return showBackgroundAppsPromptWithListener(context, null);
	}

	public static boolean showBackgroundAppsPromptWithListener(
			Context context, DialogInterface.OnClickListener listener) {
		return showBackgroundAppsPrompt(context,
				R.string.com_RunBackground_Title_2, listener);
	}

	/**
	 * The dialog is shown only when the user has not opted out (the "don't ask again" box of
	 * createDontAskView, kept in the default preferences) and no earlier lookup failed. If no
	 * settings screen resolves, hasPowerManagement is stored as false so later calls skip the
	 * lookup. checkStartup clears this file when the SDK level changes, so the lookup runs again
	 * after a system update. Returns whether a dialog was shown.
	 */
	private static boolean showBackgroundAppsDialog(final Context context, int title,
                                                    int message, final DialogInterface.OnClickListener listener) {
        boolean shown = false;
        try {
            SharedPreferences sp = context.getSharedPreferences(
                    "BackgroundApps", Context.MODE_PRIVATE);
            final String prefSkip = "skipBackgroundAppsMessage";
            boolean skipped = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefSkip, false);
            boolean hasBgAppsPermission = sp.getBoolean("hasPowerManagement", true);
            if (!skipped && hasBgAppsPermission) {
                final Intent powerIntent = findPowerManagerIntent(context);

                if (powerIntent != null) {
                    // The message joins the given text with a line naming this app through its
                    // label resource; if labelRes is 0, getString throws and the catch below shows
                    // an exception dialog.
                    String msg = StringUtils.joinSpaced(context.getString(message),
                            context.getString(R.string.com_RunBackground_xApp_2,
                                    context.getString(context.getApplicationInfo().labelRes)));
                    new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setIcon(AppUtils.getAppIcon(context))
                            .setView(createDontAskView(context, msg, prefSkip))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The settings screen opens first, then the caller's
                                            // listener runs with the same dialog and button.
                                            context.startActivity(powerIntent);

                                            if (listener != null) {
                                                listener.onClick(dialog, which);
                                            }
                                        }
                                    }).setNegativeButton(R.string.com_notNow_2, listener)
                            .show();
                    shown = true;
                } else {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("hasPowerManagement", false);
                    edit.apply();
                }
            }
        } catch (Exception ignored) {
            // Any failure shows an exception dialog and leaves shown false.
            ShareHelper.showExceptionDialog(ignored, context);
        }

        return shown;
    }

	/**
	 * Removes every key of the BackgroundApps file, including hasPowerManagement, so the next
	 * showBackgroundAppsDialog looks for a settings screen again.
	 */
	private static void clearBackgroundAppsPrefs(Context context) {
		try {
			context.getSharedPreferences("BackgroundApps", Context.MODE_PRIVATE).edit().clear().apply();
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		}
	}

    /**
     * Tries two explicit activities of a vendor system-manager package, then that package's launch
     * intent; the first that resolves is returned, else null. One Intent object is retargeted
     * between the first two tries.
     */
    private static Intent findPowerManagerIntent(Context ctx) {
		Intent huawei = new Intent();
		huawei.setClassName("com.huawei.systemmanager",
				"com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");

		if (isIntentResolvable(ctx, huawei)) {
			return huawei;
		} else {
			huawei.setClassName("com.huawei.systemmanager",
					"com.huawei.systemmanager.optimize.process.ProtectActivity");

			if (isIntentResolvable(ctx, huawei)) {
				return huawei;
			} else {
				Intent bySearch = ctx.getPackageManager()
						.getLaunchIntentForPackage("com.huawei.systemmanager");

				if (isIntentResolvable(ctx, bySearch)) {
					return bySearch;
				}
			}
		}

		return null;
	}

	/**
	 * A null intent, as when the package has no launch intent, counts as unresolvable.
	 */
	private static boolean isIntentResolvable(Context ctx, Intent intent) {
		return intent != null
				&& ctx.getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * An unset date hides the view and clears its text, so a reused row does not keep an old
	 * value; the return value says whether the view is now shown.
	 */
	public static boolean setTextOrHide(final TextView view, DateUtil.DateValue dateValue,
			Context context, int dateFormat) {
		if (dateValue.isUnset()) {
			view.setVisibility(View.GONE);
			view.setText("");

			return false;
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(dateValue.formatWithResource(context, dateFormat));

			return true;
		}
	}

	/**
	 * Same contract for plain text: null or empty hides and clears.
	 */
	public static boolean setTextOrHideString(final TextView view, String text) {
		if (StringUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
			view.setText("");

			return false;
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);

			return true;
		}
	}

	/**
	 * Reloads the activity when the result is not OK.
	 */
	public static void onActivityResultRefresh(Activity activity,
			int resultCode) {
		// RESULT_OK is -1 and RESULT_CANCELED 0, so a cancelled screen also triggers onReload.
		if (resultCode != Activity.RESULT_OK
				&& activity instanceof ReloadableActivity) {
			((ReloadableActivity) activity).onReload();
		}
	}

	/**
	 * Copies the current row without closing the cursor.
	 */
	public static Bundle readBundle(Cursor cursor) {
		return cursorToBundle(cursor, false);
	}

	/**
	 * Returns null for a null cursor or one still before its first row, so the caller must have
	 * moved to a row. Each column goes in under its name by type code: 1 int, 2 float, 3 string, 8
	 * long, 9 double; any other code is skipped and that key is absent. With close true the cursor
	 * is closed even when a read throws.
	 */
	public static Bundle cursorToBundle(Cursor cursor, boolean close) {
		if (cursor != null && !cursor.isBeforeFirst()) {
			Bundle bundle = new Bundle();
			int[] types = getColumnTypes(cursor);
			try {
				for (String column : cursor.getColumnNames()) {
					// getColumnIndex returns the first match, so duplicate column names put the
					// first column's value twice under one key.
					int columnIndex = cursor.getColumnIndex(column);
					switch (types[columnIndex]) {
						case 1:
							bundle.putInt(column, cursor.getInt(columnIndex));
							break;
						case 2:
							bundle.putFloat(column, cursor.getFloat(columnIndex));
							break;
						case 3:
							bundle.putString(column, cursor.getString(columnIndex));
							break;
						case 8:
							bundle.putLong(column, cursor.getLong(columnIndex));
							break;
						case 9:
							bundle.putDouble(column, cursor.getDouble(columnIndex));
							break;
						default:
							break;
					}
				}
			} finally {
				if (close) {
					cursor.close();
				}
			}
			return bundle;
		}
		return null;
	}

	/**
	 * In-app review needs the store app and API 21+; otherwise askForRatingWithInterval falls back
	 * to its own dialog.
	 */
	public static boolean canRateInApp(Activity activity) {
		return isPlayStoreInstalled(activity) && getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Returns true as soon as the review request is sent, not when a review shows; a failed
	 * request task is ignored, and the library decides whether any review UI appears.
	 */
	public static boolean requestInAppReview(final Activity activity) {
		try {
			if (canRateInApp(activity)) {
				final ReviewManager manager = ReviewManagerFactory.create(activity);
				manager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
					@Override
					public void onComplete(Task<ReviewInfo> task) {
						// Only a successful request launches the flow; the launch result is not
						// awaited or checked.
						if (task.isSuccessful()) {
							// We can get the ReviewInfo object
							ReviewInfo reviewInfo = task.getResult();

							manager.launchReviewFlow(activity, reviewInfo);
						}
					}
				});
				return true;
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return false;
	}

	/**
	 * Runs only on API 21+. When updateAvailability() is 2, an update is launched with type 1.
	 * Any other value, or a failed request, opens the store page instead. Errors are caught
	 * separately from exceptions, so they are reported rather than ending the process.
	 */
	public static void checkInAppUpdate(final Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AppUpdateManager manager = getUpdateManager(activity);
				if (manager != null) {
					manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
						@Override
						public void onSuccess(AppUpdateInfo appUpdateInfo) {
							if (appUpdateInfo.updateAvailability() == 2) {
								// launchInAppUpdate uses request code 9243, so the update result
								// returns to this activity's onActivityResult with that code.
								launchInAppUpdate(activity, appUpdateInfo, 1);
							} else {
								openPlayStore(activity);
							}
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							openPlayStore(activity);
						}
					});
				}
			}
		} catch (Error e) {
			ShareHelper.reportError(e, activity);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * With updateAvailability() equal to 2, an update is launched with type 0 when
	 * isUpdateTypeAllowed(0) holds and either clientVersionStalenessDays() is at least 7 or
	 * availableVersionCode() exceeds the installed version code by at least 5 (e.g. 106 against
	 * 100).
	 * Otherwise a live ReloadableActivity reloads. With installStatus() equal to 11,
	 * completeUpdate() is called on a new manager.
	 */
	private static void checkInAppReview(final Activity activity) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AppUpdateManager manager = getUpdateManager(activity);

				if (manager != null) {
                    manager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
						@Override
						public void onSuccess(AppUpdateInfo appUpdateInfo) {
							if (appUpdateInfo.updateAvailability() == 2) {
								// A null staleness value makes the first test false and leaves
								// only the version gap; if getVersionCode fell back to 0, the gap
								// is the whole available version code.
								if ((appUpdateInfo.clientVersionStalenessDays() != null && appUpdateInfo.clientVersionStalenessDays().intValue() >= 7
										|| appUpdateInfo.availableVersionCode() - getVersionCode(activity) >= 5)
										&& appUpdateInfo.isUpdateTypeAllowed(0)) {
									launchInAppUpdate(activity, appUpdateInfo, 0);
									return;
								}

								if (activity instanceof ReloadableActivity
										&& !isActivityDead(activity)) {
									((ReloadableActivity) activity).onReload();
								}
							} else if (appUpdateInfo.installStatus() == 11) {
								// pending update: let the manager finish it
								getUpdateManager(activity).completeUpdate();
							}
						}
					});
				}
			}
		} catch (Error ignored) {
			ShareHelper.reportError(ignored, activity);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * Creates a new AppUpdateManager on each call; none is cached in this class.
	 */
	private static AppUpdateManager getUpdateManager(Context ctx) {
		return AppUpdateManagerFactory.create(ctx);
	}

	/**
	 * Starts the update flow on activity with request code 9243; a SendIntentException shows a
	 * toast instead of being thrown.
	 */
	private static void launchInAppUpdate(final Activity activity, AppUpdateInfo appUpdateInfo,
                                          int appUpdateType) {
		try {
			AppUpdateManager manager = getUpdateManager(activity);

			manager.startUpdateFlowForResult(appUpdateInfo, appUpdateType,
					activity, 9243);
		} catch (IntentSender.SendIntentException e) {
			ShareHelper.showExceptionToast(activity, e);
		}
	}

	/**
	 * Opens this app's own details page; see openPlayStorePage.
	 */
	public static void openPlayStore(Context context) {
		openPlayStorePage(context, context.getPackageName());
	}

	/**
	 * Any failure, such as no app for the view intent, shows an exception dialog rather than
	 * crashing.
	 */
	public static void openPlayStorePage(Context context, String packageName) {
		try {
			context.startActivity(createPlayStoreIntent(packageName));
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		}
	}

	/**
	 * Opens this app's store page for a result; askForRatingWithInterval passes INTENT_RATEDPREF.
	 * Failures are reported.
	 */
	public static void openPlayStoreForResult(Activity activity, int requestCode) {
		try {
			activity.startActivityForResult(createOwnPlayStoreIntent(activity), requestCode);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	private static Intent createOwnPlayStoreIntent(Activity activity) {
		return createPlayStoreIntent(activity.getPackageName());
	}

	/**
	 * The web details URL with packageName appended as is; any app that handles that URL may open
	 * it.
	 */
	public static Intent createPlayStoreIntent(String packageName) {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=".concat(packageName)));
	}

	public static void openPreferences(Activity activity) {
		openPreferencesAt(activity, null);
	}

	/**
	 * Request code 0 for the settings screen; action both selects the page and is set on the
	 * intent.
	 */
	public static void openPreferencesAt(Activity activity, String action) {
		activity.startActivityForResult(createPreferencesIntent(activity, action), 0);
	}

	/**
	 * On API 11+ with a screen that is not large, MainPreferencesBase gets only the action.
	 * Otherwise MainPreferencesBaseHeader is used, and on API 11+ the :android:show_fragment extra
	 * names the fragment for action so that page opens directly; below API 11 no fragment extra is
	 * added.
	 */
	public static Intent createPreferencesIntent(Context context, String action) {
		Intent intent;
		if (useSimplePreferences(context)) {
			intent = new Intent(context, MainPreferencesBase.class);
		} else {
			intent = new Intent(context, MainPreferencesBaseHeader.class);
			if (action != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				intent.putExtra(":android:show_fragment",
						MainPreferencesBaseHeader.getPreferenceFragmentName(action, context));
			}
		}
		if (action != null) {
			intent.setAction(action);
		}
		return intent;
	}

	public static boolean useSimplePreferences(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isXLargeScreen(context);
	}

	/**
	 * Masks the low four bits of screenLayout and compares with 4; useSimplePreferences uses the
	 * answer to choose the header-based screen.
	 */
	private static boolean isXLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & 0xf) >= 4;
	}

	/**
	 * The posted id is makeNotificationId(0, notificationId), which equals notificationId. text is
	 * both the group and the id of the channel (named titleRes) it is posted on. Nothing is
	 * posted when the builder is null, and the text is returned either way.
	 */
	public static String showNotification(Context context, String text, int titleRes,
			int iconRes, int notificationId) {
		NotificationHelper.NotificationBuilder notificationBuilder = NotificationHelper.createBuilderWithDefaultIcon(
				context, titleRes, iconRes, text, NotificationHelper.createLowPriorityChannel(context, text, titleRes));
		if (notificationBuilder != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(makeNotificationId(0L, notificationId), notificationBuilder.build());
		}
		return text;
	}

	public static int getDateNotificationId(int offset, DateUtil.DateValue date, int index) {
		return getNotificationId(0L, offset, date, index);
	}

	/**
	 * Computes offset + 17 * id, with id cast to int first so only its low 32 bits count. Example:
	 * id 3 and offset 100 give 151.
	 */
	public static int makeNotificationId(long id, int offset) {
		return offset + (int) id * 17;
	}

	/**
	 * Packs the date into the offset as |year - 2000| * 100000 + month * 1000 + day * 10 + index.
	 * A year 7 away from 2000, month 4, day 9 and index 1 give 700000 + 4000 + 90 + 1 = 704091; an
	 * index of 10 or more reaches into the day digit.
	 */
	public static int getNotificationId(long id, int offset, DateUtil.DateValue date, int index) {
		return makeNotificationId(id, offset + Math.abs(date.year - 2000) * 100000
				+ date.month * 1000 + date.day * 10 + index);
	}

	/**
	 * Returns false without touching a null field or one not currently on screen. For an
	 * autocomplete field the drop-down that setText may open is dismissed.
	 */
	public static boolean setTextIfShown(EditText edit, String value) {
		if (edit == null || !edit.isShown()) {
			return false;
		}

		edit.setText(value);
		if (edit instanceof AutoCompleteTextView) {
			((AutoCompleteTextView) edit).dismissDropDown();
		}
		return true;
	}

	/**
	 * Must run before show() so the keyboard comes up as the dialog opens.
	 */
	public static void showSoftInputOnOpen(AlertDialog dialog) {
		Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * Empty or null text copies nothing and returns false; a successful copy shows a toast and
	 * returns true, and an exception shows an exception dialog.
	 */
	public static boolean copyToClipboard(Context context, String label, String text) {
		try {
			if (!StringUtils.isEmpty(text)) {
				ClipboardManager clipboard = (ClipboardManager) context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
					ShareHelper.showShortToast(context, R.string.com_copied);
					return true;
				}
			}
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		}
		return false;
	}

    /**
	 * Request typical storage permissions
	 *
	 * @return true if runtime permissions should not be requested
	 */
	public static boolean requestStoragePermission(Activity activity,
                                                   int permissionRequestCode) {
		// Below API 30 this defers to requestPermissions, which starts a request and returns false
		// while the write permission is missing.
		if (isLegacyStorage()) {
			return requestPermissions(activity, permissionRequestCode,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		return true;
	}

	/**
	 * Check typical storage permission
	 *
	 * @return true if the permission is granted or not needed
	 */
	public static boolean hasStoragePermission(Context activity) {
		if (isLegacyStorage()) {
			return hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		return true;
	}

    /**
     * Validate if API level enables old storage system, specific on devices previous to Android 11
     *
     * @return true if API level is below 30
     */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

	/**
	 * Below API 23 permissions are granted at install, so true is returned with no request.
	 * Otherwise only the missing permissions are requested, and false is returned until all are
	 * granted. requestCode -1 checks without requesting. The result goes to the PreferenceFragment
	 * if one is given, else to supportFragment, else to the activity, and must be handled there.
	 */
	private static boolean requestPermissionsInternal(Activity activity,
			PreferenceFragment fragment, Fragment supportFragment,
                                                      int requestCode, String... permissions) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean show = false;
			List<String> missingPermissions = new ArrayList<>();
			for (String permission : permissions) {
				if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					missingPermissions.add(permission);
				}
			}

			if (missingPermissions.size() > 0) {
				if (requestCode != -1) {

					// The toast shows if any missing permission is one for which the system
					// advises a rationale, i.e. the user denied it before without opting out of
					// further requests.
					for (String permission : missingPermissions) {
						if (activity
								.shouldShowRequestPermissionRationale(permission)) {
							show = true;
						}
					}

					if (show) {
						ShareHelper.showShortToast(activity, R.string.com_PermissionNeeded);
					}
					String[] newPermissions = missingPermissions.toArray(new String[0]);
					if (fragment != null) {
						fragment.requestPermissions(newPermissions, requestCode);
					} else if (supportFragment != null) {
						supportFragment.requestPermissions(newPermissions, requestCode);
					} else {
						activity.requestPermissions(newPermissions, requestCode);
					}
				}
				result = false;
			}
		}

		return result;
	}

	/**
	 * The activity receives the result in onRequestPermissionsResult with requestCode;
	 * checkPermissionResult can evaluate grantResults there.
	 */
	public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
		return requestPermissionsInternal(activity, null, null, requestCode, permissions);
	}

    /**
     * The result goes to supportFragment's onRequestPermissionsResult, while activity is still
     * used for the permission checks and the rationale test.
     */
    public static boolean requestPermissionsFromFragment(Activity activity, Fragment supportFragment, int requestCode, String... permissions) {
        return requestPermissionsInternal(activity, null, supportFragment, requestCode, permissions);
    }

    public interface SchemaHandler {
        void createSchema(SQLiteDatabase db);

        boolean migrate(SQLiteDatabase db, int oldVersion,
                        int newVersion);

        void dropSchema(SQLiteDatabase db, int lastKnownVersion);
    }

	/**
	 * Input type for the multi-line dialogs, passed straight to EditText.setInputType.
	 */
	public static int getMultiLineInputType() {
		return 131153;
	}

	/**
	 * Show input dialog configured as multi line text input mode. Android
	 * default view is wrapped
	 * 
	 * @param initialValue
	 *            initial text for the input field
	 * @param title
	 *            Dialog Window Title
	 * @param label
	 *            Input Field Label
	 * @param context
	 *            context activity for dialog building
	 * @param reqId
	 *            request result identifier
	 * @param listener
	 *            callback for typed result on user OK
	 */
	public static void showTextInputDialogWithType(String initialValue,
                                                   String title, String label, Context context, final int reqId,
			final OnTextEntered listener) {
		showTextInputDialog(getMultiLineInputType(), initialValue, title, label,
				context, reqId, listener);
	}

	/**
	 * Resolves title and label strings from context before delegating.
	 */
	public static void showMultiLineInputDialog(String initialValue, int resTitle, int resLabel,
			Context context, int reqId, OnTextEntered listener) {
		showTextInputDialogWithType(initialValue, context.getString(resTitle),
				context.getString(resLabel), context, reqId, listener);
	}

	/**
	 * Show input dialog configured as such. Android default view is wrapped
	 * 
	 * @param inputType
	 *            android's EditText.setInputType(InputType)
	 * @param initialValue
	 *            initial text for the input field
	 * @param title
	 *            Dialog Window Title
	 * @param label
	 *            Input Field Label
	 * @param context
	 *            context activity for dialog building
	 * @param reqId
	 *            request result identifier
	 * @param listener
	 *            callback for typed result on user OK
	 */
	public static void showTextInputDialog(int inputType, String initialValue,
			String title, String label, Context context, final int reqId,
			final OnTextEntered listener) {
		// A new EditText per call, so no view is shared between dialogs; inputType is set before
		// the field is wrapped and shown.
		final EditText newView = new EditText(context);
		newView.setInputType(inputType);
		showTextEntry(wrapInLinearLayout(newView, context), newView, initialValue,
				title, label, context, reqId, listener);
	}

	/**
	 * Warning-icon form of showConfirmDialog.
	 */
	public static void showMessageWithIcon(Context context, int titleRes,
			String text, String prefKey, DialogInterface.OnClickListener listener) {
		AppUtils.showConfirmDialog(context, AppUtils.getWarningIcon(context),
				titleRes, text, prefKey, listener);
	}

	/**
	 * The message sits in a don't-ask view that writes prefKey when its box is toggled; this
	 * method shows the dialog whatever that stored value is. Cancel appears only with a listener;
	 * without one, OK just closes the non-cancelable dialog.
	 */
	public static void showConfirmDialog(Context context, Drawable icon, int titleRes,
			String text, String prefKey, DialogInterface.OnClickListener listener) {
		View view = createDontAskView(context, text, prefKey);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(titleRes).setIcon(icon)
				.setView(view).setCancelable(false).setPositiveButton(android.R.string.ok, listener);
		if (listener != null) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		builder.show();
	}

	public static void showMessageDialog(Context context, String title, int messageRes,
			DialogInterface.OnClickListener listener) {
		showMessageTextDialog(context, title, context.getString(messageRes), listener);
	}

	/**
	 * OK runs listener and Cancel only closes; the icon is the app icon tinted with the theme
	 * color.
	 */
	public static void showMessageTextDialog(Context context, String title, String message,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setIcon(getAppIcon(context)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Shows the delete-record message resource under title.
	 */
	public static void showOkDialog(Context context, String title,
			DialogInterface.OnClickListener listener) {
		showMessageDialog(context, title, R.string.com_deleteRecord_2, listener);
	}

	/**
	 * Shows the remove-from-group message resource under title.
	 */
	public static void showCancelDialog(Context context, String title,
			DialogInterface.OnClickListener listener) {
		showMessageDialog(context, title, R.string.core_removeFromGroup, listener);
	}

	/**
	 * CheckedItemIds serves API 8 and up; CursorWindowTypes is used only on older releases.
	 */
	public static int getCheckedItemCount(ListView listView) {
		if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			return CheckedItemIds.getCheckedCount(listView);
		}
		if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			return CheckedItemIds.getCheckedCount(listView);
		} else {
			return CursorWindowTypes.getCheckedCount(listView);
		}
	}

	/**
	 * The checked ids come back as one String built by the helper class for the running API level.
	 */
	public static String getCheckedItemIds(ListView listView) {
		if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
			return CheckedItemIds.getCheckedIdsString(listView);
		}
		return CursorWindowTypes.getCheckedIdsString(listView);
	}

	/**
	 * dialog must be an AlertDialog with a list; returns the checked position, or
	 * ListView.INVALID_POSITION (-1) when none is checked.
	 */
	public static int getSelectedItemIndex(DialogInterface dialog) {
		return ((AlertDialog) dialog).getListView().getCheckedItemPosition();
	}

	public interface ViewCallback {
		void onViewBound(View control);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Reads FirstName, MiddleName and LastName from bundle; a missing key counts as empty.
	 */
	public static String getFullName(Context context, Bundle bundle) {
		return formatFullName(context, bundle.getString("FirstName"), bundle.getString("MiddleName"),
				bundle.getString("LastName"));
	}

	public static String getFullNameFromFields(Context context, EditText firstName, EditText lastName) {
		return getFirstLastName(context, firstName.getText().toString(), lastName.getText().toString());
	}

	public static String getFirstLastName(Context context, String firstName, String lastName) {
		return formatFullName(context, firstName, null, lastName);
	}

	/**
	 * Empty parts are skipped and the result trimmed, which removes the leading space left when
	 * the first part is empty. With first "F", no middle and last "L" the result is "F L", or "L
	 * F" when isLastNameFirst is true; with only a first name in last-name-first order, " F" trims
	 * to "F".
	 */
	public static String formatFullName(Context context, String firstName, String middleName,
			String lastName) {
		StringBuilder builder = new StringBuilder();
		if (DatabaseAdapter.isLastNameFirst(context)) {
			if (!StringUtils.isEmpty(lastName)) {
				builder.append(lastName);
			}
			if (!StringUtils.isEmpty(middleName)) {
				builder.append(" ");
				builder.append(middleName);
			}
			if (!StringUtils.isEmpty(firstName)) {
				builder.append(" ");
				builder.append(firstName);
			}
		} else {
			if (!StringUtils.isEmpty(firstName)) {
				builder.append(firstName);
			}
			if (!StringUtils.isEmpty(middleName)) {
				builder.append(" ");
				builder.append(middleName);
			}
			if (!StringUtils.isEmpty(lastName)) {
				builder.append(" ");
				builder.append(lastName);
			}
		}
		return builder.toString().trim();
	}

	/**
	 * Builds a pattern such as "%03d": 7 at width 3 gives "007" and -5 gives "-05". The default
	 * locale formats the digits, so applyLocale can change which digit characters appear.
	 */
	public static String padNumber(int value, int width) {
		return String.format("%0".concat(String.valueOf(width)).concat("d"), Integer.valueOf(value));
	}

	/**
	 * 30 days gives 2592000; the multiplication happens in int before widening to long.
	 */
	private static long daysToSeconds(int days) {
		return days * 86400;
	}

	/**
	 * A stored key holds an absolute due time. Without one, the due time counts from FirstInstall:
	 * FirstInstall 1000000 and 15 days give 1000000 + 1296000 = 2296000. A missing FirstInstall
	 * reads as 0.
	 */
	private static long getNextTime(SharedPreferences prefs, String key, int days) {
		return prefs.contains(key) ? prefs.getLong(key, 0L)
				: prefs.getLong("FirstInstall", 0L) + daysToSeconds(days);
	}

	/**
	 * True once the clock reaches getNextTime; postponePrompt moves that time forward.
	 */
	private static boolean isTimeReached(SharedPreferences prefs, String key, int days) {
		long nextTime = getNextTime(prefs, key, days);
		return DateUtil.nowUnixSeconds() >= nextTime;
	}

	/**
	 * The key is the year, a dot and Calendar's locale-dependent week number. The first call in a
	 * week stores it with commit() and returns true, later calls that week return false; since the
	 * week is recorded before any prompt runs, a week in which no prompt shows waits for the next
	 * one.
	 */
	private static boolean isNewWeek(SharedPreferences prefs) {
		Calendar calendar = Calendar.getInstance();
		String week = String.valueOf(calendar.get(Calendar.YEAR)).concat(".")
				.concat(String.valueOf(calendar.get(Calendar.WEEK_OF_YEAR)));
		if (prefs.getString("LastWeekNews", "").equals(week)) {
			return false;
		}
		prefs.edit().putString("LastWeekNews", week).commit();
		return true;
	}

	/**
	 * Stores now plus days as the absolute next due time under key, replacing the install-based
	 * default of getNextTime.
	 */
	private static void postponePrompt(Activity activity, String key, int days) {
		try {
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putLong(key, DateUtil.nowUnixSeconds() + daysToSeconds(days)).apply();
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * Errors while saving are reported rather than thrown, so the click handler that calls this
	 * does not throw.
	 */
	private static void setPreferenceTrue(Activity activity, String key) {
		try {
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, true).apply();
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * Version code 42 gives "Version_42"; a failed version lookup gives "Version_0".
	 */
	private static String getVersionKey(Context context) {
		return "Version_".concat(String.valueOf(getVersionCode(context)));
	}

	// Records first install, version and SDK changes, and notifies the application.
	private static boolean checkStartup(Activity activity, SharedPreferences prefs) {
		// FirstInstall is written once and never overwritten; the prompt intervals count from it.
		if (!prefs.contains("FirstInstall")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("FirstInstall", DateUtil.nowUnixSeconds());
			editor.apply();
		}
		String versionKey = getVersionKey(activity);
		boolean newVersion;
		if (!prefs.getBoolean(versionKey, false)) {
			prefs.edit().putBoolean(versionKey, true).apply();
			newVersion = true;
		} else {
			newVersion = false;
		}
		boolean changed;
		int sdk = Build.VERSION.SDK_INT;
		// LastSDK starts at 0, so the first run also counts as a change. An SDK change clears the
		// BackgroundApps file so its settings-screen lookup runs again.
		if (sdk != prefs.getInt("LastSDK", 0)) {
			prefs.edit().putInt("LastSDK", sdk).apply();
			clearBackgroundAppsPrefs(activity);
			changed = true;
		} else {
			changed = newVersion;
		}
		BaseApplication application = (BaseApplication) activity.getApplicationContext();
		// Only a start with no version or SDK change runs the in-app update check.
		if (changed) {
			application.onNewVersion(activity);
		} else {
			application.onNormalStart(activity);
			checkInAppReview(activity);
		}
		return false;
	}

	/**
	 * Runs only for a fresh creation, not when savedInstanceState is present. After checkStartup,
	 * the weekly gate lets at most one prompt through: online backup first, then the install
	 * prompts in the order of reportTypes, then rating. Each prompt returns true when it showed a
	 * dialog, which ends the chain, so true means a dialog is up.
	 */
	public static boolean showStartupPrompts(Activity activity, Bundle savedInstanceState,
			boolean showNeverAsk, ReportType... reportTypes) {
		if (savedInstanceState != null) {
			return false;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (checkStartup(activity, prefs)) {
			return true;
		}
		if (!isNewWeek(prefs)) {
			return false;
		}
		if (askEnableOnlineBackup(activity, prefs)) {
			return true;
		}
		// Relatorios and any type without a case here are skipped.
		for (ReportType reportType : reportTypes) {
			switch (reportType) {
				case Territory:
					if (promptTerritories(activity, prefs, reportType)) {
						return true;
					}
					break;
				case WaterMeter:
					if (promptWaterConsumption(activity, prefs, reportType)) {
						return true;
					}
					break;
				case ServiceReports:
					if (promptServiceReports(activity, prefs, reportType)) {
						return true;
					}
					break;
				case MeetingSchedule:
					if (promptMeetingSchedule(activity, prefs, reportType)) {
						return true;
					}
					break;
				case Secretary:
					if (promptSecretary(activity, prefs, reportType)) {
						return true;
					}
					break;
				case Toolmaps:
					if (promptToolmaps(activity, prefs, reportType)) {
						return true;
					}
					break;
				default:
					break;
			}
		}
		return askForRating(activity, prefs, showNeverAsk);
	}

	/**
	 * Asked when automatic online backup is off, never was not chosen, and the due time is
	 * reached: first 15 days after install, then 7 days after each "not now". Yes opens the
	 * settings at the PREFS_ONLINEBD action and does not move the due time.
	 */
	private static boolean askEnableOnlineBackup(final Activity activity, SharedPreferences prefs) {
		try {
			if (!prefs.getBoolean("prefDBOnlineBackupAuto", false)
					&& !prefs.getBoolean("DontAskToEnabled", false)
					&& isTimeReached(prefs, "AskToEnabledLastTime3", 15)) {
				new AlertDialog.Builder(activity).setTitle(R.string.com_prefDBOnlineCategory_2).setIcon(getAppIcon(activity))
						.setMessage(StringUtils.joinResources(activity, R.string.com_enabledAutoBackupOnline1,
								R.string.com_enabledAutoBackupOnline2))
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								openPreferencesAt(activity, "PREFS_ONLINEBD");
							}
						}).setNegativeButton(R.string.com_notNow_2, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								postponePrompt(activity, "AskToEnabledLastTime3", 7);
							}
						}).setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setPreferenceTrue(activity, "DontAskToEnabled");
							}
						}).show();
				return true;
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return false;
	}

	/**
	 * showNeverAsk gives a 30-day interval with a never button; otherwise 22 days without one.
	 */
	private static boolean askForRating(Activity activity, SharedPreferences prefs, boolean showNeverAsk) {
		boolean neverAsk;
		int days;
		if (showNeverAsk) {
			neverAsk = true;
			days = 30;
		} else {
			neverAsk = false;
			days = 22;
		}
		return askForRatingWithInterval(activity, prefs, neverAsk, days);
	}

	/**
	 * With in-app review available, only the due time is checked and nothing is stored, so once
	 * due the review is requested whenever the chain reaches this step. Otherwise the own dialog
	 * also needs RatedPrefOk unset and a network: yes stores RatedPrefIntent and opens the store
	 * for INTENT_RATEDPREF, after which markRatedIfDue can set RatedPrefOk; not now postpones by
	 * days; never sets RatedPrefOk.
	 */
	private static boolean askForRatingWithInterval(final Activity activity, SharedPreferences prefs,
			boolean showNeverAsk, final int days) {
		try {
			if (canRateInApp(activity)) {
				if (isTimeReached(prefs, "RatedPrefLastTime", days)) {
					requestInAppReview(activity);
					return true;
				}
			} else if (!prefs.getBoolean("RatedPrefOk", false) && isNetworkAvailable(activity, false)
					&& isTimeReached(prefs, "RatedPrefLastTime", days)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.com_PrefAboutRateTitle_2)
						.setIcon(getWarningIcon(activity))
						.setCancelable(false)
						.setMessage(StringUtils.joinResources(activity, R.string.com_RateMeMessage1_2, R.string.com_RateMeMessage2_2))
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									PreferenceManager.getDefaultSharedPreferences(activity).edit()
											.putLong("RatedPrefIntent", DateUtil.nowUnixSeconds()).apply();
									openPlayStoreForResult(activity, INTENT_RATEDPREF);
								} catch (Exception e) {
									ShareHelper.reportActivityException(e, activity);
								}
							}
						}).setNegativeButton(R.string.com_notNow_2, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								postponePrompt(activity, "RatedPrefLastTime", days);
							}
						});
				if (showNeverAsk) {
					builder.setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setPreferenceTrue(activity, "RatedPrefOk");
						}
					});
				}
				builder.show();
				return true;
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return false;
	}

	/**
	 * Compares the configuration's mcc with 724; when mcc is 0, the country from PhoneCountryCode
	 * must equal "BR" or "076" instead.
	 */
	private static boolean isBrazil(Context context) {
		int mcc = context.getResources().getConfiguration().mcc;
		if (mcc == 0) {
			String country = new PhoneCountryCode().getCountryIso(context);
			return StringUtils.equalsNullSafe(country, "BR") || StringUtils.equalsNullSafe(country, "076");
		}
		return mcc == 724;
	}

	/**
	 * Shared logic of the install prompts. Once doneKey is set the prompt is finished; if the
	 * package is already installed, doneKey is set silently and false returned so the chain moves
	 * on. Otherwise, when timeKey is due (firstDays after install until postponed), a dialog shows
	 * the report-type row: yes sets doneKey and opens the package's store page, never sets
	 * doneKey, and no postpones by retryDays.
	 */
	private static boolean promptInstallApp(final Activity activity, SharedPreferences prefs,
			ReportType reportType, final String timeKey, final String doneKey, int appNameRes,
			int firstDays, final int retryDays, final String packageName) {
		try {
			if (!prefs.getBoolean(doneKey, false)) {
				if (isAppInstalled(activity, packageName)) {
					setPreferenceTrue(activity, doneKey);
				} else if (isTimeReached(prefs, timeKey, firstDays)) {
					new AlertDialog.Builder(activity).setTitle(R.string.com_ShowNewApp_2)
							.setIcon(getWarningIcon(activity))
							.setView(createReportTypeView(activity, reportType, activity.getString(appNameRes),
									activity.getString(R.string.com_TryIt_2)))
							.setCancelable(false)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										setPreferenceTrue(activity, doneKey);
										activity.startActivity(createPlayStoreIntent(packageName));
									} catch (Exception e) {
										ShareHelper.reportActivityException(e, activity);
									}
								}
							}).setNeutralButton(R.string.com_never_2, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									setPreferenceTrue(activity, doneKey);
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									postponePrompt(activity, timeKey, retryDays);
								}
							}).show();
					return true;
				}
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return false;
	}

	/**
	 * First offered 125 days after install, then 7 days after each no.
	 */
	private static boolean promptMeetingSchedule(Activity activity, SharedPreferences prefs,
			ReportType reportType) {
		return promptInstallApp(activity, prefs, reportType, "MeetingScheduleLastTime", "MeetingSchedule",
				R.string.com_ShowMeetingScheduleApp_2, 125, 7, "com.service.meetingschedule");
	}

	/**
	 * First offered 155 days after install, then 7 days after each no.
	 */
	private static boolean promptSecretary(Activity activity, SharedPreferences prefs, ReportType reportType) {
		return promptInstallApp(activity, prefs, reportType, "SecretaryLastTime", "Secretary",
				R.string.com_ShowSecretaryScheduleApp_2, 155, 7, "com.service.secretary");
	}

	/**
	 * First offered 35 days after install, then 7 days after each no; its done key is
	 * ServiceReport.
	 */
	private static boolean promptServiceReports(Activity activity, SharedPreferences prefs,
			ReportType reportType) {
		return promptInstallApp(activity, prefs, reportType, "ServiceReportLastTime", "ServiceReport",
				R.string.com_ShowServiceReportScheduleApp, 35, 7, "com.service.reports");
	}

	/**
	 * First offered 65 days after install, then 7 days after each no.
	 */
	private static boolean promptTerritories(Activity activity, SharedPreferences prefs,
			ReportType reportType) {
		return promptInstallApp(activity, prefs, reportType, "TerritoriesLastTime", "Territories",
				R.string.com_ShowTerritoryApp_2, 65, 7, "com.servico.territorios");
	}

	/**
	 * First offered 95 days after install, then 7 days after each no.
	 */
	private static boolean promptToolmaps(Activity activity, SharedPreferences prefs, ReportType reportType) {
		return promptInstallApp(activity, prefs, reportType, "ToolmapsLastTime", "Toolmaps",
				R.string.com_ShowToolmapsApp_2, 95, 7, "com.service.fullscreenmaps");
	}

	/**
	 * Both branches share WaterLastTime and WaterConsumption and differ only in the package
	 * offered, chosen by isBrazil; first offered after 185 days, then 7 days after each no.
	 */
	private static boolean promptWaterConsumption(Activity activity, SharedPreferences prefs,
			ReportType reportType) {
		if (isBrazil(activity)) {
			return promptInstallApp(activity, prefs, reportType, "WaterLastTime", "WaterConsumption",
					R.string.com_ShowWaterConsumptionApp_2, 185, 7, "com.water.consumption.br");
		}
		return promptInstallApp(activity, prefs, reportType, "WaterLastTime", "WaterConsumption",
				R.string.com_ShowWaterConsumptionApp_2, 185, 7, "com.water.consumption");
	}

	/**
	 * Group choice for lists and queries. The id uses sentinels: -2 all groups, -3 disabled
	 * entries, 0 entries with no group, and any other value is a real group id. title is what
	 * toString shows in an adapter, while name is kept separately and can change through setName.
	 */
	public static class GroupFilter {
		private boolean checked = false;
		public long id;
		private String title;
		private String name;

		/**
		 * With only an id, title and name stay null, so toString returns null.
		 */
		public GroupFilter(long id) {
			this.id = id;
		}

		public GroupFilter(long id, String name) {
			this(id, name, name);
		}

		public GroupFilter(long id, String title, String name) {
			this.id = id;
			this.title = title;
			this.name = name;
		}

		public GroupFilter(long id, String name, boolean checked) {
			this(id, name, name);
			this.checked = checked;
		}

		public boolean isAll() {
			return id == -2L;
		}

		public String getName() {
			return name;
		}

		public boolean isDisabled() {
			return id == -3L;
		}

		public boolean isChecked() {
			return checked;
		}

		public boolean isNone() {
			return id == 0L;
		}

		/**
		 * Sentinels give 0, so callers get either a real group id or 0.
		 */
		public long getGroupId() {
			if (!isAll() && !isNone() && !isDisabled()) {
				return id;
			}
			return 0L;
		}

		public boolean hasGroupId() {
			return !isNone() && !isAll() && !isDisabled();
		}

		/**
		 * Adds arguments in the order appendWhereColumn writes its placeholders: first the
		 * Disabled flag, "1" only for the -3 sentinel and "0" otherwise, then the id when it is a
		 * real group.
		 */
		public void addArgs(List<String> args) {
			args.add(booleanToString(isDisabled() ? Boolean.TRUE : Boolean.FALSE));
			if (hasGroupId()) {
				args.add(String.valueOf(id));
			}
		}

		public void appendWhere(StringBuilder builder, String table) {
			appendWhereColumn(builder, table, "idGroup");
		}

		/**
		 * Appends conditions starting with AND, so builder must already hold a WHERE clause. With
		 * table t and column idGroup, group 5 gives " AND t.Disabled=? AND t.idGroup=?" with args
		 * "0","5"; none gives " AND t.Disabled=? AND t.idGroup Is Null" with "0"; all gives only
		 * the Disabled test with "0", and disabled only that test with "1".
		 */
		public void appendWhereColumn(StringBuilder builder, String table, String column) {
			builder.append(" AND ");
			builder.append(table);
			builder.append(".");
			builder.append("Disabled");
			builder.append("=?");
			if (isNone()) {
				builder.append(" AND ");
				builder.append(table);
				builder.append(".");
				builder.append(column);
				builder.append(" Is Null");
			} else if (!isAll() && !isDisabled()) {
				builder.append(" AND ");
				builder.append(table);
				builder.append(".");
				builder.append(column);
				builder.append("=?");
			}
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		@Override
		public String toString() {
			return title;
		}

		// A non-selectable entry, e.g. the speaker's name heading the spinner.
		public void setDisabled(boolean disabled) {
			// selectable is separate from the -3 id that isDisabled tests; setting it changes
			// neither the id nor the query arguments.
			this.selectable = !disabled;
		}

		/**
		 * Public and true by default; within this class only setDisabled changes it.
		 */
		public boolean selectable = true;
	}

	/**
	 * Replaces the window's whole soft-input mode with adjust-resize, dropping any state flag set
	 * earlier.
	 */
	public static void setKeyboardAdjustResize(Activity activity) {
		activity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	/**
	 * Root URL of the Google APIs server (Drive, Sheets): the stand-in server on this machine,
	 * unless the setting "prefServerRootUrl" names another.
	 */
	public static String getServerRootUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("prefServerRootUrl", context.getString(R.string.serverRootUrl));
	}
}
