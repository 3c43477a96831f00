package com.garnenia.uttam.backonfragment;

/**
 * A fragment that wants the back press first; true means it handled it.
 */
public interface OnBackClickListener {
    boolean onBackClick();
}
