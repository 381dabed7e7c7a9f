package com.lorsalix.coopnovels.crypto;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.util.OssClient;
import com.lorsalix.coopnovels.util2.AppConstants;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PrefsHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.POST;

/**
 * The app's way to its server. Requests are the ApiService calls, picked by the name in their
 * POST annotation; the body is the caller's JSON as it is, and the header "userid" names the
 * signed-in user ("-1" when signed out). The server replies {"code":0,"message":"","data":...}.
 * Each request runs on its own thread; its callback runs on the main thread.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final String SERVER_PROPERTY = "coopnovels.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8086/";
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** The web page where a text can be typed on a PC and then fetched with requestPcEditContent. */
    public static String webEditUrl;
    /** Base of the share pages (sharenotesinfo/<id>, sharesectioninfo/<id>). */
    public static String shareServer;

    static {
        baseUrl();
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static ApiService service;
    private static String serviceBase;
    private static Map<String, Method> requests;

    public interface ResponseCallback {
        /** data: the reply's data as JSON text ("{}" when it has none). */
        void onSuccess(String data);

        /** error: {"code":N,"message":"..."} when the server refused the request. */
        void onError(String error);

        /** The server could not be reached or did not answer properly. */
        void onFailure(String requestUrl);
    }

    /** What an uploaded image is; each kind has its own folder in the object storage. */
    public enum ImageType {
        QRCODE("qrcode"), COVER("cover"), HEAD("head");

        private final String folder;

        ImageType(String folder) {
            this.folder = folder;
        }
    }

    /**
     * The server's address, read from the system property "coopnovels.server" on every call. It
     * ends with "/". webEditUrl and shareServer follow it.
     */
    public static String baseUrl() {
        String base = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        webEditUrl = base + "webapp/edit";
        shareServer = base;
        return base;
    }

    private static synchronized ApiService getService(String base) {
        if (service == null || !base.equals(serviceBase)) {
            service = new Retrofit.Builder().baseUrl(base).build().create(ApiService.class);
            serviceBase = base;
        }
        return service;
    }

    private static synchronized Method findRequest(String name) {
        if (requests == null) {
            requests = new HashMap<String, Method>();
            for (Method method : ApiService.class.getMethods()) {
                POST post = method.getAnnotation(POST.class);
                if (post != null) {
                    requests.put(post.value(), method);
                }
            }
        }
        return requests.get(name);
    }

    /**
     * POSTs json to <base><name>, e.g. "getarticles". The callback may be null.
     */
    public static void sendRequest(final String name, final String json, final ResponseCallback callback) {
        final String base = baseUrl();
        new Thread("ApiClient." + name) {
            @Override
            public void run() {
                String url = base + name;
                try {
                    Method method = findRequest(name);
                    if (method == null) {
                        throw new IOException("unknown request " + name);
                    }
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("userid", PrefsHelper.getInstance().getString("cacheUserId", "-1"));
                    RequestBody body = RequestBody.create(JSON_TYPE, json);
                    @SuppressWarnings("unchecked")
                    Call<ResponseBody> call = (Call<ResponseBody>) method.invoke(getService(base), headers, body);
                    deliver(call.execute(), url, callback);
                } catch (Exception e) {
                    Logger.error(TAG, url + " failed: " + e);
                    fail(url, callback);
                }
            }
        }.start();
    }

    /**
     * Fetches the text typed on the PC web page: body {"loginid": the code shown on that page};
     * the reply's data is {"content": Base64 of the text}.
     */
    public static void requestPcEditContent(JSONObject body, ResponseCallback callback) {
        sendRequest("webapp/getcontent", body.toJSONString(), callback);
    }

    /**
     * GETs the ad settings; data is {"adConfig":[{"name":...,"isLoad":...,"failMaxCount":...}]}.
     */
    public static void loadAdConfig(final ResponseCallback callback) {
        final String base = baseUrl();
        new Thread("ApiClient.adconfig") {
            @Override
            public void run() {
                String url = base + "config/adconfig";
                try {
                    deliver(getService(base).fetchUrl(url).execute(), url, callback);
                } catch (Exception e) {
                    Logger.error(TAG, url + " failed: " + e);
                    fail(url, callback);
                }
            }
        }.start();
    }

    /**
     * GETs <base><name> and returns the reply's data as JSON text. Blocks: call it on a worker
     * thread. Throws when the server cannot be reached or refuses.
     */
    public static String fetchConfig(String name) throws Exception {
        String base = baseUrl();
        JSONObject reply = readReply(getService(base).fetchUrl(base + name).execute());
        if (reply.getIntValue("code") != 0) {
            throw new IOException(name + ": " + errorText(reply));
        }
        return dataText(reply);
    }

    /**
     * Uploads the local file as "<folder of type>/<objectName>" to the object storage. Runs on its
     * own thread; the callback gets onUploaded(full address of the file) or onUploadFailed() on
     * that thread.
     */
    public static void uploadImage(final ImageType type, final String localPath, final String objectName,
                                   final OssClient.OssCallback callback) {
        final String endpoint = baseUrl() + "oss/";
        new Thread("ApiClient.upload") {
            @Override
            public void run() {
                try {
                    OssClient.uploadFile(endpoint, AppConstants.OSS_BUCKET, AppConstants.OSS_ACCESS_KEY_ID,
                            AppConstants.OSS_ACCESS_KEY_SECRET, type.folder + "/" + objectName, true, localPath, callback);
                } catch (Exception e) {
                    Logger.error(TAG, "upload " + objectName + " failed: " + e);
                }
            }
        }.start();
    }

    /**
     * Deletes a file that uploadImage stored, named by its full address. Runs on its own thread;
     * the callback may be null.
     */
    public static void downloadFile(final String cloudUrl, final OssClient.OssCallback callback) {
        final String endpoint = baseUrl() + "oss/";
        new Thread("ApiClient.delete") {
            @Override
            public void run() {
                try {
                    OssClient.deleteObject(endpoint, AppConstants.OSS_BUCKET, AppConstants.OSS_ACCESS_KEY_ID,
                            AppConstants.OSS_ACCESS_KEY_SECRET, cloudUrl, false, callback);
                } catch (Exception e) {
                    Logger.error(TAG, "delete " + cloudUrl + " failed: " + e);
                }
            }
        }.start();
    }

    private static JSONObject readReply(Response<ResponseBody> response) throws IOException {
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code());
        }
        return JSON.parseObject(response.body().string());
    }

    private static String dataText(JSONObject reply) {
        Object data = reply.get("data");
        return data == null ? "{}" : JSON.toJSONString(data);
    }

    private static String errorText(JSONObject reply) {
        JSONObject error = new JSONObject();
        error.put("code", reply.getIntValue("code"));
        error.put("message", reply.getString("message"));
        return error.toJSONString();
    }

    private static void deliver(Response<ResponseBody> response, String url, final ResponseCallback callback)
            throws IOException {
        final JSONObject reply = readReply(response);
        if (callback == null) {
            return;
        }
        final boolean success = reply.getIntValue("code") == 0;
        final String text = success ? dataText(reply) : errorText(reply);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSuccess(text);
                } else {
                    callback.onError(text);
                }
            }
        });
    }

    private static void fail(final String url, final ResponseCallback callback) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(url);
            }
        });
    }
}
