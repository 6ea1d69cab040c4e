/*
 * Adapts a list of articles for an Android list and adds one trailing loading row when more
 * articles can be fetched. getCount, getItemViewType and getView agree on this layout: positions
 * below the article count bind recycled article rows through a view holder, and the single extra
 * position binds a loading row whose text and spinner follow BusHelper.hasAPICall(). The buttons
 * in each row carry their Article as the view tag, and the read toggle and the context menu read
 * it back to post read, unread, star or unstar actions on the bus. setArticles replaces the data
 * and flags, then notifies the list so it rebinds.
 */
package com.solralor.dailyfeed.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.BusHelper;
import com.solralor.dailyfeed.api.common.ContextPopupMenu;
import com.solralor.dailyfeed.api.common.DateHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.business.action.MarkArticleUnreadAction;
import com.solralor.dailyfeed.business.action.MarkArticlesAsReadAction;
import com.solralor.dailyfeed.business.action.MarkCategoryItemAsReadAction;
import com.solralor.dailyfeed.business.action.StarArticleAction;
import com.solralor.dailyfeed.business.action.UnstarArticleAction;
import com.solralor.dailyfeed.control.ReadButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the adapter for the list of articles.
 */
public class ArticleListAdapter extends BaseAdapter implements ListAdapter,
        View.OnClickListener {
    /**
     * These constants denotes the view types of any item in the list.
     */
    public static final int TYPE_ARTICLE = 0;
    /**
     * TYPE_LOADING is the type of the one position just past the last article; both values must
     * stay inside the range 0 to 1 that getViewTypeCount allows.
     */
    public static final int TYPE_LOADING = 1;

    /**
     * View holder for an article.
     */
    static class ArticleViewHolder {
        TextView titleView;
        TextView feedNameView;
        TextView dateView;
        ReadButton readButton;
        ImageView starView;
        ImageButton contextButton;
    }

    /**
     * View holder for the special loading item.
     */
    static class LoadingViewHolder {
        TextView titleView;
        ProgressBar progressView;
    }

    /**
     * This is a special Unicode character that is used to render bidirectional
     * text.
     */
    private static final char UNICODE_RTL_MARKER = '\u200f';

    /**
     * The articles displayed by this adapter.
     */
    private List<Article> mArticles;

    /**
     * The id of the feed displayed by this adapter.
     */
    private String mFeedId;

    /**
     * The color of the category, this is displayed on the check boxes.
     */
    private int mCategoryColor;

    /**
     * The color of the <tt>titleView</tt> for the read articles.
     */
    private int mReadColor;

    /**
     * Whether there are more articles to load.
     */
    private boolean mHasContinuation = false;

    /**
     * Whether to display the feed names for this collection of articles.
     */
    private boolean mShowFeedName;

    /**
     * getArticleView sets the read button's tag to the row's Article on every bind, so a click on
     * a recycled row acts on the article that row shows now.
     */
    private View.OnClickListener mCheckboxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Article article = (Article) v.getTag();
            // The branch follows the button's checked state when the listener runs: checked posts
            // an unread action, otherwise a read action for a one-element id array.
            if (((ReadButton) v).isChecked()) {
                BusHelper.post(new MarkArticleUnreadAction(article.getId()));
            } else {
                BusHelper.post(new MarkArticlesAsReadAction(true,
                        new String[]{article.getId()}));
            }
        }
    };

    public ArticleListAdapter(Context context, String feedId, int categoryColor) {
        mFeedId = feedId;
        mCategoryColor = categoryColor;
        mReadColor = context.getResources().getColor(R.color.article_read);

        mArticles = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // With 20 articles and a continuation this gives 21 rows, position 20 being the loading
        // row; with 0 articles it stays 0, so an empty list never shows a lone loading row.
        int count = mArticles.size();
        if (count > 0 && mHasContinuation) {
            count++;
        }
        return count;
    }

    @Override
    public Article getItem(int position) {
        // Only valid for article positions; the loading position equals the list size, so
        // ArrayList.get would throw IndexOutOfBoundsException there.
        return mArticles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across setArticles calls.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the article count is the loading row, which only exists when
        // getCount added it.
        if (position < mArticles.size()) {
            return TYPE_ARTICLE;
        } else {
            return TYPE_LOADING;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int itemViewType = getItemViewType(position);
        // Article rows are always enabled; the loading row is disabled while an API call is in
        // progress, so the list ignores taps on it until the fetch ends.
        return itemViewType != TYPE_LOADING || !BusHelper.hasAPICall();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_ARTICLE) {
            return getArticleView(position, convertView, parent);
        } else {
            return getLoadingView(position, convertView, parent);
        }
    }

    private View getArticleView(int position, View convertView,
                                ViewGroup parent) {
        ArticleViewHolder viewHolder;
        // A recycled view without a holder tag is treated like no view at all and a fresh row is
        // inflated.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_article, parent, false);

            viewHolder = new ArticleViewHolder();
            viewHolder.readButton = (ReadButton) convertView.findViewById(R.id.readButton);
            viewHolder.starView = (ImageView) convertView.findViewById(R.id.star);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
            viewHolder.feedNameView = (TextView) convertView.findViewById(R.id.feedName);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
            viewHolder.contextButton = (ImageButton) convertView.findViewById(R.id.contextButton);

            // Listeners are attached once per inflated row; later binds only change the tags they
            // read.
            viewHolder.readButton.setOnClickListener(mCheckboxClickListener);
            viewHolder.contextButton.setOnClickListener(this);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ArticleViewHolder) convertView.getTag();
        }

        Article item = getItem(position);
        String title = item.getTitle();
        if (item.isRtl()) {
            // Prefixing the right-to-left mark makes the title's text direction resolve
            // right-to-left.
            title = UNICODE_RTL_MARKER + title;
        }

        // The article date is in seconds; multiplying by the long 1000L gives milliseconds without
        // int overflow, e.g. 1,500,000,000 becomes 1,500,000,000,000.
        Date articleDate = new Date(item.getDate() * 1000L);
        String datetime = DateHelper.getLongDateLocaleString(
                parent.getContext(), articleDate);
        String time = DateHelper.getTimeString(parent.getContext(),
                articleDate);
        // The row shows the long localized date, a comma and the localized time.
        datetime = datetime + ", " + time;

        // MULTIPLY tints the read button with the category color.
        viewHolder.readButton.setColorFilter(mCategoryColor, PorterDuff.Mode.MULTIPLY);
        viewHolder.readButton.setChecked(item.isRead());
        // INVISIBLE keeps the star's space so titles stay aligned, while the feed name below uses
        // GONE to collapse when hidden.
        viewHolder.starView.setVisibility(item.isStarred() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.titleView.setText(title);
        viewHolder.feedNameView.setText(item.getParentName());
        viewHolder.feedNameView.setVisibility(mShowFeedName ? View.VISIBLE : View.GONE);
        viewHolder.dateView.setText(datetime);
        // Both tags must be reset on every bind because the row may have shown another article
        // before.
        viewHolder.readButton.setTag(item);
        viewHolder.contextButton.setTag(item);
        return convertView;
    }

    private View getLoadingView(int position, View convertView, ViewGroup parent) {
        LoadingViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_loading, parent, false);

            viewHolder = new LoadingViewHolder();
            viewHolder.progressView = (ProgressBar) convertView.findViewById(R.id.progressBar);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LoadingViewHolder) convertView.getTag();
        }

        // The text and spinner reflect the bus state at bind time and only change when the list
        // rebinds this row.
        if (BusHelper.hasAPICall()) {
            viewHolder.progressView.setVisibility(View.VISIBLE);
            viewHolder.titleView.setText(R.string.loading_more_articles);
        } else {
            viewHolder.progressView.setVisibility(View.GONE);
            viewHolder.titleView.setText(R.string.load_more_articles);
        }
        return convertView;
    }

    /**
     * Create a context menu when clicking on the context button
     * for the item.
     */
    @Override
    public void onClick(View view) {
        // The tag is the Article bound to this row in getArticleView.
        final Article article = (Article) view.getTag();

        ContextPopupMenu popupMenu = new ContextPopupMenu(view.getContext(), view,
                R.menu.context_article_list);
        // Each pair of items is complementary, so exactly one of mark read or mark unread, and one
        // of star or unstar, is visible.
        popupMenu.getMenu().findItem(R.id.menu_mark_read)
                .setVisible(!article.isRead());
        popupMenu.getMenu().findItem(R.id.menu_mark_unread)
                .setVisible(article.isRead());
        popupMenu.getMenu().findItem(R.id.menu_star)
                .setVisible(!article.isStarred());
        popupMenu.getMenu().findItem(R.id.menu_unstar)
                .setVisible(article.isStarred());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_mark_previous_read:
                        // Marking previous articles read sends this adapter's feed id with the
                        // article's id and timestamp.
                        BusHelper.post(new MarkCategoryItemAsReadAction(
                                mFeedId,
                                article.getId(),
                                article.getTimestamp()
                        ));
                        break;
                    case R.id.menu_mark_read:
                        BusHelper.post(new MarkArticlesAsReadAction(
                                true,
                                new String[]{article.getId()}
                        ));
                        break;
                    case R.id.menu_mark_unread:
                        BusHelper.post(new MarkArticleUnreadAction(
                                article.getId()
                        ));
                        break;
                    case R.id.menu_star:
                        BusHelper.post(new StarArticleAction(
                                article.getId()
                        ));
                        break;
                    case R.id.menu_unstar:
                        BusHelper.post(new UnstarArticleAction(
                                article.getId()
                        ));
                        break;

                }

                // The click is reported handled for every item, including ids not listed in the
                // switch.
                return true;
            }
        });

        popupMenu.show();
    }

    /**
     * Sets the new list of articles.
     */
    public void setArticles(List<Article> articles, boolean hasContinuation,
                            boolean showFeedName) {
        // The elements are copied into the adapter's own list, so clearing or changing the
        // caller's list later does not alter the rows.
        mArticles.clear();
        mArticles.addAll(articles);
        mHasContinuation = hasContinuation;
        mShowFeedName = showFeedName;

        notifyDataSetChanged();
    }

    /**
     * Empties the current list of articles.
     */
    public void clear() {
        // The continuation flag is kept, but getCount still returns 0 for an empty list, so no
        // loading row appears.
        mArticles.clear();
        notifyDataSetChanged();
    }
}
