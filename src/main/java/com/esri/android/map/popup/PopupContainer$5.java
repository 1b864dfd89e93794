package com.esri.android.map.popup;

class PopupContainer$5
	implements Runnable
{

	final PopupContainer container;
	final int index;
	final boolean animate;
	
	PopupContainer$5(PopupContainer popupContainer, int i, boolean flag)
	{
		super();
		container = popupContainer;
		index = i;
		animate = flag;
	}

	public void run()
	{
		// Runs on the UI thread and passes the index through unchecked.
		container.containerView.setCurrentPopup(index, animate);
	}
}
