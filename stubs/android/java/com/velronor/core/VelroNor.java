// Stand-in for the VelroNor ad engine (com.velronor.core): the ad service is not rebuilt.
package com.velronor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.velronor.util.ColorConverter;
import com.velronor.widget.AdView;
import com.velronor.widget.LVTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ad engine's entry point. It "loads" a local placeholder ad and shows it in the given AdView,
 * built from the kit's own LVTextView widgets: a coloured panel with the word "广告" and a "关闭"
 * label in its top right corner. Load, show, click and close are reported to the listeners on the main thread.
 * A native ad is handed over as JSON instead: {"clickUrl":...,"mediaItems":[{"imageUrl":...}]},
 * whose image is a placeholder PNG written to the cache directory. A splash ad (shown for the
 * splash slot) closes itself after its display time, as the service's splash ads do.
 */
public class VelroNor {

	/** The ad kind reported by onAdLoaded for a plain (not native) ad. */
	public static final String AD_TYPE_PLACEHOLDER = "placeholder";

	/** Error code of onAdLoadError when the native ad's image could not be written. */
	public static final int ERR_IMAGE = 1;

	private static final String CTX_PREFIX = "velronor-ad-";
	/** Landing page of the placeholder native ad: none is served, so it is the local address. */
	private static final String CLICK_URL = "http://127.0.0.1/";
	private static final String IMAGE_NAME = "placeholder_ad.png";
	/** The slot the ad service serves splash ads for (the app's splash ad id), and their display time. */
	private static final String SPLASH_AD_ID = "YOUR_SPLASH_AD_ID";
	private static final long SPLASH_DISPLAY_MILLIS = 2000;

	private static final int PANEL_COLOR = 0xFFFFA726;
	private static final int CLOSE_COLOR = 0x99000000;

	private static Context sContext;
	private static final AtomicInteger sSerial = new AtomicInteger();
	/** The LV widgets each AdView references for the placeholder it shows now. */
	private static final WeakHashMap<AdView, List<Object>> sShown = new WeakHashMap<AdView, List<Object>>();

	/** The service's reply to loads, when a test hook below has set one. */
	private static int sErrCode;
	private static String sErrMsg;
	private static String sNativeInfo;

	/**
	 * Readies the ad service. Returns true: the placeholder ads need nothing from outside.
	 */
	public static boolean initialize(Context ctx, String appKey) {
		sContext = ctx.getApplicationContext();
		return true;
	}

	public static boolean loadAd(String adId, AdLoadListener listener) {
		return loadAd(adId, false, listener);
	}

	/**
	 * Returns false when initialize has not run; otherwise the result comes to the listener
	 * later, on the main thread.
	 */
	public static boolean loadAd(final String adId, final boolean isNative, final AdLoadListener listener) {
		if (sContext == null) {
			return false;
		}

		final String adCtx = CTX_PREFIX + sSerial.incrementAndGet();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sErrCode != 0) {
					listener.onAdLoadError(adId, sErrCode, sErrMsg);
					return;
				}
				if (isNative && sNativeInfo != null) {
					listener.onAdLoaded(adId, sNativeInfo, adCtx);
					return;
				}
				if (!isNative) {
					listener.onAdLoaded(adId, AD_TYPE_PLACEHOLDER, adCtx);
					return;
				}

