package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.esri.android.map.MapView;

import java.util.ArrayList;
import java.util.Iterator;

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
		PageSelectionListener pageListener = new PageSelectionListener(this);
		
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
			((Activity)context).runOnUiThread(new AddPopupTask(this, popup));
		}

	}

	/**
	 * Adds a listener that is notified when pop-ups are added or removed.
	 *
	 * @param listener the listener PopupContainerListener
	 */
	public void addPopupContainerListeners(PopupContainerListener listener){
		if(listener!=null)
			listeners.add(listener);
		
	}
	
	/**
	 * Removes all pop-ups from the container.
	 *
	 */
	public void clearPopups(){
		if(context instanceof Activity){
			((Activity)context).runOnUiThread(new ClearPopupsTask(this));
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
			((Activity)context).runOnUiThread(new RemovePopupTask(this, popup));
		}

	}

	/**
	 * Removes a pop-up listener.
	 * @param listener the listener to be removed
	 */
	public void removePopupContainerListeners(PopupContainerListener listener){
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
			((Activity)context).runOnUiThread(new SetCurrentPopupTask(this, index, isAnimated));
		}

	}

	/**
	 * Interface declaring methods implemented to listeners for serial actions such
	 * as pop-up added, removed, or selected

	 */
	public interface PopupContainerListener {

		/**
		 * Method that is called when a pop-up of the PopupContainerView is added.
		 * @param popup the Popup instance which has been added
		 */
		public void onPopupAdded(Popup popup);

		/**
		 * Method that is called when a pop-up of the PopupContainerView is removed.
		 * @param popup the Popup instance which has been removed
		 */
		public void onPopupRemoved(Popup popup);

		/**
		 * Method that is called when all pop-ups of the PopupContainerView are
		 * removed.
		 */
		public void onAllPopupsRemoved();

		/**
		 * Method that is called when a new pop-up is selected for the
		 * PopupContainerView.
		 *
		 * @param oldPopupIndex
		 *            Previously selected pop-up
		 * @param newPopupIndex
		 *            Currently selected pop-up
		 */
		public void onCurrentPopupChanged(int oldPopupIndex, int newPopupIndex);
	}

	static class PageSelectionListener extends PopupContainerView.PageChangeListener {
	
		final PopupContainer container;

		PageSelectionListener(PopupContainer popupContainer)
		{
			super();	
			container = popupContainer;
		}

		@Override
		public void onPageSelected(int position)
		{
			// Records the selected page and tells the listeners before passing the event to the base
			// listener.
			int oldIndex = container.currentIndex;
			container.currentIndex = position;			
			for (Object listener : container.listeners)
				((PopupContainerListener) listener).onCurrentPopupChanged(oldIndex, position);
			super.onPageSelected(position);		
		}
	}

	static class AddPopupTask
		implements Runnable
	{
		final PopupContainer container;
		final Popup popup;

		AddPopupTask(PopupContainer popupContainer, Popup addedPopup)
		{
			super();
			container = popupContainer;
			popup = addedPopup;
		}

		public void run()
		{
			// Listeners run once the popup is in the adapter but before the pager is notified.
			container.adapter.addPopup(popup);
			if(!container.listeners.isEmpty())
			{
				Iterator iterator = container.listeners.iterator();
				do
				{
					if(!iterator.hasNext())
						break;
					PopupContainerListener listener = (PopupContainerListener)iterator.next();
					listener.onPopupAdded(popup);
				} while(true);
			}
			container.adapter.notifyDataSetChanged();
			// Replaces any internal listener the popup already had.
			popup.setInternalListener(new EditModeListener(this));
		}

		static class EditModeListener
			implements Popup.InternalPopupListener
		{

			final AddPopupTask outerTask;

			EditModeListener(AddPopupTask addTask)
			{
				super();
				 outerTask = addTask;
			}

			@Override
			public void onChangedEditMode(boolean editable)
			{	
				 // Disables paging while the popup is in edit mode, and enables it otherwise.
				 outerTask.container.containerView.viewPager.setPagingEnabled(!editable);
			}
		}
	}

	static class RemovePopupTask
		implements Runnable
	{
		final PopupContainer container;
		final Popup popup;

		RemovePopupTask(PopupContainer popupContainer, Popup removedPopup)
		{
			super();
			container = popupContainer;
			popup = removedPopup;
		}

		public void run()
		{
			// Popup does not override equals, so this removes that exact instance. The pager is
			// notified after all listeners have run.
			container.adapter.removePopup(popup);
			if(!container.listeners.isEmpty())
			{
				Iterator iterator = container.listeners.iterator();
				do
				{
					if(!iterator.hasNext())
						break;
					PopupContainerListener listener = (PopupContainerListener)iterator.next();
					listener.onPopupRemoved(popup);
				} while(true);
			}
			container.adapter.notifyDataSetChanged();
		}
	}

	static class ClearPopupsTask
		implements Runnable
	{
		final PopupContainer container;

		ClearPopupsTask(PopupContainer popupContainer)
		{
			super();
			container = popupContainer;
		}

		public void run()
		{
			// The list is emptied first, so listeners already see a count of zero.
			container.adapter.clear();
			if(!container.listeners.isEmpty())
			{
				Iterator iterator = container.listeners.iterator();
				do
				{
					if(!iterator.hasNext())
						break;
					PopupContainerListener listener = (PopupContainerListener)iterator.next();
					listener.onAllPopupsRemoved();
				} while(true);
			}
			container.adapter.notifyDataSetChanged();
		}
	}

	static class SetCurrentPopupTask
		implements Runnable
	{

		final PopupContainer container;
		final int index;
		final boolean animate;
	
		SetCurrentPopupTask(PopupContainer popupContainer, int popupIndex, boolean animated)
		{
			super();
			container = popupContainer;
			index = popupIndex;
			animate = animated;
		}

		public void run()
		{
			// Runs on the UI thread and passes the index through unchecked.
			container.containerView.setCurrentPopup(index, animate);
		}
	}
}
