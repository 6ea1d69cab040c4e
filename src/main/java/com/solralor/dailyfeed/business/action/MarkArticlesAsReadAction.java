/*
 * Holds a set of article ids and a force flag. The one-argument constructor leaves force at its
 * false default.
 */
package com.solralor.dailyfeed.business.action;

public class MarkArticlesAsReadAction {
    private String[] articleIds;
    private boolean force = false;

    /**
     * The varargs array is stored by reference, so a caller that passes an existing array shares
     * it with this object. Calling with no ids yields an empty array.
     */
    public MarkArticlesAsReadAction(boolean force, String... articleIds) {
        setArticleIds(articleIds);
        setForce(force);
    }

    public MarkArticlesAsReadAction(String... articleIds) {
        setArticleIds(articleIds);
    }

    /* Getters/Setters */

    public String[] getArticleIds() {
        return articleIds;
    }

    public void setArticleIds(String[] articleIds) {
        this.articleIds = articleIds;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
