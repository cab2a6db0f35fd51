/*
 * List item contract: a layout id, view binding by position, and a tag name.
 */
package com.drarator.smartdrivingapp.interfaces;

import android.view.View;

public interface ListItemInterface {

	public int getLayoutId();

	public void setDataToView(View v, int position);

	public String getTagName();
}
