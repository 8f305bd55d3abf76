/*
 * Forwards a chip's checked-state changes to two listeners stored on the chip. The internal
 * callback runs first and receives the chip itself; the public listener runs second and receives
 * the button that fired.
 */
package app.chip;

import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import app.checkable.ChipChangeCallback;

public final class ChipCheckListener implements CompoundButton.OnCheckedChangeListener
{
    private final Chip chip;

    @Override
    public final void onCheckedChanged(final CompoundButton button,
                                       final boolean isChecked) {
        final ChipChangeCallback<Chip> clickCallback;
        // Both fields are read on each change, so listeners set after construction take effect,
        // and a null listener is skipped.
        if ((clickCallback = chip.onCheckedChangeListenerInternal) != null) {
            clickCallback.onCheckedChanged(chip, isChecked);
        }
        final CompoundButton.OnCheckedChangeListener listener;
        if ((listener = chip.onCheckedChangeListener) != null) {
            listener.onCheckedChanged(button, isChecked);
        }
    }

    public ChipCheckListener(final Chip _chip) { chip = _chip; }
}
