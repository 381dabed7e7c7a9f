/*
 * Runs the feed tab inside MainAct: a RecyclerView of DynamicBean items, topped by a header row of
 * recommended users, filled page by page through the "getstarsdynamic" request in loadDynamic. The
 * first load, pull-to-refresh, push-to-load-more and a RESULT_OK return from a recommended user's
 * profile all go through loadDynamic, which uses loadOffset and the refresh layout's loading-more
 * flag to choose between replacing and appending. Item and comment taps first fetch the full
 * article with loadArticle, then open the main or section screen; like and share taps call the
 * server or the host activity directly. Scroll deltas slide the caption bar by changing its top
 * margin, and a touch-release tag lets the idle-scroll handler snap it fully open or closed.
 * initViews must run before initData, which uses the views and adapter it creates.
 */
package com.lorsalix.coopnovels.view.fragment;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.DynamicBean;
import com.lorsalix.coopnovels.bean.RecommendUser;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.Logger;
import com.lorsalix.coopnovels.view.activity.BaseAct;
import com.lorsalix.coopnovels.view.activity.MainAct;
import com.lorsalix.coopnovels.view.activity.NovelsSimpleAct;
import com.lorsalix.coopnovels.view.activity.PersonCenterAct;
import com.lorsalix.coopnovels.view.activity.SearchAct;
import com.lorsalix.coopnovels.view.activity.SectionAAct;
import com.lorsalix.coopnovels.view.activity.SectionBAct;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.DynamicRycAdapter;
import com.lorsalix.coopnovels.view.adapter.wrapper.HeaderAndFooterWrapper;
import com.lorsalix.coopnovels.view.customView.FlowLayout;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.List;

public class FragmentDynamic extends FragmentMainBase {

	private View captionView;
	/**
	 * Taken from the host in initViews, so the fragment must sit in a MainAct or the cast there
	 * throws ClassCastException; the idle-scroll snap reads its RelativeLayout bottom margin.
	 */
	private View mainTopView;
	/**
	 * Its bottom margin counts as at rest only when it equals bottomMarginBase.
	 */
	private View mainBottomView;

	private int captionHeight;
	/**
	 * Distance in pixels the caption's top margin goes negative when fully hidden; every margin
	 * change is clamped between -collapseHeight and 0.
	 */
	private int collapseHeight;
	private int bottomMarginBase;

	private RecyclerView recyclerView;
	private DynamicRycAdapter adapter;

	private SuperSwipeRefreshLayout refreshLayout;

	private LoadingDialog loadingDialog;

	/**
	 * Marks profile screens opened from the recommendation row, so onActivityResult reloads only
	 * for those returns.
	 */
	private final int personRequestCode = 201;

	private LinearLayout recommendLayout;

	private TextView loadMoreText;

