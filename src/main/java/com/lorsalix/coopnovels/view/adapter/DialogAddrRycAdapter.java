package com.lorsalix.coopnovels.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.coopnovels.util2.AppUtils;

import java.util.List;

/**
 * Rows of the address picker: one 36dp row per name, text centred. The picker pads the list
 * with empty names so the picked row sits in the middle.
 */
public class DialogAddrRycAdapter extends RecyclerView.Adapter<DialogAddrRycAdapter.AddrViewHolder> {

    private List<String> datas;

    public DialogAddrRycAdapter(List<String> datas) {
        this.datas = datas;
    }

    /**
     * Keeps the given list itself (callers refill the list they passed in before).
     */
    public void setDatas(List<String> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public AddrViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(parent.getContext(), 36)));
        textView.setGravity(Gravity.CENTER);
        return new AddrViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(AddrViewHolder holder, int position) {
        holder.textView.setText(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    static class AddrViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        AddrViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView;
        }
    }
}
