/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorreno.pos.utils.printerUtils;

public class PUtils {
}
