/*
 * Binds draft list rows and keeps one checked flag per row plus an edit mode flag. In edit mode
 * each row's content layout is shifted right by 80dp to uncover a checkbox frame. The shift
 * happens either at once or, when useAnim is set, through a 300 ms animation. Callers set data
 * first, which sizes the checked array, then change the edit and animation flags; these take
 * effect only when rows are next bound. Tapping the checkbox frame flips that row's flag and
 * reports through the mode listener whether none, all or some rows are checked.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.DraftBean;
import com.lorsalix.coopnovels.util2.AppUtils;

import java.util.List;

/*
 * des:  草稿箱，编辑时侧滑展开/闭合
 */
public class DraftsRycAdapter extends BaseRycAdapter<DraftsRycAdapter.CollHisRycViewHolder, DraftBean> {

    /**
     * When true, each bind animates the margin change instead of setting it at once; set by
     * openEditAnim and cleared by closeEditAnim.
     */
    private boolean useAnim;
    /*checkBox状态集合*/
    private boolean[] checkStates;
    /**checkbox的选择模式*/
    private CheckMode checkMode;
    /**checkbox模式变更监听*/
    private CheckModeChangedListener modeChangedListener;
    /**
     * 动画开启、关闭时长 ms
     */
    public static final int editAnimTime = 300;
    /**
     * 编辑模式
     */
    private boolean editState = false;
    @Override
    public void setDatas(List<DraftBean> datas) {
        // Sized before super.setDatas so the array exists when binding begins; onBindViewHolder
        // reads checkStates[position], so the array must match the list length, and earlier checks
        // are dropped.
        checkStates = new boolean[datas.size()];
        super.setDatas(datas);
    }

