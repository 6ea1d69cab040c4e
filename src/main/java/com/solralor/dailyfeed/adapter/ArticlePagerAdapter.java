package com.solralor.dailyfeed.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.smoothprogressbar.SmoothProgressBar;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.control.ArticleWebView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This is the adapter for the viewpager, the viewpager is used as
 * a horizontal swipe navigation method between articles. Each
 * page corresponds to an article.
 */
public class ArticlePagerAdapter extends PagerAdapter {
    /**
     * These are the items of each pageView.
     */
    static class ArticleViewHolder {
        SwipeRefreshLayout swipeLayout;
        SmoothProgressBar progressBar;
        ArticleWebView webView;
    }

    /**
     * The fragment manager handed to each webview.
     */
    private FragmentManager mFragmentManager;

    /**
     * The color that is shown on any accented object.
     */
    private int mHighlightColor;

    /**
     * Whether images should be loaded by the webview.
     */
    private boolean mLoadImages;

    /**
     * The articles displayed by this pager.
     */
    private List<Article> mArticles;

    /**
     * These are the pageviews that are not used and can be recycled.
     */
    private LinkedList<View> mCachedViews;

    /**
     * All the webviews that are created in this pager. This is used to
     * mass change any state of the webviews.
     *
     * Note that there is no index to the view. The index should come from
     * the <code>tag</code> of the webview. This paradigm is used so that
     * when a webview is extracted from the cache, there is no additional
     * job in updating the index.
     */
    private LinkedList<ArticleWebView> mWebViews;

    public ArticlePagerAdapter(FragmentManager fragmentManager,
                               int highlightColor, boolean loadImages) {
        mFragmentManager = fragmentManager;
        mHighlightColor = highlightColor;
        mLoadImages = loadImages;
        mArticles = new ArrayList<>();
        mCachedViews = new LinkedList<>();
        mWebViews = new LinkedList<>();
    }

    @Override
    public int getCount() {
        return mArticles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View cachedView;
        // Reuses a page view released by destroyItem when one exists, otherwise getView inflates a
        // new one.
        if (mCachedViews.isEmpty()) {
            cachedView = null;
        } else {
            // pop and push both work on the head, so the most recently destroyed page is reused
            // first.
            cachedView = mCachedViews.pop();
        }

        final View pageView = getView(position, cachedView, container);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View pageView = (View) object;

        ArticleViewHolder viewHolder = (ArticleViewHolder) pageView.getTag();
        // Set the webview to blank so that it doesn't show the same
        // article if this webview is reused to display another page.
        viewHolder.webView.loadUrl("about:blank");

        // The page goes back to the cache, but its webview stays in mWebViews, so setLoadImages
        // and refresh still reach cached webviews.
        mCachedViews.push(pageView);
        container.removeView(pageView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself.
        return view == object;
    }

    /**
     * Gets the article of the view pager of the specified <code>position</code>.
     */
    public Article getArticle(int position) {
        return mArticles.get(position);
    }

    /**
     * Sets the articles for this pager.
     */
    public void setArticles(List<Article> articles) {
        mArticles.clear();
        mArticles.addAll(articles);
        // getItemPosition is not overridden, so the pager keeps pages it has already instantiated.
        notifyDataSetChanged();
    }

    /**
     * Sets whether all the webviews should load the images.
     */
    public void setLoadImages(boolean loadImages) {
        mLoadImages = loadImages;
        for (ArticleWebView webView : mWebViews) {
            webView.setLoadImages(mLoadImages);
            // Every webview ever created is reloaded, including those sitting in the cache.
            webView.refresh();
        }
    }

    /**
     * Reloads the webview at the specified index.
     */
    public void refresh(int index) {
        for (ArticleWebView webView : mWebViews) {
            // The tag holds the page position last bound in getView; the loop stops at the first
            // match that is shown in the pager, not one waiting in the cache.
            int tag = (int) webView.getTag();
            if (tag == index && webView.isAttachedToWindow()) {
                webView.refresh();
                break;
            }
        }
    }

    /**
     * Gets the item of the view pager of the specified <code>position</code>.
     * If <code>cachedView</code> is not null then the view will be recycled
     * instead
     */
    private View getView(int position, View cachedView, ViewGroup parent) {
        ArticleViewHolder viewHolder;
        if (cachedView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cachedView = inflater.inflate(R.layout.page_article, parent, false);

            viewHolder = new ArticleViewHolder();
            viewHolder.swipeLayout = (SwipeRefreshLayout) cachedView.findViewById(R.id.swipeLayout);
            viewHolder.progressBar = (SmoothProgressBar) cachedView.findViewById(R.id.progressBar);
            viewHolder.webView = (ArticleWebView) cachedView.findViewById(R.id.webView);

            viewHolder.swipeLayout.setColorSchemeColors(mHighlightColor);
            viewHolder.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe indicator is hidden at once. The position is read from the tag at
                    // swipe time, so a recycled page refreshes its current article.
                    viewHolder.swipeLayout.setRefreshing(false);
                    refresh((int) viewHolder.webView.getTag());
                }
            });

            viewHolder.progressBar.setSmoothProgressDrawableColor(mHighlightColor);
            viewHolder.webView.setFragmentManager(mFragmentManager);
            viewHolder.webView.setProgressBar(viewHolder.progressBar);
            viewHolder.webView.setLoadImages(mLoadImages);

            cachedView.setTag(viewHolder);
            // Registered once per inflated page and never removed, so the list grows with inflated
            // pages, not with articles.
            mWebViews.add(viewHolder.webView);
        } else {
            viewHolder = (ArticleViewHolder) cachedView.getTag();
        }

        Article article = getArticle(position);
        viewHolder.webView.loadArticle(article, mHighlightColor);
        // Set on every bind because refresh locates webviews by this tag.
        viewHolder.webView.setTag(position);

        return cachedView;
    }
}
