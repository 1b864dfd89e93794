package com.esri.android.map.popup;

import java.util.Iterator;

class PopupContainer$2
	implements Runnable
{
	final PopupContainer container;
	final Popup popup;

	PopupContainer$2(PopupContainer popupContainer, Popup addedPopup)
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
				PopupContainer$PopupContainerListener listener = (PopupContainer$PopupContainerListener)iterator.next();
				listener.onPopupAdded(popup);
			} while(true);
		}
		container.adapter.notifyDataSetChanged();
		// Replaces any internal listener the popup already had.
		popup.setInternalListener(new PopupContainer$2$1(this));
	}
}
