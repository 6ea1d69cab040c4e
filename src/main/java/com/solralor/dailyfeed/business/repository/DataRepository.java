/*
 * Saves and restores app state as preference values through PreferencesHelper: the root category
 * tree, the last article list, the last category id, the continuation, the sort flag and the feed
 * metadata. Trees and lists are stored as JSON text and parsed back on load. Every save removes
 * its key when given null, and saveFeedMetadata also removes it for an empty list. Loads return
 * null when the key is missing or holds an empty string, except the sort flag, which defaults to
 * true. setContext must run before any save or load, because each call passes the stored context.
 */
package com.solralor.dailyfeed.business.repository;

import android.content.Context;

import com.solralor.dailyfeed.api.common.PreferencesHelper;
import com.solralor.dailyfeed.api.common.StringHelper;
import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.Category;
import com.solralor.dailyfeed.api.entity.FeedMetadata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataRepository {

    /* Constants */
    public static final String PREFERENCES_ROOT_CATEGORY = "rootCat";
    public static final String PREFERENCES_LAST_ARTICLES = "lastArticles";
    public static final String PREFERENCES_LAST_CATEGORY_ID = "lastCatId";
    public static final String PREFERENCES_LAST_CONTINUATION = "lastContinuation";
    public static final String PREFERENCES_LAST_SORT_BY_OLDEST = "sortByOldest";
    public static final String PREFERENCES_FEED_METADATA = "feedMetadata";
    public static final String FILE_EXTENSION_JSON = "json";
    public static final String FILE_EXTENSION_DF = "df";

    /* Static references */
    private static DataRepository instance;

    /* Instance fields */
    private Context context = null;

    /* Constructors */
    private DataRepository() {
    }

    public static DataRepository getInstance() {
        // Creates the single instance on the first call; the context set on it is shared by all
        // callers.
        if (instance == null) {
            instance = new DataRepository();
        }
        return instance;
    }

    /* Methods */
    public void setContext(Context c) {
        // Every save and load passes this context to PreferencesHelper, so it must be set first.
        this.context = c;
    }

    public void saveCategory(Category category) throws JSONException {
        if (category != null) {
            // The whole tree is stored as one JSON string under a single key.
            String json = category.toJson(false).toString();
            PreferencesHelper.setPreferences(this.context, PREFERENCES_ROOT_CATEGORY, json);
        }
        else {
            // Removing the key makes loadCategory return null afterwards.
            PreferencesHelper.removePreference(this.context, PREFERENCES_ROOT_CATEGORY);
        }
    }

    public Category loadCategory() throws JSONException {
        Category result = null;
        String json = PreferencesHelper.getPreferences(this.context, PREFERENCES_ROOT_CATEGORY, null);
        // A missing or empty value yields null; malformed JSON throws JSONException from the
        // JSONObject constructor.
        if (! StringHelper.isEmpty(json)) {
            JSONObject jsonObject = new JSONObject(json);
            result = new Category(jsonObject);
        }
        return result;
    }

    public void saveLastArticles(List<Article> articles) throws JSONException {
        if (articles != null) {
            String json = Article.toJsonArray(articles).toString();
            PreferencesHelper.setPreferences(this.context, PREFERENCES_LAST_ARTICLES, json);
        }
        else {
            PreferencesHelper.removePreference(this.context, PREFERENCES_LAST_ARTICLES);
        }
    }

    public List<Article> loadLastArticles() throws JSONException {
        List<Article> result = null;
        String json = PreferencesHelper.getPreferences(this.context, PREFERENCES_LAST_ARTICLES, null);
        // Same rule as loadCategory: absent or empty gives null, bad JSON throws.
        if (! StringHelper.isEmpty(json)) {
            JSONArray jsonArray = new JSONArray(json);
            result = Article.fromJsonArray(jsonArray);
        }
        return result;
    }

    public void saveLastCategoryId(String id) throws JSONException {
        if (id != null) {
            PreferencesHelper.setPreferences(this.context, PREFERENCES_LAST_CATEGORY_ID, id);
        }
        else {
            PreferencesHelper.removePreference(this.context, PREFERENCES_LAST_CATEGORY_ID);
        }
    }

    public String loadLastCategoryId() throws JSONException {
        return PreferencesHelper.getPreferences(this.context, PREFERENCES_LAST_CATEGORY_ID, null);
    }

    public void saveLastContinuation(String continuation) throws JSONException {
        if (continuation != null) {
            PreferencesHelper.setPreferences(this.context, PREFERENCES_LAST_CONTINUATION, continuation);
        }
        else {
            PreferencesHelper.removePreference(this.context, PREFERENCES_LAST_CONTINUATION);
        }
    }

    public String loadLastContinuation() throws JSONException {
        return PreferencesHelper.getPreferences(this.context, PREFERENCES_LAST_CONTINUATION, null);
    }

    public void saveLastSortByOldest(Boolean oldest) throws JSONException {
        if (oldest != null) {
            // Stored as a boolean preference rather than as text.
            PreferencesHelper.setPreferences(this.context, PREFERENCES_LAST_SORT_BY_OLDEST, oldest.booleanValue());
        }
        else {
            PreferencesHelper.removePreference(this.context, PREFERENCES_LAST_SORT_BY_OLDEST);
        }
    }

    public boolean loadLastSortByOldest() throws JSONException {
        // Falls back to true when the value was never saved or was removed by saving null.
        return PreferencesHelper.getPreferences(this.context, PREFERENCES_LAST_SORT_BY_OLDEST, true);
    }

    public void saveFeedMetadata(List<FeedMetadata> metadata) throws JSONException {
        // An empty list removes the key, so loadFeedMetadata then returns null rather than an
        // empty list.
        if (metadata != null && metadata.size() > 0) {
            String json = FeedMetadata.toJsonArray(metadata).toString();
            PreferencesHelper.setPreferences(this.context, PREFERENCES_FEED_METADATA, json);
        }
        else {
            PreferencesHelper.removePreference(this.context, PREFERENCES_FEED_METADATA);
        }
    }

    public List<FeedMetadata> loadFeedMetadata() throws JSONException {
        List<FeedMetadata> result = null;
        String json = PreferencesHelper.getPreferences(this.context, PREFERENCES_FEED_METADATA, null);
        // When this returns null, CacheRepository.loadFeedMetadata keeps its current list.
        if (! StringHelper.isEmpty(json)) {
            JSONArray jsonArray = new JSONArray(json);
            result = FeedMetadata.fromJsonArray(jsonArray);
        }
        return result;
    }
}
