/*
 * Static state shared app-wide: the open sketch index (starting at -1), the sketch name list, and
 * preferences with their editor.
 */
package com.raltetix.limitlesspaint;

import android.content.SharedPreferences;

import java.util.ArrayList;

public class Global {

    public static int sketch_index = -1;
    public static ArrayList<String> sketch_library;

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;
}
