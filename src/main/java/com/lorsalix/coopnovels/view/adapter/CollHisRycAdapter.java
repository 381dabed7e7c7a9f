/*
 * Shows either collected articles or reading history, chosen by showType (0 or 1). The rows come
 * from its own articleDatas and hisDatas lists, not the inherited datas. checkStates holds one
 * checkbox flag per row of the active list and is recreated, all false, whenever data is set, so
 * data must be set before setCheckMode or binding. Edit mode is driven from outside:
 * openEditState, closeEditState, openEditAnim and closeEditAnim only change flags, and the next
 * bind shifts each row's content by 80dp, either animated or at once. Each checkbox toggle
 * recounts the checks and reports CHECK_ALL, UNCHECK_ALL or OTHER to the mode listener.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.BaseBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

import java.util.List;

public class CollHisRycAdapter extends BaseRycAdapter<CollHisRycAdapter.CollHisRycViewHolder, BaseBean> {
    /**
     * Kept by reference from the first setArticleDatas call, so later appends also grow the list
     * the caller passed first.
     */
    private List<ArticleBean> articleDatas;
    private List<HistoryItem> hisDatas;

    /**
     * 0 shows articleDatas and 1 shows hisDatas; the value decides both the row count and which
     * fields are bound.
     */
    private int showType = 0;
    /**
     * Indexed by adapter position. Its length matches the active list as it was when data was last
     * set.
     */
    private boolean[] checkStates;
    private boolean editState = false;

    /**
     * While true, every bind starts a fresh 300 ms slide, not only the first bind after a mode
     * change.
     */
    private boolean useAnim;
    /**
     * The last mode, either computed from a checkbox toggle or given to setCheckMode; null until
     * one of them runs.
     */
    private CheckMode checkMode;
    private CheckModeChangedListener modeChangedListener;

    public List<HistoryItem> getHisDatas() {
        return hisDatas;
    }

    public List<ArticleBean> getArticleDatas() {
        return articleDatas;
    }

    public void setArticleDatas(List<ArticleBean> articleDatas) {
        // Computed before showType is reset, so that a switch back from history forces a full
        // refresh below.
        boolean switched = this.showType != 0;
        this.showType = 0;
        if (this.articleDatas==null) {
            this.articleDatas = articleDatas;
            checkStates = new boolean[articleDatas.size()];
            notifyDataSetChanged();
        } else {
            // showType is already 0 here, so this is the article count. With 10 articles and 5 new
            // ones, rows 10 to 14 are announced.
            int itemCount = getItemCount();
            this.articleDatas.addAll(articleDatas);
            // Reallocating the array clears every earlier check.
            checkStates = new boolean[this.articleDatas.size()];
            if (switched) notifyDataSetChanged();
            else notifyItemRangeInserted(itemCount, articleDatas.size());
        }
    }

    /**
     * Keeps the caller's list by reference, always refreshes fully and resets all checks.
     */
    public void setHisDatas(List<HistoryItem> hisDatas) {
        this.showType = 1;
        this.hisDatas = hisDatas;
        checkStates = new boolean[this.hisDatas.size()];
        notifyDataSetChanged();
    }

    public void openEditAnim() {
        useAnim = true;
    }

    public void closeEditAnim() {
        useAnim = false;
    }

    /**
     * The inherited list these methods delegate to is not read by getItemCount or binding here;
     * those use articleDatas and hisDatas instead.
     */
    @Override
    @Deprecated
    public void setDatas(List<BaseBean> datas) {
        super.setDatas(datas);
    }

    @Override
    @Deprecated
    public List<BaseBean> getDatas() {
        return super.getDatas();
    }

    @Override
    @Deprecated
    public void addDatas(List<BaseBean> datas) {
        super.addDatas(datas);
    }

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_coll_his_item;
    }

    @Override
    public void onBindViewHolder(final CollHisRycViewHolder holder, final int position) {
        // Must run before super, so that the base class attaches no listeners to itemView; item
        // clicks are taken on the content layout below instead.
        cancelAutoAddItemListener();
        super.onBindViewHolder(holder, position);
        if (mOnItemClickListener != null) {
            holder.ryc_coll_his_item_llayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });
            holder.ryc_coll_his_item_llayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onItemLongClick(holder.itemView, holder.getLayoutPosition());
                    return false;
                }
            });
        }

        // The params object is changed in place and set again, and the cast requires the content
        // layout's parent to be a RelativeLayout.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout
                .LayoutParams) holder.ryc_coll_his_item_llayout.getLayoutParams();
        // The full slide distance: 80dp converted to pixels for this screen.
        final int leftMargin = AppUtils.dpToPx(cxt, 80.0F);

        final ValueAnimator valueAnim = getValueAnim();
        if (useAnim) {
            if (editState) {
                // Opening grows leftMargin from 0 to the full distance while rightMargin goes
                // equally negative, which shifts the row without shrinking it. At 240 px and an
                // animatedValue of 0.5, both margins are 120 px in size.
                valueAnim.addUpdateListener(new ValueAnimator
                        .AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator
                                                          animation) {
                        float animatedValue =
                                (float) animation.getAnimatedValue();
                        layoutParams.leftMargin = (int) (leftMargin * animatedValue);
                        layoutParams.rightMargin = -(int) (leftMargin * animatedValue);
                        holder.ryc_coll_his_item_llayout.setLayoutParams(layoutParams);
                    }
                });
                valueAnim.start();
            } else {
                // Closing runs the same 0-to-1 curve backwards through 1 - animatedValue, so it
                // ends with both margins at zero.
                valueAnim.addUpdateListener(new ValueAnimator
                        .AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator
                                                          animation) {
                        float animatedValue =
                                (float) animation.getAnimatedValue();
                        layoutParams.leftMargin = (int) (leftMargin * (1 - animatedValue));
                        layoutParams.rightMargin = -(int) (leftMargin * (1 - animatedValue));
                        holder.ryc_coll_his_item_llayout.setLayoutParams(layoutParams);
                    }
                });
                valueAnim.start();
            }
        } else {
            // Without animation the row snaps to its end state. Only leftMargin is set when
            // opening, and setLayoutParams is skipped when it already matches.
            if (editState && layoutParams.leftMargin != leftMargin) {
                layoutParams.leftMargin = leftMargin;
                holder.ryc_coll_his_item_llayout.setLayoutParams(layoutParams);
            } else if (editState == false && layoutParams.leftMargin != 0) {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
                holder.ryc_coll_his_item_llayout.setLayoutParams(layoutParams);
            }
        }
        // Holders are recycled, so the box is set from checkStates for this position on every
        // bind.
        if (checkStates[position]) {
            holder.ryc_coll_his_item_cbox.setChecked(true);
        } else {
            holder.ryc_coll_his_item_cbox.setChecked(false);
        }
        // position is captured at bind time, so the toggle writes that index until the row is
        // bound again.
        holder.ryc_coll_his_item_flayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.error("TAG", "ryc_coll_his_item_flayout onClick position = " + position);
                boolean checked = !holder.ryc_coll_his_item_cbox.isChecked();
                holder.ryc_coll_his_item_cbox.setChecked(checked);
                checkStates[position] = checked;
                //确定新的模式
                int checkCount = 0;
                // Recounts the whole array on each toggle. With 4 rows, 0 checked gives
                // UNCHECK_ALL, 4 gives CHECK_ALL and 2 gives OTHER.
                for (boolean state : checkStates) {
                    checkCount = state ? ++checkCount : checkCount;
                }
                if (checkCount == 0) {
                    checkMode = CheckMode.UNCHECK_ALL;
                } else if (checkCount == getItemCount()) {
                    checkMode = CheckMode.CHECK_ALL;
                } else checkMode = CheckMode.OTHER;
                if (modeChangedListener != null) modeChangedListener.onChanged(checkMode);
            }
        });
        String authorName, authorHeadURL, articleCreateTime, articleTitle, articleInfo;
        if (showType == 0) {
            ArticleBean articleBean = articleDatas.get(position);
            authorName = articleBean.getAuthorname();
            authorHeadURL = articleBean.getHeader();
            articleCreateTime = articleBean.getCollecttime();
            articleTitle = articleBean.getTitle();
            // Article rows show view, like and comment counts, and their time field shows the
            // collect time.
            articleInfo = AppUtils.formatCountTriple(cxt, articleBean.getViews(), articleBean
                    .getLikecount(), articleBean.getCommentcount());
        } else {
            HistoryItem hisItemBean = hisDatas.get(position);
            authorName = hisItemBean.getAuthorname();
            authorHeadURL = hisItemBean.getAuthorheader();
            articleCreateTime = hisItemBean.getArticlecreatetime();
            articleTitle = hisItemBean.getTitle();
            // History rows show the last-read time, which must be a string of digits or
            // Long.parseLong throws; their time field shows the article's creation time.
            articleInfo = AppUtils.formatDateTimeMinutes(cxt, Long.parseLong(hisItemBean
                    .getLastreadtime())) + " " + cxt.getString(R.string.coll_his_read);
        }
        holder.ryc_coll_his_item_user.setText(authorName);
        holder.ryc_coll_his_item_time.setText(AppUtils.formatRelativeTimeString(cxt, articleCreateTime));
        holder.ryc_coll_his_item_title.setText(articleTitle);
        holder.ryc_coll_his_item_info.setText(articleInfo);

        // Avatars skip Glide's disk cache and get a 1-unit border. The launcher icon is shown
        // while loading and on error.
        Glide.with(cxt).load(authorHeadURL).diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))})
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .into(holder.ryc_coll_his_item_avatar);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before any data is set.
        return showType == 0 ? (articleDatas == null ? 0 : articleDatas.size()) : (hisDatas == null ? 0 : hisDatas.size());
    }

    /**
     * Declared as an inner class, not a static one, so that getVHolder's reflective (adapter,
     * View) constructor lookup finds it.
     */
    class CollHisRycViewHolder extends RecyclerView.ViewHolder {
        FrameLayout ryc_coll_his_item_flayout;
        CheckBox ryc_coll_his_item_cbox;
        LinearLayout ryc_coll_his_item_llayout;
        ImageView ryc_coll_his_item_avatar;
        TextView ryc_coll_his_item_user;
        TextView ryc_coll_his_item_time;
        TextView ryc_coll_his_item_title;
        TextView ryc_coll_his_item_info;

        CollHisRycViewHolder(View itemView) {
            super(itemView);
            ryc_coll_his_item_flayout = (FrameLayout) itemView.findViewById(R.id
                    .ryc_coll_his_item_flayout);
            ryc_coll_his_item_cbox = (CheckBox) itemView.findViewById(R.id
                    .ryc_coll_his_item_cbox);
            ryc_coll_his_item_llayout = (LinearLayout) itemView.findViewById(R.id
                    .ryc_coll_his_item_llayout);
            ryc_coll_his_item_avatar = (ImageView) itemView.findViewById(R.id
                    .ryc_coll_his_item_avatar);
            ryc_coll_his_item_user = (TextView) itemView.findViewById(R.id
                    .ryc_coll_his_item_user);
            ryc_coll_his_item_time = (TextView) itemView.findViewById(R.id
                    .ryc_coll_his_item_time);
            ryc_coll_his_item_title = (TextView) itemView.findViewById(R.id
                    .ryc_coll_his_item_title);
            ryc_coll_his_item_info = (TextView) itemView.findViewById(R.id
                    .ryc_coll_his_item_info);
        }
    }

    public boolean[] getCheckStates() {
        return checkStates;
    }

    public void openEditState() {
        this.editState = true;
    }

    public boolean getEditState() {
        return editState;
    }

    /**
     * Only clears the flag; rows change only when the caller notifies and they are bound again.
     */
    public void closeEditState() {
        if (this.editState) this.editState = false;
    }

    private ValueAnimator getValueAnim() {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(editAnimTime);
        return animator;
    }

    /**
     * Sets every flag true for CHECK_ALL, and false for both UNCHECK_ALL and OTHER. It neither
     * calls the mode listener nor refreshes rows, and it needs checkStates from an earlier data
     * call.
     */
    public void setCheckMode(CheckMode checkMode) {
        this.checkMode = checkMode;
        for (int i = 0; i < checkStates.length; i++) {
            checkStates[i] = checkMode == CheckMode.CHECK_ALL;
        }
    }

    public CheckMode getCheckMode() {
        return checkMode;
    }

    public void setModeChangedListener(CheckModeChangedListener modeChangedListener) {
        this.modeChangedListener = modeChangedListener;
    }

    public interface CheckModeChangedListener {
        void onChanged(CheckMode checkMode);
    }

    /**
     * Milliseconds, as passed to ValueAnimator.setDuration for both opening and closing.
     */
    public static final int editAnimTime = 300;

    public enum CheckMode {
        CHECK_ALL, UNCHECK_ALL, OTHER
    }

}
