/*
 * Checks the order of sources PhoneCountryCode uses to pick a dialing code: the network country on
 * a GSM phone, otherwise the SIM country, and the system locale when the SIM country is empty.
 */
package com.service.common.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PhoneCountryCodeTest {

    @Test
    public void networkThenSimThenLocale() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        telephony.setNetworkCountryIso("br");
        telephony.setSimCountryIso("pt");
        // On a GSM phone the network country br wins over the SIM's pt and gives 55.
        assertEquals("55", new PhoneCountryCode().getPhoneCode(context));

        // Not a GSM phone: the SIM decides.
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("351", new PhoneCountryCode().getPhoneCode(context));
        telephony.setSimCountryIso("do");
        // A SIM country whose code carries an area part comes back as a prefixed string rather
        // than digits alone.
        assertEquals("+1-809", new PhoneCountryCode().getPhoneCode(context));

        // No SIM country: the system locale (en-US) decides.
        telephony.setSimCountryIso("");
        // An empty string counts as no SIM country, so the ISO code falls back to the locale's
        // country.
        assertEquals("US", new PhoneCountryCode().getCountryIso(context));
        assertEquals("1", new PhoneCountryCode().getPhoneCode(context));
    }
}
