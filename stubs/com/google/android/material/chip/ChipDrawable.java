package com.google.android.material.chip;

import android.graphics.drawable.GradientDrawable;

/** Stand-in for com.google.android.material.chip.ChipDrawable: a rounded shape (its outline is the Drawable's). */
public class ChipDrawable extends GradientDrawable {
}
