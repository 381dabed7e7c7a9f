/*
 * Stand-in for the libzxing QR scanner screen. There is no camera here: the screen shows the
 * address given in the extra "pcEditUrl" (the page that displays the code) and lets the code be
 * typed instead of scanned. OK returns it as the scanner returns a read code: RESULT_OK with the
 * text in the extra "result". Back returns RESULT_CANCELED, as when nothing is scanned.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView urlView = new TextView(this);
        String url = getIntent().getStringExtra("pcEditUrl");
        urlView.setText("在电脑上打开下面的网址，输入页面上显示的码：\n" + (url == null ? "" : url));
        urlView.setTextIsSelectable(true);
        layout.addView(urlView);

        final EditText codeView = new EditText(this);
        codeView.setHint("码");
        codeView.setSingleLine(true);
        codeView.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(codeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeView.getText().toString().trim();
                // A scanner only returns once it has read a code.
                if (code.length() == 0) {
                    return;
                }
                Intent result = new Intent();
                result.putExtra("result", code);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
    }
}
