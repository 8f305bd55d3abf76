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
            // Each slider step is 12 units; for example, value 5 gives 60.
            parent.editingPad.topInset = value * 12;
            PrefsHelper.GestureConstants.savePad(parent.editingPad, a.getPrefs());

            parent.padTopInset = parent.editingPad.topInset;
            // editingPad is reloaded from currentPad after saving.
            parent.editingPad.copyFrom(PrefsHelper.GestureConstants.currentPad);

            parent.refreshPad();
        }
    }

    @Override
    public void onStart(int value) {
        MenuHelper.dismiss();
    }

    @Override
    public void onClose(int value) {
        // Closing resets the inset only when it is not already 0. The pad is redrawn even when
        // there is no activity.
        if(PrefsHelper.GestureConstants.currentPad.topInset != 0) {
            slider.setValue(0);
            MainActivity a = parent.getMainActivity();
            if(a != null) {
                PrefsHelper.GestureConstants.currentPad.topInset = 0;
                PrefsHelper.GestureConstants.savePad(null, a.getPrefs());

                parent.padTopInset = 0;
                parent.editingPad.copyFrom(PrefsHelper.GestureConstants.currentPad);
            }
            parent.refreshPad();
        }
    }
}
