/*
 * Binds a list of user rows for fan or follow lists: each row shows an avatar with a thin border,
 * the nickname, a formatted fan count, the motto and a follow button. onBindViewHolder fills the
 * row, then decides from showType and the logged-in user id whether the follow button is shown;
 * updateFollowState picks its look from the follow flag. Taps on the button's container are passed
 * to an optional OnClickFollowBtnListener together with the row's current position and bean. The
 * hosting context must be a BaseAct, because binding reads the login user id from it.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.FansFollowBean;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.activity.BaseAct;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

/**
 * 在粉丝或关注列表中使用
 */
public class FansFollowRycAdapter extends BaseRycAdapter<FansFollowRycAdapter.FansFollowRycViewHolder, FansFollowBean> {

    //标识是否是粉丝或者关注界面
    private int showType = 0;

    /**
     * Optional; while it is null, taps on the follow button do nothing.
     */
    private OnClickFollowBtnListener clickFollowBtnListener;


    public FansFollowRycAdapter() {
    }

    /**
     * showType decides whether the logged-in user's own row can hide its follow button: a negative
     * value always shows the button, and 0 (the no-argument default) or any positive value hides
     * it on that row.
     */
    public FansFollowRycAdapter(int showType) {
        this.showType = showType;
    }

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_fans_follow_item;
    }

    @Override
    public void onBindViewHolder(FansFollowRycViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final FansFollowBean fansFollowBean = datas.get(position);

        // The border transformation is applied before the image reaches the avatar view, and the
        // round launcher icon shows while loading or when no header is set.
        Glide.with(cxt).load(fansFollowBean.getHeader())
                .transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))})
                .placeholder(R.mipmap.ic_launcher_round)
                .into(holder.ryc_fans_follow_item_avatar);

        holder.ryc_fans_follow_item_name.setText(fansFollowBean.getNickname());

        // The count goes through AppUtils.formatWanValue before it is put into the localized
        // format string.
        holder.ryc_fans_follow_item_fans.setText(String.format(cxt.getString(R.string.fans_follow_fans_fmt), AppUtils.formatWanValue(fansFollowBean.getFanscount())));

        // A null motto is set to empty text so that a recycled row does not keep the previous
        // user's motto.
        if (fansFollowBean.getMotto() != null) {
            holder.ryc_fans_follow_item_tag.setText(fansFollowBean.getMotto());
        } else {
            holder.ryc_fans_follow_item_tag.setText("");
        }


        ((View) holder.ryc_fans_follow_item_follow.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row was bound, so it
                // stays correct after items above are inserted or removed.
                if (clickFollowBtnListener != null) {
                    clickFollowBtnListener.onClick(holder.getLayoutPosition(), fansFollowBean);
                }
            }
        });

        // The cast throws ClassCastException if the adapter's context is not a BaseAct; a null id
        // means nobody is logged in.
        String userId = ((BaseAct) cxt).getLoginUserId();
        // The button is hidden only when all three hold: showType is 0 or more, a user is logged
        // in, and this row's userid equals that user's id. Example: with showType 0 and a
        // logged-in id equal to the row's userid, the container is GONE; with showType -1 it is
        // always visible.
        if (showType < 0 || userId == null || !userId.equals(fansFollowBean.getUserid())) {//不是粉丝或者关注界面或者不是登录用户时，就更新关注按钮状态
            ((View) holder.ryc_fans_follow_item_follow.getParent()).setVisibility(View.VISIBLE);
            updateFollowState(holder.ryc_fans_follow_item_follow, fansFollowBean.getFollow());
        } else {//在粉丝或关注界面同时是登录用户，隐藏关注按钮
            ((View) holder.ryc_fans_follow_item_follow.getParent()).setVisibility(View.GONE);
        }

    }

    /**
     * 更改关注或取消关注按钮的状态
     *
     * @param btnTextView
     * @param follow      0表示没关注，1表示关注了
     */
    private void updateFollowState(TextView btnTextView, int follow) {
        // Only 0 counts as not followed; any other value, not just 1, gets the gray followed
        // style.
        if (follow == 0) {
            int color = cxt.getResources().getColor(R.color.orange_1);
            Drawable drawable = DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_add, color);
            // setCompoundDrawables draws only within the drawable's bounds, so the icon is given
            // an explicit 16dp square; without setBounds it would not appear.
            drawable.setBounds(0, 0, AppUtils.dpToPx(cxt, 16), AppUtils.dpToPx(cxt, 16));
            btnTextView.setCompoundDrawables(drawable, null, null, null);

            btnTextView.setTextColor(color);
            btnTextView.setText(cxt.getResources().getString(R.string.fans_follow_follow));
            btnTextView.setBackgroundResource(R.drawable.radius_bg_orange_stroke);
        } else {
            // Same steps as the not-followed case with gray colour, tick icon, followed text and
            // gray outline, so both states always set the icon, text colour, text and background.
            int color = cxt.getResources().getColor(R.color.gray_1);
            Drawable drawable = DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_tick, color);
            drawable.setBounds(0, 0, AppUtils.dpToPx(cxt, 16), AppUtils.dpToPx(cxt, 16));
            btnTextView.setCompoundDrawables(drawable, null, null, null);

            btnTextView.setTextColor(color);
            btnTextView.setText(cxt.getResources().getString(R.string.fans_follow_followed));
            btnTextView.setBackgroundResource(R.drawable.radius_bg_gray_stroke);
        }
    }


    /**
     * 点击关注或取消关注回调
     */
    public interface OnClickFollowBtnListener {
        /**
         * position is the layout position at tap time and fansFollowBean is the bean bound to that
         * row.
         */
        void onClick(int position, FansFollowBean fansFollowBean);
    }

    /**
     * Replaces any earlier listener; passing null turns click handling off.
     */
    public void setOnClickFollowBtnListenr(OnClickFollowBtnListener clickFollowBtnListener) {
        this.clickFollowBtnListener = clickFollowBtnListener;
    }

    /**
     * Finds its child views once per inflated row so binding does not look them up again.
     */
    class FansFollowRycViewHolder extends RecyclerView.ViewHolder {

        ImageView ryc_fans_follow_item_avatar;
        TextView ryc_fans_follow_item_name;
        TextView ryc_fans_follow_item_fans;
        TextView ryc_fans_follow_item_follow;
        TextView ryc_fans_follow_item_tag;

        FansFollowRycViewHolder(View itemView) {
            super(itemView);
            // Forces the row to full width and content height, whatever layout params the inflated
            // view had.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

            ryc_fans_follow_item_avatar = (ImageView) itemView.findViewById(R.id.ryc_fans_follow_item_avatar);
            ryc_fans_follow_item_name = (TextView) itemView.findViewById(R.id.ryc_fans_follow_item_name);
            ryc_fans_follow_item_fans = (TextView) itemView.findViewById(R.id.ryc_fans_follow_item_fans);
            ryc_fans_follow_item_follow = (TextView) itemView.findViewById(R.id.ryc_fans_follow_item_follow);
            ryc_fans_follow_item_tag = (TextView) itemView.findViewById(R.id.ryc_fans_follow_item_tag);

            // The follow button's parent gets a pressed-state selector in this colour with a
            // transparent normal state, so the whole container shows touch feedback.
            int color = CoopApplication.getInstance().getResources().getColor(R.color.white_line2);
            ((View) ryc_fans_follow_item_follow.getParent()).setBackgroundDrawable(DrawableUtil.createColorSelector(color, Color.TRANSPARENT));
        }
    }
}
