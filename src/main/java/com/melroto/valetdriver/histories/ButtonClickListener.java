/*
 * Callback interface for a button click carrying a data object and a row click given by position.
 */
package com.melroto.valetdriver.histories;

public interface ButtonClickListener {
    void onClickButton(Object data);
    void onItemClick(int position);

}
