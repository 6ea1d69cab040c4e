/*
 * Collects a category item and all of its ancestors from the cache by following parent ids
 * recursively. Results go into a map keyed by id, so each item appears once even when several
 * articles or paths lead to it.
 */
package com.solralor.dailyfeed.helper;

import com.solralor.dailyfeed.api.entity.Article;
import com.solralor.dailyfeed.api.entity.CategoryItem;
import com.solralor.dailyfeed.business.repository.CacheRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CategoryItemHelper
{
	/**
	 * Each id must resolve to a cached article, because its parent id is read without a null
	 * check; the ancestor chains of all articles share one map.
	 */
	public static Collection<CategoryItem> getDistinctParentCategoryItems(CacheRepository cacheRepository, String[] articleIds)
	{
		Map<String, CategoryItem> parentCategoryItems = new HashMap<String, CategoryItem>();

		for (String id : articleIds)
		{
			Article article = cacheRepository.getArticleById(id);
			fillArticleParentList(cacheRepository, article.getParentId(), parentCategoryItems);
		}

		return parentCategoryItems.values();
	}

	public static Collection<CategoryItem> getDistinctParentCategoryItems(CacheRepository cacheRepository, String id)
	{
		Map<String, CategoryItem> parentCategoryItems = new HashMap<String, CategoryItem>();
		fillArticleParentList(cacheRepository, id, parentCategoryItems);

		return parentCategoryItems.values();
	}

	public static void fillArticleParentList(CacheRepository cacheRepository, String id, Map<String, CategoryItem> parentCategoryItems)
	{
		// An id that is not in the cache ends that branch; items reached before it are kept.
		CategoryItem categoryItem = cacheRepository.getCategoryItemById(id);
		if (categoryItem == null)
			return;

		// The item is stored before its parents are visited, so it already counts as seen if a
		// parent chain leads back to it, and recursion stops.
		parentCategoryItems.put(categoryItem.getId(), categoryItem);

		if (categoryItem.getParentIds() != null && categoryItem.getParentIds().size() > 0)
		{
			for (String categoryItemId : categoryItem.getParentIds())
			{
				// Parents that are already in the map are skipped, so a shared ancestor is
				// expanded only once.
				if (!parentCategoryItems.containsKey(categoryItemId))
					fillArticleParentList(cacheRepository, categoryItemId, parentCategoryItems);
			}
		}
	}
}
