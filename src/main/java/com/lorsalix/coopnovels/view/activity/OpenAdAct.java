/*
 * Full-screen splash that loads and shows one ad from the VelroNor SDK, then moves on to the main
 * screen. The first onResume starts the only load; when it finishes, showAd renders the ad into
 * the layout's AdView. Each step logs analytics events that share one params map keyed by ADID,
 * including elapsed-time buckets for load and show. A failed load call, a load error, a failed
 * show call, a show error or closing the ad each call returnToMain, which starts MainAct and
 * finishes this activity.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.velronor.core.AdLoadListener;
import com.velronor.core.AdShowListener;
import com.velronor.core.VelroNor;
import com.velronor.widget.AdView;

import java.util.HashMap;
import java.util.Map;

public class OpenAdAct extends BaseAct
{
    private static final String TAG = "OpenAdAct";
    AdView adView;
    /**
     * Set on the first resume so that later resumes, for example after onPause, do not request a
     * second ad.
     */
    private boolean adLoadStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_open_ad);
        adView = (AdView) findViewById(R.id.v_adView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before the early return, so it pairs with the pause in onPause.
        adView.resume();
        if (adLoadStarted) {
            return;
        }
        adLoadStarted = true;
        Map<String, String> params = new HashMap<>();
        // All events share this map; the error callbacks add ErrCode and ErrMsg to it, so any
        // event logged afterwards carries them too.
        params.put("ADID", AppUtils2.CONFIG_KEY_M);

        // Only the first resume starts a load, and that load is timed from here.
        final long startTime = System.currentTimeMillis();
        // The boolean from loadAd is logged as OK or Fail right away; on false the screen goes to
        // main without waiting for the listener.
        if (VelroNor.loadAd(AppUtils2.CONFIG_KEY_M, new AdLoadListener() {
            @Override
            public void onAdLoaded(String s, String ad_type, String s2) {

                AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnLoaded", params);

                long now = System.currentTimeMillis();
                // Elapsed time is put in upper-bound buckets: 750 ms logs Duration_1000, 2500 ms
                // logs Duration_3000, and 3000 ms or more logs Duration_3000+.
                if (now - startTime < 500) {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.Duration_500", params);
                } else if (now - startTime < 1000) {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.Duration_1000", params);
                } else if (now - startTime < 2000) {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.Duration_2000", params);
                } else if (now -startTime < 3000) {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.Duration_3000", params);
                } else {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.Duration_3000+", params);
                }

                // Show timing starts when loading completes and is bucketed with the same bounds
                // as the load time.
                final long startTime2 = System.currentTimeMillis();
                boolean ret = VelroNor.showAd(adView, AppUtils2.CONFIG_KEY_M, s2, new AdShowListener() {
                    @Override
                    public void onAdShow(AdView v, String ADID, String ad_type) {
                        AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnShow", params);
                        long now = System.currentTimeMillis();
                        if (now - startTime2 < 500) {
                            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.ShowAd.Duration_500", params);
                        } else if (now - startTime2 < 1000) {
                            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.ShowAd.Duration_1000", params);
                        } else if (now - startTime2 < 2000) {
                            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.ShowAd.Duration_2000", params);
                        } else if (now -startTime2 < 3000) {
                            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.ShowAd.Duration_3000", params);
                        } else {
                            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.ShowAd.Duration_3000+", params);
                        }
                    }

                    @Override
                    public void onAdClick(AdView v, String ADID, String ad_type) {
                        AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnClick", params);
                    }

                    @Override
                    public void onAdAction(AdView v, String ADID, String ad_type) {
                        AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnAction", params);
                    }

                    @Override
                    public void onAdClose(AdView v, String ADID, String ad_type) {
                        // Closing the ad ends the splash.
                        AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnClose", params);
                        returnToMain();
                    }

                    @Override
                    public void onAdShowError(AdView v, String ADID, String ad_type, int errorCode, String error) {
                        // The error details are written into the shared map before the event is
                        // logged.
                        params.put("ErrCode", String.valueOf(errorCode));
                        params.put("ErrMsg", error);
                        AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnAdShowError", params);
                        returnToMain();
                    }
                });
                // A false return from showAd leaves for the main screen at once, since no show
                // callback is awaited.
                if (ret == true) {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.Show.OK", params);
                } else {
                    AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.Show.Fail", params);
                    returnToMain();
                }
            }

            @Override
            public void onAdLoadError(String ADID, int code, String msg) {
                params.put("ErrCode", String.valueOf(code));
                params.put("ErrMsg", msg);
                AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.OnAdLoadError", params);
                returnToMain();
            }
        }) == true) {
            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.NotNative.OK", params);
        } else {
            AnalyticsHelper.onEventWithMap(OpenAdAct.this, "VelroNor.SDK.LoadAd.NotNative.Fail", params);
            returnToMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ad view is paused along with the activity. onResume resumes it and does not start a
        // second load.
        adView.pause();
    }

    private void returnToMain() {
        // finish removes the splash from the back stack, so pressing back on the main screen does
        // not return here.
        Intent intent = new Intent(this, MainAct.class);
        startActivity(intent);
        finish();
    }
}
