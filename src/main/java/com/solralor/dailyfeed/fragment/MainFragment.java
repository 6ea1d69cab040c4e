/*
 * Keeps a stack of panes as child fragments in paneContainer and drives the action bar from
 * whichever pane is on top. onViewCreated seeds the root category list from the sticky
 * OnLoggedInEvent, and each selection callback hides the visible pane and adds a new one on the
 * back stack, which back presses pop. The action bar is recomputed from the top visible pane on
 * start, on every back stack change, and after bus events, which post the shared runnable to the
 * view. The sticky login event must already be on the bus before the view is created.
 */
package com.solralor.dailyfeed.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.constant.DailyFeed;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.base.ArticleFragmentBase;
import com.solralor.dailyfeed.base.TopFragmentBase;
import com.solralor.dailyfeed.business.event.OnCategoryEvent;
import com.solralor.dailyfeed.business.event.OnCategoryItemArticlesEvent;
import com.solralor.dailyfeed.business.event.OnLoggedInEvent;
import com.solralor.dailyfeed.business.event.OnUnreadCountChangedEvent;

import java.util.List;

/**
 * The main screen: a stack of panes (category lists, article lists and the article pager) held as
 * child fragments. Only the top pane shows; the action bar shows its name, colour and unread count.
 */
public class MainFragment extends TopFragmentBase implements FragmentManager.OnBackStackChangedListener {

	/**
	 * One runnable instance is kept so every bus handler posts the same object, and
	 * updateActionBar runs on a later pass of the looper.
	 */
	private final Runnable mUpdateActionBar = new Runnable() {
		@Override
		public void run() {
			updateActionBar();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every push and pop, including the framework's own, then reaches onBackStackChanged and
		// refreshes the action bar.
		getChildFragmentManager().addOnBackStackChangedListener(this);

		// After recreation the framework restores the panes itself.
		if (savedInstanceState == null) {
			// A missing sticky event would make this null and throw below. The root pane is added
			// without addToBackStack, so a back stack count of zero means only the root list is
			// left.
			OnLoggedInEvent loggedIn = (OnLoggedInEvent) BusHelper.getSticky(OnLoggedInEvent.class);
			getChildFragmentManager().beginTransaction().add(R.id.paneContainer, CategoryListFragment.create(
					loggedIn.getRootCategoryId(), loggedIn.getStarredCategoryId(),
					DailyFeed.ROOT_CATEGORY_NAME, DailyFeed.ROOT_CATEGORY_COLOR)).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The commit in onViewCreated is asynchronous; running it now ensures getTopPane finds the
		// root pane, otherwise updateActionBar would return early and leave the title unset.
		getChildFragmentManager().executePendingTransactions();
		updateActionBar();
	}

	public void onCategorySelected(CategoryListFragment fragment, Category category) {
		// A nested category opens as another list pane, using the three-argument create without a
		// starred id.
		showPane(CategoryListFragment.create(category.getId(), category.getName(), category.getColor()));
	}

	public void onFeedSelected(CategoryListFragment fragment, CategoryItem item, int color) {
		OnLoggedInEvent loggedIn = (OnLoggedInEvent) BusHelper.getSticky(OnLoggedInEvent.class);
		// The tapped item counts as the starred feed only when its id matches the starred category
		// id from the login event.
		boolean isStarredFeed = item.getId().equals(loggedIn.getStarredCategoryId());
		showPane(ArticleListFragment.create(item.getId(), isStarredFeed, item.getName(), color));
	}

	public void onArticleSelected(ArticleListFragment fragment, CategoryItem item, int position) {
		// The pager gets the list's category id, name and colour, so its title and colour match
		// the list beneath it.
		showPane(ArticlePagerFragment.create(fragment.getCategoryId(), position, fragment.getName(), fragment.getColor()));
	}

	/**
	 * The article list under the pager follows the page shown.
	 */
	public void setArticleListPosition(String categoryItemId, int position) {
		// Every article list with this id is moved; when none matches, nothing happens.
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			if (fragment instanceof ArticleListFragment && categoryItemId.equals(((ArticleListFragment) fragment).getCategoryId())) {
				((ArticleListFragment) fragment).setListPosition(position);
			}
		}
	}

	/**
	 * Closes the top pane. False on the root list, so the activity closes.
	 */
	@Override
	public boolean onBackPressed() {
		// The root pane was added without the back stack, so a count of zero means it is the only
		// pane left.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			getChildFragmentManager().popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public void onBackStackChanged() {
		updateActionBar();
	}

	private void showPane(ArticleFragmentBase pane) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// A hidden pane gets no options menu, so only the top pane's menu acts.
		transaction.hide(getTopPane());
		transaction.add(R.id.paneContainer, pane).addToBackStack(null).commit();
	}

	/**
	 * Walks from the newest fragment down, skipping hidden ones and any that are not panes.
	 * Because showPane hides the previous pane, this returns the newest one; after a pop the hide
	 * is reversed, so the one below shows again. Returns null when no pane is visible.
	 */
	private ArticleFragmentBase getTopPane() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		for (int i = fragments.size() - 1; i >= 0; i--) {
			if (fragments.get(i) instanceof ArticleFragmentBase && !fragments.get(i).isHidden()) {
				return (ArticleFragmentBase) fragments.get(i);
			}
		}
		return null;
	}

	private void updateActionBar() {
		// A posted runnable can run after the fragment is detached, so no pane is read then.
		ArticleFragmentBase pane = isAdded() ? getTopPane() : null;
		if (pane == null) {
			return;
		}
		setTitle(pane.getName());
		setThemeColor(pane.getColor());
		int unreadCount = pane.getUnreadCount();
		// A negative count clears the subtitle: a count of 0 shows "0", while -1 shows nothing.
		setSubtitle(unreadCount >= 0 ? String.valueOf(unreadCount) : null);
		// The up arrow shows only while some pane sits above the root list.
		getActionBar().setDisplayHomeAsUpEnabled(getChildFragmentManager().getBackStackEntryCount() > 0);
	}

	// BUS: the panes receive these events too, so the action bar is updated once they have.

	public void onEventMainThread(OnUnreadCountChangedEvent event) {
		getView().post(mUpdateActionBar);
	}

	public void onEventMainThread(OnCategoryEvent event) {
		getView().post(mUpdateActionBar);
	}

	public void onEventMainThread(OnCategoryItemArticlesEvent event) {
		getView().post(mUpdateActionBar);
	}
}
