/*
 * Lets a preference show a popup menu anchored to its own row. onBindView keeps the row view,
 * getSimpleMenu builds a new PopupMenu on that view and returns its menu to fill, and the listener
 * and show calls then act on that popup.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class SimpleMenuPreference extends Preference {
  private Context context; 
  private View view;
  private PopupMenu popup;
  
  public SimpleMenuPreference(Context context) {
    super(context);
    this.context = context;    
  }

  public SimpleMenuPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;    
  }	
  
  public Menu getSimpleMenu() {
    // Each call replaces the earlier popup, so items and listener must be set after the last call.
    popup = new PopupMenu(context, view);
    Menu menu = popup.getMenu();
    return menu;
  }
  
  @Override
	protected void onBindView(View view) {
    super.onBindView(view);
    this.view = view;    
  }
  
  public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
    popup.setOnMenuItemClickListener(listener);
  }
  
  public void showSimpleMenu() {
    popup.show();
  }
}
