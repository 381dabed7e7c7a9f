/*
 * Shows a home-screen grid of either reading-history items or article items, never both, with an
 * optional footer view as the last cell. Setting one source clears and drops the other,
 * getItemCount counts whichever is set plus one for the footer, and getItemViewType marks the
 * footer as type 100 so onCreateViewHolder wraps it directly instead of inflating a cell. During
 * binding, history covers are looked up first in the hisCovers map by article id, then on the item
 * itself. When no cover is found, a default image is shown with the title laid out as vertical
 * text by getTextHtoV.
 */
package com.lorsalix.coopnovels.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.BaseBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

import java.util.HashMap;
import java.util.List;

/**
 * History data takes priority: while hisDatas is set, articleDatas is ignored for both counting
 * and binding.
 */
public class HomeHisCollectRycAdapter extends BaseRycAdapter<HomeHisCollectRycAdapter.HomeHisCollectViewHolder, BaseBean> {

    private List<HistoryItem> hisDatas;

    public View getFooterView() {
        return footerView;
    }

    /**
     * It does not call notifyDataSetChanged, so the item count changes only on the next refresh.
     * It should be set before holders are created, because each holder checks it in its
     * constructor.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    private View footerView;

    private List<ArticleBean> articleDatas;

    public HomeHisCollectRycAdapter() {
    }

    public List<HistoryItem> getHisDatas() {
        return hisDatas;
    }



    public List<ArticleBean> getArticleDatas() {
        return articleDatas;
    }

    /**
     * clear() empties the list object that was passed to setHisDatas, not a copy, before the
     * reference is dropped.
     */
    public void setArticleDatas(List<ArticleBean> articleDatas) {
        this.articleDatas = articleDatas;
        if (hisDatas != null) {
            hisDatas.clear();
            hisDatas = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Like setArticleDatas but the other way round: the article list passed in earlier is emptied
     * and dropped.
     */
    public void setHisDatas(List<HistoryItem> hisDatas) {
        this.hisDatas = hisDatas;
        if (articleDatas != null) {
            articleDatas.clear();
            articleDatas = null;
        }
        notifyDataSetChanged();
    }

    /**
     * Covers in this map are keyed by article id and take precedence over each history item's own
     * cover. Setting it also clears the article list, while hisDatas is left as is.
     */
    public void setHisCover(HashMap<String, String> hisCovers) {
        this.hisCovers = hisCovers;
        if (articleDatas != null) {
            articleDatas.clear();
            articleDatas = null;
        }
        notifyDataSetChanged();
    }

    public HashMap<String, String> getHisCover() {
        return hisCovers;
    }

    private HashMap<String, String> hisCovers;

    @Override
    public int getLayoutResId(int viewType) {
        return R.layout.ryc_home_his_collect;
    }

    @Override
    public int getItemCount() {

        // Example: 5 history items plus a footer gives 6; with neither list set and no footer the
        // count is 0.
        int size = (hisDatas == null ? (articleDatas == null ? 0 : articleDatas.size()) : hisDatas.size());
        if (footerView != null) size += 1;
        return size;
    }

    @Override
    public void onBindViewHolder(HomeHisCollectViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Type 100 is the footer; its holder has no child views to fill.
        if (getItemViewType(position) == 100) return;
        String title, icon = null;
        if (hisDatas != null) {
            HistoryItem item = hisDatas.get(position);
            title = item.getTitle();
            // Cover lookup order: map entry, then the item's own cover. An empty result or the
            // marker "-1" is treated as no cover.
            if (hisCovers != null) icon = hisCovers.get(item.getArticleid());
            if (TextUtils.isEmpty(icon)) icon = item.getHisCover();
            if (TextUtils.isEmpty(icon) || icon.equals("-1")) icon = null;
        } else if (articleDatas != null) {
            ArticleBean item = articleDatas.get(position);
            title = item.getTitle();
            icon = item.getCover();
        } else return;
        holder.ryc_home_his_collect_title.setText(title);

        // When there is no cover, the marker text is made INVISIBLE rather than GONE. Visibility
        // is set on every bind because rows are recycled between both branches.
        if (TextUtils.isEmpty(icon)) {
            holder.ryc_coll_his_item_def_marker.setVisibility(View.INVISIBLE);
            holder.ryc_home_his_collect_icon.setImageResource(R.mipmap.ic_def_cover);
            StringBuilder sb = new StringBuilder();
            String _title;
            // 每4个字符换行，最多显示11个字符
            for (int i = 0; i < title.length(); i++) {
                // A line break comes before every 4th character, so chunks hold 4 characters each.
                // Example: "ABCDEFGHIJKLM" becomes "ABCD\nEFGH\nIJK…", because at i == 11 the
                // ellipsis is added and the loop stops, leaving at most 11 title characters.
                if (i > 0 && i % 4 == 0) {
                    sb.append("\n");
                }
                if (i == 11) {
                    sb.append("…");
                    break;
                }
                sb.append(title.charAt(i));
            }
            // Spaces are removed after chunking, so a chunk that contained spaces ends up shorter
            // than 4 characters.
            _title = sb.toString().replaceAll(" ", "");
            holder.ryc_coll_his_item_def_marker.setText(getTextHtoV(_title));
        } else {
            holder.ryc_coll_his_item_def_marker.setVisibility(View.GONE);
            Glide.with(cxt).load(icon).placeholder(R.mipmap.ic_def_cover).into(holder.ryc_home_his_collect_icon);
        }
    }

    @Override
    public HomeHisCollectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer is used as the row view itself, so the same footer instance is returned for
        // type 100.
        if (viewType == 100) {
            return new HomeHisCollectViewHolder(footerView);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer takes the last position only when one is set; every other position falls back
        // to the base view type.
        if (position == getItemCount() - 1 && footerView != null) return 100;
        return super.getItemViewType(position);
    }

    // 将横排文字转为竖排
    private String getTextHtoV(String str) {
        // Each line of the input becomes a column. The output row i holds the i-th character of
        // every line from left to right, and shorter lines are padded with a fixed filler
        // character. Example: "ABCD\nEFGH" gives rows "A   E  ", "B   F  ", and so on, because a
        // space separates columns and every character below 128 gets two extra spaces to roughly
        // match the width of wide characters.
        String nStr = "";
        String[] arr = str.split("\n");
        int len = 0;
        char[][] chars = new char[arr.length][];
        for (int i = 0; i < arr.length; i++) {
            int l = arr[i].replaceAll(" ", "").length();
            if (l > len) len = l;
            chars[i] = arr[i].toCharArray();
        }
        char ch;
        for (int i = 0; i < len; i++) {
            for (int j = 0; j < arr.length; j++) {
                ch = i < chars[j].length ? chars[j][i] : (char) 12288;
                nStr += String.valueOf(ch);
                if (j < arr.length - 1) nStr += " ";
                if (ch < 128) nStr += "  ";
            }
            nStr += "\n";
        }
        return nStr;
    }

    class HomeHisCollectViewHolder extends RecyclerView.ViewHolder {

        TextView ryc_coll_his_item_def_marker;
        TextView ryc_home_his_collect_title;
        ImageView ryc_home_his_collect_icon;

        public HomeHisCollectViewHolder(View itemView) {
            super(itemView);
            // The footer holder skips the view lookups and background, so its three fields stay
            // null; binding returns early for it before they are used.
            if (footerView != null && itemView == footerView) return;
            itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
            ryc_coll_his_item_def_marker = (TextView) itemView.findViewById(R.id.ryc_coll_his_item_def_marker);
            ryc_home_his_collect_title = (TextView) itemView.findViewById(R.id.ryc_home_his_collect_title);
            ryc_home_his_collect_icon = (ImageView) itemView.findViewById(R.id.ryc_home_his_collect_icon);
        }
    }
}
