package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.velronor.core.AdShowListener;
import com.velronor.core.VelroNor;
import com.velronor.kit.SystemEx;
import com.velronor.widget.AdView;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts one ad in an AdView sized from the screen width, passes the activity's start, resume,
 * pause and stop on to that view, and reports every ad event to analytics; the screen closes on
 * the close button, on an ad close or show error, or when the show call returns false.
 */
public class MainAdActivity extends Activity {

    /**
     * Read from the "adid" extra in onCreate and passed to VelroNor.showAd as the ad key.
     */
    String              adId                        ;
    String              adContext                   ;
    AdView              adView                      ;
    ImageView           closeButton                 ;
    View                dividerLine                 ;

    /**
     * Keeps showAd to the first onResume; resume runs again after every pause, and without this
     * flag the ad would be re-shown and its events logged twice.
     */
    boolean             adShown                     = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_ad_dialog);

        Intent intent = getIntent();
        // getExtras gives null when the intent has no extras, so the launching intent must carry
        // "adid" and "adctx".
        Bundle bundle = intent.getExtras();
        adId = bundle.getString("adid");
        adContext = bundle.getString("adctx");

        adView = (AdView) findViewById(R.id.id_main_ad_dialog_adview);

        closeButton = (ImageView)findViewById(R.id.id_main_ad_dialog_close);
        dividerLine = findViewById(R.id.id_main_ad_dialog_line);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The view stays null if the layout lacks that id; every lifecycle forward checks for it.
        if( adView != null )
            adView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( adView != null )
            adView.resume();

        if( !adShown ) {
            adShown = true;

            // One map is passed to every analytics event of this show, including those fired later
            // from the listener.
            Map<String, String> params = new HashMap<>();
            params.put("ADID", "YOUR_AD_ID");
            showAd(adId, adContext, params);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if( adView != null )
            adView.stop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if( adView != null )
            adView.pause();
    }

    private void showAd(String adkey, String ctx, final Map<String, String> params) {
        ViewGroup.LayoutParams lp = adView.getLayoutParams();
        int screeWidth = SystemEx.getScreenSize(this)[0];
        // Integer math: a 1080-pixel-wide screen gives 1080*3/4 = 810 wide and 810*3/5 = 486 high,
        // so the ad keeps a 5:3 ratio.
        lp.width = Math.round(screeWidth*3/4);
        lp.height = lp.width*3/5;
        adView.setLayoutParams(lp);
        int adviewWidth = lp.width;

        LinearLayout.LayoutParams closeButtonParams = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
        // A left margin of the ad width minus half the button's current width lines the button's
        // centre up with the ad's right edge; the divider below is placed the same way.
        closeButtonParams.setMargins(adviewWidth - closeButton.getWidth()/2, 0, 0, 0);
        closeButton.setLayoutParams(closeButtonParams);

        LinearLayout.LayoutParams dividerLineParams = (LinearLayout.LayoutParams) dividerLine.getLayoutParams();
        dividerLineParams.setMargins(adviewWidth - dividerLine.getWidth()/2, 0, 0, 0);
        dividerLine.setLayoutParams(dividerLineParams);

        // Captured before the show call so onAdShow can measure how long the ad took to appear.
        final long startTime = System.currentTimeMillis();
        // Show
        boolean ret = VelroNor.showAd(adView, adkey, ctx, new AdShowListener() {

            @Override
            public void onAdShow(AdView view, String adid, String ctx) {
                AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.OnShow", params);

                // The delay is filed into one bucket by upper bound; for example, 1500 ms fails
                // the under-500 and under-1000 checks and logs Duration_2000.
                long dur = System.currentTimeMillis() - startTime;
                if( dur < 500 )
                    AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.ShowAd.Duration_500", params);
                else if( dur < 1000 )
                    AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.ShowAd.Duration_1000", params);
                else if( dur < 2000 )
                    AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.ShowAd.Duration_2000", params);
                else if( dur < 3000 )
                    AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.ShowAd.Duration_3000", params);
                else
                    AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.ShowAd.Duration_3000+", params);
            }

            @Override
            public void onAdClick(AdView view, String adid, String ctx) {
                AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.OnClick", params);
            }

            @Override
            public void onAdAction(AdView view, String adid, String ctx) {
                AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.OnAction", params);
            }

            @Override
            public void onAdClose(AdView view, String adid, String ctx) {
                AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.OnClose", params);
                // An ad-side close ends the activity just like the close button.
                finish();
            }

            @Override
            public void onAdShowError(AdView view, String adid, String ctx, int code, String errDesc) {
                // The error code and text are added to the shared map, so this event carries them
                // on top of the ADID entry.
                params.put("ErrCode", String.valueOf(code));
                params.put("ErrMsg", errDesc);
                AnalyticsHelper.onEventWithMap(MainAdActivity.this, "VelroNor.SDK.OnAdShowError", params);
                finish();
            }
        });
        // The return value is logged at once; a false result ends the screen, since no ad will
        // show.
        if( ret ) {
            AnalyticsHelper.onEventWithMap(this, "VelroNor.SDK.Show.OK", params);
        }else {
            AnalyticsHelper.onEventWithMap(this, "VelroNor.SDK.Show.Fail", params);
            finish();
        }
    }
}
