/*
 * Binds the user's published articles, each showing a title and a formatted section count. Title
 * taps go to an optional OnClickItemTitleListener with the bound position. Each row holder gives
 * itself a full-width layout, a default background, a tinted arrow icon and a pressed-state
 * selector on the title.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.JoinArticleBean;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

public class MyPublishSectionRycAdapter extends BaseRycAdapter<MyPublishSectionRycAdapter.MyPublishSectionViewHolder, JoinArticleBean> {


    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_mypublish_section_item;
    }

    @Override
    public void onBindViewHolder(MyPublishSectionViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        JoinArticleBean joinArticleBean = datas.get(position);
        holder.ryc_mypublish_section_title.setText(joinArticleBean.getTitle());
        // The listener is looked up when the tap happens, so one set after binding still receives
        // taps. The position passed to it is the one captured at bind time.
        holder.ryc_mypublish_section_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickItemTitleListener != null) {
                    onClickItemTitleListener.onClickTitle(position);
                }
            }
        });
        // The count from getAlljoinsectioncnt is put into a localized format string.
        String hint = String.format(cxt.getResources().getString(R.string.mypublish_section_count_fmt), joinArticleBean.getAlljoinsectioncnt());
        holder.ryc_mypublish_section_count.setText(hint);
    }

    class MyPublishSectionViewHolder extends RecyclerView.ViewHolder {
        TextView ryc_mypublish_section_title;
        TextView ryc_mypublish_section_count;
        ImageView ryc_mypublish_section_arrow;

        public MyPublishSectionViewHolder(View itemView) {
            super(itemView);
            itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            // RecyclerView.LayoutParams forces full width and content height for each inflated
            // row.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ryc_mypublish_section_title = (TextView) itemView.findViewById(R.id.ryc_mypublish_section_title);
            ryc_mypublish_section_count = (TextView) itemView.findViewById(R.id.ryc_mypublish_section_count);
            ryc_mypublish_section_arrow = (ImageView) itemView.findViewById(R.id.ryc_mypublish_section_arrow);
            // The arrow reuses the ic_back image tinted with the theme colour; this needs cxt to
            // be set before any holder is created.
            ryc_mypublish_section_arrow.setImageDrawable(DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_back, cxt.getResources().getColor(R.color.theme_color)));

            // The title gets a pressed-state selector with a transparent normal state, because the
            // title, not the whole row, takes clicks.
            ryc_mypublish_section_title.setBackgroundDrawable(DrawableUtil.createColorSelector(cxt.getResources().getColor(R.color.white_line2),Color.TRANSPARENT));
        }
    }


    /**
     * 子布局点击事件回调
     */
    public interface OnClickItemTitleListener {
        /**
         * position is the adapter position captured when the row was bound.
         */
        void onClickTitle(int position);
    }

    /**
     * Optional; while it is null, title taps are ignored.
     */
    private OnClickItemTitleListener onClickItemTitleListener;

    public void setOnClickItemTitleListener(OnClickItemTitleListener onClickItemTitleListener) {
        this.onClickItemTitleListener = onClickItemTitleListener;
    }
}
