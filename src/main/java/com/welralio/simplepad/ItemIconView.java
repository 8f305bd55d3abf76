/*
 * One list row with an optional icon, title and checkbox, whose state lives in public fields that
 * updateViews pushes into the child views. The bind methods set icon, title and tag together and
 * redraw at once. Each pair of sources is exclusive, and the private setters clear the other
 * member: a resource icon or a drawable, a title resource or text, a tag id or a tag name. A null
 * checked value hides the checkbox, while true or false shows it and may pick the row background.
 */
package com.welralio.simplepad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ItemIconView extends RelativeLayout {
  //views
  /**optional*/
  public ImageView iconView;
  public ImageView overlayIconView;
  public TextView titleView;
  public CheckBox checkBox;
  
  //properties
  public Drawable iconDrawable;
  public String titleText;
  /**
   * A Boolean is used so that null can mean no checkbox, as opposed to unchecked.
   */
  public Boolean checked;
  public int iconResId;
  public int titleResId;

  public int checkBackgroundRes;//used by checkbox
  public int selectedBackgroundRes;//content pane
  public int unselectedBackgroundRes;//content pane
  
  //extra
  public String tagString;
  public int tagId;
  /**
   * -1 means no position has been assigned yet.
   */
  public int pos = -1;
  
  public ItemIconView(Context context, AttributeSet attrs) {
    super(context, attrs);
    iconDrawable = null;
    titleText = null;
    checked = null;
    iconResId = 0;
    titleResId = 0;
    checkBackgroundRes = 0;//used by checkbox
    selectedBackgroundRes = 0;//content pane
    unselectedBackgroundRes = 0;//content pane
    //extra
    tagString = null;
    tagId = 0;
    pos = -1;
  }

  private void setIcon(int resId) {
    iconResId = resId;
    iconDrawable = null;
  }

  /**If the title resource is set, use it.*/
  public String getTitle() {
    // When both are set, the resource id wins over titleText.
    if (titleResId != 0) {
      return this.getResources().getString(titleResId);
    } else {
      return titleText;
    }
  }

  public int getPos() {
    return pos;
  }

  public int getTagId() {
    return tagId;
  }

  public String getTagString() {
    return tagString;
  }

  private void setTagId(int tagId) {
    this.tagId = tagId;
    this.tagString = null;
  }

  private void setTagName(String tagName) {
    this.tagId = 0;
    this.tagString = tagName;
  }

  private void setTitle(int titleResId) {
    this.titleResId = titleResId;
    this.titleText = null;
  }

  private void setTitle(String titleText) {
    this.titleResId = 0;
    this.titleText = titleText;
  }

  /** Set the views from fields. */
  public void updateViews() {
    if (iconView != null) {
      // A drawable is preferred over a resource id; with neither set, the old image stays but the
      // view is hidden below.
      if (iconDrawable != null) {
        iconView.setImageDrawable(iconDrawable);
      } else if (iconResId != 0) {
        iconView.setImageResource(iconResId);
      }
      // The overlay is cleared on each update and is assumed to exist whenever the icon view does.
      overlayIconView.setImageResource(0);
      iconView.setVisibility((iconDrawable != null)||(iconResId != 0)?View.VISIBLE:View.GONE);
    }
    if (titleView != null) {
      if (titleText != null) {
        titleView.setText(titleText);
      } else if (titleResId != 0) {
        titleView.setText(titleResId);
      }
      titleView.setVisibility(titleText != null||titleResId>0?View.VISIBLE:View.GONE);
    }
    if (checkBox != null) {
      if (checked == null) {
        checkBox.setVisibility(View.GONE);
      } else {
        if(checkBackgroundRes!=0)checkBox.setBackgroundResource(checkBackgroundRes);
        checkBox.setVisibility(View.VISIBLE);
        checkBox.setChecked(checked);
        // The row background is only switched when both backgrounds are given, so setting just one
        // leaves the background untouched.
        if(selectedBackgroundRes!=0&&unselectedBackgroundRes!=0) {
          setBackgroundResource(
            checked?selectedBackgroundRes:unselectedBackgroundRes);
        }
      }
    }
  }//end updateViews()

  /** This sets iconDrawable to null.*/
  public void bindResources(int resIconId,int resTitleId,String tagName) {
    setIcon(resIconId);
    setTitle(resTitleId);
    setTagName(tagName);
    updateViews();
  }
  /** This sets iconResId to 0.*/
  public void bindDrawables(Drawable icon,String titleName,String tagName) {
    setIcon(icon);
    setTitle(titleName);
    setTagName(tagName);
    updateViews();
  }
  public int getIconResId() {
    return iconResId;
  }

  @Override
  public void onFinishInflate() {
    // The views must be found before updateViews, which skips any view that is still null.
    iconView=(ImageView)this.findViewById(R.id.icon);
    overlayIconView=(ImageView)this.findViewById(R.id.iview_icon);
    titleView=(TextView)this.findViewById(android.R.id.title);
    checkBox=(CheckBox)this.findViewById(android.R.id.checkbox);
    this.updateViews();
    super.onFinishInflate();
  }

  /** This sets iconResId to 0.*/
  public void setIcon(Drawable d) {
    this.iconResId = 0;
    this.iconDrawable = d;
  }

  /** @param i  -1 if not initialized */
  public void setPos(int i) {
    this.pos = i;
  }

}//end class ItemIconView
