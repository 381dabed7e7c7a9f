package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorsalix.coopnovels.AppTestBase;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.Screens;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Helpers of the reading tests: novels, sections and comments made on the server as their users
 * make them, and the taps, drags and results that join the reading screens.
 */
abstract class ReadingTestBase extends AppTestBase {

    @Before
    public void freshLocalState() {
        // the toast and the history database outlive a test; the server's ids start again in each class
        UIWidgetUtil.cancelToast();
        CacheDatabase db = CacheDatabase.getInstance();
        db.init();
        db.deleteAllHistory();
        db.release();
    }

    // ---- data on the server ----

    /** The novel's author takes a candidate. */
    static void accept(String sectionId) {
        ok(call("acceptsection", "{\"sectionid\":\"" + sectionId + "\"}"));
    }

    static void comment(String objectId, int type, String content) {
        ok(call("publishcomment", "{\"objectid\":\"" + objectId + "\",\"commenttype\":" + type
                + ",\"content\":\"" + content + "\"}"));
    }

    /** 作者甲's own novel (write type 3) with 作者甲's comment under it, and 读者丙 signed in; the novel's id. */
    static String commentedNovel() {
        signIn("qq-author", "作者甲");
        String id = novel(3, "长夜", "序章：灯灭了。", ",0,");
        comment(id, 1, "灯为什么灭了");
        signIn("qq-reader", "读者丙");
        return id;
    }

    static SectionBean sectionBean(String sectionId) {
        return JSON.parseObject(ok(call("getsection", "{\"sectionid\":\"" + sectionId + "\"}")).toJSONString(),
                SectionBean.class);
    }

    /** The reading history kept for the user and novel; the database is left open if a screen's worker has it open. */
    static HistoryItem history(String userId, String articleId) {
        CacheDatabase db = CacheDatabase.getInstance();
        synchronized (db) {
            boolean open = db.isInitialized();
            if (!open) db.init();
            HistoryItem item = db.getHistoryByArticle(userId, articleId);
            if (!open) db.release();
            return item;
        }
    }

    /** Waits until the reading of the novel is kept as the user's history. */
    static void waitForHistory(final String userId, final String articleId) {
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return history(userId, articleId) != null;
            }
        });
    }

    /** Stores a small PNG on the server's object storage, as the QR screen uploads one; its address. */
    static String storeImage(String objectName) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 40,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) image.setRGB(x, y, (x / 8 + y / 8) % 2 == 0 ? 0 : 0xFFFFFF);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            String url = server.baseUrl() + "oss/" + objectName;
            send("PUT", url, "image/png", png.toByteArray());
            return url;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The signed-in user's receipt codes: WeChat (type 0) and Alipay (type 1) image addresses. */
    static void receipts(String wechatUrl, String alipayUrl) {
        ok(call("updateuserreceipturl", "{\"details\":[{\"type\":0,\"url\":\"" + wechatUrl + "\"},{\"type\":1,\"url\":\""
                + alipayUrl + "\"}]}"));
    }

    /** Opens the tip dialog from a screen's tip link and saves the WeChat code as its button does; the file. */
    static java.io.File saveWechatCode(Activity screen, View tipLink, String authorName) {
        ShadowDialog.reset();
        tap(tipLink);
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(R.id.dialog_reward_wechat_down) != null;
            }
        });
        final Dialog tip = latestDialog();
        assertEquals(str(R.string.reward_dialog_title_fmt, authorName),
                ((TextView) tip.findViewById(R.id.dialog_reward_nickname)).getText().toString());
        waitFor(new Screens.Condition() {
            @Override
            public boolean holds() {
                return ((android.widget.ImageView) tip.findViewById(R.id.dialog_reward_wechat_qrcode)).getDrawable() != null;
            }
        });
        final java.io.File saved = new java.io.File(com.lorsalix.coopnovels.util2.AppUtils2.PHOTO_DIR,
                str(R.string.reward_reward_wechat_fmt, authorName) + ".jpg");
        saved.delete();
        tip.findViewById(R.id.dialog_reward_wechat_down).performClick();
        waitForToast(str(R.string.qrcode_download_suc));
        return saved;
    }

    // ---- screens ----

    /** Starts a screen with extras given as name, value pairs, as its callers put them. */
    static <T extends Activity> T open(Class<T> screen, Object... extras) {
        Intent intent = new Intent(app(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof Boolean) intent.putExtra(name, (boolean) (Boolean) value);
            else if (value instanceof Integer) intent.putExtra(name, (int) (Integer) value);
            else if (value instanceof String) intent.putExtra(name, (String) value);
            else intent.putExtra(name, (java.io.Serializable) value);
        }
        return Screens.start(intent);
    }

    static void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** Types text into a field as the keyboard does, one change at a time. */
    static void type(TextView field, String text) {
        field.setText(text);
        idle();
    }

    /** A finger drag on the view from its middle, dy pixels down (negative: up), slowly. */
    static void drag(View view, int dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = dy > 0 ? view.getHeight() / 4f : view.getHeight() * 3 / 4f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 100, MotionEvent.ACTION_MOVE, x,
                    y + dy * i / (float) steps, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + steps * 100 + 1000, MotionEvent.ACTION_UP, x,
                y + dy, 0));
        idle();
    }

    /** The list's row whose view shows this text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    // ---- score notices and results ----

    /** The score notice last shown, as its text reads. */
    static String scoreShown() {
        String text = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView score = dialog.findViewById(R.id.dialog_score_tv);
            if (score != null) text = score.getText().toString();
        }
        return text;
    }

    static String scoreText(int score) {
        return str(R.string.score_dialog_fmt, score);
    }

    /** Waits for the score notice of this action's score; notices shown earlier are set aside first. */
    static void waitForScore(final int score) {
        assertTrue("score notice shows " + scoreShown(), Screens.until(new Screens.Condition() {
            @Override
            public boolean holds() {
                return scoreText(score).equals(scoreShown());
            }
        }));
        ShadowDialog.reset();
    }

    static <T extends Activity> T follow(ShadowActivity.IntentForResult request) {
        return Screens.start(request.intent);
    }
}
