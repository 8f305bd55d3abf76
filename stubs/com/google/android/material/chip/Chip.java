package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.checkable.ChipChangeCallback;

/**
 * Stand-in for com.google.android.material.chip.Chip: a checkable view with its drawable and its
 * two check listeners (read by app.chip, which nothing else uses).
 */
public class Chip extends CheckBox {

    /**
     * Never set here, whereas the library's Chip builds its drawable from its attributes.
     */
    public ChipDrawable chipDrawable;
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    public ChipChangeCallback<Chip> onCheckedChangeListenerInternal;

    public Chip(Context context, AttributeSet attrs) { super(context, attrs); }
}
