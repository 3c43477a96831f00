/*
 * Holds one book name for a list row; only the name is set and readable.
 */
package com.garnenia.uttam;

public class ListItem {
    private String Book_name;
    private String Event_Key;
    private String Event_Image_Link;

    public ListItem(String bookName) {
        this.Book_name = bookName;
    }

    public String getBook_name() {
        return Book_name;
    }
}
