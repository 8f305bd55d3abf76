/*
 * Runs the pad setup screen as a fragment that steps through the stages kept in mode. The stages
 * are permission prompts (0, 1), a main menu (2), drawing the pad area on a preview (3), speed,
 * layout and edge options (4), appearance (5, 6) and flick list options (7). Click, long-click,
 * touch and popup menu callbacks edit padState, the working copy of the pad settings, and mostly
 * save it through PrefsHelper.PadSettings before calling updateUi, which shows the panel for the
 * current mode and redraws the preview. padRect holds the pad in screen coordinates and touchArea
 * holds the area drawn on the preview in its own coordinates; toScreenRect joins the two when the
 * size step is finished. backupState and savedPositions keep what was stored when the screen
 * opened, for the reset buttons, and refreshAll chooses the starting step on resume and after
 * rotation.
 */
package com.welralio.simplepad;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import app.ui.AccessibilityUtils;
import app.ui.BackKeyListener;
import app.ui.ButtonOverlayPrefs;
import app.ui.MainActivityFragment;
import app.ui.CacheRefreshListener;
import app.ui.StoredItem;
import app.ui.TiledBitmaps;
import color.ColorFilterUtil;

import java.util.ArrayList;

public class OverlayDialog extends MainActivityFragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, MenuPopups.MenuCallback{
    /**
     * Edge masks offered in the edge submenu, in menu order. Each one is sent back with 0x1000
     * added, so onItemClick can tell a mask choice from the other edge menu ids, and the chosen
     * mask is stored in padState.edgeMask.
     */
    public static final int[] EDGE_MASKS=new int[]{0x0f, 0x09, 0x0c, 0x03, 0x06, 0x0d, 0x07, 0x0b, 0x0e};
    /**
     * Widths stored in edgeDp, largest first. The edge menu labels the current width by the
     * first entry not above it: 30 falls on 24, index 2, and anything under 16 shows the last
     * label. Indices line up with getEdgeAdjustLabel.
     */
    public static final int[] EDGE_ADJUST_WIDTHS=new int[]{42,32,24,16};
    /**
     * Labels for the eight button layouts, indexed the same as BUTTON_LAYOUT_ICONS and
     * BUTTON_LAYOUT_SLOTS; the index is also the id of the layout's menu entry.
     */
    public static final int[] BUTTON_LAYOUT_LABELS=new int[]{
            R.string.padcalib_btn_layouttop,
            R.string.padcalib_btn_layoutright,
            R.string.padcalib_btn_layoutleft,
            R.string.padcalib_btn_layoutbottom,
            R.string.padcalib_btn_layouttrcorner,
            R.string.padcalib_btn_layouttlcorner,
            R.string.padcalib_btn_layoutbrcorner,
            R.string.padcalib_btn_layoutblcorner};
    public static final int[] BUTTON_LAYOUT_ICONS=new int[]{
            R.drawable.ic_menu_layouttop,
            R.drawable.ic_menu_layoutright,
            R.drawable.ic_menu_layoutleft,
            R.drawable.ic_menu_layoutbottom,
            R.drawable.ic_menu_layouttr,
            R.drawable.ic_menu_layouttl,
            R.drawable.ic_menu_layoutbr,
            R.drawable.ic_menu_layoutbl};
    /**
     * Three slot numbers per layout. findButtonLayoutIndex takes the first row whose three slots
     * are all present in the button state, and setPositions hands them out in the order that a
     * LAYOUT_ORDER_PERMS row gives. Rows share slots, so the order of the rows decides between two
     * sets that both match.
     */
    public static final int[][] BUTTON_LAYOUT_SLOTS=new int[][]{
            new int[]{1,2,3},
            new int[]{3,6,9},
            new int[]{1,4,7},
            new int[]{7,8,9},
            new int[]{1,3,9},
            new int[]{1,3,7},
            new int[]{3,7,9},
            new int[]{1,7,9}};
    /**
     * Labels parallel to LAYOUT_ORDER_PERMS; the order submenu gives entry i the id 256 plus i.
     */
    public static final int[] LAYOUT_ORDER_LABELS=new int[]{
            R.string.padcalib_btn_layoutorder123,
            R.string.padcalib_btn_layoutorder321,
            R.string.padcalib_btn_layoutorder132,
            R.string.padcalib_btn_layoutorder213,
            R.string.padcalib_btn_layoutorder231,
            R.string.padcalib_btn_layoutorder312};
    /**
     * Each row says which slot of the layout goes to button positions 0, 1 and 2. With layout
     * {3,6,9} and row {2,0,1} the buttons get slots 9, 3 and 6. The six rows cover every order of
     * three items, and row 0 is the identity, which the layout menu shows as the default order.
     */
    public static final int[][] LAYOUT_ORDER_PERMS=new int[][]{
            new int[]{0,1,2},
            new int[]{2,1,0},
            new int[]{0,2,1},
            new int[]{1,0,2},
            new int[]{2,0,1},
            new int[]{1,2,0}};
    /**
     * The index is stored in padSkin and shared with PAD_SKIN_ICONS. Skins 4 and above are
     * tinted by the hue filter.
     */
    public static final int[] PAD_SKIN_LABELS=new int[]{
            R.string.padcalib_skin_padtype_glass0,
            R.string.padcalib_skin_padtype_darkmat1,
            R.string.padcalib_skin_padtype_plainlight,
            R.string.padcalib_skin_padtype_plaindark,
            R.string.padcalib_skin_padtype_color,
            R.string.padcalib_skin_padtype_colorframe,
            R.string.padcalib_skin_padtype_colorplain};
    public static final int[] PAD_SKIN_ICONS=new int[]{
            R.drawable.ic_padglass,
            R.drawable.ic_padmat,
            R.drawable.ic_padplain,
            R.drawable.ic_padplaindark,
            R.drawable.ic_padcolor,
            R.drawable.ic_padcolorframe,
            R.drawable.ic_padcolorplain};
    /**
     * Twelve button styles share four labels, three styles to a label, and the menu formats each
     * label with i%3, so styles 0, 1 and 2 show the first label with 0, 1 and 2. The index is
     * stored in buttonStyle, and styles 9 and above are tinted by the hue filter.
     */
    public static final int[] BUTTON_SKIN_LABELS=new int[]{
            R.string.padcalib_skin_buttonskinglass,
            R.string.padcalib_skin_buttonskinglass,
            R.string.padcalib_skin_buttonskinglass,
            R.string.padcalib_skin_buttonskinframe,
            R.string.padcalib_skin_buttonskinframe,
            R.string.padcalib_skin_buttonskinframe,
            R.string.padcalib_skin_buttonskinmat,
            R.string.padcalib_skin_buttonskinmat,
            R.string.padcalib_skin_buttonskinmat,
            R.string.padcalib_skin_buttonskincolor,
            R.string.padcalib_skin_buttonskincolor,
            R.string.padcalib_skin_buttonskincolor};
    /**
     * Parallel to BUTTON_SKIN_LABELS; its length bounds the style ids that onItemClick accepts.
     */
    public static final int[] BUTTON_SKIN_ICONS=new int[]{
            R.drawable.ic_button0,
            R.drawable.ic_button1,
            R.drawable.ic_button2,
            R.drawable.ic_button3,
            R.drawable.ic_button4,
            R.drawable.ic_button5,
            R.drawable.ic_button6,
            R.drawable.ic_button7,
            R.drawable.ic_button8,
            R.drawable.ic_button9,
            R.drawable.ic_button10,
            R.drawable.ic_button11};
    /**
     * Flick types by menu id: 0 clears padState.items and 1 opens the recent-app count menu. The
     * custom list entry comes after these with id 255.
     */
    public static final int[] FLICK_TYPE_LABELS=new int[]{
            R.string.padcalib_flick_typecommands0,
            R.string.padcalib_flick_typerecentapps1};
    /**
     * The labels and FLICK_LIST_ICONS share the index stored directly in oshinagakiMode, so the
     * two tables must keep the same length.
     */
    public static final int[] FLICK_LIST_LABELS=new int[]{
            R.string.padcalib_flick_dontshowlist0,

            R.string.padcalib_flick_showlistdefault1,
            R.string.padcalib_flick_showlistleft2,
            R.string.padcalib_flick_showlistright3,
            R.string.padcalib_flick_showlisttop4,
            R.string.padcalib_flick_showlistbottom5};
    public static final int[] FLICK_LIST_ICONS=new int[]{
            R.drawable.ic_menu_close,

            R.drawable.ic_menu_flicklist,
            R.drawable.ic_menu_flicklist_left,
            R.drawable.ic_menu_flicklist_right,
            R.drawable.ic_menu_flicklist_top,
            R.drawable.ic_menu_flicklist_bottom};
    /**
     * Parallel to FLICK_SENS_ICONS and FLICK_SENS_VALUES; the menu id of each entry is its index.
     */
    public static final int[] FLICK_SENS_LABELS=new int[]{
            R.string.padcalib_flick_sensmax,
            R.string.padcalib_flick_senshigh,
            R.string.padcalib_flick_sensnormal,
            R.string.padcalib_flick_senslow,
            R.string.padcalib_flick_sensmin};
    public static final int[] FLICK_SENS_ICONS=new int[]{
            R.drawable.ic_menu_flicksens_veryhigh,
            R.drawable.ic_menu_flicksens_high,
            R.drawable.ic_menu_flicksens_normal,
            R.drawable.ic_menu_flicksens_low,
            R.drawable.ic_menu_flicksens_verylow};
    /**
     * Stored in flickDp, parallel to the labels. The highest sensitivity has the smallest value,
     * 12; the lowest has 42.
     */
    public static final int[] FLICK_SENS_VALUES=new int[]{
            24/2,
            36/2,
            48/2,
            64/2,
            84/2};
    /**
     * The views below are found in onCreateView and are grouped by the step panel that holds them.
     */
    public TextView statusText=null;
    public TextView stepText=null;
    public FrameLayout showAgainLayout=null;

    /**
     * The image that shows previewBitmap, where the pad outline is drawn. Its location on screen
     * converts between preview and screen coordinates.
     */
    public ImageView previewPadImage=null;
    /**
     * Backing bitmap of previewPadImage. clearPreview sizes it to the view, and rotation drops it
     * so it is made again at the new size.
     */
    public Bitmap previewBitmap=null;
    /**
     * The solid outline frames a drawn area; the dashed one frames the saved or default pad while
     * nothing is drawn.
     */
    public Drawable glassDrawable=null, dashedGlassDrawable=null;

    /**
     * Bounding box of the touches on previewImage during mode 3, in preview coordinates with
     * inclusive edges. It is null until the first touch and after a size reset or rotation.
     */
    public Rect touchArea=null;
    /**
     * Current pad in screen coordinates for the active rotation, with right and bottom inclusive;
     * loadPadRect fills it.
     */
    public Rect padRect=null;
    /**
     * Bits 0x03 stretch the drawn area sideways (1 to the left edge, 2 to the right) and bits 0x0c
     * stretch it vertically (4 to the top, 8 to the bottom); alignRectToPreview applies them.
     */
    public int alignFlags=0;
    /**
     * Every stored size and position, read by loadPadRect when the pad is already configured; the
     * reset buttons write it back through savePadPositions.
     */
    public PadConfig.PadPointStore savedPositions=null;
    /**
     * Converts dp to pixels; 2.0 is used when the display metrics are missing.
     */
    public float density=2.0f;
    /**
     * Smallest pad width and height in pixels. onCreateView sets it to 96dp, which is 192 pixels
     * at density 2.
     */
    public int minPadSize=192;

    /**
     * Working copy of the pad settings that this screen edits. backupState is a second copy kept
     * for the reset buttons, and it is null until a pad has been configured.
     */
    public PadConfig padState=null;
    public PadConfig backupState=null;

    //0: overlay permission required, 1: accessibility service required, 2: menu,
    //3: pad size, 4: buttons, 5 and 6: appearance, 7: flick list
    public int mode=2;
    /**
     * Bit 0x01 of the button overlay setting, read by loadTouchPrefs. While it is false, steps
     * above 3 show showAgainLayout.
     */
    public boolean touchEasyEnabled=false;
    /**
     * Value of padtouchmode, 1 if it is absent, which chooses the usage hint that updateUi shows;
     * it is -1 until first loaded.
     */
    public int touchModeSetting=-1;
    /**
     * Set when the view is created, so the first onResume after that runs refreshAll once.
     */
    public boolean needsRefresh;

