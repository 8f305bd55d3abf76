/*
 * Runs a floating touch pad as an overlay window. Touches on its own views become cursor moves,
 * taps, swipes, pinches, window moves and resizes, which are passed to a PadListener that the code
 * always casts to AccService.AccServiceBridge. onTouch drives the work: ACTION_DOWN records
 * touchOrigin and picks gestureType from the touched button or from touchMode, ACTION_MOVE routes
 * to updateFlickSelection, updatePinchGesture, updateCloseMode or moveWindow, and ACTION_UP
 * commits the result and calls cancelTouch to reset the shared touch fields. refreshViews repaints
 * the three corner buttons and at most one of the menu, number or record pads from fields such as
 * touchMode, closeMode and gestureState, so most state changes end with it. context, windowManager
 * and layoutParams must be set (isReady) before the window can be added, moved or resized.
 */
package com.welralio.simplepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import actions.ActionHelper;
import color.ColorFilterUtil;
import com.welralio.simplepad.PrefsHelper.PadSettings;
import app.ui.AccessibilityUtils;
import app.ui.LongClickListener;
import app.ui.StoredItem;
import touch.TouchUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayGlassPad extends RelativeLayout implements View.OnTouchListener, OverlayMenu.PadCallback {
    /**
     * Action ids shown in the popup list when no flick items are set. countFlickItems returns its
     * length, 9, in that case, and updateFlickSelection uses FLICK_SLOTS[slot] as the chosen
     * action.
     */
    public static final int[] FLICK_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Repeat counts used recently, newest first, at most 8. saveRepeatHistory keeps it and writes
     * it to "padrepeathistory", and it reads the list without a null check, so the list must be
     * assigned before any repeat above 1 is stored.
     */
    public ArrayList<Integer> repeatHistory;
    /**
     * closeMode as it was when the third button went down. updateCloseMode flips relative to this
     * value rather than the live one, so dragging back inside the threshold restores the mode from
     * the down.
     */
    public int closeModeAtDown;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    /**
     * Area code from TouchUtil.getTouchArea in move and swipe modes. In pinch mode it holds the
     * whole gestureState captured on ACTION_DOWN instead.
     */
    public int touchArea;
    /**
     * Reused target Rect for a resize in moveWindow, so no Rect is allocated on each move event.
     */
    public Rect dragRect;
    public float density = 2.0F;
    /**
     * Rotation values 1 and 3 swap width and height in updateWindowSize, resizeTo and
     * updateMinimizedPosition.
     */
    public int rotationIndex = -1;
    /**
     * Smallest width and height in px that a resize drag in moveWindow can produce.
     */
    public int minPadSize = 180;
    public boolean minimized = false;
    /**
     * setMenuPad, setNumPad and the record branch of onMenuAction each clear the other two flags,
     * and refreshViews tests record, then number, then menu.
     */
    public boolean menuPadShown = false;
    public boolean numPadShown = false;
    public boolean recordPadShown = false;
    public boolean trashMode = false;
    /**
     * Side of the square window while minimized, in dp. It is multiplied by density, so 42 at
     * density 2.0 gives 84 px.
     */
    public int minimizedSizeDp = 42;
    /**
     * Window position the full pad returns to. savePadPos stores this point instead of
     * layoutParams while minimized, so the box position never replaces it.
     */
    public Point normalPosition = null;
    /**
     * Set by updateMinimizedPosition. loadPadPos resets it to (-1, -1).
     */
    public Point minimizedPosition = null;
    public int itemSizeDp = 24;
    public SharedPreferences prefs = null;
    public PadListener listener = null;
    /**
     * 0 turns the popup list off. 2 to 5 ask resolveFlick for left, right, above or below, and any
     * other value lets the free space decide.
     */
    public int oshinagakiMode = 1;
    /**
     * setOshinagaki raises it to at least 160. resolveFlick passes 255 minus this value to
     * setTransparency.
     */
    public int overlayAlpha = 192;
    public int itemBackground = R.drawable.ol_glass;
    public int horizontalPadding = 0;
    public OverlayOshinagaki oshinagakiView = null;
    public Handler handler = null;
    /**
     * Hash of the list the popup should show. 0 marks it stale: resolveFlick then recomputes it
     * and rebuilds the entries when it differs from the hash stored in the view.
     */
    public int contentsHash = 0;
    public ImageView backgroundView = null;
    public ImageView minimizeView = null;
    public PadButtonLayout padViews = null;
    /**
     * Style value handed to PadConfig.getKeepPosIcon for the icons of touch mode 1.
     */
    public int keepPosIconStyle = 0;
    public OverlayMenu menuLayouts = null;
    /**
     * Six flags filled by updateSlotAvailability, true where the history holds a recording.
     */
    public boolean[] slotAvailable = null;
    /**
     * Reused by containsPoint for getLocationOnScreen.
     */
    public int[] screenLocation = null;
    public int edgeWidth = 64;
    public int edgeMask = 15;
    /**
     * When false, the edge-lock tests on ACTION_DOWN use rotation 0 instead of rotationIndex.
     */
    public boolean rotateButtons = true;
    /**
     * Distance |dx| + |dy| in px that a move must exceed before it counts as a drag. setOshinagaki
     * sets it to 36 dp, for example 72 px at density 2.0.
     */
    public int dragThreshold = 84;
    /**
     * Distance in px the finger travels per popup item step in resolveSlot and
     * updateFlickSelection, from itemSizeDp times density.
     */
    public int itemSizePx = 48;
    /**
     * 1 or -1 once fixed for a gesture, 0 while not chosen. A drag that starts mostly vertical
     * walks the list forward, and a mostly horizontal one walks it backward. cancelTouch and
     * setOshinagaki clear it.
     */
    public int slideDirection = 0;
    /**
     * 0, or one of 1, 2, 4 and 8 (left, up, right, down, as resolveFlick names them) when the
     * flick list is filtered by drag direction.
     */
    public int flickDirection = 0;
    public int lastSlot = -1;
    /**
     * 1 after setOshinagaki gets a non-empty item list, otherwise 0. hasFlickItems accepts only 1.
     */
    public int flickSource = 0;
    public ArrayList<StoredItem> flickItems = null;
    /**
     * OR of getSubtype() over all flick items. A drag direction whose bit is absent here never
     * filters the list.
     */
    public int flickDirectionFlags = 0;
    /**
     * Holds the first flick item, then the items whose subtype contains every bit of
     * flickDirection.
     */
    public ArrayList<StoredItem> filteredFlickItems = null;
    /**
     * Time window in ms from PadSettings.adjFupMs. Without a listener it is 0, which turns
     * getTapCount and getActivePoint off.
     */
    public int tapInterval = 0;
    /**
     * Distance in px from PadSettings.adjFupDp times density. If the last sample moved this far
     * from the anchor on either axis, the anchor is dropped.
     */
    public int tapSlop = 48;
    /**
     * lastTouchPoint is the previous sample, touchDelta the stride from the sample before it, and
     * touchStep the change between the last two strides. All are reset on ACTION_DOWN.
     */
    public Point lastTouchPoint = new Point();
    public Point touchDelta = new Point();
    public Point touchStep = new Point();
    /**
     * anchorPoint and anchorTime hold the sample where the value measured in ACTION_MOVE last
     * turned from falling to rising. speedCount counts the samples since then.
     */
    public Point anchorPoint = new Point();
    public long lastTouchTime = 0L;
    public long anchorTime = 0L;
    public double lastSpeed = 0.0;
    public boolean speedFalling = false;
    public int speedCount = 1;
    public Context context;
    public boolean attached;
    /**
     * Slot picked by updateSlotAvailability. getSelectedSlot returns it unless selectionState is
     * 0.
     */
    public int defaultSlot;
    /**
     * Below 0, no slot is usable. Otherwise it is the highest slot index isSlotAvailable accepts,
     * and 0 makes getSelectedSlot return 0.
     */
    public int selectionState;
    /**
     * Pad size in unrotated orientation. updateWindowSize swaps the two for rotation 1 or 3.
     */
    public int nativeHeight;
    public int nativeWidth;
    /**
     * Base alpha from setIcons. applyAlpha halves it for the background while minimized and uses
     * two thirds of it for the button drawables.
     */
    public int windowAlpha;
    /**
     * Last level turned into tintFilter, so setTint rebuilds the filter only when the level
     * changes.
     */
    public int tintLevel;
    public ColorFilter tintFilter;
    /**
     * The point (-1, -1) marks "no point". touchOrigin and lastDragPos equal it between gestures,
     * and the equals tests in onTouch and moveWindow rely on that.
     */
    public Point unsetPoint;
    /**
     * Raw screen point of ACTION_DOWN. Every drag distance and offset is measured from it.
     */
    public Point touchOrigin;
    /**
     * Raw point of the last move that was applied, so cursor, pinch and window moves send only the
     * step since then.
     */
    public Point lastDragPos;
    /**
     * Always 0 or 1, because saveTouchState copies touchMode here only for those two values. The
     * menu mode button toggles away from it and back.
     */
    public int defaultMode;
    /**
     * 0 and 1 move the cursor, 2 moves or resizes the window, 3 swipes and 4 pinches, as the
     * branches in onTouch show. isNormalTouchMode covers 0, 1 and 3.
     */
    public int touchMode;
    /**
     * Window bounds captured on ACTION_DOWN in mode 2. isResized compares the live bounds to it,
     * resizeTo restores it on undo, and setTouchMode clears it.
     */
    public Rect resizeRect;
    /**
     * Action id chosen by the current flick drag, committed on ACTION_UP. Negative ids are history
     * entries, and resolveTouchAction maps 4 to 7 to touch modes.
     */
    public int pendingAction;
    /**
     * 0 or 1. On a tap of the third button, 0 minimizes the pad and 1 calls performAction(0). It
     * is saved as "padclosemode".
     */
    public int closeMode;
    /**
     * Bit fields: the low byte holds the pinch preset 1 to 6, bits 16 to 19 an angle step 0 to 7,
     * and bit 24 the pinch-in flag. It is saved whole as "padpinchmode".
     */
    public int gestureState;
    /**
     * Set on ACTION_DOWN: 2 for the first button, 3 for the second when canUndo holds, 4 for the
     * third, and 1 for everything else.
     */
    public int gestureType;
    /**
     * When set, ACTION_MOVE pins that axis to touchOrigin, so the cursor moves along one line
     * only.
     */
    public boolean lockY;
    public boolean lockX;
    /**
     * Keeps updateRecentApps to one call per gesture. cancelTouch clears it.
     */
    public boolean recentsLoaded;
    /**
     * Set on ACTION_DOWN for body gestures that have a listener, or once a move passes
     * dragThreshold. On ACTION_UP, false means the touch was a tap.
     */
    public boolean dragStarted;

    public OverlayGlassPad(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        attached = false;
        minimized = false;
        defaultSlot = 0;
        selectionState = 0;
        nativeHeight = 256;
        nativeWidth = 256;
        windowAlpha = 255;
        tintLevel = 0;
        tintFilter = null;
        unsetPoint = new Point(-1, -1);
        // Both points are copies of unsetPoint rather than the same object, so set() on one never
        // changes the sentinel.
        touchOrigin = new Point(unsetPoint);
        lastDragPos = new Point(unsetPoint);
        defaultMode = 1;
        touchMode = 1;
        resizeRect = null;
        pendingAction = 0;
        closeMode = 0;
        gestureState = 1;
        gestureType = 0;
        lockY = false;
        lockX = false;
        recentsLoaded = false;
        dragStarted = false;
    }

    /**
     * Picks the pinch icon from the preset in the low byte of gestureState and from the pinch-in
     * bit. Presets 2 and 5 share one icon pair, and any other preset, including 0, gets the
     * generic pair.
     */
    public final int getPinchIcon() {
        int state = this.gestureState;
        boolean pinchIn = isPinchIn(state);
        int icon;
        switch (state & 0xff) {
            case 1:
                icon = pinchIn ? R.drawable.pinch_in72dp1616 : R.drawable.pinch_out72dp1616;
                break;
            case 2:
            case 5:
                icon = pinchIn ? R.drawable.pinch_in192dp6464 : R.drawable.pinch_out192dp6464;
                break;
            case 3:
                icon = pinchIn ? R.drawable.pinch_in128dp3232 : R.drawable.pinch_out128dp3232;
                break;
            case 4:
                icon = pinchIn ? R.drawable.pinch_in128dp4848 : R.drawable.pinch_out128dp4848;
                break;
            case 6:
                icon = pinchIn ? R.drawable.pinch_in192dp8080 : R.drawable.pinch_out192dp8080;
                break;
            default:
                icon = pinchIn ? R.drawable.icol_pinchin : R.drawable.icol_pinchout;
                break;
        }
        return icon;
    }

    /**
     * True when the second button has something to act on: always in pinch mode, in move mode only
     * once the window bounds differ from resizeRect, and in modes 0, 1 and 3 when the repeat count
     * is above 1. onTouch gives the second button gestureType 3 only when this holds.
     */
    public final boolean canUndo() {
        int mode = touchMode;
        return mode == 4 || mode == 2 && isResized(resizeRect) || isNormalTouchMode() && padViews.state.repeat > 1;
    }

    /**
     * Redraws the pad from its state fields. It first shows the single overlay pad that is active,
     * then sets the icons of the three corner buttons and the two count labels. While minimized it
     * hides all three pads, shows minimizeView and returns before the button updates.
     */
    public final void refreshViews() {
        if (minimized) {
            padViews.updateVisibility(null, null, null);
            menuLayouts.hideMenuPad();
            menuLayouts.hideNumPad();
            menuLayouts.hideRecordPad();
            minimizeView.setVisibility(View.VISIBLE);
            padViews.setRotationIcon(minimizeView, null, false);
            invalidate();
            return;
        }

        if (recordPadShown) {
            minimizeView.setVisibility(View.GONE);
            menuLayouts.hideNumPad();
            menuLayouts.hideMenuPad();

            // the record pad is re-inflated once after its layout was marked dirty
            OverlayMenu menu = menuLayouts;
            if (menu.recordPadDirty) {
                menu.recordPadDirty = false;
                if (menu.recordLayoutRes != 0) {
                    LinearLayout pad = menu.recordPad;
                    Context padContext = pad != null ? pad.getContext() : null;
                    LinearLayout current = menu.recordPad;
                    ViewGroup parent = current != null ? (ViewGroup) current.getParent() : null;
                    if (padContext != null && parent != null) {
                        // The new pad is inflated into the same parent with attachToRoot false, so
                        // it is added back by hand below. bindRecordPad rewires its clicks, and
                        // each background gets menu.alpha again because the fresh views lose what
                        // applyAlpha set. mutate keeps that alpha from reaching other users of the
                        // same drawable state.
                        parent.removeView(menu.recordPad);
                        menu.recordPad = (LinearLayout) LayoutInflater.from(padContext)
                                .inflate(menu.recordLayoutRes, parent, false);
                        menu.bindRecordPad();
                        for (int index = 0; index < OverlayMenu.RECORD_IDS.length; index++) {
                            menu.recordPad.findViewById(OverlayMenu.RECORD_IDS[index]).getBackground().mutate()
                                    .setAlpha(menu.alpha);
                        }
                        parent.addView(menu.recordPad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
            // Rotates or places the record pad with the menu button margin before it becomes
            // visible.
            padViews.layoutView(menuLayouts.recordPad, menuLayouts.buttonMargin);

            OverlayMenu recordMenu = menuLayouts;
            boolean trash = this.trashMode;
            boolean[] available = slotAvailable;
            // In trash mode only slots that hold a recording show a numbered trash icon, and empty
            // slots show no image. The delete button becomes a back arrow that leaves trash mode.
            if (trash) {
                for (int index = 0; index <= 5; index++) {
                    ImageView view = (ImageView) recordMenu.recordPad.findViewById(OverlayMenu.RECORD_IDS[index]);
                    if (view != null) {
                        if (available != null && available[index]) {
                            view.setImageResource(index != 0
                                    ? index != 1
                                    ? index != 2
                                    ? index != 3
                                    ? index != 4 ? index != 5 ? 0 : R.drawable.icol_replay_6_trash
                                    : R.drawable.icol_replay_5_trash
                                    : R.drawable.icol_replay_4_trash
                                    : R.drawable.icol_replay_3_trash
                                    : R.drawable.icol_replay_2_trash
                                    : R.drawable.icol_replay_1_trash);
                        } else {
                            view.setImageDrawable(null);
                        }
                    }
                }
                ImageView view = (ImageView) recordMenu.recordPad.findViewById(R.id.iv_recplaydel);
                if (view != null) {
                    view.setImageResource(R.drawable.icol_leftback);
                }
            } else {
                // Counts the stored recordings. The delete button is shown only when at least one
                // exists, and INVISIBLE keeps its space in the row.
                int stored = 0;
                if (available != null) {
                    for (int index = 0; index < available.length; index++) {
                        if (available[index]) {
                            stored++;
                        }
                    }
                }
                for (int index = 0; index <= 5; index++) {
                    ImageView view = (ImageView) recordMenu.recordPad.findViewById(OverlayMenu.RECORD_IDS[index]);
                    if (view != null) {
                        // Each of slots 0 to 5 shows a numbered replay icon when it holds a
                        // recording and a numbered record icon when it does not.
                        boolean hasRecord = available != null && available[index];
                        view.setImageResource(index != 0
                                ? index != 1
                                ? index != 2
                                ? index != 3
                                ? index != 4
                                ? index != 5 ? 0
                                : hasRecord ? R.drawable.icol_replay_6 : R.drawable.icol_record_6
                                : hasRecord ? R.drawable.icol_replay_5 : R.drawable.icol_record_5
                                : hasRecord ? R.drawable.icol_replay_4 : R.drawable.icol_record_4
                                : hasRecord ? R.drawable.icol_replay_3 : R.drawable.icol_record_3
                                : hasRecord ? R.drawable.icol_replay_2 : R.drawable.icol_record_2
                                : hasRecord ? R.drawable.icol_replay_1 : R.drawable.icol_record_1);
                    }
                }
                ImageView view = (ImageView) recordMenu.recordPad.findViewById(R.id.iv_recplaydel);
                if (view != null) {
                    view.setImageResource(R.drawable.icol_delete);
                    view.setVisibility(stored > 0 ? View.VISIBLE : View.INVISIBLE);
                }
            }
            recordMenu.recordPad.setVisibility(View.VISIBLE);
        } else if (numPadShown) {
            minimizeView.setVisibility(View.GONE);
            menuLayouts.hideRecordPad();
            menuLayouts.hideMenuPad();

            OverlayMenu menu = menuLayouts;
            if (menu.numPadDirty) {
                menu.numPadDirty = false;
                if (menu.numpadLayoutRes != 0) {
                    LinearLayout pad = menu.numPad;
                    Context padContext = pad != null ? pad.getContext() : null;
                    LinearLayout current = menu.numPad;
                    ViewGroup group = current != null ? (ViewGroup) current.getParent() : null;
                    if (padContext != null && group != null) {
                        // Same re-inflation as the record pad, with bindNumPad and the number
                        // pad's button ids.
                        group.removeView(menu.numPad);
                        menu.numPad = (LinearLayout) LayoutInflater.from(padContext)
                                .inflate(menu.numpadLayoutRes, group, false);
                        menu.bindNumPad();
                        for (int index = 0; index < OverlayMenu.NUMPAD_IDS.length; index++) {
                            menu.numPad.findViewById(OverlayMenu.NUMPAD_IDS[index]).getBackground().mutate()
                                    .setAlpha(menu.alpha);
                        }
                        group.addView(menu.numPad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
            padViews.layoutView(menuLayouts.numPad, menuLayouts.buttonMargin);

            OverlayMenu numMenu = menuLayouts;
            // Digits are turned off once the count reaches 10, because each digit multiplies it by
            // 10. Example: 9 then 9 gives 99, and the keys are then off, so typed counts stay at
            // two digits. Only the first ten ids in NUMPAD_IDS are changed.
            boolean digitsEnabled = padViews.state.repeat < 10;
            for (int index = 0; index <= 9; index++) {
                numMenu.numPad.findViewById(OverlayMenu.NUMPAD_IDS[index]).setEnabled(digitsEnabled);
            }
            numMenu.numPad.setVisibility(View.VISIBLE);
        } else if (menuPadShown) {
            minimizeView.setVisibility(View.GONE);
            menuLayouts.hideRecordPad();
            menuLayouts.hideNumPad();
            padViews.layoutView(menuLayouts.menuPad, menuLayouts.buttonMargin);

            // The mode button shows the mode a tap would select, computed as in case 0 of
            // onMenuAction. Example: touchMode 1 with defaultMode 1 gives 2, which is capped to 0.
            // touchMode 3 with defaultMode 1 gives 1.
            int actionMode = touchMode;
            int nextMode = defaultMode;
            if (actionMode == nextMode)
                nextMode = actionMode + 1;
            if (nextMode > 1)
                nextMode = 0;

            int selection = getSelectedSlot();

            // isMacroActive(true) shows the finish icon. isMacroActive(false) alone shows the play
            // icon as if no slot were usable. Otherwise the icon depends on whether the selected
            // slot holds a recording.
            boolean recording = listener != null && ((AccService.AccServiceBridge) listener).isMacroActive(false);
            int repeatTemplate;
            if (listener != null && ((AccService.AccServiceBridge) listener).isMacroActive(true))
                repeatTemplate = R.mipmap.icol_recordfinish;
            else if (listener != null && recording)
                repeatTemplate = getFlickIcon(selectionState, selection, false, closeMode == 0);
            else
                repeatTemplate = getFlickIcon(selectionState, selection, isSlotAvailable(selection), closeMode == 0);

            // The centre button shows a cancel icon while recording, the move icon when no slot is
            // usable, and a playback or recording line icon otherwise.
            int moveTemplate;
            if (recording)
                moveTemplate = R.drawable.icol_recordcancel;
            else if (selectionState < 0)
                moveTemplate = R.drawable.icol_move;
            else if (selectionState >= 1)
                moveTemplate = R.mipmap.icol_recplayline;
            else
                moveTemplate = R.mipmap.icol_recordline;

            OverlayMenu menu = menuLayouts;
            int modeTemplate = getGestureIcon(nextMode, keepPosIconStyle);
            // The fixed icons are set once after menuIconsDirty is raised, with buttonOrder
            // telling which function sits in each of the nine cells. Order values without a case
            // get no icon here.
            if (menu.menuIconsDirty) {
                if (menu.buttonOrder == null) {
                    menu.buttonOrder = OverlayMenu.identityOrder;
                }
                for (int index = 0; index < 9; index++) {
                    int icon;
                    switch (menu.buttonOrder[index]) {
                        case 1:
                            icon = R.drawable.icol_repeat;
                            break;
                        case 3:
                            icon = R.drawable.icol_swipe;
                            break;
                        case 4:
                            icon = R.drawable.icol_pinch;
                            break;
                        case 5:
                            icon = R.drawable.icol_move;
                            break;
                        case 6:
                            icon = R.drawable.icol_backkey;
                            break;
                        case 7:
                            icon = R.drawable.icol_homekey;
                            break;
                        case 8:
                            icon = R.drawable.icol_recentapps;
                            break;
                        default:
                            icon = 0;
                            break;
                    }
                    if (icon != 0) {
                        LinearLayout pad = menu.menuPad;
                        ImageView view;
                        if (pad != null && index >= 0 && index < OverlayMenu.MENU_ICON_IDS.length) {
                            view = (ImageView) pad.findViewById(OverlayMenu.MENU_ICON_IDS[index]);
                        } else {
                            view = null;
                        }
                        if (view != null) {
                            view.setImageResource(icon);
                        }
                    }
                }
                menu.menuIconsDirty = false;
            }
            // The three changing buttons are looked up by id on every refresh. An id of 0 means
            // the button is absent.
            int repeatId = menu.secondaryButtonId;
            ImageView repeatView = repeatId == 0 ? null : (ImageView) menu.menuPad.findViewById(repeatId);
            if (repeatView != null) {
                repeatView.setImageResource(repeatTemplate);
            }
            int recordId = menu.centerButtonId;
            ImageView recordView = recordId == 0 ? null : (ImageView) menu.menuPad.findViewById(recordId);
            if (recordView != null) {
                recordView.setImageResource(moveTemplate);
            }
            int modeId = menu.primaryButtonId;
            ImageView modeView = modeId == 0 ? null : (ImageView) menu.menuPad.findViewById(modeId);
            if (modeView != null) {
                modeView.setImageResource(modeTemplate);
            }
            menuLayouts.menuPad.setVisibility(View.VISIBLE);
        } else {
            // No overlay pad is active, so all three are hidden and only the corner buttons show.
            menuLayouts.hideMenuPad();
            menuLayouts.hideNumPad();
            menuLayouts.hideRecordPad();
            minimizeView.setVisibility(View.GONE);
        }

        int actionRes1;
        int menuCount;
        // While the first button is dragged, its icon previews what a release would do. A mode
        // icon appears if pendingAction selects a mode, otherwise the action's own icon. A
        // negative id shows the history icon with its number on the label, for example -3 shows
        // "3", and any other id without an icon shows cancel.
        if (gestureType == 2 && dragStarted) {
            int mode = resolveTouchAction(pendingAction, touchMode, defaultMode);
            if (mode >= 0 && mode <= 4) {
                actionRes1 = getGestureIcon(mode, keepPosIconStyle);
                menuCount = 0;
            } else {
                actionRes1 = ActionHelper.getIconRes(pendingAction);
                if (actionRes1 == 0) {
                    int action = pendingAction;
                    if (action < 0) {
                        actionRes1 = R.drawable.icol_history;
                        menuCount = -action;
                    } else {
                        actionRes1 = R.drawable.icol_cancel;
                        menuCount = 0;
                    }
                } else {
                    menuCount = 0;
                }
            }
        } else {
            // When the first button is not being dragged, it shows the menu icon.
            actionRes1 = R.drawable.icol_menu;
            menuCount = 0;
        }

        int actionRes2;
        // The second button shows the undo icon while a moved or resized window can be restored.
        // Otherwise it shows the current mode's icon, with the _rec variants while a macro
        // records.
        if (touchMode == 2 && canUndo())
            actionRes2 = R.drawable.icol_moveundo;
        else {
            boolean recording = listener != null && ((AccService.AccServiceBridge) listener).isMacroActive(false);
            switch (touchMode) {
                case 1:
                    actionRes2 = PadConfig.getKeepPosIcon(keepPosIconStyle, recording);
                    break;
                case 2:
                    actionRes2 = R.drawable.icol_move;
                    break;
                case 3:
                    actionRes2 = (recording) ? R.drawable.icol_swipe_rec : R.drawable.icol_swipe;
                    break;
                case 4:
                    boolean pinchIn = isPinchIn(gestureState);
                    if (pinchIn)
                        actionRes2 = (recording) ? R.drawable.icol_pinchin_rec : R.drawable.icol_pinchin;
                    else
                        actionRes2 = (recording) ? R.drawable.icol_pinchout_rec : R.drawable.icol_pinchout;
                    break;
                default:
                    actionRes2 = (recording) ? R.drawable.icol_resetpos_rec : R.drawable.icol_resetpos;
            }
        }

        // The third button gets an explicit icon only when closeMode is not 0. For closeMode 0 its
        // icon comes from setRotationIcon further down.
        int actionRes3 = closeMode == 0 ? 0 : R.drawable.icol_close2;

        PadButtonLayout buttons = padViews;
        // The label text is rewritten only when the count changes. buttons.menuCount remembers the
        // last value shown.
        if (menuCount != buttons.menuCount) {
            TextView view = buttons.getLabelView(buttons.menuSlot);
            view.setText(menuCount == 0 ? "" : String.valueOf(menuCount));
            view.setVisibility(View.VISIBLE);
            buttons.menuCount = menuCount;
        }

        // The count shows whenever the number pad is open, and in modes 0, 1 and 3 only when it is
        // above 1. Example: repeat 1 shows "1" on the number pad but stays blank once the pad
        // closes. A count of 0 is always blank.
        boolean numPad = numPadShown;
        boolean normalMode = isNormalTouchMode();
        int repeat;
        if (numPad || normalMode) {
            repeat = buttons.state.repeat;
            if (!numPad && repeat == 1) {
                repeat = 0;
            }
        } else {
            repeat = 0;
        }
        TextView infoView = buttons.getLabelView(buttons.infoSlot);
        infoView.setText(repeat == 0 ? "" : String.valueOf(repeat));
        infoView.setVisibility(View.VISIBLE);

        // The second button gets the plain button background only when it can undo, and the info
        // background otherwise.
        boolean undoable = canUndo();
        ImageView firstButton = buttons.getFirstButton();
        ImageView secondButton = buttons.getSecondButton();
        ImageView thirdButton = buttons.getThirdButton();
        boolean firstEnabled = actionRes1 != 0;
        buttons.firstEnabled = firstEnabled;
        buttons.secondEnabled = actionRes2 != 0;
        buttons.expanded = true;
        // applyButton sets each icon together with its background and enabled flag, and
        // updateVisibility then shows or hides the three buttons together.
        PadButtonLayout.applyButton(firstButton, actionRes1, buttons.buttonDrawable, firstEnabled);
        PadButtonLayout.applyButton(secondButton, actionRes2, undoable ? buttons.buttonDrawable : buttons.infoDrawable,
                buttons.secondEnabled);
        PadButtonLayout.applyButton(thirdButton, actionRes3, buttons.buttonDrawable, true);
        buttons.updateVisibility(firstButton, secondButton, thirdButton);

        if (closeMode == 0)
            padViews.setRotationIcon(padViews.getThirdButton(), padViews.buttonDrawable, true);

        findViewById(R.id.iv_background).invalidate();
    }

    /**
     * Writes the unrotated size both as the shared default and under the slot's own keys, for
     * example "padwidth2" and "padheight2" for slot 2. commit writes synchronously, unlike the
     * apply calls elsewhere. A null prefs or a negative slot writes nothing.
     */
    public final void savePadSize(int slot) {
        SharedPreferences prefs = this.prefs;
        int width = nativeWidth;
        int height = nativeHeight;
        if (prefs != null && slot >= 0) {
            prefs.edit().putInt("padwidth", width).putInt("padheight", height).putInt("padwidth" + slot, width)
                    .putInt("padheight" + slot, height).commit();
        }
    }

    /**
     * Builds and shows the popup list for a flick drag with entry selected highlighted, and
     * returns false without showing when the popup view is missing or the pad is not ready. The
     * steps are: title, a rebuild of the entries only when contentsHash changed, a fill of at most
     * ten item views around selected, then placement beside the pad and a posted show. direction
     * is slideDirection, and a negative value prefers above or below before the sides.
     */
    public final boolean resolveFlick(int source, int selected, int direction) {
        if (oshinagakiView != null && isReady()) {
            if (oshinagakiMode == 0) {
                hideOshinagaki();
                return false;
            }
            Context context = getContext();
            int count = countFlickItems(source);
            int color = context.getColor(R.color.colorTextWhite);
            int maxViews = 10;
            String string;
            // The view holds at most ten rows, so longer lists put their item count in the title.
            if (count > 10) {
                string = context.getString(R.string.oshinagaki_items, Integer.valueOf(count));
            } else {
                string = context.getString(R.string.oshinagaki_dragtoselect);
            }
            // A list filtered by drag direction gets the direction's name in front of the title.
            if (hasFlickItems(flickSource) && hasFilteredFlick()) {
                int keyName;
                switch (flickDirection) {
                    case 1:
                        keyName = R.string.s_key_left;
                        break;
                    case 2:
                        keyName = R.string.s_key_up;
                        break;
                    case 4:
                        keyName = R.string.s_key_right;
                        break;
                    case 8:
                        keyName = R.string.s_key_down;
                        break;
                    default:
                        keyName = 0;
                        break;
                }
                if (keyName != 0) {
                    string = context.getText(keyName) + " " + string;
                }
            }
            OverlayOshinagaki oshinagaki = oshinagakiView;
            oshinagaki.titleView.setText(string);
            oshinagaki.titleView.setTextColor(color);
            // The mode a mode-toggle entry would switch to. addActionItem uses it to choose that
            // entry's icon and label.
            int mode = resolveTouchAction(4, touchMode, defaultMode);
            // The hash starts at 17 and, for each entry, multiplies by 37 and adds the id, or the
            // label's hashCode for a negative id. Example: ids 5 and 9 give (17 * 37 + 5) * 37 + 9
            // = 23467. Without flick items the hash is mode + 1, so the list rebuilds when the
            // toggle's target mode changes.
            if (contentsHash == 0) {
                int hash;
                if (!hasFlickItems(source)) {
                    hash = mode + 1;
                } else {
                    ArrayList<StoredItem> list = hasFilteredFlick() ? filteredFlickItems : flickItems;
                    hash = 17;
                    for (StoredItem item : list) {
                        int id = item.id;
                        if (id >= 0) {
                            hash = hash * 37 + id;
                            continue;
                        }
                        String key = item.text;
                        hash = hash * 37 + (key != null && key.length() > 0 ? item.text.hashCode()
                                : R.string.flick_noappname);
                    }
                }
                contentsHash = hash;
            }
            // Entries are rebuilt only when the wanted hash differs from the one stored in the
            // view. A view that cannot attach yet gets its overlay window parameters first.
            if (oshinagakiView.getContentsHashCode() != contentsHash) {
                if (!oshinagakiView.canAttach()) {
                    OverlayOshinagaki target = oshinagakiView;
                    // API 26 and later require TYPE_APPLICATION_OVERLAY for overlays instead of
                    // TYPE_SYSTEM_ALERT.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    // The window never takes focus and lets touches outside it pass through to
                    // other windows.
                    target.layoutParams = params;
                    // x and y count from the top-left corner.
                    params.gravity = Gravity.TOP | Gravity.LEFT;
                    params.horizontalMargin = 0.0F;
                    params.verticalMargin = 0.0F;
                    params.windowAnimations = 0;
                    params.x = 0;
                    params.y = 0;
                    // "window" is the value of Context.WINDOW_SERVICE.
                    target.windowManager = (WindowManager) target.context.getSystemService("window");
                    target.mode = 1;
                }
                OverlayOshinagaki target = oshinagakiView;
                // The view's hash is 0 only when setOshinagaki just reset it, so existing views
                // get the item alpha once on the first fill.
                boolean firstFill = target.getContentsHashCode() == 0;
                target.setTransparency(255 - overlayAlpha);
                target.items.clear();
                if (count >= 0) {
                    // Item alpha lies halfway between the view's alpha and fully opaque. Example:
                    // target.alpha 128 gives 255 - 127 / 2 = 192.
                    int alpha = 255 - (255 - target.alpha) / 2;
                    // Extra views are removed from the end, and missing ones are inflated up to
                    // min(count, 10). Example: 14 items keep maxViews at 10, so ten rows show a
                    // moving window over the list.
                    if (count < target.itemViews.size()) {
                        for (int index = target.itemViews.size() - 1; index >= count; index--) {
                            target.removeView(target.itemViews.get(index));
                            target.itemViews.remove(index);
                        }
                        if (firstFill) {
                            target.itemViews.forEach(view -> view.setAlpha(alpha));
                        }
                    } else if (count > target.itemViews.size()) {
                        if (firstFill) {
                            target.itemViews.forEach(view -> view.setAlpha(alpha));
                        }
                        int size = target.itemViews.size();
                        if (count <= 10) {
                            maxViews = count;
                        }
                        for (; size < maxViews; size++) {
                            OshinagakiView view = (OshinagakiView) LayoutInflater.from(target.getContext())
                                    .inflate(R.layout.oshinagakiview, null);
                            if (view != null) {
                                view.setAlpha(alpha);
                                target.itemViews.add(view);
                                target.addView(view);
                            }
                        }
                    } else if (firstFill) {
                        target.itemViews.forEach(view -> view.setAlpha(alpha));
                    }
                }
                OverlayOshinagaki styled = oshinagakiView;
                styled.backgroundRes = itemBackground;
                styled.colorFilter = tintFilter;
                int padding = horizontalPadding;
                styled.setPadding(padding, 0, padding, 0);
                // count was taken from countFlickItems before the rebuild, so it matches whichever
                // list is used here. Filtered entries get no direction icon, the full list does.
                if (hasFlickItems(source)) {
                    if (hasFilteredFlick()) {
                        for (int index = 0; index < count; index++) {
                            addFlickItem(context, filteredFlickItems.get(index), mode, false);
                        }
                    } else {
                        for (int index = 0; index < count; index++) {
                            addFlickItem(context, flickItems.get(index), mode, true);
                        }
                    }
                } else {
                    for (int index = 0; index < count; index++) {
                        addActionItem(context, FLICK_SLOTS[index], mode, 0);
                    }
                }
                oshinagakiView.setContentsHashCode(contentsHash);
            }

            // show a window of item views around the selected entry
            OverlayOshinagaki shown = oshinagakiView;
            int normalColor = context.getColor(R.color.colorTextWhite);
            int selectedColor = context.getColor(R.color.colorTextSelected);
            int last = shown.items.size() - 1;
            int index;
            int viewIndex = 0;
            // With more entries than views, the window starts half a view count before selected
            // and is clamped to both ends. Example: 10 views and 25 entries. Selected 3 gives
            // start 0 and last 9, and selected 22 gives start 17 and last 26, which clamps to last
            // 24 and start 15.
            if (last >= shown.itemViews.size()) {
                index = selected - shown.itemViews.size() / 2;
                if (index < 0) {
                    index = 0;
                }
                last = shown.itemViews.size() + index - 1;
                if (last >= shown.items.size()) {
                    last = shown.items.size() - 1;
                    index = last - shown.itemViews.size() + 1;
                    if (index < 0) {
                        index = 0;
                    }
                }
            } else {
                index = 0;
            }
            for (; index <= last; index++) {
                OverlayOshinagaki.Entry item = shown.items.get(index);
                OshinagakiView view = shown.itemViews.get(viewIndex);
                Drawable icon = item.icon;
                CharSequence title = item.label;
                // A selected value of -1 matches no index, so no row is highlighted.
                int titleColor = index == selected ? selectedColor : normalColor;
                int background = item.itemBackgroundRes;
                int tint = item.tagColor;
                if (icon != null) {
                    view.iconView.setImageDrawable(icon);
                    view.iconView.setImageAlpha(view.itemAlpha);
                } else {
                    // An entry without a drawable uses iconRes. A negative value leaves the view's
                    // previous image, and 0 is set without touching the alpha.
                    int iconRes = item.iconRes;
                    if (iconRes >= 0) {
                        view.iconView.setImageResource(iconRes);
                        if (iconRes > 0) {
                            view.iconView.setImageAlpha(view.itemAlpha);
                        }
                    }
                }
                if (background != 0) {
                    view.setBackgroundResource(background);
                    view.getBackground().mutate().setAlpha(view.itemAlpha);
                }
                view.tagColorView.setBackgroundTintList(ColorStateList.valueOf(tint));
                view.titleView.setText(title);
                view.setTitleColor(titleColor);
                viewIndex++;
            }

            // A side has room when it is at least a third of the screen's short side horizontally
            // or of its long side vertically. Example: a 1080 x 2340 portrait screen needs 360 px
            // left or right and 780 px above or below. If the display size is unknown, nothing is
            // placed.
            int placement = oshinagakiMode;
            Point displaySizeForCurrot = getDisplaySizeForCurrot();
            place: {
                if (displaySizeForCurrot != null) {
                    int x = displaySizeForCurrot.x;
                    int y = displaySizeForCurrot.y;
                    boolean landscape = x > y;
                    int widthThreshold = (landscape ? y : x) / 3;
                    int heightThreshold = (landscape ? x : y) / 3;
                    boolean spaceBelow = y - (getHeight() + layoutParams.y) >= heightThreshold;
                    boolean spaceAbove = layoutParams.y > heightThreshold;
                    int padX = layoutParams.x;
                    boolean spaceLeft = padX > widthThreshold;
                    boolean spaceRight = displaySizeForCurrot.x - (getWidth() + padX) >= widthThreshold;
                    // The preferred side from oshinagakiMode is used only when it has room.
                    // Otherwise the general order below applies.
                    if (placement == 2 && spaceLeft) {
                        showOshinagakiLeft(displaySizeForCurrot);
                        break place;
                    }
                    if (placement == 3 && spaceRight) {
                        showOshinagakiRight(displaySizeForCurrot);
                        break place;
                    }
                    if (placement == 4 && spaceAbove) {
                        showOshinagakiAbove(displaySizeForCurrot);
                        break place;
                    }
                    if (placement == 5 && spaceBelow) {
                        showOshinagakiBelow(displaySizeForCurrot);
                        break place;
                    }
                    // A backward-walking drag tries above, then below, before the sides.
                    if (direction < 0) {
                        if (spaceAbove) {
                            showOshinagakiAbove(displaySizeForCurrot);
                            break place;
                        }
                        if (spaceBelow) {
                            showOshinagakiBelow(displaySizeForCurrot);
                            break place;
                        }
                    }
                    // leftNarrower is true when the pad is closer to the left edge, so the right
                    // side wins when both sides have room. Without side room it falls back to
                    // below, then above, then whichever side is wider.
                    int currentX = layoutParams.x;
                    boolean leftNarrower = currentX < displaySizeForCurrot.x - (getWidth() + currentX);
                    if (spaceLeft && spaceRight && leftNarrower) {
                        showOshinagakiRight(displaySizeForCurrot);
                    } else if (spaceLeft) {
                        showOshinagakiLeft(displaySizeForCurrot);
                    } else if (spaceRight) {
                        showOshinagakiRight(displaySizeForCurrot);
                    } else if (!spaceAbove) {
                        if (spaceBelow) {
                            showOshinagakiBelow(displaySizeForCurrot);
                        } else if (leftNarrower) {
                            showOshinagakiRight(displaySizeForCurrot);
                        } else {
                            showOshinagakiLeft(displaySizeForCurrot);
                        }
                    } else {
                        showOshinagakiAbove(displaySizeForCurrot);
                    }
                }
            }
            // Action 0 shows the popup through the handler, and hideOshinagaki posts action 1.
            oshinagakiView.postAction(handler, 0);
            return true;
        }
        return false;
    }

    /**
     * IllegalArgumentException from removeViewImmediate is ignored, and attached is cleared either
     * way. The popup is hidden even when the pad was not attached.
     */
    public void removeFromWindow() {
        if (this.attached) {
            try {
                this.windowManager.removeViewImmediate(this);
            } catch (IllegalArgumentException ex) {
            }
            this.attached = false;
        }

        hideOshinagaki();
    }

    /**
     * Tests a point against the window's screen bounds widened by margin on every side, after the
     * point goes through AccessibilityUtils.rotatePoint. A detached pad, a negative coordinate, or
     * negative layout sizes such as MATCH_PARENT or WRAP_CONTENT give false.
     */
    public boolean containsPoint(Point point, int margin, int rotation, int displayWidth, int displayHeight) {
        boolean inside = false;
        if (attached && point.x >= 0 && point.y >= 0) {
            if (layoutParams.width >= 0 && layoutParams.height >= 0) {
                if (screenLocation == null)
                    screenLocation = new int[2];
                getLocationOnScreen(screenLocation);
                AccessibilityUtils.rotatePoint(point, rotation, displayWidth, displayHeight, 0);
                inside = screenLocation[0] - margin <= point.x
                        && point.x <= screenLocation[0] + layoutParams.width + margin
                        && screenLocation[1] - margin <= point.y
                        && point.y <= screenLocation[1] + layoutParams.height + margin;
            }
        }
        return inside;
    }

    /**
     * -2 closes the number pad, -1 drops the last digit, and 0 to 9 append a digit. Example:
     * repeat 4 with pos 7 gives 47, and -1 then gives 4.
     */
    public void onNumberInput(int pos) {
        if (pos == -2) {
            numPadShown = false;
        } else {
            int repeat = padViews.state.repeat;
            padViews.setRepeatCount(pos == -1 ? repeat / 10 : repeat * 10 + pos);
        }
        refreshViews();
    }

    /**
     * Handles a tap on a menu pad button. Cases that break end by closing the menu pad and
     * refreshing. Case 1 and the record branch of case 5 return after their own refresh, and case
     * 9 returns with no refresh.
     */
    public void onMenuAction(int action) {
        switch (action) {
            // Toggles between the cursor modes. Example: touchMode 0 with default 0 gives 1, and
            // touchMode 3 with default 1 gives 1. The new mode is saved and reported before the
            // menu closes.
            case 0: {
                int next = defaultMode;
                if (touchMode == next)
                    next = touchMode + 1;
                setTouchMode(next > 1 ? 0 : next);
                saveTouchState(prefs);
                if (listener != null) {
                    ((AccService.AccServiceBridge) listener).onTouchModeChanged(touchMode == 1,
                            touchMode == 1 || touchMode == 4, false);
                }
                break;
            }
            case 1:
                setNumPad(true);
                refreshViews();
                return;
            // With isMacroActive(true) the selected slot plays with repeat 0. With only a
            // non-strict active macro, or no recording in the slot, the pad closes instead.
            // Otherwise it plays at least once, and a count above 1 goes into the history.
            case 2: {
                saveTouchState(prefs);
                boolean close;
                if (listener != null) {
                    AccService.AccServiceBridge service = (AccService.AccServiceBridge) listener;
                    if (service.isMacroActive(true)) {
                        service.playSlot(getSelectedSlot(), 0);
                        close = false;
                    } else if (service.isMacroActive(false) || !isSlotAvailable(getSelectedSlot())) {
                        close = true;
                    } else {
                        int repeat = Math.max(1, padViews.state.repeat);
                        if (service.playSlot(getSelectedSlot(), repeat) && repeat > 1) {
                            saveRepeatHistory(repeat);
                        }
                        close = false;
                    }
                } else {
                    close = true;
                }
                // Closing follows closeMode: 1 minimizes the pad and 0 asks the service for
                // performAction(0).
                if (close) {
                    if (closeMode != 0) {
                        setMinimized(true);
                    } else if (listener != null) {
                        ((AccService.AccServiceBridge) listener).performAction(0);
                    }
                }
                break;
            }
            case 3:
            case 4:
                // Action 4 selects pinch mode and action 3 selects swipe mode.
                setTouchMode(action == 4 ? 4 : 3);
                saveTouchState(prefs);
                if (listener != null) {
                    ((AccService.AccServiceBridge) listener).onTouchModeChanged(touchMode == 1,
                            touchMode == 1 || touchMode == 4, false);
                }
                break;
            case 5: {
                // With a listener and usable slots: an active macro plays the slot with -1,
                // several slots open the record pad, and a single slot plays with 0. Without
                // these, the button switches to move mode 2.
                if (listener != null && selectionState >= 0) {
                    AccService.AccServiceBridge service = (AccService.AccServiceBridge) listener;
                    if (service.isMacroActive(false)) {
                        service.playSlot(getSelectedSlot(), -1);
                        break;
                    }
                    if (selectionState >= 1) {
                        if (!minimized) {
                            recordPadShown = true;
                            trashMode = false;
                            numPadShown = false;
                            menuPadShown = false;
                            applyAlpha();
                        }
                        refreshViews();
                        return;
                    }
                    service.playSlot(getSelectedSlot(), 0);
                    break;
                }
                setTouchMode(2);
                saveTouchState(prefs);
                if (listener != null) {
                    ((AccService.AccServiceBridge) listener).onTouchModeChanged(touchMode == 1, touchMode == 1, false);
                }
                break;
            }
            // Actions 6 to 8 map to service actions 2, 1 and 3. Action 9 also sends 2 but returns
            // before the menu pad closes.
            case 6:
                ((AccService.AccServiceBridge) listener).performAction(2);
                break;
            case 7:
                ((AccService.AccServiceBridge) listener).performAction(1);
                break;
            case 8:
                ((AccService.AccServiceBridge) listener).performAction(3);
                break;
            case 9:
                ((AccService.AccServiceBridge) listener).performAction(2);
                return;
            default:
                break;
        }

        setMenuPad(false);
        refreshViews();
    }

    /**
     * Does nothing until padViews exists. A resource of 0 keeps the current button or info
     * drawable, and a new button drawable gets the button tint filter. applyAlpha then applies
     * shapeAlpha to every part.
     */
    public void setIcons(int shapeAlpha, int backgroundRes, int buttonRes, int infoRes) {
        if (padViews == null)
            return;

        windowAlpha = shapeAlpha;
        if (backgroundView != null)
            backgroundView.setImageResource(backgroundRes);

        Context context = getContext();
        if (buttonRes != 0) {
            (padViews.buttonDrawable = context.getDrawable(buttonRes)).setColorFilter(padViews.tintFilter);
        }
        if (infoRes != 0) {
            padViews.infoDrawable = context.getDrawable(infoRes);
        }

        applyAlpha();
    }

    /**
     * Handles a slot tapped on the record pad. 0 to 5 play or record the slot, or delete it in
     * trash mode, -1 toggles trash mode, -2 closes the pad, and other negative values only
     * refresh. Trash mode ends once the selected slot no longer holds a recording.
     */
    public void onSlotSelected(int slot) {
        if (slot >= 0) {
            if (trashMode) {
                if (listener != null) {
                    ((AccService.AccServiceBridge) listener).playSlot(slot, -2);
                    if (!isSlotAvailable(getSelectedSlot())) {
                        trashMode = false;
                    }
                }
            } else {
                // A slot holding a recording plays at least once, and counts above 1 are stored.
                // An empty slot is passed with repeat 0.
                if (isSlotAvailable(slot)) {
                    int repeat = Math.max(1, padViews.state.repeat);
                    if (((AccService.AccServiceBridge) listener).playSlot(slot, repeat) && repeat > 1) {
                        saveRepeatHistory(repeat);
                    }
                } else {
                    ((AccService.AccServiceBridge) listener).playSlot(slot, 0);
                }
                setMenuPad(false);
            }
        } else if (slot != -2) {
            if (slot == -1) {
                trashMode ^= true;
            }
        } else {
            setMenuPad(false);
        }

        refreshViews();
    }

    /**
     * Creates padViews, its state and menuLayouts on first use, copies client's button config, and
     * applies rotationIndex to both. A null client keeps the earlier config but treats rotation as
     * enabled. The rotationIndex field itself is not changed here.
     */
    public void setPadState(PadButtonLayout.ButtonConfig client, int keepPosIconStyle, int rotationIndex) {
        if (padViews == null)
            padViews = new PadButtonLayout();

        if (padViews.state == null)
            padViews.state = new PadButtonLayout.ButtonConfig();
        if (client != null)
            padViews.state.copyFrom(client);

        padViews.applyRotation(rotationIndex);

        if (menuLayouts == null)
            menuLayouts = new OverlayMenu();
        boolean rotate = client == null || client.rotate;
        // Example: density 2.0 gives a button margin of 4.
        menuLayouts.buttonMargin = (int) (density * 2.0F);
        menuLayouts.rotationEnabled = rotate;
        menuLayouts.applyRotation(rotationIndex);

        rotateButtons = client == null || client.rotate;
        this.keepPosIconStyle = keepPosIconStyle;
    }

    /**
     * colorFilter is a tint level for the background, and buttonTintLevel is one for the buttons.
     * The button filter is only stored here, and setIcons attaches it to the next button drawable
     * it loads.
     */
    public void setTint(int colorFilter, int buttonTintLevel) {
        if (this.tintLevel != colorFilter) {
            this.tintLevel = colorFilter;
            ColorFilter filter = this.tintFilter = ColorFilterUtil.fromLevel((float) colorFilter);
            if (backgroundView != null)
                backgroundView.setColorFilter(filter);
        }
        if (padViews != null && buttonTintLevel != padViews.tintLevel) {
            padViews.tintLevel = buttonTintLevel;
            padViews.tintFilter = ColorFilterUtil.fromLevel((float) buttonTintLevel);
        }
    }

    /**
     * Configures the popup list and the flick items for later drags. Mode 0 removes pending show
     * and hide runnables, runs the hide at once and drops the view. Other modes inflate the view
     * once and zero its hash so the next resolveFlick rebuilds it. density must be set first,
     * since the pixel sizes at the end depend on it.
     */
    public void setOshinagaki(ArrayList<StoredItem> items, int itemSizeDp, int oshinagakiMode, int itemBackground,
            int horizontalPadding, int alpha, Handler handler, LayoutInflater inflater) {
        this.itemSizeDp = itemSizeDp;
        this.oshinagakiMode = oshinagakiMode;
        // Example: alpha 100 stores 160, while setTransparency below gets 255 - 100.
        overlayAlpha = Math.max(alpha, 160);
        this.itemBackground = itemBackground;
        this.horizontalPadding = horizontalPadding;
        if (oshinagakiMode != 0) {
            if (oshinagakiView == null) {
                oshinagakiView = (OverlayOshinagaki) inflater.inflate(R.layout.overlay_oshinagaki, null);
            }
            this.handler = handler;
            oshinagakiView.setTransparency(255 - alpha);
            oshinagakiView.setContentsHashCode(0);
        } else {
            OverlayOshinagaki view = oshinagakiView;
            if (view != null) {
                if (handler != null) {
                    handler.removeCallbacks(view.showRunnable);
                    handler.removeCallbacks(view.hideRunnable);
                }
                view.hideRunnable.run();
                oshinagakiView = null;
            }
        }
        slideDirection = 0;
        flickDirection = 0;
        contentsHash = 0;
        if (items != null && items.size() > 0) {
            flickSource = 1;
            flickItems = items;
            filteredFlickItems = null;
            flickDirectionFlags = 0;
            // Example: subtypes 1 and 8 give flags 9, so only left and down drags filter the list.
            for (StoredItem item : items) {
                flickDirectionFlags = item.getSubtype() | flickDirectionFlags;
            }
        } else {
            flickItems = null;
            filteredFlickItems = null;
            flickDirectionFlags = 0;
            flickSource = 0;
        }
        // Example: itemSizeDp 24 at density 2.0 gives 48 px per step and a 72 px drag threshold.
        itemSizePx = (int) (this.itemSizeDp * density);
        dragThreshold = (int) (density * 36.0F);
    }

    /**
     * Clamps the window on screen before adding it. BadTokenException returns with attached still
     * false. IllegalStateException, which addView throws for a view already added, is ignored and
     * attached is set true.
     */
    public void addToWindow() {
        if (this.attached || !this.isReady())
            return;

        fitToScreen();

        try {
            this.windowManager.addView(this, this.layoutParams);
        } catch (IllegalStateException ex) {
        } catch (WindowManager.BadTokenException ex) {
            return;
        }
        this.attached = true;
    }

    /**
     * Items with a non-negative id and no icon of their own become action entries, with a
     * direction icon when withDirection is set and the subtype is not 0. Others use their label,
     * or a numbered history text for a negative id (for example -3 gives 3), or the no-app-name
     * text. Their icon is the direction icon, their own drawable, or the platform's default app
     * icon.
     */
    public final void addFlickItem(Context context, StoredItem item, int mode, boolean withDirection) {
        if (item.id >= 0 && !ActionHelper.usesOwnIcon(item)) {
            int icon = withDirection && item.getSubtype() != 0 ? AccessibilityUtils.getDirectionIcon(item.getSubtype()) : 0;
            addActionItem(context, item.id, mode, icon);
        } else {
            CharSequence label = item.label;
            if (label == null || label.length() <= 0) {
                int id = item.id;
                if (id < 0) {
                    label = context.getString(R.string.flick_history_number, Integer.valueOf(-id));
                } else {
                    label = context.getText(R.string.flick_noappname);
                }
            }
            int iconRes;
            if (withDirection && item.getSubtype() != 0) {
                iconRes = AccessibilityUtils.getDirectionIcon(item.getSubtype());
            } else {
                Drawable drawable = item.icon;
                if (drawable != null) {
                    OverlayOshinagaki oshinagaki = oshinagakiView;
                    oshinagaki.items.add(oshinagaki.new Entry(drawable, 0, 0, "", label, 0));
                    return;
                }
                iconRes = android.R.drawable.sym_def_app_icon;
            }
            oshinagakiView.addItem(iconRes, 0, 0, "", label, 0);
        }
    }

    /**
     * Handles a drag on the second button. In pinch mode the drag distance picks a preset from 1
     * to 6 and the drag angle picks an angle step, and the service gets the new pinch only when
     * either changes. In modes 0, 1 and 3 with a count above 1, the distance steps through
     * repeatHistory. Only that repeat case returns true, which is what makes onTouch refresh.
     */
    public final boolean updatePinchGesture(int absX, int absY, int currentX, int currentY) {
        boolean dirty = false;

        if (touchMode == 4 && listener != null) {
            // Slot 0 means the drag is still inside dragThreshold. touchArea then holds the whole
            // gestureState captured on ACTION_DOWN in pinch mode, and any value above 6 (any high
            // bit set) falls back to preset 1.
            int pinch = resolveSlot(absX, absY, 6);
            if (pinch == 0)
                pinch = touchArea;
            if (pinch > 6)
                pinch = 1;

            // Splits gestureState into its preset byte and its angle-step field for the change
            // test.
            int state = gestureState & 0xff;
            int oldDirection = gestureState & 0xf0000;
            int deltaX = touchOrigin.x - currentX;
            int deltaY = touchOrigin.y - currentY;
            int direction;
            // A pinch line has no head, so the angle is folded into 0 to 180 and cut into
            // 22.5-degree sectors for steps 0 to 7. Example: an offset of (10, 10) gives 45
            // degrees and step 0x20000, which getFlickAngle turns back into 45. A purely
            // horizontal drag has deltaY 0 and gives step 0.
            if (deltaY != 0) {
                double angle = Math.toDegrees(Math.atan2(deltaY, deltaX));
                while (angle < 0.0)
                    angle += 180.0;
                while (angle > 180.0)
                    angle -= 180.0;

                if (angle <= 11.25 || angle >= 168.75)
                    direction = 0;
                else if (angle <= 33.75)
                    direction = 0x10000;
                else if (angle <= 56.25)
                    direction = 0x20000;
                else if (angle <= 78.75)
                    direction = 0x30000;
                else if (angle <= 101.25)
                    direction = 0x40000;
                else if (angle <= 123.75)
                    direction = 0x50000;
                else if (angle <= 146.25)
                    direction = 0x60000;
                else
                    direction = 0x70000;
            } else
                direction = 0;

            if (pinch != state || direction != oldDirection) {
                // Rebuilds the state from the new preset and direction and keeps only the pinch-in
                // bit of the old value.
                gestureState = pinch | (isPinchIn(gestureState) ? 0x01000000 : 0) | direction;
                AccService.AccServiceBridge service = (AccService.AccServiceBridge) listener;
                service.pinch(false, 0, 0, getPinchDistance(false), getPinchDistance(true), getPinchIcon(),
                        getFlickAngle(), false);
            }
        } else if (isNormalTouchMode() && padViews.state.repeat > 1) {
            // The history needs more than two entries. With four, resolveSlot picks index 0 to 3
            // from the drag distance.
            if (repeatHistory != null && repeatHistory.size() > 2) {
                int slot = resolveSlot(absX, absY, repeatHistory.size() - 1);
                padViews.setRepeatCount(repeatHistory.get(slot).intValue());

                dirty = true;
            }
        }

        return dirty;
    }

    /**
     * Handles a drag on the first button. Past dragThreshold it may filter the list by drag
     * direction, then picks a slot from the drag distance, stores that slot's action id in
     * pendingAction and shows the popup. It returns false when pendingAction did not change, so
     * onTouch skips the refresh.
     */
    public final boolean updateFlickSelection(int absX, int absY, int deltaX, int deltaY) {
        boolean dirty = true;

        if (hasFlickItems(flickSource)) {
            int newFlickDirection;

            // The axis that dominates decides, and ties go to x: left is 1 and right is 4,
            // otherwise up is 2 for negative y and down is 8, since screen y grows downward.
            // Example: offset (-50, 20) gives 1, and (10, -40) gives 2.
            if (dragThreshold < absX + absY) {
                newFlickDirection = 4;
                if (deltaX != 0) {
                    int absDeltaY = Math.abs(deltaY);
                    if (deltaX < 0) {
                        if (-deltaX == absDeltaY || -deltaX > absDeltaY)
                            newFlickDirection = 1;
                        else
                            newFlickDirection = deltaY < 0 ? 2 : 8;
                    } else if (deltaX != absDeltaY && deltaX <= absDeltaY) {
                        newFlickDirection = deltaY < 0 ? 2 : 8;
                    }
                } else if (deltaY != 0) {
                    newFlickDirection = deltaY < 0 ? 2 : 8;
                } else
                    newFlickDirection = 0;
            } else
                newFlickDirection = 0;

            // A direction that no item carries drops an active filter. A direction that some item
            // carries rebuilds the filtered list. Both changes zero contentsHash so the popup
            // rebuilds.
            if (flickDirection != newFlickDirection) {
                if ((flickDirectionFlags & newFlickDirection) == 0) {
                    if (flickDirection != 0) {
                        contentsHash = 0;
                        flickDirection = 0;
                    }
                } else {
                    if (filteredFlickItems == null)
                        filteredFlickItems = new ArrayList<>();
                    else
                        filteredFlickItems.clear();
                    // The first item is always kept, so slot 0, used while inside the threshold,
                    // has an entry.
                    filteredFlickItems.add(flickItems.get(0));
                    for (int i = 1; i < flickItems.size(); i++) {
                        StoredItem item = flickItems.get(i);
                        if (item != null && (item.getSubtype() & newFlickDirection) == newFlickDirection)
                            filteredFlickItems.add(item);
                    }

                    contentsHash = 0;
                    flickDirection = newFlickDirection;
                }
            }
        }

        if (hasFlickItems(flickSource) && hasFilteredFlick()) {
            int filteredCount = filteredFlickItems.size() - 1;
            int slot = -1;
            // Inside the threshold the slot is 0, with one extra entry it is 1, and otherwise it
            // steps through the extras and wraps. Example: threshold 72, item 48, distance 170 and
            // four extras give step (98 / 48 + 1) = 3 and slot 3 % 4 + 1 = 4. Distance 220 gives
            // step 4 and wraps to slot 1.
            if (filteredCount > 0) {
                int distance = absX + absY;
                if (distance < dragThreshold)
                    slot = 0;
                else if (filteredCount == 1)
                    slot = 1;
                else {
                    int itemsCount = filteredCount;
                    if (slideDirection == 0) {
                        // slot is still -1 here, so a mostly horizontal drag fixes slideDirection
                        // at -1 and a vertical one at 1. A negative step wraps, so -1 with four
                        // extras becomes 3 and selects slot 4.
                        if (absX <= absY)
                            slot = 1;
                        slideDirection = slot;
                    }
                    int step = ((distance - dragThreshold) / itemSizePx + 1) * slideDirection;
                    while (step < 0)
                        step += itemsCount;
                    slot = step % itemsCount + 1;
                    lastSlot = slot;
                }
            }

            int id;
            // A slot of -1 (no extras) leaves pendingAction unchanged and reports no change.
            if (slot >= 0 && (id = filteredFlickItems.get(slot).id) != pendingAction)
                pendingAction = id;
            else
                dirty = false;

            resolveFlick(flickSource, slot, slideDirection);
        } else {
            // The unfiltered list uses resolveSlot across every entry. Without flick items,
            // FLICK_SLOTS[slot] equals slot.
            int slot = resolveSlot(absX, absY, countFlickItems(flickSource) - 1);

            if (slot >= 0) {
                int id = hasFlickItems(flickSource) ? flickItems.get(slot).id : FLICK_SLOTS[slot];
                if (id != pendingAction)
                    pendingAction = id;
                else
                    dirty = false;
            } else
                dirty = false;

            resolveFlick(flickSource, slot, slideDirection);
        }

        return dirty;
    }

    /**
     * touchArea 5 moves the window by the step since the last move event. Every other area resizes
     * from the resizeRect snapshot by the total offset from touchOrigin, so a dropped event cannot
     * make the resize drift.
     */
    public final void moveWindow(OverlayGlassPad pad, int currentX, int currentY) {
        if (touchArea == 5) {
            if (pad != null && pad.isReady() && pad.isAttachedToWindow()) {

                // The first move after a down starts from touchOrigin.
                if (lastDragPos.equals(unsetPoint.x, unsetPoint.y))
                    lastDragPos.set(touchOrigin.x, touchOrigin.y);
                int dx = currentX - lastDragPos.x;
                int dy = currentY - lastDragPos.y;

                int posx = pad.layoutParams.x + dx;
                int posy = pad.layoutParams.y + dy;
                // setWindowPosition clamps negative coordinates to 0 and pulls the window back
                // inside the right and bottom edges.
                pad.setWindowPosition(posx, posy);

                lastDragPos.set(currentX, currentY);
            }
        } else {
            if (pad != null && pad.isReady() && pad.isAttachedToWindow()) {

                int dx = currentX - touchOrigin.x;
                int dy = currentY - touchOrigin.y;

                if (dragRect == null)
                    dragRect = new Rect();
                boolean effect = false;

                Rect rectABmask = dragRect;
                Rect origin = resizeRect;
                if (rectABmask != null && origin != null) {
                    // Holds offsets per edge first. Areas 7, 8 and 9 move the top edge, 1, 2 and 3
                    // the bottom, 1, 4 and 7 the left, and 3, 6 and 9 the right.
                    rectABmask.set(0, 0, 0, 0);

                    // the touched area picks the edges to drag; each keeps at least minPadSize
                    switch (touchArea) {
                        case 1:
                            rectABmask.left = dx;
                            rectABmask.bottom = dy;
                            // Example: origin width 300, minPadSize 180, left edge dragged 200 to
                            // the right gives 300 - 200 = 100. That is below 180, so left becomes
                            // 120 and the width stays 180.
                            if (origin.width() - rectABmask.left < minPadSize)
                                rectABmask.left = origin.width() - minPadSize;
                            if (origin.height() + rectABmask.bottom < minPadSize)
                                rectABmask.bottom = minPadSize - origin.height();
                            effect = true;
                            break;
                        // Example: origin height 300 with the bottom edge dragged up 200 gives
                        // 100. That is below 180, so bottom becomes -120 and the height stays 180.
                        case 2:
                            rectABmask.bottom = dy;
                            if (origin.height() + rectABmask.bottom < minPadSize)
                                rectABmask.bottom = minPadSize - origin.height();
                            effect = true;
                            break;
                        case 3:
                            rectABmask.right = dx;
                            rectABmask.bottom = dy;
                            if (origin.width() + rectABmask.right < minPadSize)
                                rectABmask.right = minPadSize - origin.width();
                            if (origin.height() + rectABmask.bottom < minPadSize)
                                rectABmask.bottom = minPadSize - origin.height();
                            effect = true;
                            break;
                        case 4:
                            rectABmask.left = dx;
                            if (origin.width() - rectABmask.left < minPadSize)
                                rectABmask.left = origin.width() - minPadSize;
                            effect = true;
                            break;
                        case 5:
                            if (dx < 0)
                                rectABmask.left = dx;
                            else
                                rectABmask.right = dx;
                            if (dy < 0)
                                rectABmask.top = dy;
                            else
                                rectABmask.bottom = dy;
                            effect = true;
                            break;
                        case 6:
                            rectABmask.right = dx;
                            if (origin.width() + rectABmask.right < minPadSize)
                                rectABmask.right = minPadSize - origin.width();
                            effect = true;
                            break;
                        case 7:
                            rectABmask.left = dx;
                            rectABmask.top = dy;
                            if (origin.width() - rectABmask.left < minPadSize)
                                rectABmask.left = origin.width() - minPadSize;
                            if (origin.height() - rectABmask.top < minPadSize)
                                rectABmask.top = origin.height() - minPadSize;
                            effect = true;
                            break;
                        case 8:
                            rectABmask.top = dy;
                            if (origin.height() - rectABmask.top < minPadSize)
                                rectABmask.top = origin.height() - minPadSize;
                            effect = true;
                            break;
                        case 9:
                            rectABmask.right = dx;
                            rectABmask.top = dy;
                            if (origin.width() + rectABmask.right < minPadSize)
                                rectABmask.right = minPadSize - origin.width();
                            if (origin.height() - rectABmask.top < minPadSize)
                                rectABmask.top = origin.height() - minPadSize;
                            effect = true;
                            break;
                        default:
                            break;
                    }
                    // The offsets become absolute bounds by adding the snapshot's edges.
                    if (effect) {
                        rectABmask.left += origin.left;
                        rectABmask.top += origin.top;
                        rectABmask.right += origin.right;
                        rectABmask.bottom += origin.bottom;
                    }
                }

                // resizeTo further clamps the bounds to the screen and stores the new size.
                if (effect)
                    pad.resizeTo(dragRect);
            }
        }
    }

    /**
     * Moves repeat to the front of repeatHistory and saves the list as comma-separated text.
     * Counts of 1 or less are skipped, a count already first returns early, and a new count evicts
     * the current last entry once there are 8. The rest are sorted ascending before the count goes
     * first. Example: [5, 3, 9] with 4 gives [4, 3, 5, 9], stored as "4,3,5,9".
     */
    public final void saveRepeatHistory(int repeat) {
        if (repeat <= 1) {
            return;
        }
        Integer value = repeat;
        int indexOf = repeatHistory.indexOf(value);
        if (indexOf == 0) {
            return;
        }
        if (indexOf > 0) {
            repeatHistory.remove(value);
        } else if (repeatHistory.size() >= 8) {
            repeatHistory.remove(repeatHistory.size() - 1);
        }
        Collections.sort(repeatHistory);
        repeatHistory.add(0, value);
        SharedPreferences prefs = this.prefs;
        if (repeatHistory != null) {
            SharedPreferences.Editor editor = prefs.edit();
            List<Integer> list = repeatHistory;
            String history;
            if (list == null) {
                history = "";
            } else {
                StringBuilder builder = new StringBuilder();
                for (Integer entry : list) {
                    if (entry == null) {
                        continue;
                    }
                    builder.append(entry);
                    builder.append(',');
                }
                history = builder.toString();
                // Drops the trailing comma the loop leaves after the last entry.
                if (history.length() > 0) {
                    history = history.substring(0, history.length() - 1);
                }
            }
            editor.putString("padrepeathistory", history).apply();
        }
    }

    /**
     * Binds the inflated views into padViews and menuLayouts, and routes touches on the pad, its
     * eight edge buttons and minimizeView to onTouch. No fifth button is bound. Menu buttons click
     * through menuLayouts, one of them also has a long-click handler, and the number and record
     * pads are bound before they are first shown.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        backgroundView = (ImageView) findViewById(R.id.iv_background);
        minimizeView = (ImageView) findViewById(R.id.iv_min);
        minimizeView.setOnTouchListener(this);

        if (padViews == null)
            padViews = new PadButtonLayout();
        PadButtonLayout buttons = padViews;
        buttons.button1 = (ImageView) findViewById(R.id.iv_lt);
        buttons.button2 = (ImageView) findViewById(R.id.iv_ct);
        buttons.button3 = (ImageView) findViewById(R.id.iv_rt);
        buttons.button4 = (ImageView) findViewById(R.id.iv_lm);
        buttons.button6 = (ImageView) findViewById(R.id.iv_rm);
        buttons.button7 = (ImageView) findViewById(R.id.iv_lb);
        buttons.button8 = (ImageView) findViewById(R.id.iv_cb);
        buttons.button9 = (ImageView) findViewById(R.id.iv_rb);
        buttons.button1.setOnTouchListener(this);
        buttons.button2.setOnTouchListener(this);
        buttons.button3.setOnTouchListener(this);
        buttons.button4.setOnTouchListener(this);
        buttons.button6.setOnTouchListener(this);
        buttons.button7.setOnTouchListener(this);
        buttons.button8.setOnTouchListener(this);
        buttons.button9.setOnTouchListener(this);
        buttons.label1 = (AppCompatTextView) findViewById(R.id.tv_lt);
        buttons.label2 = (AppCompatTextView) findViewById(R.id.tv_ct);
        buttons.label3 = (AppCompatTextView) findViewById(R.id.tv_rt);
        buttons.label4 = (AppCompatTextView) findViewById(R.id.tv_lm);
        buttons.label6 = (AppCompatTextView) findViewById(R.id.tv_rm);
        buttons.label7 = (AppCompatTextView) findViewById(R.id.tv_lb);
        buttons.label8 = (AppCompatTextView) findViewById(R.id.tv_cb);
        buttons.label9 = (AppCompatTextView) findViewById(R.id.tv_rb);
        // Drawables are loaded with the current theme. setIcons may replace them later.
        buttons.buttonDrawable = getResources().getDrawable(R.drawable.ol_glassbutton, getContext().getTheme());
        buttons.infoDrawable = getResources().getDrawable(R.drawable.ol_glassinfo, getContext().getTheme());

        if (menuLayouts == null) {
            menuLayouts = new OverlayMenu();
        }
        OverlayMenu menu = menuLayouts;
        menu.callback = this;
        menu.menuPad = (LinearLayout) findViewById(R.id.menupad);
        menu.numPad = (LinearLayout) findViewById(R.id.numpad);
        menu.recordPad = (LinearLayout) findViewById(R.id.recordpad);
        menu.numpadLayoutRes = R.layout.overlay_numpad;
        menu.recordLayoutRes = R.layout.overlay_recordpad;
        // applyAlpha and refreshViews later look up the same MENU_IDS, NUMPAD_IDS and RECORD_IDS,
        // so each id must exist in the layout.
        for (int index = 0; index < OverlayMenu.MENU_IDS.length; index++) {
            findViewById(OverlayMenu.MENU_IDS[index]).setOnClickListener(menu);
        }
        findViewById(R.id.iv_menu9lb).setOnLongClickListener(new LongClickListener(menu));
        menu.menuPad.setOnTouchListener(menu);
        menu.bindNumPad();
        menu.bindRecordPad();

        setOnTouchListener(this);
    }

    /**
     * Main touch handler for the pad and its child views. It reads raw screen coordinates, because
     * the window itself moves during move-mode drags and view-relative positions would shift with
     * it. While minimized every touch is consumed and ACTION_UP restores the pad. Every path
     * returns true, so the whole gesture stays with this view.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (minimized) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
                setMinimized(false);
            return true;
        }

        int currentX = (int) motionEvent.getRawX();
        int currentY = (int) motionEvent.getRawY();

        long now = SystemClock.elapsedRealtime();

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The origin is taken only while unset. cancelTouch unsets it at the end of each
            // gesture.
            if (touchOrigin.equals(unsetPoint.x, unsetPoint.y))
                touchOrigin.set(currentX, currentY);

            // Without a listener the tap window is 0, which turns the anchor logic off, and the
            // slop falls back to 48 px.
            tapInterval = listener == null ? 0 : PadSettings.adjFupMs;
            tapSlop = listener == null ? 48 : (int) (PadSettings.adjFupDp * density);
            if (lastTouchPoint == null)
                lastTouchPoint = new Point(currentX, currentY);
            else
                lastTouchPoint.set(currentX, currentY);
            if (touchDelta == null)
                touchDelta = new Point(0, 0);
            else
                touchDelta.set(0, 0);
            if (touchStep == null)
                touchStep = new Point(0, 0);
            else
                touchStep.set(0, 0);
            if (anchorPoint == null)
                anchorPoint = new Point(0, 0);
            else
                anchorPoint.set(0, 0);
            anchorTime = 0L;
            lastTouchTime = 0L;
            lastSpeed = 0.0;
            speedCount = 1;

            // The corner buttons are tested before the mode branches. The second button claims the
            // touch only while canUndo holds and otherwise acts like the pad body.
            if (view == padViews.getFirstButton()) {
                gestureType = 2;
                return true;
            }
            if (view == padViews.getSecondButton() && canUndo()) {
                gestureType = 3;
                return true;
            }
            if (view == padViews.getThirdButton()) {
                gestureType = 4;
                closeModeAtDown = closeMode;
                return true;
            }

            gestureType = 1;
            // Move mode snapshots the window bounds. moveWindow resizes from this snapshot, and a
            // tap on the second button restores it.
            if (touchMode == 2) {
                dragStarted = true;
                touchArea = TouchUtil.getTouchArea(motionEvent, view);

                if (resizeRect == null)
                    resizeRect = new Rect();
                resizeRect.set(layoutParams.x, layoutParams.y,
                        layoutParams.x + layoutParams.width, layoutParams.y + layoutParams.height);
            } else if (touchMode == 3 && listener != null) {
                // Swipe mode starts the swipe with zero offset on the down.
                dragStarted = true;
                touchArea = TouchUtil.getTouchArea(motionEvent, view);
                if (listener != null) {
                    int repeat = padViews.state.repeat;
                    AccService.AccServiceBridge evhandler = (AccService.AccServiceBridge) listener;
                    evhandler.swipe(false, touchArea, 0, 0, getTouchSize(), repeat, padViews.state.repeatMs);
                    if (repeat > 1) {
                        saveRepeatHistory(repeat);
                    }
                }
            } else if (touchMode == 4 && listener != null) {
                // Pinch mode sends the current pinch once so the service can show it before any
                // movement.
                dragStarted = true;

                AccService.AccServiceBridge evhandler = (AccService.AccServiceBridge) listener;
                evhandler.pinch(true, 0, 0,
                        getPinchDistance(false),
                        getPinchDistance(true),
                        getPinchIcon(),
                        getFlickAngle(), false);
                // In pinch mode, touchArea holds the whole gestureState as the fallback preset for
                // updatePinchGesture.
                touchArea = gestureState;
            } else if (touchMode == 0 && listener != null) {
                dragStarted = true;

                // Coordinates from a child view are shifted into the pad's own frame before the
                // edge-lock tests.
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                if (view != this && view.getParent() == this) {
                    x = view.getLeft() + x;
                    y = view.getTop() + y;
                }

                // Without button rotation, the lock test ignores rotation and uses 0.
                lockX = TouchUtil.shouldLockX(x, y, this, edgeWidth, edgeMask, rotateButtons ? rotationIndex : 0);
                lockY = TouchUtil.shouldLockY(x, y, this, edgeWidth, edgeMask, rotateButtons ? rotationIndex : 0);
                AccService.AccServiceBridge manager = (AccService.AccServiceBridge) listener;
                // With cursor tracking and no lock, point mode turns off. Otherwise a zero move
                // applies the locks.
                if (manager.service.cursorTracking && !lockX && !lockY)
                    manager.setPointMode(false);
                else
                    manager.moveCursor(0, 0, false, lockX, lockY);
            } else if (touchMode == 1 && listener != null) {
                dragStarted = true;

                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                if (view != this && view.getParent() == this) {
                    x = view.getLeft() + x;
                    y = view.getTop() + y;
                }

                lockX = TouchUtil.shouldLockX(x, y, this, edgeWidth, edgeMask, rotateButtons ? rotationIndex : 0);
                lockY = TouchUtil.shouldLockY(x, y, this, edgeWidth, edgeMask, rotateButtons ? rotationIndex : 0);
                AccService.AccServiceBridge manager = (AccService.AccServiceBridge) listener;
                if (!manager.service.cursorTracking)
                    manager.moveCursor(0, 0, false, lockX, lockY);

                manager.setPointMode(true);
            }

            // If a menu or number pad was open, touching the body closes it and falls through to
            // the final refresh.
            if (!numPadShown && !menuPadShown)
                return true;
            menuPadShown = false;
            numPadShown = false;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Manhattan distance from the origin. Example: with threshold 72, a move of (30, 40)
            // sums to 70 and is ignored until a drag has started.
            int absX = Math.abs(touchOrigin.x - currentX);
            int absY = Math.abs(touchOrigin.y - currentY);

            if (!dragStarted && dragThreshold >= absX + absY)
                return true;
            dragStarted = true;

            if (lockX) {
                currentX = touchOrigin.x;
            }
            if (lockY) {
                currentY = touchOrigin.y;
            }

            // tracks stroke speed to find where the latest stroke began
            boolean macroComplete = false;
            // The value compared is the length of the change between two strides divided by the
            // elapsed ms. When it rises right after falling, the previous sample becomes the
            // anchor and speedCount restarts at 1. Example: values 5, 3, 4 anchor at the sample
            // that gave 3. macroComplete is true only on the sample that set an anchor.
            if (tapInterval > 0) {
                int strideX = currentX - lastTouchPoint.x;
                int strideY = currentY - lastTouchPoint.y;
                int stepX = strideX - touchDelta.x;
                int stepY = strideY - touchDelta.y;
                // The first sample has no previous time, so it divides by 1.
                int timeLength = lastTouchTime > 0L ? (int) (now - lastTouchTime) : 0;

                double speed = Math.sqrt(stepY * stepY + stepX * stepX)
                        / (timeLength > 0 ? timeLength : 1.0);
                if (speedFalling && speed > lastSpeed) {
                    anchorTime = lastTouchTime;
                    anchorPoint.set(lastTouchPoint.x, lastTouchPoint.y);
                    speedCount = 1;

                    speedFalling = false;
                } else {
                    // speedFalling is true after a sample whose value fell. An equal value while it
                    // is already true keeps it true, so a plateau does not cancel a pending
                    // minimum.
                    if (!speedFalling || speed != lastSpeed) {
                        speedFalling = speed < lastSpeed;
                    }
                    speedCount++;
                }
                lastTouchPoint.set(currentX, currentY);
                touchDelta.set(strideX, strideY);
                touchStep.set(stepX, stepY);
                lastTouchTime = now;
                lastSpeed = speed;

                macroComplete = speedCount == 1;
            }

            if (gestureType == 2) {
                // Recent apps are loaded once per gesture, and the hash is zeroed so the popup
                // rebuilds with them.
                if (listener != null && !recentsLoaded && hasFlickItems(flickSource)) {
                    AccService service = ((AccService.AccServiceBridge) listener).service;
                    service.updateRecentApps();
                    recentsLoaded = true;
                    contentsHash = 0;
                }
                if (!updateFlickSelection(absX, absY, currentX - touchOrigin.x, currentY - touchOrigin.y))
                    return true;
            } else if (gestureType == 3 && canUndo()) {
                if (!updatePinchGesture(absX, absY, currentX, currentY))
                    return true;
            } else if (gestureType == 4) {
                if (!updateCloseMode(absX, absY))
                    return true;
            } else {
                // Move mode moves or resizes the window and returns before lastDragPos and the
                // refresh, because moveWindow tracks its own position.
                if (touchMode == 2) {
                    moveWindow(this, currentX, currentY);
                    return true;
                } else if (touchMode == 3) {
                    // Each swipe move sends the total offset from the origin. Counts above 1 go
                    // into the history.
                    int repeat = padViews.state.repeat;
                    if (listener != null) {
                        AccService.AccServiceBridge evhandler = (AccService.AccServiceBridge) listener;
                        evhandler.swipe(false, touchArea,
                                currentX - touchOrigin.x, currentY - touchOrigin.y,
                                getTouchSize(), repeat, padViews.state.repeatMs);
                    }
                    if (repeat > 1) {
                        saveRepeatHistory(repeat);
                    }
                    return true;
                } else if (touchMode == 4) {
                    // Pinch and cursor moves send only the step since the last applied point.
                    if (lastDragPos.equals(unsetPoint.x, unsetPoint.y)) {
                        lastDragPos.set(touchOrigin.x, touchOrigin.y);
                    }

                    if (listener != null) {
                        AccService.AccServiceBridge manager = (AccService.AccServiceBridge) listener;
                        manager.pinch(false,
                                currentX - lastDragPos.x, currentY - lastDragPos.y,
                                getPinchDistance(false), getPinchDistance(true), getPinchIcon(), getFlickAngle(),
                                macroComplete);
                    }
                } else if (touchMode == 0) {
                    if (lastDragPos.equals(unsetPoint.x, unsetPoint.y))
                        lastDragPos.set(touchOrigin.x, touchOrigin.y);

                    if (listener != null) {
                        AccService.AccServiceBridge manager = (AccService.AccServiceBridge) listener;
                        manager.moveCursor(
                                currentX - lastDragPos.x, currentY - lastDragPos.y,
                                macroComplete, lockX, lockY);

                        // Cursor moves in mode 0 collapse the corner buttons.
                        padViews.setExpanded(false);
                    }
                } else if (touchMode == 1) {
                    if (lastDragPos.equals(unsetPoint.x, unsetPoint.y))
                        lastDragPos.set(touchOrigin.x, touchOrigin.y);

                    if (listener != null) {
                        AccService.AccServiceBridge manager = (AccService.AccServiceBridge) listener;
                        manager.moveCursor(
                                currentX - lastDragPos.x, currentY - lastDragPos.y,
                                macroComplete, lockX, lockY);
                    }
                } else {
                    return true;
                }

                // Updated after the send, so the next step starts from this point.
                lastDragPos.set(currentX, currentY);
                return true;
            }
        } else {
            // Actions other than DOWN, MOVE and UP, such as ACTION_CANCEL, are consumed and change
            // nothing.
            if (motionEvent.getAction() != MotionEvent.ACTION_UP)
                return true;

            if (gestureType == 2) {
                if (!dragStarted) {
                    // A tap on the first button toggles the menu pad.
                    setMenuPad(!menuPadShown);
                } else {
                    // When getActivePoint returns an anchor, meaning one was set within
                    // tapInterval ms before release and the last sample stayed within tapSlop of
                    // it, the selection is redone at that anchor instead of at the release point.
                    Point anchor = getActivePoint(now);
                    if (anchor != null &&
                            (anchor.x != currentX || anchor.y != currentY)) {
                        int absX = Math.abs(touchOrigin.x - anchor.x);
                        int absY = Math.abs(touchOrigin.y - anchor.y);

                        if (updateFlickSelection(
                                absX, absY,
                                anchor.x - touchOrigin.x, anchor.y - touchOrigin.y)) {
                            refreshViews();
                        }
                    }

                    // Commits pendingAction: 4 to 7 select a mode, 1 to 3 send service actions 2,
                    // 1 and 3, and 8 opens the number pad. 10 to 15 run the matching flick item
                    // unless a macro is active, 16 minimizes, 17 sends performAction(0), and
                    // negative ids or ids with bit 0x1000 run their item with 0.
                    int replaceTouchMode = resolveTouchAction(pendingAction, touchMode, defaultMode);
                    if (replaceTouchMode >= 0 && replaceTouchMode <= 4) {
                        setTouchMode(replaceTouchMode);
                        saveTouchState(prefs);

                        if (listener != null) {
                            ((AccService.AccServiceBridge) listener).onTouchModeChanged(touchMode == 1,
                                    touchMode == 1 || touchMode == 4, false);
                        }

                        setMenuPad(false);
                    } else if (pendingAction == 1 && listener != null) {
                        ((AccService.AccServiceBridge) listener).performAction(2);
                    } else if (pendingAction == 2 && listener != null) {
                        ((AccService.AccServiceBridge) listener).performAction(1);
                    } else if (pendingAction == 3 && listener != null) {
                        ((AccService.AccServiceBridge) listener).performAction(3);
                    } else if (pendingAction == 8) {
                        setNumPad(true);
                    } else if (pendingAction >= 10 && pendingAction <= 15 && listener != null) {
                        if (!((AccService.AccServiceBridge) listener).isMacroActive(false)) {
                            StoredItem flick = findFlickItem(pendingAction);
                            if (flick != null) {
                                int repeat = Math.max(1, padViews.state.repeat);
                                if (((AccService.AccServiceBridge) listener).runItem(flick, repeat)) {
                                    if (repeat > 1) {
                                        saveRepeatHistory(repeat);
                                    }

                                    refreshViews();
                                }
                            }
                        }
                    } else if (pendingAction == 17) {
                        saveTouchState(prefs);
                        if (listener != null) {
                            ((AccService.AccServiceBridge) listener).performAction(0);
                        }
                    } else if (pendingAction == 16) {
                        saveTouchState(prefs);
                        setMinimized(true);
                    } else if (pendingAction < 0 || (pendingAction > 0 && (pendingAction & 0x1000) == 0x1000)) {
                        StoredItem flick2 = findFlickItem(pendingAction);
                        if (flick2 != null && listener != null) {
                            ((AccService.AccServiceBridge) listener).runItem(flick2, 0);
                        }
                    }

                    dragStarted = false;
                }
                // Cleared on every release, so a tap that selects nothing starts the next drag
                // clean.
                pendingAction = 0;
                refreshViews();
            } else if (gestureType == 3) {
                // The anchor may shift the preset or repeat count chosen at release, as with the
                // first button.
                Point anchor = getActivePoint(now);
                if (anchor != null &&
                        (anchor.x != currentX || anchor.y != currentY)
                        && updatePinchGesture(Math.abs(touchOrigin.x - anchor.x),
                                Math.abs(touchOrigin.y - anchor.y), anchor.x, anchor.y)) {
                    refreshViews();
                }

                if (touchMode == 4) {
                    if (!dragStarted) {
                        // A tap toggles pinch in and out. 0xfeffffff clears bit 24, and 0x1000000
                        // sets it.
                        gestureState = isPinchIn(gestureState) ? gestureState & 0xfeffffff : gestureState | 0x1000000;
                        if (listener != null) {
                            ((AccService.AccServiceBridge) listener).pinch(false, 0, 0, getPinchDistance(false),
                                    getPinchDistance(true), getPinchIcon(), getFlickAngle(), false);
                        }
                        refreshViews();
                    }
                    // The preset, angle and direction are kept for the next pad ("padpinchmode").
                    saveTouchState(prefs);
                } else if (touchMode != 2 || !isResized(resizeRect)) {
                    if (isNormalTouchMode() && padViews.state.repeat > 1 && !dragStarted) {
                        padViews.setRepeatCount(0);
                        refreshViews();
                    }
                } else {
                    resizeTo(resizeRect);
                    storeNormalPosition();
                    refreshViews();
                }
            } else if (gestureType == 4) {
                // A tap on the third button minimizes the pad for closeMode 0 and sends
                // performAction(0) for closeMode 1. After a drag, updateCloseMode has already set
                // closeMode, and it is saved.
                if (!dragStarted) {
                    saveTouchState(prefs);
                    if (closeMode == 0) {
                        setMinimized(true);
                        refreshViews();
                    } else if (listener != null) {
                        ((AccService.AccServiceBridge) listener).performAction(0);
                    }
                } else {
                    Point anchor = getActivePoint(now);
                    if (anchor != null &&
                            (anchor.x != currentX || anchor.y != currentY)) {
                        int absX = Math.abs(touchOrigin.x - anchor.x);
                        int absY = Math.abs(touchOrigin.y - anchor.y);

                        if (updateCloseMode(absX, absY)) {
                            refreshViews();
                        }
                    }
                    saveTouchState(prefs);
                }
            } else if (gestureType == 1) {
                if (listener != null) {
                    AccService.AccServiceBridge manager = (AccService.AccServiceBridge) listener;
                    // On release of a body gesture, each mode finishes its own action. Move mode
                    // applies the anchor position, swipe mode ends at the anchor when one exists,
                    // and pinch and cursor modes pass getTapCount.
                    if (touchMode == 2) {
                        Point anchor = getActivePoint(now);
                        if (anchor != null &&
                                (anchor.x != currentX || anchor.y != currentY)) {
                            moveWindow(this, anchor.x, anchor.y);
                        }
                        storeNormalPosition();
                        refreshViews();
                    } else if (touchMode == 3) {
                        Point anchor = getActivePoint(now);
                        if (anchor != null &&
                                (anchor.x != currentX || anchor.y != currentY)) {
                            currentX = anchor.x;
                            currentY = anchor.y;
                        }
                        int repeat = padViews.state.repeat;
                        ((AccService.AccServiceBridge) listener).swipe(true, touchArea,
                                currentX - touchOrigin.x, currentY - touchOrigin.y,
                                getTouchSize(), repeat, padViews.state.repeatMs);
                        if (repeat > 1) {
                            saveRepeatHistory(repeat);
                        }
                    } else if (touchMode == 4) {
                        manager.finishPinch(getPinchDistance(false), getPinchDistance(true), getFlickAngle(),
                                getTapCount(now));
                    } else if (touchMode == 0) {
                        int repeat = padViews.state.repeat;
                        manager.tap(getTapCount(now), true, repeat, padViews.state.repeatMs);
                        if (repeat > 1) {
                            saveRepeatHistory(repeat);
                        }
                    } else if (touchMode == 1) {
                        int repeat = padViews.state.repeat;
                        manager.tap(getTapCount(now), false, repeat, padViews.state.repeatMs);
                        if (repeat > 1) {
                            saveRepeatHistory(repeat);
                        }
                    }
                }
            }

            // Every UP, whatever branch ran, resets the touch fields for the next gesture.
            cancelTouch();
            return true;
        }

        // Reached only by an ACTION_DOWN that closed a menu or number pad, or by a move whose
        // update reported a change.
        refreshViews();
        return true;
    }

    /**
     * Ends the pad's own gesture, as ACTION_UP does. The service also calls it before a gesture
     * it injects lands on the pad.
     */
    public final void cancelTouch() {
        hideOshinagaki();
        lockY = false;
        lockX = false;
        recentsLoaded = false;
        dragStarted = false;

        slideDirection = 0;
        flickDirection = 0;

        lastSlot = -1;
        // Unsetting both points lets the next ACTION_DOWN take a fresh origin and the next move
        // start from it.
        touchOrigin.set(unsetPoint.x, unsetPoint.y);
        lastDragPos.set(unsetPoint.x, unsetPoint.y);
    }

    /**
     * False when the display size is unknown. Otherwise true only for a point inside the screen's
     * real size.
     */
    public final boolean isOnScreen(Point point) {
        Point size = getDisplaySizeForCurrot();
        return size != null && point.x >= 0 && point.y >= 0 && point.x < size.x && point.y < size.y;
    }

    /**
     * Puts the window at the normal position; setWindowPoint keeps it on screen.
     */
    public final void moveToNormalPosition() {
        setWindowPoint(normalPosition);
    }

    /**
     * Pulls the window left or up so that its far edge stays on screen. Negative positions are
     * handled by setWindowPosition. Example: a 1080 px wide screen with width 400 at x 900 moves
     * it to x 680. The change reaches the window manager only while attached.
     */
    public final void fitToScreen() {
        Point screen = getDisplaySizeForCurrot();
        if (screen != null) {

            if (layoutParams.x + layoutParams.width > screen.x) {
                layoutParams.x = screen.x - layoutParams.width;
            }
            if (layoutParams.y + layoutParams.height > screen.y) {
                layoutParams.y = screen.y - layoutParams.height;
            }

            if (attached) {
                windowManager.updateViewLayout(this, layoutParams);
            }
        }
    }

    /**
     * Example: windowAlpha 192 gives buttons 128, and a background of 96 while minimized.
     * menu.alpha is stored so a pad re-inflated in refreshViews gets the same value, and mutate
     * keeps each background's alpha its own.
     */
    public final void applyAlpha() {
        if (backgroundView != null) {
            backgroundView.setImageAlpha(minimized ? windowAlpha / 2 : windowAlpha);
        }
        if (padViews != null) {
            int buttonAlpha = windowAlpha * 2 / 3;
            Drawable button = padViews.buttonDrawable;
            if (button != null) {
                button.setAlpha(buttonAlpha);
            }
            Drawable info = padViews.infoDrawable;
            if (info != null) {
                info.setAlpha(buttonAlpha);
            }
        }
        OverlayMenu menu = menuLayouts;
        if (menu != null) {
            int alpha = windowAlpha;
            menu.alpha = alpha;
            if (menu.menuPad != null) {
                for (int index = 0; index < OverlayMenu.MENU_IDS.length; index++) {
                    menu.menuPad.findViewById(OverlayMenu.MENU_IDS[index]).getBackground().mutate().setAlpha(alpha);
                }
            }
            if (menu.numPad != null) {
                for (int index = 0; index < OverlayMenu.NUMPAD_IDS.length; index++) {
                    menu.numPad.findViewById(OverlayMenu.NUMPAD_IDS[index]).getBackground().mutate().setAlpha(alpha);
                }
            }
            if (menu.recordPad != null) {
                for (int index = 0; index < OverlayMenu.RECORD_IDS.length; index++) {
                    menu.recordPad.findViewById(OverlayMenu.RECORD_IDS[index]).getBackground().mutate().setAlpha(alpha);
                }
            }
        }
    }

    /**
     * Places the minimized box just outside the pad, next to the button at closeSlot. Middle slots
     * get one candidate above, below or beside the pad, and corner slots get one above or below
     * plus one beside. Nothing changes without a display size or either stored position.
     */
    public final void updateMinimizedPosition() {
        if (minimizedPosition == null || normalPosition == null) {
            return;
        }

        Point size = getDisplaySizeForCurrot();
        if (size == null)
            return;

        int minimizedBox = (int) (minimizedSizeDp * density);
        // Window size in screen orientation, swapped for rotation 1 or 3.
        int windowWidth = rotationIndex != 1 && rotationIndex != 3 ? nativeWidth : nativeHeight;
        int windowHeight = rotationIndex != 1 && rotationIndex != 3 ? nativeHeight : nativeWidth;

        PadButtonLayout buttons = padViews;
        Point origin = normalPosition;
        int side;
        // The cell that the top-centre button maps to under rotation decides the order. If it
        // lands at top or bottom, the vertical candidate is tried first, otherwise the horizontal
        // one.
        if (buttons.state.rotate)
            side = buttons.mapPosition(2, rotationIndex);
        else
            side = 2;

        // candidates next to the pad corner the buttons sit in
        Point chosen = null;
        Point verticalCorner;
        Point horizontalCorner;
        // Example: minimized box 84 px, slot 3, origin (100, 500) and width 400 give vertical
        // (416, 416) and horizontal (500, 500).
        switch (buttons.closeSlot) {
            case 1:
                verticalCorner = new Point(origin.x, origin.y - minimizedBox);
                horizontalCorner = new Point(origin.x - minimizedBox, origin.y);
                break;
            case 2:
                verticalCorner = new Point(AppHelpers.centredStart(windowWidth, minimizedBox, 2, origin.x),
                        origin.y - minimizedBox);
                horizontalCorner = null;
                break;
            case 3:
                verticalCorner = new Point(origin.x + windowWidth - minimizedBox, origin.y - minimizedBox);
                horizontalCorner = new Point(origin.x + windowWidth, origin.y);
                break;
            case 4:
                horizontalCorner = new Point(origin.x - minimizedBox,
                        AppHelpers.centredStart(windowHeight, minimizedBox, 2, origin.y));
                verticalCorner = null;
                break;
            case 6:
                horizontalCorner = new Point(origin.x + windowWidth,
                        AppHelpers.centredStart(windowHeight, minimizedBox, 2, origin.y));
                verticalCorner = null;
                break;
            case 7:
                verticalCorner = new Point(origin.x, origin.y + windowHeight);
                horizontalCorner = new Point(origin.x - minimizedBox, origin.y + windowHeight - minimizedBox);
                break;
            case 8:
                verticalCorner = new Point(AppHelpers.centredStart(windowWidth, minimizedBox, 2, origin.x),
                        origin.y + windowHeight);
                horizontalCorner = null;
                break;
            case 9:
                verticalCorner = new Point(origin.x + windowWidth - minimizedBox, origin.y + windowHeight);
                horizontalCorner = new Point(origin.x + windowWidth, origin.y + windowHeight - minimizedBox);
                break;
            default:
                verticalCorner = null;
                horizontalCorner = null;
                break;
        }

        // If neither candidate fits on screen, the preferred one is used anyway, or the other when
        // the preferred one is null.
        if (side != 2 && side != 8) {
            if (buttons.fitsOnScreen(horizontalCorner, minimizedBox, minimizedBox, size)) {
                chosen = horizontalCorner;
            } else if (buttons.fitsOnScreen(verticalCorner, minimizedBox, minimizedBox, size)) {
                chosen = verticalCorner;
            } else if (horizontalCorner != null) {
                minimizedPosition.set(horizontalCorner.x, horizontalCorner.y);
            } else {
                minimizedPosition.set(verticalCorner.x, verticalCorner.y);
            }
        } else if (buttons.fitsOnScreen(verticalCorner, minimizedBox, minimizedBox, size)) {
            chosen = verticalCorner;
        } else if (buttons.fitsOnScreen(horizontalCorner, minimizedBox, minimizedBox, size)) {
            chosen = horizontalCorner;
        } else if (verticalCorner != null) {
            minimizedPosition.set(verticalCorner.x, verticalCorner.y);
        } else {
            minimizedPosition.set(horizontalCorner.x, horizontalCorner.y);
        }

        if (chosen != null) {
            minimizedPosition.set(chosen.x, chosen.y);
        }
    }

    /**
     * Switches between the minimized box and the full pad. In order, it hides the popup, sets
     * alpha, restores button expansion, tells the service, refreshes, resizes the params, then
     * moves to the stored position. setWindowPoint returns false when the position is unchanged,
     * and fitToScreen then pushes the new size to the window manager.
     */
    public void setMinimized(boolean enable) {
        if (minimized == enable)
            return;

        minimized = enable;

        hideOshinagaki();
        applyAlpha();

        if (!enable)
            padViews.setExpanded(padViews.expanded);

        if (listener != null) {
            AccService.AccServiceBridge service = (AccService.AccServiceBridge) listener;
            // An ongoing touch recording is reset before the pad changes shape.
            if (service.service.touching)
                service.service.resetRecording(false);

            if (enable) {
                // The simplified-mode flag is parked while minimized.
                service.savedSimplifiedMode = service.service.simplifiedMode;
                service.service.simplifiedMode = false;

                AccService.postIdleTask(service.service, 0L);
                AccService.postHidePreview(service.service, 0L);
            } else {
                // The assignment restores the saved flag, and the if then tests it. When the flag
                // is true, a zero cursor move follows.
                if (service.service.simplifiedMode = service.savedSimplifiedMode)
                    service.moveCursor(0, 0, false, false, false);
            }
        }

        refreshViews();

        updateWindowSize(rotationIndex);

        if (minimized) {
            updateMinimizedPosition();
            if (setWindowPoint(minimizedPosition) || !attached)
                return;
        } else {
            if (this.setWindowPoint(this.normalPosition) || !this.attached)
                return;
        }

        fitToScreen();
    }

    /**
     * Returns one finger distance for the current preset in px. The presets give the pairs 72/48,
     * 72/24, 128/64, 128/32, 192/64 and 192/32 dp, with the larger value when pinchIn differs from
     * outer, so pinching in swaps them. Other presets give 48 for both. Example: preset 3,
     * pinching out, outer true at density 2.0 gives 256.
     */
    public final int getPinchDistance(boolean outer) {
        boolean pinchIn = isPinchIn(gestureState);
        float large = 192.0F;
        float wide = 72.0F;
        float distance = 48.0F;
        switch (gestureState & 0xff) {
            case 1:
                if (pinchIn == outer)
                    wide = 48.0F;
                distance = wide;
                break;
            case 2:
                if (pinchIn == outer)
                    wide = 24.0F;
                distance = wide;
                break;
            case 3:
                distance = pinchIn != outer ? 128.0F : 64.0F;
                break;
            case 4:
                distance = pinchIn != outer ? 128.0F : 32.0F;
                break;
            case 5:
                if (pinchIn == outer)
                    large = 64.0F;
                distance = large;
                break;
            case 6:
                if (pinchIn == outer)
                    large = 32.0F;
                distance = large;
                break;
            default:
                break;
        }
        return (int) (distance * density);
    }

    /**
     * Icon for the play button. With a usable slot it shows a generic replay icon when
     * selectionState is 0, otherwise a numbered one for slots 0 to 5. Without a usable slot, close
     * picks between two other icons.
     */
    public static int getFlickIcon(int selectionState, int selection, boolean hasItem, boolean close) {
        if (selectionState >= 0 && hasItem) {
            if (selectionState == 0)
                return R.mipmap.icol_replayline;

            switch (selection) {
                case 0:
                    return R.drawable.icol_replay_1;
                case 1:
                    return R.drawable.icol_replay_2;
                case 2:
                    return R.drawable.icol_replay_3;
                case 3:
                    return R.drawable.icol_replay_4;
                case 4:
                    return R.drawable.icol_replay_5;
                case 5:
                    return R.drawable.icol_replay_6;
                default:
                    return R.mipmap.icol_replayline;
            }
        }
        return close ? R.drawable.icol_close2 : R.drawable.icol_minimize_s;
    }

    /**
     * Icon for a touch mode. 0 and any value outside 1 to 4 get the reset-position icon.
     */
    public static int getGestureIcon(int touchMode, int keepPosIconStyle) {
        switch (touchMode) {
            case 1:
                return PadConfig.getKeepPosIcon(keepPosIconStyle, false);
            case 2:
                return R.drawable.icol_move;
            case 3:
                return R.drawable.icol_swipe;
            case 4:
                return R.drawable.icol_pinch;
            default:
                return R.drawable.icol_resetpos;
        }
    }

    /**
     * Bit 24 of gestureState.
     */
    public static boolean isPinchIn(int gestureState) {
        return (gestureState & 0x01000000) != 0;
    }

    /**
     * Maps a flick action id to the touch mode it selects, or -1. Id 4 switches from the default
     * to the other cursor mode, and from any other mode back to the default. Example: lastMode 1
     * with default 1 gives 0, and lastMode 3 with default 0 gives 0.
     */
    public static int resolveTouchAction(int pendingAction, int lastMode, int defaultMode) {
        switch (pendingAction) {
            case 4:
                if (lastMode == defaultMode) {
                    return lastMode == 1 ? 0 : 1;
                }
                return defaultMode;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Ignores values outside 0 to 4 and repeated values. It clears resizeRect so isResized never
     * compares against an old snapshot. Pinch mode starts the pinch preview, and any other mode
     * ends it with zero values.
     */
    private void setTouchMode(int mode) {
        if (mode >= 0 && mode <= 4) {
            if (touchMode == mode) {
                return;
            }
            touchMode = mode;
            resizeRect = null;
            if (listener != null) {
                AccService.AccServiceBridge service = (AccService.AccServiceBridge) listener;
                if (mode == 4) {
                    service.pinch(false, 0, 0, getPinchDistance(false), getPinchDistance(true), getPinchIcon(),
                            getFlickAngle(), false);
                } else {
                    service.finishPinch(0, 0, 0.0F, 0);
                }
            }
        }
    }

    public final void hideOshinagaki() {
        if (oshinagakiView != null) {
            oshinagakiView.postAction(handler, 1);
        }
    }

    /**
     * A null snapshot counts as not resized.
     */
    public final boolean isResized(Rect rect) {
        if (rect == null)
            return false;
        return !(rect.left == layoutParams.x && rect.top == layoutParams.y
                && rect.right == layoutParams.x + layoutParams.width
                && rect.bottom == layoutParams.y + layoutParams.height);
    }

    public final boolean hasFlickItems(int source) {
        return source == 1 && flickItems != null && flickItems.size() > 0;
    }

    public final boolean hasFilteredFlick() {
        return flickDirection != 0 && filteredFlickItems != null && filteredFlickItems.size() > 0;
    }

    /**
     * The modes that use the repeat count.
     */
    public final boolean isNormalTouchMode() {
        return touchMode == 0 || touchMode == 1 || touchMode == 3;
    }

    /**
     * Loads the slot's saved position, returning whether one exists, and applies it at once unless
     * minimized. An unchanged position still gets fitToScreen while attached. minimizedPosition is
     * reset to (-1, -1) in every case.
     */
    public final boolean loadPadPos(int slot) {
        if (slot < 0 || prefs == null)
            return false;

        if (minimizedPosition == null)
            minimizedPosition = new Point(-1, -1);
        else
            minimizedPosition.set(-1, -1);

        Point pos = PadConfig.loadPosition(prefs, slot);
        if (pos != null) {
            if (normalPosition == null)
                normalPosition = pos;
            else
                normalPosition.set(pos.x, pos.y);

            if (!minimized && !setWindowPoint(normalPosition) && attached)
                fitToScreen();
        }
        return pos != null;
    }

    /**
     * Uses the slot's size, then the default size, and otherwise keeps the current one.
     */
    public final void loadPadSize(int slot) {
        if (slot < 0 || prefs == null)
            return;

        Point padSize = PadConfig.loadSize(prefs, slot);
        if (padSize == null)
            padSize = PadConfig.loadDefaultSize(prefs);
        if (padSize != null) {
            nativeWidth = padSize.x;
            nativeHeight = padSize.y;
        }
    }

    /**
     * Minimized, the window is a square of minimizedSizeDp times density, for example 84 px at
     * 2.0. Otherwise it is the unrotated size, swapped for rotation 1 or 3.
     */
    public final void updateWindowSize(int rotationIndex) {
        if (minimized) {
            layoutParams.width = layoutParams.height = (int) (minimizedSizeDp * density);
        } else {
            switch (rotationIndex) {
                case 1:
                case 3:
                    layoutParams.width = nativeHeight;
                    layoutParams.height = nativeWidth;
                    break;
                default:
                    layoutParams.width = nativeWidth;
                    layoutParams.height = nativeHeight;
                    break;
            }
        }
    }

    /**
     * Only modes 0 and 1 become the default mode, and closeMode is written only when it is 0 or 1.
     * gestureState is always written. apply saves asynchronously.
     */
    public final void saveTouchState(SharedPreferences preferences) {
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        int mode = touchMode;
        if (mode >= 0 && mode <= 4) {
            if (mode <= 1) {
                defaultMode = mode;
                editor.putInt("paddefaultmode", mode);
            }
            editor.putInt("padtouchmode", touchMode);
        }
        if (closeMode == 1 || closeMode == 0) {
            editor.putInt("padclosemode", closeMode);
        }
        editor.putInt("padpinchmode", gestureState);
        editor.apply();
    }

    /**
     * While minimized, the full pad's position is saved, not the box's.
     */
    public final void savePadPos(int slot) {
        if (slot >= 0 && prefs != null) {
            int savedX;
            int savedY;
            if (minimized) {
                savedX = normalPosition.x;
                savedY = normalPosition.y;
            } else {
                savedX = layoutParams.x;
                savedY = layoutParams.y;
            }
            PadConfig.savePosition(prefs, slot, savedX, savedY);
        }
    }

    /**
     * Returns false only when the requested point equals the current one. Negative coordinates are
     * clamped to 0, for example (-20, 300) becomes (0, 300), and fitToScreen then clamps the far
     * edges while attached.
     */
    public final boolean setWindowPosition(int x, int y) {
        if (layoutParams.x == x && layoutParams.y == y)
            return false;

        layoutParams.x = x;
        layoutParams.y = y;
        if (x < 0)
            layoutParams.x = 0;
        if (y < 0)
            layoutParams.y = 0;
        if (attached)
            fitToScreen();

        return true;
    }

    public final boolean setWindowPoint(Point position) {
        return setWindowPosition(position.x, position.y);
    }

    /**
     * First item whose id matches. Null when there is no list or no match.
     */
    public final StoredItem findFlickItem(int index) {
        if (flickItems == null)
            return null;
        for (StoredItem item : flickItems) {
            if (item != null && item.id == index)
                return item;
        }
        return null;
    }

    /**
     * 9 without flick items, otherwise the size of the filtered or full list.
     */
    public final int countFlickItems(int source) {
        if (!hasFlickItems(source))
            return FLICK_SLOTS.length;
        if (!hasFilteredFlick())
            return flickItems.size();
        return filteredFlickItems.size();
    }

    public boolean isReady() {
        return this.context != null && this.windowManager != null && this.layoutParams != null;
    }

    /**
     * Posts refreshViews to run on the handler's thread. A null handler does nothing.
     */
    public void postRefresh(Handler handler) {
        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Gravity TOP|LEFT puts the list's top-left corner at the pad's bottom-left corner.
     */
    public final void showOshinagakiBelow(Point screen) {
        oshinagakiView.showAt(layoutParams.x, getHeight() + layoutParams.y, Gravity.TOP | Gravity.LEFT, screen);
    }

    /**
     * Gravity TOP|RIGHT makes x count from the right screen edge. screen.x - layoutParams.x
     * puts the list's right edge at the pad's left edge.
     */
    public final void showOshinagakiLeft(Point screen) {
        if (getWidth() + layoutParams.x > screen.x) {
            oshinagakiView.showAt(getWidth(), layoutParams.y, Gravity.TOP | Gravity.RIGHT, screen);
        } else {
            oshinagakiView.showAt(screen.x - layoutParams.x, layoutParams.y, Gravity.TOP | Gravity.RIGHT, screen);
        }
    }

    /**
     * Gravity TOP|LEFT with x at the pad's right edge puts the list just right of the pad, aligned
     * with its top.
     */
    public final void showOshinagakiRight(Point screen) {
        oshinagakiView.showAt(getWidth() + layoutParams.x, layoutParams.y, Gravity.TOP | Gravity.LEFT, screen);
    }

    /**
     * Records which of the six slots hold history and picks defaultSlot: the requested slot if it
     * is within state and 5 and holds a recording, otherwise the lowest recorded slot, or 0 when
     * none exist. Example: state 3, slot 2 and recordings in 1 and 3 give defaultSlot 1. A
     * negative state only sets defaultSlot to 0.
     */
    public void updateSlotAvailability(SparseArray<ArrayList<GestureTrace.StrokeRecord>> history, int state,
            int slot) {
        selectionState = state;
        if (state >= 0) {
            if (slot <= state && slot <= 5)
                defaultSlot = slot;
            else
                defaultSlot = 0;

            if (slotAvailable == null)
                slotAvailable = new boolean[6];
            int min = -1;
            boolean found = false;
            for (int i = 0; i < slotAvailable.length; i++) {
                // SparseArray.get returns null for a missing key, so absent slots read as empty.
                slotAvailable[i] = history != null && history.get(i) != null;
                if (slotAvailable[i]) {
                    if (min < 0)
                        min = i;
                    if (defaultSlot == i)
                        found = true;
                }
            }
            if (!found) {
                defaultSlot = Math.max(min, 0);
            }
            return;
        }
        defaultSlot = 0;
    }

    /**
     * Gravity BOTTOM|LEFT makes y count from the bottom screen edge. screen.y -
     * layoutParams.y puts the list's bottom at the pad's top.
     */
    public final void showOshinagakiAbove(Point screen) {
        if (getHeight() + layoutParams.y > screen.y) {
            oshinagakiView.showAt(layoutParams.x, getHeight(), Gravity.BOTTOM | Gravity.LEFT, screen);
        } else {
            oshinagakiView.showAt(layoutParams.x, screen.y - layoutParams.y, Gravity.BOTTOM | Gravity.LEFT, screen);
        }
    }

    public Point getDisplaySizeForCurrot() {
        if (windowManager == null)
            return null;
        return DisplaySizes.getRealScreenSize(windowManager.getDefaultDisplay());
    }

    public int getNativeHeight() {
        return nativeHeight;
    }

    public int getNativeWidth() {
        return nativeWidth;
    }

    /**
     * The label comes from ActionHelper. An icon of 0 means the action's own icon. For action 4
     * the icon follows the target mode, and the label depends on whether that icon is the
     * keep-position icon.
     */
    public final void addActionItem(Context context, int action, int mode, int icon) {
        int label = ActionHelper.getLabelRes(action);
        if (action == 4) {
            if (icon == 0) {
                icon = getGestureIcon(mode, keepPosIconStyle);
            }
            label = icon == R.drawable.icol_keeppos
                    ? R.string.flick_mode_keepcursor
                    : R.string.flick_mode_pointandstroke;
        } else if (icon == 0) {
            icon = ActionHelper.getIconRes(action);
        }
        oshinagakiView.addItem(icon, 0, 0, "", context.getText(label), 0);
    }

    /**
     * Copies the live window position. This is done after a move or resize so minimizing returns
     * to it.
     */
    public void storeNormalPosition() {
        if (isReady()) {
            if (normalPosition == null) {
                normalPosition = new Point(layoutParams.x, layoutParams.y);
            } else {
                normalPosition.set(layoutParams.x, layoutParams.y);
            }
        }
    }

    @Override
    public boolean isAttachedToWindow() {
        return this.attached;
    }

    /**
     * effectSize is 2 * (itemSizePx + dragThreshold), for example 240 px with 48 and 72. A drag
     * past the threshold on one axis, with a total below that, flips the mode relative to
     * closeModeAtDown. Farther out, or back inside the threshold, the mode from the down returns.
     * Returns true when closeMode changes.
     */
    public final boolean updateCloseMode(int absX, int absY) {
        int closingMode;
        int effectSize = itemSizePx * 2 + dragThreshold * 2;

        if ((absX + absY) < effectSize && (dragThreshold < absX || dragThreshold < absY))
            closingMode = closeModeAtDown == 1 ? 0 : 1;
        else
            closingMode = closeModeAtDown;

        if (closingMode < 0 || closingMode == closeMode) {
            return false;
        } else {
            closeMode = closingMode;
            return true;
        }
    }

    public final int getSelectedSlot() {
        return selectionState == 0 ? 0 : defaultSlot;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Applies new bounds and returns whether anything was tried. The Rect's left and top are
     * clamped to 0 in place, and empty rects or unchanged bounds are rejected. The size is cut to
     * end at the screen edge, for example left 800 and right 1200 on a 1080 px screen gives 280.
     * It is written back into nativeWidth and nativeHeight, swapped for rotation 1 or 3, so later
     * updateWindowSize calls keep it.
     */
    public final boolean resizeTo(Rect newSize) {
        if (newSize == null)
            return false;
        int left = layoutParams.x;
        int top = layoutParams.y;
        int right = layoutParams.x + layoutParams.width;
        int bottom = layoutParams.y + layoutParams.height;

        if (newSize.left < 0)
            newSize.left = 0;
        if (newSize.top < 0)
            newSize.top = 0;
        if (newSize.left >= newSize.right || newSize.top >= newSize.bottom)
            return false;

        Point screen = getDisplaySizeForCurrot();
        if (screen == null)
            return false;

        if (newSize.left == left && newSize.top == top && newSize.right == right && newSize.bottom == bottom)
            return false;

        int outerWidth = newSize.right <= screen.x
                ? newSize.right - newSize.left : screen.x - newSize.left;
        int outerHeight = newSize.bottom <= screen.y
                ? newSize.bottom - newSize.top : screen.y - newSize.top;
        if (outerWidth != layoutParams.width || outerHeight != layoutParams.height) {

            switch (rotationIndex) {
                case 1:
                case 3:
                    nativeWidth = outerHeight;
                    nativeHeight = outerWidth;
                    break;
                default:
                    nativeWidth = outerWidth;
                    nativeHeight = outerHeight;
                    break;
            }
            updateWindowSize(rotationIndex);
        }

        // When the position is unchanged, fitToScreen still pushes the new size.
        if (!setWindowPosition(newSize.left, newSize.top) && attached)
            fitToScreen();

        return true;
    }

    /**
     * Ignored while minimized. Any call clears trash mode and the other two pads.
     */
    public void setMenuPad(boolean show) {
        if (minimized) {
            return;
        }
        menuPadShown = show;
        trashMode = false;
        recordPadShown = false;
        numPadShown = false;
        applyAlpha();
    }

    /**
     * Switches back to the default mode when the current mode does not use a count. It then shows
     * the number pad starting from the newest history count, or 3 when there is none.
     */
    public void setNumPad(boolean show) {
        if (minimized) {
            return;
        }
        if (show && !isNormalTouchMode()) {
            setTouchMode(defaultMode);
            saveTouchState(prefs);
            if (listener != null) {
                ((AccService.AccServiceBridge) listener).onTouchModeChanged(touchMode == 1,
                        touchMode == 1 || touchMode == 4, false);
            }
        }
        int repeat = repeatHistory != null && repeatHistory.size() > 0 ? repeatHistory.get(0).intValue() : 3;
        padViews.setRepeatCount(repeat);
        numPadShown = true;
        trashMode = false;
        recordPadShown = false;
        menuPadShown = false;
        applyAlpha();
    }

    /**
     * Stores the position, and moves the window there only when not minimized.
     */
    public void setPadPos(Point point) {
        if (normalPosition == null) {
            normalPosition = new Point(point.x, point.y);
        } else {
            normalPosition.set(point.x, point.y);
        }
        if (!minimized) {
            setWindowPoint(normalPosition);
        }
    }

    /**
     * The slot must lie within 0 and selectionState and inside slotAvailable.
     */
    public final boolean isSlotAvailable(int slot) {
        if (selectionState >= 0 && slot >= 0 && slot <= selectionState) {
            if (slotAvailable != null && slot < slotAvailable.length) {
                return slotAvailable[slot];
            }
        }
        return false;
    }

    /**
     * Maps drag distance to a slot from 0 to maxIndex, and returns -1 when maxIndex is below 1.
     * Inside the threshold the slot is 0. After that, each itemSizePx steps one slot, forward for
     * a vertical-first drag and backward for a horizontal-first one, with wrapping. Example:
     * threshold 72, item 48, maxIndex 8 and a horizontal distance of 130 give -2, which wraps to
     * 7.
     */
    public final int resolveSlot(int absX, int absY, int maxIndex) {
        int count = maxIndex + 1;
        if (count > 1) {
            if (slideDirection == 0) {
                slideDirection = absX <= absY ? 1 : -1;
            }
            int distance = absX + absY;
            int slot;
            if (distance < dragThreshold) {
                slot = 0;
            } else {
                slot = ((distance - dragThreshold) / itemSizePx + 1) * slideDirection;
            }
            while (slot < 0)
                slot += count;
            return lastSlot = slot % count;
        }
        return -1;
    }

    /**
     * Returns speedCount when the anchor is at most tapInterval ms old and the last sample stayed
     * within tapSlop px of it on both axes, otherwise 0. Example: tapInterval 200 and an anchor at
     * 1000 pass at 1150 and fail at 1250.
     */
    public final int getTapCount(long now) {
        if (tapInterval <= 0) {
            return 0;
        }
        if (now - tapInterval > anchorTime) {
            return 0;
        }
        if (tapSlop > 0 && (Math.abs(anchorPoint.x - lastTouchPoint.x) >= tapSlop
                || Math.abs(anchorPoint.y - lastTouchPoint.y) >= tapSlop)) {
            return 0;
        }
        return speedCount;
    }

    /**
     * Same test as getTapCount. It returns the anchorPoint field itself, which callers only read.
     */
    public final Point getActivePoint(long now) {
        if (tapInterval <= 0) {
            return null;
        }
        if (now - tapInterval > anchorTime) {
            return null;
        }
        if (tapSlop > 0 && (Math.abs(anchorPoint.x - lastTouchPoint.x) >= tapSlop
                || Math.abs(anchorPoint.y - lastTouchPoint.y) >= tapSlop)) {
            return null;
        }
        return anchorPoint;
    }

    /**
     * Example: itemSizePx 48 with a 300 x 270 pad gives max(48, 90) = 90.
     */
    public final int getTouchSize() {
        return Math.max(itemSizePx, Math.min(nativeWidth, nativeHeight) / 3);
    }

    /**
     * Turns the angle step in bits 16 to 19 of gestureState into degrees. Step 0 and unknown steps
     * give 0.
     */
    public final float getFlickAngle() {
        float angle = 0.0F;
        switch (gestureState & 0x000f0000) {
            case 0x00010000:
                angle = 30.0f;
                break;
            case 0x00020000:
                angle = 45.0f;
                break;
            case 0x00030000:
                angle = 60.0f;
                break;
            case 0x00040000:
                angle = 90.0f;
                break;
            case 0x00050000:
                angle = 120.0f;
                break;
            case 0x00060000:
                angle = 135.0f;
                break;
            case 0x00070000:
                angle = 150.0f;
                break;
        }
        return angle;
    }

    /**
     * What the pad asks of the service. AccService.AccServiceBridge implements it.
     */
    public interface PadListener {
        boolean runItem(StoredItem item, int direction);

        boolean tap(int depth, boolean delayHide, int repeat, int interval);

        Point getDefaultPadPos(int rotationIndex, int padWidth, int padHeight);

        boolean isMacroActive(boolean strict);

        void moveCursor(int dx, int dy, boolean updatePos, boolean lockX, boolean lockY);

        boolean performAction(int type);

        boolean finishPinch(int first, int second, float angle, int tapCount);

        boolean pinch(boolean tap, int dx, int dy, int width, int height, int iconRes, float angle, boolean applyPos);

        /**
         * repeat values passed here are -2 in trash mode, -1 while a macro is active, 0, or a
         * count of at least 1.
         */
        boolean playSlot(int slot, int repeat);

        void onTouchModeChanged(boolean simplified, boolean updatePos, boolean ignore);

        boolean setPointMode(boolean tracked);

        /**
         * perform is false for the down and each move, and true for the release.
         */
        boolean swipe(boolean perform, int area, int dx, int dy, int threshold, int repeat, int interval);
    }
}
