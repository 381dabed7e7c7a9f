/*
 * Collects feedback text within a budget of 500, where characters matched by the pattern count
 * half, and sends it as {"content": text} through ApiClient's "feedback" request. A TextWatcher
 * keeps a remaining-count label up to date, cuts the text when it goes over the budget, and shows
 * the send layout only while there is text. Tapping the action layout adds a ZLoadingView spinner
 * as its second child, and that child also blocks further taps while the request is running. The
 * response callbacks remove the spinner, and then either confirm and close the screen or restore
 * the submit label.
 */
package com.lorsalix.coopnovels.view.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.zyao89.view.zloading.ZLoadingView;
import com.zyao89.view.zloading.Z_TYPE;

public class FeedbackAct extends BaseAct {

    /**
     * A character matched by the pattern costs 0.5 of this budget and any other character costs 1.
     */
    private final int maxLength = 500;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_feedback);

        initInput();
        initCaption();
    }

    private void initCaption() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.caption_title)).setText(getResources().getString(R.string.feedback));
        setupLeftBar();
    }

    private void initInput() {
        final String numberFormat = getResources().getString(R.string.feedback_number);
        final TextView tv = (TextView)findViewById(R.id.feedback_numbers);

        // Before any edit the counter shows the whole 500 budget left.
        tv.setText(String.format(numberFormat, maxLength, maxLength));

        final EditText editText = (EditText)findViewById(R.id.editText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // latin letters, digits and some punctuation count as half a character
                String applyStr = editText.getText().toString();
                // For example, "ab中" has length 3 with 2 matched characters, so 500 + 2/2 - 3
                // leaves 498. For "a中", 500 + 0.5 - 2 = 498.5, which Math.ceil shows as 499.
                float numberLengthPerLimit = applyStr.length() - applyStr.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                tv.setText(String.format(numberFormat, (int)Math.ceil(maxLength + numberLengthPerLimit / 2 - applyStr.length()), maxLength));
                if(maxLength + numberLengthPerLimit / 2 - applyStr.length() < 0) {
                    // The last character is dropped, and the matched count is worked out again,
                    // until the text is back within budget.
                    while(maxLength + numberLengthPerLimit / 2 - applyStr.length() < 0) {
                        applyStr = applyStr.substring(0, applyStr.length() - 1);
                        numberLengthPerLimit = applyStr.length() - applyStr.replaceAll("[0-9a-zA-Z,.!-_]", "").length();
                    }
                    // setText fires this watcher again. The text is now within budget, so that
                    // second pass only updates the counter and does not loop.
                    editText.setText(applyStr);
                    editText.setSelection(applyStr.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send layout is hidden while the text is empty.
                if(TextUtils.isEmpty(s)) {
                    findViewById(R.id.layout_feedback_btn).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout_feedback_btn).setVisibility(View.VISIBLE);
                }
            }
        });

        final TextView actionView = (TextView)findViewById(R.id.action);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.actionLayout);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second child is the spinner, which means a request is still running.
                if (layout.getChildCount() > 1)
                    return;
                // The text is trimmed, so input made only of whitespace gets the hint toast
                // instead of being sent.
                String applyStr = ((EditText) findViewById(R.id.editText)).getText().toString().trim();
                if(applyStr.length() == 0) {
                    UIWidgetUtil.showToast(FeedbackAct.this, getString(R.string.feedback_hint));
                    return;
                }
                AnalyticsHelper.onEvent(self(), makeCacheKey("commit"));
                actionView.setText(getResources().getString(R.string.feedback_applying));
                // The spinner is 75% of the layout's height. For example, a 48 px layout gives a
                // 36 px spinner, with margins of one eighth of the label's height on every side.
                int wh = (int) (layout.getHeight() * 0.75f);
                ZLoadingView cav = new ZLoadingView(FeedbackAct.this);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(wh, wh);
                int m = (int) (actionView.getHeight() * 0.125f);
                llp.rightMargin = m;
                llp.leftMargin = m;
                llp.bottomMargin = m;
                llp.topMargin = m;
                cav.setLayoutParams(llp);
                cav.setLoadingBuilder(Z_TYPE.SINGLE_CIRCLE);
                cav.setColorFilter(getResources().getColor(R.color.white));
                layout.addView(cav);
                submitFeedback(applyStr);
            }
        });
    }

    private void submitFeedback(String msg) {
        JSONObject json = new JSONObject();
        json.put("content", msg);
        ApiClient.sendRequest("feedback", json.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                final TextView actionView = (TextView)findViewById(R.id.action);
                if (actionView == null)
                    return;
                actionView.setText(getResources().getString(R.string.feedback_done));
                LinearLayout layout = (LinearLayout) findViewById(R.id.actionLayout);
                // Child 1 is removed only if it is the spinner.
                if (layout.getChildCount() > 1) {
                    View view = layout.getChildAt(1);
                    if (view instanceof ZLoadingView)
                        layout.removeViewAt(1);
                }
                String title = getResources().getString(R.string.feedback_result_desc);
                // Confirming the dialog logs the success and closes the screen.
                UIWidgetUtil.showSingleActionDialog(FeedbackAct.this, new UIWidgetUtil.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("commit"), "suc");
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, title, null);
            }

            @Override
            public void onError(String errTips) {
                ((TextView) findViewById(R.id.action)).setText(getResources().getString(R.string.feedback_commit));
                ((LinearLayout) findViewById(R.id.actionLayout)).removeViewAt(1);
            }

            @Override
            public void onFailure(String failure) {
                ((TextView) findViewById(R.id.action)).setText(getResources().getString(R.string.feedback_commit));
                ((LinearLayout) findViewById(R.id.actionLayout)).removeViewAt(1);
            }
        });
    }
}
