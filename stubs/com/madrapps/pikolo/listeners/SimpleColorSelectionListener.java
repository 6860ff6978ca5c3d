package com.madrapps.pikolo.listeners;

/** Stand-in for Pikolo's listener (not served by a registry): told of each colour picked. */
public class SimpleColorSelectionListener {

    public void onColorSelected(int color) {
    }
}
