package app.share;

import com.service.meetingschedule.R;

/**
 * String ids used by ShareHelper and StringUtils, pointing at the app's base_* strings.
 */
public final class StringIds {

    public static final int infoHeader = R.string.base_notSave1;
    public static final int infoBody = R.string.base_notSave2;
    public static final int errorLabel = R.string.base_error;
    public static final int activityNotFound = R.string.base_activityNotHandled;
    public static final int labelSeparator = R.string.base_sep;
}
