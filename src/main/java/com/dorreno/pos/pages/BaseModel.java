/*
 * Empty marker interface that declares no methods for implementers to supply.
 */
package com.dorreno.pos.pages;

public interface BaseModel {
}
