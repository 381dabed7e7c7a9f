/*
 * Shows a user's profile: a collapsing header with avatar, gender badge, name, motto and follow
 * and fan counts over three paged tabs, plus a title-bar button that follows or unfollows that
 * user. onCreate takes the nickname, avatar URL and user id from the launching Intent.
 * initTitleBar then builds the caption bar and follow button, and initContentViews builds the
 * header, pager and tabs before calling fetchUserInfo. The fetched result goes through
 * bindUserInfo, which stores the UserInfo that the follow button, back handling and
 * updateFollowButton all read. A successful follow or unfollow refetches the profile instead of
 * editing it locally, and tapping either count opens PersonFansFollowAct with a showType code.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.view.adapter.PersonCenterFragmentAdapter;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.fragment.FragmentPersonCenterCollect;
import com.lorsalix.coopnovels.view.fragment.FragmentPersonCenterPublish;
import com.lorsalix.coopnovels.view.fragment.FragmentPersonCenterSection;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The views are found once in the init methods. The profile values start from the Intent extras
 * and are overwritten by bindUserInfo.
 */
public class PersonCenterAct extends BaseAct {

    private AppBarLayout appBar;
    private View headView;
    private ImageView avatarView;
    private ImageView sexView;
    private TextView nameView;
    private TextView followView;
    private TextView fansView;
    private TextView tagView;

    private TextView rightTextView;
    private ImageView rightIconView;
    /**
     * Mutated copy of the caption bar background. Its alpha runs from 0 to 255 as the header
     * collapses.
     */
    private Drawable captionBackground;