    public LinearLayout menuLayout;
    public TextView resetAllButton, menuButtonText, menuAppearanceText, menuFlickText;

    public LinearLayout sizeOptionLayout;
    public ImageView previewImage=null;
    public Bitmap touchBitmap=null;
    /**
     * Touch trace paints: tapPaint for the up event, movePaint for every other event of the first
     * pointer, and multiTouchPaint for each additional pointer.
     */
    public Paint tapPaint=null, movePaint=null, multiTouchPaint=null;
    public TextView alignVerticalText, alignHorizontalText, resetSizeButton, doneSizeButton;

    public LinearLayout adjustOptionLayout;
    public TextView speedText, buttonLayoutText, edgeAxisText, backToSizeButton, doneButton;

    public LinearLayout themeOptionLayout;
    public TextView bgPadText, bgButtonText, cursorLabel, resetAppearanceButton, doneAppearanceButton;
    /**
     * Filter applied to the tinted skin icons. updateHueFilter rebuilds it only when hueValue
     * differs from lastHueValue.
     */
    public ColorFilter tintFilter=null;
    public int hueValue=0;
    public int lastHueValue=0;

    public LinearLayout flickOptionLayout;
    public TextView flickTypeText, flickSensText, flickListText, resetFlickButton, doneFlickButton;

    /**
     * While true, mode 4 shows the four corner test buttons; testSwitchButton toggles it.
     */
    public boolean testMode=false;
    public TextView testSwitchButton, testTopLeftButton, testTopRightButton, testBottomLeftButton, testBottomRightButton;
    /**
     * Padding of the first test button that is touched, captured once. pressedPadding adds 2dp on
     * the left and top so the text shifts while the button is pressed.
     */
    public Rect normalPadding=null, pressedPadding=null;

    public LinearLayout usageLayout;
    public TextView usageTitleText, usageDescText;
    public LinearLayout noteLayout;
    public ImageView noteIcon;
    public TextView noteHiddenText;

    /**
     * Loaded once by refreshAll; onPause ends it if it is running.
     */
    public AnimatorSet tapAnimator=null;
    /**
     * The command dialog, its list, shortcut listener and app info loader belong together, and
     * disposeCommandDialog clears all of them.
     */
    public DVCustomList commandList=null;
    public Dialog commandDialog=null;
    public DVCustomList.ShortcutListener appShortcutListener=null;
    public AppInfoLoader appInfoLoader=null;
    public Dialog listDialog=null;

    /**
     * Reused by alignRectToPreview. Each call overwrites it, so a caller that keeps the result
     * must copy it, as toScreenRect does.
     */
    public Rect scratchRect=null;

