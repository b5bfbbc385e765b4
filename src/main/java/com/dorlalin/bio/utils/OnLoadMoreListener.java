package com.dorlalin.bio.utils;

/**
 * Told when a list has scrolled near its end and more rows should be loaded.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
