/*
 * Places the menu, info and close buttons of an overlay pad on a 3x3 grid numbered 1 to 9, with 5
 * as the center that holds no button, and anchors the pad's root view beside them. ButtonConfig
 * holds the configured slots and repeat settings and writes them to preferences. applyRotation
 * copies its slots into menuSlot, infoSlot and closeSlot, turning them with the display rotation
 * when rotate is on. The getters, setExpanded, setRotationIcon and layoutView all read those three
 * slots, so applyRotation has to run after state is set and before them. The caller fills in the
 * per-position button and label fields; applyButton, fadeIn and setVisibleFlag skip null views.
 */
package com.welralio.simplepad;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.ui.OverlayLayout;

public class PadButtonLayout {

    /**
     * Seven triples of grid positions; setPositions falls back to the first, {1, 2, 3}, when any
     * requested position is negative.
     */
    public static final int[][] POSITION_GROUPS = {
            {1, 2, 3}, {3, 6, 9}, {1, 4, 7}, {7, 8, 9},
            {1, 3, 9}, {2, 6, 8}, {2, 4, 8},
    };

    /**
     * Configured slots of the menu, info and close buttons (indices 0, 1 and 2 of positions),
     * whether they follow display rotation, and the repeat count and interval that save writes.
     */
    public static class ButtonConfig {
        public int[] positions;
        public boolean rotate;
        public int repeat;
        public int repeatMs;

        /**
         * positions is nulled first so that setPositions allocates the array and, given -1s, fills
         * it with the default 1, 2, 3.
         */
        public ButtonConfig() {
            positions = null;
            repeat = 0;
            repeatMs = 250;
            setPositions(-1, -1, -1);
            rotate = true;
        }

        /**
         * The array is reused once allocated. A single negative argument discards all three, e.g.
         * (4, -1, 6) stores 1, 2, 3; values above 9 are stored unchecked.
         */
        public void setPositions(int posMenu, int posInfo, int posClose) {
            if (positions == null) {
                positions = new int[3];
            }
            if (posMenu < 0 || posInfo < 0 || posClose < 0) {
                posMenu = POSITION_GROUPS[0][0];
                posInfo = POSITION_GROUPS[0][1];
                posClose = POSITION_GROUPS[0][2];
            }
            positions[0] = posMenu;
            positions[1] = posInfo;
            positions[2] = posClose;
        }

        /**
         * Copies positions and rotate only, so repeat and repeatMs keep their values. A null
         * source or a null source array leaves this config untouched.
         */
        public void copyFrom(ButtonConfig src) {
            if (src == null || src.positions == null) return;
            for (int i = 0 ; i < 3; i ++) {
                positions[i] = src.positions[i]; // array copy needed
            }
            rotate = src.rotate;
        }

        /**
         * Returns -1 for an index outside 0..2, which save would then write.
         */
        public int getPosition(int nth) {
            if (nth >= 0 && nth < 3) {
                return positions[nth];
            }
            return -1;
        }

        /**
         * True when any of the three buttons uses pos; with the defaults, 2 is found and 5 is not.
         */
        public boolean containsPosition(int pos) {
            for (int i = 0; i < 3; i ++) {
                if (positions[i] == pos) return true;
            }
            return false;
        }

        /**
         * A null editor writes nothing. apply() updates the in-memory preferences at once and
         * writes to disk in the background.
         */
        public void save(SharedPreferences.Editor editor) {
            if (editor == null) return;
                editor
                        .putBoolean("padbtnrot", rotate)
                        .putInt("padbtnmenu", getPosition(0))
                        .putInt("padbtninfo", getPosition(1))
                        .putInt("padbtnclose", getPosition(2))
                        .putInt("padbtnrepeat", repeat)
                        .putInt("padbtnrepeatms", repeatMs)
                        .apply();
            }
        }

    public OverlayLayout overlayLayout;
    public Rect bounds;
    public ButtonConfig state;

