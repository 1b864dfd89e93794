package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.esri.android.map.MapView;

import java.util.ArrayList;

/**
 * Popup container.<br/>
 * The container is the view to which popup content is added.<br/>
 * This pop-up container is composed of a PagerAdapter that pages the Pop-ups and a ViewPager.<br>
 */
public class PopupContainer {
	// pop-up container view
	 PopupContainerView containerView;
	 PopupPagerAdapter adapter;
	 /**
	  * Index of the selected page, kept current by the page listener. It starts at 0 even when the
	  * container is empty.
	  */
	 int currentIndex = 0;
	 ViewPager.OnPageChangeListener pageChangeListener;
	 /**
	  * Holds PopupContainerListener instances, which are notified by the tasks posted to the UI
	  * thread.
	  */
	 ArrayList listeners = new ArrayList();
	 private Context context;
	/**
	 * Constructor
	 *
	 * @param mapView MapView class
	 */
	public PopupContainer(MapView mapView){		
		this.context = mapView.getContext();
		// Keeps currentIndex in step with the pager.
		PopupContainer$1 pageListener = new PopupContainer$1(this);
		
		containerView = new PopupContainerView(context, pageListener);
		adapter= new PopupPagerAdapter(this);	
		containerView.viewPager.setAdapter(adapter);

  }

	
		
	/**
	 * Adds a pop-up into the container.
	 *
	 * @param popup the added pop-up
	 */
	public void addPopup(final Popup popup) {
		// Posted to the UI thread, so the change lands after this call returns. It happens only
		// when the context is an Activity; otherwise nothing happens.
		if(popup !=null && context instanceof Activity){
			((Activity)context).runOnUiThread(new PopupContainer$2(this, popup));
		}

	}

	/**
	 * Adds a listener that is notified when pop-ups are added or removed.
	 *
	 * @param listener the listener PopupContainerListener
	 */
	public void addPopupContainerListeners(PopupContainer$PopupContainerListener listener){
		if(listener!=null)
			listeners.add(listener);
		
	}
	
	/**
	 * Removes all pop-ups from the container.
	 *
	 */
	public void clearPopups(){
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(new PopupContainer$4(this));
		}
		
	}

	/**
	 * Gets current pop-up in pop-up container.
	 *
	 */
	public Popup getCurrentPopup(){
		// Returns null when the index is past the end, for example on an empty container.
		return adapter.getPopup(currentIndex);
	}
	
	/**
	 * Gets the index of current pop-up in the container.
	 *
	 */
	public int getCurrentPopupIndex(){
		return currentIndex;
	}

	/**
	 * Returns view object of pop-up container
	 *
	 */
	public PopupContainerView getPopupContainerView(){

		return  containerView;
	}
	
	/**
	 * Gets all pop-ups count in pop-up container object.
	 *
	 */
	public int getPopupCount(){
		// Reflects a posted add or remove only after that task has run.
		return adapter.getCount();		
	}
	
	/**
	 * Removes all listeners from the container.
	 *
	 */
	public void removeAllPopContainerListeners(){
		listeners.clear();
		
	}
	
	/**
	 * Removes pop-up from the container.
	 *
	 * @param popup the pop-up to be removed
	 */
	public void removePopup(final Popup popup){
		if(popup !=null && context instanceof Activity){
			((Activity)context).runOnUiThread(new PopupContainer$3(this, popup));
		}

	}

	/**
	 * Removes a pop-up listener.
	 * @param listener the listener to be removed
	 */
	public void removePopupContainerListeners(PopupContainer$PopupContainerListener listener){
		listeners.remove(listener);

	}
	
	/**
	 * Sets the pop-up at the specified index as the selected pop-up.
	 *
	 * @param index the index of the pop-up in the collection of pop-ups
	 * @param isAnimated if this transition should be animated
	 */
	public void setCurrentPopup(final int index, final boolean isAnimated){
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(new PopupContainer$5(this, index, isAnimated));
		}

	}

}
