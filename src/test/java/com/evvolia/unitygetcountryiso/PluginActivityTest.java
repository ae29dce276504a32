/*
 * Checks that PluginActivity.GetCountryISO returns the network country ISO that the device's
 * TelephonyManager reports. The Robolectric shadow is set to "kr", and that same value must come
 * back when the application context is passed.
 */
package com.evvolia.unitygetcountryiso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	@Test
	public void returnsNetworkCountryIso() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("kr");
		assertEquals("kr", new PluginActivity().GetCountryISO(context));
	}
}
