package com.lorsalix.coopnovels.util2;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Imports a text document: lets the user pick one, then reads its text (UTF-8).
 */
public class DocumentTextReader {
    private static final String TAG = "DocumentTextReader";

    /**
     * Opens the system's document picker; the choice comes back to the activity's
     * onActivityResult with requestCode.
     */
    public void pickDocument(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Reads at most maxChars characters of the document picked with pickDocument (data is the
     * result Intent). Returns null when it cannot be read. Blocks: call it on a worker thread.
     */
    public String getTextFromIntent(Intent data, Activity activity, int maxChars) {
        if (data == null || data.getData() == null) {
            return null;
        }
        Reader reader = null;
        try {
            InputStream in = activity.getContentResolver().openInputStream(data.getData());
            reader = new InputStreamReader(in, "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[1024];
            int len;
            while (text.length() < maxChars
                    && (len = reader.read(buffer, 0, Math.min(buffer.length, maxChars - text.length()))) != -1) {
                text.append(buffer, 0, len);
            }
            return text.toString();
        } catch (Exception e) {
            Logger.error(TAG, "getTextFromIntent: " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
