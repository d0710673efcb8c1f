/*
 * Receives tap and long-press events for a list row.
 */
package com.velreria.marhabarewards;

import android.view.View;

public interface OnItemClickListener {

	void onItemClick(View view, int position);

	void onItemLongClick(View view, int position);
}
