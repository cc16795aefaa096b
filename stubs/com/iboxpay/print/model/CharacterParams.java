/*
 * Stand-in for the box terminal SDK's text parameters: width and height scale.
 */
package com.iboxpay.print.model;

public class CharacterParams {
    public final int widthScale;
    public final int heightScale;

    public CharacterParams() {
        this(1, 1);
    }

    public CharacterParams(int widthScale, int heightScale) {
        this.widthScale = widthScale;
        this.heightScale = heightScale;
    }
}
