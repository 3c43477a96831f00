/*
 * Pairs a keyword with a book name; the fields are package-visible and have getters only.
 */
package com.garnenia.uttam;

public class Contact {

    String keyword,bookname;

    public String getkeyword() {
        return keyword;
    }

    public String getbookname() {
        return bookname;
    }
}
