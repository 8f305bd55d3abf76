/*
 * A stepper slider that keeps an integer value between minValue and maxValue in step with a
 * SeekBar whose progress is value minus minValue. setup must run after inflation to set the range,
 * the starting value and the listener. The value then changes through the seek bar, through key
 * presses forwarded to it, or by pressing and dragging on the minus and plus buttons. Changes are
 * reported through SliderListener, as onValueChanged while moving and onValueSettled when a
 * gesture ends. The value label resets to the starting value, and the close and start labels call
 * onClose and onStart.
 */
package com.welralio.simplepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class StrSliderView extends LinearLayout implements
    View.OnTouchListener, View.OnClickListener, View.OnKeyListener,
    SeekBar.OnSeekBarChangeListener {
    public interface SliderListener {
        void onValueChanged(int value);     // target自体の状態を変化させる
        void onValueSettled(int value);     // 確定させる
        void onClose(int value);            // 決定して閉じる
        void onStart(int value);            // 処理開始要求
    }
    public ImageView minusButton = null, plusButton = null;
    public TextView valueText = null;
    public SeekBar seekBar = null;
    public ProgressBar progressBar = null;
    public boolean dragging;   // dragging seekbar

    /**
     * valueFormatRes 0 means no value label; minValue and maxValue bound value inclusively.
     */
    public int valueFormatRes = 0, minValue = 0, maxValue = 64;
    /**
     * pendingValue is the starting value from setup, kept so that a tap on the value label can
     * return to it.
     */
    public int value = 0, pendingValue = 0;
    public SliderListener listener = null;
    public boolean moved;
    public Point touchOrigin;
    /**
     * Distance in pixels that one button-drag step needs; onFinishInflate sets it to 16
     * density-independent pixels.
     */
    public int dragStepPx = 32;
    /**
     * Seek bar progress captured at touch down; button steps are counted from it, not added up
     * move by move.
     */
    public int touchStartProgress;

    public int getCustomCount() { return 0; }
    /**
     * Needs the views found in onFinishInflate. A start value below minVal is raised to it, so
     * setup(10, 20, 4, ...) starts at 10 with progress 0; a value above maxVal is not lowered
     * here.
     */
    public void setup(int minVal, int maxVal, int val, int format, SliderListener l) {
        minValue = minVal;
        maxValue = maxVal;
        pendingValue = val;
        listener = l;
        if (pendingValue < minValue) { pendingValue = minValue; }
        value = pendingValue;
        this.valueFormatRes = format;
        if (format == 0) {
            this.findViewById(R.id.tv_value).setVisibility(View.GONE);
        }
        touchStartProgress = value - minValue;
        seekBar.setOnSeekBarChangeListener(this);
        // Progress runs from 0 to maxValue-minValue, so range 10..20 gives max 10, and arrow keys
        // move it 2 at a time.
        seekBar.setMax(maxValue - minValue);
        seekBar.setKeyProgressIncrement(2);
        seekBar.setProgress(touchStartProgress);
        updateValueText(value);
    }
    /**
     * Only the minus and plus buttons change image; any other view is left as it is.
     */
    public final void setButtonPressed(ImageView button, boolean pressed) {
        int pressedResId = 0, unpressedResId = 0;
        if (button == minusButton) {
            if (pressed) { pressedResId = R.drawable.coordxminus32_pressed; }
            else { unpressedResId = R.drawable.coordxminus32; }
        } else if (button == plusButton) {
            if (pressed) { pressedResId = R.drawable.coordxplus32_pressed; }
            else { unpressedResId = R.drawable.coordxplus32; }
        } else {
            return;
        }
        button.setImageResource(pressed ? pressedResId : unpressedResId);
    }
    // テキストをセットして表示する（0なら非表示）
    public final void setTextOrHide(int viewId, int textRes) {
        TextView view = (TextView) findViewById(viewId);
        if (view == null) { return; }
        if (textRes == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(textRes);
            view.setVisibility(View.VISIBLE);
        }
    }
    public boolean setValue(int newValue) {
        // Out-of-range or unchanged values are refused with false, and an accepted value updates
        // the views without telling the listener.
        if ((minValue <= newValue) && (newValue <= maxValue) && (newValue != value)) {
            value = newValue;
            seekBar.setProgress(newValue - minValue);
            updateValueText(value);
            return true;
        }
        return false;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        boolean isMinus = (v == minusButton);
        ImageView selected = (ImageView) v;
        // event properties
        int action = event.getActionMasked();
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        // steps
        int steps = ((Math.abs(touchOrigin.x - rawX) + Math.abs(touchOrigin.y - rawY)) / dragStepPx) - 1;
        // event
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                moved = false;
                touchStartProgress = seekBar.getProgress();
                touchOrigin.set(rawX, rawY);
                setButtonPressed(selected, true);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // 動かさずに離した場合は1ステップ進める
                if ((!moved) && (steps < 1)) {
                    steps = 1;
                }
                moved = false;
                setButtonPressed(selected, false);
            }
            // fall through
            case MotionEvent.ACTION_MOVE: {
                // ACTION_UP falls through to here, so a release applies its steps just as a move
                // does before settling below; a count of -1 means the touch is still in the dead
                // zone and changes nothing.
                if (steps >= 0) {
                    moved = true;
                    int v_ = (isMinus ? touchStartProgress - steps : touchStartProgress + steps);
                    // Example with range 10..20 and start progress 3: plus 4 steps gives 7+10 =
                    // 17; minus 5 steps gives -2, clamped to 10; plus 9 steps gives 22, clamped to
                    // 20.
                    if (v_ < 0) { v_ = minValue; }
                    else {
                        v_ += minValue;
                        if (maxValue < v_) { v_ = maxValue; }
                    }
                    if (v_ != value) {
                        value = v_;
                        seekBar.setProgress(value - minValue);
                        updateValueText(value);
                        if (listener != null) { listener.onValueChanged(value); }
                    }
                }
                // Settled fires on every release, even when the value did not change.
                if (action == MotionEvent.ACTION_UP) {
                    if (listener != null) { listener.onValueSettled(value); }
                }
                return true;
            }
        }
        // else (multi-touch, etc)
        return true;
    }
    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        int id = view.getId();
        if (id == R.id.tv_value) {
            // Tapping the value label returns to the setup value, firing changed and settled only
            // when that value differs from the current one.
            if (pendingValue != value) {
                value = pendingValue;
                seekBar.setProgress(pendingValue - minValue);
                if (listener != null) {
                    listener.onValueChanged(value);
                    listener.onValueSettled(value);
                }
            }
            updateValueText(value);
        } else if (id == R.id.tv_close) {
            if (listener != null) { listener.onClose(value); }
        } else if (id == R.id.tv_start) {
            if (listener == null) { return; }
            // Start is ignored while the progress bar is showing.
            boolean in = (progressBar != null) && (progressBar.getVisibility() == View.VISIBLE);
            if (!in) { listener.onStart(value); }
        }
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        this.progressBar = (ProgressBar) this.findViewById(R.id.pb_retrieve);
        this.minusButton = (ImageView) findViewById(R.id.iv_minus);
        this.plusButton = (ImageView) findViewById(R.id.iv_plus);
        this.minusButton.setOnTouchListener(this);
        this.plusButton.setOnTouchListener(this);
        this.valueText = (TextView) findViewById(R.id.tv_value);
        this.valueText.setOnClickListener(this);
        this.findViewById(R.id.tv_close).setOnClickListener(this);
        this.findViewById(R.id.tv_start).setOnClickListener(this);
        this.setOnKeyListener(this);
        this.moved = false;
        this.touchOrigin = new Point(-1, -1);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float d = (metrics != null) ? metrics.density : 2.0f;
        // With density 2 this is 32 px; 2 is also used when no metrics are returned.
        this.dragStepPx = (int) (d * 16);
    }
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) { return false; }
        switch (keyCode) {
            // Centre and Enter are not consumed, so they keep their default handling; other
            // key-downs go to the seek bar, which moves on arrow keys.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return false;
            default:
                return (seekBar == null) ? false : seekBar.onKeyDown(keyCode, event);
        }
    }
    public void applySeekProgress(SeekBar seek) {
        // Converts progress back to a value and reports it only when it differs, so repeated
        // progress callbacks do not repeat onValueChanged.
        int v_ = minValue + seek.getProgress();
        if (v_ != value) {
            value = v_;
            seek.setProgress(value - minValue);
            updateValueText(value);
            if (listener != null) { listener.onValueChanged(v_); }
        }
    }
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Code-driven progress changes only update the label, because setValue and the touch
        // handlers have already set value. During a drag the label follows the thumb, but value
        // waits for onStopTrackingTouch. Other user changes, such as key presses, are applied at
        // once.
        if (!fromUser) {
            updateValueText(minValue + progress);
        } else if (dragging) {
            // dragging
            updateValueText(minValue + progress);
        } else {
            // click
            applySeekProgress(seekBar);
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 掴んだ
        dragging = true;
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 離した
        dragging = false;
        // The drag's final position is applied if it differs, and then settled is sent in either
        // case.
        int v_ = minValue + seekBar.getProgress();
        if (v_ != value) { applySeekProgress(seekBar); }
        if (listener != null) { listener.onValueSettled(value); }
    }
    public void updateValueText(int val) {
        if ((valueText != null) && (valueFormatRes != 0)) {
            // The number is passed as a string, so the format resource must take a string
            // argument.
            valueText.setText(this.getResources().getString(valueFormatRes, String.valueOf(val)));
        }
    }
    public StrSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
