/*
 * Base for fragments in which a subclass supplies a layout id, builds its views in initViews once
 * the activity exists, and loads data in initData at most once. Data loads the first time the
 * fragment is both created and shown. Visibility arrives through setUserVisibleHint, which can be
 * called before onCreate, and onResume covers that case. The same hint triggers the page start and
 * page end analytics events.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.view.activity.PersonCenterAct;

public abstract class FragmentBase extends Fragment {
    protected Context context;
    protected View rootView;
    protected String profileUserId = "";
    protected final int requestCode = 101;
    private boolean created = false;
    private boolean dataLoaded = false;
    private boolean visible = false;

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public boolean isCreated() {
        return created;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PersonCenterAct) {
            PersonCenterAct activity = (PersonCenterAct) context;
            // Set only when the host is PersonCenterAct; otherwise it stays empty.
            profileUserId = activity.getProfileUserId();
        }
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

        // This covers a fragment that was made visible before onCreate had set created.
        if (!dataLoaded && visible) {
            initData();
            dataLoaded = true;
        }
    }


    private String getClassName() {
        String name = getClass().toString();
        // For example, "class com.example.HomeFrag" becomes "HomeFrag"; an inner class keeps its $
        // suffix.
        name = name.substring(name.lastIndexOf(".") + 1, name.length());
        return name;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    protected abstract int getLayoutId();

    protected void initViews() {

    }

    protected void initData() {
    }


    protected String getUserId() {
        String cacheId = PrefsHelper.getInstance().getString("cacheUserId", "-1");
        // The default "-1" is returned when no id is cached. A stored "-1" is treated the same
        // way, so both cases return null.
        if (cacheId.equals("-1")) {
            return null;
        }
        return cacheId;
    }
}
