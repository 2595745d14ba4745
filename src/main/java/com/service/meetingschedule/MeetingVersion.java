/*
 * Lists form layout variants, with notRecognized for a form that matches none.
 */
package com.service.meetingschedule;

public enum MeetingVersion {
    normal,
    v2019,
    en2019,
    br2019,
    v2020,
    v2020B,
    normalFR,
    normalPT,
    normalZH,
    normalRO,
    normalRU,
    v2021,
    notRecognized
}
