package com.esri.android.map.popup;

import java.util.Iterator;

class PopupContainer$3
	implements Runnable
{
	final PopupContainer container;
	final Popup popup;

	PopupContainer$3(PopupContainer popupContainer, Popup removedPopup)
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
				PopupContainer$PopupContainerListener listener = (PopupContainer$PopupContainerListener)iterator.next();
				listener.onPopupRemoved(popup);
			} while(true);
		}
		container.adapter.notifyDataSetChanged();
	}
}
