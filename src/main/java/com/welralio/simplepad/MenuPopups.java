/*
 * Builds and shows one popup at a time, held in the static popup field. showPopupMenu turns an XML
 * menu resource and/or a list of MenuEntry objects into StrMenuItemView rows inside a dialog
 * window, and showPopupAnchored wraps any content view in the same kind of dialog. Both derive the
 * window gravity and x/y offsets from the screen positions of a button and an optional anchor
 * view. parseMenuResource and parseMenu read menu XML into MenuEntry objects, while getDensity and
 * getStatusBarHeight cache display values in static fields. Clicks and cancels reach the caller
 * through listener objects built from a MenuCallback.
 */
package com.welralio.simplepad;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MenuPopups {

	/**
	 * Receives row clicks and cancellation of the popup; the click passes the row's id, title and
	 * toggle state.
	 */
	public static interface MenuCallback {

		public boolean onItemClick(View targetView, int id, CharSequence title, boolean toggleState);

		public void onDismissed();

	}

	// Menu options

	public static class MenuEntry implements Comparable {
		/**
		 * Plain data for one row; showPopupMenu reads these public fields directly when it builds
		 * each row view.
		 */
		public int id;
		public CharSequence title;
		public int dividerDp;				//	if greater than 0, a divider of this height in dp is added before the item
		public int icon;
		public int tintColor;
		public boolean visible;
		public boolean enabled;
		public boolean checkable;
		public boolean checked;

		/**
		 * Leaves enabled at its Java default of false, so rows made this way show disabled unless
		 * enabled is set, while the argument constructors pass true.
		 */
		public MenuEntry()
		{
			title = null;
			dividerDp = 0;
			icon = 0;
			id = 0;
			tintColor = 0;
			visible = true;
			checked = false;
			checkable = false;
		}

		public MenuEntry(CharSequence aTitle, int aId, int aIcon)
		{
			initialize(aTitle, aId, aIcon, 0, true, true, false, false, 0);
		}

		public MenuEntry(CharSequence aTitle, int aId, int aIcon, int aTint, boolean aVisible, boolean aEnabled, boolean aCheckable, boolean aChecked, int aDividerDp)
		{
			initialize(aTitle, aId, aIcon, aTint, aVisible, aEnabled, aCheckable, aChecked, aDividerDp);
		}

		public MenuEntry(CharSequence aTitle, int aId)
		{
			initialize(aTitle, aId, 0, 0, true, true, false, false, 0);
		}

		/**
		 * Shared by every argument constructor; being final, it runs the same way for subclasses.
		 */
		public final void initialize(CharSequence aTitle, int aId, int aIcon, int aTint, boolean aVisible, boolean aEnabled, boolean aCheckable, boolean aChecked, int aDividerDp)
		{
			title = aTitle;
			id = aId;
			icon = aIcon;
			tintColor = aTint;
			visible = aVisible;
			enabled = aEnabled;
			checkable = aCheckable;
			checked = aChecked;
			dividerDp = aDividerDp;
		}

		/**
		 * Orders entries by title text with String.compareTo, so it is case-sensitive and "Zed"
		 * sorts before "apple". A null argument compares equal, an entry with a title sorts after
		 * one whose title is null, and two null titles compare equal.
		 */
		@Override
		public int compareTo(Object another)
		{
			int result = 0;

			if (another == null)
				return (0);

			if (title != null || ((MenuEntry)another).title != null) {
				if (((MenuEntry)another).title == null)
					return (1);
				result = (title.toString().compareTo(((MenuEntry)another).title.toString()));
			}

			return result;
		}

	}

	public static interface MenuOwner {
	}

	/**
	 * One scratch array reused by every getLocationOnScreen call in both show methods; its values
	 * hold only until the next call.
	 */
	public static int[] location = new int[2];

	/**
	 * The dialog currently or last shown; both show methods return early while it is showing, and
	 * dismiss cancels it.
	 */
	public static Dialog popup;

	/**
	 * Cached display density; 0 until getDensity reads the display metrics.
	 */
	public static float density;

	/**
	 * Cached status bar height in pixels; 0 means not yet computed.
	 */
	public static int statusBarHeight;

	/**
	 * Reset to false each time a popup is shown.
	 */
	public static boolean dismissIgnored;

	/**
	 * Reads the platform status_bar_height dimension once and caches it. If resources is null or
	 * the dimension is missing, it uses 24dp scaled by density, e.g. 48px at density 2.0.
	 */
	public static int getStatusBarHeight(Resources resources)
	{
		if (statusBarHeight > 0)
			return statusBarHeight;

		float d = getDensity(resources);

		if (statusBarHeight <= 0) {
			if (resources != null) {
				int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
				if (resourceId  != 0) {
					try {
						statusBarHeight = resources.getDimensionPixelSize(resourceId);
						return statusBarHeight;
					}
					catch(Resources.NotFoundException e) {
					}
				}
			}
			statusBarHeight = (int)(24.f*d);		//	fallback when the system dimension is unavailable
		}

		return statusBarHeight;

	}

    /** Show a simple menu anchored to a view
     * resourceId = an XML menu resource to inflate
     * populateMenu = true, the resourceId items come first and the menuItems entries follow
     * populateMenu = false, the menuItems entries come first and the resourceId items follow
     * menuItems = additional MenuItem entries to add to the menu
     */

	public static void showPopupMenu(
			Context context,
			View btnView,							//	what to anchor the menu to
			View anchorView,						//	used as sizing constraints for the popup and to stay within its bounds
			int resourceId,							//	id of XML resource to inflate into the popup, can supply the menuItems parameter instead of this
			List<MenuEntry> menuItems,	//	additional menu options to add to the retrieved popup items, can supply the resourceId parameter instead of this
			boolean populateMenu,					//	load the resourceId items before the menuItems entries
			MenuOwner menuOwner,
			MenuCallback menuHandler,				//	handles onItemClick and onDismissed events
			int menuGravity,						//	0 offsets the menu by the status bar height, otherwise mirrors Gravity.RIGHT etc
			int menuBackgroundResource				//	background resource for the menu panel, 0 for none
			)
	{

		// Needs a context, a button and at least one source of items: a nonzero resource id or a
		// non-empty list.
		if (context == null || btnView == null || ((resourceId == 0) && (menuItems == null || menuItems.size() <= 0)))
			return;

		// A request while a popup is showing is ignored instead of replacing it.
		if (popup != null && popup.isShowing())
			return;

		int[] dimensions = location;
    	btnView.getLocationOnScreen(dimensions);
    	int btnLeft = dimensions[0];

		int btnTop = dimensions[1];
		int top = btnTop + btnView.getHeight();
		int left = btnLeft;
		int position = 0;

		// Gravity 0 shifts the menu right and down from the button's top-left by the status bar
		// height. A button at (100, 300) with a 48px bar gives left 148 and top 348, and the TOP
		// adjustment below brings y back to 300.
		if (menuGravity == 0) {
			int statusbar = getStatusBarHeight(context.getResources());
			top = btnTop + statusbar;
			left += statusbar;
			position = 0;
		}
		else {
			// With no anchor, a nonzero gravity keeps the spot just below the button and falls
			// through to the LEFT|TOP defaults.
			if (anchorView != null) {
				anchorView.getLocationOnScreen(dimensions);
				// With no vertical gravity given, a button in the anchor's lower half opens the
				// menu upward. With BOTTOM gravity the y offset counts from the bottom edge, so an
				// anchor at y 0 and 1000 tall with the button at y 700 gives 300, putting the
				// menu's bottom at the button's top.
				if ((menuGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
		    		if ((btnTop - dimensions[1]) > (anchorView.getHeight()/2)) {
		    			top = dimensions[1] + anchorView.getHeight() - btnTop;
						position = Gravity.BOTTOM;
		    		}
					else
						position = Gravity.TOP;
				}
				// Only exactly Gravity.RIGHT aligns right. x then measures from the button's right
				// edge to the anchor's right edge, clamped at 0: an anchor at x 0 and 1080 wide
				// with a 100-wide button at x 900 gives 80.
				if (menuGravity == Gravity.RIGHT)
				{
	    			position |= Gravity.RIGHT;
					left = (dimensions[0] + anchorView.getWidth()) - (left + btnView.getWidth());
					if (left < 0)
						left = 0;
				}
			}
		}

		// Fills in defaults so the window gravity always names one horizontal and one vertical
		// edge.
		if ((position & Gravity.RIGHT) == 0)
			position |= Gravity.LEFT;

		if ((position & Gravity.BOTTOM) == 0)
			position |= Gravity.TOP;

		if (resourceId != 0 || (menuItems != null && menuItems.size() > 0)) {

			if (popup == null || !popup.isShowing()) {

				List<MenuEntry> menuList = null;

				// populateMenu sets the order: resource items first when true, last when false.
				// parseMenuResource appends to the list it is given.
				if (resourceId != 0 && populateMenu)
					menuList = parseMenuResource(context, resourceId, menuList);

				if (menuItems != null && menuItems.size() > 0) {
					if (menuList == null)
						menuList = new ArrayList<MenuEntry>();
					for (MenuEntry mi : menuItems) {
						// Entries are copied into a separate list, so the caller's list is left as
						// it was, and null entries are dropped.
						if (mi == null)
							continue;
						menuList.add(mi);
					}
				}

				if (resourceId != 0 && !populateMenu)
					menuList = parseMenuResource(context, resourceId, menuList);

				if (menuList == null)
					menuList = null;

				// Nothing is shown when neither source produced an entry.
				if (menuList != null) {
					LayoutInflater inflater = LayoutInflater.from(context);
					ScrollView scroll = (ScrollView)inflater.inflate(R.layout.list_popupmenu, null);
					LinearLayout innerPanel = (LinearLayout)scroll.findViewById(R.id.ll_menu);
					if (menuBackgroundResource != 0)
						innerPanel.setBackgroundResource(menuBackgroundResource);
					// One listener object, built from the callback and the button, serves every
					// row.
					MenuItemClickListener clickListener = new MenuItemClickListener(menuHandler, btnView);
					for (MenuEntry mi : menuList) {
						// Entries marked invisible get no row and no divider.
						if (mi == null || !mi.visible)
							continue;
						StrMenuItemView menuItem = (StrMenuItemView)inflater.inflate(R.layout.item_strmenu, null);
						menuItem.setTitle(mi.title);
						menuItem.setMenuId(mi.id);
						menuItem.setIcon(mi.icon);
						menuItem.setTintColor(mi.tintColor);
						final boolean setCheckable = mi.checkable;
						final boolean setChecked = mi.checked;
						menuItem.checkable = false;
						menuItem.setChecked(setChecked);
						menuItem.checkable = setCheckable;
						menuItem.setOnClickListener(clickListener);
						menuItem.setEnabled(mi.enabled);
						menuItem.refresh();
						if (mi.dividerDp > 0) {
							// Uses the cached density when set, otherwise reads it now.
							float d = density;
							if (!(d > 0.f))
								d = getDensity(context.getResources());
							ImageView border = new ImageView(context);
							border.setBackgroundColor(Color.TRANSPARENT);
							border.setImageResource(R.drawable.divider_menu);
							// The divider height is dividerDp. For example, dividerDp 8 at density
							// 2.0 is 16px.
							border.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(mi.dividerDp*d)));
							innerPanel.addView(border);
						}
						innerPanel.addView(menuItem);
					}
					popup = new Dialog(context, R.style.Theme_NoDimDialog);

					// TOP-anchored windows move up by the status bar height, clamped at 0. A 40px
					// button at y 200 with a 48px bar gives 240 − 48 = 192.
					if ((position & Gravity.TOP) != 0) {
						top = top - getStatusBarHeight(context.getResources());
						if (top < 0) {
							top = 0;
						}
					}
					WindowManager.LayoutParams wmlp = popup.getWindow().getAttributes();
					wmlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
					wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					wmlp.gravity = position;
					wmlp.x = left;
					wmlp.y = top;

					popup.getWindow().setAttributes(wmlp);
					// The transparent window background leaves only the inflated panel's own
					// background visible.
					popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					popup.setContentView(scroll);
					// Back presses and outside taps cancel the dialog, which runs the listener
					// built from menuHandler.
					popup.setCancelable(true);
					popup.setCanceledOnTouchOutside(true);
					popup.setOnCancelListener(new DialogCancelListener(menuHandler));

					dismissIgnored = false;
					popup.show();
				}
			}
		}

	}

	/** Show a content view as a popup anchored to btnView
     */

	public static void showPopupAnchored(
			View contentView,
			MenuCallback menuHandler,
			View btnView,							//	what to anchor the popup to
			View anchorView,						//	used as sizing constraints for the popup and to stay within its bounds
			int menuGravity,						//	Gravity.RIGHT aligns the popup to the anchor's right edge
			int menuBackgroundResource				//  background resource for the content view, 0 for none
			)
	{
		// Has no gravity-0 mode. With an anchor, the popup opens upward when the button is in the
		// anchor's lower half, otherwise below it with the status bar height subtracted. Without
		// an anchor, it sits just below the button.
		if (btnView == null)
			return;

		if (popup != null && popup.isShowing())
			return;

		// The dialog's context comes from the content view, so that view must be non-null.
		Context context = contentView.getContext();

		int[] dimensions = location;
    	btnView.getLocationOnScreen(dimensions);
		int btnLeft = dimensions[0];
		int btnTop = dimensions[1];

		int top = btnTop + btnView.getHeight();
		int left = btnLeft;
		int position = 0;

		if (anchorView != null) {
			anchorView.getLocationOnScreen(dimensions);
    		if ((btnTop - dimensions[1]) > (anchorView.getHeight()/2)) {
    			top = dimensions[1] + anchorView.getHeight() - btnTop;
				position = Gravity.BOTTOM;
    		}
    		else {
    			top = top - getStatusBarHeight(context.getResources());
				if (top < 0)
					top = 0;
				position = 0;
			}
			if (menuGravity == Gravity.RIGHT)
			{
    			position |= Gravity.RIGHT;
				left = (dimensions[0] + anchorView.getWidth()) - (left + btnView.getWidth());
				if (left < 0)
					left = 0;
			}
		}

		if ((position & Gravity.RIGHT) == 0)
			position |= Gravity.LEFT;

		if ((position & Gravity.BOTTOM) == 0)
			position |= Gravity.TOP;

		if (context == null || (popup != null && popup.isShowing()))
			return;

		if (menuBackgroundResource != 0)
			contentView.setBackgroundResource(menuBackgroundResource);
		popup = new Dialog(context, R.style.Theme_NoDimDialog);
		WindowManager.LayoutParams windowLayout = popup.getWindow().getAttributes();
		windowLayout.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowLayout.gravity = position;
		windowLayout.x = left;
		windowLayout.y = top;
		popup.getWindow().setAttributes(windowLayout);
		popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		popup.setContentView(contentView);
		popup.setCancelable(true);
		popup.setCanceledOnTouchOutside(true);
		popup.setOnCancelListener(new NullSafeCancelListener(menuHandler));

		dismissIgnored = false;
		popup.show();

	}

	/**
	 * Walks a pull parser at or before a menu start tag and appends one MenuEntry per item tag.
	 * attrs must be the attribute view of this same parser, because it is read at each item start
	 * tag.
	 */
	public static void parseMenu(Context aContext, XmlPullParser parser, AttributeSet attrs, List<MenuEntry> aMenuItems)
    		throws IOException, XmlPullParserException
    {

    	Resources resources = aContext.getResources();

    	boolean done = false;
    	boolean skipping = false;
    	String skippingTagName = null;

		int eventType = parser.getEventType();

		// advance past the menu tag start
		while (true) {
		    if (eventType == XmlPullParser.START_TAG) {
		    	String thisTag = parser.getName();
		        if (thisTag.equals("menu")) {
		        	eventType = parser.next();
		        	break;
		        }
		        else
		            throw new RuntimeException("parseMenu not menu tag, got "+thisTag);
		    }
			if ((eventType = parser.next()) == XmlPullParser.END_DOCUMENT)
				break;
		}

		MenuEntry current = null;

		while (!done) {
			if (eventType == XmlPullParser.END_DOCUMENT)
				throw new RuntimeException("parseMenu Unexpected end of document");

		    switch (eventType) {

		        case XmlPullParser.START_TAG:
			        if (!skipping) {
			        	String thisTag = parser.getName();
			        	// Any other start tag, such as group or a nested menu, turns on skipping
			        	// until an end tag of the same name, so items inside it are ignored.
			        	if (!thisTag.equals("item")) {
			        		skipping = true;
			        		skippingTagName = thisTag;
			        	}
			        	else {
			        		current = null;
			        		if (attrs != null) {
			        			// id, icon, title, checkable, visible, enabled, orderInCategory, iconTint
			        			int id = 0;
			        			int icon = 0;
			        			String title = null;
			        			boolean checkable = false;
			        			boolean visible = true;
			        			boolean enabled = true;
			        			int orderInCategory = 0;
			        			int iconTint = 0;
			        			int attributeCount = attrs.getAttributeCount();
			        			for (int i = 0; i < attributeCount; i++) {
			        				String attrName = attrs.getAttributeName(i);
			        				String attrValue = attrs.getAttributeValue(i);
			        				int attrIntValue = attrs.getAttributeIntValue(i, 0);
			        				int attrResourceValue = attrs.getAttributeResourceValue(i, 0);
			        				boolean attrBoolValue = attrs.getAttributeBooleanValue(i, false);
			        				if (attrName != null) {
			        					if (attrName.equals("id")) {
			        						// For id, icon, title and iconTint, a resource
			        						// reference wins over the literal value. A title
			        						// reference is resolved to its string, otherwise the
			        						// raw attribute text is used.
			        						if (attrResourceValue > 0)
			        							id = attrResourceValue;
			        						else
			        							id = attrIntValue;
			        					}
			        					else
			    	        			if (attrName.equals("icon")) {
			    	        				if (attrResourceValue > 0)
			    	        					icon = attrResourceValue;
			    	        				else
			    	        					icon = attrIntValue;
			    	        			}
			    	        			else
			                			if (attrName.equals("title")) {
			                				if (attrResourceValue > 0)
			                					title = resources.getString(attrResourceValue);
			                				else
			                					title = attrValue;
			                			}
			                			else
			                			if (attrName.equals("checkable")) {
			                				checkable = attrBoolValue;
			                			}
			                			else
			                			if (attrName.equals("visible")) {
			                				visible = attrBoolValue;
			                			}
			                			else
			                			if (attrName.equals("enabled")) {
			                				enabled = attrBoolValue;
			                			}
			                			else
			                			if (attrName.equals("orderInCategory")) {
			                				// orderInCategory is passed in the dividerDp slot, so
			                				// an item with orderInCategory 8 gets an 8dp divider
			                				// above it.
			                				orderInCategory = attrIntValue;
			                			}
			                			else
			                			if (attrName.equals("iconTint")) {
				        					if (attrResourceValue > 0)
				        						iconTint = resources.getColor(attrResourceValue);
				        					else
				        						iconTint = attrIntValue;
				        				}
			    	        		}
			        			}
			        			// Items without a title or with a negative id produce no entry,
			        			// and checked always starts false.
			        			if (id >= 0 && title != null)
			            			current = new MenuEntry(title, id, icon, iconTint, visible, enabled, checkable, false, orderInCategory);
			        		}
			        	}
			        }
			        break;

		        case XmlPullParser.END_TAG:
		        	String thisTag = parser.getName();
			        if (skipping &&
			        		(thisTag.equals(skippingTagName))) {
			        	skippingTagName = null;
			        	skipping = false;
			        }
			        else {
			        	// An entry is added only at its closing item tag, after all its attributes
			        	// have been read.
			        	if (thisTag.equals("item")) {
			        		if (current != null) {
			        			aMenuItems.add(current);
			        			current = null;
			        		}
			        	}
			        	else {
			        		if (thisTag.equals("menu"))
			        			done = true;
			        	}
			        }
			        break;

		    }

			eventType = parser.next();

		}

    }

	/**
	 * Uses cancel, so the dialog's cancel listener fires as it would for a back press or an
	 * outside tap.
	 */
	public static void dismiss()
	{
		if (popup != null && popup.isShowing())
			popup.cancel();
	}

	/**
	 * Ids follow each label's position in the input, not its sorted place. Labels ["b", null, "a"]
	 * with firstId 10 give b=10 and a=12, and sorting yields a(12), b(10). An empty list returns
	 * null.
	 */
	public static ArrayList<MenuEntry> buildMenuItems(List<String> labels, int firstId, boolean sort)
	{
		if (labels.size() <= 0)
			return (null);

		MenuEntry menuItem;
		ArrayList<MenuEntry> menuList = new ArrayList<MenuEntry>();

		for (int i = 0, maxItems = labels.size(); i < maxItems; i++) {
			String label = labels.get(i);
			if (label == null)
				continue;
			menuItem = new MenuEntry(label, firstId+i, 0);
			menuList.add(menuItem);
		}

		if (sort)
			Collections.sort(menuList);

		return (menuList);

	}

    /** Get the display metrics scaling factor for the current UI
     */

	public static float getDensity(Resources resources)
	{
		// Only a real reading is cached. With null resources it returns 2 without caching, so a
		// later call that has resources still reads the metrics.
		if (density > 0.f)
			return density;

		if (resources == null) 
			return 2.f;

		DisplayMetrics metrics = resources.getDisplayMetrics();
		density = (metrics != null ? metrics.density : 2.f);

		return density;

	}

    /** Parse and load run-time layout XML resource menu items
     */

	public static List<MenuEntry> parseMenuResource(Context context, int resourceId, List<MenuEntry> aMenuList)
	{
		// XML and IO errors are swallowed, keeping any entries appended before the failure.
		// RuntimeExceptions from parseMenu are not caught. The parser is closed whenever it was
		// opened, and an empty result becomes null, which showPopupMenu treats as nothing to show.
		if (aMenuList == null)
			aMenuList = new ArrayList<MenuEntry>();

		XmlResourceParser parser = null;

		try {
    		parser = context.getResources().getLayout(resourceId);
    		parseMenu(context, parser, Xml.asAttributeSet(parser), aMenuList);
    	} 
    	catch (XmlPullParserException e) {
        }
    	catch (IOException e) {
    	}
    	finally {
    		if (parser != null)
    			parser.close();
    	}

		if (aMenuList.size() == 0)
			aMenuList = null;

		return (aMenuList);

	}

}