    // slots of the menu, info and close buttons
    public int menuSlot, infoSlot, closeSlot;
    // first(menu)
    public boolean firstEnabled;
    // second(info)
    public boolean secondEnabled;
    /**
     * Button views indexed by grid position; there is no button5 because position 5 is the center.
     */
    public android.widget.ImageView button1;
    public android.widget.ImageView button2;
    public android.widget.ImageView button3;
    public android.widget.ImageView button4;
    public android.widget.ImageView button6;
    public android.widget.ImageView button7;
    public android.widget.ImageView button8;
    public android.widget.ImageView button9;
    /**
     * Labels paired with the buttons at the same grid position.
     */
    public androidx.appcompat.widget.AppCompatTextView label1;
    public androidx.appcompat.widget.AppCompatTextView label2;
    public androidx.appcompat.widget.AppCompatTextView label3;
    public androidx.appcompat.widget.AppCompatTextView label4;
    public androidx.appcompat.widget.AppCompatTextView label6;
    public androidx.appcompat.widget.AppCompatTextView label7;
    public androidx.appcompat.widget.AppCompatTextView label8;
    public androidx.appcompat.widget.AppCompatTextView label9;
    public android.graphics.drawable.Drawable buttonDrawable;
    public android.graphics.drawable.Drawable infoDrawable;
    public android.graphics.ColorFilter tintFilter;
    public int tintLevel;
    public int menuCount;
    /**
     * Last value given to setExpanded. Because it starts true, the first setExpanded(true) sets
     * visibility without a fade.
     */
    public boolean expanded;
    public int pendingSlot;
    public int padRotation;

    /**
     * Starts with the default slots 1, 2, 3, matching POSITION_GROUPS[0], with both optional
     * buttons enabled and no views or state attached yet.
     */
    public PadButtonLayout() {
        bounds = null;
        state = null;
        buttonDrawable = null;
        infoDrawable = null;
        tintFilter = null;
        overlayLayout = null;
        padRotation = 0;
        pendingSlot = 0;
        expanded = true;
        menuSlot = 1;
        infoSlot = 2;
        closeSlot = 3;
        firstEnabled = true;
        secondEnabled = true;

        button1 = null;
        button2 = null;
        button3 = null;
        button4 = null;
        button6 = null;
        button7 = null;
        button8 = null;
        button9 = null;
        label1 = null;
        label2 = null;
        label3 = null;
        label4 = null;
        label6 = null;
        label7 = null;
        label8 = null;
        label9 = null;
    }

    /**
     * A srcId of 0 leaves the image, background and rotation as they are and only sets visibility;
     * otherwise any earlier rotation is reset to 0. Hidden buttons use GONE, so they take no
     * space.
     */
    public static void applyButton(android.widget.ImageView button,
                                  int srcId,
                                  android.graphics.drawable.Drawable bg,
                                  boolean visible) {
        if (button == null) return;
        if (srcId != 0) {
            button.setImageResource(srcId);
            button.setBackground(bg);
            button.setRotation(0);
        }
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void applyRotation(int rotation) {
        // state must be set before this is called. With rotate off, the configured slots are used
        // unchanged.
        if (state.rotate) {
            // Each configured slot is turned with the display, e.g. at ROTATION_90 the default 1,
            // 2, 3 become 7, 4, 1.
            menuSlot = mapPosition(state.getPosition(0), rotation);
            infoSlot = mapPosition(state.getPosition(1), rotation);
            closeSlot = mapPosition(state.getPosition(2), rotation);
        } else {
            int[] pos = state.positions;
            menuSlot = pos[0];
            infoSlot = pos[1];
            closeSlot = pos[2];
        }
    }

    /**
     * At ROTATION_90 corner 1 goes to 7 and edge 2 goes to 4. At ROTATION_180 each position goes
     * to its opposite, 10 minus it. At ROTATION_270, 1 goes to 3. Position 5, values outside 1..9
     * and any other rotation value are returned unchanged.
     */
    public final int mapPosition(int pos, int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                switch (pos) {
                    case 1: pos = 7; break;
                    case 2: pos = 4; break;
                    case 3: pos = 1; break;
                    case 4: pos = 8; break;
                    case 6: pos = 2; break;
                    case 7: pos = 9; break;
                    case 8: pos = 6; break;
                    case 9: pos = 3; break;
                }
                break;
            case Surface.ROTATION_180:
                switch (pos) {
                    case 1: pos = 9; break;
                    case 2: pos = 8; break;
                    case 3: pos = 7; break;
                    case 4: pos = 6; break;
                    case 6: pos = 4; break;
                    case 7: pos = 3; break;
                    case 8: pos = 2; break;
                    case 9: pos = 1; break;
                }
                break;
            case Surface.ROTATION_270:
                switch (pos) {
                    case 1: pos = 3; break;
                    case 2: pos = 6; break;
                    case 3: pos = 9; break;
                    case 4: pos = 2; break;
                    case 6: pos = 8; break;
                    case 7: pos = 1; break;
                    case 8: pos = 4; break;
                    case 9: pos = 7; break;
                }
                break;
        }
        return pos;
    }

