/*
 * Lists feed search results, placing first a reusable entry that holds the user's raw text as its
 * URL and is labelled with the add-by-URL string. setSearchTerm rewrites that entry's URL in
 * place, setResults puts it in front of each fresh result list, and clear empties everything until
 * the next call. getView binds name, URL, optional description and a Glide-loaded icon through a
 * holder kept in the view's tag.
 */
package com.solralor.dailyfeed.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solralor.dailyfeed.R;
import com.solralor.dailyfeed.api.entity.FeedSearchResult;

import java.util.ArrayList;
import java.util.List;

public class FeedSearchAdapter extends BaseAdapter implements ListAdapter {

    private FeedSearchResult mSearchTerm;
    private List<FeedSearchResult> mResults;

    public FeedSearchAdapter(Context context) {
        // Created once and reused for the adapter's lifetime; because it is a single shared
        // object, changing its URL changes the row already shown.
        mSearchTerm = new FeedSearchResult(context.getString(R.string.add_by_url), null, "", null, null, null, null);
        mResults = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public FeedSearchResult getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ItemHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
            holder = new ItemHolder();
            holder.icon = convertView.findViewById(R.id.icon);
            holder.name = convertView.findViewById(R.id.name);
            holder.description = convertView.findViewById(R.id.description);
            holder.url = convertView.findViewById(R.id.url);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder)convertView.getTag();
        }

        final FeedSearchResult result = mResults.get(position);
        holder.name.setText(result.getName());
        holder.url.setText(result.getUrl());
        // The description line is hidden when the text is null or empty and shown otherwise.
        if (!TextUtils.isEmpty(result.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(result.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }

        Glide.with(parent.getContext()).load(result.getIconUrl()).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.icon);

        return convertView;
    }

    public void setSearchTerm(String term) {
        mSearchTerm.setUrl(term);
        // When results are present the term entry is already at index 0 from setResults, so only
        // its URL changes; it is added here only when the list is empty, e.g. after clear.
        if (mResults.isEmpty()) {
            mResults.add(mSearchTerm);
        }
        notifyDataSetChanged();
    }

    public void setResults(List<FeedSearchResult> results) {
        // Clearing first and adding the term entry before the results keeps it at index 0 with no
        // duplicate.
        mResults.clear();
        mResults.add(mSearchTerm);
        mResults.addAll(results);
        notifyDataSetChanged();
    }

    public void clear() {
        mResults.clear();
        notifyDataSetChanged();
    }

    static class ItemHolder {
        ImageView icon;
        TextView name;
        TextView description;
        TextView url;
    }
}
