/*
 * Shows a simple list of text rows, each with an optional tinted icon, read from strings in the
 * form "text|iconResId". The count comes from this string list, not from the inherited data list.
 * A nonzero itemViewHeight switches newly created holders to a compact 80x30dp cell, and txtColor
 * overrides the default gray text colour on each bind. setTxtColor refreshes all rows, but
 * itemViewHeight is read only in the holder constructor.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.BaseBean;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

import java.util.List;

public class NormalItemAdapter extends BaseRycAdapter<NormalItemAdapter.NormalItemViewHolder, BaseBean> {

    private int itemViewHeight = 0;
    /**
     * Each entry must contain a "|" followed by an integer; otherwise splitStrs[1] is missing or
     * parseInt throws.
     */
    private List<String> dataStrs;

    public NormalItemAdapter(List<String> dataStrs) {
        this.dataStrs = dataStrs;
    }

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_normal_item;
    }

    /**
     * Only zero versus nonzero matters, and it affects only holders created after the call.
     */
    public void setItemViewHeight(int itemViewHeight) {
        this.itemViewHeight = itemViewHeight;
    }


    @Override
    public int getItemCount() {
        return dataStrs.size();
    }

    @Override
    public void onBindViewHolder(NormalItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // 数据格式："文字|图标资源id"，图标为-1时不显示
        String dataStr = dataStrs.get(position);
        // The pipe is escaped because split takes a regular expression in which a bare "|" would
        // match the empty string.
        String[] splitStrs = dataStr.split("\\|");
        holder.ryc_normal_item_txt.setText(splitStrs[0]);
        // -1 hides the icon. Any other value is used as a drawable resource id, tinted with the
        // theme colour.
        if (Integer.parseInt(splitStrs[1]) == -1)
            holder.ryc_normal_item_icon.setVisibility(View.GONE);
        else {
            holder.ryc_normal_item_icon.setVisibility(View.VISIBLE);
            holder.ryc_normal_item_icon.setImageDrawable(
                    DrawableUtil.createTintedDrawable(cxt, Integer.parseInt(splitStrs[1]), cxt.getResources().getColor(R.color.theme_color)));
        }

        // txtColor is applied on every bind, so it overrides the text colour set in the holder
        // constructor.
        if (txtColor == -1)
            holder.ryc_normal_item_txt.setTextColor(cxt.getResources().getColor(R.color.gray_3));
        else
            holder.ryc_normal_item_txt.setTextColor(txtColor);
    }

    /**
     * -1 means use the default gray_3 colour.
     */
    int txtColor = -1;

    public int getTxtColor() {
        return txtColor;
    }

    /**
     * Calls notifyDataSetChanged so that already bound rows pick up the new colour.
     */
    public void setTxtColor(int txtColor) {
        this.txtColor = txtColor;
        notifyDataSetChanged();
    }

    class NormalItemViewHolder extends RecyclerView.ViewHolder {

        ImageView ryc_normal_item_icon;
        TextView ryc_normal_item_txt;

        NormalItemViewHolder(View itemView) {
            super(itemView);
            ryc_normal_item_icon = (ImageView) itemView.findViewById(R.id.ryc_normal_item_icon);
            ryc_normal_item_txt = (TextView) itemView.findViewById(R.id.ryc_normal_item_txt);
            // In compact mode the text's parent gets fixed 80x30dp LinearLayout params, which
            // assumes that parent sits in a LinearLayout. The divider line is hidden and a
            // translucent pressed selector replaces the default background.
            if (itemViewHeight != 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(cxt, 80), AppUtils.dpToPx(cxt, 30));
                ((View) ryc_normal_item_txt.getParent()).setLayoutParams(params);
                itemView.setBackgroundDrawable(DrawableUtil.createColorSelector(cxt.getResources().getColor(R.color.read_bg_alpha2), Color.TRANSPARENT));
                ryc_normal_item_txt.setTextColor(cxt.getResources().getColor(R.color.gray_4));
                itemView.findViewById(R.id.ryc_normal_item_line).setVisibility(View.GONE);
            } else {
                itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            }
        }
    }

}
