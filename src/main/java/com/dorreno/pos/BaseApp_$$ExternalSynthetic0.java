/*
 * Declares an empty public class that holds no state or behavior.
 */
package com.dorreno.pos;

public class BaseApp_$$ExternalSynthetic0 {
}
