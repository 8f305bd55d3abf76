/*
 * Supplies a chip's view outline from its ChipDrawable, so the outline follows the drawable's
 * shape.
 */
package app.chip;

import android.annotation.TargetApi;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipDrawable;

public class ChipOutlineProvider extends ViewOutlineProvider
{
    private final Chip chip;

    @TargetApi(21)
    @Override
    public void getOutline(final View view, final Outline outline)
    {
        final ChipDrawable chipDrawable = chip.chipDrawable;
        if (chipDrawable != null) {
            chipDrawable.getOutline(outline);
        } else {
            // With no drawable yet, an alpha of 0 keeps the outline from casting a visible shadow.
            outline.setAlpha(0.0f);
        }
    }

    public ChipOutlineProvider(final Chip _chip) { chip = _chip; }
}
