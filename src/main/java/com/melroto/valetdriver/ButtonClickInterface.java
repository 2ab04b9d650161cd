/*
 * Row callback contract: click, item-click and long-click must be implemented, while last-row and
 * action hooks default to no-ops.
 */
package com.melroto.valetdriver;

public interface ButtonClickInterface {
	void onClickButton(Object obj, int position);

	default void onLastRow() {
	}

	void onItemClick(int position);

	boolean onLongClickButton(Object obj, int position);

	default void onAction(Object obj, int actionFlag) {}
}
