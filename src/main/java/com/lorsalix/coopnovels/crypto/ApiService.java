/*
 * Declares the Retrofit endpoints the app calls. Almost every method is a POST to a fixed relative
 * path that takes caller-built headers and a ready-made request body and returns the raw
 * ResponseBody, so building the payload and parsing the reply both happen in the caller. The one
 * exception is fetchUrl, a bare GET to a URL given at call time. A returned Call sends nothing
 * until execute or enqueue is invoked, each Call runs only once, and the caller must close every
 * ResponseBody to release its connection.
 */
package com.lorsalix.coopnovels.crypto;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * API服务接口 - 定义所有网络API调用
 */
public interface ApiService {

    @POST("supportsection")
    Call<ResponseBody> supportSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    /**
     * These paths have no leading slash, so Retrofit appends each one to the base URL's path; a
     * leading slash would resolve it from the host root instead.
     */
    @POST("publishcomment")
    Call<ResponseBody> publishComment(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deletecomment")
    Call<ResponseBody> deleteComment(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getcomments")
    Call<ResponseBody> getComments(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getselfcomments")
    Call<ResponseBody> getSelfComments(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("likecomment")
    Call<ResponseBody> likeComment(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    /**
     * No method here takes path or query parameters, so the item a call adds, removes or reads is
     * identified only inside the body the caller builds.
     */
    @POST("addcollection")
    Call<ResponseBody> addCollection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deletecollection")
    Call<ResponseBody> deleteCollection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    /**
     * Only the annotation string reaches the server: the method is deleteAllCollections but posts
     * to deleteallcollection, so renaming the method is harmless while editing the path changes
     * the endpoint.
     */
    @POST("deleteallcollection")
    Call<ResponseBody> deleteAllCollections(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getcollectinfo")
    Call<ResponseBody> getCollectInfo(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("createhistory")
    Call<ResponseBody> createHistory(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("updatehistory")
    Call<ResponseBody> updateHistory(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deletehistories")
    Call<ResponseBody> deleteHistories(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deleteallhistory")
    Call<ResponseBody> deleteAllHistory(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("gethistory")
    Call<ResponseBody> getHistory(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("starsomeone")
    Call<ResponseBody> starSomeone(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("unstarsomeone")
    Call<ResponseBody> unstarSomeone(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("unstarallpeople")
    Call<ResponseBody> unstarAllPeople(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getuserfans")
    Call<ResponseBody> getUserFans(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getuserstars")
    Call<ResponseBody> getUserStars(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("viewarticle")
    Call<ResponseBody> viewArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getselfinfo")
    Call<ResponseBody> getSelfInfo(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("searcharticle")
    Call<ResponseBody> searchArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getnewmsgcount")
    Call<ResponseBody> getNewMsgCount(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getnewmsglist")
    Call<ResponseBody> getNewMsgList(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("binddevice")
    Call<ResponseBody> bindDevice(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @GET
    Call<ResponseBody> fetchUrl(@Url String url);

    @POST("getauthcode")
    Call<ResponseBody> getAuthCode(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("feedback")
    Call<ResponseBody> feedback(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getfollowusersarticles")
    Call<ResponseBody> getFollowUsersArticles(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    /**
     * The path want2write, not the method name wantToWrite, is what gets sent.
     */
    @POST("want2write")
    Call<ResponseBody> wantToWrite(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("unacceptsection")
    Call<ResponseBody> unacceptSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("acceptsection")
    Call<ResponseBody> acceptSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("editsection")
    Call<ResponseBody> editSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("editarticle")
    Call<ResponseBody> editArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("dailysign")
    Call<ResponseBody> dailySign(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getstarsdynamic")
    Call<ResponseBody> getStarsDynamic(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getpublishsectionarticles")
    Call<ResponseBody> getPublishSectionArticles(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getarticlesectionsofuser")
    Call<ResponseBody> getArticleSectionsOfUser(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getarticlescovers")
    Call<ResponseBody> getArticlesCovers(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    /**
     * The only path with two segments, so it resolves to webapp/getcontent beneath the base path
     * instead of sitting directly under it.
     */
    @POST("webapp/getcontent")
    Call<ResponseBody> getWebappContent(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getuserallreceipturl")
    Call<ResponseBody> getUserAllReceiptUrl(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("updateuserreceipturl")
    Call<ResponseBody> updateUserReceiptUrl(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("umenglogin")
    Call<ResponseBody> umengLogin(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("updateuserinfo")
    Call<ResponseBody> updateUserInfo(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("bindphone")
    Call<ResponseBody> bindPhone(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("rebindphone")
    Call<ResponseBody> rebindPhone(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    /**
     * The three password methods (setpwd, resetpwd, changepwd) share one shape; they differ only
     * in path and in the body the caller sends.
     */
    @POST("setpwd")
    Call<ResponseBody> setPassword(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("resetpwd")
    Call<ResponseBody> resetPassword(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("changepwd")
    Call<ResponseBody> changePassword(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getuserinfo")
    Call<ResponseBody> getUserInfo(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("likeuser")
    Call<ResponseBody> likeUser(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("publisharticle")
    Call<ResponseBody> publishArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deletearticle")
    Call<ResponseBody> deleteArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("updatearticlecover")
    Call<ResponseBody> updateArticleCover(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("gethotarticles")
    Call<ResponseBody> getHotArticles(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getbannerinfo")
    Call<ResponseBody> getBannerInfo(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getarticle")
    Call<ResponseBody> getArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getarticles")
    Call<ResponseBody> getArticles(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getpublisharticles")
    Call<ResponseBody> getPublishArticles(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("likearticle")
    Call<ResponseBody> likeArticle(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("publishsection")
    Call<ResponseBody> publishSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deletesection")
    Call<ResponseBody> deleteSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("deletearticlesection")
    Call<ResponseBody> deleteArticleSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getsection")
    Call<ResponseBody> getSection(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getarticlesections")
    Call<ResponseBody> getArticleSections(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getindexsections")
    Call<ResponseBody> getIndexSections(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);

    @POST("getpublishsections")
    Call<ResponseBody> getPublishSections(@HeaderMap Map<String, String> headers, @Body RequestBody requestBody);
}
