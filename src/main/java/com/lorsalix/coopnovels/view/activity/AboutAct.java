/*
 * Builds the About screen: a title bar whose left area closes the page, a version line filled from
 * AppUtils, and three rows that all go through the same click handler. Help and the disclaimer
 * both open DocAct and are told apart by their extra: help passes a "url", and the disclaimer
 * passes an "agree" value of "explain".
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

/**
 * About page: the app version, and the way to feedback, help and the disclaimer.
 */
public class AboutAct extends BaseAct implements View.OnClickListener {
    // Help page shown by DocAct, which loads the "url" extra when no "agree" flag is given
    private static final String HELP_URL = "file:///android_asset/www/help.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_about);

        findViewById(R.id.left_layout).setOnClickListener(this);
        ((TextView) findViewById(R.id.caption_title)).setText(getString(R.string.about));
        setupLeftBar();

        ((TextView) findViewById(R.id.about_version)).setText(String.format(getString(R.string
                .about_version_fmt), AppUtils.getVersionName(this)));

        // Each row gets its own pressed-state background from DrawableUtil and sends its clicks to
        // onClick below.
        int[] rows = {R.id.about_feedback, R.id.about_help, R.id.about_explain};
        for (int id : rows) {
            View row = findViewById(id);
            row.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            row.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Ids not listed here do nothing; the left bar area only finishes this activity and does
        // not open another screen.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.about_feedback:
                startActivity(new Intent(this, FeedbackAct.class));
                break;
            case R.id.about_help:
                intent = new Intent(this, DocAct.class);
                intent.putExtra("url", HELP_URL);
                startActivity(intent);
                break;
            case R.id.about_explain:
                intent = new Intent(this, DocAct.class);
                intent.putExtra("agree", "explain");
                startActivity(intent);
                break;
        }
    }
}
