/*
 * Binds hot-article rows, loading each cover with Glide into an image view with a gradient
 * placeholder and showing the title.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.HotArticle;

public class HotArticleRycAdapter extends BaseRycAdapter<HotArticleRycAdapter.HotViewHolder,HotArticle> {
    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_hot_item;
    }

    @Override
    public void onBindViewHolder(HotViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Rows come from the inherited datas list, one HotArticle per position.
        HotArticle red = datas.get(position);
        Glide.with(cxt).load(red.getCover()).placeholder(R.drawable.gradient_item).into(holder.ryc_hot_img);
        holder.ryc_hot_tv.setText(red.getTitle());
    }

    class HotViewHolder extends RecyclerView.ViewHolder {
        ImageView ryc_hot_img;
        TextView ryc_hot_tv;

        /**
         * Looks up the cover image and title views once per inflated row.
         */
        HotViewHolder(View itemView) {
            super(itemView);
            ryc_hot_img = (ImageView) itemView.findViewById(R.id.ryc_hot_img);
            ryc_hot_tv = (TextView) itemView.findViewById(R.id.ryc_hot_tv);

        }
    }
}
