package com.service.meetingschedule;

/**
 * Constants shared by the speaker list and its exports.
 */
public final class AppConstants {
    // A speaker-list group id at or below this factor stands for a talk: talkId = groupId / factor
    // (the same -10 encoding as MeetingScheduleUtil.unsetIdLong).
    public static final long TALK_GROUP_FACTOR = -10L;
    // Result id of the speaker exports, as the student list exports pass unsetStatusCode.
    public static final int EXPORT_NAME = -3;
}
