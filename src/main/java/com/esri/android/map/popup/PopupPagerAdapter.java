/*
 * Backs the ViewPager of a PopupContainer. It keeps the ordered popup list that the container's
 * add, remove and clear tasks change, and maps page n to the nth popup. Each page shows the
 * popup's cached content view, which is released when the page is destroyed. Because
 * getItemPosition answers POSITION_NONE, each notifyDataSetChanged rebuilds the pages.
 */
package com.esri.android.map.popup;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

class PopupPagerAdapter extends PagerAdapter{
	final PopupContainer container;
	private ArrayList popups = new ArrayList();
	public PopupPagerAdapter(PopupContainer container){
		
		super();	
		this.container = container;
	}
	
	public Popup getPopup(int i){
		// Out-of-range indexes give null, e.g. getCurrentPopup at index 0 after clear.
		if(i >= popups.size())
			return null;
		return (Popup) popups.get(i);
	}
	
	public void clear(){
		popups.clear();
	}
	
	public void addPopup(Popup popup){
		 popups.add(popup);
	}
	
	public void removePopup(Popup popup){
		popups.remove(popup);
	}

	 @Override
	  public void destroyItem(ViewGroup container, int position, Object object) {
	    View view = (View) object;
	    container.removeView(view);	    
	    // After a removal the destroyed position may be past the end, so release happens only
	    // while it is in range.
	    if(position < popups.size()){
	      ((Popup)popups.get(position)).releaseContentView();      
	    }
	    
	  }
	 
	 // Every page is looked up again after a change, so removed popups leave the pager.
	 @Override
	 public int getItemPosition(Object object) {
	    return POSITION_NONE;
	  }

	 public int getCount() {
	    return popups.size();
	  }
	 
	 @Override
	  public Object instantiateItem(ViewGroup container, int position) {	   
	    
	    if(position >= popups.size()) return null;	    
	    
	    // getContentView builds the view once, so a page that comes back reuses it.
	    PopupContentView view = ((Popup)popups.get(position)).getContentView();	    
	    container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    return view;
	  }

	  @Override
	  public boolean isViewFromObject(View view, Object object) {
	    // The page key is the view itself.
	    return object == view;
	  }
	
}
