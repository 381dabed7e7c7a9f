/*
 * Builds and shows the app's toasts, soft-keyboard calls and custom dialogs from static helpers. A
 * single shared Toast is reused, so each new message replaces the text of the last one. Dialogs
 * live in three static slots: one for general prompts, one for the permission prompt and one for
 * the score popup. Each slot's show method closes the dialog in its slot before building a new
 * one, under a shared lock. Each dialog inflates a layout, styles its buttons through
 * DrawableUtil, wires clicks that cancel the dialog and notify a ConfirmListener or
 * RewardListener, then shows it. The grouped bottom-sheet dialog is kept in no slot and is
 * returned to the caller instead.
 */
package com.lorsalix.coopnovels.view.uiUtil;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.QrCodeUtil;
import com.lorsalix.coopnovels.view.activity.BaseAct;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

public class UIWidgetUtil {
    /**
     * Shared by the three show methods and cancelToast. Keeping one instance means a new message
     * overwrites the one on screen instead of queueing behind it.
     */
    private static Toast toast;

    /**
     * Monitor taken by every show...Dialog method, so closing the slot's old dialog and creating
     * its successor happen as one step even when called from more than one thread.
     */
    private static final Object lock = "UIWidgetUtil";
    /**
     * Slot for the general prompts. showNormalDialog, showRewardDialog, showShareDialog,
     * showSingleActionDialog, showSignDialog and showTwoChoiceDialog all store their dialog here,
     * so opening one of them closes whichever of them is still showing.
     */
    private static Dialog dialog;
    /**
     * Kept apart from the general slot, so a general prompt does not close the permission prompt,
     * and the reverse.
     */
    private static Dialog permissionDialog;
    /**
     * Slot for showScoreDialog. The score animation clears it on its last frame, unless a newer
     * score popup has taken its place.
     */
    private static Dialog scoreDialog;

