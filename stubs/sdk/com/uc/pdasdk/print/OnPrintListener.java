// Stand-in for the handheld printer SDK's result listener (com.uc.pdasdk.print.OnPrintListener).
package com.uc.pdasdk.print;

public interface OnPrintListener {

    enum PrintResult {
        NO_CONTENT, PRINTER_CLOSED, SEND_DATA_FAILED, NO_PAPER, PRINT_FAILED, PRINT_OK, BLACK_FLAG_NOT_FOUND,
        PREPARE_LABEL_PRINTER_CLOSED, PREPARE_LABEL_SEND_DATA_FAILED, PREPARE_LABEL_NO_PAPER,
        PREPARE_LABEL_BLACK_FLAG_NOT_FOUND, PREPARE_LABEL_FAILED, PREPARE_LABEL_OK
    }

    void onPrint(PrintResult result, String feedbackBytes, int flag);
}
