/*
 * Shows one article's sections as a paged list and lets the user open or edit each one.
 * loadSections asks the "getarticlesectionsofuser" endpoint for ten sections at a time and uses
 * the inherited loadState as the next offset. Pull-to-refresh sends 0 and replaces the list, while
 * push-to-load-more sends loadState and appends. Tapping a row or its icon first fetches the full
 * article through "getarticle", then starts a detail or edit screen. When that screen can send
 * back an updated SectionBean, selectedIndex remembers the row so onActivityResult can swap the
 * bean in place and redraw only that row.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.SectionNormalRycAdapter;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.List;

public class PubSectionHisAct extends BaseRefreshAct {

    SuperSwipeRefreshLayout refreshLayout;
    /**
     * Holds the SectionBean rows; loadSections fills its data list and onActivityResult replaces
     * single entries in it.
     */
    SectionNormalRycAdapter adapter;
    /**
     * Article whose sections are listed, read from the "article" extra; onCreate finishes before
     * initHeader and initViews when that extra is missing, so both can rely on it being set.
     */
    ArticleBean article;
    /**
     * Adapter position of the row whose started screen may send back an updated SectionBean; -1
     * means no row is waiting, and onActivityResult resets it to -1 after every result.
     */
    private int selectedIndex = -1;

    /**
     * The two request codes let onActivityResult accept results only from the edit screen and from
     * the state-3 detail screen.
     */
    private final int REQUEST_CODE_EDIT_SECTION = 443;
    private final int REQUEST_CODE_VIEW_SECTION = 340;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pub_section_his);
        Serializable s = getIntent().getSerializableExtra("article");
        // Without the article there is nothing to query, so the screen shows an error toast and
        // closes before any view or listener is created.
        if(s == null) {
            UIWidgetUtil.showToast(this,getString(R.string.novels_state_err));
            finish();
            return;
        }
        article = (ArticleBean) s;
        initHeader();
        initViews();
    }

    /**
     * The back arrow closes the screen, and the caption shows the article title.
     */
    private void initHeader() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView caption = findViewById(R.id.caption_title);
        caption.setText(article.getTitle());

        setupLeftBar();
    }

    private void initViews() {
        refreshLayout = findViewById(R.id.pub_section_his_rflayout);
        RecyclerView ryc = findViewById(R.id.pub_section_his_ryc);
        adapter = new SectionNormalRycAdapter(1);
        adapter.setEditStatus(true);
        ryc.setLayoutManager(new LinearLayoutManager(this));
        ryc.setAdapter(adapter);
        // Icon taps open the edit screen for that section; deleted sections only get a toast.
        adapter.setOnClickItemIconListener(new SectionNormalRycAdapter.OnClickItemIconListener() {
            @Override
            public void onClickIcon(final int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("novel_item_icon"));
                final SectionBean section = (SectionBean) adapter.getDatas().get(position);
                // state 2: the section has been deleted
                if(section.getState() == 2) {
                    UIWidgetUtil.showToast(self(),getString(R.string.deleted));
                    return;
                }
                // The dialog is dismissed in every callback below, whether the request succeeds,
                // errors or fails.
                final LoadingDialog loadingDialog = new LoadingDialog(self());
                loadingDialog.show();
                JSONObject json = new JSONObject();
                json.put("articleid", section.getArticleid());
                json.put("sectionbcount", 0);
                ApiClient.sendRequest("getarticle", json.toString(),
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                ArticleBean ab = JSON.parseObject(response, ArticleBean.class);
                                loadingDialog.dismiss();
                                Intent intent = new Intent(self(), ContinueWriteBAct.class);
                                intent.putExtra("editSection", section);
                                // Only the fetched article's write_type is used here, passed on
                                // under "novel_shape".
                                intent.putExtra("novel_shape", ab.getWrite_type());
                                // Set just before starting so the edit result updates this row; if
                                // the request errors or fails, no screen starts and selectedIndex
                                // keeps its previous value.
                                selectedIndex = position;
                                startActivityForResult(intent, REQUEST_CODE_EDIT_SECTION);
                            }

                            @Override
                            public void onError(String exception) {
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onFailure(String exception) {
                                loadingDialog.dismiss();
                            }
                        });

            }
        });
        // Row taps open the section for reading, again after fetching the article; deleted
        // sections only get a toast.
        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("section_item"));
                final SectionBean sectionBean = (SectionBean) adapter.getDatas().get(position);
                if(sectionBean.getState() == 2) {
                    UIWidgetUtil.showToast(self(),getString(R.string.deleted));
                    return;
                }
                final LoadingDialog loadingDialog = new LoadingDialog(self());
                loadingDialog.show();
                JSONObject json = new JSONObject();
                json.put("articleid", sectionBean.getArticleid());
                json.put("sectionbcount", 0);
                ApiClient.sendRequest("getarticle", json.toString(),
                        new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(String response) {
                                ArticleBean ab = JSON.parseObject(response, ArticleBean.class);
                                Intent intent;
                                // state 3 sections open SectionBAct and may return an updated bean
                                if(sectionBean.getState() == 3) {
                                    selectedIndex = position;
                                    intent = new Intent(self(), SectionBAct.class);
                                } else {
                                    // SectionAAct is started without a result, so no row is
                                    // waiting and the index is cleared.
                                    selectedIndex = -1;
                                    intent = new Intent(self(), SectionAAct.class);
                                }
                                loadingDialog.dismiss();
                                intent.putExtra("article",ab);
                                intent.putExtra("sectionBean",sectionBean);
                                if(sectionBean.getState() == 3) {
                                    startActivityForResult(intent, REQUEST_CODE_VIEW_SECTION);
                                } else {
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onError(String exception) {
                                loadingDialog.dismiss();
                            }

                            @Override
                            public void onFailure(String exception) {
                                loadingDialog.dismiss();
                            }
                        });

            }

            @Override
            public void onItemLongClick(View v, int position) {

            }
        });
        // Pull-to-refresh header and push-to-load-more footer setup; both gestures end up in
        // loadSections.
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                // Request from the first item; the response then replaces the list instead of
                // being appended. The offset is kept until that response arrives.
                loadSections();
            }

            @Override
            public void onPullDistance(int i) {
                super.onPullDistance(i);
            }

            @Override
            public void onPullEnable(boolean i) {
                super.onPullEnable(i);
            }
        });
        refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The footer shows a loading message while the next page is requested;
                // loadSections then sees isLoadingMore() as true and sends the current offset.
                loadMoreView.setText(getString(R.string.load_more_now));
                loadSections();
            }

            @Override
            public void onPushEnable(boolean i) {
                // The footer hint follows the flag the layout reports for the push gesture.
                if (i) {
                    loadMoreView.setText(getString(R.string.load_more_hint));
                } else
                    loadMoreView.setText(getString(R.string.load_more));
            }

            @Override
            public void onPushDistance(int i) {

            }
        });
        // The footer view must be created before it is handed to the layout, and the first page is
        // loaded only once all listeners are in place.
        initLoadMoreView();
        refreshLayout.setFooterView(loadMoreView);
        loadSections();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list changes only for a successful result from one of the two request codes that
        // carries a "sectionBean" extra while a row is selected; any other result leaves the rows
        // as they are.
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_VIEW_SECTION || requestCode == REQUEST_CODE_EDIT_SECTION) {
                Serializable serial = data.getSerializableExtra("sectionBean");
                if(serial != null && selectedIndex != -1) {
                    SectionBean sectionBean = (SectionBean) serial;
                    // Replacing the entry in place keeps the list order and scroll position, so
                    // only that row is redrawn.
                    adapter.getDatas().set(selectedIndex, sectionBean);
                    adapter.notifyItemChangedWithWrapper(selectedIndex);
                }
            }
        }
        // Cleared after every result so a later result cannot land on a row chosen earlier.
        selectedIndex = -1;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        return refreshLayout;
    }

    /**
     * Both refresh and load-more call this method; refreshLayout.isLoadingMore() decides the
     * offset when the request is sent and, when the response arrives, whether the page is appended
     * or replaces the list.
     */
    final void loadSections() {
        JSONObject json = new JSONObject();
        json.put("articleid",article.getArticleid());
        // The paging offset comes from loadState during a load-more, and is 0 otherwise.
        json.put("start",refreshLayout.isLoadingMore() ? loadState : 0);
        json.put("limit",10);
        ApiClient.sendRequest("getarticlesectionsofuser", json.toString(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        JSONObject obj = JSON.parseObject(response);
                        JSONArray arr = obj.getJSONArray("details");
                        // When the response has no "details" array, the list and the offset stay
                        // unchanged.
                        if(arr != null) {
                            List<SectionBean> sections = JSON.parseArray(arr.toString(), SectionBean.class);
                            // Sets the offset for the next page. Example: a first load of 10 sets
                            // loadState to 10; a load-more then sends start=10 and, if 7 come
                            // back, loadState becomes 10+7=17 and the 7 are appended; a later
                            // refresh resets it to 0+10=10.
                            loadState=(refreshLayout.isLoadingMore() ? loadState : 0)+sections.size();
                            if (refreshLayout.isLoadingMore()) {
                                adapter.addDatas(sections);
                            } else {
                                adapter.setDatas(sections);
                            }
                        }
                        // The refresh or load-more indicator is stopped on success, error and
                        // failure alike, so the gesture does not stay stuck.
                        stopRefreshing();
                    }

                    @Override
                    public void onError(String exception) {
                        stopRefreshing();
                    }

                    @Override
                    public void onFailure(String exception) {
                        stopRefreshing();
                    }
                });
    }
}
