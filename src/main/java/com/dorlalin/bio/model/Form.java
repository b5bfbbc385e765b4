package com.dorlalin.bio.model;

/**
 * One school form (class year) in the notes grid.
 */
public class Form {

    private String formTitle;

    public Form(String formTitle) {
        this.formTitle = formTitle;
    }

    public String getFormTitle() {
        return formTitle;
    }
}
