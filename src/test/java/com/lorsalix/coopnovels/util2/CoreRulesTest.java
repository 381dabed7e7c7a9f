package com.lorsalix.coopnovels.util2;

import android.content.Intent;
import android.net.Uri;

import com.lorsalix.coopnovels.view.CoopApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    private CoopApplication app() {
        return CoopApplication.getInstance();
    }

    @Test
    public void emptyCacheIsZeroByte() {
        CacheManager cache = CacheManager.getInstance();
        cache.clearCache(app());
        assertEquals("0.0Byte", cache.getCacheSize(app()));
    }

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

    @Test
    public void documentReaderStopsAtMaxChars() throws Exception {
        File file = new File(app().getCacheDir(), "doc.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("一二三四五六".getBytes("UTF-8"));
        out.close();
        Intent data = new Intent().setData(Uri.fromFile(file));

        String text = new DocumentTextReader().getTextFromIntent(data,
                Robolectric.buildActivity(android.app.Activity.class).get(), 4);
        assertEquals("一二三四", text);
    }
}
