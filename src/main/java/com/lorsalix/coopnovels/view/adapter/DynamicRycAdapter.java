/*
 * Binds activity-feed rows: avatar, author name, time, an action line, title, work-type tags, a
 * trimmed content preview and three action bars. A row describes either a whole work (empty
 * section id) or one section of a work. That choice drives the action text, the title suffix and
 * the bar colours. Type tags come from comma-separated indices looked up in the application's
 * novel type list, which the constructor reads once. For each row, one click handler holds the
 * bean and position and routes taps on the avatar's parent and on the three bars to the
 * OnItemChildClickListener.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.DynamicBean;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

import java.util.ArrayList;
import java.util.List;

public class DynamicRycAdapter extends BaseRycAdapter<DynamicRycAdapter.DynamicRycViewHolder, DynamicBean> {


    private List<String> novelTypeArray;
    private OnItemChildClickListener itemChildClickListener;

    public DynamicRycAdapter(){
        super();
        // Type names are read once here; tag values in beans are positions in this list.
        novelTypeArray = CoopApplication.getInstance().getNovelTypes();
    }

    @Override
    public void onBindViewHolder(final DynamicRycViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final DynamicBean dynamicBean = datas.get(position);
        // The avatar is loaded through Glide with a border transformation, showing the launcher
        // icon while it loads.
        com.bumptech.glide.Glide.with(cxt).load(dynamicBean.getHeader()).placeholder(R.mipmap.ic_launcher_round).transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))}).into(holder.dynamic_ryc_avatar);
        holder.dynamic_ryc_nickname.setText(dynamicBean.getAuthorname());
        holder.dynamic_ryc_time.setText(AppUtils.formatDateTimeMinutes(cxt, AppUtils.parseDateTime(dynamicBean.getCreatetime())));
        // An empty section id marks a whole-work entry: the action line names its write type and
        // the title is shown unchanged.
        if (TextUtils.isEmpty(dynamicBean.getSectionid())) {
            String pubNet = String.format(cxt.getResources().getString(R.string.dynamic_pub), cxt.getResources().getString(dynamicBean.getWriteTypeResId()));
            holder.dynamic_ryc_action.setText(pubNet);
            holder.dynamic_ryc_title.setText(dynamicBean.getTitle());
        } else {
            holder.dynamic_ryc_action.setText(cxt.getResources().getString(R.string.dynamic_con));
            // Sections display index + 1, so index 0 becomes 1 in the formatted number.
            String number = String.format(cxt.getResources().getString(R.string.novel_section_index_fmt), String.valueOf(dynamicBean.getSectionindex()+1));
            String numberStr = "["+number+"]";
            holder.dynamic_ryc_title.setText(dynamicBean.getTitle() + numberStr);
            // The bracketed number is shrunk to 12sp by a span from the end of the title to the
            // end of the text, e.g. a 4-character title gets the span from offset 4 onward.
            SpannableString s = new SpannableString(holder.dynamic_ryc_title.getText());
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(AppUtils.spToPx(cxt, 12.0F));
            s.setSpan(absoluteSizeSpan, dynamicBean.getTitle().length(), holder.dynamic_ryc_title.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.dynamic_ryc_title.setText(s);
        }

        holder.dynamic_ryc_shape.setText(cxt.getResources().getString(dynamicBean.getWriteTypeSimpleResId()));

        // Recycled rows still hold the previous item's tag views, so they are cleared before new
        // ones are added.
        holder.dynamic_ryc_container.removeAllViews();
        List<TextView> typeViews = selectTypeViews(dynamicBean.getArticletags());
        for (TextView textView:typeViews){
            holder.dynamic_ryc_container.addView(textView);
        }
        holder.dynamic_ryc_content.setText(dynamicBean.getContent());

        // The trim runs 50 ms after the text is set, because getLineCount and getLayout give
        // results only once the TextView has been laid out.
        new CountDownTimer(50, 50) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (holder.dynamic_ryc_content.getLineCount() > 3) {
                    int len = holder.dynamic_ryc_content.getLayout().getLineEnd(3 - 1);
                    CharSequence charSequence = holder.dynamic_ryc_content.getText().subSequence(0, len - 3);
                    String newContent = charSequence + "...";
                    holder.dynamic_ryc_content.setText(newContent);
                }
            }
        }.start();

        // Only whole-work entries with a non-empty cover value are loaded into the image view
        // here.
        if (TextUtils.isEmpty(dynamicBean.getSectionid()) && !TextUtils.isEmpty(dynamicBean.getCover())) {
            holder.dynamic_ryc_cover.setVisibility(View.VISIBLE);
            com.bumptech.glide.Glide.with(cxt).load(dynamicBean.getCover()).placeholder(R.mipmap.ic_launcher_round).into(holder.dynamic_ryc_cover);
        } else {
            holder.dynamic_ryc_cover.setVisibility(View.GONE);
        }

        /*封面始终隐藏*/
        holder.dynamic_ryc_cover.setVisibility(View.GONE);

        int fontColor;
       // Unliked: a whole-work entry, or a section in state 3, gets the default background and
       // gray_3 text, while any other section gets a white background and gray_1 text. Liked
       // entries use orange_2 on white. The label word differs between works and sections.
       if (dynamicBean.getLiked()==0){//未点赞
            fontColor = cxt.getResources().getColor(R.color.gray_3);
            String likeStr = TextUtils.isEmpty(dynamicBean.getSectionid())? cxt.getResources().getString(R.string.novel_bottom_bar_like):cxt.getResources().getString(R.string.section_bar_top);
            if (TextUtils.isEmpty(dynamicBean.getSectionid()) || dynamicBean.getState()==3){
                holder.dynamic_ryc_bar1.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            }else{
                holder.dynamic_ryc_bar1.setBackgroundColor(Color.WHITE);
                fontColor = cxt.getResources().getColor(R.color.gray_1);
            }
            holder.dynamic_ryc_bar1.setText(AppUtils.formatWanCount(likeStr, dynamicBean.getLikecount()));
        } else {
            String likeStr = TextUtils.isEmpty(dynamicBean.getSectionid())? cxt.getResources().getString(R.string.novel_bottom_bar_liked):cxt.getResources().getString(R.string.section_bar_toped);
            fontColor = cxt.getResources().getColor(R.color.orange_2);
            holder.dynamic_ryc_bar1.setBackgroundColor(Color.WHITE);
            holder.dynamic_ryc_bar1.setText(AppUtils.formatWanCount(likeStr, dynamicBean.getLikecount()));
        }
        holder.dynamic_ryc_bar1.setTextColor(fontColor);
        holder.dynamic_ryc_bar2.setText(AppUtils.formatWanCount(cxt.getResources().getString(R.string.novel_bottom_bar_comment), dynamicBean.getCommentcount()));
        // The comment bar follows the same rule as the unliked like bar: sections not in state 3
        // get white and gray_1, and all other entries get the default background and gray_3.
        if (!TextUtils.isEmpty(dynamicBean.getSectionid())&&dynamicBean.getState()!=3){
            holder.dynamic_ryc_bar2.setTextColor(cxt.getResources().getColor(R.color.gray_1));
            holder.dynamic_ryc_bar2.setBackgroundColor(Color.WHITE);
        }else{
            holder.dynamic_ryc_bar2.setTextColor(cxt.getResources().getColor(R.color.gray_3));
            holder.dynamic_ryc_bar2.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        }
        holder.dynamic_ryc_bar3.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

        // A new listener for each bind captures this row's bean and position.
        OnClickListener onClickListener = new OnClickListener(dynamicBean, position);
        // The avatar's parent is the tap target for the avatar area and is handled by the -1 case
        // in onClick.
        View view = (View) holder.dynamic_ryc_avatar.getParent();
        view.setOnClickListener(onClickListener);
        holder.dynamic_ryc_bar1.setOnClickListener(onClickListener);
        holder.dynamic_ryc_bar2.setOnClickListener(onClickListener);
        holder.dynamic_ryc_bar3.setOnClickListener(onClickListener);


    }

    /*选择作品对应的类型*/
    private List<TextView> selectTypeViews(String types) {
        // Each non-empty comma-separated entry is parsed as an index into novelTypeArray. For
        // example, "2,,5" yields two tags, for types 2 and 5. A non-numeric entry throws
        // NumberFormatException, and an index past the list end throws IndexOutOfBoundsException.
        List<TextView> textViews = new ArrayList<>();
        // 5dp serves both as horizontal padding and as the top, right and bottom margin, so tags
        // start flush left and are spaced apart.
        int p = AppUtils.dpToPx(cxt, 5.0F);
        int margin = p;
        String[] typ = types.split(",");
        for(String t:typ){
            if (t.isEmpty())
                continue;
            String type = novelTypeArray.get(Integer.parseInt(t));
            TextView textViewType = new TextView(cxt);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp1.setMargins(0, margin, margin, margin);
            textViewType.setLayoutParams(lp1);
            textViewType.setPadding(p, 0, p, 0);
            textViewType.setBackgroundResource(R.drawable.radius_bg_gray_stroke);
            textViewType.setTextColor(cxt.getResources().getColor(R.color.novel_txt));
            textViewType.setText(type);
            textViewType.setTextSize(12);
            textViews.add(textViewType);
        }
        return textViews;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener itemChildClickListener) {
        this.itemChildClickListener = itemChildClickListener;
    }

    class OnClickListener implements View.OnClickListener {
        private DynamicBean dynamicBean;
        private int position;

        public OnClickListener(DynamicBean dynamicBean, int position) {
            this.dynamicBean = dynamicBean;
            this.position = position;

        }

        @Override
        public void onClick(View view) {
            // Taps are ignored until a child click listener has been set.
            if (itemChildClickListener==null)
                return;
            switch (view.getId()) {
                case R.id.dynamic_ryc_bar1:
                    itemChildClickListener.onLike(dynamicBean, position);
                    break;
                case R.id.dynamic_ryc_bar2:
                    itemChildClickListener.onComment(dynamicBean, position);
                    break;
                case R.id.dynamic_ryc_bar3:
                    itemChildClickListener.onShare(dynamicBean, position);
                    break;
                // -1 is View.NO_ID, the id a view reports when it has none; the avatar's parent is
                // the view sent here, so this case relies on it having no id.
                case -1:
                    itemChildClickListener.onIcon(dynamicBean, position);
                    break;
            }

        }
    }

    /**
     * Caches the row views by id once, so binding does no lookups.
     */
    class DynamicRycViewHolder extends RecyclerView.ViewHolder {
        ImageView dynamic_ryc_avatar;
        TextView dynamic_ryc_nickname;
        TextView dynamic_ryc_time;
        TextView dynamic_ryc_action;
        TextView dynamic_ryc_shape;
        TextView dynamic_ryc_title;
        LinearLayout dynamic_ryc_container;
        TextView dynamic_ryc_content;
        ImageView dynamic_ryc_cover;
        TextView dynamic_ryc_bar1;
        TextView dynamic_ryc_bar2;
        TextView dynamic_ryc_bar3;


        DynamicRycViewHolder(View itemView) {
            super(itemView);
            // The row and the avatar area get the default background once at creation, because it
            // does not depend on the item.
            itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            dynamic_ryc_avatar = (ImageView) itemView.findViewById(R.id.dynamic_ryc_avatar);
            dynamic_ryc_nickname = (TextView) itemView.findViewById(R.id.dynamic_ryc_nickname);
            dynamic_ryc_nickname = (TextView) itemView.findViewById(R.id.dynamic_ryc_nickname);
            dynamic_ryc_time = (TextView) itemView.findViewById(R.id.dynamic_ryc_time);
            dynamic_ryc_action = (TextView) itemView.findViewById(R.id.dynamic_ryc_action);
            dynamic_ryc_shape = (TextView) itemView.findViewById(R.id.dynamic_ryc_shape);
            dynamic_ryc_title = (TextView) itemView.findViewById(R.id.dynamic_ryc_title);
            dynamic_ryc_container = (LinearLayout) itemView.findViewById(R.id.dynamic_ryc_container);
            dynamic_ryc_content = (TextView) itemView.findViewById(R.id.dynamic_ryc_content);
            dynamic_ryc_cover = (ImageView) itemView.findViewById(R.id.dynamic_ryc_cover);
            dynamic_ryc_bar1 = (TextView) itemView.findViewById(R.id.dynamic_ryc_bar1);
            dynamic_ryc_bar2 = (TextView) itemView.findViewById(R.id.dynamic_ryc_bar2);
            dynamic_ryc_bar3 = (TextView) itemView.findViewById(R.id.dynamic_ryc_bar3);
            View view = (View) dynamic_ryc_avatar.getParent();
            view.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        }
    }


    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.rcy_dynamic_item;
    }

    /**
     * Each callback receives the bean and the adapter position captured when the row was bound.
     */
    public interface OnItemChildClickListener {
        void onIcon(DynamicBean dynamicBean, int position);

        void onLike(DynamicBean dynamicBean, int position);

        void onComment(DynamicBean dynamicBean, int position);

        void onShare(DynamicBean dynamicBean, int position);
    }


}
