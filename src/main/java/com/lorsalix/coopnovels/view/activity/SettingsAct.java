/*
 * Settings screen for clearing the cache, toggling the Wi-Fi update preference stored under
 * "update_wifi", and logging out. onCreate sets up the title bar, then initViews reads the cache
 * size once into cacheSize and binds the three items to one onClick that dispatches by view id.
 * cacheSize is not measured again: the clear dialog shows it, and after a clear it is set to the
 * same "0.0Byte" text that confirmClearCache treats as empty.
 */
package com.lorsalix.coopnovels.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.CacheManager;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

public class SettingsAct extends BaseAct implements View.OnClickListener {

    private CacheManager cacheManager;
    /**
     * Cache size text read once in initViews; after a clear only the text is set, and the size is
     * not measured again.
     */
    private String cacheSize;
    private TextView cacheLabel;
    private FrameLayout updateItem;
    private Switch updateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_settings);

        initTitleBar();

        initViews();
    }

    private void initViews() {
        cacheManager = CacheManager.getInstance();

        cacheLabel = (TextView) findViewById(R.id.settings_cache);

        cacheSize = cacheManager.getCacheSize(this);

        cacheLabel.setText(String.format(getString(R.string.settings_cache), cacheSize));

        cacheLabel.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        cacheLabel.setOnClickListener(this);

        updateItem = (FrameLayout) findViewById(R.id.settings_update);
        updateItem.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        updateItem.setOnClickListener(this);

        // The preference is false when it has never been stored.
        boolean flag = PrefsHelper.getInstance().
                getBoolean("update_wifi", false);

        updateSwitch = (Switch) findViewById(R.id.settings_update_switch);
        if (flag) {
            updateSwitch.setChecked(true);
        } else {
            updateSwitch.setChecked(false);
        }

        View logout = findViewById(R.id.settings_logout);
        logout.setBackgroundDrawable(DrawableUtil.createColorSelector(
                getResources().getColor(R.color.orange_2),
                getResources().getColor(R.color.orange_1)
        ));
        logout.setOnClickListener(this);

        // The logout item is shown only when a logged-in user id exists.
        if (getLoginUserId() == null) {
            logout.setVisibility(View.GONE);
        } else {
            logout.setVisibility(View.VISIBLE);
        }
    }

    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.caption_title))
                .setText(getResources().getString(R.string.settings));

        super.setupLeftBar();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.settings_cache:
                AnalyticsHelper.onEvent(self(), makeCacheKey("cache"));
                confirmClearCache();
                break;
            case R.id.settings_update:
                AnalyticsHelper.onEvent(self(), makeCacheKey("update_wifi"));
                // Tapping the row flips the switch and then stores its new state, so after each
                // row tap the preference matches the switch.
                updateSwitch.setChecked(!updateSwitch.isChecked());
                PrefsHelper.getInstance().putBoolean(
                        "update_wifi", updateSwitch.isChecked());
                break;
            case R.id.settings_logout:
                AnalyticsHelper.onEvent(self(), makeCacheKey("logout"));
                confirmLogout();
                break;
        }
    }

    private void confirmClearCache() {
        // An exact text match: after a clear, cacheSize holds this value, so a second tap only
        // toasts and opens no dialog.
        if (cacheSize.equals("0.0Byte")) {
            UIWidgetUtil.showToast(this, getString(R.string.settings_cache_clear_none));
            return;
        }

        UIWidgetUtil.showNormalDialog(this, String.format(getString(R.string.settings_cache_clear), cacheSize), null,
                new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("cache"), "confirm");

                        // The clear runs off the UI thread so the dialog and screen stay
                        // responsive while files are deleted.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();

                                cacheManager.clearCache(SettingsAct.this);

                                // update the label back on the UI thread
                                postTask(new AppUtils.Action() {
                                    @Override
                                    public void run() {
                                        // Sets the marker text that confirmClearCache checks, and
                                        // the label then shows it as the new size.
                                        cacheSize = "0.0Byte";

                                        UIWidgetUtil.showToast(SettingsAct.this,
                                                getString(R.string.settings_cache_clear_suc));

                                        cacheLabel.setText(
                                                String.format(getString(R.string.settings_cache),
                                                        cacheSize));
                                    }
                                });
                            }
                        }.start();
                    }

                    @Override
                    public void onCancel() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("cache"), "cancel");
                    }
                });
    }

    private void confirmLogout() {
        // Confirming logs the choice and logs the user out; cancelling only logs the choice.
        UIWidgetUtil.showNormalDialog(this, getString(R.string.settings_logout_user), null,
                new UIWidgetUtil.ConfirmListener() {
            @Override
            public void onConfirm() {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("logout"), "confirm");
                logout();
            }

            @Override
            public void onCancel() {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("logout"), "cancel");
            }
        });
    }
}
