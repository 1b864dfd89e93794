package com.esri.android.map.popup;

class PopupContainer$2$1
	implements Popup.InternalPopupListener
{

	final PopupContainer$2 outerTask;

	PopupContainer$2$1(PopupContainer$2 addTask)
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
