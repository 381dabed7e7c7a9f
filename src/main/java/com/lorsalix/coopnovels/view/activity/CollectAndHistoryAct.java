/*
 * Shows either the user's collected articles, fetched page by page from the server, or their
 * reading history, read from a local cache database on a worker thread; the boolean intent extra
 * "collectMode" picks which one. onCreate reads the mode, fills the mode-specific texts, then
 * builds the header and the list, and the list setup triggers the first loadData. The header's
 * right button toggles an edit mode that shows a bottom bar with select-all and delete. Delete
 * goes through a confirm dialog to deleteCollections (server) or deleteHistories (database). The
 * loading flag and pageStart control paging, and editPosition links an item click to
 * onActivityResult.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.CollHisRycAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for three views: the header's right layout, the select-all checkbox
 * and the delete button, all routed through onClick.
 */
public class CollectAndHistoryAct extends BaseAct implements View.OnClickListener {

    private CollHisRycAdapter adapter;
    private TextView emptyView;
    private CheckBox checkAll;
    private TextView rightText;

    /**
     * Read once in onCreate before anything else uses it; true means server data with paging,
     * false means local history loaded in one go.
     */
    private boolean collectMode;

    /**
     * Offset sent as "start" in the collection request; before loading more it is set to the
     * adapter's item count, so with 10 rows shown the next request starts at 10.
     */
    private int pageStart = 0;
    /**
     * Used only when a collection item is opened, so onActivityResult can tell that result apart
     * from others.
     */
    private final int requestCode = 2004;
    /**
     * Gate for scroll-triggered paging: loadData clears it at once, and each collection request
     * sets it back to true one second after it succeeds, errors or fails.
     */
    private boolean loading = true;
    /**
     * -1 means no row is pending; it is only set in collect mode and is reset after a matching
     * result arrives.
     */
    private int editPosition = -1; // 点击的收藏项位置

