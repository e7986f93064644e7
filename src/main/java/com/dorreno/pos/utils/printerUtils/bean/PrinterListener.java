package com.dorreno.pos.utils.printerUtils.bean;

/**
 * Outcome of a print job.
 */
public interface PrinterListener {
    void handleSuccess();

    void handleError(String msg);
}