    /**
     * When a configured pad is in a step above the menu, back restarts through refreshAll, which
     * lands on the menu while the service is on. Otherwise the press is left unhandled.
     */
    @Override
    public boolean handleBackPressed(){
        if(isPadCustomized()&&mode>2){
            refreshAll();
            return true;
        }
        return false;
    }
    public void dispose(){
    }
    public final void disposeCommandDialog(){
        // All dialog state is dropped together, so the next open builds a fresh list, listener and
        // loader.
        appShortcutListener=null;
        if(commandDialog!=null&&commandDialog.isShowing())commandDialog.dismiss();
        commandDialog=null;
        commandList=null;
        appInfoLoader=null;
    }
    /** Closes the app or shortcut picker opened over the command dialog. */
    public final void clearPicker(){
        if(listDialog!=null&&listDialog.isShowing())listDialog.dismiss();
        listDialog=null;
    }
    /** Keeps the given list as the seed of the next command list edit. */
    public final void saveCommands(ArrayList<StoredItem> items){
        SharedPreferences localPref=getContext().getSharedPreferences("local", Context.MODE_PRIVATE);
        // The old list is removed first, so null leaves no stored list and the next edit starts
        // from fillDefaultCommands.
        StoredItem.removeList(localPref, "editcom");
        if(items!=null)StoredItem.saveList(localPref, "editcom", items);
    }
    @Override
    public void onDismissed(){
    }
    /**
     * Both the picker and the command dialog are closed, so neither outlives the view.
     */
    @Override
    public void onDestroyView(){
        if (listDialog!=null && listDialog.isShowing()){
            listDialog.dismiss();
        }
        listDialog=null;
        disposeCommandDialog();

        // Setting mCalled marks the lifecycle call as handled; the fragment framework checks this
        // flag.
        mCalled = true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Turns on the options menu directly, and asks the host to rebuild it only when the
        // fragment is added and not hidden.
        if(!mHasMenu){
            mHasMenu=true;
            boolean isFragmentActive=this.mHost!=null&&mAdded;
            if(isFragmentActive&&!mHidden)this.mHost.supportInvalidateOptionsMenu();
        }

        // Each create starts with no command dialog state.
        commandList=null;
        commandDialog=null;
        appShortcutListener=null;
        appInfoLoader=null;
    }
    /**
     * Inflates the steps' panels, wires every control to this fragment's listeners, loads the
     * working pad settings and the pad rect, and waits for the preview's first layout before
     * drawing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret=inflater.inflate(R.layout.mafrag_padcalib, container, false);
        Bundle args=this.mArguments;
        if(args!=null){
            int frg_num=args.getInt("num", 0);
        }
        // A tiled grid background; setMode later switches it to the denser grid for the steps of a
        // configured pad.
        ret.setBackground(TiledBitmaps.createTiledDrawable(getResources(), R.drawable.grid64alpha));

        previewPadImage=ret.findViewById(R.id.iv_previewpad);
        statusText=ret.findViewById(R.id.tv_status);
        stepText=ret.findViewById(R.id.tv_step);
        showAgainLayout=ret.findViewById(R.id.fl_showagain);

        menuLayout=ret.findViewById(R.id.ll_menu);
        resetAllButton=ret.findViewById(R.id.tv_resetall);
        menuButtonText=ret.findViewById(R.id.tv_menubutton);
        menuAppearanceText=ret.findViewById(R.id.tv_menuappearance);
        menuFlickText=ret.findViewById(R.id.tv_menuflick);

        sizeOptionLayout=ret.findViewById(R.id.ll_sizeoption);
        previewImage=ret.findViewById(R.id.iv_preview);
        alignVerticalText=ret.findViewById(R.id.tv_alignvertical);
        alignHorizontalText=ret.findViewById(R.id.tv_alignhorizontal);
        resetSizeButton=ret.findViewById(R.id.tv_resetsize);
        doneSizeButton=ret.findViewById(R.id.tv_donesize);

        adjustOptionLayout=ret.findViewById(R.id.ll_adjustoption);
        speedText=ret.findViewById(R.id.tv_speed);
        buttonLayoutText=ret.findViewById(R.id.tv_buttonlayout);
        edgeAxisText=ret.findViewById(R.id.tv_edgeaxis);
        backToSizeButton =ret.findViewById(R.id.tv_backtosize);
        doneButton =ret.findViewById(R.id.tv_donebutton);

        themeOptionLayout=ret.findViewById(R.id.ll_themeoption);
        bgPadText=ret.findViewById(R.id.tv_bgpad);
        bgButtonText=ret.findViewById(R.id.tv_bgbutton);
        cursorLabel=ret.findViewById(R.id.tv_cursor);
        resetAppearanceButton=ret.findViewById(R.id.tv_resetappearance);
        doneAppearanceButton=ret.findViewById(R.id.tv_doneappearance);

        flickOptionLayout=ret.findViewById(R.id.ll_flickoption);
        flickTypeText=ret.findViewById(R.id.tv_flicktype);
        flickSensText=ret.findViewById(R.id.tv_flicksens);
        flickListText=ret.findViewById(R.id.tv_flicklist);
        resetFlickButton=ret.findViewById(R.id.tv_resetflick);
        doneFlickButton=ret.findViewById(R.id.tv_doneflick);

        testSwitchButton=ret.findViewById(R.id.tv_testswitch);
        testTopLeftButton=ret.findViewById(R.id.tv_testtl);
        testTopRightButton=ret.findViewById(R.id.tv_testtr);
        testBottomLeftButton=ret.findViewById(R.id.tv_testbl);
        testBottomRightButton=ret.findViewById(R.id.tv_testbr);

        usageLayout=ret.findViewById(R.id.ll_usage);
        usageTitleText=ret.findViewById(R.id.tv_usage);
        usageDescText=ret.findViewById(R.id.tv_usagedesc);
        noteLayout=ret.findViewById(R.id.ll_note);
        noteIcon=ret.findViewById(R.id.iv_note);
        noteHiddenText=ret.findViewById(R.id.tv_notehidden);

        // This fragment handles every click. The preview and the scroll panel send their touches
        // to onTouch, and the four test buttons also take long clicks, and touches for a pressed
        // look.
        statusText.setOnClickListener(this);
        showAgainLayout.setOnClickListener(this);
        resetAllButton.setOnClickListener(this);
        menuButtonText.setOnClickListener(this);
        ret.findViewById(R.id.tv_menusize).setOnClickListener(this);
        menuAppearanceText.setOnClickListener(this);
        menuFlickText.setOnClickListener(this);
        ret.findViewById(R.id.tv_close).setOnClickListener(this);

        previewImage.setOnTouchListener(this);
        ret.findViewById(R.id.sv_padcalib).setOnTouchListener(this);
        alignVerticalText.setOnClickListener(this);
        alignHorizontalText.setOnClickListener(this);
        resetSizeButton.setOnClickListener(this);
        doneSizeButton.setOnClickListener(this);

        speedText.setOnClickListener(this);
        buttonLayoutText.setOnClickListener(this);
        edgeAxisText.setOnClickListener(this);
        backToSizeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);

        bgPadText.setOnClickListener(this);
        bgButtonText.setOnClickListener(this);
        cursorLabel.setOnClickListener(this);
        resetAppearanceButton.setOnClickListener(this);
        doneAppearanceButton.setOnClickListener(this);

        flickTypeText.setOnClickListener(this);
        flickSensText.setOnClickListener(this);
        flickListText.setOnClickListener(this);
        resetFlickButton.setOnClickListener(this);
        doneFlickButton.setOnClickListener(this);

        testSwitchButton.setOnClickListener(this);
        testTopLeftButton.setOnClickListener(this);
        testTopRightButton.setOnClickListener(this);
        testBottomLeftButton.setOnClickListener(this);
        testBottomRightButton.setOnClickListener(this);
        testTopLeftButton.setOnLongClickListener(this);
        testTopRightButton.setOnLongClickListener(this);
        testBottomLeftButton.setOnLongClickListener(this);
        testBottomRightButton.setOnLongClickListener(this);
        testTopLeftButton.setOnTouchListener(this);
        testTopRightButton.setOnTouchListener(this);
        testBottomLeftButton.setOnTouchListener(this);
        testBottomRightButton.setOnTouchListener(this);

        tapPaint=new Paint();
        tapPaint.setColor(Color.argb(200, 0x70, 0x70, 0x70));
        tapPaint.setAntiAlias(true);
        // setAlpha after setColor replaces the 200 alpha, so taps are drawn at 128.
        tapPaint.setAlpha(128);
        movePaint=new Paint();
        movePaint.setColor(Color.argb(200, 0x50, 0x50, 0x60));
        movePaint.setAntiAlias(true);
        multiTouchPaint=new Paint();
        multiTouchPaint.setColor(Color.argb(200, 0x40, 0x40, 0x50));
        multiTouchPaint.setAntiAlias(true);

        //initialize internal data
        padState=PrefsHelper.PadSettings.copyCurrentPad();
        // copyCurrentPad is called a second time so that backupState is a separate object from
        // padState. The copy is kept only when the pad was configured before, which gives the
        // reset buttons something to restore.
        backupState=padState.hasLastConfigTime()?PrefsHelper.PadSettings.copyCurrentPad():null;
        padRect=null;
        savedPositions=null;
        // mode stays -1 until refreshAll picks a real step on resume.
        mode=-1;
        DisplayMetrics m=getResources().getDisplayMetrics();
        density=m!=null?m.density:2.0f;
        // 96dp, for example 288 pixels at density 3.
        minPadSize=(int)(96.0f*density);
        tintFilter=null;
        lastHueValue=0;
        // The hue is kept in colorHue. The hue slider starts at colorHue/12 on a 0 to 29 scale, so
        // a stored 180 opens it at 15.
        hueValue=padState.colorHue;
        // loadPadRect reads density and minPadSize, so both are set before it runs.
        loadPadRect();
        glassDrawable=getResources().getDrawable(R.drawable.ol_glass, null);
        dashedGlassDrawable=getResources().getDrawable(R.drawable.ol_glass_dashframe, null);
        touchArea=null;
        needsRefresh=true;
        if(previewPadImage!=null){
            //Register a callback to be invoked when the global layout state or the visibility of views within the view tree changes.
            previewPadImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (previewPadImage.getWidth() > 0 && previewPadImage.getHeight() > 0) {
                        //remove this listener once the preview has a size
                        previewPadImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        clearPreview();
                        updateUi();
                    }
                }
            });
        }

        return ret;
    }
    /** Loads the pad rect for the current rotation: the saved pad, or the default one on a first run. */
    public final void loadPadRect(){
        DisplayMetrics m=getResources().getDisplayMetrics();
        if(!isPadCustomized()){
            MainActivity act=getMainActivity();
            if(act!=null){
                // The default pad sits 48dp from the right and 120dp from the bottom of the
                // screen, with inclusive edges. For example, on a 1080-wide screen at density 3, a
                // 400-wide pad gets left 536 and right 935.
                int padMarginX=(int)(48.0f*density);
                int padMarginY=(int)(120.0f*density);
                Point szLandScreen=act.getScreenSize();
                float dpi=m!=null?m.xdpi:0.0f;
                Point padSize=PadConfig.computePadSize(dpi, szLandScreen, minPadSize);
                padRect=new Rect(
                        szLandScreen.x-padSize.x-padMarginX,
                        szLandScreen.y-padSize.y-padMarginY,
                        szLandScreen.x-padMarginX-1,
                        szLandScreen.y-padMarginY-1);
                // The rect is built in rotation 0 terms and then turned into the current
                // rotation's frame.
                int rotation=act.rotation;
                if(rotation!=Surface.ROTATION_0)AccessibilityUtils.rotateRect(padRect, rotation, szLandScreen.x, szLandScreen.y, 0);
            }
            else {
                // Without an activity there is no screen size, so a minPadSize square at the
                // origin is used.
                padRect = new Rect(0, 0, minPadSize, minPadSize);
            }
        }else{
            MainActivity act=getMainActivity();
            if(act!=null){
                int rotation=act.rotation;
                SharedPreferences pref=act.getPrefs();
                if(pref!=null){
                    // The rect for the current rotation is loaded. The default size and the size
                    // and position for each of the four rotations are also kept in savedPositions
                    // for later resets.
                    padRect=loadSavedPadRect(pref, rotation);
                    savedPositions=new PadConfig.PadPointStore();
                    savedPositions.lastPoint=PadConfig.loadDefaultSize(pref);
                    savedPositions.endPoints[0]=PadConfig.loadSize(pref, 0);
                    savedPositions.endPoints[1]=PadConfig.loadSize(pref, 1);
                    savedPositions.endPoints[2]=PadConfig.loadSize(pref, 2);
                    savedPositions.endPoints[3]=PadConfig.loadSize(pref, 3);
                    savedPositions.startPoints[0]=PadConfig.loadPosition(pref, 0);
                    savedPositions.startPoints[1]=PadConfig.loadPosition(pref, 1);
                    savedPositions.startPoints[2]=PadConfig.loadPosition(pref, 2);
                    savedPositions.startPoints[3]=PadConfig.loadPosition(pref, 3);
                }
            }
            // When nothing usable is stored, a minPadSize square at the origin is used.
            if(padRect==null)padRect=new Rect(0, 0, minPadSize, minPadSize);
        }
    }
    /**
     * activityReady follows the activity's purchase state. It gates the extra cursor skins, the
     * hue slider, the custom flick list and recent-app counts above 4.
     */
    @Override
    public void refreshReady(){
        MainActivity act=getMainActivity();
        if(act!=null){
            activityReady=act.isPurchased();
        }
    }
    /**
     * Popups and a running tap animation are closed so that nothing stays active while the screen
     * is paused.
     */
    @Override
    public void onPause(){
        MenuPopups.dismiss();
        if(tapAnimator!=null&&tapAnimator.isStarted()){
            tapAnimator.end();
        }
        mCalled = true;
    }
    @Override
    public void onResume(){
        super.onResume();
        if(needsRefresh){
            needsRefresh=false;
            refreshAll();
        }
    }
    /**
     * Setting mCalled marks the configuration call as handled for the fragment framework.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        mCalled = true;
        // Rotation changes the frame of every stored rect, so the whole screen is rebuilt, which
        // also resets mode: the drawn area is dropped, the pad rect is loaded for the new rotation,
        // and the drawing layers are made again once the preview is laid out at its new size.
        touchArea=null;
        touchBitmap=null;
        previewBitmap=null;
        loadPadRect();
        // refreshAll is posted rather than called here, so it runs on a later pass of the main
        // thread.
        if(mView!=null)mView.post(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        });
    }
    /**
     * One slider serves both opacities, chosen by the id of the anchor view. A settled value is
     * written to PrefsHelper.PadSettings.currentPad and saved, then copied back into padState so
     * padState matches what was stored.
     */
    public final void showSliderPopup(final View anchor){
        final boolean isCursorSize=anchor.getId()==R.id.tv_cursor;
        // Cursor opacity (cursorAlpha) runs from 128 to 255 with a default of 192. Pad opacity
        // (padAlpha) runs from 0 to 255 with a default of 96.
        final int baseSize=isCursorSize?128:0;
        int curSize=isCursorSize?padState.cursorAlpha:padState.padAlpha;
        final StrSliderView slider=(StrSliderView) LayoutInflater.from(getContext()).inflate(R.layout.popup_slider, null);
        slider.setup(baseSize, 255, curSize, R.string.padcalib_skin_opacity, new StrSliderView.SliderListener() {
            @Override
            public void onStart(int value) {
                // Touching the slider closes any other open popup.
                MenuPopups.dismiss();
            }
            @Override
            public void onValueChanged(int value) {
            }
            @Override
            public void onValueSettled(int value) {
                MainActivity act=getMainActivity();
                if(act!=null){
                    if(isCursorSize)PrefsHelper.PadSettings.currentPad.cursorAlpha =value;
                    else PrefsHelper.PadSettings.currentPad.padAlpha =value;
                    PrefsHelper.PadSettings.savePad(null, act.getPrefs());
                    padState.copyFrom(PrefsHelper.PadSettings.currentPad);
                }
            }
            @Override
            public void onClose(int value) {//Reset to default
                // The reset side sets the default and saves only when the stored value differs, so
                // a second press changes nothing.
                if((isCursorSize&&PrefsHelper.PadSettings.currentPad.cursorAlpha !=192)
                        ||(!isCursorSize&&PrefsHelper.PadSettings.currentPad.padAlpha !=96)){
                    slider.setValue(isCursorSize?192:96);
                    MainActivity act=getMainActivity();
                    if(act!=null){
                        if(isCursorSize)PrefsHelper.PadSettings.currentPad.cursorAlpha =192;
                        else PrefsHelper.PadSettings.currentPad.padAlpha =96;
                        PrefsHelper.PadSettings.savePad(null, act.getPrefs());
                        padState.copyFrom(PrefsHelper.PadSettings.currentPad);
                    }
                }
            }
        });
        slider.setTextOrHide(R.id.tv_close, R.string.padcalib_skin_resettodefault);
        slider.setTextOrHide(R.id.tv_start, R.string.s_dialog_close);
        MenuPopups.showPopupAnchored(slider, null, anchor, mView, Gravity.LEFT, R.drawable.floating_list_background);
    }
    //should not be accessed before the layout is drawn
    public final Rect toScreenRect(Rect rect){
        // Converts a rect to screen pixels in the frame that getScreenSize describes, the frame
        // that doneSizeButton stores as rotation 0. It returns null without a rect, preview,
        // activity or screen size.
        if(rect==null||previewPadImage==null)return null;
        MainActivity act=getMainActivity();
        Point szLandScreen=act!=null?act.getScreenSize():null;
        if(szLandScreen==null)return null;
        // alignRectToPreview returns the shared scratch rect, so it is copied before being offset.
        Rect ret=new Rect(alignRectToPreview(rect));
        int[] locInPrev=new int[2];
        previewPadImage.getLocationOnScreen(locInPrev);
        // padRect is already in screen coordinates; a drawn area is in the preview's.
        if(rect!=padRect)ret.offset(locInPrev[0], locInPrev[1]);
        // Turning by the opposite amount maps the rect from the current rotation back to rotation
        // 0; for example, ROTATION_90 is undone with a ROTATION_270 turn.
        int rotation=act.rotation;
        if (rotation!=Surface.ROTATION_0){
            int landWidth=szLandScreen.x;
            int landHeight=szLandScreen.y;
            switch(rotation){
                case Surface.ROTATION_90:
                    AccessibilityUtils.rotateRect(ret, Surface.ROTATION_270, landWidth, landHeight, rotation);
                    break;
                case Surface.ROTATION_180:
                    AccessibilityUtils.rotateRect(ret, Surface.ROTATION_180, landWidth, landHeight, rotation);
                    break;
                case Surface.ROTATION_270:
                    AccessibilityUtils.rotateRect(ret, Surface.ROTATION_90, landWidth, landHeight, rotation);
                    break;
                case Surface.ROTATION_0:
                    ret.sort();
                    break;
            }
        }
        // Clipped to the screen, whose last pixel on each axis is the size minus 1, matching the
        // inclusive edges used elsewhere.
        ret.intersect(0, 0, szLandScreen.x-1, szLandScreen.y-1);
        return ret;
    }
    public final boolean isTouchAreaLarge(){
        // The drawn area is measured after alignment stretching, so a thin area stretched to an
        // edge can pass; both sides must reach minPadSize.
        Rect refined=alignRectToPreview(touchArea);
        return refined!=null&&refined.width()>=minPadSize&&refined.height()>=minPadSize;
    }
    public final boolean isPadAreaLarge(){
        // The saved pad counts only while nothing is drawn, so once touchArea exists the drawn
        // area has to be large enough.
        return touchArea==null&&padRect!=null&&padRect.width()>=minPadSize&&padRect.height()>=minPadSize;
    }
    public final int computeSpeedFromRect(Rect rect){
        // Returns 2 without an activity or rect. Otherwise it returns computeSampleSize's result
        // for the pad's pixel size, capped at 8; the +1 counts both inclusive edges, so a width()
        // of 399 is passed as 400.
        int ret=2;
        MainActivity act=getMainActivity();
        if(act!=null&&rect!=null) {
            int padSizeX=rect.width()+1;
            int padSizeY=rect.height()+1;
            ret=Math.min(PadConfig.computeSampleSize(act.getScreenSize(), padSizeX, padSizeY), 8);
        }
        return ret;
    }
    public final int getCurrentLayoutIndex(){
        // Index of the layout that the current button positions fill; 0 when none matches.
        return findButtonLayoutIndex(padState.state, 0);
    }
    /**
     * Finds which LAYOUT_ORDER_PERMS row the button positions follow within the given layout.
     * current[i] is the index within slots of getPosition(i), or -1 if that value is not one of
     * the slots. The first row equal to current wins, and a null state or no match gives 0. For
     * example, layout {1,2,3} with positions 3, 1, 2 gives current {2,0,1}, which is row 4.
     */
    public final int getLayoutOrderIndex(int layoutIndex){
        if(padState.state == null) return 0;
        int[] slots=BUTTON_LAYOUT_SLOTS[layoutIndex];
        int[] current=new int[slots.length];
        for(int i=0;i<current.length;i++){
            int buttonId=padState.state.getPosition(i);
            int slotIndex=-1;
            for(int j=0;j<slots.length;j++){
                if(slots[j]==buttonId){
                    slotIndex=j;
                    break;
                }
            }
            current[i]=slotIndex;
        }
        for(int p=0;p<LAYOUT_ORDER_PERMS.length;p++){
            int matched=0;
            for(int i=0;i<current.length;i++){
                if(current[i]==LAYOUT_ORDER_PERMS[p][i]) matched++;
            }
            if(matched==current.length) return p;
        }
        return 0;
    }
    public static int findButtonLayoutIndex(PadButtonLayout.ButtonConfig state, int defaultIndex){
        // A null state gives defaultIndex, but a state that matches no layout gives 0 whatever
        // defaultIndex is.
        if(state == null) return defaultIndex;
        for(int i=0;i<BUTTON_LAYOUT_SLOTS.length;i++){
            int[] slots=BUTTON_LAYOUT_SLOTS[i];
            if(state.containsPosition(slots[0])
                    && state.containsPosition(slots[1])
                    && state.containsPosition(slots[2])){
                return i;
            }
        }
        return 0;
    }
    public static int getCursorSkinLabel(int replayType){
        // Label for cursor skins 0 to 6; any other value gives 0, which is not a resource.
        int ret=0;
        switch(replayType){
            case 0:ret=R.string.padcalib_skin_cursorskin0;break;
            case 1:ret=R.string.padcalib_skin_cursorskin1;break;
            case 2:ret=R.string.padcalib_skin_cursorskin2;break;
            case 3:ret=R.string.padcalib_skin_cursorskin3;break;
            case 4:ret=R.string.padcalib_skin_cursorskin4;break;
            case 5:ret=R.string.padcalib_skin_cursorskin5;break;
            case 6:ret=R.string.padcalib_skin_cursorskin6;break;
        }
        return ret;
    }
    public static int getEdgeAdjustLabel(int sizeIndex){
        int[] labels=new int[]{
                R.string.padcalib_btn_adjustedge1_buttonsize,
                R.string.padcalib_btn_adjustedge2_twothirds,
                R.string.padcalib_btn_adjustedge3_halfofbutton,
                R.string.padcalib_btn_adjustedge4_onethird};
        // The index is clamped into the four labels, so -1 gives the first label and 9 gives the
        // last.
        if(sizeIndex<0) return labels[0];
        if(sizeIndex>=labels.length) return labels[labels.length-1];
        return labels[sizeIndex];
    }
    public final void loadTouchPrefs(SharedPreferences pref){
        // With null prefs both fields keep their previous values.
        if(pref==null)return;
        touchEasyEnabled=(ButtonOverlayPrefs.loadButtonOverlay(pref)&0x01)!=0;
        touchModeSetting=pref.getInt("padtouchmode", 1);
    }
    public final Rect alignRectToPreview(Rect rect){
        // Stretches the rect to the preview's edges as alignFlags say and writes the result into
        // the shared scratchRect. For example, flags 0x06 and rect (50,60,200,300) on a 720x1000
        // preview give (50,0,720,300). It returns null without a rect or preview.
        if(rect==null||previewPadImage==null)return null;
        if(scratchRect ==null)scratchRect =new Rect();
        int width=previewPadImage.getWidth();
        int height=previewPadImage.getHeight();
        switch(alignFlags&0x03){
            case 1:scratchRect.set(0, rect.top, rect.right, rect.bottom);break;
            case 2:scratchRect.set(rect.left, rect.top, width, rect.bottom);break;
            default:scratchRect.set(rect);break;
        }
        switch(alignFlags&0x0c){
            case 4:scratchRect.top=0;break;
            case 8:scratchRect.bottom=height;break;
        }
        return scratchRect;
    }
    public final Rect loadSavedPadRect(SharedPreferences pref, int rotation){
        // A rotation outside 0 to 3, or a missing position, gives null; a missing size for the
        // rotation falls back to the default size.
        if(rotation<Surface.ROTATION_0 || rotation>Surface.ROTATION_270) return null;
        Point size=PadConfig.loadSize(pref, rotation);
        if(size==null) size=PadConfig.loadDefaultSize(pref);
        Point pos=PadConfig.loadPosition(pref, rotation);
        if(size==null||pos==null) return null;
        boolean isWH=(rotation==Surface.ROTATION_90||rotation==Surface.ROTATION_270);
        // Sizes are kept in the ROTATION_0 orientation, so for 90 and 270 width and height swap: a
        // stored 400x300 gives a rect spanning 300 pixels across and 400 down. Right and bottom
        // are inclusive, as in the default pad rect.
        int width=isWH?size.y:size.x;
        int height=isWH?size.x:size.y;
        return new Rect(pos.x, pos.y, pos.x+width-1, pos.y+height-1);
    }
    /**
     * Replaces every stored size and position with those in positions and writes a fresh
     * updateoverlayc stamp. It then reloads padRect for the current rotation from the values just
     * written.
     */
    public final void savePadPositions(PadConfig.PadPointStore positions, MainActivity act){
        int rotation=act!=null?act.rotation:0;
        if(act!=null) {
            SharedPreferences pref=act.getPrefs();
            if (pref != null) {
                //save new position&size, remove others
                PadConfig.removePositionPrefs(pref);
                PadConfig.removeSizePrefs(pref);
                SharedPreferences.Editor prefEdit=pref.edit();
                //save
                if(positions.lastPoint!=null)prefEdit.putInt("padwidth", positions.lastPoint.x).putInt("padheight", positions.lastPoint.y);
                positions.savePoints(prefEdit, positions.endPoints, "padwidth", "padheight");
                positions.savePoints(prefEdit, positions.startPoints, "padpos_x", "padpos_y");
                // apply updates the in-memory preferences at once, so the reload below already
                // reads the new values.
                prefEdit.apply();
                AppHelpers.putNow(pref.edit(), "updateoverlayc");
            }
        }
        // Without an activity nothing is written and padRect keeps its value.
        SharedPreferences pref=act!=null?act.getPrefs():null;
        if(pref!=null) {
            Rect rawRect=loadSavedPadRect(pref, rotation);
            if(rawRect!=null)padRect.set(rawRect);
        }
    }
    public final boolean isPadCustomized(){
        // A pad counts as configured once padState has a last config time, which the done buttons
        // set.
        PadConfig state=padState;
        return state!=null&&state.hasLastConfigTime();
    }
    /**
     * Resets the screen to the step that permissions and setup call for: 0 without overlay
     * permission, 1 without the accessibility service, 2 for a configured pad, and otherwise 3 to
     * draw the first pad. Touch prefs are reloaded first because updateUi reads them. Both drawing
     * layers are cleared before the redraw.
     */
    public final void refreshAll(){
        MainActivity act=getMainActivity();
        if(act!=null){
            loadTouchPrefs(act.getPrefs());
        }
        if(AccessibilityUtils.needsOverlayPermission(act)){
            setMode(0);
        }else{
            setMode(!AccessibilityUtils.isServiceEnabled(getContext(), getContext().getPackageName(), false)?1:(isPadCustomized()?2:3));
        }
        clearTouchOverlay();
        clearPreview();
        if(tapAnimator==null)tapAnimator=(AnimatorSet) AnimatorInflater.loadAnimator(getContext(), R.animator.tapfade);
        updateUi();
    }
    /**
     * Every change reports to sendCalibrationEvent whether the size step is being entered and
     * switches the grid background. On entering mode 7 it may show the usage access hint. mode
     * itself is assigned last.
     */
    public final void setMode(int newMode){
        MainActivity act=getMainActivity();
        if(act!=null) {
            PrefsHelper.PadSettings.sendCalibrationEvent(act.getPrefs(), newMode == 3);
        }
        View root=mView;
        if(root!=null){
            int resid=isPadCustomized()&&newMode>2?R.drawable.grid48alpha:R.drawable.grid64alpha;
            root.setBackground(TiledBitmaps.createTiledDrawable(getResources(), resid));
            if(newMode==7){
                showUsageStatsHint(act);
            }
        }
        mode=newMode;
    }
    /**
     * Handles every button on the screen. Most branches change the mode or padState and fall
     * through to the final updateUi; branches that open a popup or have already redrawn return
     * early.
     */
    @Override
    public void onClick(View view){
        if(view==null)return;
        // The status line is clickable only in modes 0 and 1 (see updateUi), where it opens the
        // matching permission request.
        if(view==statusText){
            MainActivity act=getMainActivity();
            switch(mode){
                case 1: act.checkConsent(); break;
                case 0: act.requestOverlayPermission(); break;
            }
            return;
        }else if(view==doneSizeButton){
            MainActivity act=getMainActivity();
            if(act!=null){
                Rect tapArea=null;
                // A large enough drawn area wins; failing that, the saved pad is used while
                // nothing is drawn. With neither, a warning snackbar is shown and the step stays
                // open.
                if(isTouchAreaLarge())tapArea=toScreenRect(touchArea);
                else if(isPadAreaLarge())tapArea=toScreenRect(padRect);
                if(tapArea==null){
                    act.showSnackbar(R.string.snackbar_touchtolargerarea, BaseTransientBottomBar.LENGTH_SHORT, R.color.colorTextWarning);
                }else {
                    // Speed is derived from the area only on a first setup, so a configured pad
                    // keeps its padAccel.
                    if(!padState.hasLastConfigTime()) {
                        padState.padAccel = computeSpeedFromRect(tapArea);
                    }
                    SharedPreferences pref=act.getPrefs();
                    Point szLandScreen=act.getScreenSize();
                    if(pref!=null){
                        int topleftX=tapArea.left;
                        int topleftY=tapArea.top;
                        // tapArea's edges are inclusive, so a rect from 100 to 399 across is
                        // stored as 300 wide.
                        int wd=tapArea.width()+1;
                        int ht=tapArea.height()+1;
                        //save new position&size, remove others
                        PadConfig.removeSizePrefs(pref);
                        PadConfig.removePositionPrefs(pref);
                        SharedPreferences.Editor prefEdit=pref.edit();
                        //save
                        Rect rectRotated=new Rect(topleftX, topleftY, topleftX+wd, topleftY+ht);
                        AccessibilityUtils.rotateRect(rectRotated, Surface.ROTATION_90, szLandScreen.x, szLandScreen.y, 0);
                        prefEdit.putInt("padpos_x1", rectRotated.left).putInt("padpos_y1", rectRotated.top);
                        rectRotated.set(topleftX, topleftY, topleftX+wd, topleftY+ht);
                        AccessibilityUtils.rotateRect(rectRotated, Surface.ROTATION_180, szLandScreen.x, szLandScreen.y, 0);
                        prefEdit.putInt("padpos_x2", rectRotated.left).putInt("padpos_y2", rectRotated.top);
                        rectRotated.set(topleftX, topleftY, topleftX+wd, topleftY+ht);
                        AccessibilityUtils.rotateRect(rectRotated, Surface.ROTATION_270, szLandScreen.x, szLandScreen.y, 0);
                        prefEdit.putInt("padpos_x3", rectRotated.left).putInt("padpos_y3", rectRotated.top);

                        prefEdit.putInt("padpos_x0", topleftX).putInt("padpos_y0", topleftY);
                        prefEdit.putInt("padwidth", wd).putInt("padheight", ht);
                        prefEdit.apply();
                        AppHelpers.putNow(pref.edit(), "updateoverlayc");
                    }
                    // A configured pad returns to the menu, and a first setup goes on to the
                    // button step.
                    setMode(isPadCustomized() ? 2 : 4);
                    clearTouchOverlay();
                    clearPreview();
                    updateUi();
                }
            }
            return;
        }else if(view==resetSizeButton){
            // Drops the drawn area and writes back the positions read at load, which also restores
            // padRect, then falls through to updateUi.
            touchArea=null;
            clearTouchOverlay();
            clearPreview();
            if(savedPositions!=null)savePadPositions(savedPositions, getMainActivity());
        }else if(view==alignVerticalText){
            // Cycles the vertical stretch: none becomes bottom (8), bottom becomes top (4), and
            // top becomes none; the horizontal bits are kept.
            switch(alignFlags&0x0c){
                case 0: alignFlags=alignFlags|0x08; break;
                case 4: alignFlags&=~0x0c; break;
                case 8: alignFlags=(alignFlags&~0x0c)|0x04; break;
            }
            updateUi();
        }else if(view==alignHorizontalText){
            // Cycles the horizontal stretch: none becomes right (2), right becomes left (1), and
            // left becomes none.
            switch(alignFlags&0x03){
                case 0: alignFlags=alignFlags|0x02; break;
                case 1: alignFlags&=~0x03; break;
                case 2: alignFlags=(alignFlags&~0x03)|0x01; break;
            }
            updateUi();
        }else if(view==speedText){
            ArrayList<String> entries=new ArrayList<>();
            // The auto entry shows the speed that the drawn area would give, or 2 when nothing is
            // drawn, because toScreenRect(null) gives null.
            entries.add(getString(R.string.padcalib_speed_auto, computeSpeedFromRect(toScreenRect(touchArea))));
            entries.add(getString(R.string.padcalib_speed_same));
            // The list is laid out so an entry's position equals its value: auto at 0, same at 1,
            // then 2x at 2 up to 16x at 16. onItemClick stores any id above 0 directly as
            // padAccel.
            int[] frameRates=new int[]{2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
            for(int i=0;i<frameRates.length;i++){
                entries.add(""+frameRates[i]+'x');
            }
            ArrayList<MenuPopups.MenuEntry> items=MenuPopups.buildMenuItems(entries, 0, false);
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view==buttonLayoutText){
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            // The first entry, id 255, names the current order, with order 0 shown as the default.
            // The eight layouts follow, each with its index as its id.
            int orderIndex=getLayoutOrderIndex(getCurrentLayoutIndex());
            if(orderIndex<0|| orderIndex>=LAYOUT_ORDER_LABELS.length)orderIndex=0;
            int labelId=(orderIndex==0?R.string.padcalib_btn_layoutorderdefault:LAYOUT_ORDER_LABELS[orderIndex]);
            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_btn_layoutorder, getString(labelId)), 255));
            items.add(new MenuPopups.MenuEntry(getText(BUTTON_LAYOUT_LABELS[0]), 0, BUTTON_LAYOUT_ICONS[0], 0, true, true, false, false, 8));
            for(int i=1;i<BUTTON_LAYOUT_SLOTS.length;i++){
                items.add(new MenuPopups.MenuEntry(getText(BUTTON_LAYOUT_LABELS[i]), i, BUTTON_LAYOUT_ICONS[i]));
            }
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view==edgeAxisText){
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            // Three entries: a description (256), the edges in use (257) and the width (258).
            // onItemClick opens the mask list for either of the first two and the width list for
            // 258.
            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_btn_adjustedge_desc), 256));
            int edgeMask=padState.edgeMask;
            // A mask of 0 is shown as not used.
            int edgeMaskRef=(edgeMask==0?R.string.padcalib_btn_adjustedge_donotuse:PadConfig.getEdgeLabelRes(edgeMask));
            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_btn_adjustedgeedgestouse, getString(edgeMaskRef)), 257, PadConfig.getEdgeIcon(padState.edgeMask)));
            int adjustRef;
            // An edgeDp of 0 or less means edge adjustment is off.
            if(padState.edgeDp >0){
                int adjustIndex=EDGE_ADJUST_WIDTHS.length-1;
                for(int i=0;i<EDGE_ADJUST_WIDTHS.length;i++){
                    int width=EDGE_ADJUST_WIDTHS[i];
                    if(padState.edgeDp >=width){
                        adjustIndex=i;
                        break;
                    }
                }
                adjustRef=getEdgeAdjustLabel(adjustIndex);
            }else{
                adjustRef=R.string.padcalib_btn_adjustedge0_none;
            }
            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_btn_adjustedgewidth, getString(adjustRef)), 258));
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== backToSizeButton){
            // With no backup this goes back to the size step. Otherwise it restores only padAccel
            // and the button positions from backupState, saving through currentPad so that
            // padState matches what was stored.
            if(backupState==null){
                setMode(3);
            }else {
                MainActivity act=getMainActivity();
                if(act!=null) {
                    PadConfig cur=PrefsHelper.PadSettings.currentPad;
                    cur.padAccel = backupState.padAccel;
                    cur.state.copyFrom(backupState.state);
                    PrefsHelper.PadSettings.savePad(null, act.getPrefs());
                    padState.copyFrom(PrefsHelper.PadSettings.currentPad);
                }
            }
            clearTouchOverlay();
        }else if(view== doneButton){
            // Stamping lastConfigTime makes the pad count as configured, and then it is saved. On
            // a first setup a backup is copied after the save and the appearance step follows as
            // mode 6; otherwise the screen returns to the menu.
            MainActivity act=getMainActivity();
            if(act==null)return;
            SharedPreferences pref=act.getPrefs();
            boolean firstRun=!isPadCustomized();
            PadConfig state=padState;
            state.lastConfigTime =System.currentTimeMillis();
            PrefsHelper.PadSettings.savePad(state, pref);
            if(firstRun&&backupState ==null)backupState=PrefsHelper.PadSettings.copyCurrentPad();
            setMode(firstRun?6:2);
            clearTouchOverlay();
            updateUi();
            return;
        }else if(view== bgPadText){
            // The opacity entry (256) comes first. A hue entry (255) is added only while a tinted
            // pad skin (4 and up) or button style (9 and up) is in use, and its label notes when
            // unlock is needed. The seven pad skins follow by index.
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_skin_opacity, String.valueOf(padState.padAlpha)), 256));
            if(padState.padSkin>=4 || padState.buttonStyle>=9){
                items.add(new MenuPopups.MenuEntry(getString(activityReady?R.string.padcalib_skin_setcolorhue:R.string.padcalib_skin_setcolorhue_requireunlock), 255));
            }
            items.add(new MenuPopups.MenuEntry(getString(PAD_SKIN_LABELS[0]), 0, 0, 0, true, true, false, false, (int)(4*density)));
            for(int i=1;i<PAD_SKIN_LABELS.length;i++){
                items.add(new MenuPopups.MenuEntry(getString(PAD_SKIN_LABELS[i]), i));
            }
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== bgButtonText){
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            for(int i=0;i<BUTTON_SKIN_LABELS.length;i++){
                items.add(new MenuPopups.MenuEntry(getString(BUTTON_SKIN_LABELS[i], i%3), i));
            }
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== cursorLabel){
            // Skins 0 and 1 are always listed. Without unlock, two combined entries with ids 2 and
            // 5 replace skins 2 to 6, and onItemClick answers either one with the purchase
            // snackbar.
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_skin_opacity, String.valueOf(padState.cursorAlpha)), 256));
            items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(0)), 0, PadConfig.getCursorMenuIcon(0), 0, true, true, false, false, 8));
            items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(1)), 1, PadConfig.getCursorMenuIcon(1)));
            if(activityReady) {
                items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(2)), 2, PadConfig.getCursorMenuIcon(2)));
                items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(3)), 3, PadConfig.getCursorMenuIcon(3)));
                items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(4)), 4, PadConfig.getCursorMenuIcon(4)));
                items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(5)), 5, PadConfig.getCursorMenuIcon(5)));
                items.add(new MenuPopups.MenuEntry(getString(getCursorSkinLabel(6)), 6, PadConfig.getCursorMenuIcon(6)));
            }else{
                items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_skin_cursorskin234_requireunlock), 2, PadConfig.getCursorMenuIcon(2)));
                items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_skin_cursorskin56_requireunlock), 5, PadConfig.getCursorMenuIcon(5)));
            }
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== resetAppearanceButton){
            // Without a backup this moves to the button step.
            if(backupState==null){
                setMode(4);
            }else {
                MainActivity act=getMainActivity();
                if(act!=null){
                    PadConfig cur=PrefsHelper.PadSettings.currentPad;
                    // Restores five appearance fields, including the hue in colorHue. hueValue is
                    // resynced so the tint follows.
                    cur.padAlpha =backupState.padAlpha;
                    cur.cursorSkin =backupState.cursorSkin;
                    cur.padSkin =backupState.padSkin;
                    cur.buttonStyle =backupState.buttonStyle;
                    cur.colorHue =backupState.colorHue;
                    PrefsHelper.PadSettings.savePad(null, act.getPrefs());
                    padState.copyFrom(PrefsHelper.PadSettings.currentPad);
                    hueValue=backupState.colorHue;
                }
            }
            clearTouchOverlay();
        }else if(view== doneAppearanceButton){
            // Stamps and saves the settings. From mode 6, the first-setup path, it goes on to the
            // flick step (7), and from mode 5 it returns to the menu.
            MainActivity act=getMainActivity();
            if(act==null)return;
            SharedPreferences pref=act.getPrefs();
            int lastMode=mode;
            padState.lastConfigTime =System.currentTimeMillis();
            PrefsHelper.PadSettings.savePad(padState, pref);
            setMode(lastMode!=5?7:2);
            clearTouchOverlay();
            updateUi();
            return;
        }else if(view== testTopLeftButton ||view== testTopRightButton ||view== testBottomLeftButton ||view== testBottomRightButton){
            // A tap marks the button as tapped; onLongClick marks a long tap in the same way.
            TextView btn=(TextView) view;
            btn.setText(R.string.padcalib_btn_testtapped);
            btn.setTextColor(getResources().getColor(R.color.colorTextTestTapped, null));
            return;
        }else if(view== testSwitchButton){
            // Toggling resets the text, color and alpha of all four test buttons; the final
            // updateUi then shows or hides them.
            testMode=!testMode;
            testTopLeftButton.setText(R.string.padcalib_btn_test);
            testTopRightButton.setText(R.string.padcalib_btn_test);
            testBottomLeftButton.setText(R.string.padcalib_btn_test);
            testBottomRightButton.setText(R.string.padcalib_btn_test);
            testTopLeftButton.setTextColor(Color.WHITE);
            testTopRightButton.setTextColor(Color.WHITE);
            testBottomLeftButton.setTextColor(Color.WHITE);
            testBottomRightButton.setTextColor(Color.WHITE);
            testTopLeftButton.setAlpha(0.7f);
            testTopRightButton.setAlpha(0.7f);
            testBottomLeftButton.setAlpha(0.7f);
            testBottomRightButton.setAlpha(0.7f);
        }else if(view== flickTypeText){
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            for(int i=0;i<FLICK_TYPE_LABELS.length;i++){
                items.add(new MenuPopups.MenuEntry(getString(FLICK_TYPE_LABELS[i]), i));
            }
            items.add(new MenuPopups.MenuEntry(getString(activityReady?R.string.padcalib_flick_typecustom:R.string.padcalib_flick_typecustom_requireunlock), 255));
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== flickSensText){
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            for(int i=0;i<FLICK_SENS_LABELS.length;i++){
                items.add(new MenuPopups.MenuEntry(getString(FLICK_SENS_LABELS[i]), i, FLICK_SENS_ICONS[i]));
            }
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== flickListText){
            ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
            for(int i=0;i<FLICK_LIST_LABELS.length;i++){
                items.add(new MenuPopups.MenuEntry(getString(FLICK_LIST_LABELS[i]), i, FLICK_LIST_ICONS[i]));
            }
            MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
            return;
        }else if(view== resetFlickButton){
            // Restores flickDp and oshinagakiMode from the backup, or moves to the button step
            // when there is none.
            if(backupState==null){
                setMode(4);
            }else {
                MainActivity act=getMainActivity();
                if(act!=null){
                    PadConfig cur=PrefsHelper.PadSettings.currentPad;
                    cur.flickDp =backupState.flickDp;
                    cur.oshinagakiMode =backupState.oshinagakiMode;
                    PrefsHelper.PadSettings.savePad(null, act.getPrefs());
                    padState.copyFrom(PrefsHelper.PadSettings.currentPad);
                }
            }
            clearTouchOverlay();
        }else if(view== doneFlickButton){
            // Stamps and saves the settings, then returns to the menu.
            MainActivity act=getMainActivity();
            if(act==null)return;
            SharedPreferences pref=act.getPrefs();
            padState.lastConfigTime =System.currentTimeMillis();
            PrefsHelper.PadSettings.savePad(padState, pref);
            setMode(2);
            clearTouchOverlay();
            updateUi();
            return;
        }else if(view== showAgainLayout) {
            Activity act=getMainActivity();
            if(act!=null){
                // The broadcast is limited to this app's package.
                Intent intent=new Intent("com.x0.welralio.simplepad.ACTION_SWITCH_ACTIVE");
                intent.setPackage(act.getPackageName());
                act.sendBroadcast(intent);
            }
            return;
        }else{
            // The remaining views are matched by id.
            int viewId=view.getId();
            MainActivity act=null;
            if(viewId==R.id.tv_close){
                act=getMainActivity();
                if(act!=null)act.resetToFirstPage();
                return;
            }else if(viewId==R.id.tv_resetall){
                //restore saved position&size
                act=getMainActivity();
                if(savedPositions!=null)savePadPositions(savedPositions, act);
                if(backupState!=null&&act!=null){
                    PrefsHelper.PadSettings.savePad(backupState, act.getPrefs());
                    padState.copyFrom(backupState);
                }
            }else if(viewId==R.id.tv_menusize){
                setMode(3);
            }else if(viewId==R.id.tv_menubutton){
                setMode(4);
            }else if(viewId==R.id.tv_menuappearance){
                setMode(5);
            }else if(viewId==R.id.tv_menuflick){
                setMode(7);
            }else{
                return;
            }
        }
        // Branches that don't return end here, so the new mode or state is drawn.
        updateUi();
    }
    /**
     * Only the test buttons consume a long click, and returning true keeps the click listener from
     * also firing for that press.
     */
    @Override
    public boolean onLongClick(View view){
        if(view==null)return false;
        boolean ret=false;
        if(view== testTopLeftButton ||view== testTopRightButton ||view== testBottomLeftButton ||view== testBottomRightButton){
            ret=true;
            TextView btn=(TextView) view;
            btn.setText(R.string.padcalib_btn_testlongtapped);
            btn.setTextColor(getResources().getColor(R.color.colorTextTestLongTapped, null));
        }
        return ret;
    }
    /**
     * Touches come from three sources. The preview records them, the test buttons get a pressed
     * look, and the scroll panel passes on the touches it doesn't need to the preview.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event){
        final int eventType=event.getActionMasked();
        if(view==previewImage){
            // In every step from 3 up, each event is drawn as a 16-pixel circle on touchBitmap,
            // which is made on first use; a cancel draws nothing.
            if(mode>=3){
                if(touchBitmap==null)clearTouchOverlay();
                if(touchBitmap!=null&&eventType!=MotionEvent.ACTION_CANCEL) {
                    Canvas canvas = new Canvas(touchBitmap);
                    Paint pt=(eventType==MotionEvent.ACTION_UP?tapPaint:movePaint);
                    final int pointCount=event.getPointerCount();
                    if(pointCount<=1)canvas.drawCircle(event.getX(), event.getY(), 16, pt);//circleRadius
                    else{
                        canvas.drawCircle(event.getX(0), event.getY(0), 16, pt);//circleRadius
                        for(int id=1;id<pointCount;id++){
                            canvas.drawCircle(event.getX(id), event.getY(id), 16, multiTouchPaint);//circleRadius
                        }
                    }
                    previewImage.invalidate();
                }
            }
            // Only the size step grows touchArea, to the bounding box of the first pointer's
            // positions. For example, touches at (100,200) and then (50,400) give
            // (50,200,100,400).
            if(mode==3) {
                int x=(int)event.getX();
                int y=(int)event.getY();
                //update rect
                if(touchArea ==null)touchArea =new Rect(x, y, x, y);
                else{
                    if(x<touchArea.left)touchArea.left=x;
                    else if(x>touchArea.right)touchArea.right=x;
                    if(y<touchArea.top)touchArea.top=y;
                    else if(y>touchArea.bottom)touchArea.bottom=y;
                }
            }
            // The outline and the buttons are redrawn when the finger lifts.
            if(eventType==MotionEvent.ACTION_UP)updateUi();
        }else if(view== testTopLeftButton ||view== testTopRightButton ||view== testBottomLeftButton ||view== testBottomRightButton){
            TextView btn=(TextView)view;
            if(normalPadding==null){
                normalPadding=new Rect(btn.getPaddingLeft(), btn.getPaddingTop(), btn.getPaddingRight(), btn.getPaddingBottom());
                pressedPadding=new Rect(normalPadding);
                pressedPadding.left+=(int)(2*density);
                pressedPadding.top+=(int)(2*density);
            }
            Rect padding;
            switch(eventType){
                case MotionEvent.ACTION_DOWN:padding=pressedPadding;break;
                case MotionEvent.ACTION_MOVE:{
                    float posX=event.getX();
                    float posY=event.getY();
                    // A move inside the button keeps the pressed padding; leaving it restores the
                    // normal padding, as lifting does.
                    boolean insideButton=(posX>=-0.0f&&posY>=-0.0f&&posX<view.getWidth()+0.0f&&posY<view.getHeight()+0.0f);
                    if(insideButton)return false;
                    padding=normalPadding;
                    break;
                }
                case MotionEvent.ACTION_UP:padding=normalPadding;break;
                default:return false;
            }
            btn.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            // Returning false lets the click and long-click listeners still run.
            return false;
        }else if(view.getId()==R.id.sv_padcalib){
            // Where the controls' panel shows no control and has nothing to scroll, as below the
            // step's last row, a touch goes on to the preview under it.
            return !view.canScrollVertically(1)&&!view.canScrollVertically(-1)&&previewImage.dispatchTouchEvent(event);
        }
        // Touches on any other view are consumed.
        return true;
    }
    /**
     * Receives the choices from every popup, told apart by the id of the anchor view; id is the
     * entry's id. Most branches change padState, save it and fall through to updateUi, while
     * opening a submenu, an invalid id or an unchanged value returns early.
     */
    @Override
    public boolean onItemClick(View view, int id, CharSequence text, boolean checked) {
        if(view==null)return false;
        MainActivity act=getMainActivity();
        if(act==null) return false;
        int viewId=view.getId();
        if(viewId==R.id.tv_speed){
            // Id 0 derives the speed again from the drawn area; ids 1 to 16 are stored as the
            // speed itself.
            if(id<=0)padState.padAccel =computeSpeedFromRect(toScreenRect(touchArea));
            else padState.padAccel =id;
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_buttonlayout){
            if(id == 255){
                ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
                for(int i=0;i<LAYOUT_ORDER_LABELS.length;i++){
                    items.add(new MenuPopups.MenuEntry(getText(LAYOUT_ORDER_LABELS[i]), 256+i, 0));
                }
                MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
                return false;
            }
            // Picking a layout keeps the current order. With order {1,0,2} and layout {1,4,7}, the
            // positions become 4, 1 and 7; the order is read before the positions change.
            if(id>=0 && id<BUTTON_LAYOUT_SLOTS.length){
                int orderIndex=getLayoutOrderIndex(getCurrentLayoutIndex());
                int[] slots=BUTTON_LAYOUT_SLOTS[id];
                int[] perm=LAYOUT_ORDER_PERMS[orderIndex];
                padState.state.setPositions(slots[perm[0]], slots[perm[1]], slots[perm[2]]);
                PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
                updateUi();
                return false;
            }
            // Ids 256 to 261 apply an order to the current layout.
            int orderIndex=id-256;
            if(orderIndex<0 || orderIndex>=LAYOUT_ORDER_PERMS.length){
                return false;
            }
            int layoutIndex=getCurrentLayoutIndex();
            int[] slots=BUTTON_LAYOUT_SLOTS[layoutIndex];
            int[] perm=LAYOUT_ORDER_PERMS[orderIndex];
            padState.state.setPositions(slots[perm[0]], slots[perm[1]], slots[perm[2]]);
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_edgeaxis){
            if(id==256||id==257){
                ArrayList<MenuPopups.MenuEntry> items=new ArrayList<>();
                items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_btn_adjustedge_donotuse), 0x1000));
                for(int i=0;i<EDGE_MASKS.length;i++){
                    items.add(new MenuPopups.MenuEntry(getString(PadConfig.getEdgeLabelRes(EDGE_MASKS[i])), (0x1000)|EDGE_MASKS[i], PadConfig.getEdgeIcon(EDGE_MASKS[i])));
                }
                MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
                return false;
            }
            if(id==258) {
                ArrayList<String> entries = new ArrayList<>();
                for (int i = 0; i < EDGE_ADJUST_WIDTHS.length; i++) {
                    entries.add(getString(getEdgeAdjustLabel(i)));
                }
                ArrayList<MenuPopups.MenuEntry> items = MenuPopups.buildMenuItems(entries, 0, false);
                MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT | Gravity.TOP, R.drawable.floating_list_background);
                return false;
            }
            // A mask choice carries 0x1000; the do-not-use entry is 0x1000 alone and sets the mask
            // to 0. Choosing the current mask or width saves nothing and skips the redraw.
            if((id&0x1000)!=0){
                int newMask=id&(~0x1000);
                if(newMask==padState.edgeMask)return false;
                padState.edgeMask=newMask;
            }else if(id<0){
                int newWidth=EDGE_ADJUST_WIDTHS[0];
                if(newWidth==padState.edgeDp) return false;
                padState.edgeDp=newWidth;
            }else if(id>=EDGE_ADJUST_WIDTHS.length){
                int newWidth= EDGE_ADJUST_WIDTHS[EDGE_ADJUST_WIDTHS.length-1];
                if(newWidth==padState.edgeDp) return false;
                padState.edgeDp=newWidth;
            }else{
                int newWidth= EDGE_ADJUST_WIDTHS[id];
                if(newWidth==padState.edgeDp) return false;
                padState.edgeDp=newWidth;
            }
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_flicktype){
            if(id >=0&&id<FLICK_TYPE_LABELS.length){
                // Type 0 clears the custom items and saves. Type 1 saves nothing here; it opens
                // the count menu.
                if(id ==0) padState.items =null;
                else {
                    // Without act.hasUsageAccess() the recent-app list can't be chosen, and the
                    // usage-stats settings snackbar is shown instead.
                    if(act.hasUsageAccess()) {//recent apps
                        ArrayList<MenuPopups.MenuEntry> items = new ArrayList<>();
                        // Counts start at 2: with unlock, ids 240 to 250 give 2 to 12 apps, and
                        // without it, ids 240 to 242 give 2 to 4. A locked entry with id 254 names
                        // the next count, 5.
                        int maxCount = (activityReady ? 12 : 4) - 2;
                        for (int i = 0; i <= maxCount; i++) {
                            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_flick_countapps, i + 2), 240 + i));
                        }
                        if (!activityReady){
                            items.add(new MenuPopups.MenuEntry(getString(R.string.padcalib_flick_countapps_requireunlock, maxCount + 2 + 1), 254));
                        }
                        MenuPopups.showPopupMenu(getContext(), view, mView, 0, items, false, null, this, Gravity.LEFT|Gravity.TOP, R.drawable.floating_list_background);
                        return false;
                    }
                    else{
                        act.showOpenSettingSnackbar(R.string.snackbar_setusagestats);
                        return false;
                    }
                }
            }else if(id==255){//extra command list
                // Opens the custom list editor, seeded from the saved edit list or from the
                // defaults when none is saved. Touches outside don't cancel it, key events go to a
                // BackKeyListener, and app icons start loading once it is shown.
                if(!activityReady){
                    act.showPurchaseSnackbar(R.string.snackbar_getunlock);
                    return false;
                }
                // A dialog that is already showing is left as it is, so only one is ever open.
                if(commandDialog!=null&&commandDialog.isShowing())return false;
                commandDialog=null;
                SharedPreferences localPref=getContext().getSharedPreferences("local", Context.MODE_PRIVATE);
                ArrayList<StoredItem> storedCommands=null;
                if(localPref!=null) {
                    storedCommands=new ArrayList<>();
                    if(StoredItem.loadList(localPref, "editcom", storedCommands) <=0){
                        storedCommands=null;
                    }
                }
                if(storedCommands==null){
                    storedCommands=new ArrayList<>();
                    fillDefaultCommands(storedCommands);
                }
                commandList=(DVCustomList) LayoutInflater.from(getContext()).inflate(R.layout.dialog_custom, null);
                commandList.setCommands(storedCommands);
                commandList.resolveCommandIcons(getAppInfoLoader());
                commandList.setOnAppShortcutListener(appShortcutListener==null?(appShortcutListener=new CommandDialogListener(this)):appShortcutListener);
                AlertDialog.Builder commandDialogBuilder=new AlertDialog.Builder(getContext(), R.style.Theme_StrAlertDialog);
                commandDialogBuilder.setView(commandList);
                AlertController.AlertParams params=commandDialogBuilder.P;
                params.mCancelable = false;
                params.mOnKeyListener=new BackKeyListener(this, 1);
                AlertDialog dialog=commandDialogBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                AlertController controller=dialog.mAlert;
                // The positive button exists only after show, so it is colored here.
                Button ok = controller.mButtonPositive;
                if(ok != null) {
                    ok.setTextColor(getContext().getColor(R.color.colorTextConfirm));
                }
                commandDialog=dialog;
                getAppInfoLoader().startLoading();
                return false;
            }else if(id==254){
                if(!activityReady){
                    act.showPurchaseSnackbar(R.string.snackbar_getunlock);
                    return false;
                }
                // Id 254 resets the list to 5 items once the app is unlocked.
                padState.resetItems(5);
            }else if(240<=id&&id<=250){
                // Ids 240 to 250 give 2 to 12 items.
                padState.resetItems(id-240+2);
            }else{
                return false;
            }
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_flicksens){
            if(id<0||id>=FLICK_SENS_VALUES.length)return false;
            // Stores the table value; for example, id 2 gives 24.
            padState.flickDp=FLICK_SENS_VALUES[id];
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_flicklist){
            if(id<0||id>=FLICK_LIST_LABELS.length) return false;
            padState.oshinagakiMode=id;
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_bgpad){
            if(id == 255){
                if(activityReady) {
                    final StrSliderView hueSlider=(StrSliderView) LayoutInflater.from(getContext()).inflate(R.layout.popup_slider, null);
                    // The hue slider runs from 0 to 29 and starts at colorHue/12.
                    hueSlider.setup(0, 29, padState.colorHue/12, R.string.padcalib_skin_colorhue, new SliderListener(this, hueSlider));
                    hueSlider.setTextOrHide(R.id.tv_close, R.string.padcalib_skin_resettodefault);
                    hueSlider.setTextOrHide(R.id.tv_start, R.string.s_dialog_close);
                    MenuPopups.showPopupAnchored(hueSlider, null, view, mView, Gravity.LEFT, R.drawable.floating_list_background);
                }else{
                    act.showPurchaseSnackbar(R.string.snackbar_getunlock);
                }
                return false;
            }else if(id == 256){//adjust opacity
                showSliderPopup(view);
                return false;
            }else if(id<0||id>=PAD_SKIN_ICONS.length){
                return false;
            }else if(padState.padSkin!=id){
                padState.padSkin=id;
                if(padState.padSkin==1) padState.buttonStyle=6;
                else if(padState.padSkin==2) padState.buttonStyle=4;
                else if(padState.padSkin==3 || padState.padSkin==6) padState.buttonStyle=5;
                else if(padState.padSkin==4) padState.buttonStyle=9;
                else if(padState.padSkin==5) padState.buttonStyle=11;
                else padState.buttonStyle=0;
                padState.padAlpha =(padState.padSkin==1||padState.padSkin==3)?128:((padState.padSkin==4||padState.padSkin==5||padState.padSkin==6)?144:96);
                PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
            }
        }else if(viewId==R.id.tv_bgbutton){
            if(id<0||id>=BUTTON_SKIN_ICONS.length){
                return false;
            }
            padState.buttonStyle=id;
            PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
        }else if(viewId==R.id.tv_cursor){
            if(id == 256){//adjust opacity
                showSliderPopup(view);
                return false;
            }else{
                // Skins 0 and 1 are free; 2 to 6 need unlock.
                if(id<0||id>6) return false;
                if(id>=2&&!activityReady){
                    act.showPurchaseSnackbar(R.string.snackbar_getunlock);
                    return false;
                }
                padState.cursorSkin =id;
                PrefsHelper.PadSettings.savePad(padState, act.getPrefs());
            }
        }else return false;
        updateUi();
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret=false;
        return ret;
    }
    /**
     * Redraws the screen for the current mode: status and step text, which option panel shows, the
     * usage hint, the test buttons, and in the size step the pad outline on the preview. It runs
     * after every change that should be seen.
     */
    public void updateUi() {
        boolean usageVisible = false;
        boolean statusSet = false;
        boolean showShowAgain = false;
        int statusText = 0;
        int statusIcon = 0;
        int stepText = 0;
        if (mode <= 2) {
            switch (mode) {
                case 0:
                    statusText = R.string.init_require_overlay;
                    statusIcon = R.drawable.ic_openinnew_step;
                    statusSet = true;
                    break;
                case 1:
                    statusText = R.string.init_require_accserv;
                    statusIcon = R.drawable.ic_openinnew_step;
                    statusSet = true;
                    break;
                case 2:
                    stepText = R.string.padcalib0_padmenu;
                    // The layout index is bounded before it indexes the icon table.
                    menuButtonText.setCompoundDrawablesRelativeWithIntrinsicBounds(BUTTON_LAYOUT_ICONS[findButtonLayoutIndex(padState.state,0)>=0&&findButtonLayoutIndex(padState.state,0)<BUTTON_LAYOUT_ICONS.length?findButtonLayoutIndex(padState.state,0):0], 0, 0, 0);
                    menuAppearanceText.setCompoundDrawablesRelativeWithIntrinsicBounds(PadConfig.getCursorMenuIcon(padState.cursorSkin), 0, 0, 0);
                    // Reset all shows only when there is something stored to restore.
                    resetAllButton.setVisibility((savedPositions==null&&backupState==null)?View.GONE:View.VISIBLE);
                    break;
            }
        } else {
            switch (mode) {
                case 3: {
                    stepText = R.string.padcalib1_padsize_toucheasyposition;
                    break;
                }
                case 4: {
                    stepText = R.string.padcalib2_padtest_speedlocation;
                    usageVisible = true;
                    break;
                }
                case 5:
                case 6: {
                    stepText = R.string.padcalib3_padskin_select;
                    break;
                }
                case 7:{
                    stepText=R.string.padcalib_padlist_settings;
                    break;
                }
            }
            // Above the size step, showAgainLayout shows while touchEasyEnabled is off.
            showShowAgain = !touchEasyEnabled && mode != 3;
        }
        // The test buttons need both the button step (usageVisible) and testMode.
        final boolean testOn=testMode;
        testSwitchButton.setText(testOn?R.string.padcalib_btn_testclose:R.string.padcalib_btn_testshow);
        doneButton.setVisibility(testOn ? View.GONE:View.VISIBLE);
        backToSizeButton.setVisibility(testOn ? View.GONE:View.VISIBLE);
        testTopLeftButton.setVisibility(usageVisible &&testOn?View.VISIBLE:View.GONE);
        testTopRightButton.setVisibility(usageVisible &&testOn?View.VISIBLE:View.GONE);
        testBottomLeftButton.setVisibility(usageVisible &&testOn?View.VISIBLE:View.GONE);
        testBottomRightButton.setVisibility(usageVisible &&testOn?View.VISIBLE:View.GONE);
        if(mode == 7){
            MainActivity act = getMainActivity();
            // noteLayout shows when isOptionVisible holds for the current rotation or there is no
            // activity; otherwise noteHiddenText shows. Mode 7 always shows the usage layout, with
            // the list menu hint.
            boolean systemNavVisible = act != null && !PrefsHelper.PadSettings.isOptionVisible(act.rotation);
            usageLayout.setVisibility(View.VISIBLE);
            noteLayout.setVisibility(!systemNavVisible ?View.VISIBLE:View.GONE);
            noteHiddenText.setVisibility(systemNavVisible ?View.VISIBLE:View.GONE);
            updateHueFilter();
            Drawable noteDrawable = getContext().getDrawable(padState.getButtonBackground());
            noteDrawable.setColorFilter(tintFilter);
            noteIcon.setBackground(noteDrawable);
            usageTitleText.setText(R.string.padcalib_usage_listmenu);
            usageTitleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icol_menu, 0, 0, 0);
            usageDescText.setText(R.string.padcalib_usage_listmenu_desc);
        }else {
            MainActivity act = getMainActivity();
            boolean systemNavVisible = act != null && !PrefsHelper.PadSettings.isOptionVisible(act.rotation);
            usageLayout.setVisibility(usageVisible ?View.VISIBLE:View.GONE);
            noteLayout.setVisibility(usageVisible && !systemNavVisible ?View.VISIBLE:View.GONE);
            noteHiddenText.setVisibility(usageVisible && systemNavVisible ?View.VISIBLE:View.GONE);
            int defaultIconResid = R.drawable.icol_resetpos;
            int defaultTitleResid = R.string.padcalib_usage_pointandstroke;
            int defaultDescResid = R.string.padcalib_usage_pointandstroke_desc;
            // This local shadows the mode field and holds touchModeSetting. It picks the hint: 1
            // keep cursor, 2 move and scale, 3 swipe, 4 pinch, and any other value point and
            // stroke.
            final int mode = touchModeSetting;
            if(mode == 1) {
                defaultIconResid = PadConfig.getKeepPosIcon(padState.cursorSkin, false);
                defaultTitleResid = R.string.padcalib_usage_keepcursor;
                defaultDescResid = R.string.padcalib_usage_keepcursor_desc;
            } else if(mode == 2) {
                defaultIconResid = R.drawable.icol_move;
                defaultTitleResid = R.string.padcalib_usage_movescalepad;
                defaultDescResid = R.string.padcalib_usage_movescalepad_desc;
            } else if(mode == 3) {
                defaultIconResid = R.drawable.icol_swipe;
                defaultTitleResid = R.string.padcalib_usage_swipe;
                defaultDescResid = R.string.padcalib_usage_swipe_desc;
            } else if(mode == 4) {
                defaultIconResid = R.drawable.icol_pinch;
                defaultTitleResid = R.string.padcalib_usage_pinch;
                defaultDescResid = R.string.padcalib_usage_pinch_desc;
            }
            updateHueFilter();
            Drawable noteDrawable = getContext().getDrawable(padState.getButtonBackground());
            noteDrawable.setColorFilter(tintFilter);
            noteIcon.setBackground(noteDrawable);
            usageTitleText.setText(defaultTitleResid);
            usageTitleText.setCompoundDrawablesWithIntrinsicBounds(defaultIconResid, 0, 0, 0);
            usageDescText.setText(defaultDescResid);
        }
        // Outside mode 2 the menu panel is only made invisible, so it keeps its space in the
        // layout.
        int toolbarVisibility = mode == 2
                ? View.VISIBLE
                : View.INVISIBLE;
        menuLayout.setVisibility(toolbarVisibility);
        menuAppearanceText.setVisibility(mode == 2
                ? View.VISIBLE
                : View.GONE);

        // The locals statusText and stepText shadow the fields, so this. refers to the views.
        if(statusText==0){
            this.statusText.setText("");
        }else{
            this.statusText.setText(statusText);
        }
        this.statusText.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
        this.statusText.setClickable(statusSet);
        showAgainLayout.setVisibility(showShowAgain ? View.VISIBLE : View.GONE);
        if(stepText==0){
            this.stepText.setText("");
        }else{
            this.stepText.setText(stepText);
        }
        // The preview is wiped with SRC before each draw, so only one outline is ever shown.
        if (mode == 3) {
            boolean isTouchAreaValid=touchArea !=null;
            //status update
            if (previewPadImage != null) {
                // clearPreview makes the bitmap on first use; before the preview has a size
                // nothing is drawn.
                if (previewBitmap == null) clearPreview();
                if (previewBitmap != null) {
                    Rect rect = alignRectToPreview(touchArea);
                    Canvas canvas = new Canvas(previewBitmap);
                    Drawable drawable = null;
                    if (isTouchAreaValid && rect != null) {
                        glassDrawable.setBounds(rect);
                        canvas.drawColor(0, PorterDuff.Mode.SRC);
                        drawable = glassDrawable;
                    } else {
                        // With no drawn area, the saved or default pad is shown dashed, moved from
                        // screen coordinates into the preview's.
                        int[] locInPrev=new int[2];
                        previewPadImage.getLocationOnScreen(locInPrev);
                        dashedGlassDrawable.setBounds(padRect.left-locInPrev[0], padRect.top-locInPrev[1], padRect.right-locInPrev[0], padRect.bottom-locInPrev[1]);
                        canvas.drawColor(0, PorterDuff.Mode.SRC);
                        drawable = dashedGlassDrawable;
                    }
                    drawable.draw(canvas);
                    previewPadImage.invalidate();
                }
            }
            //buttons
            adjustOptionLayout.setVisibility(View.GONE);
            themeOptionLayout.setVisibility(View.GONE);
            flickOptionLayout.setVisibility(View.GONE);
            // The align and reset controls show only once an area is drawn; INVISIBLE keeps their
            // space.
            alignVerticalText.setVisibility(isTouchAreaValid ? View.VISIBLE : View.INVISIBLE);
            alignHorizontalText.setVisibility(isTouchAreaValid ? View.VISIBLE : View.INVISIBLE);
            resetSizeButton.setVisibility(isTouchAreaValid ? View.VISIBLE : View.INVISIBLE);
            sizeOptionLayout.setVisibility(View.VISIBLE);
            if (isTouchAreaValid) {
                int iconRes = R.drawable.ic_menu_alignvnone, iconRes2 = R.drawable.ic_menu_alignhnone;
                int textRes = R.string.padcalib_btn_alignvnone, textRes2 = R.string.padcalib_btn_alignhnone;
                switch (alignFlags & 0x0c) {
                    case 0x04:
                        iconRes = R.drawable.ic_menu_aligntop;
                        textRes = R.string.padcalib_btn_aligntop;
                        break;
                    case 0x08:
                        iconRes = R.drawable.ic_menu_alignbottom;
                        textRes = R.string.padcalib_btn_alignbottom;
                        break;
                }
                switch (alignFlags & 0x03) {
                    case 0x01:
                        iconRes2 = R.drawable.ic_menu_alignleft;
                        textRes2 = R.string.padcalib_btn_alignleft;
                        break;
                    case 0x02:
                        iconRes2 = R.drawable.ic_menu_alignright;
                        textRes2 = R.string.padcalib_btn_alignright;
                        break;
                }
                alignVerticalText.setText(textRes);
                alignVerticalText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                alignHorizontalText.setText(textRes2);
                alignHorizontalText.setCompoundDrawablesWithIntrinsicBounds(iconRes2, 0, 0, 0);
            }
            boolean tapAreaLarge=isTouchAreaLarge();
            boolean padAreaLarge=isPadAreaLarge();
            // A large drawn area gives a tinted done. Otherwise a usable saved pad gives skip, and
            // otherwise an outlined done, which onClick answers with the warning snackbar.
            int doneIconRes=tapAreaLarge?R.drawable.ic_menu_done:(padAreaLarge?R.drawable.ic_menu_rightskip:R.drawable.ic_menu_done_outline);
            doneSizeButton.setCompoundDrawablesWithIntrinsicBounds(doneIconRes, 0, 0, 0);
            if(tapAreaLarge){
                doneSizeButton.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorTintStepFinish)));
            }else{
                doneSizeButton.setCompoundDrawableTintList(getResources().getColorStateList(R.color.text, null));
            }
            doneSizeButton.setText(tapAreaLarge||!padAreaLarge?R.string.padcalib_btn_done:R.string.padcalib_btn_skip);
        }else if (mode == 4) {
            sizeOptionLayout.setVisibility(View.GONE);
            themeOptionLayout.setVisibility(View.GONE);
            flickOptionLayout.setVisibility(View.GONE);
            adjustOptionLayout.setVisibility(View.VISIBLE);
            speedText.setText(getString(R.string.padcalib_btn_speed, padState.padAccel));
            int layoutIndex=getCurrentLayoutIndex();
            buttonLayoutText.setText(BUTTON_LAYOUT_LABELS[layoutIndex]);
            buttonLayoutText.setCompoundDrawablesWithIntrinsicBounds(BUTTON_LAYOUT_ICONS[layoutIndex], 0, 0, 0);
            edgeAxisText.setText(padState.edgeMask>0?R.string.padcalib_btn_adjustedge_short:R.string.padcalib_btn_adjustedgenone_short);
            edgeAxisText.setCompoundDrawablesWithIntrinsicBounds(PadConfig.getEdgeIcon(padState.edgeMask), 0, 0, 0);
            boolean canReset = backupState != null;
            backToSizeButton.setText(canReset ? R.string.padcalib_btn_reset : R.string.padcalib_btn_back);
            backToSizeButton.setCompoundDrawablesWithIntrinsicBounds(canReset ? R.drawable.ic_menu_restart : R.drawable.ic_menu_leftback, 0, 0, 0);
        }else if (mode == 5 || mode == 6) {
            sizeOptionLayout.setVisibility(View.GONE);
            adjustOptionLayout.setVisibility(View.GONE);
            flickOptionLayout.setVisibility(View.GONE);
            int index = padState.padSkin;
            // Skins 4 and up, and button styles 9 and up, get a new drawable with the hue filter;
            // the others use the plain icon.
            if (index >= 0 && index < PAD_SKIN_ICONS.length) {
                bgPadText.setText(PAD_SKIN_LABELS[index]);
                if(padState.padSkin>=4){
                    updateHueFilter();
                    Drawable bgDrawable = getContext().getDrawable(PAD_SKIN_ICONS[padState.padSkin]);
                    bgDrawable.setColorFilter(tintFilter);
                    bgPadText.setCompoundDrawablesWithIntrinsicBounds(bgDrawable, null, null, null);
                }else {
                    bgPadText.setCompoundDrawablesWithIntrinsicBounds(PAD_SKIN_ICONS[padState.padSkin], 0, 0, 0);
                }
            }
            index = padState.buttonStyle;
            if (index >= 0 && index < BUTTON_SKIN_ICONS.length) {
                if(index>=9) {
                    updateHueFilter();
                    Drawable bgDrawable = getContext().getDrawable(BUTTON_SKIN_ICONS[padState.buttonStyle]);
                    bgDrawable.setColorFilter(tintFilter);
                    bgButtonText.setCompoundDrawablesWithIntrinsicBounds(bgDrawable, null, null, null);
                }else {
                    bgButtonText.setCompoundDrawablesWithIntrinsicBounds(BUTTON_SKIN_ICONS[index], 0, 0, 0);
                }
            }
            cursorLabel.setCompoundDrawablesWithIntrinsicBounds(PadConfig.getCursorMenuIcon(padState.cursorSkin), 0, 0, 0);
            themeOptionLayout.setVisibility(View.VISIBLE);
        }else if (mode == 7) {
            sizeOptionLayout.setVisibility(View.GONE);
            adjustOptionLayout.setVisibility(View.GONE);
            themeOptionLayout.setVisibility(View.GONE);
            // The recent-app form is recognised when the number of unplaced items is one less than
            // the list size and items 1 onwards have ids -1, -2 and so on. For example, ids x, -1,
            // -2, -3 with 3 unplaced show a count of 3.
            int recentCount=0;
            boolean onlyRecentItems=false;
            PadConfig state=padState;
            if(state.items!=null){
                recentCount=state.countUnplacedItems();
                if(recentCount==state.items.size()- 1){
                    onlyRecentItems=true;
                    for(int i=1;i<state.items.size();i++){
                        if(state.items.get(i).id!=-i){
                            onlyRecentItems=false;
                            break;
                        }
                    }
                }
            }
            //the recent app count is shown only when the list holds nothing but recent apps
            if(onlyRecentItems&&recentCount>0){
                flickTypeText.setText(getString(R.string.padcalib_flick_typerecentapps_count, recentCount));
                flickTypeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_history, 0, 0, 0);
            }else{
                flickTypeText.setText(state.items==null?R.string.padcalib_flick_typecommands0:R.string.padcalib_flick_typecustom);
                flickTypeText.setCompoundDrawablesWithIntrinsicBounds(state.items==null?R.drawable.ic_menu_square:R.drawable.ic_menu_bookvariant, 0, 0, 0);
            }
            int flickDp=padState.flickDp;
            int foundIndex=-1;
            // The match is exact, so a flickDp not in the table leaves the previous label shown.
            for(int i=0;i<FLICK_SENS_VALUES.length;i++){
                if(flickDp==FLICK_SENS_VALUES[i]){
                    foundIndex=i;
                    break;
                }
            }
            if(foundIndex>=0&&foundIndex<FLICK_SENS_LABELS.length){
                flickSensText.setText(FLICK_SENS_LABELS[foundIndex]);
                flickSensText.setCompoundDrawablesWithIntrinsicBounds(FLICK_SENS_ICONS[foundIndex], 0, 0, 0);
            }
            // An out-of-range oshinagakiMode leaves the previous label shown.
            if(padState.oshinagakiMode>=0&&padState.oshinagakiMode<FLICK_LIST_LABELS.length){
                flickListText.setText(FLICK_LIST_LABELS[padState.oshinagakiMode]);
                flickListText.setCompoundDrawablesWithIntrinsicBounds(FLICK_LIST_ICONS[padState.oshinagakiMode], 0, 0, 0);
            }
            flickOptionLayout.setVisibility(View.VISIBLE);
        }else{
            sizeOptionLayout.setVisibility(View.GONE);
            adjustOptionLayout.setVisibility(View.GONE);
            themeOptionLayout.setVisibility(View.GONE);
            flickOptionLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Rebuilds the tint only when the app is unlocked and the hue has changed since the last
     * build; while locked, tintFilter keeps its value. Because lastHueValue starts at 0, a hue of
     * 0 leaves the filter null until some other hue has been built.
     */
    public final void updateHueFilter() {
        if (activityReady && hueValue != lastHueValue) {
            tintFilter = ColorFilterUtil.fromLevel((float) hueValue);
            lastHueValue = hueValue;
        }
    }
    /**
     * Makes previewBitmap at the view's size on first use, otherwise erases it to transparent, and
     * attaches it. It does nothing before layout gives the view a width, and the bitmap keeps its
     * size until the field is dropped.
     */
    public final void clearPreview(){
        if(previewPadImage!=null&&previewPadImage.getWidth()>0){
            if(previewBitmap ==null){
                previewBitmap =Bitmap.createBitmap(previewPadImage.getWidth(), previewPadImage.getHeight(), Bitmap.Config.ARGB_8888);
                if(previewBitmap ==null) return;
            }else previewBitmap.eraseColor(0);
            previewPadImage.setImageBitmap(previewBitmap);
        }
    }
    /**
     * The same as clearPreview, for touchBitmap on previewImage, followed by an invalidate so the
     * erased trace disappears.
     */
    public final void clearTouchOverlay(){
        if(previewImage!=null&&previewImage.getWidth()>0){
            if(touchBitmap==null){
                touchBitmap=Bitmap.createBitmap(previewImage.getWidth(), previewImage.getHeight(), Bitmap.Config.ARGB_8888);
                if(touchBitmap==null) return;
            }else touchBitmap.eraseColor(0);
            previewImage.setImageBitmap(touchBitmap);
            previewImage.invalidate();
        }
    }
    /**
     * Adds a picked shortcut to the open command list. The intent gets NEW_TASK and is stored as a
     * URI. A missing intent, an empty URI or one longer than 0x100000 characters is refused with a
     * snackbar.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // 512 is the request whose result carries a shortcut.
        if(resultCode==Activity.RESULT_OK&&requestCode==512){
            String shortcutName=data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            Intent shortcutIntent=data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if(shortcutIntent==null) {
                getMainActivity().showSnackbar(R.string.snackbar_unsupportedshortcut_onlyforhome, BaseTransientBottomBar.LENGTH_LONG,0);
                return;
            }
            String shortcutUri="";
            try {
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutUri=shortcutIntent.toUri(0);
            } catch (Exception ignored) { }
            if (shortcutUri==null||shortcutUri.length()==0) {
                getMainActivity().showSnackbar(R.string.snackbar_unsupportedshortcut_empty, BaseTransientBottomBar.LENGTH_LONG,0);
                return;
            }else if(shortcutUri.length()>0x100000){
                getMainActivity().showSnackbar(R.string.snackbar_unsupportedshortcut_toolarge, BaseTransientBottomBar.LENGTH_LONG,0);
                return;
            }
            // The result is dropped unless the command dialog is still showing.
            if(commandList==null||commandDialog==null||!commandDialog.isShowing()) return;
            int itemIndex=commandList.getVacantLaunchCommandId();
            // A free launch id above 0 is required. The item is added or replaces an existing one
            // in the adapter, then the icons are resolved and loading starts again.
            if(itemIndex>0){
                StoredItem si=StoredItem.create(itemIndex, true, shortcutName, shortcutUri);
                if(si!=null){
                    DVCustomList.CommandAdapter adapter=commandList.adapter;
                    if(adapter!=null)adapter.addOrReplaceCommand(si, true);
                }
                commandList.resolveCommandIcons(getAppInfoLoader());
                getAppInfoLoader().startLoading();
            }
        }
    }
    /**
     * Made on first use, with a cache listener back to this fragment. disposeCommandDialog drops
     * it, so the next dialog gets a new loader.
     */
    public final AppInfoLoader getAppInfoLoader(){
        if(appInfoLoader==null){
            appInfoLoader=new AppInfoLoader(getContext());
            appInfoLoader.listeners.add(new CacheRefreshListener(this, 1));
        }
        return appInfoLoader;
    }
    /**
     * Clears out and fills it with six empty items with ids 0, 1, 2, -1, -2 and 17. It is used
     * when no edit list is saved.
     */
    public final void fillDefaultCommands(ArrayList<StoredItem> out){
        if(out==null) return;
        out.clear();
        out.add(StoredItem.createEmpty(0));
        out.add(StoredItem.createEmpty(1));
        out.add(StoredItem.createEmpty(2));
        out.add(StoredItem.createEmpty(-1));
        out.add(StoredItem.createEmpty(-2));
        out.add(StoredItem.createEmpty(17));
    }
    /**
     * Called by setMode on entering mode 7.
     */
    public final void showUsageStatsHint(MainActivity act){
        if(act==null||padState==null)return;
        // Shown only when the list holds unplaced items and act.hasUsageAccess() is false.
        if(padState.countUnplacedItems()>0&&!act.hasUsageAccess()){
            act.showOpenSettingSnackbar(R.string.snackbar_setusagestats);
        }
    }
}
