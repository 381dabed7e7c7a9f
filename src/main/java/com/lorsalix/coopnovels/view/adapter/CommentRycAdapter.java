/*
 * Binds comment rows from the inherited datas list. Each row shows avatar, nickname, time and
 * text, plus the linked comment it answers when there is one. showType is fixed at construction: 0
 * also shows the article title and section index and hides the first row's top divider, while 1
 * hides the title block in every holder. Taps go to two optional listeners. Avatar and name report
 * the bind-time position; reply and the title area report the holder's layout position at tap
 * time. Holders are built through the base class's reflection and size their name row from the
 * context recorded there.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.CommentBean;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

public class CommentRycAdapter extends
        BaseRycAdapter<CommentRycAdapter.ReceiveCommentVholder, CommentBean> {
    /**
     * Only assigned in the constructors, so a holder can read it once when it is created.
     */
    private int showType = 0;
    private OnClickItemAvatarListener onClickItemAvatarListener;
    private OnClickItemChildListener onClickItemChildListener;


    public CommentRycAdapter() {
        showType = 0;
    }

    public CommentRycAdapter(int showType) {
        this.showType = showType;
    }

    public void setOnClickItemAvatarListener(OnClickItemAvatarListener
                                                     onClickItemAvatarListener) {
        this.onClickItemAvatarListener = onClickItemAvatarListener;
    }

    public void setOnClickItemChildListener(OnClickItemChildListener
                                                    onClickItemChildListener) {
        this.onClickItemChildListener = onClickItemChildListener;
    }

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_comment_item;
    }

    @Override
    public void onBindViewHolder(final ReceiveCommentVholder holder, final int position) {
        // Lets the base class wire item clicks and long clicks on itemView when an item listener
        // has been set.
        super.onBindViewHolder(holder, position);

        // Only the very first row in mode 0 loses its divider. Every other bind shows it again,
        // because holders are reused.
        if (showType == 0 && position == 0) {
            holder.ryc_comm_top_line.setVisibility(View.GONE);
        } else {
            holder.ryc_comm_top_line.setVisibility(View.VISIBLE);
        }
        CommentBean commentBean = datas.get(position);
        Glide.with(cxt).load(commentBean.getHeader()).diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))})
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round)
                .into(holder.ryc_comm_avatar);
        String nickname = commentBean.getNickname();
        holder.ryc_comm_user.setText(nickname);
        // One listener is shared by name and avatar, and the id check passes only those two views
        // on to onClickAvatar with the bind-time position.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickItemAvatarListener != null) {
                    if (v.getId() == R.id.ryc_comm_user || v.getId() == R.id.ryc_comm_avatar)
                        onClickItemAvatarListener.onClickAvatar(position);
                }
            }
        };
        holder.ryc_comm_user.setOnClickListener(onClickListener);
        holder.ryc_comm_avatar.setOnClickListener(onClickListener);
        // createtime is parsed and then formatted again to minute precision.
        String time = AppUtils.formatDateTimeMinutes(cxt, AppUtils.parseDateTime(commentBean.getCreatetime()));
        holder.ryc_comm_time.setText(time);
        holder.ryc_comm_receive.setText(commentBean.getContent());
        final CommentBean commentBean2 = commentBean.getLinkcomment();
        // Both the text and its parent are made visible, because an earlier bind of a reused
        // holder may have hidden either one.
        if (commentBean2 != null) {
            holder.ryc_comm_self.setVisibility(View.VISIBLE);
            ((View) holder.ryc_comm_self.getParent()).setVisibility(View.VISIBLE);
            String str1 = "";
            // With a link name, the fmt2 string takes the nickname and the link name; otherwise
            // fmt1 takes the nickname only. In both cases the linked content is appended after the
            // formatted prefix.
            if (!TextUtils.isEmpty(commentBean2.getLinkname())) {
                str1 = String.format(cxt.getResources().getString(R.string.comment_item_fmt2),
                        commentBean2.getNickname(), commentBean2.getLinkname());
            } else {
                str1 = String.format(cxt.getResources().getString(R.string.comment_item_fmt1),
                        commentBean2.getNickname());
            }
            str1 += commentBean2.getContent();
            holder.ryc_comm_self.setText(str1);
        } else if (showType == 1) {
            ((View) holder.ryc_comm_self.getParent()).setVisibility(View.GONE);
        } else {
            // Mode 1 hides the whole quote block, while mode 0 hides only the text and leaves its
            // parent as last set.
            holder.ryc_comm_self.setVisibility(View.GONE);
        }

        if (showType == 0) {
            holder.ryc_comm_title.setText(commentBean.getTitle());
            // The index is shown one-based, so a stored 2 displays as 3. Zero or below clears the
            // text.
            if (commentBean.getSectioningindex() > 0) {
                holder.ryc_comm_index.setText(String.format(CoopApplication.getInstance()
                        .getString(R.string.novel_section_index_fmt), String.valueOf
                        (commentBean.getSectioningindex() + 1)));
            } else holder.ryc_comm_index.setText("");
        }

        // canreply of 0 hides the reply button; any other value shows it and attaches its listener
        // again.
        if (commentBean.getCanreply() == 0)
            holder.ryc_comm_reply.setVisibility(View.GONE);
        else {
            holder.ryc_comm_reply.setVisibility(View.VISIBLE);
            holder.ryc_comm_reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it stays current after rows are
                    // inserted above this one.
                    if (onClickItemChildListener != null)
                        onClickItemChildListener.onClickReply(holder.getLayoutPosition());
                }
            });
        }

        ((View) holder.ryc_comm_title.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickItemChildListener != null)
                    onClickItemChildListener.onClickTitle(holder.getLayoutPosition());
            }
        });


    }

    class ReceiveCommentVholder extends RecyclerView.ViewHolder {
        ImageView ryc_comm_avatar;
        TextView ryc_comm_user;
        TextView ryc_comm_receive;
        TextView ryc_comm_reply;
        TextView ryc_comm_self;
        TextView ryc_comm_time;
        TextView ryc_comm_title;
        TextView ryc_comm_index;
        View ryc_comm_top_line;

        ReceiveCommentVholder(View itemView) {
            super(itemView);

            ryc_comm_avatar = (ImageView) itemView.findViewById(R.id
                    .ryc_comm_avatar);
            ryc_comm_user = (TextView) itemView.findViewById(R.id
                    .ryc_comm_user);
            ryc_comm_receive = (TextView) itemView
                    .findViewById(R.id.ryc_comm_receive);
            ryc_comm_reply = (TextView) itemView.findViewById(R.id
                    .ryc_comm_reply);
            ryc_comm_self = (TextView) itemView.findViewById(R.id
                    .ryc_comm_self);
            ryc_comm_time = (TextView) itemView.findViewById(R.id
                    .ryc_comm_time);
            ryc_comm_title = (TextView) itemView.findViewById(R.id
                    .ryc_comm_title);
            ryc_comm_index = (TextView) itemView.findViewById(R.id
                    .ryc_comm_index);
            ryc_comm_top_line = itemView.findViewById(R.id
                    .ryc_comm_top_line);

            View parent = (View) ryc_comm_user.getParent();
            // cxt was set in onCreateViewHolder just before this constructor runs, and it must be
            // an Activity. A failed cast ends in getVHolder's catch, and no holder is returned.
            int screenWidth = AppUtils.getScreenWidth((Activity) cxt);
            // The name row is made as wide as the screen less 10dp and 30dp high. The LinearLayout
            // params expect that row's parent to be a LinearLayout.
            parent.setLayoutParams(new LinearLayout.LayoutParams((screenWidth - AppUtils
                    .dpToPx(cxt, 10.0F)), AppUtils.dpToPx(cxt, 30.0F)));

            // Set once per holder and never changed during binding, which stays correct because
            // showType is fixed.
            if (showType == 1)
                ((View) ryc_comm_title.getParent()).setVisibility(View.GONE);
            else ((View) ryc_comm_title.getParent()).setVisibility(View.VISIBLE);
        }
    }

    public interface OnClickItemChildListener {
        void onClickReply(int index);

        void onClickTitle(int index);
    }

    public interface OnClickItemAvatarListener {
        void onClickAvatar(int index);
    }

}
