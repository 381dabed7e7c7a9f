/*
 * Shows a document in a full-screen WebView, with the title and source chosen by the "agree"
 * extra. Without that extra the help title is used and the "url" extra is loaded. "agreement"
 * loads the bundled user agreement and "explain" loads the bundled disclaimer. A loading dialog
 * follows page progress, and the WebView's timers and resources follow the activity lifecycle.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;

/**
 * 加载文档
 */

public class DocAct extends BaseAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_doc);

        initTitleBar();
        initWebView();
    }

    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView captionTxt = (TextView) findViewById(R.id.caption_title);

        Intent intent=getIntent();
        String flag=intent.getStringExtra("agree");

        // Any non-empty value other than "agreement" gets the disclaimer title.
        if (TextUtils.isEmpty(flag)){
            captionTxt.setText(getResources().getString(R.string.about_help));
        }else {
            if (flag.equals("agreement")){
                captionTxt.setText(getResources().getString(R.string.about_agreement1));
            }else {
                captionTxt.setText(getResources().getString(R.string.about_explain));
            }
        }

        setupLeftBar();
    }

    private void initWebView() {
        WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT < 18) {
            // Plugin support is switched on only below API 18.
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's default long-press
                // handling does not run.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On versions that call this overload, returning true keeps the WebView from
                // navigating to a clicked link.
                return true;
            }
        });

        Intent intent=getIntent();

        String flag=intent.getStringExtra("agree");
        if (TextUtils.isEmpty(flag)){
            String url= intent.getStringExtra("url");
            // With no "agree" extra, the page comes from the "url" extra.
            webView.loadUrl(url);
        }else {
            if (flag.equals("agreement")){
                //加载本地用户协议
                webView.loadUrl("file:///android_asset/www/user_agreement.html");
            }else if (flag.equals("explain")){
                //加载本地免责声明
                webView.loadUrl("file:///android_asset/www/disclaimer.html");
            }
        }

        LoadingDialog loadingDialog = new LoadingDialog(self());
        // The chrome client is set after loadUrl but on the same thread, so it still receives that
        // page's progress.
        webView.setWebChromeClient(new MyWebChromeClient(loadingDialog));
    }



    @Override
    protected void onPause() {
        super.onPause();
        WebView webView = (WebView) findViewById(R.id.webView);
        // pauseTimers pauses WebView timers for the whole process, not only this view, and
        // onResume resumes them.
        webView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.resumeTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = (WebView) findViewById(R.id.webView);
        // Before destroy, the view is hidden, its clients are detached, JavaScript is turned off
        // and the cache, including disk files, is cleared.
        webView.setVisibility(View.GONE);
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.clearCache(true);
        webView.destroy();
    }

    private class MyWebChromeClient extends WebChromeClient {
        private LoadingDialog progressDialog;

        public MyWebChromeClient(LoadingDialog loadingDialog) {
            this.progressDialog = loadingDialog;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The dialog is shown while progress is below 100 and dismissed at 100. The isShowing
            // check avoids calling show again on each progress step.
            if (newProgress == 100) {
                progressDialog.dismiss();
            } else {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
        }
    }
}
