/*
 * List page that cross-fades among a loading view, an empty view and the list. It picks one from
 * the adapter's item count and a loading flag each time the adapter reports a change.
 * Pull-to-refresh hands the work to refreshList. The list's scroll state is saved with the
 * instance and put back the first time the adapter has items.
 */
package com.solralor.dailyfeed.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solralor.dailyfeed.R;

public abstract class ListFragmentBase extends ArticleFragmentBase implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
	private static final String LIST_VIEW_STATE = "ListViewState";

	private View mEmptyView;
	private View mLoadingView;
	private ListView mListView;
	private ListAdapter mAdapter;
	/**
	 * Turns adapter changes into showView calls. It is registered with whichever adapter
	 * setListAdapter last received.
	 */
	private AdapterObserver mObserver;
	/**
	 * The view currently faded in. showView uses it to skip repeats and to know which view to fade
	 * out.
	 */
	private View mCurrentView;
	private boolean mIsLoading;
	private int mAnimationDuration;
	/**
	 * Scroll state from the saved Bundle, held until the adapter first has items and then cleared
	 * so it is applied only once.
	 */
	private Parcelable mListViewState;
	private SwipeRefreshLayout mSwipeLayout;

	protected abstract void refreshList();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mObserver = new AdapterObserver();
		mAnimationDuration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_list_base, container,
				false);

		TextView link = (TextView) view.findViewById(R.id.link);
		link.setText(Html
				.fromHtml("<a href=\"https://play.google.com/store/apps/developer?id=Sample+Studio\">"
						+ getString(R.string.try_our_other_apps) + "</a>"));
		link.setMovementMethod(LinkMovementMethod.getInstance());

		mSwipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipeLayout);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mEmptyView = view
				.findViewById(R.id.emptyView);
		mLoadingView = view
				.findViewById(R.id.loadingView);

		// Each new view starts on the loading view. The observer switches away on the adapter's
		// next change, or at the end of this method when the adapter already holds items.
		mIsLoading = true;
		mCurrentView = mLoadingView;

		mSwipeLayout.setColorSchemeColors(getColor());
		mSwipeLayout.setOnRefreshListener(this);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		if (mAdapter != null)
			mListView.setAdapter(mAdapter);

		if (savedInstanceState != null)
			mListViewState = savedInstanceState.getParcelable(LIST_VIEW_STATE);
		
		if (mAdapter != null && mAdapter.getCount() > 0)
			mObserver.onChanged();

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		ViewGroup container = (ViewGroup) getView();
		container.setClipChildren(false);
		container.setClipToPadding(false);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable(LIST_VIEW_STATE, mListView.onSaveInstanceState());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRefresh()
	{
		// The spinner is stopped at once rather than when refreshList finishes.
		mSwipeLayout.setRefreshing(false);
		refreshList();
	}

	public ListView getListView()
	{
		return mListView;
	}

	/**
	 * Unregistering from the old adapter first stops it from driving the views after the swap. A
	 * null adapter throws inside the try, and that exception is ignored.
	 */
	public void setListAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		try
		{
			mAdapter.registerDataSetObserver(mObserver);
		}
		catch (Exception ignored)
		{
		}

		if (mListView != null)
			mListView.setAdapter(mAdapter);
	}

	public void showView(View view)
	{
		// Returning early for the current view avoids restarting its fade or fading it out against
		// itself.
		if (view == mCurrentView)
			return;

		// Animate in the view
		view.setAlpha(0);
		view.setVisibility(View.VISIBLE);
		// animate() returns the same animator on every call. Without clearing the listener, a
		// ViewAnimator set during this view's last fade-out would hide it when this fade-in ends.
		view.animate().alpha(1).setDuration(mAnimationDuration)
				.setListener(null);

		// Animate out the current view
		mCurrentView.animate().alpha(0).setDuration(mAnimationDuration)
				.setListener(new ViewAnimator(mCurrentView));

		mCurrentView = view;
	}

	/**
	 * Only sets the flag. The shown view changes at the adapter's next change.
	 */
	public void setIsLoading(boolean isLoading)
	{
		mIsLoading = isLoading;
	}

	private class AdapterObserver extends DataSetObserver
	{
		@Override
		public void onChanged()
		{
			// With three items the list fades in and loading ends. With zero items the loading
			// view shows until the flag is cleared, and after that the empty view shows.
			if (mAdapter.getCount() > 0)
			{
				showView(mListView);
				mIsLoading = false;

				if (mListViewState != null)
				{
					mListView.onRestoreInstanceState(mListViewState);
					mListViewState = null;
				}
			}
			else
				showView(mIsLoading ? mLoadingView : mEmptyView);
		}
	}

	private class ViewAnimator extends AnimatorListenerAdapter
	{
		private View mView;
		/**
		 * Set when the fade-out is cut short, for example when the view is faded in again.
		 * onAnimationEnd still follows a cancel, and this flag keeps it from hiding the view.
		 */
		private boolean mIsCanceled = false;

		public ViewAnimator(View view)
		{
			mView = view;
		}

		@Override
		public void onAnimationEnd(Animator animation)
		{
			if (!mIsCanceled)
				mView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationCancel(Animator animation)
		{
			mIsCanceled = true;
			super.onAnimationCancel(animation);
		}
	}
}
