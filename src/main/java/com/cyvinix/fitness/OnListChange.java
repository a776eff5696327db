/*
 * Callback for listeners told when an item, given as which_coach, changes.
 */
package com.cyvinix.fitness;

public interface OnListChange {
    void onItemChange(int which_coach);
}
