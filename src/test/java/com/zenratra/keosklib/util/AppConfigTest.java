/*
 * Checks that AppConfig's setters write to the AppConfigPreferences store, and that a later
 * getInstance() reads the same values back. The store is cleared first, so the getters must show
 * their defaults: null for the provider and token, false for the kiosk flag.
 */
package com.zenratra.keosklib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.zenratra.keosklib.payment.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void settingsAreStoredAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance(context);
        // Cleared after the instance exists, so the getters below must read the emptied store
        // rather than values left by earlier tests.
        context.getSharedPreferences("AppConfigPreferences", Context.MODE_PRIVATE).edit().clear().commit();

        assertNull(config.getPaymentProvider());
        assertNull(config.getAppToken());
        assertFalse(config.isInKeosk());

        config.setPaymentProvider(Constants.PaymentProvider.AMAZON);
        // Passing null does not erase a stored value. The provider set just before is still
        // expected afterwards, and the same holds for the token.
        config.setPaymentProvider(null);
        config.setAppToken("token-1");
        config.setAppToken(null);
        config.setIsInKeosk(true);
        config.setIsBrandedApp(true);
        config.setDeviceMarketType(AppConfig.DeviceMarketType.SAMSUNG);
        config.setGoogleAnalyticsOptOut(true);

        // Read through the no-argument getInstance, which relies on the instance made with a
        // context above.
        AppConfig again = AppConfig.getInstance();
        assertEquals(Constants.PaymentProvider.AMAZON, again.getPaymentProvider());
        assertEquals("token-1", again.getAppToken());
        assertTrue(again.isInKeosk());
        assertTrue(again.isBrandedApp());
        assertEquals(AppConfig.DeviceMarketType.SAMSUNG, again.getDeviceMarketType());
        assertTrue(again.isGoogleAnalyticsOptOut());
    }
}
