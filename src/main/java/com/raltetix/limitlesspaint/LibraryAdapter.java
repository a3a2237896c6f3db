/*
 * Builds one row per sketch name, each with a delete icon. Tapping the icon opens a CustomDialog
 * stored in MainActivity.dialog. Confirming removes that sketch from SharedPreferences by moving
 * every later sketch's keys down one index and decrementing library_size, then closes the dialog
 * and has MainActivity refresh the list. Global.prefs and Global.editor must already be set when a
 * delete is confirmed.
 */
package com.raltetix.limitlesspaint;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class LibraryAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private final ArrayList<String> sketches;

    public LibraryAdapter(Context context, ArrayList<String> sketches){
        // The base adapter gets an array of the same length only so it reports the right item
        // count. Row text comes from sketches, and the count stays fixed at construction.
        super(context, R.layout.library_item, new String[sketches.size()]);

        this.context = (Activity) context;
        this.sketches = sketches;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView sketch_name;
        ImageView delete;
    }


    @NonNull
    @Override
    public View getView(final int pos, View view, final ViewGroup parent) {

        final ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(getContext());


        if (view == null) {
            viewHolder = new ViewHolder();

            view = inflater.inflate(R.layout.library_item, parent, false);
            viewHolder.sketch_name = view.findViewById(R.id.sketch_name);
            viewHolder.delete = view.findViewById(R.id.delete);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.sketch_name.setText(sketches.get(pos));

        // The listener is reattached on every bind so the captured pos matches the row currently
        // shown in a recycled view.
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MainActivity.dialog = new CustomDialog(context, "Delete sketch \"" + sketches.get(pos) + "\" ?"
                        , new MainActivity.DialogCallBack() {

                    @Override
                    public void positiveResponse() {
                        // The open sketch index is cleared when it is at or after the deleted row.
                        // For example, deleting pos 2 resets sketch_index 2 or 5 to -1 but keeps
                        // 1.
                        if (Global.sketch_index >= pos)
                            Global.sketch_index = -1;

                        // shift every following sketch one slot down
                        int size = Global.prefs.getInt("library_size", 0);
                        // Reads come from prefs, which hold pre-delete values until apply, so each
                        // slot gets the original next entry. For example, size 4 and pos 1 copies
                        // 2→1 and 3→2, leaving slot 3's keys unchanged but past the new size.
                        // Missing keys default to empty strings, 0 offsets and scale 1.
                        for (int i = pos; i < size - 1; i++) {
                            Global.editor.putString("sketch_" + Integer.toString(i), Global.prefs.getString("sketch_" + Integer.toString(i + 1), ""));
                            Global.editor.putFloat("sketch_" + Integer.toString(i) + "_posx", Global.prefs.getFloat("sketch_" + Integer.toString(i + 1) + "_posx", 0f));
                            Global.editor.putFloat("sketch_" + Integer.toString(i) + "_posy", Global.prefs.getFloat("sketch_" + Integer.toString(i + 1) + "_posy", 0f));
                            Global.editor.putFloat("sketch_" + Integer.toString(i) + "_panx", Global.prefs.getFloat("sketch_" + Integer.toString(i + 1) + "_panx", 0f));
                            Global.editor.putFloat("sketch_" + Integer.toString(i) + "_pany", Global.prefs.getFloat("sketch_" + Integer.toString(i + 1) + "_pany", 0f));
                            Global.editor.putFloat("sketch_" + Integer.toString(i) + "_scale", Global.prefs.getFloat("sketch_" + Integer.toString(i + 1) + "_scale", 1f));
                            Global.editor.putFloat("sketch_" + Integer.toString(i) + "_oldscale", Global.prefs.getFloat("sketch_" + Integer.toString(i + 1) + "_oldscale", 1f));
                            Global.editor.putString("sketch_" + Integer.toString(i) + "_cc", Global.prefs.getString("sketch_" + Integer.toString(i + 1) + "_cc", ""));
                            Global.editor.putString("sketch_" + Integer.toString(i) + "_data", Global.prefs.getString("sketch_" + Integer.toString(i + 1) + "_data", ""));
                        }
                        // When pos is the last slot the loop does nothing and only the size
                        // shrinks. apply updates prefs in memory and writes to disk
                        // asynchronously.
                        Global.editor.putInt("library_size", size - 1);
                        Global.editor.apply();

                        MainActivity.dialog.cancel();
                        MainActivity.repaintListView();
                    }

                    @Override
                    public void negativeResponse() {
                        MainActivity.dialog.cancel();
                    }
                });
                MainActivity.dialog.show();
            }
        });

        return view;
    }
}
