/*
 * Binds a feed of ArticleBean rows in three layouts: plain article rows, highlighted rows with a
 * blurred cover backdrop, and ad rows. getItemViewType picks the layout from the bean and the
 * viewShowType setting, and getLayoutResId maps that choice to a layout resource. The view holder
 * looks up whichever widgets the inflated layout has. onBindViewHolder fills article rows from the
 * bean and hands ad rows to addAd, which shows the ad through VelroNor and reports each ad event
 * to AnalyticsHelper. editStatus is read both when a holder is created and on every bind.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.util2.AppConstants;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.activity.GuideAct;
import com.lorsalix.coopnovels.view.customView.FlowLayout;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.lorsalix.coopnovels.view.uiUtil.transform.BlurTransformation;
import com.lorsalix.coopnovels.view.uiUtil.transform.RoundedCornersTransformation;
import com.velronor.core.AdShowListener;
import com.velronor.core.VelroNor;
import com.velronor.widget.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NovelNormalRycAdapter extends BaseRycAdapter<NovelNormalRycAdapter.NovelNormalRycViewHolder, ArticleBean> {

    private static final String TAG = "NovelNormalRycAdapter";
    /**
     * When true, rows show an edit icon and label in place of the author's avatar and name. The
     * holder constructor sets that look, and onBindViewHolder then skips loading the avatar and
     * name.
     */
    private boolean editStatus = false;
    /**
     * 0 gives every article row the same layout; any other value turns every tenth position into
     * the highlighted layout (see getItemViewType).
     */
    private int viewShowType = 0;
    /**
     * View type codes returned by getItemViewType and mapped to layouts in getLayoutResId.
     */
    private final int VIEW_TYPE_NORMAL = 1000;
    private final int VIEW_TYPE_OTHER = 1001;
    private final int VIEW_TYPE_ADVIEW = 1002;

    /**
     * Tag names indexed by the numeric ids in ArticleBean.getArticletags, taken from the
     * application in the constructor.
     */
    private List<String> novelTypeArray;

    public NovelNormalRycAdapter() {
        viewShowType = 0;
        novelTypeArray = CoopApplication.getInstance().getNovelTypes();
    }

    /**
     * Read by getItemViewType, so it only changes rows bound after the call.
     */
    public void setViewShowType(int viewShowType) {
        this.viewShowType = viewShowType;
    }

    public void setEditStatus(boolean editStatus) {
        this.editStatus = editStatus;
    }

    @Override
    public void onBindViewHolder(final NovelNormalRycViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final ArticleBean articleBean = datas.get(position);

        // A bean carrying both an ad id and an ad context is an ad row. It is shown only once
        // GuideAct reports the SDK ready, and the article fields below are never bound for it.
        if (null != articleBean.getAdid() && null != articleBean.getAdctx()) {
            if (GuideAct.velroNorReady) {
                addAd(holder, articleBean);
            }
            return;
        }

        int viewType = getItemViewType(position);
        // In edit mode the avatar and name slots keep the edit icon and label set by the holder
        // constructor.
        if (!editStatus) {
            // The avatar is loaded without disk caching and with a thin border, and falls back to
            // the launcher icon while loading or on error.
            Glide.with(cxt).load(articleBean.getHeader()).diskCacheStrategy(DiskCacheStrategy.NONE).transform(new BitmapTransformation[]{new BorderTransformation(cxt, 1, Color.parseColor("#10000000"))}).placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round).into(holder.novel_normal_ryc_avatar);
            holder.novel_normal_ryc_user.setText(articleBean.getAuthorname());
        }
        holder.novel_normal_ryc_time.setText(AppUtils.formatDateTimeMinutes(cxt, AppUtils.parseDateTime(articleBean.getCreatetime())));

        holder.novel_normal_ryc_label.setText(articleBean.getStateTxtResId());

        holder.novel_normal_ryc_title.setText(articleBean.getTitle());

        holder.novel_normal_ryc_content.setText(articleBean.getForeword());
        // Waits 50 ms before truncating so the TextView has laid out the new text, since
        // getLineCount and getLayout only reflect it after layout. onTick is empty because only
        // the finish is used.
        new CountDownTimer(50, 50) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Keeps three lines by cutting the text three characters before the end of the
                // third line and appending "...". Example: if the third line ends at offset 120,
                // the text becomes characters 0 to 116 plus "...".
                int p = 3;
                if (holder.novel_normal_ryc_content.getLineCount() > p) {
                    int activityAEnd = holder.novel_normal_ryc_content.getLayout().getLineEnd(p - 1);
                    CharSequence activityAText = holder.novel_normal_ryc_content.getText()
                            .subSequence(0, activityAEnd - 3) + "...";
                    holder.novel_normal_ryc_content.setText(activityAText);
                }
            }
        }.start();

        holder.novel_normal_ryc_shape.setText(articleBean.getWriteTypeSimpleResId());
        String cover = articleBean.getCover();
        // Reset to visible on every bind because a recycled holder may have been hidden by an
        // earlier bean that had no cover.
        holder.novel_normal_ryc_cover.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(cover)) {
            // The cover is center-cropped and then rounded with radius 5, with a gradient
            // placeholder while it loads.
            Glide.with(cxt).load(cover)
                    .placeholder(R.drawable.gradient_item)
                    .bitmapTransform(new Transformation[]{new CenterCrop(cxt), new RoundedCornersTransformation(cxt, 5)})
                    .into(holder.novel_normal_ryc_cover);
        } else {
            holder.novel_normal_ryc_cover.setVisibility(View.GONE);
        }
        int read_count = articleBean.getViews();
        int like_count = articleBean.getLikecount();
        int comment_count = articleBean.getCommentcount();

        // Icons are tinted gray on normal rows. On highlighted rows the tint is -1, which as an
        // ARGB int is opaque white.
        int color = cxt.getResources().getColor(R.color.gray_1);
        if (viewType == VIEW_TYPE_OTHER) {
            color = -1;
        }

        Drawable drawable = DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_read, color);
        // setCompoundDrawables uses the drawable's own bounds, so each icon is sized to a 16 dp
        // square before it is attached.
        int dp16 = AppUtils.dpToPx(cxt, 16);
        drawable.setBounds(0, 0, dp16, dp16);
        holder.novel_normal_ryc_info.setCompoundDrawables(drawable, null, null, null);
        drawable = DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_praise, color);
        drawable.setBounds(0, 0, dp16, dp16);
        holder.novel_normal_ryc_info1.setCompoundDrawables(drawable, null, null, null);
        drawable = DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_comment, color);
        drawable.setBounds(0, 0, dp16, dp16);
        holder.novel_normal_ryc_info2.setCompoundDrawables(drawable, null, null, null);

        // The read, like and comment counts go through AppUtils.formatWanValue for display.
        holder.novel_normal_ryc_info.setText(AppUtils.formatWanValue(read_count));
        holder.novel_normal_ryc_info1.setText(AppUtils.formatWanValue(like_count));
        holder.novel_normal_ryc_info2.setText(AppUtils.formatWanValue(comment_count));

        holder.novel_normal_ryc_label.setBackgroundColor(cxt.getResources().getColor(articleBean.getStateBgResId()));
        // Cleared first because the FlowLayout belongs to a recycled holder and would otherwise
        // keep the previous bean's tags.
        holder.novel_normal_ryc_container.removeAllViews();

        List<TextView> textViews = selectTypeViews(articleBean.getArticletags(), position);

        for (TextView tv : textViews) {
            holder.novel_normal_ryc_container.addView(tv);
        }

        // The click target is the avatar's parent view. Only rows bound while a listener is set
        // get a click handler.
        if (null != onItemIconListener) {
            ((View) holder.novel_normal_ryc_avatar.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemIconListener.onItemIconClick(articleBean);
                }
            });
        }

        // Highlighted rows get a backdrop: the cover blurred with radius 80, or, when there is no
        // cover, a default image chosen by position parity (even positions use dftbgm1, odd ones
        // dftbgm2).
        if (viewType == VIEW_TYPE_OTHER) {
            if (!TextUtils.isEmpty(articleBean.getCover())) {
                Glide.with(cxt)
                        .load(articleBean.getCover())
                        .bitmapTransform(new Transformation[]{new CenterCrop(cxt), new BlurTransformation(cxt, 80)})
                        .into(holder.novel_normal_ryc_cover_bg);
            } else {
                Glide.with(cxt)
                        .load(Integer.valueOf(position % 2 == 0 ? R.mipmap.dftbgm1 : R.mipmap.dftbgm2))
                        .bitmapTransform(new Transformation[]{new CenterCrop(cxt), new BlurTransformation(cxt, 80)})
                        .into(holder.novel_normal_ryc_cover_bg);
            }
        }
    }

    /**
     * Turns a comma-separated list of tag ids into styled tag views. Each non-empty piece is
     * parsed as an int and used as an index into novelTypeArray, so "3,7" gives two tags named by
     * entries 3 and 7. Empty pieces, as in "3,,7", are skipped. A non-numeric piece throws
     * NumberFormatException, and an index past the end of the list throws
     * IndexOutOfBoundsException.
     */
    private List<TextView> selectTypeViews(String ids, int position) {
        List<TextView> textViews = new ArrayList<>();
        String[] array = ids.split(",");
        for (String id : array) {
            if (!id.isEmpty()) {
                String typeName = novelTypeArray.get(Integer.parseInt(id));
                TextView textView = new TextView(cxt);
                int dp5 = AppUtils.dpToPx(cxt, 5);
                // -2 is WRAP_CONTENT for width and height. The margins are 5 dp on the top, right
                // and bottom and none on the left.
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(-2, -2);
                params.setMargins(0, dp5, dp5, dp5);
                textView.setLayoutParams(params);
                textView.setPadding(dp5, 0, dp5, 0);
                // Tags on highlighted rows get white text and a white outline; other rows get a
                // gray outline and gray text.
                if (getItemViewType(position) == VIEW_TYPE_OTHER) {
                    textView.setBackgroundResource(R.drawable.radius_bg_white_stroke);
                    textView.setTextColor(cxt.getResources().getColor(R.color.white));
                } else {
                    textView.setBackgroundResource(R.drawable.radius_bg_gray_stroke);
                    textView.setTextColor(Color.parseColor("#8F8F8F"));
                }
                textView.setText(typeName);
                // setTextSize(float) takes scaled pixels, so this is 12 sp.
                textView.setTextSize(12);
                textViews.add(textView);
            }
        }
        return textViews;
    }

    /**
     * Optional. It is read at bind time to decide whether the avatar area gets a click handler.
     */
    private NovelNormalRycAdapter.OnItemIconListener onItemIconListener;

    public void setOnItemIconListener(NovelNormalRycAdapter.OnItemIconListener onItemIconListener) {
        this.onItemIconListener = onItemIconListener;
    }

    public interface OnItemIconListener {
        void onItemIconClick(ArticleBean articleBean);
    }

    /**
     * A bean with a null article id is an ad row. Otherwise every row is normal when viewShowType
     * is 0, and with any other value positions divisible by 10 are highlighted. Example: with
     * viewShowType 1, positions 0, 10 and 20 use VIEW_TYPE_OTHER and position 11 uses
     * VIEW_TYPE_NORMAL.
     */
    @Override
    public int getItemViewType(int position) {
        if (null == datas.get(position).getArticleid()) {
            return VIEW_TYPE_ADVIEW;
        } else {
            if (viewShowType == 0) {
                return VIEW_TYPE_NORMAL;
            } else if (position % 10 == 0) {
                return VIEW_TYPE_OTHER;
            } else {
                return VIEW_TYPE_NORMAL;
            }
        }
    }

    /**
     * Shows the ad described by the bean's ad id and context in the holder's AdView. Every event
     * is logged with a shared map tagged with the feed ad id. showAd's return value is logged at
     * once as Show.OK or Show.Fail, while the listener's callbacks arrive later.
     */
    private void addAd(NovelNormalRycViewHolder holder, final ArticleBean articleBean) {
        final AdView adView = holder.novel_normal_ryc_adview;
        if (null == adView) {
            UIWidgetUtil.showToast(cxt, "adview is null");
            return;
        }
        final Map map = new HashMap();
        map.put("ADID", AppConstants.FEED_AD_ID);
        // Start time for the show-latency buckets in onAdShow.
        final long startTimeShow = System.currentTimeMillis();
        if (VelroNor.showAd(adView, articleBean.getAdid(), articleBean.getAdctx(), new AdShowListener() {
            @Override
            public void onAdShow(AdView view, String s, String s1) {
                AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.OnShow", map);
                // Buckets the time from the showAd call to the show callback. Example: 1,200 ms
                // fails the 500 and 1000 checks and is logged as Duration_2000, while 3,000 ms or
                // more goes to Duration_3000+.
                long showDuration = System.currentTimeMillis() - startTimeShow;
                if (showDuration < 500) {
                    AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.ShowAd.Duration_500", map);
                } else if (showDuration < 1000) {
                    AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.ShowAd.Duration_1000", map);
                } else if (showDuration < 2000) {
                    AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.ShowAd.Duration_2000", map);
                } else if (showDuration < 3000) {
                    AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.ShowAd.Duration_3000", map);
                } else {
                    AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.ShowAd.Duration_3000+", map);
                }
            }

            @Override
            public void onAdClick(AdView view, String s, String s1) {
                AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.OnClick", map);
            }

            @Override
            public void onAdAction(AdView view, String s, String s1) {
                AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.OnAction", map);
            }

            @Override
            public void onAdClose(AdView view, String s, String s1) {
                // Hides the ad view when the ad is closed.
                adView.setVisibility(View.GONE);
                AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.OnClose", map);
            }

            @Override
            public void onAdShowError(AdView view, String s, String s1, int errCode, String errMsg) {
                // The error fields are added to the shared map, so events this listener logs
                // afterwards carry them too.
                map.put("ErrCode", String.valueOf(errCode));
                map.put("ErrMsg", errMsg);
                AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.OnAdShowError", map);
            }
        })) {
            AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.Show.OK", map);
        } else {
            AnalyticsHelper.onEventWithMap(cxt, "VelroNor.SDK.Show.Fail", map);
        }
    }

    /**
     * Normal rows use item1 and ad rows item3. Highlighted rows, and any other code, use item2.
     */
    @Override
    public int getLayoutResId(int viewType) {
        if (viewType == VIEW_TYPE_NORMAL) {
            return R.layout.ryc_novel_normal_item1;
        } else if (viewType == VIEW_TYPE_ADVIEW) {
            return R.layout.ryc_novel_normal_item3;
        } else {
            return R.layout.ryc_novel_normal_item2;
        }
    }

    /**
     * Holds the widgets of all three layouts; a field stays null when the inflated layout lacks
     * its id.
     */
    class NovelNormalRycViewHolder extends RecyclerView.ViewHolder {
        ImageView novel_normal_ryc_avatar;
        ImageView novel_normal_ryc_cover;
        TextView novel_normal_ryc_content;
        TextView novel_normal_ryc_shape;
        TextView novel_normal_ryc_info;
        TextView novel_normal_ryc_info1;
        TextView novel_normal_ryc_info2;
        TextView novel_normal_ryc_time;
        TextView novel_normal_ryc_title;
        TextView novel_normal_ryc_user;
        TextView novel_normal_ryc_label;
        FlowLayout novel_normal_ryc_container;
        ImageView novel_normal_ryc_cover_bg;
        AdView novel_normal_ryc_adview;

        /**
         * On a layout without one of the ids below, findViewById gives null. The first call made
         * on such a view throws, and the empty catch ends this block, leaving its later fields
         * unset.
         */
        NovelNormalRycViewHolder(View v) {
            super(v);
            try {
                novel_normal_ryc_avatar = (ImageView) v.findViewById(R.id.novel_normal_ryc_avatar);
                novel_normal_ryc_cover = (ImageView) v.findViewById(R.id.novel_normal_ryc_cover);
                novel_normal_ryc_content = (TextView) v.findViewById(R.id.novel_normal_ryc_content);
                novel_normal_ryc_shape = (TextView) v.findViewById(R.id.novel_normal_ryc_shape);
                novel_normal_ryc_info = (TextView) v.findViewById(R.id.novel_normal_ryc_info);
                novel_normal_ryc_info1 = (TextView) v.findViewById(R.id.novel_normal_ryc_info1);
                novel_normal_ryc_info2 = (TextView) v.findViewById(R.id.novel_normal_ryc_info2);
                novel_normal_ryc_time = (TextView) v.findViewById(R.id.novel_normal_ryc_time);
                novel_normal_ryc_title = (TextView) v.findViewById(R.id.novel_normal_ryc_title);
                novel_normal_ryc_user = (TextView) v.findViewById(R.id.novel_normal_ryc_user);
                novel_normal_ryc_label = (TextView) v.findViewById(R.id.novel_normal_ryc_label);
                novel_normal_ryc_container = (FlowLayout) v.findViewById(R.id.novel_normal_ryc_container);
                // The time text is hidden for every row, although onBindViewHolder still sets it.
                novel_normal_ryc_time.setVisibility(View.GONE);

                // editStatus is read here once per holder, so changing it later does not restyle
                // holders that already exist.
                if (editStatus) {
                    novel_normal_ryc_avatar.setImageDrawable(DrawableUtil.createTintedDrawable(cxt, R.mipmap.ic_edit, cxt.getResources().getColor(R.color.theme_color)));
                    novel_normal_ryc_user.setText(cxt.getResources().getString(R.string.edit));
                } else {
                    novel_normal_ryc_avatar.setImageDrawable(null);
                    novel_normal_ryc_user.setText("");

                    novel_normal_ryc_avatar.setVisibility(View.VISIBLE);
                    novel_normal_ryc_user.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
            // Looked up in separate try blocks so these views are still found when the block above
            // stops early.
            try {
                novel_normal_ryc_cover_bg = (ImageView) v.findViewById(R.id.novel_normal_ryc_cover_bg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                novel_normal_ryc_adview = (AdView) v.findViewById(R.id.novel_normal_ryc_adview);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
