package com.melroto.valetdriver.data;

/**
 * A width and height in pixels.
 */
public class MySize {
    int width;
    int height;

    public MySize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
