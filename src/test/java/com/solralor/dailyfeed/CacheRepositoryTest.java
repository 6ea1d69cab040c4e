/*
 * Exercises the shared CacheRepository's lists of read and unread article ids that are waiting to
 * be sent.
 */
package com.solralor.dailyfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solralor.dailyfeed.business.repository.CacheRepository;

import org.junit.Test;

/**
 * The cache's bookkeeping of read and unread marks not yet sent.
 */
public class CacheRepositoryTest extends AppTestBase {

    private final CacheRepository cache = CacheRepository.getInstance();

    @Test
    public void pendingReadIdsAreWithdrawnOneAtATimeIgnoringCaseAndHandedOverOnce() {
        // Ids are matched regardless of case, and each call removes a single entry. Of the two
        // case variants of b2, one is therefore left.
        cache.addReadArticleIds(new String[]{"A1", "b2", "B2"});
        assertTrue(cache.removeReadArticleIdIfExists("a1"));
        assertTrue(cache.removeReadArticleIdIfExists("B2"));
        assertFalse(cache.removeReadArticleIdIfExists("c3"));

        // Clearing hands back what remains and empties the list, so a second clear returns an
        // empty array.
        assertArrayEquals(new String[]{"B2"}, cache.clearReadArticleIds());
        assertEquals(0, cache.getReadArticlesCount());
        assertArrayEquals(new String[0], cache.clearReadArticleIds());
    }

    @Test
    public void pendingUnreadIdsAreHandedOverOnce() {
        cache.addUnreadArticleIds("x1", "y2");
        assertArrayEquals(new String[]{"x1", "y2"}, cache.clearUnReadArticleIds());
        assertArrayEquals(new String[0], cache.clearUnReadArticleIds());

        cache.addUnreadArticleIds("z3");
        // This differently spelled method discards pending unread ids without returning them.
        cache.clearUnreadArticleIds();
        assertArrayEquals(new String[0], cache.clearUnReadArticleIds());
    }
}
