/*
 * Works out an upper-case two-letter country code for the device and turns it into a dialing-code
 * string. getCountryIso first stores the TelephonyManager in the telephony field. It then tries
 * the network country (GSM phones only), then the SIM country, then the system locale, stopping at
 * the first non-null answer. The two telephony helpers read that field, so they work only after
 * getCountryIso has set it. getPhoneCode calls getCountryIso and looks the result up in a fixed
 * switch table, returning an empty string for any code the table lacks.
 */
package com.service.common.phone;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import app.share.StringUtils;

import java.util.Locale;

public class PhoneCountryCode {

    /**
     * Set on every getCountryIso call and read by getNetworkCountry and getSimCountry. It is null
     * until the first such call, so those helpers must not run before it.
     */
    TelephonyManager telephony;

    /**
     * Each source answers null for "unknown", which makes the next one be tried; an empty string
     * from the locale is not null and ends the chain. Example: a non-GSM phone with SIM country
     * "de" skips the network step, takes "de" from the SIM and returns "DE".
     */
    public String getCountryIso(Context context){
        telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); // Gets the telephony manager
         /*
         * Query first getNetworkCountryIso()
         */

        String countryIso = getNetworkCountry();

        /*
         * Query second getSimCountryIso()
         */

        if (countryIso == null)
        {
            // Reached when the phone is not GSM or the network country was empty.
            countryIso = getSimCountry();
        }

        /*
         * Query third the system configuration locale
         */