    /**
     * Hides every grid button and label not in use. The parameters shadow the fields of the same
     * names and name the three buttons to keep.
     */
    public final void updateVisibility(ImageView button1, ImageView button2, ImageView button3) {
        hideOthers(this.button1, label1, button1, button2, button3);
        hideOthers(this.button2, label2, button1, button2, button3);
        hideOthers(this.button3, label3, button1, button2, button3);
        hideOthers(this.button4, label4, button1, button2, button3);
        hideOthers(this.button6, label6, button1, button2, button3);
        hideOthers(this.button7, label7, button1, button2, button3);
        hideOthers(this.button8, label8, button1, button2, button3);
        hideOthers(this.button9, label9, button1, button2, button3);
    }

    /**
     * Only a change from collapsed to expanded animates, fading in the enabled buttons and the
     * info label. Every other call, including expanding while already expanded, sets visibility at
     * once, and collapsing hides all three buttons and the info label. The close button ignores
     * the enabled flags.
     */
    public void setExpanded(boolean isExpanded) {
        final boolean expNow = expanded;
        final android.widget.ImageView button1 = this.getFirstButton(),
                button2 = this.getSecondButton(), button3 = this.getThirdButton();
        // Only the label at the info slot is shown or hidden here.
        androidx.appcompat.widget.AppCompatTextView label2 = getLabelView(infoSlot);
        if (!expNow && isExpanded) {
            //start expanding
            if (firstEnabled) fadeIn(button1);
            if (secondEnabled) {
                fadeIn(button2);
                fadeIn(label2);
            }
            fadeIn(button3);

        } else {
            setVisibleFlag(button1, isExpanded && firstEnabled);
            setVisibleFlag(button2, isExpanded && secondEnabled);
            setVisibleFlag(label2, isExpanded && secondEnabled);
            setVisibleFlag(button3, isExpanded);
        }
        expanded = isExpanded;
    }

