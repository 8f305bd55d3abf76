/*
 * Routes clicks on the pad's three panels (the 3x3 menu, the number pad and the record pad) to
 * OverlayGlassPad, and keeps the rotation state the caller uses to lay them out. applyRotation
 * picks the button order and the layout resources for a quarter-turn count and raises dirty flags.
 * The caller reads those flags and fields to re-inflate panels, and bindNumPad and bindRecordPad
 * then attach this object as listener. onClick maps each view id through buttonOrder or to a fixed
 * value, and touches on the panel backgrounds are consumed here.
 */
package com.welralio.simplepad;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Holds the three pad views, receives clicks and touches on their buttons and forwards each click
 * to the callback. The callback is cast to OverlayGlassPad, so it must be one.
 */
public class OverlayMenu  implements View.OnClickListener, View.OnTouchListener {

	
	/**
	 * Slots run in reading order, top-left to bottom-right; index i here is index i of every order
	 * array.
	 */
	final static public int[] MENU_IDS = {R.id.iv_menu9lt, R.id.iv_menu9ct, R.id.iv_menu9rt,
			R.id.iv_menu9lm, R.id.iv_menu9cm, R.id.iv_menu9rm, 
			R.id.iv_menu9lb, R.id.iv_menu9cb, R.id.iv_menu9rb };

	/**
	 * Only the length and the ids are used here, and onClick maps each id itself, so a new key
	 * needs both an entry and a branch.
	 */
	final static public int[] NUMPAD_IDS = {
		R.id.tv_0, R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5,
		R.id.tv_6, R.id.tv_7, R.id.tv_8, R.id.tv_9, R.id.iv_bs, R.id.iv_enter };

	final static public int[] RECORD_IDS = {
		R.id.iv_recplay1, R.id.iv_recplay2, R.id.iv_recplay3,
		R.id.iv_recplay4, R.id.iv_recplay5, R.id.iv_recplay6,
		R.id.iv_recplaydel, R.id.iv_recplayret };
	
	/**
	 * The four order arrays are compared by reference in applyRotation. buttonOrder must
	 * therefore always point at one of these shared instances, never a copy.
	 */
	final static public  int[] identityOrder = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * The index is the visual grid slot, row by row from top-left. The value is the action index
	 * sent to onMenuAction. With 90° rotation, tapping iv_menu9lt (slot 0) sends action 2.
	 */
	final static public  int[] rotate90Order = { 2, 5, 8, 1, 4, 7, 0, 3, 6 };
	/**
	 * Each order array is a permutation of 0 to 8, so every action stays reachable after a turn;
	 * rotate180Order sends slot 0 to action 8.
	 */
	final static public  int[] rotate180Order = { 8, 7, 6, 5, 4, 3, 2, 1, 0 };
	final static public  int[] rotate270Order = { 6, 3, 0, 7, 4, 1, 8, 5, 2 }; 

	/**
	 * Holds the same ids in the same order as MENU_IDS.
	 */
	final static public int[] MENU_ICON_IDS =  
		{R.id.iv_menu9lt, R.id.iv_menu9ct, R.id.iv_menu9rt, 
			R.id.iv_menu9lm, R.id.iv_menu9cm, R.id.iv_menu9rm, 
			R.id.iv_menu9lb, R.id.iv_menu9cb, R.id.iv_menu9rb }; 
	

	/**
	 * Declares no methods; the calls in onClick exist only on OverlayGlassPad.
	 */
	public interface PadCallback {
	} 

	public LinearLayout menuPad = null;
	public LinearLayout numPad = null;
	public LinearLayout recordPad = null;
	
	public int buttonMargin = 4;
	public int alpha = 255;

	/**
	 * Set only by applyRotation. Each flag says whether the matching panel needs new icons or a
	 * new layout.
	 */
	public boolean menuIconsDirty = false;
	public boolean numPadDirty = false;
	public boolean recordPadDirty = false;

	
	public boolean rotationEnabled = true;
	/**
	 * Starts at identityOrder, so a first applyRotation(0) leaves menuIconsDirty false.
	 */
	public int buttonOrder[] = identityOrder;
	/**
	 * Stays 0 until applyRotation first runs, and afterwards always holds one of the nine menu
	 * ids.
	 */
	public int primaryButtonId = 0;
	public int secondaryButtonId = 0;
	public int centerButtonId = 0;
	/**
	 * 0 means that no layout has been chosen yet, or that rotation is disabled.
	 */
	public int numpadLayoutRes = 0;
	public int recordLayoutRes = 0;

