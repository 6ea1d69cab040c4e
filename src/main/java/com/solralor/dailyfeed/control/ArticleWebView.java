/*
 * loadArticle only stores the category item id, the article id and the highlight colour; the
 * GetArticleAction goes out at once when the view is attached, or from onAttachedToWindow
 * otherwise. The answer is rendered as html with the asset folder as base url, and an optional
 * progress bar is shown from page start to page finish. The colour and ids are kept so refresh can
 * send the same request again with a different action type.
 */
package com.solralor.dailyfeed.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.ApiCallActionBase.ApiCallActionType;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.IntentHelper;
import com.solralor.dailyfeed.api.common.smoothprogressbar.SmoothProgressBar;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.business.action.GetArticleAction;
import com.solralor.dailyfeed.business.event.OnArticleEvent;
import com.solralor.dailyfeed.helper.AnalyticsHelper;

/**
 * Shows one article. The formatted article comes from the ArticleManager as an OnArticleEvent,
 * which is received only while the view is attached. Links open in the browser.
 */
public class ArticleWebView extends WebView {

    /**
     * Base url for loadDataWithBaseURL, so relative paths in the article html resolve against the
     * app's assets.
     */
    private static final String ASSETS = "file:///android_asset/";

    private FragmentManager mFragmentManager;
    private SmoothProgressBar mProgressBar;
    private String mCategoryItemId;
    private String mArticleId;
    /**
     * Sent with every GetArticleAction, refreshes included.
     */
    private int mHighlightColor;

    public ArticleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AnalyticsHelper.getInstance().openInBrowser();
                IntentHelper.openUrl(getContext(), url, R.string.browser_error_no_client_installed);
                // Returning true stops the WebView from loading the url itself, so the page keeps
                // showing the article.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is optional and stays null until setProgressBar is called.
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public void setProgressBar(SmoothProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    /**
     * Both settings move together: false blocks network images and turns off automatic image
     * loading.
     */
    public void setLoadImages(boolean loadImages) {
        getSettings().setLoadsImagesAutomatically(loadImages);
        getSettings().setBlockNetworkImage(!loadImages);
    }

    public void loadArticle(Article article, int highlightColor) {
        // Stored even while detached, so onAttachedToWindow can make the request later.
        mCategoryItemId = article.getParentId();
        mArticleId = article.getId();
        mHighlightColor = highlightColor;
        // A page is bound before it is attached: it asks once it listens, so the answer reaches it.
        if (isAttachedToWindow()) {
            requestArticle(ApiCallActionType.CacheOrApi);
        }
    }

    /**
     * Asks the service for the article again.
     */
    public void refresh() {
        AnalyticsHelper.getInstance().refreshArticle();
        // Sent with type Api, where loadArticle and attaching use CacheOrApi.
        requestArticle(ApiCallActionType.Api);
    }

    private void requestArticle(ApiCallActionType actionType) {
        BusHelper.post(new GetArticleAction(mCategoryItemId, mArticleId, mHighlightColor, actionType));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BusHelper.register(this);
        // Null until loadArticle runs, so a view with no article asks for nothing.
        if (mArticleId != null) {
            requestArticle(ApiCallActionType.CacheOrApi);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before the base class detaches, so no article event reaches a view that has
        // left the window.
        BusHelper.unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(OnArticleEvent event) {
        // Events for other articles, and failed loads with a null article, are ignored, so the
        // page keeps its current content.
        if (event.getArticleId().equals(mArticleId) && event.getArticle() != null) {
            loadDataWithBaseURL(ASSETS, event.getArticle().getContent(), "text/html", "utf-8", null);
        }
    }
}
