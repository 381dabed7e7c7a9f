/*
 * Lets the user pick novel types from the application's list, shown as toggleable tags in a
 * FlowLayout, and returns the choice to the caller. The starting selection and the limit come from
 * the launching intent. Each tap adds or removes a type and swaps its tag background. Leaving by
 * the back key or by the caption's back button goes through onBackPressed, which returns the
 * selection with RESULT_OK.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.customView.FlowLayout;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NovelTypeAct extends BaseAct {

    /**
     * Selected types in the order they were chosen; the first entry is the one dropped when a
     * fourth is added under the limit of 3.
     */
    private List<String> selectedTypes = new ArrayList<>();
    /**
     * Replaced in onCreate by the selectNovelTypeCount extra, which defaults to 3 when absent.
     */
    private int maxSelectCount = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_novel_type);
        Intent intent = getIntent();
        String[] types = intent.getStringArrayExtra("selectTypes");
        // The caller must pass a selectTypes array, and its values become the initial selection.
        Collections.addAll(selectedTypes, types);
        maxSelectCount = intent.getIntExtra("selectNovelTypeCount", 3);
        initCaption();
        loadTags();
    }

    private void loadTags() {
        final List<String> novelTypes = CoopApplication.getInstance().getNovelTypes();
        FlowLayout flowLayout = (FlowLayout) findViewById(R.id.novel_type_flow_layout);
        // One tag per type is added in list order, so child i of the flow layout belongs to
        // novelTypes.get(i). The click handlers rely on this to restyle tags by index.
        for (final String t : novelTypes) {
            final TextView flowStatus = new TextView(this);
            // With 5dp as the padding unit, each tag is 30dp high, with 5dp margins and 15dp of
            // side padding.
            final int padding = AppUtils.dpToPx(self(), 5.0F);
            FlowLayout.FlowLayoutParams flowLayoutParams = new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, padding * 6);
            flowLayoutParams.setMargins(padding, padding, padding, padding);
            flowStatus.setLayoutParams(flowLayoutParams);
            flowStatus.setPadding(padding * 3, padding, padding * 3, padding);
            if (selectedTypes.contains(t)) {
                flowStatus.setBackgroundResource(R.drawable.radius_bg_flow_tag_1);
            } else {
                flowStatus.setBackgroundResource(R.drawable.radius_bg_flow_tag_0);
            }
            flowStatus.setTextColor(DrawableUtil.createPressedColorList(getResources().getColor(R.color
                    .gray_1), -1));
            flowStatus.setText(t);
            flowStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectedTypes.contains(t)) {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("add"), "index_"+novelTypes.indexOf(t));
                        flowStatus.setBackgroundResource(R.drawable.radius_bg_flow_tag_1);
                        selectedTypes.add(t);
                        // With a limit of 3, adding a fourth type removes the oldest one and
                        // resets its tag; for example, [A, B, C] plus D becomes [B, C, D].
                        if (maxSelectCount == 3 && selectedTypes.size() == maxSelectCount + 1) {
                            String removeValue = selectedTypes.remove(0);
                            int index = novelTypes.indexOf(removeValue);
                            flowLayout.getChildAt(index).setBackgroundResource(R.drawable.radius_bg_flow_tag_0);
                            AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("remove"), "index_"+index);
                        }
                    } else {
                        // Tapping a selected tag deselects it, and its view is found by the type's
                        // index in novelTypes.
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("remove"), "index_"+novelTypes.indexOf(t));
                        selectedTypes.remove(t);
                        flowLayout.getChildAt(novelTypes.indexOf(t)).setBackgroundResource(R.drawable.radius_bg_flow_tag_0);
                    }
                }
            });
            flowLayout.addView(flowStatus);
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedTypes.size() > 0) {
            Intent intent = new Intent();
            // Only reached with at least one entry, so toArray returns an array sized exactly to
            // the selection.
            intent.putExtra("selectTypes", selectedTypes.toArray(new String[1]));
            setResult(RESULT_OK, intent);
        } else {
            // When no types are chosen the result is still RESULT_OK, but with no intent, so the
            // caller gets no selectTypes extra.
            setResult(RESULT_OK);
        }
        finish();
    }

    private void initCaption() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView captionTitle = (TextView) findViewById(R.id.caption_title);
        captionTitle.setText(getResources().getString(R.string.novel_type));
        setupLeftBar();
    }
}
