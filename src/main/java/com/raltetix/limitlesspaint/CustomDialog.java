/*
 * Shows a title-less yes/no dialog with a caller-supplied message and forwards each button tap to
 * a MainActivity.DialogCallBack. The message is held in a field at construction and only placed in
 * the text view in onCreate, once the layout exists. Neither button closes the dialog by itself;
 * the callback has to, as LibraryAdapter's callbacks do by cancelling it.
 */
package com.raltetix.limitlesspaint;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CustomDialog extends Dialog {

    public Activity activity;
    public Dialog d;
    public TextView positive, negative, text;
    private String info;

    MainActivity.DialogCallBack callback;

    public CustomDialog(Activity activity, String message, MainActivity.DialogCallBack callback) {
        super(activity);
        this.activity = activity;
        this.callback = callback;
        info = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the custom_dialog layout's own background show
        // instead of the default dialog frame.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.custom_dialog);

        //assign components
        positive = findViewById(R.id.dialog_positive);
        negative = findViewById(R.id.dialog_negative);
        text = findViewById(R.id.dialog_text);
        text.setText(info);

        //add listeners
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.positiveResponse();
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.negativeResponse();
            }
        });
    }
}
