/*
 * Pins two small parsing rules with no server involved. parseAdInfo gives an object only when its
 * JSON has a media item, and null both for JSON without items and for text that is not JSON.
 * getPayType turns the three sample QR texts into 0, 1 and -1.
 */
package com.lorsalix.coopnovels.util2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void adInfoNeedsAMediaItem() {
        AdHelper.AdInfo info = AdHelper.parseAdInfo("{\"mediaItems\":[{\"imageUrl\":\"i\"}],\"clickUrl\":\"c\"}");
        assertEquals("i", info.mediaItems.get(0).imageUrl);
        assertEquals("c", info.clickUrl);
        assertNull(AdHelper.parseAdInfo("{\"clickUrl\":\"c\"}"));
        assertNull(AdHelper.parseAdInfo("not json"));
    }

    @Test
    public void payTypeComesFromTheQrText() {
        assertEquals(0, QrCodeUtil.getPayType("wxp://f2f0abc"));
        assertEquals(1, QrCodeUtil.getPayType("ALIPAY:abc"));
        assertEquals(-1, QrCodeUtil.getPayType("hello"));
    }
}