	/**
	 * Number of feed items held after the last reply, used as the start of the next load-more
	 * request and recomputed in each successful reply.
	 */
	int loadOffset = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_dynamic;
	}

	@Override
	protected SuperSwipeRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	@Override
	protected void initViews() {
		super.initViews();

		collapseHeight = AppUtils.dpToPx(context, 54.0F);
		captionHeight = AppUtils.dpToPx(context, 60.0F);
		bottomMarginBase = AppUtils.dpToPx(context, 46.0F);

		captionView = rootView.findViewById(R.id.caption);
		// Both casts need the host to be a MainAct, and the caption logic later casts these views'
		// layout params to RelativeLayout.LayoutParams.
		mainTopView = ((MainAct) context).getBottomBar();
		mainBottomView = ((MainAct) context).getViewPager();

		((ImageView) rootView.findViewById(R.id.left_icon)).setImageDrawable(DrawableUtil.createTintedIconSelector(context, R.mipmap.ic_search));
		((TextView) rootView.findViewById(R.id.caption_title)).setText(R.string.main_tab_dynamic);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.dynamic_ryc);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));

		adapter = new DynamicRycAdapter();

		View head = LayoutInflater.from(context).inflate(R.layout.fragment_dynamic_head, null);
		// Kept as a field so showRecommend can clear and refill the same row on every feed reply.
		recommendLayout = (LinearLayout) head.findViewById(R.id.dynamic_recommend);

		//添加头部
		HeaderAndFooterWrapper headerAndFooterWrapper = new HeaderAndFooterWrapper(adapter);
		headerAndFooterWrapper.addHeaderView(head);

		// The RecyclerView is given the wrapper, while the fragment keeps adapter to read and
		// change the feed data.
		recyclerView.setAdapter(headerAndFooterWrapper);

		refreshLayout = (SuperSwipeRefreshLayout) rootView.findViewById(R.id.dynamic_rflayout);

		// Footer shown under the list while pushing to load more; the load-more listener switches
		// its text between load_more, load_more_hint and load_more_now.
		loadMoreText = new TextView(context);
		loadMoreText.setText(context.getString(R.string.load_more));
		loadMoreText.setGravity(Gravity.CENTER);
		refreshLayout.setFooterView(loadMoreText);
		refreshLayout.setHeaderView(refreshLayout.createDefaultHeaderView());

		refreshLayout.setTargetScrollWithLayout(true);
	}

	@Override
	protected void initData() {
		super.initData();

		// Opens the caption at start; showCaption only animates when the top margin is negative,
		// so an already open caption stays put.
		showCaption();

		rootView.findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.onEvent(context, "FragmentDynamic_search");
				startActivity(new Intent(context, SearchAct.class));
			}
		});

		refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				super.onRefresh();
				// The refresh requests from the first item, and its response replaces the list.
				// The offset is kept until that response arrives.
				loadDynamic();
			}

			@Override
			public void onPullEnable(boolean b) {
				super.onPullEnable(b);
			}

			@Override
			public void onPullDistance(int i) {
				super.onPullDistance(i);
			}
		});

		// A load-more push sets the layout's loading-more flag, so loadDynamic sends start =
		// loadOffset and the reply is appended.
		refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadMoreText.setText(context.getString(R.string.load_more_now));
				loadDynamic();
			}


			@Override
			public void onPushEnable(boolean b) {
				Logger.error("TAG", "onPushEnable b = " + b);
				if (b) {
					loadMoreText.setText(context.getString(R.string.load_more_hint));
				} else {
					loadMoreText.setText(context.getString(R.string.load_more));
				}
			}

			@Override
			public void onPushDistance(int i) {

			}
		});

		adapter.setOnItemChildClickListener(new DynamicRycAdapter.OnItemChildClickListener() {
			@Override
			public void onIcon(DynamicBean bean, int position) {
				Intent intent = new Intent(context, PersonCenterAct.class);
				intent.putExtra("nickName", bean.getAuthorname());
				intent.putExtra("avatar", bean.getHeader());
				intent.putExtra("userId", bean.getAuthorid());
				startActivity(intent);
			}

			@Override
			public void onLike(DynamicBean bean, int position) {
				// The liked == 0 guard stops a second like from being sent; with no section id the
				// article is liked, with a section id only state 3 leads to supportSection, and
				// any other state does nothing.
				if (bean.getLiked() == 0) {
					if (TextUtils.isEmpty(bean.getSectionid())) {
						likeArticle(bean, position);
					} else if (bean.getState() == 3) {
						supportSection(bean, position);
					}
				}
			}

			@Override
			public void onComment(final DynamicBean bean, int position) {
				// Comments open only for main articles or state-3 sections; other section taps are
				// ignored.
				if (TextUtils.isEmpty(bean.getSectionid()) || bean.getState() == 3) {
					final LoadingDialog dialog = new LoadingDialog(context);
					dialog.show();
					// Each callback dismisses the dialog, so it closes on success, error or
					// failure alike.
					loadArticle(bean.getArticleid(), new ApiClient.ResponseCallback() {

						@Override
						public void onSuccess(String jsonString) {
							dialog.dismiss();
							ArticleBean article = JSON.parseObject(jsonString, ArticleBean.class);
							// A reply that parses to null ends here without navigation; the dialog
							// is already dismissed above.
							if (article == null) {
								return;
							}
							if (TextUtils.isEmpty(bean.getSectionid())) {
								//main
								Intent intent = new Intent(context, NovelsSimpleAct.class);
								intent.putExtra("article", article);
								intent.putExtra("isComment", true);
								startActivity(intent);
							} else {
								//section
								SectionBean section = new SectionBean(bean.getArticleid(), bean.getSectionid(), bean.getAuthorid(), bean.getAuthorname(), bean.getHeader(), bean.getContent(), bean.getTitle(), bean.getSharecount(), bean.getViews(), bean.getSectionindex(), bean.getLikecount(), bean.getCommentcount(), bean.getState(), bean.getApplyfinish(), bean.getCreatetime(), bean.getLiked());
								Intent intent = new Intent(context, SectionBAct.class);
								intent.putExtra("article", article);
								intent.putExtra("sectionBean", section);
								intent.putExtra("isComment", true);
								startActivity(intent);
							}
						}

						@Override
						public void onError(String message) {
							dialog.dismiss();
						}

						@Override
						public void onFailure(String message) {
							dialog.dismiss();
						}
					});
				}
			}

			@Override
			public void onShare(DynamicBean bean, int position) {
				String shareId = bean.getArticleid();
				String title = bean.getTitle();
				int type = 1;
				// With a section id the share uses the section id, type 2 and the title plus the
				// one-based section index in brackets; sectionindex 2 gives the title followed by
				// [第3段].
				if (!TextUtils.isEmpty(bean.getSectionid())) {
					shareId = bean.getSectionid();
					title = bean.getTitle() + "[第" + (bean.getSectionindex() + 1) + "段]";
					type = 2;
				}
				shareArticle(type, shareId, R.drawable.ic_share_def, title, bean.getContent());
			}
		});

		adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The bean is looked up by the position the adapter reports in this callback.
				final DynamicBean bean = adapter.getDatas().get(position);

				final LoadingDialog dialog = new LoadingDialog(context);
				dialog.show();
				loadArticle(bean.getArticleid(), new ApiClient.ResponseCallback() {

					@Override
					public void onSuccess(String jsonString) {
						dialog.dismiss();
						ArticleBean article = JSON.parseObject(jsonString, ArticleBean.class);
						if (article == null) {
							return;
						}
						if (TextUtils.isEmpty(bean.getSectionid())) {
							//main
							Intent intent = new Intent(context, NovelsSimpleAct.class);
							intent.putExtra("article", article);
							startActivity(intent);
						} else {
							//section
							SectionBean section = new SectionBean(bean.getArticleid(), bean.getSectionid(), bean.getAuthorid(), bean.getAuthorname(), bean.getHeader(), bean.getContent(), bean.getTitle(), bean.getSharecount(), bean.getViews(), bean.getSectionindex(), bean.getLikecount(), bean.getCommentcount(), bean.getState(), bean.getApplyfinish(), bean.getCreatetime(), bean.getLiked());
							Intent intent = null;
							// State 3 opens SectionBAct and any other state SectionAAct, while the
							// comment path above only ever opens SectionBAct.
							if (bean.getState() == 3) {
								intent = new Intent(context, SectionBAct.class);
							} else {
								intent = new Intent(context, SectionAAct.class);
							}
							intent.putExtra("article", article);
							intent.putExtra("sectionBean", section);
							startActivity(intent);
						}
					}

					@Override
					public void onError(String message) {
						dialog.dismiss();
					}

					@Override
					public void onFailure(String message) {
						dialog.dismiss();
					}
				});
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});

		// Removes any scroll listeners already on the RecyclerView so that only this one drives
		// the caption.
		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				// Snapping runs only when scrolling goes idle after the touch listener tagged a
				// finger release; clearing the tag makes it run once per release.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && FragmentDynamic.this.recyclerView.getTag() != null && FragmentDynamic.this.recyclerView.getTag().toString().equals("up")) {
					FragmentDynamic.this.recyclerView.setTag(null);
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					int firstAdapterPositon = layoutManager.findFirstVisibleItemPosition();
					int topMargin = ((LinearLayout.LayoutParams) captionView.getLayoutParams()).topMargin;
					int layoutBottomMargin = ((RelativeLayout.LayoutParams) mainTopView.getLayoutParams()).bottomMargin;
					int viewBottomMargin = ((RelativeLayout.LayoutParams) mainBottomView.getLayoutParams()).bottomMargin;
					// Skips the snap when everything is at rest: caption margin 0, bar margin 0
					// and pager margin equal to bottomMarginBase.
					if (topMargin != 0 || layoutBottomMargin != 0 || viewBottomMargin != bottomMarginBase) {
						if (firstAdapterPositon == 0) {
							View firstView = layoutManager.findViewByPosition(0);
							// While the header item is scrolled up by no more than collapseHeight,
							// the caption is always reopened.
							if (firstView.getTop() >= -collapseHeight) {
								showCaption();
							} else if (-topMargin < collapseHeight / 2) {
								showCaption();
							} else {
								hideCaption();
							}
						} else {
							if (-topMargin < collapseHeight / 2) {
								showCaption();
							} else {
								hideCaption();
							}
						}
					}
				}
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Every scroll step moves the caption by its dy, before any idle snap.
				adjustCaption(dy);
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		// Returning false leaves touch handling to the RecyclerView; the listener only tags
		// release (up or cancel) and clears the tag on any other action.
		recyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						recyclerView.setTag("up");
						break;
					default:
						recyclerView.setTag(null);
				}
				return false;
			}
		});

		// Created only when null; loadDynamic's callbacks dismiss and null it, so it blocks the
		// screen for this first load and is not shown for later refreshes.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context);
			loadingDialog.show();
		}
		// The message count is fetched only when getUserId returns a value.
		if (getUserId() != null) {
			fetchMsgCount();
		}
		// With no load-more in progress the request starts at 0, and the reply sets loadOffset to
		// the size of the first page.
		loadOffset = 0;
		loadDynamic();

	}

	/**
	 * Each call asks for 10 feed items starting at loadOffset, or at 0 when not loading more, plus 5
	 * recommended users. Whether a page is appended or replaces the list depends on isLoadingMore()
	 * when the response arrives, not when the request is sent.
	 */
	final void loadDynamic() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("unstarscnt", 5);
		jsonObject.put("start", refreshLayout.isLoadingMore() ? loadOffset : 0);
		jsonObject.put("limit", 10);

		ApiClient.sendRequest("getstarsdynamic", jsonObject.toString(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(String jsonString) {
				JSONObject o = JSON.parseObject(jsonString);

				//recommend
				List<RecommendUser> recommend = JSON.parseArray(o.getJSONArray("unstars").toString(), RecommendUser.class);
				if (recommend != null) {
					showRecommend(recommend);
				}

				//details
				JSONArray array = o.getJSONArray("details");
				// With no details array the list and loadOffset stay unchanged; a toast appears
				// only during load-more.
				if (array == null) {
					if (refreshLayout.isLoadingMore()) {
						UIWidgetUtil.showToast(context, context.getString(R.string.load_more_none));
					}
				} else {
					List<DynamicBean> datas = JSON.parseArray(array.toString(), DynamicBean.class);
					// Refresh reply with 10 items gives loadOffset 10; a load-more reply with 10
					// gives 20; one with 3 gives 23; a later refresh resets it to that reply's
					// size.
					loadOffset = (refreshLayout.isLoadingMore() ? loadOffset : 0) + datas.size();
					if (refreshLayout.isLoadingMore()) {
						adapter.addDatas(datas);
					} else {
						adapter.setDatas(datas);
					}
				}


				// All three callbacks end the pull or push indicator and dismiss the first-load
				// dialog at most once, nulling it so later replies skip it.
				stopRefreshing(refreshLayout);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}

			@Override
			public void onError(String message) {
				stopRefreshing(refreshLayout);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}

			@Override
			public void onFailure(String message) {
				stopRefreshing(refreshLayout);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	private void showRecommend(List<RecommendUser> users) {
		// Returns when the header row has not been built yet.
		if (recommendLayout == null) {
			return;
		}
		recommendLayout.removeAllViews();

		// One params object is shared by every item, giving each a 5dp right margin.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new FlowLayout.FlowLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		params.rightMargin = AppUtils.dpToPx(context, 5.0F);

		for (final RecommendUser user : users) {
			View itemView = LayoutInflater.from(context).inflate(R.layout.layout_dynamic_recommend, null);
			ImageView icon = (ImageView) itemView.findViewById(R.id.dynamic_recommend_icon);
			TextView nickName = (TextView) itemView.findViewById(R.id.dynamic_recommend_nickname);

			// Glide is bound to this fragment's lifecycle and shows the placeholder until the
			// avatar loads.
			com.bumptech.glide.Glide.with(this).load(user.getHeader()).placeholder(R.mipmap.ic_launcher_round).transform(new com.bumptech.glide.load.resource.bitmap.BitmapTransformation[]{new BorderTransformation(context, 1, Color.parseColor("#10000000"))}).into(icon);
			nickName.setText(user.getNickname());

			itemView.setLayoutParams(params);
			itemView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PersonCenterAct.class);
					intent.putExtra("nickName", user.getNickname());
					intent.putExtra("avatar", user.getHeader());
					intent.putExtra("userId", user.getUserid());
					// Opened for a result so a RESULT_OK return reloads the feed and the
					// recommendations.
					startActivityForResult(intent, personRequestCode);
				}
			});

			recommendLayout.addView(itemView);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the result code and the request code must match; the reset sends a full reload from
		// the first item.
		if (resultCode == Activity.RESULT_OK && requestCode == personRequestCode) {
			loadOffset = 0;
			loadDynamic();
		}
	}

	/**
	 * limit 0 asks the same endpoint for no feed items, so only the five recommendations are
	 * redrawn; errors just end the refresh indicator.
	 */
	private void loadRecommend() {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("unstarscnt", 5);
		jsonObject.put("start", 0);
		jsonObject.put("limit", 0);

		ApiClient.sendRequest("getstarsdynamic", jsonObject.toString(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(String jsonString) {
				JSONObject o = JSON.parseObject(jsonString);
				List<RecommendUser> recommend = JSON.parseArray(o.getJSONArray("unstars").toString(), RecommendUser.class);
				if (recommend != null) {
					showRecommend(recommend);
				}
			}

			@Override
			public void onError(String message) {
				stopRefreshing(refreshLayout);
			}

			@Override
			public void onFailure(String message) {
				stopRefreshing(refreshLayout);
			}
		});
	}

	/**
	 * Shares an article (type 1) or a section (type 2) and reports the outcome as a toast.
	 */
	protected void shareArticle(int shareType, String contentId, int imgUrl, String title, String desc) {
		((BaseAct) context).shareWeb(shareType, contentId, imgUrl, title, desc, new UMShareListener() {

			@Override
			public void onStart(SHARE_MEDIA platform) {

			}

			@Override
			public void onResult(SHARE_MEDIA platform) {
				UIWidgetUtil.showToast(context, getString(R.string.share_suc));

			}

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				UIWidgetUtil.showToast(context, getString(R.string.share_err));
				// The message is logged only when a throwable is passed.
				if (t != null) {
					Logger.error("throw", "throw:" + t.getMessage());
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				UIWidgetUtil.showToast(context, getString(R.string.share_cancel));
			}
		});
	}

	/**
	 * Blocks the screen with a dialog for the request; on success the count goes up by one and
	 * liked becomes 1, so onLike's guard ignores later taps on this item.
	 */
	private void likeArticle(final DynamicBean bean, final int position) {
		final LoadingDialog dialog = new LoadingDialog(context);
		dialog.show();
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("articleid", bean.getArticleid());

		ApiClient.sendRequest("likearticle", jsonObject.toString(), new ApiClient.ResponseCallback() {

			@Override
			public void onSuccess(String jsonString) {
				bean.setLikecount(bean.getLikecount() + 1);
				bean.setLiked(1);
				adapter.getDatas().set(position, bean);
				// The row is redrawn through the wrapper-aware notify, then a score dialog shows
				// the SCORE_LIKE amount.
				adapter.notifyItemChangedWithWrapper(position);
				dialog.dismiss();
				UIWidgetUtil.showScoreDialog((BaseAct) context, AppUtils2.ScoreAction.SCORE_LIKE.getScore());
			}

			@Override
			public void onError(String message) {
				dialog.dismiss();
			}

			@Override
			public void onFailure(String message) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Same local update as likeArticle but with no loading dialog and the SCORE_SUPPORT amount; on
	 * error or failure nothing changes and nothing is shown.
	 */
	private void supportSection(final DynamicBean bean, final int position) {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sectionid", bean.getSectionid());

		ApiClient.sendRequest("supportsection", jsonObject.toString(), new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(String jsonString) {
				bean.setLikecount(bean.getLikecount() + 1);
				bean.setLiked(1);
				adapter.getDatas().set(position, bean);
				adapter.notifyItemChangedWithWrapper(position);
				UIWidgetUtil.showScoreDialog((BaseAct) context, AppUtils2.ScoreAction.SCORE_SUPPORT.getScore());
			}

			@Override
			public void onError(String message) {

			}

			@Override
			public void onFailure(String message) {

			}
		});
	}

	//拉取文章
	private void loadArticle(String mainId, ApiClient.ResponseCallback callback) {
		// Sends the article id with sectionbcount 0; the caller's callback gets the raw reply and
		// handles its own dialog.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("articleid", mainId);
		jsonObject.put("sectionbcount", 0);
		ApiClient.sendRequest("getarticle", jsonObject.toString(), callback);
	}


	/**
	 * Animates the caption's top margin from its current value stM to 0 over 300 ms as m = stM *
	 * (1 - value); with stM -108, value 0.5 gives -54, and when stM is not negative nothing moves.
	 */
	private void showCaption() {
		ValueAnimator va = ValueAnimator.ofFloat(0, 1);
		va.setDuration(300);

		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) captionView.getLayoutParams();
		final RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) mainTopView.getLayoutParams();
		final RelativeLayout.LayoutParams recyclerLp = (RelativeLayout.LayoutParams) mainBottomView.getLayoutParams();
		final int stM = lp.topMargin;
		final int layoutEnM = mainLp.bottomMargin;
		final int recyclerViewEnM = recyclerLp.bottomMargin;
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				if (stM < 0) {
					int m = (int) (stM * (1 - value));
					lp.topMargin = m;
					captionView.setLayoutParams(lp);
				}
			}
		});

		va.start();
	}

	/**
	 * Animates the top margin from stM to -collapseHeight over 300 ms as m = stM +
	 * (-collapseHeight - stM) * value; with stM -20 and collapseHeight 108, value 0.5 gives -64
	 * and value 1 gives -108.
	 */
	private void hideCaption() {
		ValueAnimator va = ValueAnimator.ofFloat(0, 1);
		va.setDuration(300);

		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) captionView.getLayoutParams();
		final RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) mainTopView.getLayoutParams();
		final RelativeLayout.LayoutParams recyclerLp = (RelativeLayout.LayoutParams) mainBottomView.getLayoutParams();
		final int stM = lp.topMargin;
		final int layoutEnM = mainLp.bottomMargin;
		final int recyclerViewEnM = recyclerLp.bottomMargin;
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				if (stM > -collapseHeight) {
					int m = (int) (stM + (-collapseHeight - stM) * value);
					lp.topMargin = m;
					captionView.setLayoutParams(lp);
				}
			}
		});


		va.start();
	}

	/**
	 * Jumps the caption fully open or closed when |dy| is over 400, moves it 5 pixels per event
	 * for 5 < |dy| <= 400, and ignores |dy| <= 5.
	 */
	private void adjustCaption(int dy) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) captionView.getLayoutParams();
		RelativeLayout.LayoutParams mainLp = (RelativeLayout.LayoutParams) mainTopView.getLayoutParams();
		RelativeLayout.LayoutParams recyclerLp = (RelativeLayout.LayoutParams) mainBottomView.getLayoutParams();
		if (dy < -400) {
			if (lp.topMargin < 0) {
				lp.topMargin = 0;
				captionView.setLayoutParams(lp);
			}
		} else if (dy > 400) {
			if (lp.topMargin > -collapseHeight) {
				lp.topMargin = -collapseHeight;
				captionView.setLayoutParams(lp);
			}
		} else if (dy > 5) {
			//up
			if (lp.topMargin > -collapseHeight) {
				lp.topMargin = lp.topMargin - 5;
				// Clamps the step: with collapseHeight 54, a margin of -52 becomes -57 and then
				// -54.
				if (lp.topMargin < -collapseHeight)
					lp.topMargin = -collapseHeight;
				captionView.setLayoutParams(lp);
			}
		} else if (dy < -5) {
			//down

			if (lp.topMargin < 0) {
				lp.topMargin = lp.topMargin + 5;
				// Clamps at 0 so the caption never drops below its open position.
				if (lp.topMargin > 0)
					lp.topMargin = 0;

				captionView.setLayoutParams(lp);
			}
		}
	}
}
