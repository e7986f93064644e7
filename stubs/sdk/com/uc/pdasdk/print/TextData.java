// Stand-in for the handheld printer SDK's text item (com.uc.pdasdk.print.TextData): keeps the text;
// the print settings are accepted and ignored (nothing is printed on the host).
package com.uc.pdasdk.print;

public class TextData {

    private final String text;

    public TextData(String text, int size, int align, int x, boolean bold, boolean flag2, boolean flag3, boolean underline) {
        this.text = text;
    }

    String getText() {
        return text;
    }
}
