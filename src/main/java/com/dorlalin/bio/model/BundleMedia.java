package com.dorlalin.bio.model;

import java.util.ArrayList;

/**
 * One item of a bundle under BundleItem/<itemId>, with the same ids as a pick slot; filled by
 * Firebase from the snapshot. While a bundle is being built it also holds one pick slot per upload.
 */
public class BundleMedia extends TemporaryBundle {

    private final ArrayList<TemporaryBundle> bundleMediaArrayList = new ArrayList<>();

    public BundleMedia() {
    }

    public ArrayList<TemporaryBundle> getBundleMediaArrayList() {
        return bundleMediaArrayList;
    }
}
