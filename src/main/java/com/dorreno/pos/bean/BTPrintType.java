/*
 * Kinds of receipt line that BluetoothPrintItem turns into font size and spacing.
 */
package com.dorreno.pos.bean;

public enum BTPrintType {
    TEXT, QRCODE, TITLE, EXTRA, LINE;
}
