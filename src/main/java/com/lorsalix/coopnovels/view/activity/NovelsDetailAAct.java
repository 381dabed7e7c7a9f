/*
 * Shows one article's detail screen: a header with cover, author, date and foreword, above a list
 * of sections fetched from the server, plus a bottom bar for like, collect, comment and writing
 * actions, and a sliding reading-style panel. onCreate reads the ArticleBean extra and an optional
 * historyIndex. initContentViews then wires the list and a header wrapper, and calls
 * refreshSections. refreshSections either pages forward from offset loadState with
 * loadMoreSections, or fetches a window around historyIndex with loadSections; scrolling near the
 * top later prepends earlier sections. The scroll listener shows or hides the toolbar, updates the
 * progress label and, when idle, saves progress to CacheDatabase on a worker thread. Style choices
 * persist in PrefsHelper under three keys and are restored in initReadStyle; view tags and the
 * toolbarReady and progressSaveReady flags keep toggles from overlapping.
 */
package com.lorsalix.coopnovels.view.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lorsalix.coopnovels.R;
import com.lorsalix.coopnovels.bean.ArticleBean;
import com.lorsalix.coopnovels.bean.HistoryItem;
import com.lorsalix.coopnovels.bean.ReadStyleColor;
import com.lorsalix.coopnovels.bean.SectionBean;
import com.lorsalix.coopnovels.crypto.ApiClient;
import com.lorsalix.coopnovels.crypto.ApiClient.ResponseCallback;
import com.lorsalix.coopnovels.util2.AnalyticsHelper;
import com.lorsalix.coopnovels.util2.AppUtils;
import com.lorsalix.coopnovels.util2.AppUtils.Action;
import com.lorsalix.coopnovels.util2.AppUtils2;
import com.lorsalix.coopnovels.util2.AppUtils2.ScoreAction;
import com.lorsalix.coopnovels.util2.PrefsHelper;
import com.lorsalix.coopnovels.cache.CacheDatabase;
import com.lorsalix.coopnovels.view.adapter.BaseRycAdapter;
import com.lorsalix.coopnovels.view.adapter.NormalItemAdapter;
import com.lorsalix.coopnovels.view.adapter.ReadStyleBgColorRycAdapter;
import com.lorsalix.coopnovels.view.adapter.SectionNormalRycAdapter;
import com.lorsalix.coopnovels.view.adapter.wrapper.HeaderAndFooterWrapper;
import com.lorsalix.coopnovels.view.customView.SuperSwipeRefreshLayout;
import com.lorsalix.coopnovels.view.customView.loading.LoadingDialog;
import com.lorsalix.coopnovels.view.uiUtil.BitmapUtil;
import com.lorsalix.coopnovels.view.uiUtil.DrawableUtil;
import com.lorsalix.coopnovels.view.uiUtil.UIWidgetUtil;
import com.lorsalix.coopnovels.view.uiUtil.transform.BorderTransformation;
import com.zyao89.view.zloading.ZLoadingDialog;
import com.zyao89.view.zloading.Z_TYPE;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 小说详情界面
 */
public class NovelsDetailAAct extends BaseRefreshAct
{

	/**
	 * Bean taken from the "article" extra; the loaders, the bottom bar and the click handlers all
	 * read it, and like and collect update its counts and flags in place.
	 */
	private ArticleBean article;
	/**
	 * Assigned only in initContentViews, after the scroll listener is installed, so getSwipeLayout
	 * returns null before then.
	 */
	SuperSwipeRefreshLayout refreshLayout;// 章节列表
	private SectionNormalRycAdapter sectionAdapter;// 章节列表适配器
	private View headView;// 小说头部
	private HeaderAndFooterWrapper headerWrapper;// 头部装饰类
	private RecyclerView recyclerView;// 章节列表
	private LinearLayoutManager layoutManager;// 章节列表布局管理器
	private TextView titleView;// 小说标题
	private TextView contentView;// 小说头部-详情
	private TextView directoryControl;// 目录控制器
	private TextView indexView;// 阅读进度
	private LoadingDialog loadingDialog;// 刷新动画
	/**
	 * Index of the section to jump to. Values above 10 switch refreshSections and load-more into
	 * windowed loading; loadMoreSections sets it back to 0 once it has scrolled, and a directory
	 * click sets it again.
	 */
	private int historyIndex = 0;// 历史记录章节脚标
	/**
	 * Decides whether SectionAAct receives the whole article or only its title.
	 */
	private boolean fromSimpleAct = false;// 区别
	private ReadStyleBgColorRycAdapter bgColorAdapter;// 设置栏颜色列表适配器
	/**
	 * Closed while a toolbar change is in progress and reopened by a posted action, so rapid
	 * scroll callbacks can't flip the bar back and forth.
	 */
	private boolean toolbarReady = true;// 设置栏避免重复点击
	/**
	 * Cleared by saveReadProgress and set again from its worker thread, so at most one database
	 * write runs at a time.
	 */
	private boolean progressSaveReady = true;// 进度保存位置避免重复保存

