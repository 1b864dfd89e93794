package com.esri.android.map.popup;

class PopupContainer$1 extends PopupContainerView.PageChangeListener {
	
	final PopupContainer container;

	PopupContainer$1(PopupContainer popupContainer)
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
			((PopupContainer$PopupContainerListener) listener).onCurrentPopupChanged(oldIndex, position);
		super.onPageSelected(position);		
	}
}
