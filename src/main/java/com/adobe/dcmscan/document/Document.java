package com.adobe.dcmscan.document;

import java.util.ArrayList;

/**
 * The scanned document: its pages in page order.
 */
public class Document {

    public ArrayList<Page> pages = new ArrayList<>();

    /**
     * @return the index of the page with the given identifier, or -1 when no page has it.
     */
    public int getPageNumForId(int id) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getIdentifier() == id) {
                return i;
            }
        }
        return -1;
    }
}
