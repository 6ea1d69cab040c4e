package com.solralor.dailyfeed.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.adapter.ArticlePagerAdapter;
import com.solralor.dailyfeed.api.common.ApiCallActionBase;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.DebugHelper;
import com.solralor.dailyfeed.api.common.DimensionHelper;
import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.enumeration.ApiEnum;
import com.solralor.dailyfeed.base.ArticleFragmentBase;
import com.solralor.dailyfeed.business.action.GetCategoryItemArticlesAction;
import com.solralor.dailyfeed.business.action.GetCategoryItemContinuationAction;
import com.solralor.dailyfeed.business.action.MarkArticleUnreadAction;
import com.solralor.dailyfeed.business.action.MarkArticlesAsReadAction;
import com.solralor.dailyfeed.business.action.StarArticleAction;
import com.solralor.dailyfeed.business.action.SyncUnreadAction;
import com.solralor.dailyfeed.business.action.UnstarArticleAction;
import com.solralor.dailyfeed.business.event.OnCategoryItemArticlesEvent;
import com.solralor.dailyfeed.business.event.OnStarChangedEvent;
import com.solralor.dailyfeed.business.event.OnUnreadCountChangedEvent;
import com.solralor.dailyfeed.business.manager.AuthenticationManager;
import com.solralor.dailyfeed.constant.DailyFeed;
import com.solralor.dailyfeed.control.Pane;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

import java.util.Date;

/**
 * Fragment that lets you scroll through articles using a ViewPager.
 */
public class ArticlePagerFragment extends ArticleFragmentBase implements ViewPager.OnPageChangeListener {
	private static final String FEED_ID = "feed_id";
	/**
	 * In dp. It is converted to pixels for the gap between pages.
	 */
	private static final int MARGIN_WIDTH = 8;
	private static final String POSITION = "position";

	private ArticlePagerAdapter mAdapter;
	private MenuItem mStarButton;
	private MenuItem mUnstarButton;
	private MenuItem mReadButton;
	private MenuItem mUnreadButton;
	private String mCategoryItemId;
	private boolean mDoNotMarkRead;
	private boolean mHasContinuation;
	private boolean mLoadImages;
	private boolean mShowRead;
	private boolean mSortOldestFirst;
	private ViewPager mPager;
	private int mPosition;

	public static ArticlePagerFragment create(String categoryItemId, int startPosition, String name, int color) {
		Bundle args = new Bundle();
		args.putString(FEED_ID, categoryItemId);
		args.putInt(POSITION, startPosition);
		ArticlePagerFragment fragment = new ArticlePagerFragment();
		fragment.setArguments(args);
		fragment.setName(name);
		fragment.setCategoryId(categoryItemId);
		fragment.setColor(color);
		return fragment;
	}

	/**
	 * Only use this constructor when using this class as a fragment.
	 *
	 * @deprecated Use {@link #create(String, int, String, int)} instead.
	 */
	@Deprecated
	public ArticlePagerFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the arguments
		Bundle args = getArguments();
		mCategoryItemId = args.getString(FEED_ID);
		// onStop writes the last viewed page back under this key, so a recreated fragment resumes
		// there.
		mPosition = args.getInt(POSITION);

		mShowRead = PreferencesHelper.getPreferences(getActivity(), "show_read_articles", false);
		mSortOldestFirst = PreferencesHelper.getPreferences(getActivity(), "sort_oldest_first", false);
		mLoadImages = PreferencesHelper.getPreferences(getActivity(), "load_images", true);

		// After recreation, the first page selection only restores the page already being read, so
		// it must not mark that article read. onPageSelected clears the flag after that first
		// selection.
		mDoNotMarkRead = savedInstanceState != null;

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment.
		View view = inflater.inflate(R.layout.fragment_article_pager, container, false);

		mAdapter = new ArticlePagerAdapter(getFragmentManager(), getColor(), mLoadImages);

		((Pane) view.findViewById(R.id.pane)).setPaneType(1);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(this);

