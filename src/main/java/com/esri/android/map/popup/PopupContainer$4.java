package com.esri.android.map.popup;

import java.util.Iterator;

class PopupContainer$4
	implements Runnable
{
	final PopupContainer container;

	PopupContainer$4(PopupContainer popupContainer)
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
				PopupContainer$PopupContainerListener listener = (PopupContainer$PopupContainerListener)iterator.next();
				listener.onAllPopupsRemoved();
			} while(true);
		}
		container.adapter.notifyDataSetChanged();
	}
}
