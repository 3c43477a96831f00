package com.garnenia.uttam;

/**
 * Holds a single book name; only Book_name is set and read.
 */
public class ListItem {
    private String Book_name;
    private String Event_Key;
    private String Event__Image_Link;

    public ListItem(String BOOK_NAme) {
        this.Book_name = BOOK_NAme;
    }

    public String getBook_name() {
        return Book_name;
    }
}
