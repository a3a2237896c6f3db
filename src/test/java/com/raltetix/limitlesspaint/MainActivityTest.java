/*
 * Robolectric tests that drive MainActivity only through its views, touch events, dialogs and
 * SharedPreferences, then check its static canvas and list state and the stored preference keys.
 * setUp resets the app's static selection and grid flag, launches the activity as the launcher
 * would, and idles the main looper. Helpers build multi-pointer MotionEvents, click views, store
 * or save sketches, and answer the latest CustomDialog. Each action idles the looper before any
 * assert, so work the app posts has already run.
 */
package com.raltetix.limitlesspaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced whenever storeSketches relaunches the app, so helpers always act on the newest
     * activity.
     */
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app keeps this state in static fields, which outlive one test's activity.
        Global.sketch_index = -1;
        MainActivity.opened_grid = false;
        // Launched after the resets so the new activity starts with no sketch selected and the
        // grid off.
        activity = (MainActivity) LaunchApp.launch();
        idle();
    }

    void idle() {
        // Runs the tasks already queued on the paused main looper, so posted UI work is done
        // before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        // performClick runs the listener synchronously; the idle that follows runs anything that
        // listener posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /** Sends one touch event with a pointer at each x, y pair. */
    static void touch(View view, int action, float... xy) {
        // Values are taken in x, y pairs, so an odd trailing value is dropped; touch(v,
        // ACTION_DOWN, 60, 200) sends one pointer.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int p = 0; p < count; p++) {
            properties[p] = new MotionEvent.PointerProperties();
            // Ids match the pair's position, so the first pair is pointer id 0 in every event and
            // the canvas sees it as the same finger throughout.
            properties[p].id = p;
            properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
            coords[p].pressure = 1;
            coords[p].size = 1;
        }
        // Down time and event time are both set to now, so each event carries no elapsed gesture
        // time.
        long now = SystemClock.uptimeMillis();
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Dispatch has finished when it returns, so the event can go back to the pool.
        event.recycle();
    }

    /** Drags one finger on the canvas from x0, y0 to x1, y1 in the given number of moves. */
    void stroke(float x0, float y0, float x1, float y1, int moves) {
        // For stroke(50, 200, 150, 250, 20) the first move lands on 55, 202.5 and the twentieth on
        // 150, 250; the up repeats the end point and adds no segment.
        touch(MainActivity.canvas, MotionEvent.ACTION_DOWN, x0, y0);
        for (int m = 1; m <= moves; m++)
            touch(MainActivity.canvas, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * m / moves, y0 + (y1 - y0) * m / moves);
        touch(MainActivity.canvas, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Opens the colour bar and drags its slider to x. */
    void pickColour(float x) {
        // menu_color toggles the bar, so it is clicked only while the bar is hidden; otherwise
        // this call would close it.
        if (activity.color_seekbar.getVisibility() != View.VISIBLE) click(R.id.menu_color);
        // y stays at 10 and only x chooses the colour; the tests treat x 320 as the far right end,
        // which gives white.
        touch(activity.color_seekbar, MotionEvent.ACTION_DOWN, x, 10);
        touch(activity.color_seekbar, MotionEvent.ACTION_UP, x, 10);
    }

    /** What the view shows in a frame; drawing it is also when the canvas erases. */
    static Bitmap drawn(View view) {
        // Always a fixed 320 by 470 frame; the eraser tests call it only to make the canvas run
        // its draw pass.
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    int icon(ImageView view) {
        // Robolectric records the resource id each drawable was made from, so icons are compared
        // to R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the tests read the same file the app writes.
        return activity.getSharedPreferences("quick_note_43878", 0);
    }

    /** Stores sketches named as given, each field of slot i holding a value of its own, and starts the app anew. */
    void storeSketches(String... names) throws Exception {
        // For slot 1 this writes cc "000001", posx 11, posy 21, panx 31, pany 41, scale 3,
        // oldscale 4 and one red line whose sx is 1, so each field of each slot differs.
        SharedPreferences.Editor editor = prefs().edit().putInt("library_size", names.length);
        for (int i = 0; i < names.length; i++) {
            String slot = "sketch_" + i;
            editor.putString(slot, names[i]).putString(slot + "_cc", "00000" + i)
                    .putFloat(slot + "_posx", i + 10).putFloat(slot + "_posy", i + 20)
                    .putFloat(slot + "_panx", i + 30).putFloat(slot + "_pany", i + 40)
                    .putFloat(slot + "_scale", i + 2).putFloat(slot + "_oldscale", i + 3)
                    .putString(slot + "_data", "[{\"sx\":" + i + ",\"sy\":2,\"ex\":3,\"ey\":4,\"c\":\"FF0000\"}]");
        }
        // commit writes synchronously, so the relaunched activity reads the new library.
        editor.commit();
        activity = (MainActivity) LaunchApp.launch();
        idle();
    }

    void save(String name) {
        // The name is typed first because saving reads the name field at the moment of the click.
        activity.sketch_name.setText(name);
        click(R.id.sketch_save);
    }

    void openSaveMenu() {
        // menu_save toggles the menu, so clicking it while open would close it.
        if (!activity.opened_menu) click(R.id.menu_save);
    }

    View row(int index) {
        openSaveMenu();
        // getChildAt counts visible rows, which equals the list position here because these short
        // lists never scroll.
        return MainActivity.menu_list.getChildAt(index);
    }

    void load(int index) {
        // The row view, its position and an id equal to the position go to the list's item click
        // listener, the same path as a tap.
        MainActivity.menu_list.performItemClick(row(index), index, index);
        idle();
    }

    /** Taps the row's delete icon and returns the question it asks. */
    CustomDialog askDelete(int index) {
        row(index).findViewById(R.id.delete).performClick();
        // The delete icon's listener opens a CustomDialog, which Robolectric keeps as the latest
        // dialog until another opens.
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    void answer(boolean yes) {
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        (yes ? dialog.positive : dialog.negative).performClick();
        idle();
    }

    @Test
    public void startsFromTheLauncherWithItsViews() throws Exception {
        storeSketches("tree", "house");
        // Launch has put a ZoomAndPanCanvas into the canvas holder and a GridCanvas into the grid
        // holder.
        assertTrue(((RelativeLayout) activity.findViewById(R.id.canvas_holder)).getChildAt(0) instanceof ZoomAndPanCanvas);
        assertTrue(((RelativeLayout) activity.findViewById(R.id.grid_holder)).getChildAt(0) instanceof GridCanvas);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_undo).getVisibility());
        assertEquals(View.GONE, activity.menu_layout.getVisibility());
        assertEquals(View.GONE, activity.color_seekbar.getVisibility());
        // Names come back from preferences in slot order and fill the list adapter.
        assertEquals(Arrays.asList("tree", "house"), Global.sketch_library);
        assertEquals(2, MainActivity.menu_list.getAdapter().getCount());
    }

    @Test
    public void deletingASketchShiftsTheLaterSketchesPenColourDown() {
        // Slider x 41 gives a colour that is neither black nor white, which the check further down
        // confirms.
        pickColour(41);
        String blue = MainActivity.canvas.currentColor;
        stroke(50, 200, 150, 200, 20);
        save("first");
        click(R.id.menu_clear);
        // Yes empties the board before the second sketch is drawn in white at x 320.
        answer(true);
        pickColour(320);
        stroke(50, 300, 150, 300, 20);
        save("second");

        askDelete(0);
        answer(true);
        // After slot 0 is deleted, row 0 holds "second", and loading it must bring back white, not
        // the colour saved with "first".
        load(0);

        assertEquals("second", activity.sketch_name.getText().toString());
        assertEquals("FFFFFF", MainActivity.canvas.currentColor);
        assertTrue(!blue.equals("FFFFFF") && !blue.equals("000000"));
        assertEquals(Color.WHITE, swatch());
    }

    @Test
    public void drawsAStrokeOfJoinedSegmentsInTheCurrentColour() {
        stroke(50, 200, 150, 250, 20);
        ArrayList<ZoomAndPanCanvas.Vector> lines = MainActivity.canvas.lines;
        // Twenty moves give twenty segments; each one must begin where the one before it ended.
        assertEquals(20, lines.size());
        for (int i = 0; i + 1 < lines.size(); i++)
            assertTrue(lines.get(i).end.equals(lines.get(i + 1).start));
        assertEquals(50, lines.get(0).start.x, 0.01);
        assertEquals(250, lines.get(19).end.y, 0.01);
        assertEquals("000000", lines.get(19).color);
    }

    @Test
    public void pinchZoomsPansAndTakesBackTheFirstFingersMark() {
        ZoomAndPanCanvas canvas = MainActivity.canvas;
        touch(canvas, MotionEvent.ACTION_DOWN, 60, 200);
        touch(canvas, MotionEvent.ACTION_MOVE, 65, 200);
        touch(canvas, MotionEvent.ACTION_MOVE, 70, 200);
        assertEquals(2, canvas.lines.size());
        // ACTION_POINTER_DOWN with index 1 shifted into the action bits means a second finger
        // lands while the first stays at 70, 200.
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 200, 270, 200);
        // By m = 4 the fingers are at 10 and 330, so their gap grows from 200 to 320, a ratio of
        // 1.6, and both move down 40, which drives scale above 1.1 and panY above 10.
        for (int m = 1; m <= 4; m++)
            touch(canvas, MotionEvent.ACTION_MOVE, 70 - 15 * m, 200 + 10 * m, 270 + 15 * m, 200 + 10 * m);
        // The two segments drawn before the pinch are taken back; compare the next test, where ten
        // are kept.
        assertEquals(0, canvas.lines.size());
        assertTrue(canvas.mScaleFactor > 1.1);
        assertTrue(canvas.panY > 10);
    }

    @Test
    public void secondFingerKeepsAStrokeOfTenPiecesOrMore() {
        ZoomAndPanCanvas canvas = MainActivity.canvas;
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 200);
        for (int m = 1; m <= 10; m++)
            touch(canvas, MotionEvent.ACTION_MOVE, 20 + 5 * m, 200);
        // The same second-finger event as in the pinch test, but after ten segments, so the stroke
        // stays.
        touch(canvas, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 70, 200, 270, 200);
        assertEquals(10, canvas.lines.size());
    }

    @Test
    public void undoTakesBackOnlyTheLastStrokeAndRedoRestoresItInOrder() {
        stroke(50, 200, 150, 200, 20);
        stroke(50, 300, 150, 350, 20);
        // A copy is taken because undo and redo change canvas.lines in place.
        List<ZoomAndPanCanvas.Vector> drawn = new ArrayList<>(MainActivity.canvas.lines);

        click(R.id.menu_undo);
        // Only the second stroke's twenty segments go, and they wait in deletedLines for redo.
        assertEquals(drawn.subList(0, 20), MainActivity.canvas.lines);
        assertEquals(20, MainActivity.canvas.deletedLines.size());

        click(R.id.menu_redo);
        assertEquals(40, MainActivity.canvas.lines.size());
        for (int i = 0; i < 40; i++) {
            assertTrue(drawn.get(i).start.equals(MainActivity.canvas.lines.get(i).start));
            assertTrue(drawn.get(i).end.equals(MainActivity.canvas.lines.get(i).end));
        }
        assertEquals(0, MainActivity.canvas.deletedLines.size());
    }

    @Test
    public void undoAndRedoTakeAOneSegmentStrokeAlone() {
        stroke(50, 100, 150, 100, 1);
        stroke(50, 200, 150, 200, 20);
        stroke(50, 300, 150, 300, 1);
        click(R.id.menu_undo);
        // Three strokes of 1, 20 and 1 segments make 22 lines, and one undo leaves 21, so the last
        // one-segment stroke went alone.
        assertEquals(21, MainActivity.canvas.lines.size());

        click(R.id.menu_undo);
        click(R.id.menu_undo);
        click(R.id.menu_redo);
        // After three undos the board is empty, and one redo gives exactly one line, so a
        // one-segment stroke comes back without its neighbour.
        assertEquals(1, MainActivity.canvas.lines.size());
    }

    @Test
    public void clearAsksAndYesClearsTheBoard() {
        stroke(50, 200, 150, 200, 20);
        click(R.id.menu_clear);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear board ?", dialog.text.getText().toString());
        answer(true);
        assertEquals(0, MainActivity.canvas.lines.size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clearNoKeepsTheLinesAndAnEmptyBoardClearsWithoutAsking() {
        stroke(50, 200, 150, 200, 20);
        click(R.id.menu_clear);
        answer(false);
        assertEquals(20, MainActivity.canvas.lines.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Lines are emptied directly so the next clear sees an empty board that still has a name.
        MainActivity.canvas.lines.clear();
        activity.sketch_name.setText("tree");
        Dialog asked = ShadowDialog.getLatestDialog();
        click(R.id.menu_clear);
        // The latest dialog is still the one from before, so no question was asked; the clear
        // still empties the name.
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertEquals("", activity.sketch_name.getText().toString());
    }

    @Test
    public void gridTogglesItsLinesAndIcon() {
        click(R.id.menu_grid);
        assertTrue(MainActivity.opened_grid);
        assertEquals(R.drawable.ic_grid_off, icon(activity.menu_grid_image));
        // Pixel 16, 100 is not white while the grid is on and white once it is off.
        assertNotEquals(Color.WHITE, drawn(activity.grid_canvas).getPixel(16, 100));

        click(R.id.menu_grid);
        assertEquals(R.drawable.ic_grid_on, icon(activity.menu_grid_image));
        assertEquals(Color.WHITE, drawn(activity.grid_canvas).getPixel(16, 100));
    }

    @Test
    public void eraserRemovesTheMergedPiecesUnderIt() {
        // A hundred moves from x 50 to 250 give two-unit segments all along y 300.
        stroke(50, 300, 250, 300, 100);
        click(R.id.menu_eraser);
        assertEquals(R.drawable.ic_pen_default, icon(activity.menu_eraser_image));
        ZoomAndPanCanvas canvas = MainActivity.canvas;
        touch(canvas, MotionEvent.ACTION_DOWN, 150, 300);
        // Drawing between down and up is what makes the canvas erase.
        drawn(canvas);
        touch(canvas, MotionEvent.ACTION_UP, 150, 300);

        for (ZoomAndPanCanvas.Vector piece : canvas.lines)
            assertTrue(piece.end.x <= 134 || piece.start.x >= 166);
        assertEquals(50, canvas.lines.get(0).start.x, 0.01);
        assertEquals(250, canvas.lines.get(canvas.lines.size() - 1).end.x, 0.01);

        click(R.id.menu_eraser);
        // A second click turns the eraser off and swaps the icon back.
        assertFalse(canvas.eraser);
        assertEquals(R.drawable.ic_eraser, icon(activity.menu_eraser_image));
    }

    @Test
    public void eraserCutsALongSegmentAndKeepsThePiecesOutsideIt() {
        ZoomAndPanCanvas canvas = MainActivity.canvas;
        // One move gives a single segment from 50 to 250.
        stroke(50, 300, 250, 300, 1);
        click(R.id.menu_eraser);
        touch(canvas, MotionEvent.ACTION_DOWN, 150, 300);
        drawn(canvas);

        assertEquals(2, canvas.lines.size());
        assertEquals(50, canvas.lines.get(0).start.x, 0.01);
        // The cut spans 150 minus and plus 33.33, so the left piece ends at 116.67 and the right
        // starts at 183.33.
        assertEquals(116.67, canvas.lines.get(0).end.x, 0.01);
        assertEquals(183.33, canvas.lines.get(1).start.x, 0.01);
        assertEquals(250, canvas.lines.get(1).end.x, 0.01);
    }

    @Test
    public void colourBarSetsThePenColourUpToItsFarRightEnd() {
        pickColour(41);
        assertEquals(View.VISIBLE, activity.color_seekbar.getVisibility());
        String picked = MainActivity.canvas.currentColor;
        assertNotEquals("000000", picked);
        // The swatch behind the colour button shows the picked hex colour.
        assertEquals(Color.parseColor("#" + picked), swatch());

        pickColour(320);
        assertEquals("FFFFFF", MainActivity.canvas.currentColor);
        assertEquals(Color.WHITE, swatch());

        click(R.id.menu_color);
        assertEquals(View.GONE, activity.color_seekbar.getVisibility());
    }

    int swatch() {
        // The colour button's background is a GradientDrawable whose default colour is the swatch.
        return ((GradientDrawable) MainActivity.menu_color_image.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void saveMenuOpensAndCloses() {
        click(R.id.menu_save);
        assertEquals(View.VISIBLE, activity.menu_layout.getVisibility());
        assertEquals(R.drawable.ic_arrow_drop_down, icon(activity.menu_save_image));
        click(R.id.menu_save);
        assertEquals(View.GONE, activity.menu_layout.getVisibility());
        assertEquals(R.drawable.ic_save, icon(activity.menu_save_image));
    }

    @Test
    public void backClosesTheSaveMenuFirstThenLeaves() {
        click(R.id.menu_save);
        // The first back press only closes the save menu; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.menu_layout.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesNameViewAndLinesAsJsonAtANewSlot() throws Exception {
        stroke(50, 200, 150, 200, 20);
        openSaveMenu();
        save("tree");
        assertEquals(1, prefs().getInt("library_size", 0));
        assertEquals("tree", prefs().getString("sketch_0", null));
        // A fresh board saves black as its current colour and a scale of 1.
        assertEquals("000000", prefs().getString("sketch_0_cc", null));
        assertEquals(1f, prefs().getFloat("sketch_0_scale", 0), 0);
        JSONArray data = new JSONArray(prefs().getString("sketch_0_data", ""));
        assertEquals(20, data.length());
        // Each stored segment becomes one JSON object; the first one starts at x 50.
        assertEquals(50, data.getJSONObject(0).getDouble("sx"), 0.01);
        assertEquals(1, MainActivity.menu_list.getAdapter().getCount());
    }

    @Test
    public void saveRefusesAnEmptySketchAndAnEmptyName() {
        save("tree");
        // An empty board is refused before the name is checked; the empty name is refused next,
        // and no slot is written.
        assertEquals("Sketch is empty", ShadowToast.getTextOfLatestToast());
        stroke(50, 200, 150, 200, 20);
        save("");
        assertEquals("I must enter some name for this sketch", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("library_size", 0));
    }

    @Test
    public void saveOverwritesALoadedSketchInPlaceAndAppendsWhenRenamed() throws Exception {
        stroke(50, 200, 150, 200, 20);
        save("tree");
        load(0);
        stroke(50, 300, 150, 300, 20);
        // Loading slot 0 selected it, so saving under the same name rewrites that slot with all 40
        // segments.
        save("tree");
        assertEquals(1, prefs().getInt("library_size", 0));
        String both = prefs().getString("sketch_0_data", "");
        assertEquals(40, new JSONArray(both).length());

        stroke(50, 400, 150, 400, 20);
        // A new name appends slot 1 and leaves slot 0's data untouched.
        save("house");
        assertEquals(2, prefs().getInt("library_size", 0));
        assertEquals("tree", prefs().getString("sketch_0", null));
        assertEquals(both, prefs().getString("sketch_0_data", ""));
        assertEquals("house", prefs().getString("sketch_1", null));
    }

    @Test
    public void loadsNameColourPositionScaleAndLines() throws Exception {
        storeSketches("tree", "house");
        stroke(50, 200, 150, 200, 20);
        // The undone stroke waits for redo; after load(1) the redo still leaves one line, so it is
        // not added to the loaded sketch.
        click(R.id.menu_undo);
        load(1);
        click(R.id.menu_redo);
        ZoomAndPanCanvas canvas = MainActivity.canvas;
        assertEquals("house", activity.sketch_name.getText().toString());
        // Every value matches what storeSketches wrote for slot 1.
        assertEquals("000001", canvas.currentColor);
        assertEquals(11, canvas.mPosX, 0);
        assertEquals(21, canvas.mPosY, 0);
        assertEquals(31, canvas.panX, 0);
        assertEquals(41, canvas.panY, 0);
        assertEquals(3, canvas.mScaleFactor, 0);
        assertEquals(4, canvas.oldScaleFactor, 0);
        assertEquals(1, canvas.lines.size());
        assertEquals(1, canvas.lines.get(0).start.x, 0);
        assertEquals("FF0000", canvas.lines.get(0).color);
    }

    @Test
    public void deleteAsksThenShiftsEveryFieldOfTheLaterSlotsDown() throws Exception {
        storeSketches("tree", "house", "boat");
        // A snapshot is taken because the deletion rewrites the same keys.
        Map<String, ?> before = new HashMap<>(prefs().getAll());
        assertEquals("Delete sketch \"tree\" ?", askDelete(0).text.getText().toString());
        answer(true);

        assertEquals(2, prefs().getInt("library_size", 0));
        for (String key : before.keySet())
            for (int slot = 1; slot <= 2; slot++)
                if (key.matches("sketch_" + slot + "(_.*)?"))
                    assertEquals(key, before.get(key), prefs().getAll().get(key.replace("sketch_" + slot, "sketch_" + (slot - 1))));
        assertEquals(2, MainActivity.menu_list.getAdapter().getCount());
    }

    @Test
    public void deleteDropsTheSelectionAtOrBeforeItAndNoKeepsTheSketch() throws Exception {
        storeSketches("tree", "house", "boat");
        load(1);
        askDelete(2);
        answer(true);
        // Deleting slot 2, after the loaded slot 1, keeps the selection at 1.
        assertEquals(1, Global.sketch_index);
        askDelete(1);
        answer(true);
        // Deleting the selected slot itself resets the selection to -1.
        assertEquals(-1, Global.sketch_index);

        askDelete(0);
        answer(false);
        assertEquals(1, prefs().getInt("library_size", 0));
        assertEquals(1, MainActivity.menu_list.getAdapter().getCount());
    }

    @Test
    public void saveAsImageAsksForStorageThenStoresTheSketchInTheGallery() throws Exception {
        stroke(50, 200, 150, 200, 20);
        openSaveMenu();
        click(R.id.sketch_save_as_iamge);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first click only asks for storage permission, since Robolectric grants none by
        // default.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The image the app writes to gallery row 1 is captured in a byte array instead of a file.
        shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Sketch saved as image in gallery", ShadowToast.getTextOfLatestToast());
        Bitmap stored = BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size());
        // The red channel is low on the black stroke at 100, 200 and high on the background at
        // 100, 100.
        assertTrue(Color.red(stored.getPixel(100, 200)) < 60);
        assertTrue(Color.red(stored.getPixel(100, 100)) > 200);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.sketch_save_as_iamge);
        // With permission already granted, a click inserts straight away, making a second gallery
        // row.
        assertEquals(2, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void saveAsImageRefusedShowsAToast() {
        stroke(50, 200, 150, 200, 20);
        click(R.id.sketch_save_as_iamge);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied answer shows a toast and adds no gallery row.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permissions to store image", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }
}
