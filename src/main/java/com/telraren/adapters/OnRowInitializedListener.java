/*
 * Receives a whole row after ListRowAdapterBase binds it, with its position.
 */
package com.telraren.adapters;

import android.view.View;

public interface OnRowInitializedListener {
	public void OnInitialized(View row, int index);
}