    @Override
    public void onBindViewHolder(final CollHisRycViewHolder holder, final int position) {
        cancelAutoAddItemListener();
        super.onBindViewHolder(holder, position);
        if (mOnItemClickListener!=null){
            holder.ryc_drafts_item_llayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(holder.itemView,holder.getLayoutPosition());
                }
            });
            holder.ryc_drafts_item_llayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.onItemLongClick(holder.itemView,holder.getLayoutPosition());
                    return false;
                }
            });
        }

        // The content layout sits in a RelativeLayout, and its left margin is what opens and
        // closes the checkbox strip.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.ryc_drafts_item_llayout.getLayoutParams();
        // 80dp is how far the row slides to reveal the checkbox frame.
        final int leftMargin = AppUtils.dpToPx(cxt, 80.0F);
        ValueAnimator valueAnim = getValueAnim();

        // Without animation the margin is written only when it differs from the target, so
        // unchanged rows skip a layout request.
        if (!useAnim) {
            if (editState && (layoutParams.leftMargin != leftMargin)){//展开状态左移
                layoutParams.leftMargin = leftMargin;
                holder.ryc_drafts_item_llayout.setLayoutParams(layoutParams);
            } else if (!editState && (layoutParams.leftMargin != 0)){//闭合状态右移
                layoutParams.leftMargin = 0;
                holder.ryc_drafts_item_llayout.setLayoutParams(layoutParams);
            }
        } else {
            // The animator runs from 0 to 1 over editAnimTime and opening scales the margin up to
            // leftMargin, e.g. at 0.5 with leftMargin 160px the margin is 80px.
            if (editState) {//开启编辑
                valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float scale = (float) valueAnimator.getAnimatedValue();
                        layoutParams.leftMargin = (int) (leftMargin * scale);
                        holder.ryc_drafts_item_llayout.setLayoutParams(layoutParams);
                    }
                });
                valueAnim.start();
            } else {//关闭编辑
                // Closing uses 1 - scale so the margin shrinks from leftMargin back to 0.
                valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float scale = (float) valueAnimator.getAnimatedValue();
                        layoutParams.leftMargin = (int) (leftMargin * (1 - scale));
                        holder.ryc_drafts_item_llayout.setLayoutParams(layoutParams);
                    }
                });
                valueAnim.start();
            }

        }
        // Restores the checkbox from the stored flag, since a recycled holder still shows the
        // previous row's checked state.
        if (checkStates[position]) {
            holder.ryc_drafts_item_cbox.setChecked(true);
        } else {
            holder.ryc_drafts_item_cbox.setChecked(false);
        }
        holder.ryc_drafts_item_flayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The frame toggles the checkbox itself, then the number of true flags picks the
                // mode: with 3 items, 0 checked gives UNCHECK_ALL, 3 gives CHECK_ALL and 2 gives
                // OTHER.
                boolean checked = !holder.ryc_drafts_item_cbox.isChecked();
                holder.ryc_drafts_item_cbox.setChecked(checked);
                checkStates[position] = checked;
                //检查check全选/反选模式
                int count = 0;
                for (boolean state : checkStates) {
                    if (state) {
                        count++;
                    }
                }
                if (count == 0) {
                    checkMode = CheckMode.UNCHECK_ALL;
                } else if (count == datas.size()) {
                    checkMode = CheckMode.CHECK_ALL;
                } else {
                    checkMode = CheckMode.OTHER;
                }
                if (modeChangedListener != null) {
                    modeChangedListener.onChanged(checkMode);
                }
            }
        });
        DraftBean item = datas.get(position);
        holder.ryc_drafts_item_title.setText(TextUtils.isEmpty(item.getTitle())?"":item.getTitle());
        holder.ryc_drafts_item_content.setText(TextUtils.isEmpty(item.getContent())?"":item.getContent());
        // The time field is a numeric string parsed as a long; a non-numeric value throws
        // NumberFormatException.
        holder.ryc_drafts_item_time.setText(AppUtils.formatDateTimeMinutes(cxt, Long.parseLong(item.getTime())));
        // Section 0 has its own label string, and later sections show index + 1, so index 2
        // displays as 3.
        holder.ryc_drafts_item_label.setText(item.getSectionIndex() == 0 ? cxt.getString(R.string.novel_section_0):String.format(cxt.getString(R.string.novel_section_index_fmt),String.valueOf(item.getSectionIndex()+1)));
    }


    public void openEditAnim() {
        useAnim = true;
    }

    public void closeEditAnim() {
        useAnim = false;
    }

    /**
     * Returns the live array, so writes through it change the adapter's check state.
     */
    public boolean[] getCheckStates() {
        return checkStates;
    }

    /**
     * 开启编辑
     */
    public void openEditState() {
        this.editState = true;
    }

    /**
     * 获取编辑状态
     */
    public boolean getEditState() {
        return this.editState;
    }
    /**
     * 关闭编辑
     */
    public void closeEditState() {
        // Only clears the flag; rows slide back when they are next bound.
        if (this.editState) {
            this.editState = false;
        }
    }
    /**
     * A new animator for each bind, so every row runs its own animation.
     */
    private ValueAnimator getValueAnim() {
        ValueAnimator valueAnim = ValueAnimator.ofFloat(0f, 1f);
        valueAnim.setDuration(editAnimTime);
        return valueAnim;
    }
    /*设置checkbox模式类型,同时同步到各个checkbox状态*/
    public void setCheckMode(CheckMode mode) {
        // CHECK_ALL sets every flag true, while UNCHECK_ALL and OTHER both clear all flags. The
        // listener is not called, and visible checkboxes change only after rebinding.
        checkMode = mode;
        for (int i = 0; i < checkStates.length; i++) {
           checkStates[i] = mode == CheckMode.CHECK_ALL;
        }
    }

    public CheckMode getCheckMode() {
        return checkMode;
    }

    /*监听全选/反选改变事件*/
    public void setModeChangedListener(CheckModeChangedListener l) {
        this.modeChangedListener = l;
    }

    /*checkbox全选/反选改变事件*/
    public interface CheckModeChangedListener {
        void onChanged(CheckMode mode);
    }

    /*checkBox模式*/
    public enum CheckMode {
        CHECK_ALL, UNCHECK_ALL, OTHER
    }
    /**
     * Caches the row views: the frame takes the check taps and the linear layout is the part that
     * slides.
     */
    class CollHisRycViewHolder extends RecyclerView.ViewHolder {
        FrameLayout ryc_drafts_item_flayout;
        CheckBox ryc_drafts_item_cbox;
        LinearLayout ryc_drafts_item_llayout;
        TextView ryc_drafts_item_title;
        TextView ryc_drafts_item_label;
        TextView ryc_drafts_item_content;
        TextView ryc_drafts_item_time;

        CollHisRycViewHolder(View itemView) {
            super(itemView);
            ryc_drafts_item_flayout = (FrameLayout) itemView.findViewById(R.id.ryc_drafts_item_flayout);
            ryc_drafts_item_cbox = (CheckBox) itemView.findViewById(R.id.ryc_drafts_item_cbox);
            ryc_drafts_item_llayout = (LinearLayout) itemView.findViewById(R.id.ryc_drafts_item_llayout);
            ryc_drafts_item_title = (TextView) itemView.findViewById(R.id.ryc_drafts_item_title);
            ryc_drafts_item_label = (TextView) itemView.findViewById(R.id.ryc_drafts_item_label);
            ryc_drafts_item_content = (TextView) itemView.findViewById(R.id.ryc_drafts_item_content);
            ryc_drafts_item_time = (TextView) itemView.findViewById(R.id.ryc_drafts_item_time);
        }
    }

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_drafts_item;
    }
}