		// set margins
		mPager.setPageMargin(DimensionHelper.dpToPx(getActivity(), MARGIN_WIDTH));
		// Fully opaque light grey drawn in the gaps between pages.
		mPager.setPageMarginDrawable(new ColorDrawable(0xffeeeeee));

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().sendScreenView("ArticlePagerFragment");

		// Get the articles from action call
		BusHelper.post(new GetCategoryItemArticlesAction(mCategoryItemId, mShowRead, mSortOldestFirst, ApiCallActionBase.ApiCallActionType.CacheOrApi));
	}

	@Override
	public void onPause() {
		// Sync the unread articles to the api.
		BusHelper.post(new SyncUnreadAction());
		super.onPause();
	}

	@Override
	public void onStop() {
		// Update the saved position.
		getArguments().putInt(POSITION, mPosition);
		super.onStop();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.article_pager, menu);

		mStarButton = menu.findItem(R.id.menu_star);
		mUnstarButton = menu.findItem(R.id.menu_unstar);
		mReadButton = menu.findItem(R.id.menu_mark_read);
		mUnreadButton = menu.findItem(R.id.menu_mark_unread);
		menu.findItem(R.id.menu_load_images).setChecked(mLoadImages);

		if (DebugHelper.isDebug()) {
			MenuItem debugItem = menu.findItem(R.id.menu_debug);
			debugItem.setVisible(true);
			// The token expiry entry is shown only in debug builds and only for the Feedly API.
			if (AuthenticationManager.getInstance().getFeedApi().getApiEnum() == ApiEnum.Feedly) {
				menu.findItem(R.id.menu_debug_token).setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Looked up once before the switch, so every case acts on the article of the page
		// currently shown. With no articles loaded there is none, and only loading images can be
		// switched.
		Article article = mAdapter.getCount() > 0 ? mAdapter.getArticle(mPosition) : null;
		if (article == null && item.getItemId() != R.id.menu_load_images) {
			return false;
		}
		switch (item.getItemId()) {
			case R.id.menu_debug:
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Feed Debug");
				sendIntent.putExtra(Intent.EXTRA_TITLE, "Daily Feed Debug");
				sendIntent.putExtra(Intent.EXTRA_TEXT, article.getContent());
				sendIntent.setType("text/html");
				startActivity(Intent.createChooser(sendIntent, "Send article content"));
				return true;
			case R.id.menu_debug_token:
				// The stored value is added to the current time as milliseconds. With the default
				// 0, the toast simply shows the current time.
				Date expireDate = new Date(System.currentTimeMillis() + PreferencesHelper.getPreferences(getActivity(), "tokenExpiresIn", 0L));
				Toast.makeText(getActivity(), expireDate.toString(), Toast.LENGTH_LONG).show();
				return true;
			case R.id.menu_load_images:
				mLoadImages = !item.isChecked();
				item.setChecked(mLoadImages);
				PreferencesHelper.setPreferences(getActivity(), "load_images", mLoadImages);
				mAdapter.setLoadImages(mLoadImages);
				break;
			case R.id.menu_mark_read:
				BusHelper.post(new MarkArticlesAsReadAction(new String[]{article.getId()}));
				Toast.makeText(getActivity(), R.string.marked_as_read, Toast.LENGTH_SHORT).show();
				return true;
			case R.id.menu_mark_unread:
				BusHelper.post(new MarkArticleUnreadAction(article.getId()));
				Toast.makeText(getActivity(), R.string.marked_as_unread, Toast.LENGTH_SHORT).show();
				return true;
			case R.id.menu_refresh:
				mAdapter.refresh(mPosition);
				return true;
			case R.id.menu_share_article:
				AnalyticsHelper.getInstance().shareArticle();
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
				shareIntent.putExtra(Intent.EXTRA_TITLE, article.getTitle());
				shareIntent.putExtra(Intent.EXTRA_TEXT, article.getUri());
				shareIntent.setType("text/plain");
				startActivity(Intent.createChooser(shareIntent, getString(R.string.share_article)));
				return true;
			case R.id.menu_star:
				AnalyticsHelper.getInstance().starArticle();
				BusHelper.post(new StarArticleAction(article.getId()));
				Toast.makeText(getActivity(), R.string.article_starred, Toast.LENGTH_SHORT).show();
				return true;
			case R.id.menu_unstar:
				AnalyticsHelper.getInstance().unstarArticle();
				BusHelper.post(new UnstarArticleAction(article.getId()));
				Toast.makeText(getActivity(), R.string.article_unstarred, Toast.LENGTH_SHORT).show();
				return true;
		}
		return false;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Unused.
	}

	@Override
	public void onPageSelected(int position) {
		// Guards against calls made before onCreateView has created the adapter.
		if (mAdapter == null) {
			return;
		}

		mPosition = position;

		// Set the correct buttons of the actionBar.
		Article article = mAdapter.getArticle(position);
		switchButtons();

		// Mark as read.
		if (!article.isRead() && !mDoNotMarkRead) {
			BusHelper.post(new MarkArticlesAsReadAction(new String[]{article.getId()}));
		}

		// Only the first selection after recreation is exempt. Every later page change marks its
		// article read.
		mDoNotMarkRead = false;

		((MainFragment) getParentFragment()).setArticleListPosition(mCategoryItemId, mPosition);
		loadMoreItems();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// unused
	}

	public void scrollToPage(int index) {
		mPager.setCurrentItem(index, true);
	}

	private void switchButtons() {
		// The menu items exist only after onCreateOptionsMenu, and the article only while articles
		// are loaded. Until then there is nothing to update.
		if (mStarButton == null || mAdapter.getCount() == 0) {
			return;
		}

		// Set the correct buttons on the actionBar. (read, unread, star, unstar)
		boolean starred = mAdapter.getArticle(mPosition).isStarred();
		boolean read = mAdapter.getArticle(mPosition).isRead();

		mStarButton.setVisible(!starred);
		mUnstarButton.setVisible(starred);
		mReadButton.setVisible(!read);
		mUnreadButton.setVisible(read);
	}

	/**
	 * Load more items if we scroll to the end and a continuation is available.
	 */
	private void loadMoreItems() {
		// For example, with 30 articles loaded, viewing page 20 or later requests more. Unlike the
		// list, there is no 1000 ms throttle, only the check for a running call.
		if (mHasContinuation && !BusHelper.hasAPICall() && mPosition >= mAdapter.getCount() - DailyFeed.DISTANCE_TO_GET_MORE_ARTICLES) {
			BusHelper.post(new GetCategoryItemContinuationAction(mCategoryItemId, mShowRead, mSortOldestFirst));
		}
	}

	/*
	 * EVENT BUS
	 */

	/**
	 * Event is called when the articles for a CategoryItem have been fetched.
	 *
	 * @param onCategoryItemArticlesEvent the event object
	 */
	public void onEventMainThread(OnCategoryItemArticlesEvent onCategoryItemArticlesEvent) {
		if (onCategoryItemArticlesEvent.getCategoryItemId().equals(mCategoryItemId)) {
			mAdapter.setArticles(onCategoryItemArticlesEvent.getArticles());
			// ViewPager clamps the requested item to the available pages, so the actual position
			// is read back.
			mPager.setCurrentItem(mPosition, false);
			mPosition = mPager.getCurrentItem();
			mHasContinuation = onCategoryItemArticlesEvent.getCategoryItem().getContinuation() != null;
			// ViewPager reports no selection when the current item stays 0, so page 0 is selected
			// by hand. This marks it read and updates the parent position. With no articles there
			// is no page 0.
			if (mPosition == 0 && mAdapter.getCount() > 0) {
				onPageSelected(mPosition);
			}

			switchButtons();
		}
	}

	/**
	 * Event is called when the unread count of a categoryItem changed.
	 *
	 * @param onUnreadCountChangedEvent the event object.
	 */
	public void onEventMainThread(OnUnreadCountChangedEvent onUnreadCountChangedEvent) {
		switchButtons();
	}

	/**
	 * Event is called when the star state of an article changed.
	 *
	 * @param onStarChangedEvent the event object.
	 */
	public void onEventMainThread(OnStarChangedEvent onStarChangedEvent) {
		switchButtons();
	}

	@Override
	public int getUnreadCount() {
		// Always -1. This screen reports no unread count of its own.
		return -1;
	}
}
