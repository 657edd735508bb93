package com.telraren.core;

import android.view.View;
import android.view.ViewGroup;

/**
 * Fills a row view of a CustomArrayAdapter from its item.
 */
public interface ViewPopulator<T>
{
    void populateView(int position, View view, ViewGroup parent, T item);
}
