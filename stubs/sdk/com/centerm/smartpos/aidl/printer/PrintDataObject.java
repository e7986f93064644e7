// Stand-in for the Centerm printer's text line (com.centerm.smartpos.aidl.printer.PrintDataObject):
// a text with its alignment, bold, underline and spacing.
package com.centerm.smartpos.aidl.printer;

public class PrintDataObject {

    public enum ALIGN { LEFT, CENTER, RIGHT }

    public enum SPACING { DOUBLE_HIGH }

    private final String text;
    private ALIGN align = ALIGN.LEFT;
    private boolean bold;
    private boolean underline;
    private SPACING spacing;

    public PrintDataObject(String text) {
        this.text = text;
    }

    public void setAlign(ALIGN align) {
        this.align = align;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setSpacing(SPACING spacing) {
        this.spacing = spacing;
    }
}
