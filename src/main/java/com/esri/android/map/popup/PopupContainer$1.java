package com.esri.android.map.popup;

class PopupContainer$1 extends PopupContainerView$PageChangeListener {
	
	final PopupContainer container;

	PopupContainer$1(PopupContainer popupContainer)
	{
		super();	
		container = popupContainer;
	}

	@Override
	public void onPageSelected(int position)
	{
		// Records the selected page before passing the event to the base listener.
		container.currentIndex = position;			
		super.onPageSelected(position);		
	}
}