				String imageUrl = placeholderImageUrl();
				if (imageUrl == null) {
					listener.onAdLoadError(adId, ERR_IMAGE, "placeholder image not written");
					return;
				}
				JSONObject item = new JSONObject();
				item.put("imageUrl", imageUrl);
				JSONArray mediaItems = new JSONArray();
				mediaItems.add(item);
				JSONObject info = new JSONObject();
				info.put("clickUrl", CLICK_URL);
				info.put("mediaItems", mediaItems);
				listener.onAdLoaded(adId, info.toJSONString(), adCtx);
			}
		});
		return true;
	}

	/**
	 * Shows the loaded ad named by adCtx in adView, replacing what an earlier show put there.
	 * Returns false when initialize has not run, there is no view, or adCtx came from no load.
	 */
	public static boolean showAd(final AdView adView, final String adId, final String adCtx, final AdShowListener listener) {
		if (sContext == null || adView == null || adCtx == null || !adCtx.startsWith(CTX_PREFIX)) {
			return false;
		}

		clear(adView);

		Context ctx = adView.getContext();
		float density = ctx.getResources().getDisplayMetrics().density;
		List<Object> widgets = new ArrayList<Object>();

		LVTextView panel = new LVTextView(ctx);
		adView.addView(panel);
		panel.setSize(-1, -1);
		panel.setBackgroundColor(ColorConverter.toColorRef(PANEL_COLOR));
		panel.setTextColor(ColorConverter.toColorRef(Color.WHITE));
		panel.setTextSize(24 * density);
		panel.setGravity(0x40);
		panel.setText("广告");
		panel.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onAdClick(adView, adId, adCtx);
			}
		});
		widgets.add(panel);

		LVTextView close = new LVTextView(ctx);
		adView.addView(close);
		close.setSize(-2, -2);
		((FrameLayout.LayoutParams) close.getView().getLayoutParams()).gravity = Gravity.TOP | Gravity.RIGHT;
		int margin = Math.round(8 * density);
		close.setMargin(margin, margin, margin, margin);
		close.setPadding(margin, margin / 2, margin, margin / 2);
		close.setBackgroundColor(ColorConverter.toColorRef(CLOSE_COLOR));
		close.setRadius(4 * density);
		close.setTextColor(ColorConverter.toColorRef(Color.WHITE));
		close.setTextSize(14 * density);
		close.setText("关闭");
		final View.OnClickListener closer = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear(adView);
				listener.onAdClose(adView, adId, adCtx);
			}
		};
		close.getView().setOnClickListener(closer);
		widgets.add(close);

		// The AdView keeps the widgets reachable while the ad is up.
		for (Object widget : widgets) {
			adView.referenceObject(widget);
		}
		sShown.put(adView, widgets);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdShow(adView, adId, adCtx);
			}
		});
		if (SPLASH_AD_ID.equals(adId)) {
			final List<Object> shown = widgets;
			// A plain timer, whose close is reported on the main looper like every other event.
			final Timer timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel();
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// Only while this ad is still up: not closed, nor replaced by another show.
							if (sShown.get(adView) == shown) {
								closer.onClick(adView);
							}
						}
					});
				}
			}, SPLASH_DISPLAY_MILLIS);
		}
		return true;
	}

	// ---- test hooks: the ad service's other replies ----

	/** Forgets initialize and any reply set below, as a fresh start of the service would. */
	public static void reset() {
		sContext = null;
		sShown.clear();
		sErrCode = 0;
		sErrMsg = null;
		sNativeInfo = null;
	}

	/** Loads from now on end in onAdLoadError(errCode, errMsg), as when the service has no ad; until reset. */
	public static void serveError(int errCode, String errMsg) {
		sErrCode = errCode;
		sErrMsg = errMsg;
	}

	/** Native loads from now on hand over this description in place of the placeholder's; until reset. */
	public static void serveNativeInfo(String adInfo) {
		sNativeInfo = adInfo;
	}

	/**
	 * Takes the placeholder of an earlier show out of adView.
	 */
	private static void clear(AdView adView) {
		List<Object> widgets = sShown.remove(adView);
		if (widgets == null) {
			return;
		}
		for (Object widget : widgets) {
			adView.unreferenceObject(widget);
		}
		adView.removeAllViews();
	}

	/**
	 * A file:// URL of the native ad's image, written once to the cache directory. null when it
	 * cannot be written.
	 */
	private static String placeholderImageUrl() {
		File dir = new File(sContext.getCacheDir(), "velronor");
		File file = new File(dir, IMAGE_NAME);
		if (!file.exists()) {
			dir.mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(750, 300, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(PANEL_COLOR);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(96);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("广告", 375, 150 - (paint.ascent() + paint.descent()) / 2, paint);

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
					out.close();
					out = null;
					file.delete();
					return null;
				}
			} catch (IOException e) {
				file.delete();
				return null;
			} finally {
				bitmap.recycle();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return Uri.fromFile(file).toString();
	}
}
