package com.garnenia.uttam.backonfragment;

/**
 * An activity that hands back presses to the listeners its fragments add.
 */
public interface BackButtonHandlerInterface {
    void addBackClickListener(OnBackClickListener onBackClickListener);

    void removeBackClickListener(OnBackClickListener onBackClickListener);
}
