/*
 * Runs a drawing screen that stacks a grid view and a zoomable drawing view, both sized to the
 * display, under a toolbar. The toolbar has a save menu, stroke-wise undo and redo, clear, a grid
 * toggle, an eraser toggle and a color bar. Sketches are stored in shared preferences under
 * "sketch_<index>" keys, and "library_size" counts them. Each sketch is a JSON array of line
 * segments plus the view's position and scale. repaintListView rebuilds the library list from
 * those keys, and its item click loads a sketch back into the canvas. Global.sketch_index picks
 * the entry a save writes to, with -1 meaning a new entry. The static fields are assigned in
 * onCreate, so the static methods work only after it has run.
 */
package com.raltetix.limitlesspaint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    // Permission request code and state flags
    final int PERMISSION_ID = 1000;
    /**
     * Read from the "first_time" preference in onCreate, defaulting to true when the key is
     * absent.
     */
    boolean first_time = false;
    /**
     * Whether the save panel (menu_layout) is shown; toggled by the save button and reset by the
     * back key.
     */
    boolean opened_menu = false;
    //Global variables
    static Context context;
    /**
     * Static so the static repaintListView and setMenuColorItem can reach the drawing view and its
     * lines, deletedLines, color and zoom fields.
     */
    static ZoomAndPanCanvas canvas;
    /**
     * Flipped by the grid button, which then invalidates grid_canvas so it redraws with the new
     * value.
     */
    static public boolean opened_grid;

    // Variabiles
    GridCanvas grid_canvas;
    RelativeLayout menu_save,menu_undo,menu_redo,menu_clear,menu_grid,menu_eraser,menu_color;
    ImageView menu_save_image,menu_grid_image,menu_eraser_image;
    /**
     * Static because setMenuColorItem, itself static, tints this view's background.
     */
    static ImageView menu_color_image;
    SeekBar color_seekbar;
    Drawable color_thumb;
    /**
     * Static so the library item click can put the loaded sketch's name here; the save handler
     * reads it back as the entry name.
     */
    public static EditText sketch_name;
    TextView sketch_save,sketch_save_as_image;
    LinearLayout menu_layout;
    ProgressBar progressbar;
    /**
     * Static because repaintListView replaces its adapter and click listener on every rebuild.
     */
    static ListView menu_list;
    /**
     * Off-screen copy of the color bar's gradient; the seekbar listener reads pixels from it. It
     * stays null until the bar's first layout, and the listener ignores changes before then.
     */
    Bitmap reference_color;
    /**
     * Pixel size of the color bar, measured once at its first layout and used both for the bitmap
     * and to clamp progress.
     */
    int item_width,item_height;
    // Dialog
    public static CustomDialog dialog;
    /**
     * Passed to CustomDialog; the clear handler implements both responses, and each one cancels
     * the dialog.
     */
    interface DialogCallBack {
        void positiveResponse();
        void negativeResponse();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored in a static field so the static methods and inner listeners can build toasts and
        // the list adapter.
        this.context = this;
        //SharedPreferences
        Global.prefs = getSharedPreferences("quick_note_43878", MODE_PRIVATE);
        // One shared editor; the save handler queues every key on it and writes them together with
        // apply().
        Global.editor = Global.prefs.edit();
        first_time = Global.prefs.getBoolean("first_time",true);
        //
        menu_layout = findViewById(R.id.menu_layout);
        menu_save = findViewById(R.id.menu_save);
        menu_undo = findViewById(R.id.menu_undo);
        menu_redo = findViewById(R.id.menu_redo);
        menu_clear = findViewById(R.id.menu_clear);
        menu_grid = findViewById(R.id.menu_grid);
        menu_eraser = findViewById(R.id.menu_eraser);
        menu_color = findViewById(R.id.menu_color);
        menu_save_image = findViewById(R.id.menu_save_image);
        menu_grid_image = findViewById(R.id.menu_grid_image);
        menu_eraser_image = findViewById(R.id.menu_eraser_image);
        menu_color_image = findViewById(R.id.menu_color_image);
        color_seekbar = findViewById(R.id.color_seekbar);
        sketch_name = findViewById(R.id.sketch_name);
        sketch_save = findViewById(R.id.sketch_save);
        sketch_save_as_image = findViewById(R.id.sketch_save_as_iamge);
        menu_list = findViewById(R.id.menu_list);
        progressbar =  findViewById(R.id.progressbar);

        // Defining canvases
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // The display size in pixels becomes the width and height of both the grid view and the
        // drawing view.
        display.getSize(size);
        // Dinamically adding grid canvas
        RelativeLayout grid_canvas_holder = findViewById(R.id.grid_holder);
        grid_canvas = new GridCanvas(this, size.x, size.y);
        grid_canvas_holder.addView(grid_canvas);
        // Dinamicaly adding canvas
        RelativeLayout canvas_holder = findViewById(R.id.canvas_holder);
        canvas = new ZoomAndPanCanvas(this,size.x,size.y);
        canvas_holder.addView(canvas);
        // Click listener and etc
        menu_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens and closes the save panel, and its icon switches between
                // the drop-down arrow and the save icon.
                opened_menu = !opened_menu;
                if (opened_menu){
                    menu_layout.setVisibility(View.VISIBLE);
                    menu_save_image.setImageResource(R.drawable.ic_arrow_drop_down);
                }else{
                    menu_layout.setVisibility(View.GONE);
                    menu_save_image.setImageResource(R.drawable.ic_save);
                }
            }
        });
        // Undo removes one stroke, meaning a run of segments where each starts at the previous
        // one's end, and moves it segment by segment onto deletedLines. Example: lines A(0,0→1,1),
        // B(1,1→2,2), C(5,5→6,6). The first undo removes C; B ends at 2,2, not C's start 5,5, so
        // it stops. The next undo removes B, whose start matches A's end, so it continues, removes
        // A, and stops on the empty list.
        menu_undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // IMPORTANT LOGIC KNOWING THAT LINE START AND END IN LINE ARRAY MUST BE CONTINUOUS
                // Adding vectors as deleted lines
                boolean done = true;
                while (done){
                    if (canvas.lines.size() > 0) {
                        // Drops the oldest entry once more than 100 are held, so deletedLines
                        // never exceeds 101 segments.
                        if (canvas.deletedLines.size() > 100){
                            canvas.deletedLines.remove(0);
                        }
                        // Saving all deleted lines inside array
                        canvas.deletedLines.add(canvas.lines.get(canvas.lines.size() - 1).cloneObject());
                        canvas.lines.remove(canvas.lines.size() - 1);
                        // When the removed segment does not start where the remaining last one
                        // ends, it was the first of its stroke and the loop stops. When the
                        // remaining last segment does not start where the one before it ends, that
                        // segment is treated as the first of the stroke. It is removed as well,
                        // then the loop stops.
                        if (canvas.lines.size() > 0 && !canvas.deletedLines.get(canvas.deletedLines.size() - 1).start.equals(canvas.lines.get(canvas.lines.size() - 1).end)) {
                            done = false;
                        } else if (canvas.lines.size() >= 2 && !canvas.lines.get(canvas.lines.size() - 1).start.equals(canvas.lines.get(canvas.lines.size() - 2).end)) {
                            // If the last element is discontinued, you must proccess on more element on list, because the last one is already proccesed
                            if (canvas.deletedLines.size() > 100){
                                canvas.deletedLines.remove(0);
                            }
                            // Saving all deleted lines inside array
                            canvas.deletedLines.add(canvas.lines.get(canvas.lines.size() - 1).cloneObject());
                            canvas.lines.remove(canvas.lines.size() - 1);
                            done = false;
                        }
                    }else{
                        done = false;
                    }
                }
                canvas.invalidate();
            }
        });
        // Redo takes segments from the end of deletedLines, which holds the last undone stroke in
        // reverse order. Example: undoing A then B leaves [..., B, A] at the end. Redo restores A,
        // sees that B starts at A's end, restores B, and stops. Unlike undo, nothing caps the size
        // of lines here.
        menu_redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // IMPORTANT LOGIC KNOWING THAT LINE START AND END IN LINE ARRAY MUST BE CONTINUOUS
                boolean done = true;
                while (done) {
                    if (canvas.deletedLines.size() > 0) {
                        // Restoring deleted lines back into the lines array
                        canvas.lines.add(canvas.deletedLines.get(canvas.deletedLines.size() - 1).cloneObject());
                        canvas.deletedLines.remove(canvas.deletedLines.size() - 1);
                        // Mirrors undo, walking deletedLines from its end, which is the start of
                        // the most recently undone stroke. The stroke ends when the next segment's
                        // end does not match the current start, and that last matching segment is
                        // restored before stopping. When the next segment does not start where the
                        // restored one ends, the restored one was the last of its stroke and the
                        // loop stops.
                        if (canvas.deletedLines.size() > 0 && !canvas.lines.get(canvas.lines.size() - 1).end.equals(canvas.deletedLines.get(canvas.deletedLines.size() - 1).start)) {
                            done = false;
                        } else if (canvas.deletedLines.size() >= 2 && !canvas.deletedLines.get(canvas.deletedLines.size() - 1).end.equals(canvas.deletedLines.get(canvas.deletedLines.size() - 2).start)) {
                            // If the last element is discontinued, you must proccess on more element on list, because the last one is already proccesed
                            done = false;
                            // Restoring deleted lines back into the lines array
                            canvas.lines.add(canvas.deletedLines.get(canvas.deletedLines.size() - 1).cloneObject());
                            canvas.deletedLines.remove(canvas.deletedLines.size() - 1);
                        }
                    }else{
                        done = false;
                    }
                }
                canvas.invalidate();
            }
        });
        menu_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no segments drawn, the board is cleared at once without asking.
                if (canvas.lines.size() > 0){
                    //Ask user if he want to clear board
                    dialog = new CustomDialog(MainActivity.this, "Clear board ?", new DialogCallBack() {
                        @Override
                        public void positiveResponse() {
                            canvas.clearCanvas();
                            dialog.cancel();
                        }

                        @Override
                        public void negativeResponse() {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }else{
                    // No sketch
                    canvas.clearCanvas();
                }
            }
        });
        menu_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                opened_grid = !opened_grid;
                grid_canvas.invalidate();
                if (opened_grid){
                    menu_grid_image.setImageResource(R.drawable.ic_grid_off);
                }else{
                    menu_grid_image.setImageResource(R.drawable.ic_grid_on);
                }
            }
        });
        menu_eraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the canvas's eraser flag and swaps the button icon to match the new state.
                canvas.eraser = !canvas.eraser;
                if (canvas.eraser){
                    menu_eraser_image.setImageResource(R.drawable.ic_pen_default);
                }else{
                    menu_eraser_image.setImageResource(R.drawable.ic_eraser);
                }
            }
        });
        menu_color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows or hides the color bar; a hidden bar keeps its last progress.
                if (color_seekbar.getVisibility() == View.VISIBLE){
                    color_seekbar.setVisibility(View.GONE);
                }else{
                    color_seekbar.setVisibility(View.VISIBLE);
                }
            }
        });
        sketch_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sketch is empty
                if (canvas.lines.size() == 0) {
                    Toast.makeText(context,"Sketch is empty",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Name is empty
                if (sketch_name.getText().toString().length() == 0){
                    Toast.makeText(context,"I must enter some name for this sketch",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saving at the end of list or overwriting existing one
                if (Global.sketch_index == -1){
                    // Increase index for another one sketch
                    Global.sketch_index = Global.prefs.getInt("library_size",0);
                    Global.editor.putInt("library_size",Global.sketch_index + 1);
                    // Add name in shared preferences
                    Global.editor.putString("sketch_" + Global.sketch_index,sketch_name.getText().toString());
                }else{
                    if (Global.sketch_index < Global.sketch_library.size() && !Global.sketch_library.get(Global.sketch_index).equals(sketch_name.getText().toString())) {
                        // Increase index for another one sketch
                        Global.sketch_index = Global.prefs.getInt("library_size", 0);
                        Global.editor.putInt("library_size", Global.sketch_index + 1);
                        // Add name in shared preferences
                        Global.editor.putString("sketch_" + Global.sketch_index, sketch_name.getText().toString());
                    }
                }

                // Create jsonarray from lines array
                JSONArray jsonArray = new JSONArray();
                // Each segment becomes an object with start (sx, sy), end (ex, ey) and color (c),
                // in drawing order. Undo and redo rely on that order. A NaN or infinite coordinate
                // makes put throw, and the object is then stored with only the fields written
                // before it.
                for (ZoomAndPanCanvas.Vector v : canvas.lines){
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("sx",v.start.x);
                        jsonObject.put("sy",v.start.y);
                        jsonObject.put("ex",v.end.x);
                        jsonObject.put("ey",v.end.y);
                        jsonObject.put("c",v.color);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObject);
                }
                // Saving data at the list position
                Global.editor.putFloat("sketch_" + Global.sketch_index + "_posx",canvas.mPosX);
                Global.editor.putString("sketch_" + Global.sketch_index + "_cc",canvas.currentColor);
                Global.editor.putFloat("sketch_" + Global.sketch_index + "_posy",canvas.mPosY);
                Global.editor.putFloat("sketch_" + Global.sketch_index + "_panx",canvas.panX);
                Global.editor.putFloat("sketch_" + Global.sketch_index + "_pany",canvas.panY);
                Global.editor.putFloat("sketch_" + Global.sketch_index + "_scale",(float) canvas.mScaleFactor);
                Global.editor.putFloat("sketch_" + Global.sketch_index + "_oldscale",(float) canvas.oldScaleFactor);
                Global.editor.putString("sketch_" + Global.sketch_index + "_data",jsonArray.toString());
                // apply() queues all the keys above as one asynchronous write; the library list is
                // rebuilt from the in-memory values right after.
                Global.editor.apply();
                // Rebuild library
                repaintListView();
            }
        });
        sketch_save_as_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission, the request is made and storeImage runs later from
                // onRequestPermissionsResult if it is granted.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_ID);
                }else{
                    canvas.storeImage();
                }
            }
        });

        // Creating color palete
        color_seekbar.setThumb(null);
        // Waits for the bar's first measured size, then removes itself so the setup runs only
        // once. It hides the bar and sets the max to its width, so each progress value maps to one
        // pixel column.
        color_seekbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
            color_seekbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            item_width = color_seekbar.getWidth();
            item_height = color_seekbar.getHeight();
            color_seekbar.setVisibility(View.GONE);
            color_seekbar.setMax(color_seekbar.getWidth());

            // The gradient runs diagonally from the corner to (9/10 width, height) and clamps to
            // white beyond its end. Along the top row that the listener samples, the colors
            // therefore run from black to white, ending in a band of white at the right.
            Shader color_palete = new LinearGradient(0,0,9 * item_width / 10,item_height,
                    new int[]{Color.BLACK, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED,  Color.MAGENTA, Color.YELLOW, Color.WHITE},null, Shader.TileMode.CLAMP);
            Paint palete = new Paint();
            palete.setDither(true);
            palete.setShader(color_palete);
            ShapeDrawable item = new ShapeDrawable(new RectShape());
            item.getPaint().setShader(color_palete);
            color_seekbar.setProgressDrawable(item);
            // The bitmap is painted with the same shader and size as the bar's track, so the pixel
            // at a progress column matches the color shown under it.
            reference_color = Bitmap.createBitmap(item_width,item_height, Bitmap.Config.ARGB_8888);
            Canvas  temp = new Canvas(reference_color);
            temp.drawRect(new RectF(0, 0, item_width, item_height),palete);
            }
        });
        color_seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress_int, boolean fromUser) {
                if (reference_color != null) {
                    int current_color_x = progress_int;
                    // Progress can equal the max, which is the width and so one past the last
                    // column. Example: width 500 with progress 500 samples column 499.
                    if (progress_int >= item_width) {
                        current_color_x = item_width - 1;
                    }
                    int pix = reference_color.getPixel(current_color_x, 0);
                    // Masking off alpha and formatting "#%06X" gives "#RRGGBB", and substring(1)
                    // drops the '#'. Example: pixel 0xFF00FF00 becomes "00FF00", the six-digit
                    // form that setMenuColorItem and the loader expect.
                    canvas.currentColor = String.format("#%06X", (0xFFFFFF & pix)).substring(1);
                    setMenuColorItem();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Fills the library list from preferences once all views and canvases exist.
        repaintListView();
    }
    /**
     * Rebuilds Global.sketch_library from names "sketch_0" up to "sketch_<library_size-1>", using
     * "" for a missing name. It then installs a new adapter and click listener, and both need the
     * static fields set in onCreate.
     */
    public  static void repaintListView(){
        // Create sketch library list
        int size  = Global.prefs.getInt("library_size",0);
        Global.sketch_library = new ArrayList<>();
        for (int i = 0; i < size; i++){
            Global.sketch_library.add(Global.prefs.getString("sketch_"+ Integer.toString(i),""));
        }
        // Build menu list
        menu_list.setAdapter(new LibraryAdapter(context,Global.sketch_library));
        menu_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Selecting an entry sets the save target, so a later save with the same name
                // overwrites this entry.
                Global.sketch_index = index;
                sketch_name.setText(Global.sketch_library.get(index));
                sketch_name.setSelection(Global.sketch_library.get(index).length());
                // Missing keys fall back to zero for position and pan and to 1 for both scale
                // factors.
                canvas.currentColor = Global.prefs.getString("sketch_" + index + "_cc","");
                canvas.mPosX = Global.prefs.getFloat("sketch_" + index + "_posx",0);
                canvas.mPosY = Global.prefs.getFloat("sketch_" + index + "_posy",0);
                canvas.panX = Global.prefs.getFloat("sketch_" + index + "_panx",0);
                canvas.panY = Global.prefs.getFloat("sketch_" + index + "_pany",0);
                canvas.oldScaleFactor = Global.prefs.getFloat("sketch_" + index + "_oldscale",1);
                canvas.mScaleFactor = Global.prefs.getFloat("sketch_" + index + "_scale",1);
                String data =  Global.prefs.getString("sketch_" + index + "_data","");
                // Any stored color that is not six characters, including a missing one, becomes
                // black, so Color.parseColor in setMenuColorItem gets a valid string.
                if (canvas.currentColor.length() != 6){
                    canvas.currentColor = "000000";
                }
                setMenuColorItem();
                // Create array from json
                try {
                    // An empty or unparsable data string throws before lines is replaced, so the
                    // canvas keeps its current segments and redo history. A malformed entry midway
                    // leaves only the segments read before it.
                    JSONArray jsonArray = new JSONArray(data);
                    canvas.lines = new ArrayList<>();
                    // The redo history belongs to the previous sketch and is dropped with it.
                    canvas.deletedLines = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        canvas.lines.add(new ZoomAndPanCanvas.Vector(new ZoomAndPanCanvas.Set((float) jsonObject.getDouble("sx"), (float) jsonObject.getDouble("sy")),
                                new ZoomAndPanCanvas.Set((float) jsonObject.getDouble("ex"), (float) jsonObject.getDouble("ey")), jsonObject.getString("c")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                canvas.invalidate();
            }
        });
    }
    /**
     * Only the first grant result is checked; on a grant, the save that asked for permission goes
     * ahead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_ID) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                canvas.storeImage();
            }else{
                Toast.makeText(this,"No permissions to store image",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Tints the color button's background with the current pen color by setting it on whichever of
     * the three drawable types the background is; any other type is left unchanged.
     * canvas.currentColor must hold six hex digits. Example: "00FF00" is parsed as "#00FF00".
     */
    public  static void setMenuColorItem(){
        Drawable pen = menu_color_image.getBackground();
        if (pen instanceof ShapeDrawable) {
            ((ShapeDrawable) pen).getPaint().setColor(Color.parseColor("#" + canvas.currentColor));
        } else if (pen instanceof GradientDrawable) {
            ((GradientDrawable) pen).setColor(Color.parseColor("#" + canvas.currentColor));
        } else if (pen instanceof ColorDrawable) {
            ((ColorDrawable) pen).setColor(Color.parseColor("#" + canvas.currentColor));
        }
    }
    /**
     * The back key first closes an open save panel and restores its icon; only a second press
     * reaches the default back handling.
     */
    @Override
    public void onBackPressed(){
        if (opened_menu){
            opened_menu = false;
            menu_layout.setVisibility(View.GONE);
            menu_save_image.setImageResource(R.drawable.ic_save);
        }else {
            super.onBackPressed();
        }
    }
}
