package com.raltetix.limitlesspaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app keeps this state in static fields, which outlive one test's activity.
        Global.sketch_index = -1;
        MainActivity.opened_grid = false;
        activity = (MainActivity) LaunchApp.launch();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Sends one touch event with a pointer at each x, y pair. */
    static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int p = 0; p < count; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            properties[p].id = p;
            properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
            coords[p].pressure = 1;
            coords[p].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags one finger on the canvas from x0, y0 to x1, y1 in the given number of moves. */
    void stroke(float x0, float y0, float x1, float y1, int moves) {
        touch(MainActivity.canvas, MotionEvent.ACTION_DOWN, x0, y0);
        for (int m = 1; m <= moves; m++)
            touch(MainActivity.canvas, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * m / moves, y0 + (y1 - y0) * m / moves);
        touch(MainActivity.canvas, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Opens the colour bar and drags its slider to x. */
    void pickColour(float x) {
        click(R.id.menu_color);
        touch(activity.color_seekbar, MotionEvent.ACTION_DOWN, x, 10);
        touch(activity.color_seekbar, MotionEvent.ACTION_UP, x, 10);
    }

    void save(String name) {
        activity.sketch_name.setText(name);
        click(R.id.sketch_save);
    }

    void openSaveMenu() {
        if (!activity.opened_menu) click(R.id.menu_save);
    }

    View row(int index) {
        openSaveMenu();
        return MainActivity.menu_list.getChildAt(index);
    }

    void load(int index) {
        MainActivity.menu_list.performItemClick(row(index), index, index);
        idle();
    }

    void delete(int index, boolean yes) {
        row(index).findViewById(R.id.delete).performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        (yes ? dialog.positive : dialog.negative).performClick();
        idle();
    }

    @Test
    public void startsFromTheLauncherWithItsViews() throws Exception {
        activity.getSharedPreferences("quick_note_43878", 0).edit()
                .putInt("library_size", 2).putString("sketch_0", "tree").putString("sketch_1", "house").commit();
        activity = (MainActivity) LaunchApp.launch();
        idle();
        assertTrue(((RelativeLayout) activity.findViewById(R.id.canvas_holder)).getChildAt(0) instanceof ZoomAndPanCanvas);
        assertTrue(((RelativeLayout) activity.findViewById(R.id.grid_holder)).getChildAt(0) instanceof GridCanvas);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_undo).getVisibility());
        assertEquals(View.GONE, activity.menu_layout.getVisibility());
        assertEquals(View.GONE, activity.color_seekbar.getVisibility());
        assertEquals(Arrays.asList("tree", "house"), Global.sketch_library);
        assertEquals(2, MainActivity.menu_list.getAdapter().getCount());
    }

    @Test
    public void deletingASketchShiftsTheLaterSketchesPenColourDown() {
        pickColour(41);
        String blue = MainActivity.canvas.currentColor;
        stroke(50, 200, 150, 200, 20);
        save("first");
        click(R.id.menu_clear);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        pickColour(320);
        stroke(50, 300, 150, 300, 20);
        save("second");

        delete(0, true);
        load(0);

        assertEquals("second", activity.sketch_name.getText().toString());
        assertEquals("FFFFFF", MainActivity.canvas.currentColor);
        assertTrue(!blue.equals("FFFFFF") && !blue.equals("000000"));
        assertEquals(0xFFFFFFFF, ((GradientDrawable) MainActivity.menu_color_image.getBackground()).getColor().getDefaultColor());
    }
}
