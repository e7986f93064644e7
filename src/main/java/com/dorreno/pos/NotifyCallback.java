/*
 * Receives true from MessageClient when the MQTT connection fails or drops, and false once it
 * connects.
 */
package com.dorreno.pos;

public interface NotifyCallback {
    void showNotifyText(Boolean show);
}
