/*
 * Handles a launch from a web link: it reads an object id and a type from the link's query,
 * fetches the matching article or section behind a loading dialog, and opens the right reading
 * screen. A section needs two chained requests, first getsection and then getarticle for the
 * section's articleid, and the dialog stays up across both. A failed request, an unknown type or a
 * missing query falls back to MainAct, which is started only when MainAct.isRunning is false. Each
 * path ends by finishing this activity.
 */
package com.lorsalix.coopnovels.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;

/**
 * Opens the app from a link whose query is objId=...&type=...
 * type 0: open an article, type 1: open a section.
 */


public class WebLaunchAct extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();

        // One analytics event is recorded for every launch through a link, before the link is
        // parsed.
        AnalyticsHelper.onEvent(this, "WebLaunchAct");


        Uri uri = intent.getData();

        Logger.error( "WebLaunchAct", "scheme:"+intent.getScheme());
        Logger.error( "WebLaunchAct", "scheme: " + uri.getScheme());
        Logger.error( "WebLaunchAct", "host: " + uri.getHost());
        Logger.error( "WebLaunchAct", "port: " + uri.getPort());
        Logger.error( "WebLaunchAct", "path: " + uri.getPath());
        Logger.error( "WebLaunchAct", "queryString: " + uri.getQuery());
        Logger.error( "WebLaunchAct", "queryParameter: " + uri.getQueryParameter("key"));
        Logger.error( "WebLaunchAct", "MainAct.lunched: " + MainAct.isRunning);


        String queryString = uri.getQuery();
        if (!TextUtils.isEmpty(queryString)) {
            // Parameters are read by position, not by name, so objId must come first and type
            // second. For example, "objId=42&type=1" gives objid "42" and type 1 and opens a
            // section. Other type values fall back to MainAct.
            String[] params = queryString.split("&");

            // objid starts as null and type as -1, so a parse failure leaves values that the
            // dispatch below sends to the MainAct fallback.
            String objid = null;
            int type = -1;
            try {
                objid = params[0].split("=")[1];
                type = Integer.parseInt(params[1].split("=")[1]);
            } catch (RuntimeException e) {
                type = -1;
            }
            Logger.error( "WebLaunchAct", "objId = " + objid + "  type = " + type);


            if (type == 0) {
                openArticle(objid);
            } else if (type == 1) {
                openSection(objid);
            } else {
                // MainAct is started only when it is not already running, so a second copy is not
                // opened on top of it.
                if (!MainAct.isRunning) {
                    startActivity(new Intent(this, MainAct.class));
                }
                finish();
            }
        } else {
            if (!MainAct.isRunning) {
                startActivity(new Intent(this, MainAct.class));
            }

            finish();
        }
    }

    /**
     * Every start from this activity, including the MainAct fallbacks, runs with no transition
     * animation because both animation resources are 0.
     */
    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        overridePendingTransition(0, 0);
    }

    private void openArticle(String articleId)
    {
        // The dialog is final so the callbacks can close it, and each callback dismisses it before
        // navigating.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        JSONObject articleData = new JSONObject();
        articleData.put("articleid", articleId);
        articleData.put("sectionbcount", 0);
        ApiClient.sendRequest("getarticle", articleData.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String content)
            {
                loadingDialog.dismiss();
                ArticleBean articleBean = JSON.parseObject(content, ArticleBean.class);
                Intent intent = new Intent(WebLaunchAct.this, NovelsSimpleAct.class);
                // The parsed ArticleBean is passed as the "article" extra, which putExtra accepts
                // only because the bean is Serializable or Parcelable.
                intent.putExtra("article", articleBean);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String content)
            {
                loadingDialog.dismiss();
                if (!MainAct.isRunning) {
                    startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                }

                finish();
            }

            @Override
            public void onFailure(String content)
            {
                loadingDialog.dismiss();
                if (!MainAct.isRunning) {
                    startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                }

                finish();
            }
        });
    }

    private void openSection(String sectionId)
    {
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        JSONObject sectionData = new JSONObject();
        sectionData.put("sectionid", sectionId);
        ApiClient.sendRequest("getsection", sectionData.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String content)
            {
                // The outer success leaves the dialog showing. It only reads the section's
                // articleid to request the parent article, and the inner callbacks are the ones
                // that close the dialog.
                final SectionBean sectionBean = JSON.parseObject(content, SectionBean.class);
                JSONObject articleData = new JSONObject();
                articleData.put("articleid", sectionBean.getArticleid());
                articleData.put("sectionbcount", 0);

                ApiClient.sendRequest("getarticle", articleData.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String content)
                    {
                        loadingDialog.dismiss();
                        ArticleBean articleBean = JSON.parseObject(content, ArticleBean.class);
                        Class<?> clz = null;
                        // Section state picks the reader: 3 opens SectionBAct, and 1 or 4 opens
                        // SectionAAct. Any other state, for example 2, leaves clz null and falls
                        // back to MainAct.
                        int state = sectionBean.getState();
                        if (state == 3) {
                            clz = SectionBAct.class;
                        } else if (state == 1 || state == 4) {
                            clz = SectionAAct.class;
                        } else {
                            if (!MainAct.isRunning) {
                                startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                            }
                        }

                        // The reader gets both the article and the section, under the "article"
                        // and "sectionBean" extras.
                        if (clz != null) {
                            Intent intent = new Intent(WebLaunchAct.this, clz);
                            intent.putExtra("article", articleBean);
                            intent.putExtra("sectionBean", sectionBean);
                            startActivity(intent);
                        }

                        // finish runs for every state, so this activity closes even when no reader
                        // was opened.
                        finish();
                    }

                    @Override
                    public void onError(String content)
                    {
                        loadingDialog.dismiss();
                        if (!MainAct.isRunning) {
                            startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                        }

                        finish();
                    }

                    @Override
                    public void onFailure(String content)
                    {
                        loadingDialog.dismiss();
                        if (!MainAct.isRunning) {
                            startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                        }

                        finish();
                    }
                });

            }

            // If getsection itself fails, no article request is made and the same MainAct fallback
            // runs as in openArticle.
            @Override
            public void onError(String content)
            {
                loadingDialog.dismiss();
                if (!MainAct.isRunning) {
                    startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                }

                finish();
            }

            @Override
            public void onFailure(String content)
            {
                loadingDialog.dismiss();
                if (!MainAct.isRunning) {
                    startActivity(new Intent(WebLaunchAct.this, MainAct.class));
                }

                finish();
            }
        });
    }

}
