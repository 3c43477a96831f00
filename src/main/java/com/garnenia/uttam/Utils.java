/*
 * Holds the remote base URLs and the name of the subdirectory under the app's files directory
 * where book PDFs and icons are kept.
 */
package com.garnenia.uttam;

public class Utils {

    public static final String icoUrl = "http://books.example/library/encrypt_ico/";
    public static final String datUrl = "http://books.example/library/encrypt_dat/";
    public static final String fetchdat = "http://books.example/library/phpfiles/";
    public static final String about = "http://books.example/library/noble_bio/";
    public static final String downloadDirectory = ".nps";
}