	@Override
	public SuperSwipeRefreshLayout getSwipeLayout()
	{
		// Returns whatever initContentViews stored, which is null if onCreate finished early
		// because the extra was missing.
		return refreshLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_novels_detail_a);
		Intent intent = getIntent();
		// The bean arrives serialized in the intent.
		Serializable data = intent.getSerializableExtra("article");
		// With no "article" extra the screen shows a toast and closes without building any views,
		// so every other method can assume article is set.
		if (data == null)
		{
			UIWidgetUtil.showToast(this, getString(R.string.novels_state_err));
			finish();
		}
		else
		{
			article = (ArticleBean) data;
			// The default of 0 means start at the top and page forward with loadMoreSections.
			historyIndex = intent.getIntExtra("historyIndex", 0);
			fromSimpleAct = intent.getBooleanExtra("fromSimpleAct", false);
			// 继续 or 刷新 or 抽取
			if (article.getState() == 1)
			{
				// Only for state 1: write_type 1 keeps the continuation button; any other type
				// hides it and shows the next button, labelled rob for 2 and urge otherwise; type
				// 3 then hides the next button as well, so neither action shows.
				int type = article.getWrite_type();
				if (type != 1)
				{
					findViewById(R.id.novel_detail_a_continuation).setVisibility(View.GONE);
					TextView writeFlow = (TextView) findViewById(R.id.novel_detail_a_next);
					writeFlow.setVisibility(View.VISIBLE);
					writeFlow.setText(type == 2 ? R.string.novel_shape_rob : R.string.novel_shape_urge);
					if (type == 3)
					{
						writeFlow.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				// For any state other than 1 the continuation button is hidden, and the next
				// button keeps the visibility the layout gave it.
				findViewById(R.id.novel_detail_a_continuation).setVisibility(View.GONE);
			}
			initTitleBar();
			initContentViews();
		}
	}

	/**
	 * 标题栏
	 */
	private void initTitleBar()
	{
		// Back closes the screen, the share button shares the article, and the settings button
		// opens or closes the reading-style panel.
		findViewById(R.id.left_layout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		((TextView) findViewById(R.id.caption_title)).setText(getString(R.string.novels_detail));
		View rightLayout = findViewById(R.id.right_layout);
		rightLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("share"));
				// The share call runs only when article is set and passes the article id, a
				// default share icon, the title and the foreword.
				if (article != null)
				{
					shareWeb(1, article.getArticleid(), R.drawable.ic_share_def, article.getTitle(), article.getForeword());
				}
			}
		});
		setupLeftBar();
		setRightIcon(R.mipmap.ic_share);
		// 阅读设置栏
		View rightLayout_flow = findViewById(R.id.right_layout_flow);
		// Pressed-state selector for the settings button, built from the gray alpha colour.
		rightLayout_flow.setBackgroundDrawable(DrawableUtil.createColorSelector(getResources().getColor(R.color.gray_3_alpha), 0));
		rightLayout_flow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View readStyleBar = findViewById(R.id.novel_detail_a_style);
				// The panel's current visibility picks the direction: GONE opens it, anything else
				// closes it.
				toggleReadStyle(readStyleBar.getVisibility() == View.GONE);
			}
		});
		rightLayout_flow.setVisibility(View.VISIBLE);
		ImageView settingRight = (ImageView) findViewById(R.id.right_icon_flow);
		Drawable drawable = DrawableUtil.createTintedIconSelector(this, R.mipmap.ic_setting);
		settingRight.setImageDrawable(drawable);
		settingRight.setVisibility(View.VISIBLE);
		// 调整分享和设置布局大小
		ViewGroup.LayoutParams settingLayoutParams = rightLayout_flow.getLayoutParams();
		// Both right-hand buttons are forced to 46 dp wide so they sit side by side at the same
		// size.
		settingLayoutParams.width = AppUtils.dpToPx(this, 46);
		rightLayout_flow.setLayoutParams(settingLayoutParams);
		ViewGroup.LayoutParams shareLayoutParams = rightLayout.getLayoutParams();
		shareLayoutParams.width = AppUtils.dpToPx(this, 46);
		rightLayout.setLayoutParams(shareLayoutParams);
	}

	/**
	 * 初始化内容栏
	 */
	private void initContentViews()
	{
		// The bottom bar is built first; it reads only the article's counts and flags, not the
		// list.
		initBottomBar();
		indexView = (TextView) findViewById(R.id.novel_detail_a_index);
		recyclerView = (RecyclerView) findViewById(R.id.novel_detail_a_ryc);
		// Kept in a field because the scroll listener, the loaders and the directory all query or
		// scroll through it.
		this.layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration decoration = new DividerItemDecoration(self(), DividerItemDecoration.VERTICAL);
		decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.decoration_read_ryc));
		recyclerView.addItemDecoration(decoration);
		// 滚动监听
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			// Holds the first visible position from the last idle event, so repeated idle events
			// at the same spot don't save progress again; the one-element array lets the listener
			// update it.
			private int[] lastFirstPos = { 0 };

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				// Position 0 is the header view, so list position p shows data item p-1.
				int curFirstPos = layoutManager.findFirstVisibleItemPosition();
				// 设置栏
				// 防止状态栏（滑动误差）动画
				updateIndexText(curFirstPos);
				// A dy of 0, as from a layout pass, shows the toolbar only at the top. An upward
				// scroll of more than 5 px shows it, and a downward one of more than 5 px hides
				// it. Smaller nonzero moves leave it unchanged, which absorbs jitter.
				if (dy == 0 || dy < -5)
				{
					if (dy == 0)
					{
						if (curFirstPos > 0)
						{
							setToolbarVisible(false);
						}
						else
						{
							setToolbarVisible(true);
						}
					}
					else
					{
						// 显示
						setToolbarVisible(true);
					}
				}
				else if (dy > 5)
				{
					// 隐藏
					if (curFirstPos != 0)
					{
						setToolbarVisible(false);
					}
					else
					{
						// The header is position 0 and is visible here, so findViewByPosition
						// returns it.
						View mFirstView = layoutManager.findViewByPosition(0);
						int mFirstViewTop = mFirstView.getTop();
						// 缺省状态栏高度
						int statusBarHeight = AppUtils.dpToPx(self(), 54);
						if (mFirstViewTop + statusBarHeight < 0)
						{
							setToolbarVisible(false);
						}
						else
						{
							setToolbarVisible(true);
						}
					}
				}
				// Any scroll of 5 px or more closes an open style panel.
				if (Math.abs(dy) >= 5)
				{
					View readStyleBar = findViewById(R.id.novel_detail_a_style);
					if (readStyleBar.getVisibility() == View.VISIBLE)
					{
						toggleReadStyle(false);
					}
				}
				// 目录
				View directoryBar = findViewById(R.id.novel_detail_a_directory);
				if (directoryBar.getVisibility() == View.VISIBLE)
				{
					toggleDirectory(false);
					TextView label = (TextView) findViewById(R.id.novel_detail_a_directory_control);
					label.setText(getResources().getString(R.string.novel_section_directory_control));
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// Progress is saved only when scrolling comes to rest, not on every frame.
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					int curFirstPos = layoutManager.findFirstVisibleItemPosition();
					// 与之前的记录一样或者值初始值
					if (lastFirstPos[0] == curFirstPos)
					{
						return;
					}
					lastFirstPos[0] = curFirstPos;
					// 缓存阅读进度
					if (curFirstPos > 0)
					{
						saveReadProgress(sectionAdapter.getDatas().get(curFirstPos - 1).getIndex());
					}
					else
					{
						saveReadProgress(sectionAdapter.getDatas().get(0).getIndex());
					}
				}
			}
		});
		// The header view must exist before the wrapper below can add it.
		initHeadView();
		sectionAdapter = new SectionNormalRycAdapter(0);
		sectionAdapter.setShowReadBg(true);
		// The wrapper puts the header at position 0, which is why scroll targets in this class add
		// 1 and position lookups subtract 1.
		headerWrapper = new HeaderAndFooterWrapper(sectionAdapter);
		headerWrapper.addHeaderView(headView);
		recyclerView.setAdapter(headerWrapper);
		// Tapping a section's body opens or closes the style panel; titles and icons have their
		// own listeners below.
		sectionAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(View v, int pos)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("item"));
				View readStyleBar = findViewById(R.id.novel_detail_a_style);
				toggleReadStyle(readStyleBar.getVisibility() == View.GONE);
			}

			@Override
			public void onItemLongClick(View v, int pos)
			{
			}
		});
		//头部
		headView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				View readStyleBar = findViewById(R.id.novel_detail_a_style);
				toggleReadStyle(readStyleBar.getVisibility() == View.GONE);
			}
		});
		// A title tap opens SectionAAct for that data item, marked state 1, with either the
		// article title or the full article depending on fromSimpleAct.
		sectionAdapter.setOnClickItemTitleListener(new SectionNormalRycAdapter.OnClickItemTitleListener()
		{
			@Override
			public void onClickTitle(int position)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("detail_look"));
				Intent intent = new Intent(NovelsDetailAAct.this, SectionAAct.class);
				SectionBean sectionitem = sectionAdapter.getDatas().get(position);
				sectionitem.setState(1);
				intent.putExtra("sectionBean", sectionitem);
				if (fromSimpleAct)
				{
					intent.putExtra("articleTitle", article.getTitle());
				}
				else
				{
					intent.putExtra("article", article);
				}
				startActivity(intent);
			}
		});
		sectionAdapter.setOnClickItemIconListener(new SectionNormalRycAdapter.OnClickItemIconListener()
		{
			@Override
			public void onClickIcon(int position)
			{
				// The author's name, avatar and id go to PersonCenterAct.
				AnalyticsHelper.onEvent(self(), makeCacheKey("item_avatar"));
				SectionBean sectionitem = sectionAdapter.getDatas().get(position);
				Intent intent = new Intent(self(), PersonCenterAct.class);
				intent.putExtra("nickName", sectionitem.getAuthorname());
				intent.putExtra("avatar", sectionitem.getHeader());
				intent.putExtra("userId", sectionitem.getAuthorid());
				startActivity(intent);
			}
		});
		sectionAdapter.setOnClickRewardTitleListener(new SectionNormalRycAdapter.OnClickItemRewardListener()
		{
			@Override
			public void onClickReward(int position)
			{
				// Fetches the section author's receipt URLs. A toast appears when both are empty;
				// otherwise the reward dialog opens. The local dialog is dismissed on success,
				// error and failure alike.
				final SectionBean sectionitem = sectionAdapter.getDatas().get(position);
				// 请求二维码
				final LoadingDialog loadingDialog = new LoadingDialog(self());
				loadingDialog.show();
				requestReceiptUrl(sectionitem.getAuthorid(), new ResponseCallback()
				{
					@Override
					public void onSuccess(String result)
					{
						loadingDialog.dismiss();
						JSONObject json = JSON.parseObject(result);
						String wechatUrl = json.getString("userreceiptwechaturl");
						String alipayUrl = json.getString("userreceiptalipayurl");
						if (TextUtils.isEmpty(wechatUrl) && TextUtils.isEmpty(alipayUrl))
						{
							UIWidgetUtil.showToast(self(), getResources().getString(R.string.qrcode_not_alert));
						}
						else
						{
							showRewardQrCode(sectionitem.getHeader(), sectionitem.getAuthorname(), alipayUrl, wechatUrl);
						}
					}

					@Override
					public void onError(String errMsg)
					{
						loadingDialog.dismiss();
					}

					@Override
					public void onFailure(String errMsg)
					{
						loadingDialog.dismiss();
					}
				});
			}
		});
		refreshLayout = (SuperSwipeRefreshLayout) findViewById(R.id.novel_detail_a_rflayout);
		// An empty View stands in for the pull header.
		refreshLayout.setHeaderView(new View(this));
		refreshLayout.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener()
		{
			@Override
			public void onPushDistance(int pushProgress)
			{
			}

			@Override
			public void onLoadMore()
			{
				loadMoreView.setText(getString(R.string.load_more_now));
				// In windowed mode the next 10 sections come after the last loaded index, as long
				// as the accepted count exceeds it. Example: last index 25 and count 40 call
				// loadSections(26, 10), which requests start 25. Only loadMoreSections clears
				// historyIndex, so after a windowed load every later push takes this branch.
				if (historyIndex > 10)
				{
					// 加载十条
					int pos = sectionAdapter.getDatas().size();
					int lastIndex = sectionAdapter.getDatas().get(pos - 1).getIndex();
					if (article.getAcceptedsectioncount() > lastIndex)
					{
						loadSections(lastIndex + 1, 10);
					}
					else
					{
						UIWidgetUtil.showToast(NovelsDetailAAct.this, getString(R.string.load_more_none));
						// With nothing beyond the last index the load-more state ends at once.
						refreshLayout.setLoadMore(false);
					}
				}
				else
				{
					// Sequential mode: the next page of 10 from loadState.
					loadMoreSections();
				}
			}

			@Override
			public void onPushEnable(boolean canLoadMore)
			{
				if (canLoadMore)
				{
					// The footer text reflects whether releasing now would trigger a load.
					loadMoreView.setText(getString(R.string.load_more_hint));
				}
				else
				{
					loadMoreView.setText(getString(R.string.load_more));
				}
			}
		});
		refreshLayout.setOnPullRefreshListener(refreshLayout.new OnPullRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				super.onRefresh();
				// Pulling down never reloads; the refresh is ended immediately, and the pull only
				// serves to bring the toolbar back through onPullEnable.
				refreshLayout.setRefreshing(false);
			}

			@Override
			public void onPullDistance(int pullProgress)
			{
				super.onPullDistance(pullProgress);
			}

			@Override
			public void onPullEnable(boolean canRefresh)
			{
				if (canRefresh)
				{
					setToolbarVisible(true);
				}
				super.onPullEnable(canRefresh);
			}
		});
		// The footer view comes from the base class and must be initialised before it is attached.
		initLoadMoreView();
		refreshLayout.setFooterView(loadMoreView);
		// Sections load once the adapters exist. initDirectory must run before initReadStyle,
		// because restoring a saved colour reaches directoryControl and the directory's adapter.
		refreshSections();
		initDirectory();//本地组装数据
		initReadStyle();
	}

	/**
	 * 文章头部
	 */
	private void initHeadView()
	{
		// Inflated without a parent; the header wrapper places it into the list.
		headView = LayoutInflater.from(this).inflate(R.layout.novels_detail_a_head, null);
		int bgColor = getResources().getColor(R.color.read_bg);
		headView.setBackgroundColor(bgColor);
		headView.findViewById(R.id.novel_detail_a_section).setBackgroundColor(bgColor);
		// 配置
		TextView state = (TextView) headView.findViewById(R.id.novel_simple_state);
		// The state badge is configured from the article but then hidden.
		state.setText(article.getStateTxtResId());
		state.setBackgroundColor(getResources().getColor(article.getStateBgResId()));
		state.setVisibility(View.GONE);
		titleView = (TextView) headView.findViewById(R.id.novel_detail_a_title);
		ImageView coverView = (ImageView) headView.findViewById(R.id.novel_detail_a_cover);
		ImageView avatarView = (ImageView) headView.findViewById(R.id.novel_section_avatar);
		TextView userView = (TextView) headView.findViewById(R.id.novel_section_user);
		TextView rewardView = (TextView) headView.findViewById(R.id.novel_section_reward);
		((View) rewardView.getParent()).setVisibility(View.VISIBLE);
		headView.findViewById(R.id.novel_section_reward_line).setVisibility(View.VISIBLE);
		TextView timeView = (TextView) headView.findViewById(R.id.novel_section_createtime);
		contentView = (TextView) headView.findViewById(R.id.novel_section_content);
		// Same receipt-URL flow as the section reward, but for the article's author and avatar.
		rewardView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final LoadingDialog loadingDialog = new LoadingDialog(self());
				loadingDialog.show();
				requestReceiptUrl(article.getAuthorid(), new ResponseCallback()
				{
					@Override
					public void onSuccess(String result)
					{
						loadingDialog.dismiss();
						JSONObject json = JSON.parseObject(result);
						String wechatUrl = json.getString("userreceiptwechaturl");
						String alipayUrl = json.getString("userreceiptalipayurl");
						if (TextUtils.isEmpty(wechatUrl) && TextUtils.isEmpty(alipayUrl))
						{
							UIWidgetUtil.showToast(self(), getResources().getString(R.string.qrcode_not_alert));
						}
						else
						{
							showRewardQrCode(article.getHeader(), article.getAuthorname(), alipayUrl, wechatUrl);
						}
					}

					@Override
					public void onError(String errMsg)
					{
						loadingDialog.dismiss();
					}

					@Override
					public void onFailure(String errMsg)
					{
						loadingDialog.dismiss();
					}
				});
			}
		});
		// The avatar and the name both open the author's profile.
		OnClickListener clickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("avatar"));
				Intent intent = new Intent(self(), PersonCenterAct.class);
				intent.putExtra("nickName", article.getAuthorname());
				intent.putExtra("avatar", article.getHeader());
				intent.putExtra("userId", article.getAuthorid());
				startActivity(intent);
			}
		};
		avatarView.setOnClickListener(clickListener);
		userView.setOnClickListener(clickListener);
		// An empty cover URL hides the cover view instead of leaving a blank placeholder.
		if (TextUtils.isEmpty(article.getCover()))
		{
			coverView.setVisibility(View.GONE);
		}
		else
		{
			Glide.with(this).load(article.getCover()).placeholder(R.mipmap.ic_launcher_round).into(coverView);
		}
		// 标题、作者头像、作者昵称、封面、创建时间、简介
		titleView.setText(article.getTitle());
		// The avatar skips Glide's disk cache and gets a thin translucent border.
		Glide.with(this).load(article.getHeader()).diskCacheStrategy(DiskCacheStrategy.NONE)
				.transform(new BorderTransformation(this, 1, Color.parseColor("#10000000"))).placeholder(R.mipmap.ic_launcher_round).into(avatarView);
		userView.setText(article.getAuthorname());
		// Keeps the text before the first space of the creation time; a value with no space is
		// shown whole.
		timeView.setText(article.getCreatetime().split(" ")[0]);
		// 简介详情全部展示
		contentView.setText(article.getForeword());
		// The foreword is shown in full: no line limit and no ellipsis.
		contentView.setMaxLines(Integer.MAX_VALUE);
		contentView.setMinLines(0);
		contentView.setEllipsize(null);
	}

	/**
	 * 刷新加载章节
	 */
	private void refreshSections()
	{
		// Stored in the field so stopRefreshing can dismiss it; while it is set, updateIndexText
		// won't start a prepend.
		loadingDialog = new LoadingDialog(self());//启动加载
		loadingDialog.show();
		// Emptying the list lets loadSections see a size of 0 and treat its result as a fresh
		// window instead of a prepend.
		sectionAdapter.getDatas().clear();
		sectionAdapter.notifyDataSetChanged();
		// Sequential paging restarts at offset 0.
		loadState = 0;
		if (historyIndex > 10)
		{
			int sectionCount = article.getAcceptedsectioncount();
			// 章节数量，当前脚标，历史脚标
			int start, limit;
			// Examples. Count 50, historyIndex 30: 20 ≥ 10, so start 20, limit 20. Count 15,
			// historyIndex 12: under 20 sections, so start 0, limit 15. Count 25, historyIndex 20:
			// start 10, limit 25-20+10+1 = 16.
			if (sectionCount - historyIndex >= 10)
			{
				start = historyIndex - 10;
				limit = limit = 20;
			}
			else
			{
				if (sectionCount < 20)
				{
					start = 0;
					limit = sectionCount;
				}
				else
				{
					start = historyIndex - 10;
					limit = sectionCount - historyIndex + 10 + 1;
				}
			}
			// A history index past the end gives a negative limit; for count 25 and historyIndex
			// 40 the limit is -4. The code then falls back to paging from the top with no jump.
			if (start < 0 || limit < 0)
			{
				historyIndex = 0;
				loadMoreSections();
			}
			else
			{
				loadSections(start, limit);
			}
		}
		else
		{
			loadMoreSections();
		}
	}

	/**
	 * 更新阅读进度，处理新进数据载入
	 */
	private void updateIndexText(int position)
	{
		// The header being on top hides the progress label.
		if (position == 0)
		{
			indexView.setVisibility(View.GONE);
		}
		else
		{
			if (indexView.getVisibility() == View.GONE)
			{
				// The label reappears only after postTask runs this action, queued with 100.
				postTask(new Action()
				{
					@Override
					public void run()
					{
						indexView.setVisibility(View.VISIBLE);
					}
				}, 100l);
			}
			// Position p shows data item p-1, whose index is what gets displayed.
			int index = sectionAdapter.getDatas().get(position - 1).getIndex();
			// Both numbers are shown plus one: index 4 of an article with 30 accepted sections
			// reads 5 and 31.
			String indexText = String.format(getString(R.string.novel_section_index_fmt), String.valueOf(index + 1));
			String totalText = String.format(getString(R.string.novel_section_total_fmt), String.valueOf(article.getAcceptedsectioncount() + 1));
			indexView.setText(indexText + "\t" + totalText);
			// Near the top (position 2 or less) earlier sections are prepended. This needs a first
			// loaded index above 1, no load in progress, and tag -1 not true. Example: minIndex 25
			// calls loadSections(15, 10), requesting start 14; minIndex 7 calls loadSections(0,
			// 6), requesting start 0, limit 6.
			if (position <= 2)
			{
				// 预加载之前的十条
				int minIndex = sectionAdapter.getDatas().get(0).getIndex();
				// Tag -1 is true once a prepend returned nothing new, which stops further
				// attempts.
				Object preLoadTag = recyclerView.getTag(-1);
				if (minIndex > 1 && loadingDialog == null && (preLoadTag == null || !((Boolean) preLoadTag)))
				{
					// Stopping the fling prevents further onScrolled calls from re-entering here
					// while the request runs.
					recyclerView.stopScroll();
					loadingDialog = new LoadingDialog(self());
					loadingDialog.show();
					if (minIndex > 10)
					{
						loadSections(minIndex - 10, 10);
					}
					else
					{
						loadSections(0, minIndex - 1);
					}
				}
			}
		}
	}

	/**
	 * 加载更多章节
	 */
	private void loadMoreSections()
	{
		// Requests 10 sections from offset loadState.
		JSONObject json = new JSONObject();
		json.put("articleid", article.getArticleid());
		json.put("start", loadState);
		json.put("limit", 10);
		ApiClient.sendRequest("getarticlesections", json.toString(), new ResponseCallback()
		{
			@Override
			public void onSuccess(String result)
			{
				JSONObject json = JSON.parseObject(result);
				JSONArray array = json.getJSONArray("details");
				// A missing details array ends the page; the toast appears only when the user
				// pushed for more.
				if (array == null)
				{
					if (refreshLayout.isLoadingMore())
					{
						UIWidgetUtil.showToast(NovelsDetailAAct.this, getString(R.string.load_more_none));
					}
				}
				else
				{
					List<SectionBean> data = JSON.parseArray(array.toString(), SectionBean.class);
					// The offset advances by the number actually returned, so a short last page is
					// not skipped over.
					loadState += data.size();
					// A push appends; an initial load or a reload replaces the list.
					if (refreshLayout.isLoadingMore())
					{
						sectionAdapter.addDatas(data);
					}
					else
					{
						sectionAdapter.setDatas(data);
						// When a jump is pending, the target counts the header, so position
						// historyIndex shows data item historyIndex-1.
						if (historyIndex != 0)
						{
							postTask(new Action()
							{
								@Override
								public void run()
								{
									setToolbarVisible(false);
								}
							}, 300l);
							((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(historyIndex, 0);
							// Cleared so later pages don't scroll again and load-more stays
							// sequential.
							historyIndex = 0;
						}
					}
				}
				// At the top, the toolbar follows the same 54 dp rule as the scroll listener,
				// since new rows can move the header.
				if (layoutManager.findFirstVisibleItemPosition() == 0)
				{
					if (refreshLayout.isRefreshing())
					{
						setToolbarVisible(true);
					}
					else
					{
						View mFirstView = layoutManager.findViewByPosition(0);
						int mFirstViewTop = mFirstView.getTop();
						// 缺省状态栏高度
						int statusBarHeight = AppUtils.dpToPx(self(), 54);
						if (mFirstViewTop + statusBarHeight >= 0)
						{
							setToolbarVisible(true);
						}
						else
						{
							setToolbarVisible(false);
						}
					}
				}
				// Every outcome, including an empty page, ends the spinner and the shared dialog.
				stopRefreshing();
			}

			@Override
			public void onError(String errMsg)
			{
				stopRefreshing();
			}

			@Override
			public void onFailure(String errMsg)
			{
				stopRefreshing();
			}
		});
	}

	@Override
	protected void stopRefreshing()
	{
		super.stopRefreshing();
		// The dialog is released only when it is still showing, and clearing the field lets
		// updateIndexText start another prepend.
		if (loadingDialog != null)
		{
			if (loadingDialog.isShowing())
			{
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * 指定拉去列表(进度索引前、进度索引后）
	 */
	private void loadSections(int start, int limit)
	{
		JSONObject json = new JSONObject();
		json.put("articleid", article.getArticleid());
		// 缓存的十条前几条加载
		start = start - 1;
		json.put("start", start < 0 ? 0 : start);
		json.put("limit", limit);
		ApiClient.sendRequest("getarticlesections", json.toString(), new ResponseCallback()
		{
			@Override
			public void onSuccess(String result)
			{
				JSONObject json = JSON.parseObject(result);
				JSONArray array = json.getJSONArray("details");
				if (array == null)
				{
					if (refreshLayout.isLoadingMore())
					{
						UIWidgetUtil.showToast(NovelsDetailAAct.this, getString(R.string.load_more_none));
					}
				}
				else
				{
					List<SectionBean> data = JSON.parseArray(array.toString(), SectionBean.class);
					// Pushes append with no duplicate check.
					if (refreshLayout.isLoadingMore())
					{
						sectionAdapter.addDatas(data);
					}
					else
					{
						int lastSize = sectionAdapter.getDatas().size();
						// An empty list means refreshSections just cleared it, so this result is
						// the whole window.
						if (lastSize == 0)
						{
							sectionAdapter.setDatas(data);
							postTask(new Action()
							{
								@Override
								public void run()
								{
									setToolbarVisible(false);
								}
							}, 300l);
							((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(historyIndex - data.get(0).getIndex() + 1, 0);
							if (indexView.getVisibility() == View.GONE)
							{
								indexView.setVisibility(View.VISIBLE);
							}
							// The label is filled directly from historyIndex because no scroll
							// callback has run yet.
							int index = historyIndex;
							String indexText = String.format(getString(R.string.novel_section_index_fmt), String.valueOf(index + 1));
							String totalText = String.format(getString(R.string.novel_section_total_fmt), String.valueOf(article.getAcceptedsectioncount() + 1));
							indexView.setText(indexText + "\t" + totalText);
						}
						else
						{
							// Otherwise this is a prepend. Returned sections whose id already
							// exists are dropped, walking backward so remove(i) doesn't shift
							// items not yet checked.
							for (int i = data.size() - 1; i >= 0; i--)
							{
								SectionBean section = data.get(i);
								for (SectionBean existSection : sectionAdapter.getDatas())
								{
									if (existSection.getSectionid().equals(section.getSectionid()))
									{
										data.remove(i);
									}
								}
							}
							// New sections go in at the front and clear a set tag -1. If nothing
							// was new, tag -1 is set true, which blocks later prepends from
							// updateIndexText.
							if (data.size() > 0)
							{
								if (recyclerView.getTag(-1) != null)
								{
									recyclerView.setTag(-1, false);
								}
								sectionAdapter.addDatas(data, 0);
							}
							else
							{
								recyclerView.setTag(-1, true);
							}
						}
					}
				}
				stopRefreshing();
			}

			@Override
			public void onError(String errMsg)
			{
				stopRefreshing();
			}

			@Override
			public void onFailure(String errMsg)
			{
				stopRefreshing();
			}
		});
	}

	// ///////////////底部导航//////////////////////////
	private void initBottomBar()
	{
		// The like and collect views show orange once the action is done and the theme colour
		// before it; all three counts go through formatWanValue.
		TextView likeView = (TextView) findViewById(R.id.novel_bottom_bar_like);
		TextView collectView = (TextView) findViewById(R.id.novel_bottom_bar_collect);
		TextView commentView = (TextView) findViewById(R.id.novel_bottom_bar_comment);
		likeView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
		collectView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
		commentView.setBackgroundDrawable(DrawableUtil.createDefaultBackground());
		int theme_color = getResources().getColor(R.color.theme_color);
		int orange_2 = getResources().getColor(R.color.orange_2);
		int gray_3 = getResources().getColor(R.color.gray_3);
		int iconResId = article.getLiked() == 0 ? R.mipmap.ic_praise : R.mipmap.ic_praise1;
		int color = article.getLiked() == 0 ? theme_color : orange_2;
		likeView.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this, iconResId, color), null, null, null);
		likeView.setTextColor(article.getLiked() == 0 ? gray_3 : orange_2);
		likeView.setText(AppUtils.formatWanValue(article.getLikecount()));
		collectView.setTextColor(article.getCollected() == 0 ? gray_3 : orange_2);
		collectView.setText(AppUtils.formatWanValue(article.getCollectcount()));
		iconResId = article.getCollected() == 0 ? R.mipmap.ic_collection_1 : R.mipmap.ic_collection_2;
		color = article.getCollected() == 0 ? theme_color : orange_2;
		collectView.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this, iconResId, color), null, null, null);
		commentView.setCompoundDrawablesWithIntrinsicBounds(DrawableUtil.createTintedDrawable(this, R.mipmap.ic_comment, theme_color), null, null, null);
		commentView.setText(AppUtils.formatWanValue(article.getCommentcount()));
		commentView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("comment"));
				Intent intent = new Intent(NovelsDetailAAct.this, CommentListAct.class);
				intent.putExtra("articleId", NovelsDetailAAct.this.article.getArticleid());
				startActivity(intent);
			}
		});
		likeView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a not-yet-liked article reacts. The analytics event fires before the login
				// check, and no path un-likes.
				if (article.getLiked() == 0)
				{
					AnalyticsHelper.onEvent(self(), makeCacheKey("like"));
				}
				if (article.getLiked() == 0)
				{
					// 未赞过
					if (checkLogin())
					{
						likeArticle();
					}
				}
			}
		});
		collectView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same rule as like: collecting happens once, needs login, and can't be undone
				// here.
				if (article.getCollected() == 0)
				{
					AnalyticsHelper.onEvent(self(), makeCacheKey("collect"));
				}
				if (article.getCollected() == 0)
				{
					if (checkLogin())
					{
						collectArticle();
					}
				}
			}
		});
		ImageView continuationImg = (ImageView) findViewById(R.id.novel_detail_a_continuation);
		View nextView = findViewById(R.id.novel_detail_a_next);
		int white_1 = getResources().getColor(R.color.white_1);
		// Both writing buttons use the same white-to-theme pressed selector.
		continuationImg.setBackgroundDrawable(DrawableUtil.createColorSelector(white_1, theme_color));
		continuationImg.setImageDrawable(DrawableUtil.createTintedDrawable(self(), R.mipmap.ic_add, -1));
		nextView.setBackgroundDrawable(DrawableUtil.createColorSelector(white_1, theme_color));
		continuationImg.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("continueWrite"));
				// Continuing to write needs a login and hands the whole article to
				// ContinueWriteBAct.
				if (checkLogin())
				{
					Intent intent = new Intent(self(), ContinueWriteBAct.class);
					intent.putExtra("article", article);
					startActivity(intent);
				}
			}
		});
		nextView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 抢 || 催促 || 等待
				startWriting();
			}
		});
	}

	private void startWriting()
	{
		// Only write_type 2 does anything on click; other types leave the button inert.
		if (article.getWrite_type() == 2)
		{
			final ZLoadingDialog lootDialog = new ZLoadingDialog(self());
			// The hint dialog can't be dismissed by the user; only the request's outcome closes
			// it.
			lootDialog.setCancelable(false);
			lootDialog.setCanceledOnTouchOutside(false);
			lootDialog.setLoadingBuilder(Z_TYPE.SNAKE_CIRCLE).setLoadingColor(getResources().getColor(R.color.theme_color)).setHintTextColor(Color.WHITE).setHintText(getString(R.string.novel_section_loot_alert)).setHintTextSize(16).setDialogBackgroundColor(getResources().getColor(R.color.gray_3)).setDurationTime(0.8f).show();
			JSONObject json = new JSONObject();
			json.put("articleid", article.getArticleid());
			ApiClient.sendRequest("want2write", json.toString(), new ResponseCallback()
			{
				@Override
				public void onSuccess(String result)
				{
					// On success the dialog stays up until postTask runs this action, queued with
					// 3000. The action then opens ContinueWriteBAct with the "time" field from the
					// response as "begintime".
					postTask(new Action()
					{
						@Override
						public void run()
						{
							lootDialog.dismiss();
							JSONObject json = JSON.parseObject(result);
							String time = json.getString("time");
							Intent intent = new Intent(self(), ContinueWriteBAct.class);
							intent.putExtra("article", article);
							intent.putExtra("begintime", time);
							startActivity(intent);
						}
					}, 3000l);
				}

				@Override
				public void onError(String errMsg)
				{
					lootDialog.dismiss();
				}

				@Override
				public void onFailure(String errMsg)
				{
					lootDialog.dismiss();
				}
			});
		}
	}

	/**
	 * 赞+1
	 */
	private void likeArticle()
	{
		// A local dialog so the field used by the section loaders is untouched.
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		JSONObject json = new JSONObject();
		json.put("articleid", article.getArticleid());
		ApiClient.sendRequest("likearticle", json.toString(), new ResponseCallback()
		{
			@Override
			public void onSuccess(String result)
			{
				// The count and flag change only after the server succeeds, so a second tap hits
				// the liked check and does nothing; errors just close the dialog.
				article.setLikecount(article.getLikecount() + 1);
				article.setLiked(1);
				int colorRed = getResources().getColor(R.color.orange_2);
				TextView likeView = (TextView) findViewById(R.id.novel_bottom_bar_like);
				likeView.setText(AppUtils.formatWanValue(article.getLikecount()));
				likeView.setTextColor(colorRed);
				Drawable drawable = DrawableUtil.createTintedDrawable(NovelsDetailAAct.this, R.mipmap.ic_praise1, colorRed);
				likeView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				loadingDialog.dismiss();
				// The like score is taken from ScoreAction and shown after the bar updates.
				UIWidgetUtil.showScoreDialog(self(), ScoreAction.SCORE_LIKE.getScore());
			}

			@Override
			public void onError(String errMsg)
			{
				loadingDialog.dismiss();
			}

			@Override
			public void onFailure(String errMsg)
			{
				loadingDialog.dismiss();
			}
		});
	}

	/**
	 * 收藏+1
	 */
	private void collectArticle()
	{
		final LoadingDialog loadingDialog = new LoadingDialog(this);
		loadingDialog.show();
		JSONObject json = new JSONObject();
		json.put("articleid", article.getArticleid());
		ApiClient.sendRequest("addcollection", json.toString(), new ResponseCallback()
		{
			@Override
			public void onSuccess(String result)
			{
				// Mirrors likeArticle: local count and flag are updated only on success, which
				// blocks repeat collects.
				article.setCollectcount(article.getCollectcount() + 1);
				article.setCollected(1);
				int colorRed = getResources().getColor(R.color.orange_2);
				TextView collectView = (TextView) findViewById(R.id.novel_bottom_bar_collect);
				collectView.setText(AppUtils.formatWanValue(article.getCollectcount()));
				collectView.setTextColor(colorRed);
				Drawable drawable = DrawableUtil.createTintedDrawable(NovelsDetailAAct.this, R.mipmap.ic_collection_2, colorRed);
				collectView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				loadingDialog.dismiss();
				UIWidgetUtil.showScoreDialog(self(), ScoreAction.SCORE_COLLECT.getScore());
			}

			@Override
			public void onError(String errMsg)
			{
				loadingDialog.dismiss();
			}

			@Override
			public void onFailure(String errMsg)
			{
				loadingDialog.dismiss();
			}
		});
	}

	// ///////////////////////设置高度和缓存进度index//////////////////////////////////////
	/**
	 * 内容页显示隐藏回调设置工具栏
	 */
	private void setToolbarVisible(boolean visible)
	{
		// One toolbar change per window. A call made while the guard is closed is dropped, not
		// queued.
		if (toolbarReady)
		{
			toolbarReady = false;
			View toolbar = findViewById(R.id.caption);
			if (visible && toolbar.getVisibility() == View.GONE)
			{
				// Showing the bar gives the list a 40 dp bottom margin so the bottom bar doesn't
				// cover it; hiding it sets the margin back to 0.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
				lp.setMargins(0, 0, 0, AppUtils.dpToPx(self(), 40));
				refreshLayout.setLayoutParams(lp);
				refreshLayout.requestLayout();
				toolbar.setVisibility(View.VISIBLE);
				((View) findViewById(R.id.novel_detail_a_bar).getParent()).setVisibility(View.VISIBLE);
			}
			else if (!visible && toolbar.getVisibility() == View.VISIBLE)
			{
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
				lp.setMargins(0, 0, 0, 0);
				refreshLayout.setLayoutParams(lp);
				refreshLayout.requestLayout();
				toolbar.setVisibility(View.GONE);
				((View) findViewById(R.id.novel_detail_a_bar).getParent()).setVisibility(View.GONE);
			}
			// The guard is reopened by a posted action even when visibility didn't change, so
			// every accepted call starts a fresh window.
			postTask(new Action()
			{
				@Override
				public void run()
				{
					toolbarReady = true;
				}
			}, 300l);
		}
	}

	/**
	 * 缓存阅读进度
	 */
	private void saveReadProgress(final int sectionIndex)
	{
		// A save already in flight causes later positions to be dropped, not queued.
		if (!progressSaveReady)
		{
			return;
		}
		progressSaveReady = false;

		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				// The database is initialised before the write and released after it, on this
				// worker thread.
				CacheDatabase database = CacheDatabase.getInstance();
				database.init();
				HistoryItem historyItem = new HistoryItem();
				historyItem.setSectionIndex(sectionIndex);
				historyItem.setState(article.getState());
				historyItem.setType(article.getType());
				historyItem.setTitle(article.getTitle());
				historyItem.setArticlecreatetime(article.getCreatetime());
				historyItem.setArticleid(article.getArticleid());
				historyItem.setAuthorheader(article.getHeader());
				historyItem.setAuthorname(article.getAuthorname());
				historyItem.setAuthorid(article.getAuthorid());
				// A null or empty cover is stored as an empty string.
				historyItem.setHisCover(TextUtils.isEmpty(article.getCover()) ? "" : article.getCover());
				// The read time is stored as epoch milliseconds in text form.
				historyItem.setLastreadtime(String.valueOf(System.currentTimeMillis()));
				String userid = getLoginUserId();
				// "-1" stands for no logged-in user.
				historyItem.setUserid(userid == null ? "-1" : userid);
				database.createHistory(historyItem);
				database.release();
				try
				{
					// The flag reopens 300 ms after the write, and also when the sleep is
					// interrupted.
					sleep(300l);
					progressSaveReady = true;
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
					progressSaveReady = true;
				}
			}
		}.start();

	}

	/**
	 * 章节目录
	 */
	private void initDirectory()
	{
		final RecyclerView directoryBar = (RecyclerView) findViewById(R.id.novel_detail_a_directory);
		List<String> list = new ArrayList<>();
		// One entry per accepted section, numbered i+2, so a count of 3 lists 2, 3 and 4, each
		// with "|-1" appended as the adapter expects.
		for (int i = 0; i < article.getAcceptedsectioncount(); i++)
		{
			String index = String.format(getString(R.string.novel_section_index_fmt), String.valueOf(i + 2));
			list.add(index + "|-1");
		}
		final NormalItemAdapter adapter = new NormalItemAdapter(list);
		adapter.setItemViewHeight(AppUtils.dpToPx(this, 30));
		directoryControl = (TextView) findViewById(R.id.novel_detail_a_directory_control);
		directoryBar.setLayoutManager(new LinearLayoutManager(this));
		directoryBar.setAdapter(adapter);
		adapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(View v, int pos)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("directory_item"));
				toggleDirectory(false);
				String label = getResources().getString(R.string.novel_section_directory_control);
				directoryControl.setText(label);
				// Entry pos becomes section index pos+1. A loaded section with that index is
				// scrolled to at its data position plus one for the header. Otherwise historyIndex
				// is set and the list reloads around it.
				pos += 1;
				boolean exist = false;
				for (SectionBean section : sectionAdapter.getDatas())
				{
					if (pos == (section.getIndex()))
					{
						exist = true;
						setToolbarVisible(false);
						((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(sectionAdapter.getDatas().indexOf(section) + 1, 0);
						break;
					}
				}
				if (!exist)
				{
					historyIndex = pos;
					setToolbarVisible(false);
					refreshSections();
				}
			}

			@Override
			public void onItemLongClick(View v, int pos)
			{
			}
		});
		directoryControl.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsHelper.onEvent(self(), makeCacheKey("directory"));
				// The label text is the only state: if it reads closed, the tap opens the
				// directory and switches the label.
				boolean isShow = directoryControl.getText().toString().equals(getResources().getString(R.string.novel_section_directory_control));
				String label = getResources().getString(isShow ? R.string.novel_section_directory_control_1 : R.string.novel_section_directory_control);
				directoryControl.setText(label);
				toggleDirectory(isShow);
			}
		});
	}

	/**
	 * 展示目录
	 */
	private void toggleDirectory(boolean show)
	{
		final RecyclerView directoryBar = (RecyclerView) findViewById(R.id.novel_detail_a_directory);
		// A non-null tag means a slide is running, and the call is ignored.
		Object tag = directoryBar.getTag();
		if (tag != null)
		{
			return;
		}
		tag = "";
		directoryBar.setTag(tag);
		TranslateAnimation animation;
		if (show)
		{
			// Asking for the state the directory is already in just clears the guard tag.
			if (directoryBar.getVisibility() == View.VISIBLE)
			{
				directoryBar.setTag(null);
				return;
			}
			// Slides in from the right: x goes from one parent width to 0 over 300 ms.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		}
		else
		{
			if (directoryBar.getVisibility() == View.GONE)
			{
				directoryBar.setTag(null);
				return;
			}
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		}
		animation.setDuration(300);
		animation.setRepeatCount(0);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Clearing the tag reopens the toggle; a hide turns GONE only after sliding out.
				directoryBar.setTag(null);
				if (!show)
				{
					directoryBar.setVisibility(View.GONE);
				}
			}
		});
		if (show)
		{
			// A show must be VISIBLE before the animation starts, or nothing would be drawn.
			directoryBar.setVisibility(View.VISIBLE);
		}
		directoryBar.startAnimation(animation);
	}

	/**
	 * 阅读设置
	 */
	private void initReadStyle()
	{
		View readStyleBar = findViewById(R.id.novel_detail_a_style);
		// The panel starts hidden so the first toggle slides it in.
		readStyleBar.setVisibility(View.GONE);
		View txt_small = readStyleBar.findViewById(R.id.read_style_txt_small);
		View txt_big = readStyleBar.findViewById(R.id.read_style_txt_big);
		View line_small = readStyleBar.findViewById(R.id.read_style_line_small);
		View line_big = readStyleBar.findViewById(R.id.read_style_line_big);
		View reset = readStyleBar.findViewById(R.id.read_style_reset);
		int gray_2 = getResources().getColor(R.color.gray_2);
		int read_set_bg = getResources().getColor(R.color.read_set_bg);
		txt_small.setBackgroundDrawable(DrawableUtil.createColorSelector(gray_2, read_set_bg));
		txt_big.setBackgroundDrawable(DrawableUtil.createColorSelector(gray_2, read_set_bg));
		line_small.setBackgroundDrawable(DrawableUtil.createColorSelector(gray_2, read_set_bg));
		line_big.setBackgroundDrawable(DrawableUtil.createColorSelector(gray_2, read_set_bg));
		reset.setBackgroundDrawable(DrawableUtil.createColorSelector(gray_2, read_set_bg));
		RecyclerView colorRyc = (RecyclerView) readStyleBar.findViewById(R.id.read_style_color_ryc);
		LinearLayoutManager colorRycLayoutManager = new LinearLayoutManager(this);
		colorRycLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		colorRyc.setLayoutManager(colorRycLayoutManager);
		this.bgColorAdapter = new ReadStyleBgColorRycAdapter();
		// The first preset uses the same colour strings as resetReadStyle, which is how a reset
		// finds and ticks it.
		String title = "#C4AF8D";
		String header = "#333333";
		final List<ReadStyleColor> styles = new ArrayList<>();
		styles.add(new ReadStyleColor(Color.parseColor(title), Color.parseColor(header), true));
		styles.add(new ReadStyleColor(Color.parseColor("#EAEAEA"), Color.parseColor("#223443"), false));
		styles.add(new ReadStyleColor(Color.parseColor("#F2E5E9"), Color.parseColor("#5B3B46"), false));
		styles.add(new ReadStyleColor(Color.parseColor("#BDCFBE"), Color.parseColor("#203F35"), false));
		styles.add(new ReadStyleColor(Color.parseColor("#FEFEFE"), Color.parseColor("#040404"), false));
		styles.add(new ReadStyleColor(Color.parseColor("#1B2B35"), Color.parseColor("#9EABB4"), false));
		styles.add(new ReadStyleColor(Color.parseColor("#174035"), Color.parseColor("#789873"), false));
		styles.add(new ReadStyleColor(Color.parseColor("#242842"), Color.parseColor("#8182A1"), false));
		colorRyc.setAdapter(bgColorAdapter);
		bgColorAdapter.setOnItemClickListener(new BaseRycAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(View v, int pos)
			{
				ReadStyleColor colorBean = styles.get(pos);
				// Tapping the preset that is already ticked does nothing; otherwise exactly one
				// preset ends up ticked and is applied and saved.
				if (!colorBean.isTick())
				{
					for (ReadStyleColor temp : styles)
					{
						temp.setTick(false);
					}
					colorBean.setTick(true);
					styles.set(pos, colorBean);
					bgColorAdapter.notifyDataSetChanged();
					applyReadStyle(colorBean);
				}
			}

			@Override
			public void onItemLongClick(View v, int pos)
			{
			}
		});
		bgColorAdapter.setDatas(styles);
		txt_small.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeTextSize(false);
			}
		});
		txt_big.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeTextSize(true);
			}
		});
		line_small.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeLineSpacing(false);
			}
		});
		line_big.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changeLineSpacing(true);
			}
		});
		reset.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetReadStyle();
			}
		});
		// 恢复上次
		PrefsHelper prefsHelper = PrefsHelper.getInstance();
		// "-1" and -1 mean nothing was saved, since each key is written only after a user change.
		String styleJson = prefsHelper.getString("readStyleColorBean", "-1");
		float textSize = prefsHelper.getFloat("readStyleTxtSize", -1);
		float lineSpace = prefsHelper.getFloat("readStyleTxtMult", -1);
		if (!styleJson.equals("-1"))
		{
			ReadStyleColor colorBean = JSON.parseObject(styleJson, ReadStyleColor.class);
			applyReadStyle(colorBean);
			for (ReadStyleColor temp : styles)
			{
				// A saved colour is ticked by matching both colours; if no preset matches, none is
				// ticked.
				if (temp.getBgColor() == colorBean.getBgColor() && temp.getTxtColor() == colorBean.getTxtColor())
				{
					temp.setTick(true);
				}
				else
				{
					temp.setTick(false);
				}
			}
			bgColorAdapter.setDatas(styles);
		}
		if (textSize != -1)
		{
			sectionAdapter.setTxtSize(textSize);
			// The size is saved in pixels, so it is applied in pixels.
			contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			headerWrapper.notifyDataSetChanged();
		}
		if (lineSpace != -1)
		{
			sectionAdapter.setLineSpace(lineSpace);
			// Zero extra spacing keeps only the saved multiplier.
			contentView.setLineSpacing(0, lineSpace);
			headerWrapper.notifyDataSetChanged();
		}
	}

	/**
	 * 设置栏开关
	 */
	private void toggleReadStyle(boolean show)
	{
		final View readStyleBar = findViewById(R.id.novel_detail_a_style);
		// The tag holds the running animation, and calls made during it are ignored.
		Object tag = readStyleBar.getTag();
		if (tag != null)
		{
			return;
		}
		// Calls that ask for the current state do nothing.
		if (readStyleBar.getVisibility() == View.GONE && show)
		{
			// 显示
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f);
			animation.setDuration(400);
			animation.setRepeatCount(0);
			readStyleBar.setTag(animation);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					readStyleBar.setTag(null);
				}
			});
			readStyleBar.startAnimation(animation);
			readStyleBar.setVisibility(View.VISIBLE);
		}
		else if (readStyleBar.getVisibility() == View.VISIBLE && !show)
		{
			// 隐藏
			TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f);
			animation.setDuration(400);
			animation.setRepeatCount(0);
			readStyleBar.setTag(animation);
			animation.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					readStyleBar.setTag(null);
					readStyleBar.setVisibility(View.GONE);
				}
			});
			readStyleBar.startAnimation(animation);
		}
	}

	/**
	 * 应用读书设置
	 */
	private void applyReadStyle(ReadStyleColor colorBean)
	{
		PrefsHelper prefsHelper = PrefsHelper.getInstance();
		// Saved as JSON so initReadStyle can parse it back into a ReadStyleColor.
		prefsHelper.putString("readStyleColorBean", JSON.toJSONString(colorBean));
		int bgColor = colorBean.getBgColor();
		int txtColor = colorBean.getTxtColor();
		refreshLayout.setBackgroundColor(bgColor);// 刷新布局
		headView.setBackgroundColor(bgColor);
		headView.findViewById(R.id.novel_detail_a_section).setBackgroundColor(bgColor);
		titleView.setTextColor(txtColor);
		contentView.setTextColor(txtColor);
		directoryControl.setTextColor(txtColor);
		directoryControl.setBackgroundColor(bgColor);// 同标题背景色
		indexView.setTextColor(txtColor);
		indexView.setBackgroundColor(bgColor);
		RecyclerView directoryBar = (RecyclerView) findViewById(R.id.novel_detail_a_directory);
		directoryBar.setBackgroundColor(bgColor);
		// The directory adapter must already be attached, which initDirectory guarantees when it
		// runs first.
		NormalItemAdapter adapter = (NormalItemAdapter) directoryBar.getAdapter();
		adapter.setTxtColor(txtColor);
		sectionAdapter.setTxtColor(txtColor, bgColor);
		// One notify on the wrapper refreshes both the header and the sections.
		headerWrapper.notifyDataSetChanged();
	}

	/**
	 * 调整行距
	 */
	private void changeLineSpacing(boolean spread)
	{
		// The header's current multiplier is the source of truth for each step.
		float lineSpace = contentView.getLineSpacingMultiplier();
		// At either bound the tap is ignored; the tiny tolerance absorbs float error.
		if (spread && Math.abs(lineSpace - 1.8f) < 0.0000001f)
		{
			return;
		}
		if (!spread && Math.abs(lineSpace - 0.8f) < 0.0000001f)
		{
			return;
		}
		// Steps of 0.1 are clamped to the 0.8 to 1.8 range, so a sum like 1.8000001 is stored as
		// exactly 1.8.
		lineSpace = spread ? lineSpace + 0.1f : lineSpace - 0.1f;
		lineSpace = lineSpace > 1.8f ? 1.8f : lineSpace;
		lineSpace = lineSpace < 0.8f ? 0.8f : lineSpace;
		PrefsHelper prefsHelper = PrefsHelper.getInstance();
		prefsHelper.putFloat("readStyleTxtMult", lineSpace);
		sectionAdapter.setLineSpace(lineSpace);
		contentView.setLineSpacing(0, lineSpace);
		headerWrapper.notifyDataSetChanged();
	}

	/**
	 * 调整字体大小
	 */
	private void changeTextSize(boolean spread)
	{
		// getTextSize returns pixels, and the bounds are 14 sp and 24 sp converted to pixels.
		float textSize = contentView.getTextSize();
		int max = AppUtils.spToPx(this, 24);
		int min = AppUtils.spToPx(this, 14);
		if (spread && Math.abs(textSize - max) < 0.00000001f)
		{
			return;
		}
		if (!spread && Math.abs(textSize - min) < 0.00000001f)
		{
			return;
		}
		// One sp per step, clamped. Assuming a scale of 2, the bounds are 28 and 48 px, and 30 px
		// steps to 32 or 28.
		textSize = spread ? textSize + AppUtils.spToPx(this, 1) : textSize - AppUtils.spToPx(this, 1);
		textSize = textSize > max ? max : textSize;
		textSize = textSize < min ? min : textSize;
		PrefsHelper prefsHelper = PrefsHelper.getInstance();
		prefsHelper.putFloat("readStyleTxtSize", textSize);
		sectionAdapter.setTxtSize(textSize);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		headerWrapper.notifyDataSetChanged();
	}

	/**
	 * 重置阅读设置
	 */
	private void resetReadStyle()
	{
		// Same colour strings as the first preset, so the loop below ticks exactly that preset.
		int bgColor = Color.parseColor("#C4AF8D");
		int txtColor = Color.parseColor("#333333");
		PrefsHelper prefsHelper = PrefsHelper.getInstance();
		// Removing the keys lets initReadStyle fall back to layout defaults next time.
		prefsHelper.remove("readStyleColorBean");
		prefsHelper.remove("readStyleTxtSize");
		prefsHelper.remove("readStyleTxtMult");
		if (bgColorAdapter != null)
		{
			for (ReadStyleColor colorBean : bgColorAdapter.getDatas())
			{
				if (colorBean.getBgColor() == bgColor && colorBean.getTxtColor() == txtColor)
				{
					colorBean.setTick(true);
				}
				else
				{
					colorBean.setTick(false);
				}
			}
			bgColorAdapter.notifyDataSetChanged();
		}
		// The adapter takes pixels, while TextView.setTextSize(float) is in sp, so both end up at
		// 18 sp.
		sectionAdapter.setTxtSize(AppUtils.spToPx(this, 18));
		contentView.setTextSize(18);
		sectionAdapter.setLineSpace(1f);
		contentView.setLineSpacing(0, 1f);
		refreshLayout.setBackgroundColor(bgColor);// 刷新布局
		headView.setBackgroundColor(bgColor);
		headView.findViewById(R.id.novel_detail_a_section).setBackgroundColor(bgColor);
		titleView.setTextColor(txtColor);
		contentView.setTextColor(txtColor);
		directoryControl.setTextColor(txtColor);
		directoryControl.setBackgroundColor(bgColor);// 同标题背景色
		// 整体样式调整【目录的背景】
		indexView.setTextColor(txtColor);
		indexView.setBackgroundColor(bgColor);
		RecyclerView directoryBar = (RecyclerView) findViewById(R.id.novel_detail_a_directory);
		directoryBar.setBackgroundColor(bgColor);
		NormalItemAdapter adapter = (NormalItemAdapter) directoryBar.getAdapter();
		adapter.setTxtColor(txtColor);
		sectionAdapter.setTxtColor(txtColor, bgColor);
		headerWrapper.notifyDataSetChanged();
	}

	/**
	 * 消除后台设置栏的显示
	 */
	@Override
	protected void onPause()
	{
		// The style panel is closed before the screen goes to the background.
		toggleReadStyle(false);
		super.onPause();
	}
	///////////////////赏金///////////////////////

	/**
	 * 请求作者的收款码地址
	 */
	private void requestReceiptUrl(String userId, ResponseCallback responseCallback)
	{
		JSONObject json = null;
		json = new JSONObject();
		json.put("userid", userId);
		// The callback is passed straight through, so each caller handles success and errors
		// itself.
		ApiClient.sendRequest("getuserallreceipturl", json.toString(), responseCallback);
	}

	/**
	 * 显示二维码
	 */
	private void showRewardQrCode(String header, final String authorName, String alipayUrl, final String wechatUrl)
	{
		UIWidgetUtil.showRewardDialog(self(), header, authorName, alipayUrl, wechatUrl, new UIWidgetUtil.RewardListener()
		{
			@Override
			public void onDownloadClick(final int type)
			{
				// Download type 0 loads one receipt URL and any other type loads the other, as a
				// bitmap.
				Glide.with(self()).load(type == 0 ? wechatUrl : alipayUrl).asBitmap().into(new SimpleTarget<Bitmap>()
				{
					@Override
					public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
					{
						String fmt;
						if (type == 0)
						{
							fmt = self().getString(R.string.reward_reward_wechat_fmt);
						}
						else
						{
							fmt = self().getString(R.string.reward_reward_alipay_fmt);
						}
						String title = String.format(fmt, authorName);
						// The file is named from the formatted title plus ".jpg" in PHOTO_DIR, and
						// a toast reports whether saving worked.
						boolean saveSuc = BitmapUtil.saveBitmap(self(), resource, AppUtils2.PHOTO_DIR, String.valueOf(title + ".jpg"));
						if (saveSuc)
						{
							String tips = self().getString(R.string.qrcode_download_suc);
							UIWidgetUtil.showToast(self(), tips);
						}
						else
						{
							String tips = self().getString(R.string.qrcode_download_err);
							UIWidgetUtil.showToast(self(), tips);
						}
					}
				});
			}

			@Override
			public void onQrcodeCaptured(final int type, String qrCode)
			{
				// Only type 1 launches anything: a view intent on the alipays deep link with the
				// captured code URL-encoded; NEW_TASK is added to the intent.
				if (type == 1)
				{ // 使用Intent唤起支付宝到付款码页面
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						Uri uri = Uri.parse("alipays://platformapi/startapp?saId=10000007&qrcode=" + URLEncoder.encode(qrCode, "UTF-8"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(uri);
						startActivity(intent);
					}
					catch (UnsupportedEncodingException e)
					{
						// UTF-8 is always supported, so this catch only logs.
						e.printStackTrace();
					}
				}
			}
		});
	}
}
