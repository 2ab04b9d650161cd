/*
 * Callback that passes a changed page title to its implementer.
 */
package com.melroto.valetdriver.webview;

public interface MyWebInterface {
    void onTitleChanged(String title);
}