    /**
     * Starting from alpha 0 makes the view fade in even if it was already visible. Clearing the
     * listener stops one left on the view's shared animator from firing when this fade ends.
     */
    public static void fadeIn(View view) {
        if (view == null) return;
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f)
                .setDuration(200)
                .setListener(null);
    }

    /**
     * A view that is one of the kept buttons other than button3 is left as it is. For button3, the
     * button stays but its label is hidden. Any other view is hidden together with its label.
     * label must not be null whenever either of the last two cases is reached.
     */
    public static void hideOthers(ImageView imageView, View label, ImageView button1, ImageView button2, ImageView button3) {
        if (imageView == null) return;
        if (imageView == button1 || imageView == button2 || imageView == button3) {
            if (imageView != button3) return;
        } else {
            imageView.setVisibility(View.GONE);
        }
        label.setVisibility(View.GONE);
    }

    public static void setVisibleFlag(View view, boolean visible) {
        if (view == null) return;
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each getter returns the view at the current slot, or null when the slot is not one of 1 to 4
     * or 6 to 9.
     */
    public android.widget.ImageView getFirstButton() {
        return getButtonView(menuSlot);
    }

    public android.widget.ImageView getSecondButton() {
        return getButtonView(infoSlot);
    }

    public android.widget.ImageView getThirdButton() {
        return getButtonView(closeSlot);
    }

    /**
     * Gives null for 5 and for any value outside 1..9.
     */
    public final androidx.appcompat.widget.AppCompatTextView getLabelView(int pos) {
        switch (pos) {
            case 1: return label1;
            case 2: return label2;
            case 3: return label3;
            case 4: return label4;
            case 6: return label6;
            case 7: return label7;
            case 8: return label8;
            case 9: return label9;
        }
        return null;
    }

    /**
     * Same mapping as getLabelView, for buttons.
     */
    public final android.widget.ImageView getButtonView(int pos) {
        switch (pos) {
            case 1: return button1;
            case 2: return button2;
            case 3: return button3;
            case 4: return button4;
            case 6: return button6;
            case 7: return button7;
            case 8: return button8;
            case 9: return button9;
        }
        return null;
    }

    /**
     * Uses the minimize icon while expanded and the expand icon otherwise, turned by where the
     * close button sits: 270 degrees at 1 or 4, 180 at 7 or 8, 90 at 9, and 0 at 2, 3, 6 or any
     * other slot.
     */
    public void setRotationIcon(android.widget.ImageView rotationButton, android.graphics.drawable.Drawable bg, boolean expanded) {
        if (rotationButton == null) return;
        int drawableId = expanded ? R.drawable.icol_minimize
                :R.drawable.icol_expand;
        float rotation = 0f;
        switch (closeSlot) {
            case 1:
            case 4: rotation = 270f; break;
            case 7:
            case 8: rotation = 180f; break;
            case 9: rotation = 90f; break;
        }
        rotationButton.setImageResource(drawableId);
        rotationButton.setBackground(bg);
        rotationButton.setRotation(rotation);
        rotationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Anchors rootView to the buttons along one edge of the grid and returns true once layout
     * params are applied. It returns false for a null root, or when the anchors match the cached
     * ones but no params were ever built.
     */
    public boolean layoutView(View rootView, int margin) {
        boolean result = false;
        if (rootView == null) return false;
        if (overlayLayout == null) overlayLayout = new OverlayLayout();
        if (bounds == null) {
            bounds = new Rect(0, 0, 0, 0);
        } else {
            bounds.set(0, 0, 0, 0);
        }

        // generate layout info
        final Rect rc = (bounds);
        if (rc != null) {
            rc.set(0, 0, 0, 0);
            // First each side counts how many of the three slots touch it, e.g. slots 1, 2, 3 give
            // top 3, left 1, right 1 and bottom 0.
            expandRect(rc, menuSlot);
            expandRect(rc, infoSlot);
            expandRect(rc, closeSlot);
            // A side touched by two or more slots is replaced by the id of the button to anchor
            // to, preferring the middle position over the corners, so bounds ends up holding view
            // ids, not pixels. For slots 1, 2, 3 only top is set, to button2's id, and the other
            // sides become 0.
            rc.left = (rc.left >= 2 ? resolveSlot(4, 1, 7) : 0);
            rc.top = (rc.top >= 2 ? resolveSlot(2, 1, 3) : 0);
            rc.right = (rc.right >= 2 ? resolveSlot(6, 3, 9) : 0);
            rc.bottom = (rc.bottom >= 2 ? resolveSlot(8, 7, 9) : 0);
        }
        // apply into layout
        {
            final OverlayLayout oll = overlayLayout;
            final Rect buttonsRcExp = bounds;
            if (oll != null && buttonsRcExp != null) {
                final int anchorLeft = buttonsRcExp.left;
                final int anchorRight = buttonsRcExp.right;
                final int anchorTop = buttonsRcExp.top;
                final int anchorBottom = buttonsRcExp.bottom;

                // New params are built only when an anchor changes; otherwise the cached params are
                // reused.
                if (oll.anchorLeftId != anchorLeft ||
                        oll.anchorTopId != anchorTop ||
                        oll.anchorRightId != anchorRight ||
                        oll.anchorBottomId != anchorBottom) {
                    final int layoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT,
                            layoutHeight = RelativeLayout.LayoutParams.MATCH_PARENT;
                    // Both dimensions match the parent, so the root fills the space left between
                    // its anchors. Rules are added only for non-zero anchors.
                    oll.layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
                    // The margin is used on every anchored edge.
                    if (anchorLeft != 0) {
                        oll.layoutParams.addRule(RelativeLayout.RIGHT_OF, anchorLeft);
                        oll.layoutParams.leftMargin = margin;
                    }
                    if (anchorTop != 0) {
                        oll.layoutParams.addRule(RelativeLayout.BELOW, anchorTop);
                        oll.layoutParams.topMargin = margin;
                    }
                    if (anchorRight != 0) {
                        oll.layoutParams.addRule(RelativeLayout.LEFT_OF, anchorRight);
                        oll.layoutParams.rightMargin = margin;
                    }
                    if (anchorBottom != 0) {
                        oll.layoutParams.addRule(RelativeLayout.ABOVE, anchorBottom);
                        oll.layoutParams.bottomMargin = margin;
                    }
                    // The anchors are stored so that the next call with the same slots reuses
                    // these params.
                    oll.anchorLeftId = anchorLeft;
                    oll.anchorTopId = anchorTop;
                    oll.anchorRightId = anchorRight;
                    oll.anchorBottomId = anchorBottom;
                }
                final RelativeLayout.LayoutParams lp = oll.layoutParams;
                if (lp != null) {
                    rootView.setLayoutParams(lp);
                    result = true;
                }
            }
        }
        return result;
    }

    // id of the button at posMain, else at posSubLeft, else at posSubRight; 0 if none is used
    public final int resolveSlot(int posMain, int posSubLeft, int posSubRight) {
        // E.g. for the left edge with slots 1, 4, 7 the middle 4 wins. With slots 1, 7, 9 the left
        // count is 2 and button1's id is returned.
        if (menuSlot == posMain ||
                infoSlot == posMain ||
                closeSlot == posMain) {
            return getButtonId(posMain);
        }
        if (menuSlot == posSubLeft ||
                infoSlot == posSubLeft ||
                closeSlot == posSubLeft) {
            return getButtonId(posSubLeft);
        }
        if (menuSlot == posSubRight ||
                infoSlot == posSubRight ||
                closeSlot == posSubRight) {
            return getButtonId(posSubRight);
        }
        return 0;
    }

    /**
     * Returns 0 when no button view is held for pos.
     */
    public final int getButtonId(int pos) {
        View v = getButtonView(pos);
        return (v == null ? 0 : v.getId());
    }

    /**
     * Adds one to each side that pos lies on: corners count for two sides, edge middles for one,
     * and 5 or any other value for none.
     */
    public final void expandRect(Rect rect, int pos) {
        switch (pos) {
            case 1:
                rect.left ++;
                rect.top ++; break;
            case 2:
                rect.top ++; break;
            case 3:
                rect.top ++;
                rect.right ++; break;
            case 4:
                rect.left ++; break;
            case 6:
                rect.right ++; break;
            case 7:
                rect.left ++;
                rect.bottom ++; break;
            case 8:
                rect.bottom ++; break;
            case 9:
                rect.right ++;
                rect.bottom ++; break;
            case 5:
                break;
        }
    }

    public void setRepeatCount(int buttonRepeat) {
        // state must be set. The count is clamped to 0..99, e.g. -5 becomes 0 and 150 becomes 99.
        state.repeat = Math.min(Math.max(buttonRepeat, 0), 99);
    }

    /**
     * Clamps pos in place so that a width by height box stays within size, and returns false if it
     * had to move. E.g. with size.x 1000 and width 200, an x of -10 becomes 0 and an x of 900
     * becomes 800. A null pos returns false; size must not be null.
     */
    public final boolean fitsOnScreen(android.graphics.Point pos, int width, int height, android.graphics.Point size) {
        if (pos == null) return false;
        boolean fits = true;
        if (pos.x < 0) {
            pos.x = 0;
            fits = false;
        } else if (pos.x + width > size.x) {
            pos.x = size.x - width;
            fits = false;
        }
        if (pos.y < 0) {
            pos.y = 0;
            fits = false;
        } else if (pos.y + height > size.y) {
            pos.y = size.y - height;
            fits = false;
        }
        return fits;
    }

}