    private String nickName = "";
    private String avatarUrl = "";
    private String userId = "";
    /**
     * Null until the first successful fetch. Until then a follow tap does nothing and
     * onBackPressed sets no result.
     */
    private UserInfo userInfo;
    private View rightLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_person_center);
        // The extras fill the caption and header at once, before fetchUserInfo replaces them with
        // server data.
        Intent intent = getIntent();
        nickName = intent.getStringExtra("nickName");
        avatarUrl = intent.getStringExtra("avatar");
        userId = intent.getStringExtra("userId");

        initTitleBar();
        initContentViews();
    }

    private void initTitleBar() {
        findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // mutate() gives this view its own drawable state, so changing the alpha does not change
        // other views that share the same background resource.
        captionBackground = findViewById(R.id.caption).getBackground().mutate();
        captionBackground.setAlpha(0);
        ((TextView) findViewById(R.id.caption_title)).setText(nickName);

        rightLayout = findViewById(R.id.right_layout_flow);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
        // Pins the follow button to the right edge of the caption bar.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The button is hidden when the extras' userId equals the signed-in id. A null login id
        // shows it.
        if(getLoginUserId()!= null && getLoginUserId().equals(userId)) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
        }
        rightLayout.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_3_alpha), 0));
        // A single dialog serves every tap, and show is skipped while it is already visible, so
        // repeated taps do not stack it.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when checkLogin passes, the profile is not the signed-in user's own,
                // and a profile has been bound, so a tap made before the fetch returns is ignored.
                if (checkLogin() && !getLoginUserId().equals(userId)) {
                    if (userInfo != null) {
                        if (!loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                        // The analytics label is the follow flag before the request, as a string.
                        AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("star"), String.valueOf(userInfo.getFollow()));
                        JSONObject jobject = new JSONObject();
                        jobject.put("objectid", userId);
                        // 没有关注
                        ApiClient.sendRequest(userInfo.getFollow() == 0 ? "starsomeone" : "unstarsomeone", jobject.toString(), new ApiClient.ResponseCallback() {
                            @Override
                            public void onSuccess(String data) {
                                loadingDialog.dismiss();
                                // userInfo is replaced only when a fetch returns, so this normally
                                // still reads the state that chose the request: the score dialog
                                // follows a follow, not an unfollow.
                                if (userInfo.getFollow() == 0) {
                                    UIWidgetUtil.showScoreDialog(self(), AppUtils2.ScoreAction.SCORE_STAR.getScore());
                                }
                                // The new follow flag and counts come from a full refetch, not
                                // from a local edit.
                                fetchUserInfo();
                            }

                            @Override
                            public void onFailure(String error) {
                                loadingDialog.hide();
                            }

                            @Override
                            public void onError(String error) {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                }
            }
        });

        rightTextView = (TextView) findViewById(R.id.right_text_flow);
        rightTextView.setVisibility(View.VISIBLE);
        rightTextView.setTextSize(15f);
        rightIconView = (ImageView) findViewById(R.id.right_icon_flow);
        rightIconView.setVisibility(View.VISIBLE);
        rightTextView.setTextColor(Color.WHITE);

        setupLeftBar();
        // Shows the not-followed style until bindUserInfo passes the fetched flag.
        updateFollowButton(0);
    }

    private void initContentViews() {
        headView = findViewById(R.id.person_center_head);
        avatarView = findViewById(R.id.person_center_avatar);
        sexView = findViewById(R.id.person_center_sex);
        nameView = findViewById(R.id.person_center_name);

        followView = findViewById(R.id.person_center_follow);
        // The follow and fan counts are clickable, so their text color changes while pressed.
        followView.setTextColor(DrawableUtil.createPressedColorList(getResources().getColor(R.color.white_txt1), getResources().getColor(R.color.white)));
        fansView = findViewById(R.id.person_center_fans);
        fansView.setTextColor(DrawableUtil.createPressedColorList(getResources().getColor(R.color.white_txt1), getResources().getColor(R.color.white)));
        tagView = findViewById(R.id.person_center_tag);

        // A null or empty URL shows the launcher icon directly. Otherwise Glide also uses that
        // icon as the placeholder and on error.
        if (!TextUtils.isEmpty(avatarUrl)) {
            Glide.with(this).load(avatarUrl).
                    error(R.mipmap.ic_launcher_round)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .transform(new BitmapTransformation[]{new BorderTransformation(this, 1, Color.parseColor("#10000000"))})
                    .into(avatarView);

        } else {
            avatarView.setImageResource(R.mipmap.ic_launcher_round);
        }

        nameView.setText(nickName);

        ViewPager viewPager = (ViewPager) findViewById(R.id.person_center_vp);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new FragmentPersonCenterPublish());
        fragments.add(new FragmentPersonCenterSection());
        fragments.add(new FragmentPersonCenterCollect());
        // Tab positions 0, 1 and 2 are publish, section and collect, in that order. onTabSelected
        // logs these positions.
        viewPager.setAdapter(new PersonCenterFragmentAdapter(fragments, getSupportFragmentManager()));

        appBar = findViewById(R.id.person_center_appbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // AppBarLayout reports 0 when fully expanded and negative values as it collapses.
                // The sign is flipped so the offset grows with scrolling.
                offset = -offset;

                // alpha is the scrolled share of the bar height minus 54 dp and the status bar
                // height. With a 400 px range and an offset of 300, alpha is 0.75: the caption
                // background gets 191 and the title stays empty. Above 0.95 the caption is opaque,
                // the header is hidden and the name appears in the title.
                float alpha = (float) offset / (appBar.getHeight() - AppUtils.dpToPx(self(), 54.0F) - AppUtils.getStatusBarHeight());
                if ((alpha - 0.95F) > 0) {
                    captionBackground.setAlpha(255);
                    headView.setAlpha(0);
                    ((TextView) findViewById(R.id.caption_title)).setText(nickName);
                } else if (alpha - 0.7F > 0) {
                    captionBackground.setAlpha((int) (alpha * 255));
                    headView.setAlpha(1);
                    ((TextView) findViewById(R.id.caption_title)).setText("");
                } else {
                    headView.setAlpha(1);
                    ((TextView) findViewById(R.id.caption_title)).setText("");
                    captionBackground.setAlpha(0);
                }
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.person_center_tl_tab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("tab"), String.valueOf(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        View.OnClickListener onClickFollow = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showType codes for PersonFansFollowAct: on the user's own profile, -1 opens
                // follows and -2 opens fans; on another user's profile, 0 opens follows and 1
                // opens fans. A null login id counts as another user's profile.
                int showType=0;
                if (getLoginUserId()!= null && userId.equals(getLoginUserId())) {
                    showType = -1;
                    if (v.getId() == R.id.person_center_fans) {
                        showType = -2;
                    }
                } else {
                    if (v.getId() == R.id.person_center_fans) {
                        showType = 1;
                    }
                }
                AnalyticsHelper.onEventWithLabel(self(), makeCacheKey("follow_fans"), String.valueOf(showType));
                Intent intent = new Intent(self(), PersonFansFollowAct.class);
                intent.putExtra("userId", userId);
                intent.putExtra("showType", showType);
                startActivity(intent);
            }
        };
        followView.setOnClickListener(onClickFollow);
        fansView.setOnClickListener(onClickFollow);

        // The fetch starts only after every view that bindUserInfo writes to has been found.
        fetchUserInfo();
    }

    /**
     * On the user's own profile the button is hidden. Otherwise a follow flag of 0 shows the
     * follow label with a white add icon, and any other value shows the followed label with a
     * tick; each icon is tinted to match its text color.
     */
    private void updateFollowButton(int follow) {
        if(getLoginUserId()!=null && userId.equals(getLoginUserId())) {
            rightLayout.setVisibility(View.GONE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            if (follow == 0) {
                rightTextView.setText(getResources().getString(R.string.fans_follow_follow));
                int color = getResources().getColor(R.color.white);
                rightTextView.setTextColor(color);
                rightIconView.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_add, color));
            } else {
                rightTextView.setText(getResources().getString(R.string.fans_follow_followed));
                int color = getResources().getColor(R.color.white_txt1);
                rightTextView.setTextColor(color);
                rightIconView.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_tick, color));
            }
        }
    }

    /**
     * Stores the fetched profile and rewrites the header from it. nickName and avatarUrl are
     * replaced too, so the collapsed caption shows the server nickname. A gender other than 1 or
     * 2, or an empty motto, leaves that view as it was.
     */
    private void bindUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        nickName = userInfo.getNickname();
        avatarUrl = userInfo.getHeader();
        if (!TextUtils.isEmpty(avatarUrl)) {
            Glide.with(this).load(avatarUrl).
                    error(R.mipmap.ic_launcher_round)
                    .placeholder(R.mipmap.ic_launcher_round)
                    .transform(new BitmapTransformation[]{new BorderTransformation(this, 1, Color.parseColor("#10000000"))})
                    .into(avatarView);

        } else {
            avatarView.setImageResource(R.mipmap.ic_launcher_round);
        }
        if (userInfo.getGender() == 1) {
            sexView.setBackgroundResource(R.drawable.circle_bg_blue);
            sexView.setImageDrawable(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_man, getResources().getColor(R.color.white)));
        } else if (userInfo.getGender() == 2) {
            sexView.setBackgroundResource(R.drawable.circle_bg_red2);
            sexView.setImageDrawable(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_woman, getResources().getColor(R.color.white)));
        }

        nameView.setText(userInfo.getNickname());

        followView.setText(String.format(getString(R.string.person_center_fmt_follow), AppUtils.formatWanValue(userInfo.getStarscount())));
        fansView.setText(String.format(getString(R.string.person_center_fmt_fans), AppUtils.formatWanValue(userInfo.getFanscount())));
        if (!TextUtils.isEmpty(userInfo.getMotto())) {
            tagView.setText(userInfo.getMotto());
        }

        // The button takes the fetched follow flag.
        updateFollowButton(userInfo.getFollow());
    }

    /**
     * Posts getuserinfo with a JSON body holding this profile's userid, and passes the parsed
     * result to bindUserInfo.
     */
    private void fetchUserInfo() {
        String url = "getuserinfo";
        String params = "{\"userid\":\"" + userId + "\"}";
        ApiClient.sendRequest(url, params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String data) {
                UserInfo userInfo = JSON.parseObject(data, UserInfo.class);
                // A null parse result, and both failure callbacks, keep the values from the extras
                // on screen. A screen already closed binds nothing: Glide refuses a destroyed one.
                if (userInfo != null && !isDestroyed()) {
                    bindUserInfo(userInfo);
                }
            }

            @Override
            public void onFailure(String error) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request code 1000 triggers a refetch. Every result still reaches the
        // superclass.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1000) {
                fetchUserInfo();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the userId from the extras; nothing in this class changes it after onCreate.
     */
    public String getProfileUserId() {
        return userId;
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK to the caller only when the bound profile shows a follow flag of 1.
        // Before the first fetch, or when that flag is 0, the result is left unchanged.
        if (userInfo != null && (userInfo.getFollow() == 1)) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
