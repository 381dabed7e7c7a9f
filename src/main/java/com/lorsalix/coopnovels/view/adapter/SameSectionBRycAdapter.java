/*
 * Binds SectionBean items into rows showing an author avatar and name, a time, a label, the
 * content cut to three lines, and support and comment counts, and turns taps on those views into
 * callbacks that carry the item's data index. Two listener interfaces receive the taps:
 * OnClickItemChildListener for avatar, name, comment and support, and OnClickAuthorListener for
 * accept and unaccept. The accept and unaccept buttons appear only when setNovelShape was given
 * shape 1 and an author id equal to the user id it read from preferences. setNovelShape must
 * therefore run before rows are bound for those buttons to show.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

public class SameSectionBRycAdapter extends BaseRycAdapter<SameSectionBRycAdapter.SameSectionBRycViewHolder, SectionBean> {
    /**
     * Defaults to 1, the only shape under which accept and unaccept can be shown; any other value
     * hides them on bind.
     */
    private int novelShape = 1;
    private String articleAuthorId;
    /**
     * Set only in setNovelShape, so it stays null, and the author buttons stay hidden, until that
     * method is called.
     */
    private String cacheUserId;
    private OnClickItemChildListener clickItemChildListener;
    private OnClickAuthorListener clickAuthorListener;

    public void setNovelShape(int novelShape, String articleAuthorId) {
        this.novelShape = novelShape;
        this.articleAuthorId = articleAuthorId;
        // The user id is read here rather than at bind time, so a later change to the stored value
        // is seen only after setNovelShape runs again.
        cacheUserId = PrefsHelper.getInstance().getString("cacheUserId", (String) null);
    }

    @Override
    public void onBindViewHolder(final SameSectionBRycViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final SectionBean sectionBean = datas.get(position);
        holder.ryc_same_section_b_user.setText(sectionBean.getAuthorname());
        // Avatar loads skip the disk cache, get a 1-unit translucent border, and show the launcher
        // icon while loading or on error.
        Glide.with(cxt).load(sectionBean.getHeader()).diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))})
                .placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round)
                .into(holder.ryc_same_section_b_avatar);
        holder.ryc_same_section_b_createtime.setText(AppUtils.formatDateTimeMinutes(cxt, AppUtils.parseDateTime(sectionBean.getCreatetime())));
        // Only an applyfinish of 0 hides the label; any other value shows it.
        if (sectionBean.getApplyfinish() == 0) {
            holder.ryc_same_section_b_label.setVisibility(View.GONE);
        } else {
            holder.ryc_same_section_b_label.setVisibility(View.VISIBLE);
        }
        holder.ryc_same_section_b_content.setText(sectionBean.getContent());
        holder.ryc_same_section_b_support.setText(AppUtils.formatWanCount(cxt.getResources().getString(R.string.section_bar_top), sectionBean.getLikecount()));
        holder.ryc_same_section_b_comment.setText(AppUtils.formatWanCount(cxt.getResources().getString(R.string.section_bar_comment), sectionBean.getCommentcount()));
        holder.itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        // Converts the layout position to an index into datas by subtracting the wrapper's
        // headers, e.g. layout position 5 with 2 headers gives 3. It is computed once per bind and
        // captured by the listeners below.
        final int realPosition = headerAndFooterWrapper == null ? holder.getLayoutPosition() : holder.getLayoutPosition() - headerAndFooterWrapper.getHeadersCount();
        // Waits 50 ms so the TextView has laid out the new text before its line count is read. If
        // the text runs past three lines, it is cut at the end of the third line less three
        // characters and "..." is appended. For example, a third line ending at character 120
        // keeps characters 0 to 116 plus the dots.
        new CountDownTimer(50, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (holder.ryc_same_section_b_content.getLineCount() > 3) {
                    int endIndex = holder.ryc_same_section_b_content.getLayout().getLineEnd(2) - 3;
                    String txt = holder.ryc_same_section_b_content.getText().subSequence(0, endIndex) + "...";
                    holder.ryc_same_section_b_content.setText(txt);
                }
            }
        }.start();
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps on the avatar, name, comment and support views are
                // dropped.
                if (clickItemChildListener == null) return;
                switch (v.getId()) {
                    case R.id.ryc_same_section_b_avatar:
                    case R.id.ryc_same_section_b_user:
                        clickItemChildListener.onClickAvatar(realPosition);
                        break;
                    case R.id.ryc_same_section_b_comment:
                        clickItemChildListener.onClickComment(realPosition);
                        break;
                    case R.id.ryc_same_section_b_support:
                        // A support tap is forwarded only while getSupported is not 1.
                        if (sectionBean.getSupported() != 1) {
                            clickItemChildListener.onClickSupport(realPosition);
                        }
                        break;
                }
            }
        };
        holder.ryc_same_section_b_user.setOnClickListener(onClickListener);
        holder.ryc_same_section_b_avatar.setOnClickListener(onClickListener);
        holder.ryc_same_section_b_comment.setOnClickListener(onClickListener);
        holder.ryc_same_section_b_support.setOnClickListener(onClickListener);

        // The background depends on whether supported equals 1, while the text color below is gray
        // only when it equals 0 and orange for any other value.
        if (sectionBean.getSupported() == 1) {
            holder.ryc_same_section_b_support.setBackgroundDrawable(DrawableUtil.createColorSelector(Color.WHITE, Color.WHITE));
        } else {
            holder.ryc_same_section_b_support.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        }
        holder.ryc_same_section_b_support.setTextColor(cxt.getResources().getColor(sectionBean.getSupported() == 0 ? R.color.gray_3 : R.color.orange_1));
        if (novelShape == 1) {
            // Author controls show only when both ids are non-null and equal; a null on either
            // side hides them.
            if (articleAuthorId == null || cacheUserId == null || !articleAuthorId.equals(cacheUserId)) {
                holder.ryc_same_section_b_accept.setVisibility(View.GONE);
                holder.ryc_same_section_b_unaccept.setVisibility(View.GONE);
            } else {
                // Accept and unaccept taps pass the section id and data index only while the
                // item's state is 3; in other states the buttons stay visible but do nothing.
                View.OnClickListener onClickListenerA = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickAuthorListener == null || sectionBean.getState() != 3)
                            return;
                        switch (v.getId()) {
                            case R.id.ryc_same_section_b_unaccept:
                                clickAuthorListener.onUnAccept(sectionBean.getSectionid(), realPosition);
                                break;
                            case R.id.ryc_same_section_b_accept:
                                clickAuthorListener.onAccept(sectionBean.getSectionid(), realPosition);
                                break;
                        }
                    }
                };
                holder.ryc_same_section_b_accept.setOnClickListener(onClickListenerA);
                holder.ryc_same_section_b_unaccept.setOnClickListener(onClickListenerA);
                holder.ryc_same_section_b_accept.setVisibility(View.VISIBLE);
                holder.ryc_same_section_b_unaccept.setVisibility(View.VISIBLE);
                // State 4 highlights unaccept in orange, state 1 highlights accept, and any other
                // state shows both in gray on the default background.
                if (sectionBean.getState() == 4) {
                    holder.ryc_same_section_b_unaccept.setTextColor(cxt.getResources().getColor(R.color.orange_1));
                    holder.ryc_same_section_b_accept.setTextColor(cxt.getResources().getColor(R.color.white_txt1));
                    holder.ryc_same_section_b_unaccept.setBackgroundDrawable(DrawableUtil.createColorSelector(Color.WHITE, Color.WHITE));
                    holder.ryc_same_section_b_accept.setBackgroundDrawable(DrawableUtil.createColorSelector(Color.WHITE, Color.WHITE));
                } else if (sectionBean.getState() == 1) {
                    holder.ryc_same_section_b_unaccept.setTextColor(cxt.getResources().getColor(R.color.white_txt1));
                    holder.ryc_same_section_b_accept.setTextColor(cxt.getResources().getColor(R.color.orange_1));
                    holder.ryc_same_section_b_unaccept.setBackgroundDrawable(DrawableUtil.createColorSelector(Color.WHITE, Color.WHITE));
                    holder.ryc_same_section_b_accept.setBackgroundDrawable(DrawableUtil.createColorSelector(Color.WHITE, Color.WHITE));
                } else {
                    holder.ryc_same_section_b_unaccept.setTextColor(cxt.getResources().getColor(R.color.gray_3));
                    holder.ryc_same_section_b_accept.setTextColor(cxt.getResources().getColor(R.color.gray_3));
                    holder.ryc_same_section_b_unaccept.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
                    holder.ryc_same_section_b_accept.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
                }
            }
        } else {
            // Both branches hide the author controls explicitly, so a reused holder does not keep
            // them visible from an earlier bind.
            holder.ryc_same_section_b_accept.setVisibility(View.GONE);
            holder.ryc_same_section_b_unaccept.setVisibility(View.GONE);
        }
    }

    public void setClickAuthorListener(OnClickAuthorListener clickAuthorListener) {
        this.clickAuthorListener = clickAuthorListener;
    }

    public void setOnClickItemChildListener(OnClickItemChildListener clickItemChildListener) {
        this.clickItemChildListener = clickItemChildListener;
    }

    /**
     * Every item uses the same layout whatever the view type.
     */
    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_same_section_b_item;
    }

    /**
     * Looks up each child view once when the holder is built; only the comment view's background
     * is set here, the rest are set on each bind.
     */
    class SameSectionBRycViewHolder extends RecyclerView.ViewHolder {
        ImageView ryc_same_section_b_avatar;
        TextView ryc_same_section_b_user, ryc_same_section_b_createtime, ryc_same_section_b_label,
                ryc_same_section_b_content, ryc_same_section_b_support,
                ryc_same_section_b_comment, ryc_same_section_b_accept, ryc_same_section_b_unaccept;

        SameSectionBRycViewHolder(View inflate) {
            super(inflate);
            ryc_same_section_b_avatar = inflate.findViewById(R.id.ryc_same_section_b_avatar);
            ryc_same_section_b_user = inflate.findViewById(R.id.ryc_same_section_b_user);
            ryc_same_section_b_createtime = inflate.findViewById(R.id.ryc_same_section_b_createtime);
            ryc_same_section_b_label = inflate.findViewById(R.id.ryc_same_section_b_label);
            ryc_same_section_b_content = inflate.findViewById(R.id.ryc_same_section_b_content);
            ryc_same_section_b_unaccept = inflate.findViewById(R.id.ryc_same_section_b_unaccept);
            ryc_same_section_b_accept = inflate.findViewById(R.id.ryc_same_section_b_accept);
            ryc_same_section_b_comment = inflate.findViewById(R.id.ryc_same_section_b_comment);
            ryc_same_section_b_support = inflate.findViewById(R.id.ryc_same_section_b_support);
            ryc_same_section_b_comment.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        }
    }

    /**
     * Receives author decisions with the section id and the data index, not the layout position.
     */
    public interface OnClickAuthorListener {
        void onAccept(String sectionId, int position);

        void onUnAccept(String sectionId, int position);
    }

    /**
     * Each callback receives the data index computed when the row was bound.
     */
    public interface OnClickItemChildListener {
        void onClickAvatar(int position);

        void onClickSupport(int position);

        void onClickComment(int position);
    }
}