        if (countryIso == null)
        {
            // Locale.getCountry gives an empty string, not null, when the locale has no region, so
            // this step yields null only when the configuration has no locale at all. An empty
            // result passes through, and getPhoneCode maps it to its default branch.
            countryIso = getLocaleCountry();
        }
        // Upper-casing with Locale.ROOT keeps the result independent of the user's language, since
        // some locales change letter case differently. It also makes telephony values such as "us"
        // match the upper-case labels in getPhoneCode.
        if(countryIso!=null){
            return countryIso.toUpperCase(Locale.ROOT);
        }
        // countryIso is null here and is returned unchanged.
        return countryIso;
    }

    /**
     * Example: a device whose network reports "gb" gets "GB" and returns "44"; one reporting "as"
     * returns "+1-684".
     */
    public String getPhoneCode(Context context){

        // getCountryIso returns null when no source gives an answer. A Java switch on a null
        // String throws NullPointerException, so the lookup below needs a non-null code.
        String countryIso = getCountryIso(context);
        // Stays empty unless a case below assigns it, so the return value is never null; callers
        // should read "" as "no code known".
        String phoneCode = "";

        // Values do not share one format. Most are bare digits with no '+'. Areas under a larger
        // code carry a leading '+' and a hyphenated area code, as in "+1-684", and HM holds a single
        // space. Callers that prepend '+' or parse digits must allow for all of these.
        switch (countryIso) {
            // Labels are upper-case ISO 3166 two-letter codes, the form getCountryIso returns; a
            // lower-case or three-letter code would fall to default.
            case "AF":
                phoneCode = "93";
                break;
            // Hyphenated values split on '-' into the parent code with its '+' and a trailing area
            // part, here "+358" and "18". The area part has no fixed width, as GG's "+44-1481"
            // shows.
            case "AX":
                phoneCode = "+358-18";
                break;
            case "AL":
                phoneCode = "355";
                break;
            case "DZ":
                phoneCode = "213";
                break;
            // Every "+1-" entry shares the parent code 1 with CA and US and carries exactly three
            // digits after the hyphen.
            case "AS":
                phoneCode = "+1-684";
                break;
            case "AD":
                phoneCode = "376";
                break;
            case "AO":
                phoneCode = "244";
                break;
            case "AI":
                phoneCode = "+1-264";
                break;
            case "AG":
                phoneCode = "+1-268";
                break;
            case "AR":
                phoneCode = "54";
                break;
            case "AM":
                phoneCode = "374";
                break;
            case "AW":
                phoneCode = "297";
                break;
            // AU's "61" is also returned for CX, CC and, further down, PN's neighbour NZ uses
            // "64"; equal results do not imply the same country.
            case "AU":
                phoneCode = "61";
                break;
            case "AT":
                phoneCode = "43";
                break;
            case "AZ":
                phoneCode = "994";
                break;
            case "BS":
                phoneCode = "+1-242";
                break;
            case "BH":
                phoneCode = "973";
                break;
            case "BD":
                phoneCode = "880";
                break;
            case "BB":
                phoneCode = "+1-246";
                break;
            case "BY":
                phoneCode = "375";
                break;
            case "BE":
                phoneCode = "32";
                break;
            case "BZ":
                phoneCode = "501";
                break;
            case "BJ":
                phoneCode = "229";
                break;
            case "BM":
                phoneCode = "+1-441";
                break;
            case "BT":
                phoneCode = "975";
                break;
            case "BA":
                phoneCode = "387";
                break;
            case "BO":
                phoneCode = "591";
                break;
            // BQ shares "599" with CW and SX, so a result cannot be mapped back to a single
            // country.
            case "BQ":
                phoneCode = "599";
                break;
            case "BW":
                phoneCode = "267";
                break;
            case "BR":
                phoneCode = "55";
                break;
            case "IO":
                phoneCode = "246";
                break;
            case "BN":
                phoneCode = "673";
                break;
            case "BG":
                phoneCode = "359";
                break;
            case "BF":
                phoneCode = "226";
                break;
            case "BI":
                phoneCode = "257";
                break;
            case "KH":
                phoneCode = "855";
                break;
            case "CM":
                phoneCode = "237";
                break;
            // CA returns a bare "1", the same value as US and UM, while other areas sharing that
            // parent code carry a "+1-" prefix.
            case "CA":
                phoneCode = "1";
                break;
            case "CV":
                phoneCode = "238";
                break;
            case "KY":
                phoneCode = "+1-345";
                break;
            case "CF":
                phoneCode = "236";
                break;
            case "TD":
                phoneCode = "235";
                break;
            case "CL":
                phoneCode = "56";
                break;
            case "CN":
                phoneCode = "86";
                break;
            // CX and CC both reuse AU's "61".
            case "CX":
                phoneCode = "61";
                break;
            case "CC":
                phoneCode = "61";
                break;
            case "CO":
                phoneCode = "57";
                break;
            case "KM":
                phoneCode = "269";
                break;
            case "CD":
                phoneCode = "243";
                break;
            case "CG":
                phoneCode = "242";
                break;
            case "CK":
                phoneCode = "682";
                break;
            case "CR":
                phoneCode = "506";
                break;
            case "CI":
                phoneCode = "225";
                break;
            case "HR":
                phoneCode = "385";
                break;
            case "CU":
                phoneCode = "53";
                break;
            // CW is the second of the three "599" entries.
            case "CW":
                phoneCode = "599";
                break;
            case "CY":
                phoneCode = "357";
                break;
            case "CZ":
                phoneCode = "420";
                break;
            case "DK":
                phoneCode = "45";
                break;
            case "DJ":
                phoneCode = "253";
                break;
            case "DM":
                phoneCode = "+1-767";
                break;
            case "DO":
                phoneCode = "+1-809";
                break;
            case "EC":
                phoneCode = "593";
                break;
            case "EG":
                phoneCode = "20";
                break;
            case "SV":
                phoneCode = "503";
                break;
            case "GQ":
                phoneCode = "240";
                break;
            case "ER":
                phoneCode = "291";
                break;
            case "EE":
                phoneCode = "372";
                break;
            case "ET":
                phoneCode = "251";
                break;
            case "FK":
                phoneCode = "500";
                break;
            case "FO":
                phoneCode = "298";
                break;
            case "FJ":
                phoneCode = "679";
                break;
            case "FI":
                phoneCode = "358";
                break;
            case "FR":
                phoneCode = "33";
                break;
            case "GF":
                phoneCode = "594";
                break;
            case "PF":
                phoneCode = "689";
                break;
            case "GA":
                phoneCode = "241";
                break;
            case "GM":
                phoneCode = "220";
                break;
            case "GE":
                phoneCode = "995";
                break;
            case "DE":
                phoneCode = "49";
                break;
            case "GH":
                phoneCode = "233";
                break;
            case "GI":
                phoneCode = "350";
                break;
            case "GR":
                phoneCode = "30";
                break;
            case "GL":
                phoneCode = "299";
                break;
            case "GD":
                phoneCode = "+1-473";
                break;
            // GP, MF and BL all give "590".
            case "GP":
                phoneCode = "590";
                break;
            case "GU":
                phoneCode = "+1-671";
                break;
            case "GT":
                phoneCode = "502";
                break;
            // GG, IM and JE use "+44-" with four digits after the hyphen, unlike the three-digit
            // "+1-" entries.
            case "GG":
                phoneCode = "+44-1481";
                break;
            case "GN":
                phoneCode = "224";
                break;
            case "GW":
                phoneCode = "245";
                break;
            case "GY":
                phoneCode = "592";
                break;
            case "HT":
                phoneCode = "509";
                break;
            // The space is not an empty string, so a caller testing for "" treats HM as having a
            // code.
            case "HM":
                phoneCode = " ";
                break;
            case "HN":
                phoneCode = "504";
                break;
            case "HK":
                phoneCode = "852";
                break;
            case "HU":
                phoneCode = "36";
                break;
            case "IS":
                phoneCode = "354";
                break;
            case "IN":
                phoneCode = "91";
                break;
            case "ID":
                phoneCode = "62";
                break;
            case "IR":
                phoneCode = "98";
                break;
            case "IQ":
                phoneCode = "964";
                break;
            case "IE":
                phoneCode = "353";
                break;
            case "IM":
                // IM follows GG's "+44-" pattern.
                phoneCode = "+44-1624";
                break;
            case "IL":
                phoneCode = "972";
                break;
            case "IT":
                phoneCode = "39";
                break;
            case "JM":
                phoneCode = "+1-876";
                break;
            case "JP":
                phoneCode = "81";
                break;
            case "JE":
                phoneCode = "+44-1534";
                break;
            case "JO":
                phoneCode = "962";
                break;
            // KZ and RU both map to "7".
            case "KZ":
                phoneCode = "7";
                break;
            case "KE":
                phoneCode = "254";
                break;
            case "KI":
                phoneCode = "686";
                break;
            case "KP":
                phoneCode = "850";
                break;
            case "KR":
                phoneCode = "82";
                break;
            case "KW":
                phoneCode = "965";
                break;
            case "KG":
                phoneCode = "996";
                break;
            case "LA":
                phoneCode = "856";
                break;
            case "LV":
                phoneCode = "371";
                break;
            case "LB":
                phoneCode = "961";
                break;
            case "LS":
                phoneCode = "266";
                break;
            case "LR":
                phoneCode = "231";
                break;
            case "LY":
                phoneCode = "218";
                break;
            case "LI":
                phoneCode = "423";
                break;
            case "LT":
                phoneCode = "370";
                break;
            case "LU":
                phoneCode = "352";
                break;
            case "MO":
                phoneCode = "853";
                break;
            case "MK":
                phoneCode = "389";
                break;
            case "MG":
                phoneCode = "261";
                break;
            case "MW":
                phoneCode = "265";
                break;
            case "MY":
                phoneCode = "60";
                break;
            case "MV":
                phoneCode = "960";
                break;
            case "ML":
                phoneCode = "223";
                break;
            case "MT":
                phoneCode = "356";
                break;
            case "MQ":
                phoneCode = "596";
                break;
            case "MH":
                phoneCode = "692";
                break;
            case "MR":
                phoneCode = "222";
                break;
            case "MU":
                phoneCode = "230";
                break;
            // YT and RE both give "262".
            case "YT":
                phoneCode = "262";
                break;
            case "MX":
                phoneCode = "52";
                break;
            case "FM":
                phoneCode = "691";
                break;
            case "MD":
                phoneCode = "373";
                break;
            case "MC":
                phoneCode = "377";
                break;
            case "MN":
                phoneCode = "976";
                break;
            // MF repeats GP's "590".
            case "MF":
                phoneCode = "590";
                break;
            case "BL":
                phoneCode = "590";
                break;
            case "ME":
                phoneCode = "382";
                break;
            case "MP":
                phoneCode = "+1-670";
                break;
            case "MS":
                phoneCode = "+1-664";
                break;
            case "MA":
                phoneCode = "212";
                break;
            case "MZ":
                phoneCode = "258";
                break;
            case "MM":
                phoneCode = "95";
                break;
            case "NA":
                phoneCode = "264";
                break;
            case "NR":
                phoneCode = "674";
                break;
            case "NP":
                phoneCode = "977";
                break;
            case "NL":
                phoneCode = "31";
                break;
            case "NC":
                phoneCode = "687";
                break;
            case "NZ":
                phoneCode = "64";
                break;
            case "NI":
                phoneCode = "505";
                break;
            case "NE":
                phoneCode = "227";
                break;
            case "NG":
                phoneCode = "234";
                break;
            case "NU":
                phoneCode = "683";
                break;
            case "NF":
                phoneCode = "672";
                break;
            case "NO":
                phoneCode = "47";
                break;
            case "OM":
                phoneCode = "968";
                break;
            case "PK":
                phoneCode = "92";
                break;
            case "PW":
                phoneCode = "680";
                break;
            case "PS":
                phoneCode = "970";
                break;
            case "PA":
                phoneCode = "507";
                break;
            case "PG":
                phoneCode = "675";
                break;
            case "PY":
                phoneCode = "595";
                break;
            case "PE":
                phoneCode = "51";
                break;
            case "PH":
                phoneCode = "63";
                break;
            // PN returns the same "64" as NZ.
            case "PN":
                phoneCode = "64";
                break;
            case "PL":
                phoneCode = "48";
                break;
            case "PT":
                phoneCode = "351";
                break;
            case "PR":
                phoneCode = "+1-787";
                break;
            case "QA":
                phoneCode = "974";
                break;
            // RE repeats YT's "262".
            case "RE":
                phoneCode = "262";
                break;
            case "RO":
                phoneCode = "40";
                break;
            case "RU":
                phoneCode = "7";
                break;
            case "RW":
                phoneCode = "250";
                break;
            case "SH":
                phoneCode = "290";
                break;
            case "KN":
                phoneCode = "+1-869";
                break;
            case "LC":
                phoneCode = "+1-758";
                break;
            case "PM":
                phoneCode = "508";
                break;
            case "VC":
                phoneCode = "+1-784";
                break;
            case "WS":
                phoneCode = "685";
                break;
            case "SM":
                phoneCode = "378";
                break;
            case "ST":
                phoneCode = "239";
                break;
            case "SA":
                phoneCode = "966";
                break;
            case "SN":
                phoneCode = "221";
                break;
            case "RS":
                phoneCode = "381";
                break;
            case "SC":
                phoneCode = "248";
                break;
            case "SL":
                phoneCode = "232";
                break;
            case "SG":
                phoneCode = "65";
                break;
            // SX is the third "599" entry, with BQ and CW.
            case "SX":
                phoneCode = "599";
                break;
            case "SK":
                phoneCode = "421";
                break;
            case "SI":
                phoneCode = "386";
                break;
            case "SB":
                phoneCode = "677";
                break;
            case "SO":
                phoneCode = "252";
                break;
            case "ZA":
                phoneCode = "27";
                break;
            case "SS":
                phoneCode = "211";
                break;
            case "ES":
                phoneCode = "34";
                break;
            case "LK":
                phoneCode = "94";
                break;
            case "SD":
                phoneCode = "249";
                break;
            case "SR":
                phoneCode = "597";
                break;
            // SJ shares NO's "47".
            case "SJ":
                phoneCode = "47";
                break;
            case "SZ":
                phoneCode = "268";
                break;
            case "SE":
                phoneCode = "46";
                break;
            case "CH":
                phoneCode = "41";
                break;
            case "SY":
                phoneCode = "963";
                break;
            case "TW":
                phoneCode = "886";
                break;
            case "TJ":
                phoneCode = "992";
                break;
            case "TZ":
                phoneCode = "255";
                break;
            case "TH":
                phoneCode = "66";
                break;
            case "TL":
                phoneCode = "670";
                break;
            case "TG":
                phoneCode = "228";
                break;
            case "TK":
                phoneCode = "690";
                break;
            case "TO":
                phoneCode = "676";
                break;
            case "TT":
                phoneCode = "+1-868";
                break;
            case "TN":
                phoneCode = "216";
                break;
            case "TR":
                phoneCode = "90";
                break;
            case "TM":
                phoneCode = "993";
                break;
            case "TC":
                phoneCode = "+1-649";
                break;
            case "TV":
                phoneCode = "688";
                break;
            case "UG":
                phoneCode = "256";
                break;
            case "UA":
                phoneCode = "380";
                break;
            case "AE":
                phoneCode = "971";
                break;
            // GB returns a plain "44" with no '+' or hyphen, unlike the "+44-" entries for GG, IM
            // and JE.
            case "GB":
                phoneCode = "44";
                break;
            // UM has no body of its own and falls through to US, so both return "1"; it is the
            // only stacked label in the table.
            case "UM":
            case "US":
                phoneCode = "1";
                break;
            case "UY":
                phoneCode = "598";
                break;
            case "UZ":
                phoneCode = "998";
                break;
            case "VU":
                phoneCode = "678";
                break;
            case "VA":
                phoneCode = "379";
                break;
            case "VE":
                phoneCode = "58";
                break;
            case "VN":
                phoneCode = "84";
                break;
            case "VG":
                phoneCode = "+1-284";
                break;
            case "VI":
                phoneCode = "+1-340";
                break;
            case "WF":
                phoneCode = "681";
                break;
            // EH gives "212", the same value as MA.
            case "EH":
                phoneCode = "212";
                break;
            case "YE":
                phoneCode = "967";
                break;
            case "ZM":
                phoneCode = "260";
                break;
            case "ZW":
                phoneCode = "263";
                break;
            // Any code not listed, including the empty string from a locale without a region,
            // leaves phoneCode as "".
            default:
                break;
        }

        return phoneCode;

    }


    /**
     * Reads the system-wide configuration through Resources.getSystem(), so it reflects the device
     * locale rather than a locale set on the app's own resources. Like the other two sources, it
     * is protected and reached through dynamic dispatch, so a subclass can replace it.
     */
    protected String getLocaleCountry()
    {
        Locale defaultLocale = Resources.getSystem().getConfiguration().locale;
        if (defaultLocale != null)
        {
            return defaultLocale.getCountry();
        }
        return null;
    }


    protected String getNetworkCountry()
    {
        // Only GSM-type phones are asked for the network country; for any other phone type the
        // method returns null and getCountryIso moves on to the SIM.
        int phoneType = telephony.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_GSM)
        {
            String countryIso = telephony.getNetworkCountryIso();
            // An empty value is turned into null so that getCountryIso treats it as unknown and
            // tries the next source.
            if (!StringUtils.isEmpty(countryIso))
            {
                return countryIso;
            }
        }
        return null;
    }


    protected String getSimCountry()
    {
        // Read without a phone-type check, so it is tried on any device whose network step gave
        // null; an empty result likewise becomes null.
        String countryIso = telephony.getSimCountryIso();
        if (!StringUtils.isEmpty(countryIso))
        {
            return countryIso;
        }
        return null;
    }


}
