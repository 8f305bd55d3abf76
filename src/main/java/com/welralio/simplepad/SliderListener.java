/*
 * Connects the hue slider to the overlay dialog. A settled value times 12 becomes the pad's hue,
 * for example 15 gives 180. Closing the slider resets a non-zero hue to 0. Both paths save, copy
 * the stored pad back into the dialog's state and refresh its UI.
 */
package com.welralio.simplepad;

public class SliderListener implements StrSliderView.SliderListener {
    public final OverlayDialog parent;
    public final StrSliderView slider;
    public SliderListener(OverlayDialog dialog, StrSliderView s) {
        parent = dialog;
        slider = s;
    }

    @Override
    public void onValueChanged(int value) {
    }

    @Override
    public void onValueSettled(int value) {
        MainActivity a = parent.getMainActivity();
        if(a != null) {
            // hueValue is copied from padState before padState is replaced by currentPad, so it
            // holds the hue just chosen.
            parent.padState.colorHue = value * 12;
            PrefsHelper.PadSettings.savePad(parent.padState, a.getPrefs());

            parent.hueValue = parent.padState.colorHue;
            // padState is reloaded from currentPad after saving.
            parent.padState.copyFrom(PrefsHelper.PadSettings.currentPad);

            parent.updateUi();
        }
    }

    @Override
    public void onStart(int value) {
        // Starting a drag closes any open popup menu.
        MenuPopups.dismiss();
    }

    @Override
    public void onClose(int value) {
        if(PrefsHelper.PadSettings.currentPad.colorHue != 0) {
            // The slider is reset even when no activity is available, but the hue is then neither
            // changed nor saved; updateUi still runs.
            slider.setValue(0);
            MainActivity a = parent.getMainActivity();
            if(a != null) {
                PrefsHelper.PadSettings.currentPad.colorHue = 0;
                PrefsHelper.PadSettings.savePad(null, a.getPrefs());

                parent.hueValue = 0;
                parent.padState.copyFrom(PrefsHelper.PadSettings.currentPad);
            }
            parent.updateUi();
        }
    }
}
