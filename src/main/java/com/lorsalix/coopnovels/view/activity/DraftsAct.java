/*
 * Shows the logged-in user's saved drafts from CacheDatabase, lets the user open one to keep
 * writing, and deletes drafts one at a time, by selection or all at once. loadDrafts,
 * deleteChecked and deleteDraft each do their database work on a new Thread and then pass the view
 * updates to postTask. Opening a draft stores its row in clickedPosition, and onActivityResult
 * uses that row to remove or replace the draft when the editor returns. The caption's right button
 * switches the adapter in and out of edit state, which shows or hides the bottom bar holding the
 * check-all box and the delete button.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.DraftsRycAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DraftsAct extends BaseAct implements View.OnClickListener {

    private DraftsRycAdapter adapter;
    private TextView noneText;
    private TextView rightText;
    private CheckBox allCheckBox;
    private TextView alertText;

    /**
     * Row of the draft last opened for editing, read by onActivityResult; -1 means no row is
     * waiting for a result.
     */
    private int clickedPosition = -1;
    /**
     * Passed to startActivityForResult and checked in onActivityResult, so results from any other
     * launch are ignored.
     */
    private final int requestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_drafts);
        initCaption();
        // initViews runs after initCaption so that it can hide the right layout that initCaption
        // set up, until loadDrafts finds at least one draft.
        initViews();
    }

    private void initCaption() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.caption_title)).setText(R.string.drafts);
        rightText = (TextView) findViewById(R.id.right_text);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getResources().getString(R.string.edit));
        rightText.setTextColor(DrawableUtil.createPressedColorList(getResources().getColor(R.color.white_1), Color.WHITE));
        findViewById(R.id.right_layout).setOnClickListener(this);
        setupLeftBar();
        setRightIcon(-1);
    }

    private void initViews() {
        findViewById(R.id.drafts_all).setOnClickListener(this);
        allCheckBox = (CheckBox) findViewById(R.id.drafts_all);
        TextView tv = (TextView) findViewById(R.id.drafts_delete);
        tv.setOnClickListener(this);
        tv.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.orange_2), getResources().getColor(R.color.orange_1)));
        FrameLayout layoutBottom = (FrameLayout) findViewById(R.id.drafts_flayout_bottom);
        noneText = (TextView) findViewById(R.id.drafts_none);
        RecyclerView ryc = (RecyclerView) findViewById(R.id.drafts_ryc);
        ryc.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DraftsRycAdapter();
        ryc.setAdapter(adapter);
        // The screen starts in its empty state: the none text is shown, the edit button is hidden
        // and the bottom bar is gone, until loadDrafts reports drafts.
        noneText.setVisibility(View.VISIBLE);
        findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
        layoutBottom.setVisibility(View.GONE);

        adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("item"));
                clickedPosition = position;
                DraftBean bean = (DraftBean) adapter.getDatas().get(position);
                Intent intent;
                // A draft with an empty article id opens PublishNovelAct and any other draft opens
                // ContinueWriteBAct; either one receives the bean under "draftsBean".
                if(TextUtils.isEmpty(bean.getArticleId()))
                    intent = new Intent(DraftsAct.this, PublishNovelAct.class);
                else
                    intent = new Intent(DraftsAct.this, ContinueWriteBAct.class);
                intent.putExtra("draftsBean", bean);
                startActivityForResult(intent, requestCode);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        adapter.setModeChangedListener(new DraftsRycAdapter.CheckModeChangedListener() {
            @Override
            public void onChanged(DraftsRycAdapter.CheckMode mode) {
                // The check-all box is ticked only when the adapter reports CHECK_ALL, and any
                // other mode unticks it, so unchecking a single row also clears the box.
                if(mode == DraftsRycAdapter.CheckMode.CHECK_ALL)
                    allCheckBox.setChecked(true);

                else
                    allCheckBox.setChecked(false);
            }
        });

        alertText = (TextView) findViewById(R.id.drafts_alert);
        // The warning icon is tinted with the theme color and drawn to the left of the alert text,
        // which stays hidden until drafts are loaded.
        int redTintId = getResources().getColor(R.color.theme_color);
        Drawable warningDrawable = DrawableUtil.createTintedDrawable(this, R.mipmap.ic_warning, redTintId);
        alertText.setCompoundDrawablesWithIntrinsicBounds(warningDrawable, null, null, null);
        alertText.setVisibility(View.GONE);

        loadDrafts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == this.requestCode) {
            // no data back means the draft was used up and should be removed
            if(data == null) {
                // The row is removed before deleteDraft runs, so deleteDraft's later check of the
                // adapter size sees the shorter list.
                DraftBean deletedDraft = (DraftBean)adapter.getDatas().remove(clickedPosition);
                // Set anew so the check states and the rows' positions follow the shorter list.
                adapter.setDatas(new ArrayList<DraftBean>(adapter.getDatas()));
                deleteDraft(deletedDraft);
            } else {
                // When data comes back, the returned "draftsBean" replaces the opened row and only
                // that row is redrawn; without that extra the list is left as it was.
                Serializable serializable = data.getSerializableExtra("draftsBean");
                if(serializable != null) {
                    DraftBean editedDraft = (DraftBean) serializable;
                    adapter.getDatas().set(clickedPosition, editedDraft);
                    adapter.notifyItemChanged(clickedPosition);
                }
            }
            clickedPosition = -1;
        }
        // Reset after every result, cancelled ones included, so an old row index is not reused.
        clickedPosition = -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drafts_all:
                adapter.closeEditAnim();
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("checkAll"), String.valueOf(allCheckBox.isChecked()));
                // A CheckBox has already toggled by the time onClick runs, so isChecked gives the
                // new state. It is mapped to CHECK_ALL or UNCHECK_ALL and the whole list is
                // redrawn.
                if(allCheckBox.isChecked())
                    adapter.setCheckMode(DraftsRycAdapter.CheckMode.CHECK_ALL);
                else
                    adapter.setCheckMode(DraftsRycAdapter.CheckMode.UNCHECK_ALL);
                adapter.notifyDataSetChanged();
                break;

            case R.id.drafts_delete:
                AnalyticsHelper.onEvent(self(), makeCacheKey("del"));
                // The delete button sits in the bottom bar, which is visible only in edit state.
                deleteChecked();
                break;

            case R.id.right_layout:
                // openEditAnim is turned on before the redraw. A single 300 ms CountDownTimer,
                // whose tick interval equals its length, turns it off again with closeEditAnim.
                adapter.openEditAnim();
                // Leaving edit state restores the "edit" label, clears all checks and hides the
                // bottom bar; entering it shows "cancel" and the bottom bar.
                if(adapter.getEditState()) {
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("rightLayout"), "cancel");
                    rightText.setText(R.string.edit);
                    adapter.closeEditState();
                    adapter.setCheckMode(DraftsRycAdapter.CheckMode.UNCHECK_ALL);
                    findViewById(R.id.drafts_flayout_bottom).setVisibility(View.GONE);
                    allCheckBox.setChecked(false);
                } else {
                    AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("rightLayout"), "edit");
                    rightText.setText(R.string.cancel);
                    adapter.openEditState();
                    findViewById(R.id.drafts_flayout_bottom).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
                new CountDownTimer(300, 300) {

                    @Override
                    public void onTick(long millisUntilFinished) {}

                    @Override
                    public void onFinish() {
                        adapter.closeEditAnim();
                    }
                }.start();
                break;
        }
    }

    private void loadDrafts() {
        LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        new Thread() {
            @Override
            public void run() {
                super.run();
                CacheDatabase cacheDatabase = CacheDatabase.getInstance();
                cacheDatabase.init();
                // A non-final loading dialog can be used inside the posted action because it is
                // effectively final.
                final List list = cacheDatabase.getDrafts(getLoginUserId());

                // drafts older than 30 days are purged
                List<String> deletedList = null;
                // The loop walks backwards, so removing an item does not shift the items still to
                // be visited.
                for (int i = list.size() - 1; i >= 0; i--) {
                    DraftBean draftsBean = (DraftBean) list.get(i);
                    // 1000L keeps the product in long: 30 days is 2,592,000,000 ms, which is more
                    // than int can hold.
                    long dayDuring = 1000L * 60 * 60 * 24 * 30;
                    // The draft time is read as epoch milliseconds and is also the key passed to
                    // deleteDrafts. Because of Math.abs, a time more than 30 days in the future is
                    // purged too.
                    long time = Long.parseLong(draftsBean.getTime());
                    if (Math.abs(((System.currentTimeMillis() - time))) >= dayDuring) {
                        list.remove(draftsBean);
                        // The list is created only when something has expired, so deleteDrafts is
                        // called only when there is something to delete.
                        if (deletedList == null)
                            deletedList = new ArrayList<>();
                        deletedList.add(draftsBean.getTime());
                    }
                }

                if (deletedList != null)
                    cacheDatabase.deleteDrafts(deletedList);
                cacheDatabase.release();

                postTask(new AppUtils.Action(){
                    @Override
                    public void run() {
                        if (list.size() == 0) {
                            noneText.setVisibility(View.VISIBLE);
                            findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                        } else {
                            noneText.setVisibility(View.GONE);
                            findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                            // The alert is shown only when there are drafts.
                            alertText.setVisibility(View.VISIBLE);
                        }
                        adapter.setDatas(list);
                        loadingDialog.dismiss();
                    }
                });
            }
        }.start();
    }

    private void deleteChecked() {
        // In UNCHECK_ALL mode only a toast is shown and the database is not touched.
        if(adapter.getCheckMode() != DraftsRycAdapter.CheckMode.UNCHECK_ALL) {
            final LoadingDialog loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
            loadingDialog.setLoadingText(getString(R.string.deleteing));
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The worker edits a copy, and that copy becomes the adapter's new data once
                    // it is posted back.
                    final List list = new ArrayList<>();
                    list.addAll(adapter.getDatas());

                    DraftsRycAdapter.CheckMode checkMode = adapter.getCheckMode();

                    CacheDatabase cacheDatabase = CacheDatabase.getInstance();
                    cacheDatabase.init();

                    if(checkMode == DraftsRycAdapter.CheckMode.CHECK_ALL) {
                        // All of this user's listed drafts; other users' drafts stay.
                        List<String> allTimes = new ArrayList<>();
                        // Times are collected from the listed drafts only, so deleteDrafts removes
                        // exactly the drafts on screen.
                        for (Object draft : list) allTimes.add(((DraftBean) draft).getTime());
                        cacheDatabase.deleteDrafts(allTimes);
                        list.clear();
                    } else {
                        // This expects the check states to line up index for index with the list.
                        boolean[] chks = adapter.getCheckStates();
                        List<String> times = new ArrayList<>();
                        // Going backwards keeps the lower indices valid. For example, with rows 1
                        // and 3 checked out of five, row 3 is removed first and then row 1, which
                        // leaves rows 0, 2 and 4.
                        for(int i = chks.length - 1; i >= 0; i--) {
                            if(chks[i]) {
                                DraftBean entity = (DraftBean) list.remove(i);
                                times.add(entity.getTime());
                            }
                        }
                        cacheDatabase.deleteDrafts(times);
                    }

                    cacheDatabase.release();

                    postTask(new AppUtils.Action() {
                        @Override
                        public void run() {
                            adapter.setDatas(list);
                            loadingDialog.dismiss();

                            if (list.size() == 0) {
                                noneText.setVisibility(View.VISIBLE);
                                findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                                allCheckBox.setChecked(false);
                                findViewById(R.id.drafts_flayout_bottom).setVisibility(View.GONE);
                                alertText.setVisibility(View.GONE);
                            } else {
                                noneText.setVisibility(View.GONE);
                                findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                                // Clicking the right layout runs its toggle in onClick. Since
                                // delete is reached from edit state, this normally leaves edit
                                // state and clears the checks.
                                findViewById(R.id.right_layout).performClick();
                            }
                        }
                    });
                }
            }.start();

        } else {
            UIWidgetUtil.showToast(this, getResources().getString(R.string.del_none));
        }
    }

    /**
     * Deletes one draft from the database by its time key. The row has already left the adapter,
     * so the posted action only switches between the empty and non-empty views.
     */
    private void deleteDraft(final DraftBean draftsBean) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                CacheDatabase cacheDatabase = CacheDatabase.getInstance();
                cacheDatabase.init();
                List<String> times = new ArrayList<>();
                times.add(draftsBean.getTime());
                cacheDatabase.deleteDrafts(times);
                cacheDatabase.release();

                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        if (adapter.getDatas().size() == 0) {
                            noneText.setVisibility(View.VISIBLE);
                            findViewById(R.id.right_layout).setVisibility(View.INVISIBLE);
                            allCheckBox.setChecked(false);
                            findViewById(R.id.drafts_flayout_bottom).setVisibility(View.GONE);
                            alertText.setVisibility(View.GONE);
                        } else {
                            noneText.setVisibility(View.GONE);
                            findViewById(R.id.right_layout).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }.start();
    }
}
