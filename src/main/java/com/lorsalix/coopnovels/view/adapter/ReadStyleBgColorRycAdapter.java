/*
 * Shows the reading background choices as color swatches and marks the selected one with a tick.
 * Each ReadStyleColor supplies the swatch color and whether it is ticked.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ReadStyleColor;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

public class ReadStyleBgColorRycAdapter extends BaseRycAdapter<ReadStyleBgColorRycAdapter.ReadStyleBgColorViewHolder, ReadStyleColor> {

    public ReadStyleBgColorRycAdapter() {

    }

    @Override
    public void onBindViewHolder(final ReadStyleBgColorViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        ReadStyleColor readStyleColor = datas.get(position);
        // A new GradientDrawable filled with the bean's color serves as the swatch, one per bind.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(readStyleColor.getBgColor());
        holder.ryc_read_style_color.setImageDrawable(gd);
        // Both branches set the visibility so a recycled holder never keeps the tick of another
        // color.
        if(readStyleColor.isTick()){
            holder.ryc_read_style_tick.setVisibility(View.VISIBLE);
        }else{
            holder.ryc_read_style_tick.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutResId(int viewType) {
        // Every row uses the same layout, whatever its view type.
        return R.layout.ryc_read_sryle_item;
    }

    class ReadStyleBgColorViewHolder extends RecyclerView.ViewHolder {
        ImageView ryc_read_style_color;
        ImageView ryc_read_style_tick;

        public ReadStyleBgColorViewHolder(View v) {
            super(v);
            ryc_read_style_color = (ImageView) v.findViewById(R.id.ryc_read_style_color);
            ryc_read_style_tick = (ImageView) v.findViewById(R.id.ryc_read_style_tick);
            // The tick icon is tinted with the theme color once per holder; each bind only toggles
            // its visibility.
            ryc_read_style_tick.setImageDrawable(DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_tick, cxt.getResources().getColor(R.color.theme_color)));
        }
    }
}
