/*
 * Collects publishing preferences for a novel and passes them on: a section value between 6 and 72
 * in steps of six, and one or more novel types. The "formPublishNovelAct" extra picks the mode.
 * When it is true, current values arrive through the intent, the next button is hidden and
 * onBackPressed returns the values as a RESULT_OK result. Otherwise the first app-wide type is
 * preselected, and the next button starts PublishNovelAct with the values and finishes. Types are
 * picked in NovelTypeAct, whose result replaces selectedTypes and rebuilds the chips in
 * typeContainer.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.view.CoopApplication;
import com.lorsalix.coopnovels.view.customView.FlowLayout;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PublishNovelPreferencesAct extends BaseAct {

    /**
     * Lower bound and also the step of the section value; with MAX_SECTION_VALUE as the cap, the
     * buttons move through 6, 12, and so on up to 72.
     */
    private static final int MIN_SECTION_VALUE = 6;
    private static final int MAX_SECTION_VALUE = 72;
    private static final int REQUEST_SELECT_TYPES = 202;

    /**
     * Read from "novel_shape" with default 1; only shape 1 shows the section selector, and the
     * value is forwarded to PublishNovelAct.
     */
    private int novelShape;
    /**
     * Holds one chip per selected type; its tag becomes "edited" once the type picker has been
     * opened.
     */
    private FlowLayout typeContainer;
    /**
     * True when launched with the "formPublishNovelAct" extra; it chooses between returning a
     * result on back and starting PublishNovelAct through the next button.
     */
    private boolean fromPublishNovel;
    /**
     * Type list from the application; only its first element is used here, as the default
     * selection.
     */
    private List<String> defaultTypes;
    /**
     * Source for the chips and for every "selectTypes" extra, whether it is sent to NovelTypeAct
     * or PublishNovelAct or returned as a result.
     */
    private List<String> selectedTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_publish_novel_preferences);
        fromPublishNovel = getIntent().getBooleanExtra("formPublishNovelAct",false);
        defaultTypes = CoopApplication.getInstance().getNovelTypes();
        novelShape = getIntent().getIntExtra("novel_shape",1);
        initHeader();
        initViews();
    }

    private void initViews() {
        TextView alert3Txt = findViewById(R.id.publish_novel_preferences_alert3_txt);
        // Shape 1 keeps the section row and alert1; any other shape hides the row's grandparent
        // and alert1's parent, and shape 2 gets a different alert3 text from the remaining shapes.
        if(novelShape == 1) {
            initSectionSelector();
            alert3Txt.setText(R.string.publish_preferences_alert_shape0);
        } else {
            ((View)((View)findViewById(R.id.publish_novel_preferences_section).getParent()).getParent()).setVisibility(View.GONE);
            ((View)findViewById(R.id.publish_novel_preferences_alert1).getParent()).setVisibility(View.GONE);
            if(novelShape == 2) {
                alert3Txt.setText(R.string.publish_preferences_alert_shape1);
            } else {
                alert3Txt.setText(R.string.publish_preferences_alert_shape2);
            }
        }
        View nextBtn = findViewById(R.id.publish_novel_preferences_next);
        nextBtn.setBackgroundDrawable(
                DrawableUtil.createColorSelector(getResources().getColor(R.color.orange_2),
                getResources().getColor(R.color.orange_1)));
        // In returning mode the selected types come from the caller's "selectTypes" array instead
        // of the default.
        if(fromPublishNovel) {
            nextBtn.setVisibility(View.GONE);
            Intent intent = getIntent();
            selectedTypes.addAll(Arrays.asList(intent.getStringArrayExtra("selectTypes")));
        } else {
            selectedTypes.add(defaultTypes.get(0));
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsHelper.onEvent(self(), makeCacheKey("next"));
                    // A tag of "edited" means the picker was opened, so the confirmation about
                    // types is skipped; otherwise confirming the dialog continues with the
                    // current, default, types.
                    Object tag = typeContainer.getTag();
                    if(tag != null && tag instanceof String && tag.equals("edited")) {
                        openPublishNovel();
                    } else {
                        UIWidgetUtil.showNormalDialog(self(), getString(R.string.publish_novel_type_alert),
                                null, new UIWidgetUtil.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    openPublishNovel();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                    }
                }
            });
        }
        TextView warning1 = findViewById(R.id.publish_novel_preferences_alert1);
        TextView warning2 = findViewById(R.id.publish_novel_preferences_alert2);
        TextView warning3 = findViewById(R.id.publish_novel_preferences_alert3);
        int themeColor = getResources().getColor(R.color.theme_color);
        warning1.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this,R.mipmap.ic_warning,themeColor),null,null,null);
        warning2.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this,R.mipmap.ic_warning,themeColor),null,null,null);
        warning3.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this,R.mipmap.ic_warning,themeColor),null,null,null);

        // typeContainer is assigned only here, after the next button's listener is registered;
        // that listener reads it only when clicked, so it is set by then.
        typeContainer = findViewById(R.id.publish_novel_preferences_novel_type);
        ((View)typeContainer.getParent()).setBackgroundDrawable(DrawableUtil.createDefaultBackground());
        ((View)typeContainer.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.onEvent(self(), makeCacheKey("novelType"));
                Intent intent = new Intent(self(), NovelTypeAct.class);
                // With a one-element array, toArray returns an array of the list's exact size when
                // the list has entries; an empty list gives a single null element.
                intent.putExtra("selectTypes",selectedTypes.toArray(new String[1]));
                startActivityForResult(intent,REQUEST_SELECT_TYPES);
                // The tag is set as the picker opens, before any result, so even leaving the
                // picker without choosing counts as edited for the next button.
                typeContainer.setTag("edited");
            }
        });
        ((ImageView)findViewById(R.id.publish_novel_preferences_novel_type_edit))
                .setImageDrawable(DrawableUtil.createTintedDrawable(self(),R.mipmap.icon_type_edit,getResources().getColor(R.color.theme_color)));

        // Builds the initial chips the same way as refreshTypeViews; selectedTypes must already be
        // filled above.
        for(String t : selectedTypes) {
            TextView typeTextView = new TextView(this);
            int margin = AppUtils.dpToPx(self(),5);
            FlowLayout.FlowLayoutParams params =
                    new FlowLayout.FlowLayoutParams(
                            FlowLayout.LayoutParams.WRAP_CONTENT,FlowLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin,margin,margin,margin);
            typeTextView.setLayoutParams(params);
            typeTextView.setPadding(margin,0,margin,0);
            typeTextView.setBackgroundResource(R.drawable.radius_bg_theme);
            typeTextView.setTextColor(getResources().getColor(R.color.gray_3));
            typeTextView.setText(t);
            typeContainer.addView(typeTextView);
        }
    }

    /**
     * Forwards the clamped section value, the types and the shape, then finishes, so leaving
     * PublishNovelAct does not come back to this screen.
     */
    private void openPublishNovel() {
        Intent intent = new Intent(PublishNovelPreferencesAct.this, PublishNovelAct.class);
        intent.putExtra("sectionNormValue", readSectionValue());
        intent.putExtra("selectTypes",selectedTypes.toArray(new String[1]));
        intent.putExtra("novel_shape",novelShape);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from the type picker changes the selection; a missing data intent falls
        // back to the default first type.
        if(resultCode == RESULT_OK) {
            if(requestCode == REQUEST_SELECT_TYPES) {
                selectedTypes.clear();
                if(data != null) {
                    Collections.addAll(selectedTypes, data.getStringArrayExtra("selectTypes"));
                } else {
                    selectedTypes.add(defaultTypes.get(0));
                }
                refreshTypeViews();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshTypeViews() {
        // Old chips are removed first so each type appears once, then one chip is added per type
        // with 5dp margins and horizontal padding.
        typeContainer.removeAllViews();
        for(String t : selectedTypes) {
            TextView typeTextView = new TextView(this);
            int margin = AppUtils.dpToPx(self(),5);
            FlowLayout.FlowLayoutParams params =
                    new FlowLayout.FlowLayoutParams(
                            FlowLayout.LayoutParams.WRAP_CONTENT,FlowLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin,margin,margin,margin);
            typeTextView.setLayoutParams(params);
            typeTextView.setPadding(margin,0,margin,0);
            typeTextView.setBackgroundResource(R.drawable.radius_bg_theme);
            typeTextView.setTextColor(getResources().getColor(R.color.gray_3));
            typeTextView.setText(t);
            typeContainer.addView(typeTextView);
        }
    }

    private void initSectionSelector() {
        View selector = findViewById(R.id.publish_novel_preferences_section);
        ImageView plusBtn = selector.findViewById(R.id.preferences_selector_add);
        ImageView minusBtn = selector.findViewById(R.id.preferences_selector_minus);
        styleSelectorButtons(plusBtn,minusBtn);
        final EditText valueEdit = selector.findViewById(R.id.preferences_selector_value);
        // Uses the caller's "sectionNormValue" when present, and otherwise starts at
        // MIN_SECTION_VALUE, which is 6.
        int sectionValue = getIntent().getIntExtra("sectionNormValue",-1);
        if(sectionValue != -1) {
            valueEdit.setText(String.valueOf(sectionValue));
        } else {
            valueEdit.setText(String.valueOf(MIN_SECTION_VALUE));
        }
        valueEdit.setSelection(valueEdit.getText().length());
        // Value steps by MIN_SECTION_VALUE, never above MAX_SECTION_VALUE or below MIN_SECTION_VALUE
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.preferences_selector_add:
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("sectionTime"),"add");
                        // Example: 66 becomes 72 and is shown; 72 would become 78, which is over
                        // the maximum, so the break leaves the text unchanged.
                        int current = Integer.parseInt(valueEdit.getText().toString());
                        current+=MIN_SECTION_VALUE;
                        if(current > MAX_SECTION_VALUE) {
                            break;
                        }
                        valueEdit.setText(String.valueOf(current));
                        valueEdit.setSelection(valueEdit.getText().length());
                        break;
                    case R.id.preferences_selector_minus:
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("sectionTime"),"minus");
                        int minus = Integer.parseInt(valueEdit.getText().toString());
                        // Subtracts only while above 6: 12 becomes 6, and at 6 the text stays. A
                        // starting value that is not a multiple of six, such as 10 from the
                        // caller, can step down to 4, which readSectionValue later raises to 6.
                        if(minus > MIN_SECTION_VALUE) {
                            minus-= MIN_SECTION_VALUE;
                            valueEdit.setText(String.valueOf(minus));
                        }
                        valueEdit.setSelection(valueEdit.getText().length());
                        break;
                }
            }
        };
        // The field cannot take focus or clicks, so its text changes only through the two buttons
        // or the initial value set above.
        valueEdit.setFocusable(false);
        valueEdit.setClickable(false);
        plusBtn.setOnClickListener(listener);
        minusBtn.setOnClickListener(listener);
    }

    /**
     * Tints both icons with the theme color and gives both buttons the same white border selector.
     */
    private void styleSelectorButtons(ImageView plusBtn,ImageView minusBtn) {
        int white = getResources().getColor(R.color.white_line);
        plusBtn.setImageDrawable(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_add,
                getResources().getColor(R.color.theme_color)));
        minusBtn.setImageDrawable(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_minus,
                getResources().getColor(R.color.theme_color)));
        plusBtn.setBackgroundDrawable(DrawableUtil.createBorderSelector(10,Color.WHITE,white,white));
        minusBtn.setBackgroundDrawable(DrawableUtil.createBorderSelector(10,Color.WHITE,white,white));
    }

    /**
     * Reads the selector text and clamps it: "80" gives 72, "3" gives 6, and text that does not
     * parse keeps the default 6. For shapes other than 1, initSectionSelector never set the text,
     * so whatever the field holds is parsed.
     */
    private int readSectionValue() {
        View selector = findViewById(R.id.publish_novel_preferences_section);
        EditText valueEdit = selector.findViewById(R.id.preferences_selector_value);
        String sValue = valueEdit.getText().toString();
        int value = MIN_SECTION_VALUE;
        try {
            value = Integer.parseInt(sValue) < MIN_SECTION_VALUE ? MIN_SECTION_VALUE :
                    Integer.parseInt(sValue) > MAX_SECTION_VALUE ? MAX_SECTION_VALUE : Integer.parseInt(sValue);
        } catch (Exception ignored) {
        }
        return value;
    }

    private void initHeader() {
        // The header back arrow goes through onBackPressed, so returning mode still sends its
        // result.
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView caption = findViewById(R.id.caption_title);
        // The title comes from the format string filled with an empty argument.
        caption.setText(String.format(getResources()
                .getString(R.string.publish_preferences_title_fmt),""));

        setupLeftBar();
    }

    @Override
    public void onBackPressed() {
        // Only in returning mode is the result set, and it is set before super.onBackPressed
        // finishes the screen, so the caller gets the current value and types; in the other mode
        // back just closes the screen.
        if(fromPublishNovel) {
            Intent intent = new Intent();
            intent.putExtra("sectionNormValue",readSectionValue());
            intent.putExtra("selectTypes",selectedTypes.toArray(new String[1]));
            setResult(RESULT_OK,intent);
        }
        super.onBackPressed();
    }
}
