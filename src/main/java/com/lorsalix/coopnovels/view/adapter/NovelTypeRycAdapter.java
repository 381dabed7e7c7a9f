/*
 * Lists novel types by splitting each string on a full-width comma into a short name and a detail
 * line. A click reports the row position and the full string. The listener is read at bind time,
 * so it only reaches rows bound after it is set.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

public class NovelTypeRycAdapter extends RecyclerView.Adapter<NovelTypeRycAdapter.NovelTypeViewHolder> {

    /**
     * Replaced by the list passed to the constructor, which is used directly.
     */
    private List<String> dataList = new ArrayList();

    public NovelTypeRycAdapter(List<String> dataList) {
        this.dataList = dataList;
    }

    @Override
    public NovelTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root layout params from the XML are not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ryc_novel_type_item, null);

        return new NovelTypeViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final NovelTypeViewHolder holder, int position) {
        final String name = dataList.get(position);
        // Example: "A，B" shows A as the name and B as the detail. Position 1 hides the detail and
        // never reads the second piece. Every other position needs a full-width comma in its
        // string, or index 1 throws ArrayIndexOutOfBoundsException.
        String simple = name.split("，")[0];
        holder.ryc_novel_type_simple.setText(simple);
        if (1 == position) {
            holder.ryc_novel_type_detail.setVisibility(View.GONE);
        } else {
            String detail = name.split("，")[1];
            holder.ryc_novel_type_detail.setVisibility(View.VISIBLE);
            holder.ryc_novel_type_detail.setText(detail);
        }

        if (null != mOnItemClickListener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getLayoutPosition is read when the click happens, so it gives the row's
                    // current place rather than the position it was bound at.
                    mOnItemClickListener.onItemClick(holder.getLayoutPosition(), name);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class NovelTypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView ryc_novel_type_simple;
        private final TextView ryc_novel_type_detail;

        NovelTypeViewHolder(View v) {
            super(v);
            // Each row gets the default background from DrawableUtil.
            v.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            ryc_novel_type_simple = (TextView) v.findViewById(R.id.ryc_novel_type_simple);
            ryc_novel_type_detail = (TextView) v.findViewById(R.id.ryc_novel_type_detail);
        }
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener { //define interface
        void onItemClick(int position, String s);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }
}
