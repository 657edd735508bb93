/*
 * Receives each view ListRowAdapterBase binds, with that row's position.
 */
package com.telraren.adapters;

import android.view.View;

public interface OnAdapterCreatingListener {
	public void OnCreating(View v, int index);
}
