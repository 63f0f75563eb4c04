/*
 * Builds a titled dialog that lists full-width buttons, each paired with a click action. Callers
 * first queue buttons through the add methods. Each add method styles the button, gives it the
 * next number from the id counter as its view id, and stores its listener under that id; nothing
 * is placed on screen yet. When the dialog is shown, onCreate inflates the layout and sets the
 * title, then onStart attaches the queued buttons in the order they were added. A click on a
 * routed button reaches onClick, which dismisses the dialog and then runs the listener stored
 * under that button's id.
 */
package com.taltalin.esm3ly.core.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltalin.esm3ly.R;
import com.taltalin.lzeezamoduleflux.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OptionsDialog extends Dialog implements View.OnClickListener {
    /**
     * Held weakly so the dialog does not keep the activity alive; each get() call supplies the
     * context for the typeface, pixel conversions, colors and newly created buttons.
     */
    private WeakReference<Activity> mActivity;
    private String title;
    private Typeface typeface;
    private LinearLayout buttonsContainer;
    /**
     * Queued buttons in insertion order, attached to the container in onStart.
     */
    private List<Button> buttons = new ArrayList<>();
    /**
     * Maps a button's view id to the action onClick runs; addButton(Button) adds no entry here.
     */
    private HashMap<Integer, View.OnClickListener> listeners = new HashMap<>();
    /**
     * Next id to hand out, starting at 0 and rising by one for every added button, so three
     * additions get ids 0, 1 and 2.
     */
    private int id = 0;

    public OptionsDialog(Activity activity, String title) {
        super(activity);
        mActivity = new WeakReference<>(activity);
        this.title = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_options);
        // An earlier add call may already have loaded the typeface; it is loaded once and shared
        // by the title and the buttons.
        if (typeface == null) {
            typeface = Utils.getAppTextTypeFace(mActivity.get());
        }
        // Looked up here so that onStart, which runs after onCreate, has a container to add the
        // buttons to.
        buttonsContainer = findViewById(R.id.buttonsContainer);
        TextView titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        titleTextView.setTypeface(typeface);
    }

    /**
     * Delegates with drawable 0, which means no left icon.
     */
    public void addButton(String text, View.OnClickListener listener) {
        addButton(text, 0, listener);
    }

    public void addButtonRedText(String text, View.OnClickListener listener) {
        addButtonRedText(text, 0, listener);
    }

    /**
     * Creates a full-width button 40dp tall, with 20dp side margins, an 8dp bottom margin, an
     * orange rounded background, dark primary text at 16sp and an optional left icon.
     */
    public void addButton(String text, int drawableLeft, View.OnClickListener listener) {
        if (typeface == null) {
            typeface = Utils.getAppTextTypeFace(mActivity.get());
        }

        Button button = new Button(mActivity.get());
        button.setId(id);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) Utils.convertDpToPixel(40, mActivity.get()));
        params.setMargins((int) Utils.convertDpToPixel(20, mActivity.get()),
                0,
                (int) Utils.convertDpToPixel(20, mActivity.get()),
                (int) Utils.convertDpToPixel(8, mActivity.get()));
        button.setLayoutParams(params);
        button.setText(text);
        button.setTypeface(typeface);
        button.setBackgroundDrawable(ContextCompat.getDrawable(mActivity.get(), R.drawable.button_orange_rounded_shape));
        button.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.colorPrimaryDark));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
        // The dialog itself receives the click, so onClick can dismiss before running the caller's
        // listener.
        button.setOnClickListener(this);

        listeners.put(id, listener);

        buttons.add(button);
        id++;
    }

    /**
     * Identical to the styled addButton except that the text color is red.
     */
    public void addButtonRedText(String text, int drawableLeft, View.OnClickListener listener) {
        if (typeface == null) {
            typeface = Utils.getAppTextTypeFace(mActivity.get());
        }

        Button button = new Button(mActivity.get());
        button.setId(id);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) Utils.convertDpToPixel(40, mActivity.get()));
        params.setMargins((int) Utils.convertDpToPixel(20, mActivity.get()),
                0,
                (int) Utils.convertDpToPixel(20, mActivity.get()),
                (int) Utils.convertDpToPixel(8, mActivity.get()));
        button.setLayoutParams(params);
        button.setText(text);
        button.setTypeface(typeface);
        button.setBackgroundDrawable(ContextCompat.getDrawable(mActivity.get(), R.drawable.button_orange_rounded_shape));
        button.setTextColor(ContextCompat.getColor(mActivity.get(), R.color.red_cancel_button));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
        button.setOnClickListener(this);

        listeners.put(id, listener);

        buttons.add(button);
        id++;
    }

    /**
     * Uses a solid red background and white text with no icon, instead of the rounded orange
     * drawable.
     */
    public void addButtonRed(String text, View.OnClickListener listener) {
        if (typeface == null) {
            typeface = Utils.getAppTextTypeFace(mActivity.get());
        }

        Button button = new Button(mActivity.get());
        button.setId(id);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) Utils.convertDpToPixel(40, mActivity.get()));
        params.setMargins((int) Utils.convertDpToPixel(20, mActivity.get()),
                0,
                (int) Utils.convertDpToPixel(20, mActivity.get()),
                (int) Utils.convertDpToPixel(8, mActivity.get()));
        button.setLayoutParams(params);
        button.setText(text);
        button.setTypeface(typeface);
        button.setBackgroundColor(ContextCompat.getColor(mActivity.get(), R.color.red_cancel_button));
        button.setTextColor(ContextCompat.getColor(mActivity.get(), android.R.color.white));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16.0);
        button.setGravity(Gravity.CENTER);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        button.setOnClickListener(this);

        listeners.put(id, listener);

        buttons.add(button);
        id++;
    }

    /**
     * Keeps the caller's own styling and sets only the id, size and margins, then routes clicks
     * through onClick.
     */
    public void addButton(Button button, View.OnClickListener listener) {
        button.setId(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) Utils.convertDpToPixel(40, mActivity.get()));
        params.setMargins((int) Utils.convertDpToPixel(20, mActivity.get()),
                0,
                (int) Utils.convertDpToPixel(20, mActivity.get()),
                (int) Utils.convertDpToPixel(8, mActivity.get()));
        button.setLayoutParams(params);
        button.setOnClickListener(this);

        listeners.put(id, listener);
        buttons.add(button);
        id++;
    }

    /**
     * This button takes an id but gets no map entry and no click routing from the dialog, so the
     * caller must set any click handling.
     */
    public void addButton(Button button) {
        button.setId(id);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) Utils.convertDpToPixel(40, mActivity.get()));
        params.setMargins((int) Utils.convertDpToPixel(20, mActivity.get()),
                0,
                (int) Utils.convertDpToPixel(20, mActivity.get()),
                (int) Utils.convertDpToPixel(8, mActivity.get()));
        button.setLayoutParams(params);

        buttons.add(button);
        id++;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Buttons are attached only here, so any added after the dialog has started stay off
        // screen until onStart runs again.
        if (buttons.size() > 0) {
            for (Button button : buttons) {
                buttonsContainer.addView(button);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dismisses first, then looks up the listener by the clicked view's id; for example,
        // clicking the second button added looks up id 1.
        dismiss();
        listeners.get(view.getId()).onClick(view);
    }
}
