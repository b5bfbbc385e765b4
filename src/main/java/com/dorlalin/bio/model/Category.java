package com.dorlalin.bio.model;

/**
 * One category row of the home list.
 */
public class Category {

    private String categoryName;

    public Category() {
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