	public PadCallback callback = null;
	
	public void onClick(View v) {
		// A null view or a missing callback drops the click, and an id that no branch matches is
		// ignored.
		if(v == null) return;
		if(callback == null) return;
		int id = v.getId();
		// Menu buttons go through buttonOrder so each action follows the rotated grid. Numpad keys
		// send digits 0-9, backspace -1 and enter -2. Record keys send slots 0-5, delete -1 and
		// return -2.
		if (id == R.id.iv_menu9lt) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[0]);
		} else if (id == R.id.iv_menu9ct) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[1]);
		} else if (id == R.id.iv_menu9rt) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[2]);
		} else if (id == R.id.iv_menu9lm) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[3]);
		} else if (id == R.id.iv_menu9cm) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[4]);
		} else if (id == R.id.iv_menu9rm) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[5]);
		} else if (id == R.id.iv_menu9lb) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[6]);
		} else if (id == R.id.iv_menu9cb) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[7]);
		} else if (id == R.id.iv_menu9rb) {
			((OverlayGlassPad)callback).onMenuAction(buttonOrder[8]);
		} else if (id == R.id.tv_0) {
			((OverlayGlassPad)callback).onNumberInput( 0 );
		} else if (id == R.id.tv_1) {
			((OverlayGlassPad)callback).onNumberInput( 1 );
		} else if (id == R.id.tv_2) {
			((OverlayGlassPad)callback).onNumberInput( 2 );
		} else if (id == R.id.tv_3) {
			((OverlayGlassPad)callback).onNumberInput( 3 );
		} else if (id == R.id.tv_4) {
			((OverlayGlassPad)callback).onNumberInput( 4 );
		} else if (id == R.id.tv_5) {
			((OverlayGlassPad)callback).onNumberInput( 5 );
		} else if (id == R.id.tv_6) {
			((OverlayGlassPad)callback).onNumberInput( 6 );
		} else if (id == R.id.tv_7) {
			((OverlayGlassPad)callback).onNumberInput( 7 );
		} else if (id == R.id.tv_8) {
			((OverlayGlassPad)callback).onNumberInput( 8 );
		} else if (id == R.id.tv_9) {
			((OverlayGlassPad)callback).onNumberInput( 9 );
		} else if (id == R.id.iv_bs) {
			((OverlayGlassPad)callback).onNumberInput( -1 );
		} else if (id == R.id.iv_enter) {
			((OverlayGlassPad)callback).onNumberInput( -2 );

		} else if (id == R.id.iv_recplay1) {
			((OverlayGlassPad)callback).onSlotSelected( 0 );
		} else if (id == R.id.iv_recplay2) {
			((OverlayGlassPad)callback).onSlotSelected( 1 );
		} else if (id == R.id.iv_recplay3) {
			((OverlayGlassPad)callback).onSlotSelected( 2 );
		} else if (id == R.id.iv_recplay4) {
			((OverlayGlassPad)callback).onSlotSelected( 3 );
		} else if (id == R.id.iv_recplay5) {
			((OverlayGlassPad)callback).onSlotSelected( 4 );
		} else if (id == R.id.iv_recplay6) {
			((OverlayGlassPad)callback).onSlotSelected( 5 );
		} else if (id == R.id.iv_recplaydel) {
			((OverlayGlassPad)callback).onSlotSelected( -1 );
		} else if (id == R.id.iv_recplayret) {
			((OverlayGlassPad)callback).onSlotSelected( -2 );
		}
	}

	// 数字キーをクリック可能にするための設定
	public final void bindNumPad(){
		// Does nothing until numPad is set, so it must run after the panel is inflated, and again
		// after each re-inflation, because newly inflated views carry no listeners.
		if(numPad == null) return;
		
		// リスナの登録
		numPad.setOnTouchListener(this);
		for(int i = 0; i < NUMPAD_IDS.length; i++){
			// findViewById is used unchecked, so every id in NUMPAD_IDS must exist in the
			// inflated numpad layout.
			numPad.findViewById(NUMPAD_IDS[i]).setOnClickListener(this);
		}
	}

	// 録音パッドのキーをクリック可能にするための設定
	public final void bindRecordPad(){
		// Follows the same order rule as bindNumPad, for recordPad.
		if(recordPad == null) return;
		
		// リスナの登録
		recordPad.setOnTouchListener(this);
		for(int i = 0; i < RECORD_IDS.length; i++){
			// Every id in RECORD_IDS must exist in the inflated record layout.
			recordPad.findViewById(RECORD_IDS[i]).setOnClickListener(this);
		}
	}

	
	
	
    /**
     * These hide methods do not check for null, so the matching view must already be set.
     */
    public void hideMenuPad(){
    	menuPad.setVisibility(View.GONE);
    }
	
    public void hideNumPad(){
		numPad.setVisibility(View.GONE);
	}
	
    public void hideRecordPad(){
		recordPad.setVisibility(View.GONE);
	}
	
    
    /**
     * rotation is taken as quarter turns, 0-3; any other value behaves like 0. With
     * rotationEnabled false, both layout resources become 0, unlike rotation 0, which selects the
     * unrotated layouts.
     */
    public void applyRotation(int rotation){
		// The defaults are the unrotated ids, used for rotation 0 and when rotation is disabled.
		int [] tmpOrder = identityOrder;
		// In every case primary, secondary and centre are the slots whose buttonOrder value is 0,
		// 2 and 5. With rotation 1, iv_menu9lb is slot 6 and rotate90Order[6] is 0; iv_menu9lt is
		// slot 0, giving 2; iv_menu9ct is slot 1, giving 5.
		int newPrimaryButtonId = R.id.iv_menu9lt;
		int newSecondaryButtonId = R.id.iv_menu9rt;
		int newCenterButtonId = R.id.iv_menu9rm;

		int newNumpadLayoutRes = 0;
		int newRecordLayoutRes = 0;

		
		if (rotationEnabled) {
			switch (rotation) {
			case 1:
				tmpOrder = rotate90Order;	// 90度回転したときは、ボタンの位置が入れ替わる。
				newPrimaryButtonId = R.id.iv_menu9lb;
				newSecondaryButtonId = R.id.iv_menu9lt;
				newCenterButtonId = R.id.iv_menu9ct;
				newNumpadLayoutRes = R.layout.overlay_numpad90;
				newRecordLayoutRes = R.layout.overlay_recordpad90;
				break;
			case 2:
				tmpOrder = rotate180Order;
				newPrimaryButtonId = R.id.iv_menu9rb;
				newSecondaryButtonId = R.id.iv_menu9lb;
				newCenterButtonId = R.id.iv_menu9lm;
				newNumpadLayoutRes = R.layout.overlay_numpad180;
				newRecordLayoutRes = R.layout.overlay_recordpad180;
				break;
			case 3:
				tmpOrder = rotate270Order;
				newPrimaryButtonId = R.id.iv_menu9rt;
				newSecondaryButtonId = R.id.iv_menu9rb;
				newCenterButtonId = R.id.iv_menu9cb;
				newNumpadLayoutRes = R.layout.overlay_numpad270;
				newRecordLayoutRes = R.layout.overlay_recordpad270;
				break;
			default:
				newNumpadLayoutRes = R.layout.overlay_numpad;
				newRecordLayoutRes = R.layout.overlay_recordpad;
				break;
			}
		}
		// The comparison is by reference. It is true only when a different order array is chosen.
		menuIconsDirty = (buttonOrder != tmpOrder);
		// Stores the shared array itself, so the reference test above stays valid on the next
		// call.
		buttonOrder = tmpOrder;
		primaryButtonId = newPrimaryButtonId;
		secondaryButtonId = newSecondaryButtonId;
		centerButtonId = newCenterButtonId;
		// These flags let the caller re-inflate only when the resource changed. The first call,
		// starting from 0, always sets them when rotation is enabled.
		numPadDirty = (numpadLayoutRes != newNumpadLayoutRes);
		numpadLayoutRes = newNumpadLayoutRes;

		// Turning from rotation 1 to 3 changes both resources, so both flags become true. Calling
		// twice with the same rotation clears all three flags.
		recordPadDirty = (recordLayoutRes != newRecordLayoutRes);
		recordLayoutRes = newRecordLayoutRes;
		
	}    
    
    
	/**
	 * Always returns true, so every touch on the pad background is consumed whether or not a
	 * callback is set.
	 */
	public boolean onTouch(View v, MotionEvent event){

        if(v == null) return true;
        if(callback == null) return true;
        return true;
    }

}
