// Stand-in for the handheld printer SDK's print job (com.uc.pdasdk.print.MixedData): text and image
// items in the order they were added.
package com.uc.pdasdk.print;

import java.util.ArrayList;
import java.util.List;

public class MixedData {

    private final List<Object> items = new ArrayList<>();

    public void add(TextData text) {
        items.add(text);
    }

    public void add(BitmapData bitmap) {
        items.add(bitmap);
    }

    List<Object> getItems() {
        return items;
    }
}
