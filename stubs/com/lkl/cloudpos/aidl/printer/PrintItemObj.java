/*
 * Stand-in for the Lakala printer's text line: text, font size, bold and alignment.
 */
package com.lkl.cloudpos.aidl.printer;

public class PrintItemObj {
    public enum ALIGN { LEFT, CENTER, RIGHT }

    public static final int DEFAULT_FONT_SIZE = 16;
    private final String text;
    private final int fontSize;
    private final boolean bold;
    private final ALIGN align;

    public PrintItemObj(String text) {
        this(text, DEFAULT_FONT_SIZE);
    }

    public PrintItemObj(String text, int fontSize) {
        this(text, fontSize, false, ALIGN.LEFT);
    }

    public PrintItemObj(String text, int fontSize, boolean bold, ALIGN align) {
        this.text = text;
        this.fontSize = fontSize;
        this.bold = bold;
        this.align = align;
    }

    @Override
    public String toString() {
        return text + "@" + fontSize + (bold ? "B" : "") + (align == ALIGN.LEFT ? "" : "/" + align);
    }
}
