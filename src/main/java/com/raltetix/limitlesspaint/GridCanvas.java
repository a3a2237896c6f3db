/*
 * Paints a white background and, only while MainActivity.opened_grid is true, light-gray 1px
 * vertical and horizontal lines every cell_size pixels across the width and height given at
 * construction.
 */
package com.raltetix.limitlesspaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GridCanvas extends View {

    float cell_size = 50f;
    int width, height;

    public GridCanvas(Context context, int width, int height) {
        super(context);

        this.width = width;
        this.height = height;
        // Cells are sized so about 20 columns span the width. For example, width=1080 gives 54px.
        cell_size = this.width/20f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(1f);

        if(MainActivity.opened_grid){
            // The compound addition narrows each step back to int. For example, cell_size 53.95
            // puts lines at 0, 53 and 106 rather than at 0, 53.95 and 107.9.
            for (int i = 0; i < width; i += cell_size)
                canvas.drawLine(i, 0, i,height, mPaint);

            for (int j = 0; j < height; j += cell_size)
                canvas.drawLine(0, j, width, j, mPaint);
        }

    }
}
