/*
 * Lets the logged-in user view, set, replace and delete two payment QR code images, type 0 for
 * wechat and type 1 for alipay. On start and on each pull-to-refresh, loadReceiptUrls fetches both
 * URLs and shows each image with its buttons, or hides them when the URL is empty. Setting a code
 * runs as a chain: onClick records pendingType and opens the gallery, onActivityResult crops the
 * picked image into a per-user file, then decodes that file as a QR code and uploads it only if
 * its pay type matches pendingType, and updateReceiptUrl saves the resulting cloud name. Deleting
 * reuses updateReceiptUrl with an empty URL. pendingType links the click to both later results,
 * and showLoading/hideLoading bracket each network step.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.crypto.Base64Codec;
import com.lorsalix.coopnovels.util.OssClient;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.QrCodeUtil;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class QRCodeAct extends BaseRefreshAct implements View.OnClickListener {
    private ImageView wechatCodeView;
    private TextView wechatSetButton;
    private TextView wechatDelButton;
    private ImageView alipayCodeView;
    private TextView alipaySetButton;
    private TextView alipayDelButton;
    /**
     * onActivityResult uses the two request codes to tell a finished gallery pick from a finished
     * crop.
     */
    private final int pickRequestCode = 102; // 选择图片请求码
    private final int cropRequestCode = 103; // 裁剪图片请求码
    /**
     * Stays -1 until a set button is tapped; onActivityResult ignores any result while it is not 0
     * or 1.
     */
    private int pendingType = -1;  // 当前正在操作哪个二维码 0=微信 1=支付宝

    /**
     * Both URLs are set only by loadReceiptUrls; a missing JSON field leaves them null.
     */
    private String wechatUrl;
    private String alipayUrl;
    /**
     * Non-null only while a dialog is showing: showLoading creates one only when this is null, so
     * repeated calls never stack dialogs, and hideLoading nulls it after dismissing.
     */
    LoadingDialog loadingDialog;

    private SuperSwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_qrcode);

        initTitleBar();
        initViews();
    }

    private void initViews() {
        wechatCodeView = findViewById(R.id.qrcode_wechat_code);
        wechatSetButton = findViewById(R.id.qrcode_wechat_set);
        wechatDelButton = findViewById(R.id.qrcode_wechat_del);
        alipayCodeView = findViewById(R.id.qrcode_alipay_code);
        alipaySetButton = findViewById(R.id.qrcode_alipay_set);
        alipayDelButton = findViewById(R.id.qrcode_alipay_del);

        alipaySetButton.setOnClickListener(this);
        wechatSetButton.setOnClickListener(this);
        alipayDelButton.setOnClickListener(this);
        wechatDelButton.setOnClickListener(this);

        refreshLayout = findViewById(R.id.qrcode_rflayout);
        refreshLayout.setTargetScrollWithLayout(true);
        refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());
        // A pull-to-refresh re-fetches both URLs and redraws both panels.
        refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                super.onRefresh();
                loadReceiptUrls();
            }
        });
        // The dialog is shown before the first fetch; every callback of loadReceiptUrls dismisses
        // it.
        this.showLoading();
        loadReceiptUrls();
    }

    final void loadReceiptUrls() {
        JSONObject jsonObject = new JSONObject();
        // The request is keyed by the logged-in user's id.
        jsonObject.put("userid", this.getLoginUserId());
        ApiClient.sendRequest("getuserallreceipturl", jsonObject.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject1 = JSON.parseObject(response);
                wechatUrl = jsonObject1.getString("userreceiptwechaturl");
                alipayUrl = jsonObject1.getString("userreceiptalipayurl");

                // TextUtils.isEmpty is true for null as well as "", so a missing or blank URL
                // hides the image and delete button and labels the button as set instead of
                // update.
                if (!TextUtils.isEmpty(wechatUrl)) {
                    wechatSetButton.setText(getString(R.string.qrcode_update));
                    // Disk and memory caches are bypassed, so each load fetches the image afresh
                    // and a code replaced under the same URL shows its new content.
                    Glide.with(self()).load(wechatUrl)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_def_cover).into(wechatCodeView);
                    wechatCodeView.setVisibility(View.VISIBLE);
                    wechatSetButton.setVisibility(View.VISIBLE);
                    wechatDelButton.setVisibility(View.VISIBLE);
                } else {
                    wechatSetButton.setText(getResources().getString(R.string.qrcode_set));
                    wechatCodeView.setVisibility(View.GONE);
                    wechatDelButton.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(alipayUrl)) {
                    alipaySetButton.setText(getString(R.string.qrcode_update));
                    Glide.with(self()).load(alipayUrl)
                            .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_def_cover).into(alipayCodeView);
                    alipayCodeView.setVisibility(View.VISIBLE);
                    alipaySetButton.setVisibility(View.VISIBLE);
                    alipayDelButton.setVisibility(View.VISIBLE);
                } else {
                    alipaySetButton.setText(getResources().getString(R.string.qrcode_set));
                    alipayDelButton.setVisibility(View.GONE);
                    alipayCodeView.setVisibility(View.GONE);
                }
                // Success, error and failure all end the pull animation and dismiss the dialog, so
                // none of them leaves a spinner behind.
                stopRefreshing();
                hideLoading();
            }

            @Override
            public void onError(String error) {
                stopRefreshing();
                hideLoading();
            }

            @Override
            public void onFailure(String error) {
                stopRefreshing();
                hideLoading();
            }
        });
    }

    /** 初始化标题栏 **/
    private void initTitleBar() {
        this.findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView captionView = (TextView) findViewById(R.id.caption_title);
        captionView.setText(getString(R.string.mine_qrcode));
        setupLeftBar();
    }

    /** 选择图片 与 裁剪图片 结束后的回调 **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop returns here without clearing pendingType.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (pendingType != 0 && pendingType != 1) {
            return;
        }
        // The crop writes to this path and the crop branch later decodes and uploads the same
        // path, so both steps agree on the file.
        String imgPath = getImagePathByType(pendingType);
        switch (requestCode) {
            case pickRequestCode: // 从相册选择图片完毕, 开始执行裁剪程序
                Uri data1 = data.getData();
                // Crops the picked image to a 600 by 600 square written to imgPath; the crop's
                // result arrives back here with cropRequestCode.
                cropImage(data1, Uri.fromFile(new File(imgPath)), 600, 600);
                break;
            case cropRequestCode: // 图片裁剪完毕, 开始上传裁剪好的图片
                // An empty result means no QR code could be read from the cropped image, so
                // nothing is uploaded.
                String strQrcode = QrCodeUtil.decodeQrFromPath(imgPath);
                if (TextUtils.isEmpty(strQrcode)) {
                    UIWidgetUtil.showToast(self(),getResources().getString(R.string.qrcode_scan_error));
                    break;
                }
                int type = QrCodeUtil.getPayType(strQrcode);
                // The decoded type must match the button tapped: for example, tapping the alipay
                // set button (pendingType 1) and then cropping an image whose code yields type 0
                // shows the type-error toast and uploads nothing.
                if (type == 0 && pendingType == 0) {
                    showLoading();
                    uploadQrCode(imgPath, 0);
                } else if (type == 1 && pendingType == 1) {
                    showLoading();
                    uploadQrCode(imgPath, 1);
                } else {
                    UIWidgetUtil.showToast(self(), getResources().getString(R.string.qrcode_scan_type_error));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Joins filePath and fileName with no separator, so filePath must end with one; creates the
     * file if it is missing and returns null when createNewFile reports it could not be created.
     */
    public Uri createImageUri(String filePath, String fileName) {
        Uri imgUri = null;
        File file = new File(filePath + fileName);
        boolean boolFileCreatePass = true;

        //判断文件是否已经存在，不存在则创建文件
        if(!file.exists()) {
            try {
                boolFileCreatePass = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //文件可用则解析成uri
        if(boolFileCreatePass) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                imgUri = Uri.fromFile(file);
            } else {
                //兼容android7.0 使用共享文件的形式
                imgUri = FileProvider.getUriForFile(this, "com.lorsalix.coopnovels.provider", file);
            }
        }
        return imgUri;
    }

    // 打开手机的图片目录, 选择图片
    private void startPickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image returns to onActivityResult with pickRequestCode.
        startActivityForResult(Intent.createChooser(intent, "选择二维码图片"), pickRequestCode);
    }

    // 调用系统裁剪图片
    protected void cropImage(Uri srcUri, Uri dstUri, int outputX, int outputY) {
        // The extras below are read by crop activities that handle this action: a 1:1 aspect
        // ratio, the requested output size, and writing a JPEG to dstUri rather than returning the
        // bitmap inside the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, dstUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        String cropToolIntentTitle = getResources().getString(R.string.photo_choose_crop_tool);
        Intent cropToolIntent = Intent.createChooser(intent, cropToolIntentTitle);
        startActivityForResult(cropToolIntent, cropRequestCode);
    }

    /**
     * Resolves a filesystem path from an image URI: before KitKat through managedQuery on the DATA
     * column; otherwise a null URI gives null, a URI with no scheme or the file scheme gives its
     * path, a content URI is queried for the DATA column, and any other scheme gives null.
     */
    public String getImagePath(Uri uri) {
        String path = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Cursor cursor = managedQuery(uri, new String[]{MediaStore.Images.Media.DATA}, null, null,
                    null);
            int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(index);
        } else {
            if (uri == null) {
                return path;
            }
            String scheme = uri.getScheme();
            if (scheme == null) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null,
                        null, null);
                // path stays null when the query returns no cursor, no rows or no DATA column; the
                // cursor is closed in each case where it is non-null.
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            path = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return path;
    }

    /**
     * 上传收款二维码
     */
    private void uploadQrCode(String strFilePath, int type) {
        // The upload name is the last segment of the local path, e.g. ".../abc_wechat_qrcode.jpg"
        // gives "abc_wechat_qrcode.jpg".
        String strTmp[] = strFilePath.split(File.separator);
        String strFileName = strTmp[strTmp.length - 1];
        ApiClient.uploadImage(ApiClient.ImageType.QRCODE, strFilePath, strFileName, new OssClient.OssCallback() {
            @Override
            public void onUploaded(String cloudFileName) {
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        Logger.error("TAG", "上传图片成功 strCloudFileName = " + cloudFileName);
                    }
                });
                // The returned cloud name becomes the saved URL for this type, and
                // updateReceiptUrl's callbacks dismiss the loading dialog.
                updateReceiptUrl(cloudFileName, type);
            }

            @Override
            public void onUploadFailed() {
                // On a failed upload no server record changes; the user sees the error toast and
                // the dialog is dismissed.
                postTask(new AppUtils.Action() {
                    @Override
                    public void run() {
                        UIWidgetUtil.showToast(self(), getString(R.string.qrcode_update_err));
                        hideLoading();
                    }
                });
            }

            @Override
            public void onFinished(boolean state) {

            }

            @Override
            public void onFileChecked(boolean isExist, OssClient.ObjectEntry entry) {

            }

            @Override
            public void onListed(List<OssClient.ObjectEntry> objectEntries) {

            }

            @Override
            public void onListFailed() {

            }

            @Override
            public void onDeleted() {

            }

            @Override
            public void onDeleteFailed() {

            }

            @Override
            public void onRenameFailed() {

            }

            @Override
            public void onCopied() {

            }

            @Override
            public void onCopyFailed() {

            }

            @Override
            public boolean onProgress(long current, long max) {
                return false;
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onInterrupted() {

            }
        });
    }

    @Override
    public void onClick(View view) {
        // Set buttons record which code is being edited before opening the gallery; delete buttons
        // save an empty URL for their type, which updateReceiptUrl treats as a delete.
        switch (view.getId()) {
            case R.id.qrcode_alipay_set:
                pendingType = 1;
                startPickImage();
                break;
            case R.id.qrcode_wechat_set:
                pendingType = 0;
                startPickImage();
                break;
            case R.id.qrcode_alipay_del:
                ApiClient.downloadFile(alipayUrl, null);
                showLoading();
                updateReceiptUrl("", 1);
                break;
            case R.id.qrcode_wechat_del:
                ApiClient.downloadFile(wechatUrl, null);
                showLoading();
                updateReceiptUrl("", 0);
                break;
        }
    }

    @Override
    public SuperSwipeRefreshLayout getSwipeLayout() {
        // Returns the layout assigned in initViews, so it is null until onCreate has run.
        return refreshLayout;
    }

    private String getImagePathByType(int type) {
        // The file name is unique per user, built from the Base64 of the user id's bytes plus a
        // per-type suffix, so the wechat and alipay files never overwrite each other.
        String strUserIdHash = Base64Codec.encode(getLoginUserId().getBytes());
        if (type == 0) {
            return String.valueOf(AppUtils2.PHOTO_DIR + strUserIdHash + "_wechat_qrcode.jpg");
        } else if (type == 1) {
            return String.valueOf(AppUtils2.PHOTO_DIR + strUserIdHash + "_alipay_qrcode.jpg");
        }
        // Types other than 0 and 1 give null; onActivityResult calls this only after checking
        // pendingType is 0 or 1.
        return null;
    }

    private void updateReceiptUrl(String url, int type) {
        // The request carries a details array with a single entry of type and URL; an empty URL
        // requests that type's code be removed.
        JSONArray details = new JSONArray();

        JSONObject detail = new JSONObject();
        detail.put("type", type);
        detail.put("url", url);
        details.add(detail);

        JSONObject data = new JSONObject();
        data.put("details", details);
        ApiClient.sendRequest("updateuserreceipturl", data.toString(), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String responseStr) {
                // An empty URL means this was a delete: the image is cleared and hidden, and the
                // button goes back to the set label.
                if (url.isEmpty()){
                    UIWidgetUtil.showToast(self(), self().getString(R.string.qrcode_del_suc));
                    if (type==0){
                        wechatCodeView.setImageDrawable(null);
                        wechatCodeView.setVisibility(View.GONE);
                        wechatDelButton.setVisibility(View.GONE);
                        wechatSetButton.setText(getResources().getString(R.string.qrcode_set));
                    }else {
                        alipayCodeView.setImageDrawable(null);
                        alipayCodeView.setVisibility(View.GONE);
                        alipayDelButton.setVisibility(View.GONE);
                        alipaySetButton.setText(getResources().getString(R.string.qrcode_set));
                    }
                }else {
                    UIWidgetUtil.showToast(self(), self().getString(R.string.qrcode_update_suc));
                    if (type==0){
                        // After a successful upload the cloud name passed in is loaded straight
                        // into the image view with caching disabled.
                        Glide.with(self()).load(url)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_def_cover).into(wechatCodeView);
                        wechatCodeView.setVisibility(View.VISIBLE);
                        wechatDelButton.setVisibility(View.VISIBLE);
                        wechatSetButton.setText(getResources().getString(R.string.qrcode_update));
                    }else {
                        Glide.with(self()).load(url)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.mipmap.ic_def_cover).into(alipayCodeView);
                        alipayCodeView.setVisibility(View.VISIBLE);
                        alipayDelButton.setVisibility(View.VISIBLE);
                        alipaySetButton.setText(getResources().getString(R.string.qrcode_update));
                    }
                }
                if (loadingDialog!=null&&loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog=null;
                }
                hideLoading();
            }

            @Override
            public void onError(String errorStr) {
                // The error toast is chosen by the same empty-URL test, so delete and update
                // failures show different messages.
                if (url.isEmpty()){
                    UIWidgetUtil.showToast(self(), self().getString(R.string.coll_his_dialog_toast_err));
                }else {
                    UIWidgetUtil.showToast(self(), self().getString(R.string.qrcode_update_err));
                }
                hideLoading();
            }

            @Override
            public void onFailure(String failureStr) {
                if (url.isEmpty()){
                    UIWidgetUtil.showToast(self(), self().getString(R.string.coll_his_dialog_toast_err));
                }else {
                    UIWidgetUtil.showToast(self(), self().getString(R.string.qrcode_update_err));
                }
                hideLoading();
            }
        });
    }

    /**
     * Creates and shows a dialog only when none is held.
     */
    private void showLoading(){
        if (loadingDialog==null){
            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();
        }
    }
    private void hideLoading(){
        if (loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog=null;
        }
    }
}
