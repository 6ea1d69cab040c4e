/*
 * Displays a category's children (sub-categories and feeds) beneath a header made of the category
 * itself as an "all articles" row, an optional starred row and a null separator entry. setCategory
 * builds that combined list, and getItemViewType classifies each entry by object identity so
 * getView can hand it to a per-type row builder. Category, feed and header rows share one inflated
 * layout whose holder sits in the view's tag. Each row's context button carries its bound item in
 * its own tag, so the single onClick can open the matching popup menu, whose choices show dialogs
 * through the parent fragment's FragmentManager.
 */
package com.solralor.dailyfeed.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.common.ContextPopupMenu;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.api.entity.Feed;
import com.solralor.dailyfeed.dialog.ConfirmMarkReadDialog;
import com.solralor.dailyfeed.dialog.RenameDialog;
import com.solralor.dailyfeed.dialog.SetCategoryDialog;
import com.solralor.dailyfeed.dialog.UnsubscribeDialog;

import java.util.LinkedList;
import java.util.List;

public class CategoryItemAdapter extends BaseAdapter implements ListAdapter, View.OnClickListener {


    @SuppressWarnings("unused")
    public final static int TYPE_CATEGORY = CategoryItem.Type.Category.ordinal();
    @SuppressWarnings("unused")
    public final static int TYPE_FEED = CategoryItem.Type.Feed.ordinal();
    /**
     * These row kinds have no CategoryItem.Type and are numbered just past TYPE_FEED;
     * getViewTypeCount returns TYPE_SEPARATOR + 1, so every enum ordinal and every one of these
     * values must stay below that count.
     */
    public final static int TYPE_ALL_ARTICLES = TYPE_FEED + 1;
    public final static int TYPE_STARRED_ARTICLES = TYPE_FEED +2;
    public final static int TYPE_SEPARATOR = TYPE_FEED + 3;

    private Fragment mParentFragment;
    private Category mCategory;
    private Category mStarredCategory;
    /**
     * Static, so it is shared by all instances and read from resources only once, by the first
     * adapter built; 0 means it has not been loaded yet.
     */
    private static int mReadColor = 0;
    private int mHighlightColor;
    /**
     * Holds the header entries (the current category, the optional starred category and a null
     * separator) ahead of the caller's items; see setCategory.
     */
    private List<CategoryItem> mItems;
    private Drawable mDefaultFeedImage;

    public CategoryItemAdapter(Fragment parentFragment, int highlightColor) {
        mParentFragment = parentFragment;
        mHighlightColor = highlightColor;
        if (mReadColor == 0) {
            mReadColor = parentFragment.getResources().getColor(R.color.article_read);
        }
        mDefaultFeedImage = parentFragment.getResources().getDrawable(R.drawable.ic_list_feed);
        // Mutating before adding the colour filter keeps the tint off other drawables loaded from
        // the same resource, since they share state otherwise.
        mDefaultFeedImage.mutate();
        mDefaultFeedImage.setColorFilter(mHighlightColor, PorterDuff.Mode.MULTIPLY);
    }

