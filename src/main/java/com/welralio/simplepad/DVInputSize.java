package com.welralio.simplepad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Input view for a width and height pair, with apply and cancel buttons.
 */
public class DVInputSize extends LinearLayout {
  //inflated view
  public EditText xEdit;
  public EditText yEdit;
  //event handlers
  public View.OnClickListener cancelListener;
  public View.OnClickListener applyListener;

  public DVInputSize(Context context, AttributeSet attrs) {
    super(context, attrs);
    xEdit=null;
    yEdit=null;
    title="";
    cancelListener=null;
    applyListener=null;
  }
  
  /**@return width,height as entered, "0" for an empty field*/
  public String getWidthHeight() {
    // Empty or not yet inflated fields become "0", so a blank width with height 5 gives "0,5".
    return (xEdit==null||xEdit.getText()==null||xEdit.getText().length()<=0?"0":xEdit.getText().toString())+","+(yEdit==null||yEdit.getText()==null||yEdit.getText().length()<=0?"0":yEdit.getText().toString());
  }

  @Override 
  public void onFinishInflate() {
    super.onFinishInflate();
    xEdit=(EditText)this.findViewById(R.id.editText_x);
    xEdit.setText("0");
    yEdit=(EditText)this.findViewById(R.id.editText_y);
    yEdit.setText("0");
  }
  public void setOnClickApply(View.OnClickListener l) {
    applyListener=l;
    TextView v=(TextView)this.findViewById(R.id.apply);
    // Buttons missing from the layout are skipped, but the listener is still stored.
    if(v!=null) v.setOnClickListener(applyListener);
  }
  public void setOnClickCancel(View.OnClickListener l) {
    cancelListener=l;
    TextView v=(TextView)this.findViewById(R.id.cancel);
    if(v!=null) v.setOnClickListener(cancelListener);
  }

  public java.lang.CharSequence title;
  /**@param s resource id of title string*/
  public void setTitle(int s) {
    title=this.getResources().getText(s);
  }
  /**@param s title string*/
  public void setTitle(java.lang.CharSequence s) {
    title=s;
  }
  /**@param wxh comma-separated w,h*/
  public void setWidthHeight(String wxh) {
    String w="0";//padsize wxh
    String h="0";
    int i=0;
    // The comma must have text on both sides, so "5,", ",5" and "" leave both sizes at "0". Only
    // the first comma splits: "640,480" gives 640 and 480, while "1,2,3" gives w="1" and h="2,3".
    if(wxh!=null&&wxh.length()>0&&(i=wxh.indexOf(","))>0&&i<wxh.length()-1) {
      w=wxh.substring(0,i);
      h=wxh.substring(i+1);
    }
    // Call only after inflation, because xEdit and yEdit stay null until onFinishInflate.
    xEdit.setText(w);
    yEdit.setText(h);
  }
}//DVInputSize
