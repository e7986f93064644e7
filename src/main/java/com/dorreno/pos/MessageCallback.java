/*
 * Defines the single callback that receives each incoming message as text.
 */
package com.dorreno.pos;

public interface MessageCallback {
    void messageReceived(String message);
}
