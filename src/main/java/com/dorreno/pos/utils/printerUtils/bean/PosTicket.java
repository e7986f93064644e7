package com.dorreno.pos.utils.printerUtils.bean;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The content of a ticket for MPrinter.printTicket: a text value per print key (the keys of
 * Ticket.PrintKeyItem, plus "ticketTitle" for the header) and an optional logo.
 */
public class PosTicket {

    private final Map<String, String> values = new HashMap<>();
    private Bitmap logo;

    public PosTicket() {
    }

    /**
     * A null value is kept as "".
     */
    public void setKeyValue(String key, String value) {
        values.put(key, value == null ? "" : value);
    }

    /**
     * "" for a key that has no value.
     */
    public String getKeyValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }
}
