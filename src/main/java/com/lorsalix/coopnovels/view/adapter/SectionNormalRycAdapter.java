/*
 * Binds SectionBean items into section rows in one of two forms chosen by the constructor:
 * showType 0 shows the whole content at 18 sp, while showType 1 shows 14 sp text cut to three
 * lines plus a state badge and the article title. An optional reading mode paints the row and the
 * content with the colors, size and line spacing held by the setters. An edit mode swaps the
 * avatar and name for an edit icon and label. The holder constructor reads showType, showReadBg
 * and editStatus when each holder is built, while onBindViewHolder reads editStatus and the
 * reading settings on every bind.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

public class SectionNormalRycAdapter extends BaseRycAdapter<SectionNormalRycAdapter.NovelSectionRycViewHolder, SectionBean> {
    /**
     * 0 selects the full-text form; any other value gets the 14 sp form in the holder, but the
     * bind-time badge, title and truncation apply only to exactly 1.
     */
    private int showType = 0;
    private boolean showReadBg = false;
    private boolean editStatus = false;

    private OnClickItemIconListener onClickItemIconListener;
    private OnClickItemTitleListener onClickItemTitleListener;
    private OnClickItemRewardListener onClickItemRewardListener;
    //阅读颜色
    private int txtColor = -1, readBgColor = -1;
    /**
     * lineSpace is a line-height multiplier; txtSize is in pixels, and any value of 0 or less
     * falls back to 18 sp.
     */
    private float lineSpace = 1, txtSize = -1;

    public SectionNormalRycAdapter() {
        this.showType = 0;
    }

    public SectionNormalRycAdapter(int showType) {
        this.showType = showType;
    }

    public void setEditStatus(boolean editStatus) {
        this.editStatus = editStatus;
    }

    /* 是否显示阅读模式 */
    public boolean isShowReadBg() {
        return showReadBg;
    }

    public void setShowReadBg(boolean showReadBg) {
        this.showReadBg = showReadBg;
    }

    @Override
    public void onBindViewHolder(final NovelSectionRycViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final SectionBean sectionBean = datas.get(position);
        // In edit mode the avatar becomes an edit icon tinted with the theme color and the name
        // becomes a fixed label, so no image is loaded.
        if (editStatus) {
            holder.novel_section_avatar.setImageDrawable(DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_edit, cxt.getResources().getColor(R.color.theme_color)));
            holder.novel_section_user.setText(cxt.getString(R.string.edit));
        } else {
            Glide.with(cxt).load(sectionBean.getHeader()).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))})
                    .placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round)
                    .into(holder.novel_section_avatar);
            holder.novel_section_user.setText(sectionBean.getAuthorname());
        }
        // Shows only the text before the first space of the creation time; a value with no space
        // is shown whole.
        holder.novel_section_createtime.setText(sectionBean.getCreatetime().split(" ")[0]);
        // index is zero-based and is shown plus one, e.g. index 0 is displayed as 1.
        holder.novel_section_label.setText(String.format(CoopApplication.getInstance().getString(R.string.novel_section_index_fmt), String.valueOf(sectionBean.getIndex() + 1)));
        holder.novel_section_content.setText(sectionBean.getContent());
        if (showType == 1) {
            // Waits 50 ms so the content has been laid out, then cuts text longer than three lines
            // at the end of the third line minus three characters and appends "...". For example,
            // a third line ending at 90 keeps characters 0 to 86.
            new CountDownTimer(50, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (holder.novel_section_content.getLineCount() > 3) {
                        int endIndex = holder.novel_section_content.getLayout().getLineEnd(2) - 3;
                        String txt = holder.novel_section_content.getText().subSequence(0, endIndex) + "...";
                        holder.novel_section_content.setText(txt);
                    }
                }
            }.start();
            // The badge text and background color both come from resource ids supplied by the
            // bean.
            holder.novel_section_state.setText(sectionBean.getStateResId());
            holder.novel_section_state.setBackgroundColor(cxt.getResources().getColor(sectionBean.getStateBgColor()));
            holder.novel_section_state.setVisibility(View.VISIBLE);
            holder.novel_section_label_title.setText(sectionBean.getArticletitle());
        }
        holder.novel_section_label2.setText(AppUtils.formatCountPair(cxt, sectionBean.getLikecount(), sectionBean.getCommentcount()));
        ((View) holder.novel_section_user.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The data index is computed at tap time from the current layout position minus
                // the wrapper's headers, e.g. position 4 with 1 header gives 3; the listener sits
                // on the name's parent, so the whole author area responds.
                if (onClickItemIconListener != null)
                    if (headerAndFooterWrapper == null)
                        onClickItemIconListener.onClickIcon(holder.getLayoutPosition());
                    else
                        onClickItemIconListener.onClickIcon(holder.getLayoutPosition() - headerAndFooterWrapper.getHeadersCount());
            }
        });
        ((View) holder.novel_section_label_title.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same conversion, for taps anywhere in the title's parent view.
                if (onClickItemTitleListener != null)
                    if (headerAndFooterWrapper == null)
                        onClickItemTitleListener.onClickTitle(holder.getLayoutPosition());
                    else
                        onClickItemTitleListener.onClickTitle(holder.getLayoutPosition() - headerAndFooterWrapper.getHeadersCount());
            }
        });
        // Reading-mode settings are applied on every bind, so changes made through the setters
        // show once rows are rebound.
        if (isShowReadBg()) {
            //阅读模式
            if (readBgColor == -1) {
                holder.itemView.setBackgroundColor(cxt.getResources().getColor(R.color.read_bg));
            } else holder.itemView.setBackgroundColor(readBgColor);
            if (txtColor == -1) {
                holder.novel_section_content.setTextColor(cxt.getResources().getColor(R.color.gray_3));
            } else holder.novel_section_content.setTextColor(txtColor);
            if (txtSize > 0) {
                // COMPLEX_UNIT_PX makes txtSize a raw pixel size, while the fallback of 18 uses
                // the default sp unit.
                holder.novel_section_content.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            } else {
                holder.novel_section_content.setTextSize(18);
            }
            // Adds no extra spacing and scales line height by lineSpace, e.g. 1.5 gives one and a
            // half times the normal height.
            holder.novel_section_content.setLineSpacing(0, lineSpace);
        }

        holder.novel_section_reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reward taps are dropped when no listener is set; otherwise the index is computed
                // at tap time, as for the other areas.
                if (onClickItemRewardListener != null) {
                    if (headerAndFooterWrapper == null)
                        onClickItemRewardListener.onClickReward(holder.getLayoutPosition());
                    else
                        onClickItemRewardListener.onClickReward(holder.getLayoutPosition() - headerAndFooterWrapper.getHeadersCount());
                }
            }
        });
    }

    public void setOnClickItemIconListener(OnClickItemIconListener onClickItemIconListener) {
        this.onClickItemIconListener = onClickItemIconListener;
    }

    public void setOnClickItemTitleListener(OnClickItemTitleListener onClickItemTitleListener) {
        this.onClickItemTitleListener = onClickItemTitleListener;
    }

    /**
     * Registers the listener used for reward taps.
     */
    public void setOnClickRewardTitleListener(OnClickItemRewardListener onClickItemRewardListener) {
        this.onClickItemRewardListener = onClickItemRewardListener;
    }

    public int getTxtColor() {
        return txtColor;
    }

    public int getReadBgColor() {
        return readBgColor;
    }

    /* 阅读颜色改变 */
    public void setTxtColor(int txtColor, int readBgColor) {
        // Both colors are replaced together; pass -1 for either one to return it to its resource
        // default.
        this.txtColor = txtColor;
        this.readBgColor = readBgColor;
    }

    public float getTxtSize() {
        return txtSize;
    }

    /**
     * Values of 0 or less make bind fall back to 18 sp.
     */
    public void setTxtSize(float txtSize) {
        this.txtSize = txtSize;
    }

    /* 获取小说正文内容的行间距 */
    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.layout_novel_section;
    }

    /**
     * Inner, not static, so it can read the adapter's cxt and mode flags; these are read once per
     * holder, so changing showReadBg or editStatus later does not reconfigure holders already
     * built.
     */
    class NovelSectionRycViewHolder extends RecyclerView.ViewHolder {
        ImageView novel_section_avatar;
        TextView novel_section_user, novel_section_label, novel_section_content,
                novel_section_createtime, novel_section_label2, novel_section_label_title,
                novel_section_state, novel_section_reward;
        LinearLayout novel_section_line;

        public NovelSectionRycViewHolder(View inflate) {
            super(inflate);
            novel_section_avatar = inflate.findViewById(R.id.novel_section_avatar);
            novel_section_user = inflate.findViewById(R.id.novel_section_user);
            novel_section_createtime = inflate.findViewById(R.id.novel_section_createtime);
            novel_section_label = inflate.findViewById(R.id.novel_section_label);
            novel_section_content = inflate.findViewById(R.id.novel_section_content);
            novel_section_label2 = inflate.findViewById(R.id.novel_section_label2);
            novel_section_label2.setVisibility(View.VISIBLE);
            novel_section_label_title = inflate.findViewById(R.id.novel_section_label_title);
            novel_section_state = inflate.findViewById(R.id.novel_section_state);
            novel_section_reward = inflate.findViewById(R.id.novel_section_reward);
            novel_section_line = inflate.findViewById(R.id.novel_section_line);
            novel_section_line.setVisibility(View.VISIBLE);
            // The full-text form removes any line limit and ellipsis the layout may set, so the
            // whole content shows.
            if (showType == 0) {
                novel_section_content.setTextSize(18);
                novel_section_content.setMaxLines(Integer.MAX_VALUE);
                novel_section_content.setMinLines(0);
                novel_section_content.setEllipsize(null);
            } else {
                novel_section_content.setTextSize(14);
                novel_section_label_title.setVisibility(View.VISIBLE);
            }
            // Reading mode hides the divider, shows the title view with fixed text, and reveals
            // the reward area and its divider.
            if (isShowReadBg()) {
                novel_section_line.setVisibility(View.GONE);
                inflate.setBackgroundColor(cxt.getResources().getColor(R.color.read_bg));
                novel_section_label_title.setText(cxt.getResources().getString(R.string.section_detail_look));
                novel_section_label_title.setVisibility(View.VISIBLE);
                novel_section_label_title.setTextSize(14);
                novel_section_label_title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                ((View) novel_section_reward.getParent()).setVisibility(View.VISIBLE);
                inflate.findViewById(R.id.novel_section_reward_line).setVisibility(View.VISIBLE);
            }
            // Edit mode hides the title but keeps its space, since an INVISIBLE view still takes
            // part in layout.
            if (editStatus) {
                novel_section_label_title.setVisibility(View.INVISIBLE);
            }
        }

    }

    public interface OnClickItemIconListener {
        void onClickIcon(int position);
    }

    public interface OnClickItemTitleListener {
        void onClickTitle(int position);
    }

    public interface OnClickItemRewardListener {
        void onClickReward(int position);
    }
}
