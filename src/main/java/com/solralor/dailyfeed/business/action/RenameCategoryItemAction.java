/*
 * Pairs a category item id with a new name, both stored through the setters by the constructor.
 */
package com.solralor.dailyfeed.business.action;

public class RenameCategoryItemAction {
    private String categoryItemId;
    private String newName;

    /**
     * Neither argument is checked, so an empty or null name is stored exactly as given.
     */
    public RenameCategoryItemAction(String categoryItemId, String newName) {
        setCategoryItemId(categoryItemId);
        setNewName(newName);
    }

    /* Getters/setters */

    public String getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(String categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
