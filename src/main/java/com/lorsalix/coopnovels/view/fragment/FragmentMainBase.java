package com.lorsalix.coopnovels.view.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.activity.MsgAct;
import com.lorsalix.coopnovels.view.activity.ThirdLoginAct;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;

import java.lang.ref.SoftReference;

/**
 * Base for the main tab fragments. They share one static unread-message count, shown as a badge on
 * the title bar's right button.
 */
public abstract class FragmentMainBase extends Fragment {
    protected Context context;
    protected View rootView;
    protected final int REQUEST_CODE_MSG = 100;
    protected final int REQUEST_CODE_LOGIN = 101;
    protected boolean created = false;
    protected boolean dataLoaded = false;
    protected boolean visible = false;

    private MyReceiver receiver;
    /**
     * PUSH_ACTION asks for a fresh unread count. RESET_ACTION makes hidden tabs reload the next
     * time they are shown.
     */
    public static String PUSH_ACTION = "com.coop.umPush";
    public static String RESET_ACTION = "com.coop.reset";

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), null);
        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            AnalyticsHelper.onPageStart(getClassName());
            if (created) {
                if (!dataLoaded) {
                    dataLoaded = true;
                    initData();
                } else {
                    // Already loaded: refresh the badge on every revisit, because another tab may
                    // have changed the shared count. FragmentMine also reloads user info.
                    updateMsgBadge();
                    if (this instanceof FragmentMine) {
                        ((FragmentMine)this).loadUserInfo();
                    }
                }
            }
        } else {
            if (!created) {
                return;
            }
            if (visible) {
                AnalyticsHelper.onPageEnd(getClassName());
            }
        }

        visible = isVisibleToUser;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!dataLoaded && visible) {
            initData();
            dataLoaded = true;
        }
    }

    private String getClassName() {
        String name = getClass().toString();
        name = name.substring(name.lastIndexOf(".") + 1, name.length());
        return name;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MsgAct may return -1, which is treated as no unread messages.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_MSG) {
            int count = data.getIntExtra("notifyCount", 0);
            notifyCount = count == -1 ? 0 : count;
            updateMsgBadge();
        }
    }

    protected abstract int getLayoutId();

    protected void initViews() {

    }

    protected void initData() {
        Logger.error("TAG", "initData name = " + getClass().getSimpleName());
        // FragmentNovels has no message button or badge, so this wiring and updateMsgBadge skip
        // it.
        if (!(this instanceof FragmentNovels)) {
            ImageView rightIcon = (ImageView) rootView.findViewById(R.id.right_icon);
            rightIcon.setImageDrawable(DrawableUtil.createTintedIconSelector(context, R.mipmap.ic_msg));
            rootView.findViewById(R.id.right_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsHelper.onEvent(context, FragmentMainBase.this.getClass().getSimpleName() + "_message");
                    if (requireLogin()) {
                        Intent intent = new Intent(context, MsgAct.class);
                        intent.putExtra("formMainAct", true);
                        // The result comes back through onActivityResult with REQUEST_CODE_MSG,
                        // which resets the badge.
                        startActivityForResult(intent, REQUEST_CODE_MSG);
                    }

                }
            });

            int selectBg = rootView.getResources().getColor(R.color.gray_3_alpha);
            rootView.findViewById(R.id.right_layout).setBackgroundDrawable(DrawableUtil.createColorSelector(selectBg, Color.TRANSPARENT));
            rootView.findViewById(R.id.left_layout).setBackgroundDrawable(DrawableUtil.createColorSelector(selectBg, Color.TRANSPARENT));
            updateMsgBadge();
        }
        // Register once per view lifetime. onDestroyView unregisters and clears the field, so the
        // next initData registers again.
        if (receiver == null) {
            receiver = new MyReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(PUSH_ACTION);
            filter.addAction(RESET_ACTION);
            context.registerReceiver(receiver, filter);
        }
    }


    @Override
    public void onDestroyView() {
        if (receiver != null) {
            // Must use the same context the receiver was registered on.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Stops any spinner so it is not still running when the tab returns.
        if (getRefreshLayout() != null) {
            stopRefreshing(getRefreshLayout());
        }
        super.onStop();
    }

    protected void updateMsgBadge() {
        if (this instanceof FragmentNovels) {
            return;
        }
        TextView rightText = (TextView) rootView.findViewById(R.id.right_text);
        // The size is 10 sp. Counts above 99 are clamped in the shared field itself; for example,
        // 150 is stored and shown as "99".
        rightText.setTextSize(10);
        if (notifyCount > 0) {
            if (notifyCount > 99) {
                notifyCount = 99;
            }
            rightText.setText(String.valueOf(notifyCount));
            rightText.setVisibility(View.VISIBLE);
        } else {
            rightText.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so every main tab shows the same count.
     */
    public static int notifyCount;

    public static class MyReceiver extends BroadcastReceiver {
        /**
         * A SoftReference lets the fragment be reclaimed. Once it is gone, broadcasts are ignored.
         */
        SoftReference<FragmentMainBase> fragmentRef;

        public MyReceiver() {
        }

        public MyReceiver(FragmentMainBase fragment) {
            fragmentRef = new SoftReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentMainBase fragment = fragmentRef.get();
            if (fragment != null) {
                String action = intent.getAction();
                if (action.equals(RESET_ACTION)) {
                    // Only hidden tabs are marked for reload; the visible tab keeps its data.
                    if (!fragment.getUserVisibleHint()) {
                        fragment.setDataLoaded(false);
                    }
                } else if (action.equals(PUSH_ACTION)) {
                    // Fetch only while logged in and while no count is pending. A nonzero count is
                    // not refreshed by pushes.
                    if (fragment.getUserId() != null && notifyCount == 0) {
                        fragment.fetchMsgCount();
                    }
                }
            }
        }
    }

    /**
     * Allows only one getnewmsgcount request at a time. Every callback clears the flag, so a
     * failure does not block later fetches.
     */
    boolean canFetchMsgCount = true;

    public void fetchMsgCount() {
        // When logged out, requireLogin opens the login screen instead of fetching.
        if (requireLogin() && canFetchMsgCount) {
            canFetchMsgCount = false;
            ApiClient.sendRequest("getnewmsgcount", "{\"type\":0}", new ApiClient.ResponseCallback() {
                @Override
                public void onSuccess(String s) {
                    JSONObject result = JSON.parseObject(s);
                    Integer count = result.getInteger("count");
                    // A missing "count" field is read as 0.
                    notifyCount = count == null ? 0 : count;
                    // Hidden tabs skip the redraw and pick up the new count when shown again.
                    if (getUserVisibleHint()) {
                        updateMsgBadge();
                    }

                    canFetchMsgCount = true;
                }

                @Override
                public void onError(String s) {
                    canFetchMsgCount = true;
                }

                @Override
                public void onFailure(String s) {
                    canFetchMsgCount = true;
                }
            });
        }
    }


    protected abstract SuperSwipeRefreshLayout getRefreshLayout();

    protected void stopRefreshing(SuperSwipeRefreshLayout srl) {
        // Only one state is cleared; refreshing takes precedence over load-more.
        if (srl.isRefreshing()) {
            srl.setRefreshing(false);
        } else if (srl.isLoadingMore()) {
            srl.setLoadMore(false);
        }
    }

    protected void saveUserInfo(UserInfo userInfo) {
        PrefsHelper.getInstance().putString("cacheUserInfo", JSON.toJSONString(userInfo));
        // cacheUserId is what getUserId and requireLogin read as the login state.
        PrefsHelper.getInstance().putString("cacheUserId", userInfo.getUserid());
    }

    protected UserInfo getUserInfo() {
        String cacheUserInfo = PrefsHelper.getInstance().getString("cacheUserInfo", "-1");
        // Returns null when nothing is cached.
        if (cacheUserInfo.equals("-1")) {
            return null;
        }
        UserInfo userInfo =JSON.parseObject(cacheUserInfo, UserInfo.class);
        return userInfo;
    }

    protected String getUserId() {
        String cacheId = PrefsHelper.getInstance().getString("cacheUserId", "-1");
        if (cacheId.equals("-1")) {
            return null;
        }
        return cacheId;
    }

    /**
     * 如果登录就回调成功，否则跳转登录页面；
     */
    protected boolean requireLogin() {
        boolean isLogin = getUserId() != null;
        if (!isLogin) {
            Intent intent = new Intent(context, ThirdLoginAct.class);
            // Reuses a login screen already in the task instead of stacking another. The caller
            // gets false now; the login result arrives later under REQUEST_CODE_LOGIN.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
        }

        return isLogin;
    }
}
