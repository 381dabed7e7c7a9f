/*
 * Drives the home tab: a header with a banner carousel, a grid of hot articles and a
 * history/collect strip, above a paged list of articles. Loading runs as a chain: loadBanners,
 * then loadHotArticles, then loadArticles. Each success advances loadStage, so a pull-to-refresh
 * resumes at the first stage that has not yet succeeded, and push-to-load-more appends pages only
 * once both header stages are done. The loading dialog, loadStage and newsOffset are shared by all
 * of these network callbacks. Scroll and touch listeners slide the caption bar in and out by
 * changing its top margin, and an ad item may be spliced into the article list.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.BannerItem;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.bean.HotArticle;
import com.lorsalix.coopnovels.bean.UserInfo;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AdHelper;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppConstants;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.activity.BaseAct;
import com.lorsalix.coopnovels.view.activity.CollectAndHistoryAct;
import com.lorsalix.coopnovels.view.activity.GuideAct;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.activity.NovelsDetailAAct;
import com.lorsalix.coopnovels.view.activity.NovelsSimpleAct;
import com.lorsalix.coopnovels.view.activity.PersonCenterAct;
import com.lorsalix.coopnovels.view.activity.SearchAct;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.HomeHisCollectRycAdapter;
import com.lorsalix.coopnovels.view.adapter.HotArticleRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NovelNormalRycAdapter;
import com.lorsalix.coopnovels.view.adapter.wrapper.HeaderAndFooterWrapper;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.GridSpacingItemDecoration;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.velronor.core.AdLoadListener;
import com.velronor.core.VelroNor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMain extends FragmentMainBase
{
	private static final String TAG = "FragmentMain";

	// Advertisement Related
	private AdHelper.AdInfo adInfo;
	/**
	 * Becomes true once adItem has been placed at index 25 during a load-more. It is reset to
	 * false whenever a first page replaces the list, so the ad is inserted at most once per loaded
	 * list.
	 */
	boolean adInserted	= false;
	/**
	 * Set back to true when a ReadyFlagAction built for this fragment runs.
	 */
	boolean ready		= true;
    /**
     * Placeholder article that carries only the ad id and ad context, built in loadFeedAd's
     * success callback. While it is null, loadArticles inserts no ad.
     */
    ArticleBean adItem;

	// UI
	private View      headView;
	/**
	 * Carousel in the list header; its auto-play is started and stopped as the fragment becomes
	 * visible or hidden.
	 */
	private BGABanner banner;
	/**
	 * 54dp in pixels. The caption's top margin moves between 0 (fully shown) and -captionHeight
	 * (fully hidden).
	 */
	private int       captionHeight;
	private int       toolbarHeight;
	/**
	 * 46dp in pixels; the scroll-settle check treats a tab view bottom margin equal to this value
	 * as its resting position.
	 */
	private int       bottomMarginBase;

	private HotArticleRycAdapter   hotAdapter;
	private HomeHisCollectRycAdapter historyCollectAdapter;
	/**
	 * Wraps newsAdapter so that headView is shown as the first row, above the articles.
	 */
	private HeaderAndFooterWrapper    headerWrapper;

	/**
	 * Its tag serves as a flag: "up" after the finger lifts or the touch is cancelled, null
	 * otherwise. The scroll listener reads it to decide whether to snap the caption.
	 */
	private RecyclerView           newsRecycler;
	private NovelNormalRycAdapter  newsAdapter;

	/**
	 * Gives both pull-to-refresh and push-to-load-more. loadArticles reads isLoadingMore to choose
	 * between appending and replacing.
	 */
	private SuperSwipeRefreshLayout refreshLayout;
	private TextView                footerView;
	/**
	 * One dialog per fragment. Callers create it only when it is null or no longer showing,
	 * and set it back to null after dismissing it, so at most one is open at a time.
	 */
	private LoadingDialog    loadingDialog;
	/**
	 * Its top margin is changed directly or animated. Its tag holds the running ValueAnimator, or
	 * null when none is running.
	 */
	private View                    captionView;
	/**
	 * Taken from the hosting MainAct; here only its layout params are read.
	 */
	private View                    bottomBarView;
	private View                    tabLayoutView;

	// Data
	int              newsOffset		= 0;
	/**
	 * 0 until banners succeed, 1 until hot articles succeed, then 2. Each stage's success
	 * increments it once before starting the next stage.
	 */
	int              loadStage		= 0;

	/**
	 * Data index of the article last opened for a result, or -1 when none is pending;
	 * onActivityResult replaces the item at this index.
	 */
	private int clickedPosition		= -1;
	/**
	 * Ties the startActivityForResult call in the news item click to the branch in
	 * onActivityResult.
	 */
	private final int requestCode	= 200;


	@Override
	protected int getLayoutId ()
	{
		return R.layout.fragment_main;
	}


    @Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// The feed ad is requested only if GuideAct.velroNorReady is already true when the
		// fragment is created; otherwise adItem stays null for this fragment's life.
		if(GuideAct.velroNorReady)
			loadFeedAd();
	}


	/**
	 * First stage of the load chain: requests the first 10 banners. On success it may append a
	 * native ad banner, shows the carousel, increments loadStage and starts loadHotArticles.
	 */
	final void loadBanners ()
	{
		JSONObject object = new JSONObject ();
		object.put ("start", 0);
		object.put ("limit", 10);

		ApiClient.sendRequest ("getbannerinfo", object.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				JSONObject ret    = JSON.parseObject (result);
				// "details" is read as a string and parsed again. If it is absent, no banners are
				// shown, but the chain still goes on below.
				JSONArray  details = JSON.parseArray  (ret.getString ("details"));
				if (details != null)
				{
					String json = details.toString ();
					final List<BannerItem> banners = JSON.parseArray (json, BannerItem.class);

					// With the ad SDK ready, showBanners runs only from the ad listener, after
					// either outcome, so the carousel waits for the ad request to finish.
					if(GuideAct.velroNorReady)
					{
						final Map<String, String> params	= new HashMap<String, String>();
						params.put("ADID",AppConstants.BANNER_AD_ID);
						// Start time for the duration buckets reported once the ad loads.
						final long startTime = System.currentTimeMillis();

						AdLoadListener adLoadListener = new AdLoadListener()
						{
							@Override
							public void onAdLoaded(String adId, String adInfoJstr, String adCtx)
							{
								AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.OnLoaded", params);
								long endTime	= System.currentTimeMillis();

								long duration	= endTime - startTime;
								// Each load reports exactly one bucket by its upper bound; for
								// example, 1200 ms falls through the first two tests and is logged
								// as Duration_2000.
								if (duration < 500)
									AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_500", params);
								else if (duration < 1000)
									AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_1000", params);
								else if (duration < 2000)
									AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_2000", params);
								else if (duration < 3000)
									AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_3000", params);
								else
									AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_3000+", params);

								// If the ad info cannot be parsed, a toast is shown and the server
								// banners are displayed without an ad.
								adInfo	= AdHelper.parseAdInfo(adInfoJstr);
								if(adInfo == null)
								{
									UIWidgetUtil.showToast(context, "AdInfo foramt is error");
									showBanners(banners);
									return;
								}
								AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Native.OK", params);

								// The first media item's image becomes the cover. Object type 2
								// with clickUrl as the object id makes a click open that URL
								// through showBanners' delegate.
								String cover	= adInfo.mediaItems.get(0).imageUrl;
								BannerItem banner = new BannerItem();
								banner.setCover(cover);
								banner.setObjecttype(2);
								banner.setObjectid(adInfo.clickUrl);

								banners.add(banner);
								showBanners(banners);
							}

							@Override
							public void onAdLoadError(String adId, int errCode, String errMsg)
							{
								// Error details go into the same params map that the other events
								// of this request use.
								params.put("ErrCode", String.valueOf(errCode));
								params.put("ErrMsg", errMsg);
								AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Native.Fail", params);

								showBanners(banners);
							}
						};

						// The event reflects only whether the load call was accepted; the listener
						// reports the actual result later.
						if(VelroNor.loadAd(AppConstants.BANNER_AD_ID, true, adLoadListener) == true)
							AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Native.OK", params);
						else
							AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Native.Fail", params);
					}
					else
					{
						showBanners(banners);
					}
				}

				// Runs even when details is null and while the ad callback is still pending, so
				// hot articles load alongside the ad request.
				loadStage++;
				loadHotArticles ();
			}


			@Override
			public void onError (String result)
			{
				// The refresh indicator is stopped only if banners are still the current stage.
				// The chain ends here, and the next pull retries loadBanners because loadStage is
				// still 0.
				if (loadStage == 0)
					stopRefreshing (refreshLayout);

				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onFailure (String result)
			{
				if (loadStage == 0)
					stopRefreshing (refreshLayout);

				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}
		});
	}


	/**
	 * Builds parallel cover and title lists, using an empty string for a null title. The click
	 * delegate maps the clicked position back into the same banners list, so that list must keep
	 * the order passed to setData.
	 */
	private void showBanners(final List<BannerItem> banners)
	{
		List<String> covers = new ArrayList<String> ();
		List<String> titles = new ArrayList<String> ();
		for (BannerItem banner : banners)
		{
			covers.add (banner.getCover ());
			titles.add (banner.getTitle() == null ? "" : banner.getTitle());
		}

		banner.setData (covers, titles);
		banner.setDelegate (new BGABanner.Delegate<ImageView, String> ()
		{
			@Override
			public void onBannerItemClick (BGABanner banners2, ImageView imageView, String str, int pos)
			{
				AnalyticsHelper.onEvent (context, "FragmentMain_bannerItem");

				BannerItem banner = banners.get (pos);
				// Type 1 holds an article id, type 2 holds a URL opened with ACTION_VIEW; any
				// other type ignores the click.
				if (banner.getObjecttype () == 1)
				{
					// article
					openSimpleArticle (banner.getObjectid ());
				}
				else if (banner.getObjecttype () == 2)
				{
					// webpage
					Uri uri = Uri.parse (banner.getObjectid ());
					Intent it = new Intent (Intent.ACTION_VIEW, uri);
					startActivity (it);
				}
			}
		});
	}


	@Override
	public void onResume ()
	{
		Logger.error (TAG, "onResume");
		super.onResume ();

		// Acts only after the first load has got past the banner stage and while the fragment is
		// visible. The active tab is recognised by the history label's text color: gray_3 means
		// history is selected, as set by initData and the tab click handlers.
		if (created && dataLoaded && banner != null && loadStage > 0 && visible)
		{
			banner.startAutoPlay ();
			rootView.requestLayout ();
			rootView.invalidate ();

			TextView txtHistory = (TextView) headView.findViewById (R.id.home_history);
			if (txtHistory.getCurrentTextColor () == getResources ().getColor (R.color.gray_3))
				loadHistory (historyCollectAdapter);
			else
				loadCollect (historyCollectAdapter);
		}
	}


	@Override
	public void setUserVisibleHint (boolean isVisibleToUser)
	{
		Logger.error (TAG, "setUserVisibleHint = " + isVisibleToUser);
		super.setUserVisibleHint (isVisibleToUser);

		// Same guard as onResume but without the visible flag. Hiding stops auto-play; showing
		// restarts it and reloads the selected tab so its contents stay current.
		if (created && dataLoaded && banner != null && loadStage > 0)
		{
			if (!isVisibleToUser)
			{
				banner.stopAutoPlay ();
			}
			else
			{
				banner.startAutoPlay ();
				rootView.requestLayout ();
				rootView.invalidate ();

				TextView txtHistory = (TextView) headView.findViewById (R.id.home_history);
				if (txtHistory.getCurrentTextColor () == getResources ().getColor (R.color.gray_3))
					loadHistory (historyCollectAdapter);
				else
					loadCollect (historyCollectAdapter);
			}

		}
	}


	@Override
	public void onPause ()
	{
		Logger.error (TAG, "onPause");
		super.onPause ();

		// Auto-play is stopped under the same conditions under which onResume starts it.
		if (created && dataLoaded && banner != null && loadStage > 0 && visible)
			banner.stopAutoPlay ();
		resetScrollState (true);
	}


	@Override
	protected SuperSwipeRefreshLayout getRefreshLayout ()
	{
		return refreshLayout;
	}


	@Override
	protected void initData ()
	{
		// Resets paging state, wires the list listeners, shows the loading dialog and starts the
		// load chain with loadBanners. It then selects the history tab by default.
		super.initData ();
		showHeader ();

		// These resets make the first getarticles call ask for start 0 and make a later refresh
		// begin again at the banner stage.
		newsOffset				= 0;
		loadStage				= 0;
		clickedPosition			= -1;

		// Setup listeners
		newsAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener ()
		{
			@Override
			public void onItemClick (View view, int position)
			{
				AnalyticsHelper.onEvent(context, "FragmentMain_item");

				// Remembered so that the article returned by NovelsSimpleAct can replace this
				// entry in onActivityResult.
				clickedPosition			= position;
				ArticleBean article		= newsAdapter.getDatas().get(position);
				Intent it				= new Intent(context, NovelsSimpleAct.class);
				it.putExtra("article", article);
				startActivityForResult(it, requestCode);
			}

			@Override
			public void onItemLongClick (View view, int position)
			{
			}
		});

		newsAdapter.setOnItemIconListener(new NovelNormalRycAdapter.OnItemIconListener()
		{
			@Override
			public void onItemIconClick(ArticleBean article)
			{
				AnalyticsHelper.onEvent (context, "FragmentMain_item_avatar");

				Intent it = new Intent(context, PersonCenterAct.class);
				it.putExtra("nickName", article.getAuthorname());
				it.putExtra("avatar", article.getHeader());
				it.putExtra("userId", article.getAuthorid());
				startActivity(it);
			}
		});

		hotAdapter.setOnItemClickListener (new BaseRycAdapter.OnItemClickListener ()
		{
			@Override
			public void onItemClick (View view, int position)
			{
				AnalyticsHelper.onEvent (context, "FragmentMain_hotItem");

				// Hot items carry only an id, so the full article is fetched before it opens.
				String articleId = hotAdapter.getDatas ().get (position).getArticleid ();
				openSimpleArticle (articleId);
			}


			@Override
			public void onItemLongClick (View view, int position)
			{
			}
		});

		// A pull resumes at the first stage that has not succeeded. For example, if banners loaded
		// but hot articles failed, loadStage is 1, the pull retries loadHotArticles, and on
		// success that call moves to stage 2 and loads articles.
		refreshLayout.setOnPullRefreshListener (refreshLayout.new OnPullRefreshListener ()
		{
			@Override
			public void onRefresh ()
			{
				super.onRefresh ();

				if (loadStage == 2)
				{
					// Restarting at offset 0 while not loading more makes loadArticles replace the
					// list with a fresh first page.
					newsOffset = 0;
					loadArticles ();
				}
				else if (loadStage == 1)
					loadHotArticles ();
				else if (loadStage == 0)
					loadBanners ();
			}


			@Override
			public void onPullDistance (int distance)
			{
				super.onPullDistance (distance);
			}


			@Override
			public void onPullEnable (boolean enable)
			{
				super.onPullEnable (enable);
			}
		});

		refreshLayout.setOnPushLoadMoreListener (new SuperSwipeRefreshLayout.OnPushLoadMoreListener ()
		{
			@Override
			public void onLoadMore ()
			{
				// Paging is allowed only after both header stages succeed; otherwise the indicator
				// is stopped at once.
				if (loadStage == 2)
				{
					footerView.setText (context.getString (R.string.load_more_now));
					loadArticles ();
				}
				else
					stopRefreshing (refreshLayout);
			}


			@Override
			public void onPushDistance (int distance)
			{
			}


			@Override
			public void onPushEnable (boolean enable)
			{
				Logger.error ("TAG", "onPushEnable b = " + enable);
				// The footer text follows the enable flag passed by the refresh layout.
				if (enable)
					footerView.setText (context.getString (R.string.load_more_hint));
				else
					footerView.setText (context.getString (R.string.load_more));
			}
		});

		// A dialog is created only if none is showing. Whichever callback ends the chain dismisses
		// it.
		if (loadingDialog == null || !loadingDialog.isShowing ())
		{
			loadingDialog = new LoadingDialog (context);
			loadingDialog.show ();
		}

		if (getUserId () != null)
			fetchMsgCount ();
		loadBanners ();
		// Passing false makes checkTodaySign return at once, so the sign dialog is not shown from
		// here.
		checkTodaySign (false);

		// Clearing first keeps repeated initData calls from stacking duplicate scroll listeners.
		newsRecycler.clearOnScrollListeners ();
		newsRecycler.addOnScrollListener (new RecyclerView.OnScrollListener ()
		{
			@Override
			public void onScrollStateChanged (RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged (recyclerView, newState);
				// State 0 is the idle state. The snap runs only when scrolling stops after the
				// finger has lifted, and the tag is cleared so it runs once per release.
				if ( (newState == 0) && (newsRecycler.getTag () != null) && (newsRecycler.getTag ().toString ().equals ("up")))
				{
					newsRecycler.setTag (null);

					LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager ();
					int firstVisibleItemPosition = layout.findFirstVisibleItemPosition ();

					int captionDirection = ((LinearLayout.LayoutParams) captionView.getLayoutParams ()).topMargin;
					int bottomBarDirection = ((RelativeLayout.LayoutParams) bottomBarView.getLayoutParams ()).bottomMargin;
					int tabLayoutDirection = ((RelativeLayout.LayoutParams) tabLayoutView.getLayoutParams ()).bottomMargin;

					// Nothing to do when the caption and both bars already sit at their resting
					// margins.
					if (captionDirection != 0 || bottomBarDirection != 0 || tabLayoutDirection != bottomMarginBase)
					{
						if (firstVisibleItemPosition != 0)
						{
							// The caption snaps to the nearer end; for example, with captionHeight
							// 150 px, a margin of -60 gives 60 < 75 and it is shown, while -100
							// hides it.
							if (-captionDirection < (captionHeight / 2))
								showHeader ();
							else
								hideHeader ();
						}
						else
						{
							// When the header row is at the top of the list and its top lies
							// within captionHeight of the list's top, the caption is shown in
							// full.
							if (layout.findViewByPosition (0).getTop () >= -captionHeight)
								showHeader ();
							else
							{
								if (-captionDirection < (captionHeight / 2))
									showHeader ();
								else
									hideHeader ();
							}
						}
					}
				}
			}


			@Override
			public void onScrolled (RecyclerView recyclerView, int dx, int dy)
			{

				onHeaderScrolled (dy);
				super.onScrolled (recyclerView, dx, dy);
			}
		});

		newsRecycler.setOnTouchListener (new View.OnTouchListener ()
		{
			@Override
			public boolean onTouch (View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction ())
				{
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Lifting or cancelling marks the gesture as ended for the idle check. Any
						// other action clears the mark. Returning false leaves the RecyclerView's
						// own touch handling intact.
						newsRecycler.setTag ("up");
						break;

					default:
						newsRecycler.setTag (null);
				}

				return false;
			}
		});

		// Selects the history tab: a larger text size and gray_3 for the selected label. Tag ""
		// marks the selected label and null the other, and the click handlers react only to a null
		// tag.
		TextView txtHistory = (TextView) headView.findViewById (R.id.home_history);
		TextView txtCollect = (TextView) headView.findViewById (R.id.home_collect);
		txtHistory.setTextSize (16);
		txtCollect.setTextSize (14);
		txtHistory.setTextColor (getResources ().getColor (R.color.gray_3));
		txtCollect.setTextColor (getResources ().getColor (R.color.gray_2));
		txtHistory.setTag ("");
		txtCollect.setTag (null);
		loadHistory (historyCollectAdapter);
	}


	/**
	 * Fetches the article. On a background thread it then looks up this user's history for it, and
	 * posts back to the UI thread to open NovelsDetailAAct, passing the saved section index when
	 * there is one. Clicks in the history/collect strip use it.
	 */
	private void openArticle (String articleId)
	{
		if (loadingDialog == null || !loadingDialog.isShowing ())
		{
			loadingDialog = new LoadingDialog (context);
			loadingDialog.show ();
		}

		JSONObject object = new JSONObject ();
		object.put ("articleid", articleId);
		object.put ("sectionbcount", 0);

		ApiClient.sendRequest ("getarticle", object.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				final ArticleBean article = JSON.parseObject (result, ArticleBean.class);

				new Thread ()
				{
					@Override
					public void run ()
					{
						super.run ();

						CacheDatabase cache = CacheDatabase.getInstance ();
						cache.init ();

						String userId = getUserId ();
						// "-1" is used as the user key when getUserId returns null, as in
						// loadHistory.
						if (userId == null)
							userId = "-1";
						final HistoryItem history = cache.getHistoryByArticle (userId, article.getArticleid ());

						// init and release are paired within this thread before any UI work is
						// posted.
						cache.release ();

						((BaseAct) context).postTask (new AppUtils.Action ()
						{
							@Override
							public void run ()
							{
								if (loadingDialog != null && loadingDialog.isShowing ())
								{
									loadingDialog.dismiss ();
									loadingDialog = null;
								}

								Intent intent = new Intent (context, NovelsDetailAAct.class);
								intent.putExtra ("article", article);
								intent.putExtra ("fromSimpleAct", false);
								// historyIndex is added only for a saved section index above 1.
								if (history != null && history.getSectionIndex () > 1)
									intent.putExtra ("historyIndex", history.getSectionIndex ());

								startActivity (intent);
							}
						});
					}
				}.start ();
			}


			@Override
			public void onError (String result)
			{
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onFailure (String result)
			{
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}
		});
	}


	/**
	 * Same request as openArticle, but NovelsSimpleAct is opened directly without a history
	 * lookup, and the dialog is closed after the activity starts.
	 */
	private void openSimpleArticle (String articleId)
	{
		if (loadingDialog == null || !loadingDialog.isShowing ())
		{
			loadingDialog = new LoadingDialog (context);
			loadingDialog.show ();
		}

		JSONObject object = new JSONObject ();
		object.put ("articleid", articleId);
		object.put ("sectionbcount", 0);

		ApiClient.sendRequest ("getarticle", object.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				ArticleBean article = JSON.parseObject (result, ArticleBean.class);
				Intent      intent  = new Intent (context, NovelsSimpleAct.class);
				intent.putExtra ("article", article);
				startActivity (intent);

				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onError (String result)
			{
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onFailure (String result)
			{
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}
		});
	}


	@Override
	protected void initViews ()
	{
		Logger.error ("FragmentMain", "initView");

		// Fixed dp sizes converted to pixels once; the scroll and snap logic compares margins
		// against them.
		captionHeight = AppUtils.dpToPx (context, 54);
		toolbarHeight = AppUtils.dpToPx (context, 60);
		bottomMarginBase = AppUtils.dpToPx (context, 46);

		captionView = rootView.findViewById (R.id.caption);
		// The host activity must be a MainAct, because both bar views come from it.
		bottomBarView = ((MainAct) context).getBottomBar ();
		tabLayoutView = ((MainAct) context).getViewPager ();

		rootView.findViewById (R.id.left_layout).setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View v)
			{
				AnalyticsHelper.onEvent (context, "FragmentMain_search");

				Intent intent = new Intent (context, SearchAct.class);
				startActivity (intent);
			}
		});

		ImageView searchView = (ImageView)rootView.findViewById (R.id.left_icon);
		searchView.setImageDrawable (DrawableUtil.createTintedIconSelector (context, R.mipmap.ic_search));

		TextView txtTitle = (TextView) rootView.findViewById (R.id.caption_title);
		txtTitle.setText (R.string.main_tab_home);

		newsRecycler = (RecyclerView) rootView.findViewById (R.id.home_ryc_news);
		newsRecycler.setLayoutManager (new LinearLayoutManager (context));

		newsAdapter = new NovelNormalRycAdapter ();
		newsAdapter.setViewShowType(1);

		// headView becomes the first row of the news list, above the article rows.
		headerWrapper = new HeaderAndFooterWrapper<> (newsAdapter);
		headView = LayoutInflater.from (context).inflate (R.layout.fragment_main_head, null);
		headerWrapper.addHeaderView (headView);
		newsRecycler.setAdapter (headerWrapper);

		// Process header
		RecyclerView hotRecycler = (RecyclerView) headView.findViewById (R.id.home_ryc_hot);
		hotRecycler.setLayoutManager (new GridLayoutManager (context, 2));
		hotRecycler.addItemDecoration (new GridSpacingItemDecoration (2, AppUtils.dpToPx (context, 5), true));

		hotAdapter = new HotArticleRycAdapter ();
		hotRecycler.setAdapter (hotAdapter);

		banner = (BGABanner) headView.findViewById (R.id.banner_content);

		banner.setAdapter (new BGABanner.Adapter<ImageView, String> ()
		{
			@Override
			public void fillBannerItem (BGABanner banners, ImageView imageView, String url, int position)
			{
				// Glide loads each banner URL with the launcher icon as placeholder, cropped to
				// fill and without a fade animation.
				Glide.with (FragmentMain.this).load (url)
						.placeholder (R.mipmap.ic_launcher)
						.centerCrop ()
						.dontAnimate ()
						.into (imageView);
			}
		});

		// The banner is made half as tall as the screen width, a 2:1 box; for example, 1080 px
		// wide gives 540 px tall.
		LinearLayout.LayoutParams	layoutParams	= new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.getScreenWidth((Activity) context) / 2);
		banner.setLayoutParams(layoutParams);

		refreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById (R.id.home_rflayout);
		refreshLayout.setHeaderView (refreshLayout.createDefaultHeaderView ());
		refreshLayout.setTargetScrollWithLayout (true);

		footerView = new TextView (context);
		footerView.setText (context.getString (R.string.load_more));
		footerView.setGravity (Gravity.CENTER);
		refreshLayout.setFooterView (footerView);


		// Must run after headView has been inflated above, because the tabs and the strip live
		// inside it.
		initHistoryCollectTabs ();
	}


	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Handles only results for the news list click. A returned article replaces the entry at
		// clickedPosition, and clickedPosition is cleared whether or not an article came back.
		if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode)
		{
			Serializable articleOb	= data.getSerializableExtra("article");

			if (articleOb != null && clickedPosition != -1)
			{
				ArticleBean article					= (ArticleBean) articleOb;
				List<ArticleBean> datas				= newsAdapter.getDatas();
				datas.set(clickedPosition, article);
				newsAdapter.notifyItemChangedWithWrapper(clickedPosition);
			}

			clickedPosition	= -1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Second stage of the chain: always asks for the first 10 hot articles. On success it fills
	 * the grid if details exist, advances loadStage to 2 and starts loadArticles.
	 */
	final void loadHotArticles ()
	{
		ApiClient.sendRequest ("gethotarticles", "{\"start\":0,\"limit\":10}", new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				JSONObject ret    = JSON.parseObject (result);
				JSONArray  details = ret.getJSONArray ("details");
				if (details != null)
				{
					String json = details.toString ();
					List<HotArticle> list = JSON.parseArray (json, HotArticle.class);
					hotAdapter.setDatas (list);
				}

				loadStage++;
				loadArticles ();
			}


			@Override
			public void onError (String result)
			{
				// The indicator is stopped only if hot articles are the current stage, so a later
				// pull retries this stage.
				if (loadStage == 1)
					stopRefreshing (refreshLayout);

				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onFailure (String result)
			{
				if (loadStage == 1)
					stopRefreshing (refreshLayout);

				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}
		});
	}


	/**
	 * Third stage and paging: requests 10 articles starting at newsOffset. Success, error and
	 * failure all stop the refresh indicator and close the dialog, which ends the chain.
	 */
	final void loadArticles ()
	{
		JSONObject object = new JSONObject ();
		object.put ("ordertype", 21);
		object.put ("filtertype", 0);
		object.put ("start", newsOffset);
		object.put ("limit", 10);
		object.put ("articletags", "");

		ApiClient.sendRequest ("getarticles", object.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				JSONObject ret    = JSON.parseObject (result);
				JSONArray  details = ret.getJSONArray ("details");
				if (details != null)
				{
					String json = details.toString ();
					final List<ArticleBean> list = JSON.parseArray (json, ArticleBean.class);
					newsOffset = newsOffset + list.size ();

					// A load-more appends the page; any other call replaces the list with it.
					if (refreshLayout.isLoadingMore ())
					{
						newsAdapter.addDatas (list);
						List<ArticleBean> articleList	= newsAdapter.getDatas();

						// Insert the feed ad once the list grows past 25 items
                        if(articleList.size() > 25 && adItem != null && adInserted == false)
                        {
							// Example: with the ad at index 2 on the first page, the list grows to
							// 11, 21, then 31 items, and at 31 the ad is also placed at index 25.
							// adInserted keeps later pages from adding it again.
							articleList.add(25, adItem);
							newsAdapter.notifyItemInserted(25);
                            adInserted  = true;
                        }
					}
					else
					{
						// A first page of more than 2 items gets the ad at index 2. adInserted is
						// cleared so that later load-mores can place it at 25.
						if(list.size() > 2 && adItem != null)
							list.add(2, adItem);

						newsAdapter.setDatas (list);
                        adInserted  = false;
					}
				}
				else
				{
					// An empty load-more shows a "no more" toast; an empty refresh leaves the
					// current list as it is.
					if (refreshLayout.isLoadingMore ())
					{
						UIWidgetUtil.showToast (context, context.getString (R.string.load_more_none));
					}
				}

				stopRefreshing (refreshLayout);
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onError (String result)
			{
				stopRefreshing (refreshLayout);
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}


			@Override
			public void onFailure (String result)
			{
				stopRefreshing (refreshLayout);
				if (loadingDialog != null && loadingDialog.isShowing ())
				{
					loadingDialog.dismiss ();
					loadingDialog = null;
				}
			}
		});
	}


	/**
	 * Requests the feed ad. On load it builds adItem from the ad id and context alone and reports
	 * the same duration buckets as the banner ad. Pages loaded before this callback fires contain
	 * no ad.
	 */
	private void loadFeedAd()
	{
		final Map<String, String> params    = new HashMap<String, String>();
		params.put("ADID", AppConstants.FEED_AD_ID);
		final long startTime								= System.currentTimeMillis();

		AdLoadListener adLoadListener						= new AdLoadListener()
		{
			@Override
			public void onAdLoaded(String adId, String adInfoJstr, String adCtx)
			{
				adItem              = new ArticleBean();
                adItem.setAdid(adId);
                adItem.setAdctx(adCtx);

				AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.OnLoaded", params);
				long endTime	= System.currentTimeMillis();

				long duration	= endTime - startTime;
				if (duration < 500)
					AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_500", params);
				else if(duration < 1000)
					AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_1000", params);
				else if(duration < 2000)
					AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_2000", params);
				else if(duration < 3000)
					AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_3000", params);
				else
					AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.Duration_3000+", params);
			}

			@Override
			public void onAdLoadError(String adId, int errCode, String errMsg)
			{
				params.put("ErrCode", String.valueOf(errCode));
				params.put("ErrMsg", errMsg);
				AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.OnAdLoadError", params);
			}
		};

		if(VelroNor.loadAd(AppConstants.FEED_AD_ID, adLoadListener) == true)
			AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.NotNative.OK", params);
		else
			AnalyticsHelper.onEventWithMap(context, "VelroNor.SDK.LoadAd.NotNative.Fail", params);
    }


	/**
	 * Does nothing unless forceShow is true and a user id exists. Otherwise it fetches and saves
	 * the user's info and, if the server says the user has not signed today, shows the sign dialog
	 * unless the user already declined on the same day.
	 */
	public void checkTodaySign (boolean forceShow)
	{
		if (!forceShow)
			return;

		if (getUserId () == null)
			return;

		JSONObject request = new JSONObject ();
		request.put ("userid", getUserId ());

		ApiClient.sendRequest ("getselfinfo", request.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				UserInfo info = JSON.parseObject (result, UserInfo.class);
				saveUserInfo (info);

				JSONObject object = JSONObject.parseObject (result);
				// A missing "todaysign" field counts as not signed.
				Boolean    sign   = object.getBoolean ("todaysign");
				if (sign == null)
					sign = false;

				if (!sign)
				{
					final String timeStr = object.getString ("time");
					long date  = AppUtils.parseDateTime (timeStr);
					final PrefsHelper prefs = PrefsHelper.getInstance ();
					// Holds the server time string of the last decline, or "-1" when there is none
					// or after a confirm.
					String signStr = prefs.getString ("notTodaySign", "-1");

					if (!signStr.equals ("-1"))
					{
						long signDate = AppUtils.parseDateTime (signStr);
						Calendar c = Calendar.getInstance ();
						c.setTimeInMillis (signDate);
						int day = c.get (Calendar.DAY_OF_YEAR);
						int year = c.get (Calendar.YEAR);

						// Example: declined on day 120 and the server now says day 120 of the same
						// year, so the method returns; on day 121 the dialog shows. A new year
						// always shows it, because the year test fails.
						c.setTimeInMillis (date);
						int day2 = c.get (Calendar.DAY_OF_YEAR);
						// The user already declined on this day (or a later one) of the same year
						if (year == c.get (Calendar.YEAR) && day2 <= day)
							return;
					}

					UIWidgetUtil.showSignDialog (context, new UIWidgetUtil.ConfirmListener ()
					{
						@Override
						public void onConfirm ()
						{
							AnalyticsHelper.onEvent (context, "FragmentMain_sign");

							((MainAct) context).refreshMineTab ();
							// Confirming clears the decline record. Cancelling stores the server
							// time, which suppresses the dialog for the rest of that day.
							prefs.putString ("notTodaySign", "-1");
						}


						@Override
						public void onCancel ()
						{
							AnalyticsHelper.onEvent (context, "FragmentMain_sign_negative");

							prefs.putString ("notTodaySign", timeStr);
						}
					});
				}
			}


			@Override
			public void onError (String result)
			{
			}


			@Override
			public void onFailure (String result)
			{
			}
		});
	}


	/**
	 * Cancels any caption animation stored in the tag, then animates the top margin from its
	 * current value to 0 over 300 ms. For example, starting at -54, a value of 0.5 gives -27. If
	 * the margin is already 0, the update listener changes nothing.
	 */
	private void showHeader()
	{
		Object ob	= captionView.getTag();
		if (ob != null && ob instanceof ValueAnimator)
		{
			ValueAnimator	animator	= (ValueAnimator)ob;
			animator.cancel();
			animator.removeAllUpdateListeners();
			captionView.setTag(null);
		}

		ValueAnimator animator	= ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(300);

		final LinearLayout.LayoutParams lp0		= (LinearLayout.LayoutParams)captionView.getLayoutParams();
		RelativeLayout.LayoutParams lp1			= (RelativeLayout.LayoutParams)bottomBarView.getLayoutParams();
		RelativeLayout.LayoutParams lp2			= (RelativeLayout.LayoutParams)tabLayoutView.getLayoutParams();

		final int top0	= lp0.topMargin;
		int top1		= lp1.bottomMargin;
		int top2		= lp2.bottomMargin;

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animator)
			{
				float value				= (Float)animator.getAnimatedValue();

				if(top0 < 0)
				{
					lp0.topMargin	= (int)(top0 * (1f - value));
					captionView.setLayoutParams(lp0);

					if(lp0.topMargin == 0)
						captionView.setTag(null);
				}
			}
		});
		animator.start();
		captionView.setTag(animator);
	}


	/**
	 * Mirror of showHeader, moving from the current margin to -captionHeight. For example, with
	 * top0 -20 and captionHeight 150, a value of 0.5 gives -20 + (-130 × 0.5) = -85.
	 */
	private void hideHeader()
	{
		Object ob	= captionView.getTag();
		if (ob != null && ob instanceof ValueAnimator)
		{
			ValueAnimator	animator	= (ValueAnimator)ob;
			animator.cancel();
			animator.removeAllUpdateListeners();
			captionView.setTag(null);
		}

		ValueAnimator animator	= ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(300);

		final LinearLayout.LayoutParams lp0		= (LinearLayout.LayoutParams)captionView.getLayoutParams();
		RelativeLayout.LayoutParams lp1			= (RelativeLayout.LayoutParams)bottomBarView.getLayoutParams();
		RelativeLayout.LayoutParams lp2			= (RelativeLayout.LayoutParams)tabLayoutView.getLayoutParams();

		final int top0	= lp0.topMargin;
		int top1		= lp1.bottomMargin;
		int top2		= lp2.bottomMargin;

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animator)
			{
				float value				= (Float)animator.getAnimatedValue();

				if(top0 > -captionHeight)
				{
					lp0.topMargin	= (int)(top0 + (-captionHeight - top0) * value);
					captionView.setLayoutParams(lp0);

					if(lp0.topMargin == -captionHeight)
						captionView.setTag(null);
				}
			}
		});
		animator.start();
		captionView.setTag(animator);
	}


	/**
	 * Large jumps of more than 400 px either way snap the caption fully open or closed. Steps of 5
	 * px or more move it 5 px per event, clamped to the range [-captionHeight, 0]. Smaller deltas
	 * are ignored. For example, a margin of -52 with captionHeight 54 and dy 10 becomes -57, which
	 * is clamped to -54.
	 */
	private void onHeaderScrolled(int dy)
	{
		Logger.error("tag", " dy = " + dy);

		LinearLayout.LayoutParams lp0		= (LinearLayout.LayoutParams)captionView.getLayoutParams();
		RelativeLayout.LayoutParams lp1		= (RelativeLayout.LayoutParams)bottomBarView.getLayoutParams();
		RelativeLayout.LayoutParams lp2		= (RelativeLayout.LayoutParams)tabLayoutView.getLayoutParams();

		if(dy < -400)
		{
			if(lp0.topMargin < 0)
			{
				lp0.topMargin	= 0;
				captionView.setLayoutParams(lp0);
			}
		}
		else if(dy > 400)
		{
			if(lp0.topMargin > -captionHeight)
			{
				lp0.topMargin	= -captionHeight;
				captionView.setLayoutParams(lp0);
			}
		}
		else if(dy >= 5)
		{
			if(lp0.topMargin > -captionHeight)
			{
				lp0.topMargin	-= 5;
				if(lp0.topMargin < -captionHeight)
					lp0.topMargin	= -captionHeight;
				captionView.setLayoutParams(lp0);
				if(lp0.topMargin == -captionHeight)
					captionView.setTag(null);
			}
		}
		else if(dy <= -5)
		{
			if(lp0.topMargin < 0)
			{
				lp0.topMargin		+= 5;
				if(lp0.topMargin > 0)
					lp0.topMargin	= 0;
				captionView.setLayoutParams(lp0);
			}
		}

	}


	private void resetScrollState(boolean checkPos)
    {

    }


    /**
     * Builds the horizontal history/collect strip and its two tab labels. Clicking an unselected
     * label restyles both labels, swaps the null/"" tags and loads that list; clicking the already
     * selected label does nothing.
     */
    private void initHistoryCollectTabs ()
	{
		RecyclerView recyclerView = (RecyclerView) headView.findViewById (R.id.home_ryc_his_collect);
		historyCollectAdapter = new HomeHisCollectRycAdapter ();
		LinearLayoutManager manager = new LinearLayoutManager (context);
		manager.setOrientation (LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager (manager);
		recyclerView.setAdapter (historyCollectAdapter);

		final TextView txtHistory = (TextView) headView.findViewById (R.id.home_history);
		final TextView txtCollect = (TextView) headView.findViewById (R.id.home_collect);

		txtHistory.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				if (txtHistory.getTag () == null)
				{
					txtHistory.setTextSize (16);
					txtCollect.setTextSize (14);
					txtHistory.setTextColor (getResources ().getColor (R.color.gray_3));
					txtCollect.setTextColor (getResources ().getColor (R.color.gray_2));
					txtHistory.setTag ("");
					txtCollect.setTag (null);
					loadHistory (historyCollectAdapter);
				}
			}
		});

		txtCollect.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				if (txtCollect.getTag () == null)
				{
					txtHistory.setTextSize (14);
					txtCollect.setTextSize (16);
					txtHistory.setTextColor (getResources ().getColor (R.color.gray_2));
					txtCollect.setTextColor (getResources ().getColor (R.color.gray_3));
					txtCollect.setTag ("");
					txtHistory.setTag (null);
					loadCollect (historyCollectAdapter);
				}
			}
		});

		historyCollectAdapter.setOnItemClickListener (new BaseRycAdapter.OnItemClickListener ()
		{
			@Override
			public void onItemClick (View view, int position)
			{
				// Items of view type 100 open CollectAndHistoryAct; the adapter having a history
				// list means history mode, otherwise collect mode.
				if (historyCollectAdapter.getItemViewType (position) == 100)
				{
					Intent intent = new Intent (context, CollectAndHistoryAct.class);
					if (historyCollectAdapter.getHisDatas () != null)
						intent.putExtra ("collectMode", false);
					else
						intent.putExtra ("collectMode", true);
					startActivity (intent);
				}
				else
				{
					// Other positions index into whichever list the adapter holds, and both kinds
					// open through openArticle.
					if (historyCollectAdapter.getHisDatas () != null)
					{
						HistoryItem item = historyCollectAdapter.getHisDatas ().get (position);
						openArticle (item.getArticleid ());
					}
					else
					{
						ArticleBean item = historyCollectAdapter.getArticleDatas ().get (position);
						openArticle (item.getArticleid ());
					}
				}
			}


			@Override
			public void onItemLongClick (View view, int position)
			{
			}
		});
	}


	/**
	 * Hides the empty hint and reads this user's history on a background thread, then posts to the
	 * UI thread. There it empties the adapter, shows the hint if there is no history, or else
	 * shows at most 10 items with a footer and requests covers still marked "-1".
	 */
	private void loadHistory (final HomeHisCollectRycAdapter adapter)
	{
		final TextView txtEmpty = (TextView) headView.findViewById (R.id.home_ryc_his_collect_none);
		txtEmpty.setText (context.getResources ().getString (R.string.history_none));
		txtEmpty.setVisibility (View.GONE);

		new Thread ()
		{
			@Override
			public void run ()
			{
				CacheDatabase cache = CacheDatabase.getInstance ();
				cache.init ();
				String  userId = getUserId ();
				if (userId == null)
					userId = "-1";
				final List<HistoryItem> list     = cache.getHistory (userId);
				cache.release ();

				((BaseAct) context).postTask (new AppUtils.Action ()
				{
					@Override
					public void run ()
					{
						// Both lists are cleared so that the adapter holds only one kind. Its
						// click handler tells the modes apart by whether the history list is null.
						if (adapter.getArticleDatas () != null)
						{
							adapter.getArticleDatas ().clear ();
							adapter.setArticleDatas (null);
						}

						if (adapter.getHisDatas () != null)
						{
							adapter.getHisDatas ().clear ();
							adapter.setHisDatas (null);

							if (adapter.getHisCover () != null)
								adapter.getHisCover ().clear ();
							adapter.setHisCover (null);
						}

						adapter.setFooterView (null);
						if (list.size () == 0)
						{
							adapter.notifyDataSetChanged ();
							txtEmpty.setVisibility (View.VISIBLE);
						}
						else
						{
							List<HistoryItem> lists = list;
							// Example: 14 stored items show the first 10, and the footer appears
							// because the full count of 14 is at least 10.
							if (list.size () > 10)
								lists = list.subList (0, 10);

							updateHistoryFooter (list.size (), adapter);
							adapter.setHisDatas (lists);

							// Items whose cover is still "-1" need their cover fetched
							List<HistoryItem> loadList = new ArrayList<> ();
							for (HistoryItem item : lists)
							{
								// Only "-1" markers are fetched. An empty cover, which
								// saveHistoryCovers writes when the server has none, is not
								// requested again.
								if (!TextUtils.isEmpty (item.getHisCover ()) && item.getHisCover ().equals ("-1"))
									loadList.add (item);
							}

							if (loadList.size () > 0)
								loadHistoryCovers (loadList);
						}
					}
				});

				super.run ();
			}
		}.start ();
	}


	/**
	 * Sends the ids as a comma-separated list of quoted values; for example, ids a1 and b2 become
	 * 'a1','b2'. On success it hands the covers to the adapter and persists them.
	 */
	private void loadHistoryCovers (final List<HistoryItem> list)
	{
		JSONObject object = new JSONObject ();

		StringBuilder sb = new StringBuilder ();
		for (HistoryItem item : list)
		{
			if (list.indexOf (item) > 0)
				sb.append (',');
			sb.append ('\'').append (item.getArticleid ()).append ('\'');
		}
		object.put ("articleids", sb.toString ());

		ApiClient.sendRequest ("getarticlescovers", object.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				JSONObject ret    = JSON.parseObject (result);
				JSONArray  details = ret.getJSONArray ("details");

				// Maps article id to cover. When details is null the map stays empty and
				// saveHistoryCovers still runs, so every item is saved with an empty cover.
				HashMap<String, String> map = new HashMap<> ();
				if (details == null)
				{
					historyCollectAdapter.setHisCover (null);
				}
				else
				{
					for (int i = 0; i < details.size (); i++)
					{
						JSONObject detail = details.getJSONObject (i);
						String     id     = detail.getString ("articleid");
						String     cover  = detail.getString ("cover");
						map.put (id, cover);
					}
					historyCollectAdapter.setHisCover (map);
				}
				saveHistoryCovers (map, list);
			}


			// On error the stored covers stay "-1", so the next loadHistory requests them again.
			@Override
			public void onError (String result)
			{

			}


			@Override
			public void onFailure (String result)
			{

			}
		});
	}


	/**
	 * The footer is added when realCount reaches 10, matching the 10-item cap on both lists. Its
	 * newlines set the label one character per line in a full-height, content-width cell.
	 */
	private void updateHistoryFooter (int realCount, HomeHisCollectRycAdapter adapter)
	{
		if (realCount >= 10)
		{
			TextView txtMore = new TextView (context);
			txtMore.setText ("查\n看\n更\n多");

			RecyclerView.LayoutParams params = new RecyclerView.LayoutParams (RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT);
			txtMore.setPadding (AppUtils.dpToPx (context, 12), 0, AppUtils.dpToPx (context, 10), 0);
			txtMore.setGravity (Gravity.CENTER);
			txtMore.setLayoutParams (params);
			txtMore.setTextColor (context.getResources ().getColor (R.color.gray_2));
			txtMore.setTextSize (16);
			txtMore.setBackgroundDrawable (DrawableUtil.createDefaultBackground ());
			adapter.setFooterView (txtMore);
		}
		else
		{
			adapter.setFooterView (null);
		}
	}


	/**
	 * Asks the server for this user's first 10 collected articles. On success it empties the
	 * adapter and then shows the list with a footer, or the empty hint. Errors leave the strip
	 * unchanged, with the hint hidden.
	 */
	private void loadCollect (final HomeHisCollectRycAdapter aAdapter)
	{
		final HomeHisCollectRycAdapter adapter = aAdapter;
		final TextView txtEmpty = (TextView) headView.findViewById (R.id.home_ryc_his_collect_none);
		txtEmpty.setText (context.getResources ().getString (R.string.collect_none));
		txtEmpty.setVisibility (View.GONE);

		JSONObject object = new JSONObject ();
		object.put ("userid", getUserId ());
		object.put ("ordertype", 21);
		object.put ("start", 0);
		object.put ("limit", 10);

		ApiClient.sendRequest ("getcollectinfo", object.toString (), new ApiClient.ResponseCallback ()
		{
			@Override
			public void onSuccess (String result)
			{
				JSONObject ret    = JSON.parseObject (result);
				JSONArray  details = ret.getJSONArray ("details");
				if (adapter.getArticleDatas () != null)
				{
					adapter.getArticleDatas ().clear ();
					adapter.setArticleDatas (null);
				}

				if (adapter.getHisDatas () != null)
				{
					adapter.getHisDatas ().clear ();
					adapter.setHisDatas (null);

					if (adapter.getHisCover () != null)
						adapter.getHisCover ().clear ();
					adapter.setHisCover (null);
				}

				adapter.setFooterView (null);
				if (details != null)
				{
					String json = details.toString ();
					List<ArticleBean> list = JSON.parseArray (json, ArticleBean.class);
					if (list != null && list.size () > 0)
					{
						updateHistoryFooter (list.size (), adapter);
						adapter.setArticleDatas (list);
					}
					else
					{
						adapter.notifyDataSetChanged ();
						txtEmpty.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					adapter.notifyDataSetChanged ();
					txtEmpty.setVisibility (View.VISIBLE);
				}
			}


			@Override
			public void onError (String result)
			{

			}


			@Override
			public void onFailure (String result)
			{

			}
		});
	}


	/**
	 * Runs on a new thread and sets each item's cover from the map, or to an empty string when
	 * missing, before writing the item with createHistory. The items are the same objects the
	 * adapter received in loadHistory.
	 */
	private synchronized void saveHistoryCovers (final HashMap<String, String> map, final List<HistoryItem> list)
	{
		new Thread ()
		{
			@Override
			public void run ()
			{
				CacheDatabase cache = CacheDatabase.getInstance ();
				cache.init ();
				for (HistoryItem item : list)
				{
					String cover = map.get (item.getArticleid ());
					if (cover == null)
						cover = "";
					item.setHisCover (cover);
					cache.createHistory (item);
				}
				cache.release ();

				super.run ();
			}
		}.start ();
	}
}
