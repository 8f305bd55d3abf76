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

    /** chipDrawable, onCheckedChangeListener, onCheckedChangeListenerInternal. */
    public ChipDrawable e_4;
    public CompoundButton.OnCheckedChangeListener i;
    public ChipChangeCallback<Chip> j;

    public Chip(Context context, AttributeSet attrs) { super(context, attrs); }
}