    public void setStarredCategory(Category category) {
        mStarredCategory = category;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getViewTypeCount() {
        // Types run from 0 to TYPE_SEPARATOR, so the count is one more than the largest type.
        return TYPE_SEPARATOR + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The checks compare identity and their order matters: the current category wins over the
        // starred one, and the null test must come before item.getType(), which would throw on the
        // separator entry.
        CategoryItem item = mItems.get(position);
        if (item == mCategory) return TYPE_ALL_ARTICLES;
        if (mStarredCategory != null && item == mStarredCategory) return TYPE_STARRED_ARTICLES;
        if (item == null) return TYPE_SEPARATOR;
        return item.getType().ordinal();
    }

    @Override
    public CategoryItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever setCategory rebuilds the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_ALL_ARTICLES) return getAllArticlesView(convertView, parent);
        if (type == TYPE_STARRED_ARTICLES) return getStarredArticlesView(convertView, parent);
        if (type == TYPE_SEPARATOR) return getSeparatorView(convertView, parent);
        if (type == TYPE_CATEGORY) return getCategoryView(position, convertView, parent);
        else if (type == TYPE_FEED) return getFeedView(position, convertView, parent);
        return null;
    }

    private View getAllArticlesView(View convertView, ViewGroup parent) {
        CategoryItemHolder holder;
        // Title and icon are set only when the row is created, since a view of this type only ever
        // shows the all-articles row; the unread badge is refreshed on every bind.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createCategoryItemView(parent);
            holder = (CategoryItemHolder) convertView.getTag();
            holder.titleView.setText(R.string.all_articles);
            holder.iconView.setImageResource(R.drawable.ic_list_news);
            holder.iconView.setColorFilter(mHighlightColor, PorterDuff.Mode.MULTIPLY);
        }else{
            holder = (CategoryItemHolder) convertView.getTag();
        }
        final int unreadCount = mCategory.getUnreadCount();
        holder.unreadCountView.setText(String.valueOf(unreadCount));
        // The badge is tinted with the highlight colour while anything is unread and with the read
        // colour at 0, e.g. 3 unread gives the highlight, 0 gives the read colour.
        holder.unreadCountView.getBackground().setColorFilter((unreadCount > 0) ? mHighlightColor : mReadColor, PorterDuff.Mode.MULTIPLY);
        return convertView;
    }

    private View getStarredArticlesView(View convertView, ViewGroup parent) {
        CategoryItemHolder holder;
        // Every part of this row is fixed, so a recycled view is returned unchanged; the unread
        // badge and the context button are hidden.
        if (convertView == null || convertView.getTag() == null) {
            convertView = createCategoryItemView(parent);
            holder = (CategoryItemHolder) convertView.getTag();
            holder.titleView.setText(R.string.starred_articles);
            holder.iconView.setImageResource(R.drawable.ic_list_star);
            holder.iconView.setColorFilter(mHighlightColor, PorterDuff.Mode.MULTIPLY);
            holder.unreadCountView.setVisibility(View.GONE);
            holder.contextButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    private View getSeparatorView(View convertView, ViewGroup parent) {
        if (convertView == null || convertView.getTag() == null) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.item_separator, parent, false);
        }
        return convertView;
    }

    private View getCategoryView(int position, View convertView, ViewGroup parent) {
        CategoryItemHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = createCategoryItemView(parent);
            holder = (CategoryItemHolder) convertView.getTag();
            // The icon image is set once per view, but the tint is reapplied on each bind because
            // each category has its own colour.
            holder.iconView.setImageResource(R.drawable.ic_list_category);
        } else {
            holder = (CategoryItemHolder) convertView.getTag();
        }
        final Category category = (Category)getItem(position);
        holder.iconView.setColorFilter(category.getColor(), PorterDuff.Mode.MULTIPLY);
        holder.titleView.setText(category.getName());
        holder.unreadCountView.setText(String.valueOf(category.getUnreadCount()));
        // Category badges use the category's own colour rather than the adapter's highlight colour
        // when items are unread.
        holder.unreadCountView.getBackground().setColorFilter((category.getUnreadCount() > 0) ? category.getColor() : mReadColor, PorterDuff.Mode.MULTIPLY);
        // onClick reads this tag to learn which item the pressed button belongs to.
        holder.contextButton.setTag(category);

        return convertView;
    }

    private View getFeedView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.getTag() == null) {
            convertView = createCategoryItemView(parent);
        }
        final CategoryItemHolder holder = (CategoryItemHolder)convertView.getTag();
        final Feed feed = (Feed)getItem(position);
        // The tinted default drawable is shown while the feed icon loads; DiskCacheStrategy.ALL
        // keeps both the source image and the resized result on disk.
        Glide.with(parent.getContext()).load(feed.getIconUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(mDefaultFeedImage).into(holder.iconView);
        holder.titleView.setText(feed.getName());
        holder.unreadCountView.setText(String.valueOf(feed.getUnreadCount()));
        holder.unreadCountView.getBackground().setColorFilter((feed.getUnreadCount() > 0) ? mHighlightColor : mReadColor, PorterDuff.Mode.MULTIPLY);
        holder.contextButton.setTag(feed);
        return convertView;
    }

    private View createCategoryItemView(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_item, parent, false);
        CategoryItemHolder holder = new CategoryItemHolder();
        holder.iconView = view.findViewById(R.id.icon);
        holder.titleView = view.findViewById(R.id.title);
        holder.unreadCountView = view.findViewById(R.id.unreadCount);
        holder.contextButton = view.findViewById(R.id.contextButton);
        // One listener, the adapter itself, serves every row's context button.
        holder.contextButton.setOnClickListener(this);
        view.setTag(holder);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The all-articles row never sets its button's tag, so a null tag selects the all-articles
        // menu; the starred row's button is hidden and never fires.
        final CategoryItem item = (CategoryItem)v.getTag();
        if (item == null) {
            onAllItemsClick(v);
        } else if (item.getType() == CategoryItem.Type.Category) {
            onClick(v, (Category)item);
        } else {
            onClick(v, (Feed)item);
        }
    }

    private void onAllItemsClick(View v) {
        ContextPopupMenu menu = new ContextPopupMenu(v.getContext(), v, R.menu.context_all_articles);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_mark_read) {
                    // Marks the whole current category read, using its id.
                    ConfirmMarkReadDialog dialog = ConfirmMarkReadDialog.create(mCategory.getId());
                    dialog.show(mParentFragment.getFragmentManager(), null);
                }

                // Returns true for every menu item, so each click counts as handled even when no
                // branch matched.
                return true;
            }
        });
        menu.show();
    }

    private void onClick(View v, final Category category) {
        ContextPopupMenu menu = new ContextPopupMenu(v.getContext(), v, R.menu.context_category_list);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.menu_rename:
                        RenameDialog renameDialog = RenameDialog.create(category);
                        renameDialog.show(mParentFragment.getFragmentManager(), "Rename dialog");
                        break;
                    // Last case, so leaving out break has no effect.
                    case R.id.menu_mark_read:
                        ConfirmMarkReadDialog markReadDialog = ConfirmMarkReadDialog.create(category.getId());
                        markReadDialog.show(mParentFragment.getFragmentManager(), null);
                }

                return true;
            }
        });
        menu.show();
    }

    private void onClick(View v, final Feed feed) {
        ContextPopupMenu menu = new ContextPopupMenu(v.getContext(), v, R.menu.context_feed_list);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                FragmentManager manager = mParentFragment.getFragmentManager();

                switch (item.getItemId()){
                    case R.id.menu_unsubscribe:
                        UnsubscribeDialog unsubscribeDialog = UnsubscribeDialog.create(feed);
                        unsubscribeDialog.show(manager, "unsubscribe_dialog");
                        break;
                    case R.id.menu_rename:
                        RenameDialog renameDialog = RenameDialog.create(feed);
                        renameDialog.show(manager, "rename_dialog");
                        break;
                    case R.id.menu_set_category:
                        SetCategoryDialog setCategoryDialog = SetCategoryDialog.create(feed);
                        setCategoryDialog.show(manager, "set_category_dialog");
                        break;
                    // Last case, so leaving out break has no effect.
                    case R.id.menu_mark_read:
                        ConfirmMarkReadDialog markReadDialog = ConfirmMarkReadDialog.create(feed.getId());
                        markReadDialog.show(mParentFragment.getFragmentManager(), null);
                }

                return true;
            }
        });
        menu.show();
    }

    /**
     * Copies the caller's list and then inserts headers at the front; e.g. items [A, B] with a
     * starred category gives [category, starred, null, A, B], empty items with a starred category
     * gives [starred, null], and empty items without one gives an empty list.
     */
    public void setCategory(Category category, List<CategoryItem> items) {
        mCategory = category;
        mItems = new LinkedList<>(items);
        int position = 0;
        if (!items.isEmpty()) {
            mItems.add(position++, category);
        }
        if (mStarredCategory != null) {
            mItems.add(position++, mStarredCategory);
        }
        // The separator is added only when something precedes or follows it, so an empty list
        // stays empty.
        if (!mItems.isEmpty()) {
            mItems.add(position, null);
        }
        notifyDataSetChanged();
    }

    public Category getCategory() {
        return mCategory;
    }

    static class CategoryItemHolder {
        ImageView iconView;
        TextView titleView;
        TextView unreadCountView;
        ImageButton contextButton;
    }
}