    /**
     * Closes a dialog that a newer one replaces. Its activity may have been destroyed while it
     * showed, and then its window is gone and cancel throws.
     */
    private static void closeQuietly(Dialog d) {
        try {
            d.cancel();
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static void hideKeyboard(EditText edit, Context context) {
        // Either argument being null makes this a no-op. The keyboard is closed for the window the
        // field is attached to, located through the field's window token.
        if (edit == null || context == null)
            return;
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText edit, Context context) {
        if (edit == null || context == null)
            return;

        // showSoftInput acts only for the view that holds input focus. The field is therefore made
        // focusable, including in touch mode, and asked for focus before the request.
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
    }

    public static void showToastById(Context context, int toastStringId) {
        // The string is resolved here only for the case where a new Toast must be made. An
        // existing Toast takes the resource id directly.
        String toastString = context.getResources().getString(toastStringId);
        if (toast == null) {
            toast = Toast.makeText(context, toastString, Toast.LENGTH_SHORT);
        } else {
            toast.setText(toastStringId);
        }

        toast.show();
    }

    public static void showToast(Context context, String toastString) {
        if (toast == null) {
            toast = Toast.makeText(context, toastString, Toast.LENGTH_SHORT);
        } else {
            toast.setText(toastString);
        }

        toast.show();
    }

    public static void showTopToast(Context context, String toastString) {
        if (toast == null) {
            toast = Toast.makeText(context, toastString, Toast.LENGTH_SHORT);
        } else {
            toast.setText(toastString);
        }

        // Places the toast at the top centre, offset 54dp down, converted with AppUtils.dpToPx.
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, AppUtils.dpToPx(context, 54));

        toast.show();
    }

    /**
     * Hides the current toast and drops the reference, so the next show call builds a new Toast
     * with that call's context.
     */
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Shows the permission prompt with a settings button and an exit button. Settings reports
     * onConfirm and exit reports onCancel, each before the dialog is cancelled. Outside taps and
     * the back key are both blocked, so the prompt stays until one of the two buttons is used.
     * listener is called without a null check, so it must not be null.
     */
    public static void showPermissionDialog(final Activity activity,
                                            final ConfirmListener listener) {
        synchronized (lock) {
            // An earlier permission prompt is cancelled before the new one is built, so the slot
            // holds at most one.
            if (permissionDialog != null) {
                permissionDialog.cancel();
                permissionDialog = null;
            }
            permissionDialog = new AppUtils.GuardedDialog(activity, R.style.NormalDialog);

            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_access, null);
            // WRAP_CONTENT on both sides lets the dialog window size itself to the inflated
            // layout.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.setting:
                            listener.onConfirm();
                            permissionDialog.cancel();
                            break;

                        case R.id.exit:
                            listener.onCancel();
                            permissionDialog.cancel();
                            break;
                    }
                }
            };

            TextView tvSetting = (TextView) v.findViewById(R.id.setting);
            TextView tvExit = (TextView) v.findViewById(R.id.exit);

            tvSetting.setOnClickListener(onClickListener);
            tvExit.setOnClickListener(onClickListener);

            permissionDialog.setContentView(v, params);
            permissionDialog.setCanceledOnTouchOutside(false);
            // Consuming the back key's ACTION_UP keeps the dialog from treating it as a back
            // press, which would cancel it. ACTION_DOWN is passed on but does not cancel by
            // itself.
            permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    return false;
                }
            });

            permissionDialog.show();
        }
    }

    /**
     * Shows a yes/no prompt with a title. yesAndNo replaces the button texts only when it holds
     * exactly two strings, yes first; otherwise the layout's own texts stay, and a null title
     * keeps the layout's title. Either button cancels the dialog before calling the listener,
     * which may be null.
     */
    public static void showNormalDialog(final Context context, String title,
                                        String[] yesAndNo,
                                        final ConfirmListener listener) {
        synchronized (lock) {
            if (dialog != null) {
                closeQuietly(dialog);
                dialog = null;
            }
            dialog = new AppUtils.GuardedDialog(context, R.style.NormalDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);
            // White rounded background on the inflated root. The buttons below get corner
            // backgrounds so their pressed state follows the rounded bottom edge.
            v.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, Color.WHITE));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.dialog_normal_yes:
                            dialog.cancel();
                            if (listener != null)
                                listener.onConfirm();
                            break;

                        case R.id.dialog_normal_no:
                            dialog.cancel();
                            if (listener != null)
                                listener.onCancel();
                            break;

                    }
                }
            };

            TextView tvTitle = (TextView) v.findViewById(R.id.title);
            TextView tvYes = (TextView) v.findViewById(R.id.dialog_normal_yes);
            TextView tvNo = (TextView) v.findViewById(R.id.dialog_normal_no);

            // Yes gets a background rounded only at the bottom right, and no only at the bottom
            // left, so each button rounds just its outer corner.
            float[] radius = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_RIGHT);
            tvYes.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(radius));

            radius = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_LEFT);
            tvNo.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(radius));


            if (yesAndNo != null && yesAndNo.length == 2) {
                tvYes.setText(yesAndNo[0]);
                tvNo.setText(yesAndNo[1]);
            }
            if (title != null)
                tvTitle.setText(title);

            // The title shares the listener, but the switch has no case for its id, so tapping it
            // does nothing.
            tvTitle.setOnClickListener(onClickListener);
            tvYes.setOnClickListener(onClickListener);
            tvNo.setOnClickListener(onClickListener);

            dialog.setContentView(v, params);
            dialog.setCanceledOnTouchOutside(false);
            // Same back-key rule as the permission prompt: the release is consumed, and with
            // outside taps also off, only the buttons close the dialog.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            dialog.show();
        }


    }

    /**
     * Shows an avatar and nickname with two QR-code images loaded from alipayUrl and wechatUrl,
     * plus download and reward buttons. Each wired button cancels the dialog and, when listener is
     * set, reports a type code: 1 for the views with alipay ids, 0 for the wechat ones. Unlike the
     * other prompts it sets no key listener or outside-touch rule, so those follow the dialog's
     * defaults.
     */
    public static void showRewardDialog(final Context context, String headUrl, String nickName,
                                        String alipayUrl, String wechatUrl,
                                        final RewardListener listener) {

        synchronized (lock) {
            if (dialog != null) {
                closeQuietly(dialog);
                dialog = null;
            }
            dialog = new AppUtils.GuardedDialog(context, R.style.NormalDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.dialog_reward, null);
            v.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, Color.WHITE));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);


            TextView tvWechatReward = (TextView) v.findViewById(R.id.dialog_reward_wechat_reward);
            TextView tvWechatDown = (TextView) v.findViewById(R.id.dialog_reward_wechat_down);

            TextView tvAlipayReward = (TextView) v.findViewById(R.id.dialog_reward_alipay_reward);
            TextView tvAlipayDown = (TextView) v.findViewById(R.id.dialog_reward_alipay_down);

            ImageView ivCancel = (ImageView) v.findViewById(R.id.dialog_reward_cancel);

            final ImageView ivAlipay = (ImageView) v.findViewById(R.id.dialog_reward_alipay_qrcode);
            final ImageView ivWechat = (ImageView) v.findViewById(R.id.dialog_reward_wechat_qrcode);

            ImageView ivHead = (ImageView) v.findViewById(R.id.dialog_reward_avatar);
            TextView tvNickName = (TextView) v.findViewById(R.id.dialog_reward_nickname);

            // Loads the avatar with BorderTransformation applied. The launcher icon stands in
            // while loading and if the load fails.
            Glide.with(context).load(headUrl).placeholder(R.mipmap.ic_launcher_round)
                    .transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BorderTransformation(context, 1, Color.parseColor("#10000000"))})
                    .placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round).into(ivHead);
            // The nickname is inserted into the reward_dialog_title_fmt format string.
            tvNickName.setText(String.format(context.getResources().getString(R.string.reward_dialog_title_fmt), nickName));

            float[] leftRadius = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_LEFT);
            float[] rightRadius = DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM_RIGHT);

            // Line colours for the normal and pressed states, shared by the selectors below.
            int pressedColor = context.getResources().getColor(R.color.white_line2);
            int normalColor = context.getResources().getColor(R.color.white_line);

            // The wechat reward button gets white for both states, so it shows no pressed colour
            // change; its text is set to gray_1.
            tvWechatReward.setBackgroundDrawable(DrawableUtil.createCornerColorSelector(Color.WHITE, Color.WHITE, rightRadius));
            tvWechatReward.setTextColor(context.getResources().getColor(R.color.gray_1));

            tvAlipayReward.setBackgroundDrawable(DrawableUtil.createCornerColorSelector(normalColor, pressedColor, leftRadius));

            tvWechatDown.setBackgroundDrawable(DrawableUtil.createColorSelector(normalColor, pressedColor));
            tvAlipayDown.setBackgroundDrawable(DrawableUtil.createColorSelector(normalColor, pressedColor));

            // Close icon tinted with the theme colour over the default pressable background.
            ivCancel.setImageDrawable(DrawableUtil.createTintedDrawable(context, R.mipmap.ic_delete, context.getResources().getColor(R.color.theme_color)));
            ivCancel.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.dialog_reward_alipay_reward:
                            dialog.cancel();
                            if (listener != null) {
                                // The ImageView is rendered into its drawing cache so the QR code
                                // it shows can be decoded from a bitmap. The cache is disabled
                                // right after, which releases it. The decoded text from QrCodeUtil
                                // is what the listener receives.
                                ivAlipay.setDrawingCacheEnabled(true);
                                String result = QrCodeUtil.decodeQrFromBitmap(ivAlipay.getDrawingCache());
                                ivAlipay.setDrawingCacheEnabled(false);
                                listener.onQrcodeCaptured(1, result);
                            }
                            break;

                        case R.id.dialog_reward_alipay_down:
                            dialog.cancel();
                            if (listener != null) {
                                listener.onDownloadClick(1);
                            }
                            break;

                        case R.id.dialog_reward_wechat_reward:
                            dialog.cancel();
                            if (listener != null) {
                                ivWechat.setDrawingCacheEnabled(true);
                                String result = QrCodeUtil.decodeQrFromBitmap(ivWechat.getDrawingCache());
                                ivWechat.setDrawingCacheEnabled(false);
                                listener.onQrcodeCaptured(0, result);
                            }
                            break;

                        case R.id.dialog_reward_wechat_down:
                            dialog.cancel();
                            if (listener != null) {
                                listener.onDownloadClick(0);
                            }
                            break;

                        case R.id.dialog_reward_cancel:
                            dialog.cancel();
                            break;
                    }
                }
            };

            // Disk and memory caching are both skipped, so every showing fetches the QR image
            // again from its URL. The download button is wired only when a URL is given; with an
            // empty or null URL no image is loaded and its taps do nothing.
            if (!TextUtils.isEmpty(wechatUrl)) {
                Glide.with(context).load(wechatUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivWechat);
                tvWechatDown.setOnClickListener(onClickListener);
            }

            // The alipay reward button is wired here as well, so decoding is offered only when an
            // alipay image was requested.
            if (!TextUtils.isEmpty(alipayUrl)) {
                Glide.with(context).load(alipayUrl).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(ivAlipay);
                tvAlipayDown.setOnClickListener(onClickListener);
                tvAlipayReward.setOnClickListener(onClickListener);
            }

            // The close icon is wired whatever the URLs are.
            ivCancel.setOnClickListener(onClickListener);

            dialog.setContentView(v, params);

            dialog.show();
        }


    }

    /**
     * Shows text with share and cancel buttons. Share calls onConfirm and cancel calls onCancel,
     * each after the dialog is cancelled. A null text keeps the layout's content.
     */
    public static void showShareDialog(final Context context, String text,
                                       final ConfirmListener listener) {
        synchronized (lock) {
            if (dialog != null) {
                closeQuietly(dialog);
            }
            dialog = new AppUtils.GuardedDialog(context, R.style.NormalDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
            v.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, Color.WHITE));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.dialog_share_share:
                            dialog.cancel();
                            if (listener != null)
                                listener.onConfirm();
                            break;

                        case R.id.dialog_share_cancel:
                            dialog.cancel();
                            if (listener != null)
                                listener.onCancel();
                            break;

                    }
                }
            };


            TextView tvShare = (TextView) v.findViewById(R.id.dialog_share_share);
            TextView tvCancel = (TextView) v.findViewById(R.id.dialog_share_cancel);
            TextView tvContent = (TextView) v.findViewById(R.id.dialog_share_content);
            // Both buttons use backgrounds rounded on all corners.
            float[] radius = DrawableUtil.createCornerRadii(DrawableUtil.Corner.ALL);

            tvShare.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.ALL)));
            tvCancel.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(radius));


            if (text != null)
                tvContent.setText(text);

            tvShare.setOnClickListener(onClickListener);
            tvCancel.setOnClickListener(onClickListener);

            dialog.setContentView(v, params);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            dialog.show();
        }

    }

    /**
     * Shows a message with one centred action button. The button cancels the dialog and then calls
     * onConfirm; there is no cancel path. The back key and outside taps are blocked, so the button
     * is the only way out. A null title or okText keeps the layout's text.
     */
    public static void showSingleActionDialog(Context context,
                                              final ConfirmListener listener,
                                              String title,
                                              String okText) {
        synchronized (lock) {
            if (dialog != null) {
                closeQuietly(dialog);
                dialog = null;
            }
            dialog = new AppUtils.GuardedDialog(context, R.style.NormalDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.dialog_single_center_action, null);
            v.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, Color.WHITE));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tvTitle = (TextView) v.findViewById(R.id.title);
            if (title != null)
                tvTitle.setText(title);

            tvTitle.setTextColor(context.getResources().getColor(R.color.gray_3));

            TextView tvOk = (TextView) v.findViewById(R.id.action);
            if (okText != null)
                tvOk.setText(okText);

            tvOk.setTextColor(DrawableUtil.createTextColorList());

            tvOk.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM)));

            // The title consumes every touch, so touches on it stop there and never reach the
            // views behind it.
            tvTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (listener != null)
                        listener.onConfirm();
                }
            });

            dialog.setContentView(v, params);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            dialog.show();
        }


    }

    /**
     * Reuses the single-action layout for the sign-in reminder, recoloured with a theme-coloured
     * body and white text, with a close icon made visible. The action button calls onConfirm and
     * the close icon calls onCancel, each after cancelling the dialog.
     */
    public static void showSignDialog(Context context,
                                      final ConfirmListener listener) {

        synchronized (lock) {
            if (dialog != null) {
                closeQuietly(dialog);
                dialog = null;
            }
            dialog = new AppUtils.GuardedDialog(context, R.style.NormalDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.dialog_single_center_action, null);

            // The background goes on the inner body view here, not on the inflated root as in the
            // other prompts.
            View root = v.findViewById(R.id.body);
            root.setBackgroundDrawable(DrawableUtil.createSolidRoundRect(DrawableUtil.normalRoundRadius, context.getResources().getColor(R.color.theme_color)));
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tvTitle = (TextView) v.findViewById(R.id.title);
            tvTitle.setText(context.getResources().getString(R.string.main_sign_alert));

            tvTitle.setTextColor(Color.WHITE);

            TextView tvOk = (TextView) v.findViewById(R.id.action);
            tvOk.setTextColor(Color.WHITE);

            tvOk.setBackgroundDrawable(DrawableUtil.createCornerColorSelector(context.getResources().getColor(R.color.theme_color1), context.getResources().getColor(R.color.theme_color), DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM)));

            tvTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (listener != null)
                        listener.onConfirm();
                }
            });

            ImageView ivCancel = (ImageView) v.findViewById(R.id.cancel);
            ivCancel.setVisibility(View.VISIBLE);
            ivCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (listener != null)
                        listener.onCancel();
                }
            });

            dialog.setContentView(v, params);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            dialog.show();
        }

    }

    /**
     * Same layout, text and listener rules as showNormalDialog, but without the white and corner
     * backgrounds, so the layout's own backgrounds show. choiceText replaces the button texts only
     * when it has exactly two entries.
     */
    public static void showTwoChoiceDialog(Context context,
                                           String title,
                                           String[] choiceText,
                                           final ConfirmListener listener) {
        synchronized (lock) {
            if (dialog != null) {
                closeQuietly(dialog);
                dialog = null;
            }
            dialog = new AppUtils.GuardedDialog(context, R.style.NormalDialog);

            View v = LayoutInflater.from(context).inflate(R.layout.dialog_normal, null);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.dialog_normal_yes:
                            dialog.cancel();
                            if (listener != null)
                                listener.onConfirm();
                            break;

                        case R.id.dialog_normal_no:
                            dialog.cancel();
                            if (listener != null)
                                listener.onCancel();
                            break;

                    }
                }
            };

            TextView tvTitle = (TextView) v.findViewById(R.id.title);
            TextView tvYes = (TextView) v.findViewById(R.id.dialog_normal_yes);
            TextView tvNo = (TextView) v.findViewById(R.id.dialog_normal_no);

            if (choiceText != null && choiceText.length == 2) {
                tvYes.setText(choiceText[0]);
                tvNo.setText(choiceText[1]);
            }
            if (title != null)
                tvTitle.setText(title);

            // This touch listener consumes every event on the title before click handling, so the
            // click listener set on the title below never fires; the switch has no case for it
            // either.
            tvTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            tvTitle.setOnClickListener(onClickListener);
            tvYes.setOnClickListener(onClickListener);
            tvNo.setOnClickListener(onClickListener);

            dialog.setContentView(v, params);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });

            dialog.show();
        }
    }

    /**
     * Builds a bottom sheet of grouped lists. items holds one array of string resource ids per
     * group, and each group becomes its own ListView. Clicks on a group go to the listener at the
     * same index in itemClickListeners. Nothing here dismisses the dialog on a click, and it is
     * kept in no slot, so the returned dialog is how the caller closes it.
     */
    public static Dialog showIosStyleDialog(final Activity activity,
                                            final int[][] items,
                                            AdapterView.OnItemClickListener[] itemClickListeners) {
        // A length mismatch is only printed as a stack trace and the method goes on. The loop
        // still reads itemClickListeners[g] for every group, so it needs at least as many
        // listeners as groups.
        if (items.length != itemClickListeners.length) {
            try {
                throw new Exception("items group don't match itemClickListeners group!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (lock) {
            // A local dialog, separate from the general slot, so opening it does not close a
            // prompt, and the reverse.
            final Dialog dialog = new AppUtils.GuardedDialog(activity, R.style.NormalDialog);

            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_style, null);
            LinearLayout llayoutBind = (LinearLayout) v.findViewById(R.id.bindLayout);

            // A spacer 8dp high is added before every group except the first. Example: two groups
            // give list, spacer, list.
            for (int g = 0; g < items.length; ++g) {
                if (g != 0) {
                    View spaceLine = new View(activity);
                    spaceLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            AppUtils.dpToPx(activity, 8)));
                    llayoutBind.addView(spaceLine);
                }

                ListView listView = new ListView(activity);
                listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                listView.setBackgroundDrawable(null);
                listView.setSelector(android.R.color.transparent);

                // A divider 0.3dp high in white_line2 separates rows. With the transparent
                // selector, pressed feedback comes from each row's own background.
                listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.white_line2)));
                listView.setDividerHeight(AppUtils.dpToPx(activity, 0.3f));

                // Copied to a final local so the anonymous adapter can read this group's index.
                final int finalI = g;
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items[finalI].length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return items[finalI][position];
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        TextView item;
                        // New rows are inflated once and store their TextView as the tag; recycled
                        // rows fetch it back, so findViewById runs once per row view.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_dialog, null);
                            item = (TextView) convertView.findViewById(R.id.text1);
                            item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    AppUtils.dpToPx(activity, 52)));
                            item.setTextColor(DrawableUtil.createTextColorList());
                            convertView.setTag(item);
                        } else {
                            item = (TextView) convertView.getTag();
                        }

                        // The item is an Integer resource id, unboxed by the cast and resolved to
                        // its string.
                        item.setText(activity.getResources().getString((int) getItem(position)));

                        // Corners follow the row's place in the group so the group reads as one
                        // rounded card. A single row is rounded all round, and two rows get top
                        // then bottom. With three rows, position 0 is rounded at the top, 1 is
                        // square with radius 0 and 2 is rounded at the bottom.
                        if (getCount() < 2)
                            item.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.ALL, 40)));
                        else if (getCount() == 2) {
                            if (position == 0)
                                item.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.TOP, 40)));
                            else
                                item.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM, 40)));
                        } else if (getCount() > 2) {
                            if (position == 0)
                                item.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.TOP, 40)));
                            else if (position == getCount() - 1)
                                item.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.BOTTOM, 40)));
                            else
                                item.setBackgroundDrawable(DrawableUtil.createDefaultCornerBackground(DrawableUtil.createCornerRadii(DrawableUtil.Corner.ALL, 0)));
                        }

                        return convertView;
                    }

                });
                listView.setOnItemClickListener(itemClickListeners[g]);

                llayoutBind.addView(listView);
            }

            dialog.setContentView(v);
            // Unlike the prompts, a tap outside closes this sheet.
            dialog.setCanceledOnTouchOutside(true);

            dialog.show();
            // Gravity, width and animation are applied to the window right after show.
            applyBottomSheetStyle(dialog);

            return dialog;
        }
    }

    /**
     * Turns a dialog window into a full-width sheet at the bottom of the screen, with the
     * dialogWindowAnim animation. Does nothing if the dialog has no window.
     */
    public static void applyBottomSheetStyle(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.dialogWindowAnim);
            final View decorView = window.getDecorView();
            int dp = 0;
            // Clears any padding the decor view takes from the theme, so the content spans the
            // full window width.
            decorView.setPadding(dp, dp, dp, dp);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    /**
     * Shows a score popup that fades out and removes itself. The text, built from
     * score_dialog_fmt, starts fully visible and rises while fading over 600ms, and the dialog is
     * dismissed on the final frame. A call while one is showing closes the old popup first.
     */
    public static void showScoreDialog(final BaseAct act, final int score) {
        synchronized (lock) {
            if (scoreDialog != null) {
                closeQuietly(scoreDialog);
                scoreDialog = null;
            }
            scoreDialog = new AppUtils.GuardedDialog(act, R.style.ScoreDialog);
            final Dialog shownDialog = scoreDialog;

            View v = LayoutInflater.from(act).inflate(R.layout.dialog_score, null);
            final TextView scoreText = (TextView) v.findViewById(R.id.dialog_score_tv);
            scoreText.setText(String.format(act.getResources().getString(R.string.score_dialog_fmt), score));
            scoreDialog.setContentView(v);

            final ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
            anim.setDuration(600);

            // How far the text has moved up by the end of the animation, in pixels.
            final float maxMargin = AppUtils.dpToPx(act, 30);

            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (scoreText == null) {
                        anim.cancel();
                        return;
                    }
                    // The cast requires the text's parent in dialog_score to be a FrameLayout.
                    FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) scoreText.getLayoutParams();
                    float alpha = (float) animation.getAnimatedValue();
                    // topMargin = maxMargin × (alpha − 1): alpha 1 gives 0, 0.5 gives minus half,
                    // and 0 gives minus maxMargin. If 30dp is 60px, the margin goes 0, −30, −60
                    // px, so the text moves up as it fades.
                    lparams.topMargin = (int) (maxMargin * (alpha - 1));
                    scoreText.setAlpha(alpha);
                    scoreText.setLayoutParams(lparams);

                    // The animator's last value is exactly 0.0f, so this fires on the final frame.
                    // The dismiss targets the dialog this animator was started with.
                    if (alpha < 0.00000001) {
                        shownDialog.dismiss();
                        // The field is cleared only if no later call has put a newer popup there,
                        // so that newer popup stays tracked for its own replacement.
                        if (scoreDialog == shownDialog)
                            scoreDialog = null;
                    }
                }
            });

            scoreDialog.show();
            anim.start();
        }
    }

    /**
     * Callbacks for the prompts: onConfirm for the positive action, onCancel for the negative or
     * close action. showSingleActionDialog only ever calls onConfirm.
     */
    public interface ConfirmListener {
        public void onConfirm();

        public void onCancel();
    }

    /**
     * Callbacks for showRewardDialog. type is 1 for the views with alipay ids and 0 for the wechat
     * ones.
     */
    public interface RewardListener {
        public void onDownloadClick(int type);

        /**
         * url receives the text QrCodeUtil decodes from the QR image on screen.
         */
        public void onQrcodeCaptured(int type, String url);
    }

}