    /**
     * These four strings stay empty until initTexts fills them according to the mode.
     */
    private String title = "";
    private String emptyText = "";
    private String deleteContent = "";
    private String successToast = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_collect_history);
        collectMode = getIntent().getBooleanExtra("collectMode", false);
        // initTexts must run before initHeader and initContent, because those read title and
        // emptyText.
        initTexts();
        initHeader();
        initContent();
    }

    /**
     * The left layout closes the screen, and the right layout starts labelled "edit" and is
     * handled by onClick.
     */
    private void initHeader() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.caption_title)).setText(title);
        rightText = (TextView) findViewById(R.id.right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getResources().getString(R.string.edit));
        findViewById(R.id.right_layout).setOnClickListener(this);

        setupLeftBar();
        setRightIcon(-1);
    }

    /**
     * Wires the select-all box, the delete button, the empty view and the list, then starts the
     * first load.
     */
    private void initContent() {
        checkAll = (CheckBox) findViewById(R.id.coll_his_all);
        checkAll.setOnClickListener(this);
        TextView deleteBtn = (TextView) findViewById(R.id.coll_his_delete);
        deleteBtn.setOnClickListener(this);
        deleteBtn.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.orange_2),
                getResources().getColor(R.color.orange_1)));

        final FrameLayout bottomLayout = (FrameLayout) findViewById(R.id.coll_his_rlayout_bottom);
        emptyView = (TextView) findViewById(R.id.coll_his_none);
        emptyView.setText(emptyText);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.coll_his_ryc);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CollHisRycAdapter();
        recyclerView.setAdapter(adapter);

        // 滚动监听
        if (collectMode) {
            // Only collect mode pages on scroll, because the history branch of loadData reads the
            // whole list at once.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    int itemCount = adapter.getItemCount();

                    // Example: 20 rows, last visible row 15 and loading true gives 15 + 5 >= 20,
                    // so pageStart becomes 20 and loadData runs; with fewer than 10 rows no paging
                    // is tried, and upward scrolls (dy <= 0) never trigger it.
                    if (dy > 0) {
                        // 控制上拉加载，5为划到最后时仍有几项不可见
                        if (lastVisibleItem + 5 >= itemCount && itemCount >= 10 && loading) {
                            // 加载更多数据
                            pageStart = itemCount;
                            loadData();
                        }
                    }

                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }

        // Starting state before data arrives: empty text shown, edit button hidden, bottom bar
        // gone; loadData reverses these when rows come back.
        emptyView.setVisibility(View.VISIBLE);
        findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
        bottomLayout.setVisibility(View.GONE);

        // 常规点击
        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("item"), collectMode ? "collect" : "history");
                final LoadingDialog dialog = new LoadingDialog(self());
                dialog.show();

                // Asks the server for the full article by id, with sectionbcount set to 0.
                JSONObject mapIN = new JSONObject();
                String articleid;
                if (collectMode) {
                    articleid = adapter.getArticleDatas().get(position).getArticleid();
                    // Remembered so that an article sent back from the detail screen can replace
                    // this exact row.
                    editPosition = position;
                } else {
                    articleid = adapter.getHisDatas().get(position).getArticleid();
                }
                mapIN.put("articleid", articleid);
                mapIN.put("sectionbcount", 0);
                ApiClient.sendRequest("getarticle", mapIN.toString(), new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        // The parsed ArticleBean is passed whole to the detail screen as the
                        // "article" extra.
                        ArticleBean article = JSON.parseObject(response, ArticleBean.class);
                        Intent intent = new Intent(self(), NovelsSimpleAct.class);
                        intent.putExtra("article", article);
                        // Only collect mode waits for a result, since only collection rows are
                        // updated from what comes back.
                        if (collectMode) {
                            startActivityForResult(intent, requestCode);
                        } else {
                            startActivity(intent);
                        }
                        dialog.dismiss();
                    }

                    @Override
                    public void onError(String error) {
                        // On error or failure the dialog is closed and no screen is opened.
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(String msg) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        // Keeps the select-all checkbox in step with the adapter: it is checked only when the
        // adapter reports CHECK_ALL.
        adapter.setModeChangedListener(new CollHisRycAdapter.CheckModeChangedListener() {
            @Override
            public void onChanged(CollHisRycAdapter.CheckMode mode) {
                checkAll.setChecked(mode == CollHisRycAdapter.CheckMode.CHECK_ALL);
            }
        });

        // First load uses pageStart 0 in collect mode.
        loadData();
    }

    private void loadData() {
        // Cleared first so scrolling cannot fire a second request while this one is running.
        loading = false;
        final LoadingDialog dialog = new LoadingDialog(this);
        dialog.show();

        if (collectMode) {
            // Requests one page of 10 collected articles for the logged-in user, starting at
            // pageStart.
            JSONObject mapIN = new JSONObject();
            mapIN.put("userid", getLoginUserId());
            mapIN.put("ordertype", 21);
            mapIN.put("start", pageStart);
            mapIN.put("limit", 10);

            ApiClient.sendRequest("getcollectinfo", mapIN.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    JSONObject msg = JSON.parseObject(response);
                    JSONArray detailArray = msg.getJSONArray("details");
                    // With no "details" array, the toast says "no more" if the adapter already
                    // holds data and "no collections" otherwise.
                    if (detailArray != null) {
                        List<ArticleBean> articleDatas = JSON.parseArray(detailArray.toString(), ArticleBean.class);
                        // A present but empty array shows the empty view and hides the edit
                        // button.
                        if (articleDatas != null && articleDatas.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                            adapter.setArticleDatas(articleDatas);
                            findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (adapter.getArticleDatas() != null) {
                            UIWidgetUtil.showToast(self(), getString(R.string.load_more_none));
                        } else {
                            UIWidgetUtil.showToast(self(), getString(R.string.collect_none));
                        }
                    }

                    dialog.dismiss();

                    // 1秒后才允许再次加载
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            loading = true;
                        }
                    }, 1000L);
                }

                @Override
                public void onError(String error) {
                    // Errors and failures also re-open paging after one second, so a failed page
                    // can be retried by scrolling again.
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            loading = true;
                        }
                    }, 1000L);
                    dialog.dismiss();
                }

                @Override
                public void onFailure(String msg) {
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            loading = true;
                        }
                    }, 1000L);
                    dialog.dismiss();
                }
            });
        } else {
            // History is read from the cache database on a new thread; a missing login id is
            // queried as "-1".
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    final CacheDatabase db = CacheDatabase.getInstance();
                    db.init();
                    String userid = getLoginUserId();
                    if (userid == null) {
                        userid = "-1";
                    }
                    final List<HistoryItem> list = db.getHistory(userid);
                    // The database is released before results are handed back, and all view
                    // changes happen inside postTask instead of on this thread.
                    db.release();
                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            if (list.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                            }
                            adapter.setHisDatas(list);
                            dialog.dismiss();
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Picks the mode-specific success text or the shared error text.
     */
    private void showResultToast(boolean success) {
        if (success) {
            UIWidgetUtil.showToast(this, successToast);
        } else {
            UIWidgetUtil.showToast(this, getString(R.string.coll_his_dialog_toast_err));
        }
    }

    // 收藏页和记录页共用的编辑、全选、删除事件
    @Override
    public void onClick(View v) {
        // Analytics parameters; every branch below tags the event with the current mode.
        Map<String, String> map = new HashMap<>();
        map.put("showType", collectMode ? "collect" : "history");

        switch (v.getId()) {
            // 编辑或取消
            case R.id.right_layout:
                // 执行编辑动画
                adapter.openEditAnim();
                // 进入或退出编辑状态
                if (adapter.getEditState()) {
                    // Leaving edit mode: label back to "edit", all rows unchecked, bottom bar
                    // hidden and select-all cleared.
                    rightText.setText(R.string.edit);
                    adapter.closeEditState();
                    adapter.setCheckMode(CollHisRycAdapter.CheckMode.UNCHECK_ALL);
                    findViewById(R.id.coll_his_rlayout_bottom).setVisibility(View.GONE);
                    checkAll.setChecked(false);
                    map.put("actionType", "cancel");
                } else {
                    // Entering edit mode: label becomes "cancel" and the bottom bar with
                    // select-all and delete appears.
                    rightText.setText(R.string.cancel);
                    adapter.openEditState();
                    findViewById(R.id.coll_his_rlayout_bottom).setVisibility(View.VISIBLE);
                    map.put("actionType", "edit");
                }
                AnalyticsHelper.onEventWithMap(self(), makeCacheKey("rightLayout"), map);
                // Redraws every row so each one picks up the new edit state while the animation
                // flag is on.
                adapter.notifyDataSetChanged();
                // 结束编辑动画
                new CountDownTimer(300, 300) {
                    public void onTick(long millisUntilFinished) {
                    }

                    // Fires once after 300 ms and turns the edit animation off, so later redraws
                    // do not replay it.
                    public void onFinish() {
                        adapter.closeEditAnim();
                    }
                }.start();
                break;
            // 全选或取消全选
            case R.id.coll_his_all:
                // The animation is turned off before the redraw so toggling select-all does not
                // replay the edit transition.
                adapter.closeEditAnim();
                // By the time onClick runs, the checkbox has already toggled itself, so isChecked
                // gives the new state.
                adapter.setCheckMode(checkAll.isChecked() ? CollHisRycAdapter.CheckMode.CHECK_ALL : CollHisRycAdapter.CheckMode.UNCHECK_ALL);
                adapter.notifyDataSetChanged();

                map.put("checkAll", String.valueOf(checkAll.isChecked()));
                AnalyticsHelper.onEventWithMap(self(), makeCacheKey("all"), map);
                break;
            // 删除
            case R.id.coll_his_delete:
                AnalyticsHelper.onEventWithMap(self(), makeCacheKey("del"), map);
                // When the adapter is in UNCHECK_ALL and select-all is not ticked, a "nothing
                // selected" toast is shown; any other mode goes straight to the confirm dialog.
                if (adapter.getCheckMode() != null && adapter.getCheckMode() == CollHisRycAdapter.CheckMode.UNCHECK_ALL) {
                    // 是否选中全部, true选中全部 false未选中全部
                    if (!checkAll.isChecked()) {
                        UIWidgetUtil.showToast(this, getResources().getString(R.string.del_none));
                    } else {
                        confirmDelete();
                    }
                } else {
                    confirmDelete();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 带回编辑后的收藏项数据，仅用于收藏页
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            // The detail screen hands back the possibly changed article under "article"; if it is
            // absent or no row was recorded, nothing is replaced.
            Serializable serializable = data.getSerializableExtra("article");
            if (serializable != null && editPosition != -1) {
                ArticleBean selectedArticle = (ArticleBean) serializable;
                adapter.getArticleDatas().set(editPosition, selectedArticle);
                adapter.notifyItemChangedWithWrapper(editPosition);
            }
            // Reset even when nothing was replaced, so a stale position cannot be reused by a
            // later result.
            editPosition = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void confirmDelete() {
        // The confirm dialog shows the mode-specific warning; only confirming starts the deletion,
        // and both choices are logged.
        UIWidgetUtil.showNormalDialog(self(), deleteContent, null, new UIWidgetUtil.ConfirmListener() {
            @Override
            public void onConfirm() {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("del_confirm"),
                        collectMode ? "collect" : "history");
                final LoadingDialog dialog = new LoadingDialog(self());
                dialog.show();
                // The same dialog stays open until the server or database work finishes.
                dialog.setLoadingText(getString(R.string.deleteing));
                if (collectMode) {
                    deleteCollections(dialog);
                } else {
                    deleteHistories(dialog);
                }
            }

            @Override
            public void onCancel() {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("del_cancel"),
                        collectMode ? "collect" : "history");
            }
        });
    }

    /**
     * Picks title, empty text, success toast and delete warning by mode; must run after
     * collectMode is read.
     */
    private void initTexts() {
        if (collectMode) {
            title = getResources().getString(R.string.mine_collect);
            emptyText = getResources().getString(R.string.collect_none);
            successToast = getResources().getString(R.string.collect_dialog_toast_suc);
            deleteContent = getResources().getString(R.string.collect_dialog_content);
        } else {
            title = getResources().getString(R.string.mine_history);
            emptyText = getResources().getString(R.string.history_none);
            successToast = getResources().getString(R.string.history_dialog_toast_suc);
            deleteContent = getResources().getString(R.string.history_dialog_content);
            Logger.error("TAG", "db init end！");
        }
    }

    // 删除收藏或清除收藏
    private void deleteCollections(final LoadingDialog dialog) {
        // With select-all ticked, one request clears every collection, and its fixed body carries
        // no article ids.
        if (checkAll.isChecked()) {
            ApiClient.sendRequest("deleteallcollection", "{\"key\":\"value\"}", new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    showResultToast(true);
                    dialog.dismiss();

                    // The local list is cleared only after the server confirms, and the edit
                    // controls are hidden because nothing is left to edit.
                    adapter.getArticleDatas().clear();
                    adapter.notifyDataSetChanged();

                    emptyView.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                    checkAll.setChecked(false);
                    findViewById(R.id.coll_his_rlayout_bottom).setVisibility(View.GONE);
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();
                    showResultToast(false);
                }

                @Override
                public void onFailure(String msg) {
                    dialog.dismiss();
                    showResultToast(false);
                }
            });
        } else {
            // Partial delete: work on a copy and walk the check states backward so removals do not
            // shift indexes not yet visited. Example: states [true, false, true] over rows A, B, C
            // remove C then A, leaving [B] and sending ids [C, A].
            boolean[] checkStates = adapter.getCheckStates();
            final List<ArticleBean> list = new ArrayList<>();
            list.addAll(adapter.getArticleDatas());
            JSONArray array = new JSONArray();
            for (int i = checkStates.length - 1; i >= 0; i--) {
                if (checkStates[i]) {
                    array.add(list.remove(i).getArticleid());
                }
            }

            JSONObject mapIN = new JSONObject();
            mapIN.put("articleids", array);
            // The survivor list is applied to the adapter only if the server reports success; on
            // error or failure the list on screen stays unchanged.
            ApiClient.sendRequest("deletecollection", mapIN.toString(), new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    showResultToast(true);
                    dialog.dismiss();

                    // The adapter list is emptied, and the list told so, before the surviving rows are set.
                    adapter.getArticleDatas().clear();
                    adapter.notifyDataSetChanged();
                    adapter.setArticleDatas(list);

                    if (list.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                        checkAll.setChecked(false);
                        findViewById(R.id.coll_his_rlayout_bottom).setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                        // Deletion starts from edit mode, so this simulated click runs the edit
                        // toggle in onClick and leaves edit mode with the checks reset.
                        findViewById(R.id.right_layout).performClick();
                    }
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();
                    showResultToast(false);
                }

                @Override
                public void onFailure(String msg) {
                    dialog.dismiss();
                    showResultToast(false);
                }
            });
        }
    }

    // 删除阅读记录或清空阅读记录
    private void deleteHistories(final LoadingDialog dialog) {
        // A copy, so the worker thread edits its own list, and the adapter only receives the
        // result in postTask.
        final List<HistoryItem> hisDatas = new ArrayList<>(adapter.getHisDatas());
        new Thread() {
            @Override
            public void run() {
                super.run();
                // 操作数据库删除阅读记录或清空阅读记录
                CacheDatabase db = CacheDatabase.getInstance();
                db.init();
                if (checkAll.isChecked()) {
                    // Deletes all history through a call that is given no user id, then empties
                    // the local copy to match.
                    db.deleteAllHistory();
                    hisDatas.clear();
                } else {
                    boolean[] checkStates = adapter.getCheckStates();
                    // The user id for the targeted delete is taken from the first history row.
                    String userid = hisDatas.get(0).getUserid();
                    List<String> ids = new ArrayList<>();
                    // Same backward walk as for collections, so each removal keeps lower indexes
                    // valid while the ids are collected.
                    for (int i = checkStates.length - 1; i >= 0; i--) {
                        if (checkStates[i]) {
                            ids.add(hisDatas.remove(i).getArticleid());
                        }
                    }
                    db.deleteHistory(userid, ids);
                }
                db.release();

                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        // Clearing select-all first, then replacing the adapter's list with the
                        // survivors, shows the new state even when every row was removed.
                        checkAll.setChecked(false);
                        adapter.setHisDatas(hisDatas);
                        dialog.dismiss();
                        showResultToast(true);

                        if (hisDatas.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                            findViewById(R.id.coll_his_rlayout_bottom).setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                            // Leaves edit mode through onClick, the same way the collection delete
                            // does when rows remain.
                            findViewById(R.id.right_layout).performClick();
                        }
                    }
                });
            }
        }.start();
    }
}
