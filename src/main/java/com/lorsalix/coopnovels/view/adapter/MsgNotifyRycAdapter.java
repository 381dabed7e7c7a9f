/*
 * Binds notification rows with title, time and content. The time shows only the part of the
 * creation-time string before its first space.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.NotifyItem;

public class MsgNotifyRycAdapter extends BaseRycAdapter<MsgNotifyRycAdapter.MsgNotifyViewHolder, NotifyItem> {
    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_notify_item;
    }

    @Override
    public void onBindViewHolder(MsgNotifyViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        NotifyItem notifyItem = datas.get(position);
        holder.ryc_notify_title.setText(notifyItem.getTitle());
        // split(" ")[0] keeps the text before the first space; a value with no space is shown
        // whole.
        holder.ryc_notify_time.setText(notifyItem.getCreatetime().split(" ")[0]);
        holder.ryc_notify_desc.setText(notifyItem.getContent());
    }

    class MsgNotifyViewHolder extends RecyclerView.ViewHolder {
        TextView ryc_notify_title;
        TextView ryc_notify_time;
        TextView ryc_notify_desc;
        /**
         * Looks up the three text views once per inflated row so binding only sets their text.
         */
        MsgNotifyViewHolder(View itemView) {
            super(itemView);
            ryc_notify_title = (TextView) itemView.findViewById(R.id.ryc_notify_title);
            ryc_notify_time = (TextView) itemView.findViewById(R.id.ryc_notify_time);
            ryc_notify_desc = (TextView) itemView.findViewById(R.id.ryc_notify_desc);

        }
    }
}
