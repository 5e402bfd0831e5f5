/*
 * Callback contract returning an int array from two measure specs.
 */
package com.adobe.libs.signature.ui;

public interface SGOnMeasureListener {
	public int[] onMeasure(int widthMeasureSpec, int heightMeasureSpec);
}
