package com.raltetix.limitlesspaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GridCanvas extends View {

    float cell_size = 50f;
    int x, y;

    public GridCanvas(Context context, int x, int y) {
        super(context);

        this.x = x;
        this.y = y;
        // Cells are sized so about 20 columns span the width. For example, x=1080 gives 54px.
        cell_size = this.x/20f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(1f);

        // The lines are drawn only while the grid is toggled on, otherwise the canvas is plain
        // white.
        if(MainActivity.opened_grid){
            // i is an int, so the compound assignment truncates each step. For example, with
            // cell_size 54.5, i goes 0, 54, 108.
            for (int i = 0; i < x; i += cell_size)
                canvas.drawLine(i, 0, i,y, mPaint);

            for (int j = 0; j < y; j += cell_size)
                canvas.drawLine(0, j, x, j, mPaint);
        }

    }
}
