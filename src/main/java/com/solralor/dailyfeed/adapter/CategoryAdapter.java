package com.solralor.dailyfeed.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.entity.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * category adapter.
 *
 * The "create category" entry is always the last item in the list.
 */
public class CategoryAdapter extends BaseAdapter implements ListAdapter {

    /**
     * A category comparator is used for sorting the categories
     * in the correct ordering where the root category is the
     * first item and the rest are sorted alphabetically.
     */
    private class CategoryComparator implements Comparator<Category> {
        @Override
        public int compare(Category c1, Category c2) {
            // A category with no parent ids is the root and sorts first; the others sort by name.
            if (c1.getParentIds().isEmpty()) {
                return -1;
            }

            if (c2.getParentIds().isEmpty()) {
                return 1;
            }

            String c1Name = c1.getName();
            String c2Name = c2.getName();
            return c1Name.compareTo(c2Name);
        }
    }

    /**
     * This dummy item is used for the "create category" button.
     */
    private Category mCreateCategory;

    /**
     * This dummy item is used for the separator between the
     * normal categories and the "create category" button.
     */
    private Category mSeparator;

    /**
     * List of categories that is displayed.
     */
    private List<Category> mCategories;

    public CategoryAdapter() {
        // getView tells these two entries apart by reference, not by id; both carry the same id.
        mCreateCategory = new Category("0", "a", 0);
        mSeparator = new Category("0", "a", 0);
        mCategories = new ArrayList<>();

        // Until categories are set, the list holds only the create entry.
        mCategories.add(mCreateCategory);
    }

    @Override
    public int getCount() {
        return mCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The separator sits right before the "create category" item.
        return position != mCategories.size() - 2;
    }

    public int getPositionForId(String id) {
        for (int i = 0; i < mCategories.size(); i++) {
            Category category = mCategories.get(i);
            if (category.getId().equals(id)) {
                return i;
            }
        }

        // -1 when no category has the given id.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;

        Category category = mCategories.get(position);
        if (category == mSeparator) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Rows are inflated anew on every call; convertView is not reused.
            rowView = inflater.inflate(R.layout.item_separator, null);
        } else {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.item_category, null);

            TextView titleView = (TextView) rowView.findViewById(R.id.title);
            if (category == mCreateCategory) {
                titleView.setText(R.string.create_category);
                Drawable icon = parent.getContext().getResources().getDrawable(R.drawable.ic_list_add);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                titleView.setCompoundDrawables(icon, null, null, null);
            } else {
                if (category.getParentIds().isEmpty()) {
                    // The root category shows a fixed label instead of its name.
                    titleView.setText(R.string.root_category);
                } else {
                    titleView.setText(getItem(position).getName());
                }

                // mutate() keeps the tint of this row's left icon from spreading to other rows
                // that share the drawable's state.
                Drawable icon = titleView.getCompoundDrawables()[0];
                icon.mutate().setColorFilter(category.getColor(), PorterDuff.Mode.MULTIPLY);
            }
        }

        return rowView;
    }

    /**
     * Sets the categories displayed in this set
     */
    public void setCategories(List<Category> categories) {
        // With no categories the current list is kept and no change is reported.
        if (categories.isEmpty()) {
            return;
        }

        mCategories.clear();
        mCategories.addAll(categories);
        Collections.sort(mCategories, new CategoryComparator());
        // Appended after sorting so the create entry is last and the separator is at size - 2,
        // e.g. 3 categories give 5 rows with the separator at 3 and the create entry at 4.
        mCategories.add(mSeparator);
        mCategories.add(mCreateCategory);

        notifyDataSetChanged();
    }
}
