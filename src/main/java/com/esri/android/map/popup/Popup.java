package com.esri.android.map.popup;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;

import java.util.List;
import java.util.Map;

/**
 * A model class that describes the Popup content. A Popup consists of a
 * PopupInfo class, which contains the definition of the Popup, and a
 * PopupLayout, which governs the View objects that provide the content. A
 * Feature is bound to the Popup to provide values for both the field formats
 * provided by the PopupInfo and placeholders found in Popup fields. <br/>
 * User can use default PopupDefaultLayout or customize popup layout using
 * PopupLayout.
 */
public class Popup {

	/**
	 * Read by ArcGISValueFormat for domain lookups; set when the popup is made, from the feature's
	 * type.
	 */
	protected FeatureType mFeatureType;

	/**
	 * Package-private so that ArcGISValueFormat can read the info and the feature directly.
	 */
	PopupInfo popupInfo;
	private PopupLayout layout;
	Feature feature;
	UserCredentials credentials;

  /**
   * Built lazily by getContentView. It is dropped by releaseContentView when the pager destroys
   * the page.
   */
  private PopupContentView contentView = null;

  private PopupListener popupListener;

  private Context context;
	
	/**
	 * editMode is the requested mode. editable decides whether the content view may actually enter
	 * it.
	 */
	private boolean editMode= false;
	private  boolean editable = false;
	private boolean deletable = false;
	private boolean allowGeometryUpdate = false;


  /**
   * Set by PopupContainer when the popup is added, so that changes to edit mode can lock paging.
   */
  private  InternalPopupListener internalListener;

	/**
	 * Pop-up creation method
	 *
	 * @param context
	 *            Context of current activity
	 * @param info
	 *            a PopupInfo including a popup definition
	 * @param feature
	 *            an object associated with the popup
	 * @param layout
	 *            an popup layout
	 * @deprecated
	 */
	@Deprecated
	public Popup(final Context context, PopupInfo info,
			Feature feature, PopupLayout layout) {	
		// Stores the arguments as given and creates no views.
		this.context=context;
		this.popupInfo = info;
		this.feature = feature;
		this.layout = layout;
		this.mFeatureType = ArcGISAttributeView.featureType(this);
	}

	/**
	 * Constructs a Popup.
	 *
	 * @param mapView
	 *            MapView class
	 * @param feature
	 *            an object associated with the popup
	 */

	public Popup(MapView mapView, Feature feature) {
		this(mapView, null, feature);
	}

	/**
	 * Pop-up creation method
	 *
	 * @param mapView
	 *            MapView class
	 * @param info
	 *            a PopupInfo including a popup definition
	 * @param feature
	 *            an object associated with the popup
	 */
	public Popup(MapView mapView, PopupInfo info, Feature feature) {
		// Always builds a default layout together with its default views.
		this(mapView, info, feature, createDefaultLayoutInfo(mapView.getContext()), true);
	}

	private static PopupLayoutInfo createDefaultLayoutInfo(Context context){
		PopupLayoutInfo layoutInfo = new PopupLayoutInfo();
		PopupDefaultLayout layout = new PopupDefaultLayout(context);
		layoutInfo.setLayout(layout);
		layoutInfo.setAttachmentsViewPlaceHolder(layout.attachmentsPlaceHolder);
		layoutInfo.setAttributesViewPlaceHolder(layout.attributesPlaceHolder);
		layoutInfo.setMediaViewPlaceHolder(layout.mediaPlaceHolder);
		layoutInfo.setTitleViewPlaceHolder(layout.titlePlaceHolder);
		return layoutInfo;	  
	}
	
	/**
	 * Pop-up creation method
	 *
	 * @param mapView
	 *            MapView class
	 * @param info
	 *            a PopupInfo including a popup definition
	 * @param feature
	 *            an object associated with the popup
	 * @param layout
	 *            an popup layout
	 */
	public Popup(MapView mapView, PopupInfo info, Feature feature,
			PopupLayout layout) {
		// A null layout falls back to the default layout.
		this(mapView, info, feature, layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout, true);
	}

	  public Popup(final MapView mapView, PopupInfo info, Feature feature,
              PopupLayout layout, boolean createDefaultViews) {
		 this(mapView, info, feature, layout, createDefaultViews,null);
	}

	  /**
	   * Creates a pop-up
	   * @param mapView a {@link MapView} class
	   * @param info a {@link PopupInfo} class
	   * @param feature an object allowed to associate with the popup
	   * @param layout a custom {@link PopupLayout}
	   * @param createDefaultViews true to create a default pop-up view, otherwise, false
	   * @param credentials a {@link UserCredentials} of the pop-up
	   */
	 public Popup(final MapView mapView, PopupInfo info, Feature feature,
			PopupLayout layout, boolean createDefaultViews, UserCredentials credentials) {
		// The delegated constructor must set the layout first, because initViews calls setters on
		// it.
		this(mapView.getContext(), info, feature, layout == null ? createDefaultLayoutInfo(mapView.getContext()) : layout);
		this.credentials = credentials;
		if(createDefaultViews)
			initViews(mapView);
	}


	/**
	 * Replaces the four views on the layout with the ArcGIS defaults, each bound to this popup.
	 */
	private void initViews(final MapView mapView){
		ArcGISTitleView title = new ArcGISTitleView(context,this,mapView);
		layout.setTitleView(title);	
		ArcGISAttributeView attributeView = new ArcGISAttributeView(context,this);
		layout.setAttributesView(attributeView);
		ArcGISMediaView mediaView = new ArcGISMediaView(context,this);
		layout.setMediaView(mediaView);
		ArcGISAttachmentsView  attachmentsView = new ArcGISAttachmentsView(context,this);			
		layout.setAttachmentsView(attachmentsView);	
	}
    
    /* 
     * Looks up an optional, application provided string resource by name.
     */
    public static String getPopupString(String name, Context context) {
      return getPopupString(name, null, context);
    }
    
    /* Gets the string resource with the specified name from the application's resources.
     * @param name string resource name.
     * @param defaultValue a value used if no such resource exists.
     * Returns null if name or context is null. */
    public static String getPopupString(String name, String defaultValue, Context context) {
      String str = defaultValue; 
      if(name != null && context != null){
        // Resources are looked up through the application context and package. getIdentifier
        // returns 0 when no such string exists, which keeps the default.
        Resources r = context.getApplicationContext().getResources();
        int id = r.getIdentifier(name, "string", context.getApplicationContext().getPackageName());
        if(id != 0){
          str = r.getString(id);
        }
      } else {
        // A null name or context yields null even when a default is given.
        str = null;
      }
      return str;      
    }
    
   
	/**
	 * Built once and reused. It takes the popup's current edit mode, if the popup is editable,
	 * before its first refresh.
	 */
	PopupContentView getContentView() {
		 if(contentView == null){
			 contentView = new PopupContentView(context, layout);	
			 contentView.setEditMode(this.editMode && isEditable());
			 contentView.refresh();
			}
	    return contentView;
	  }
	

	 void setInternalListener(InternalPopupListener listener) {
		this.internalListener = listener;
	}


	/**
	 * Adds the attachment given by the Uri to the attachment view
	 *
	 * @param attachmentUri
	 *            the attachment Uri
	 */
	public void addAttachment(Uri attachmentUri) {
		// Does nothing unless the attachments view implements AttachmentView.
		if (layout.getAttachmentsView() != null	&& layout.getAttachmentsView() instanceof AttachmentView) {
			AttachmentView attachmentsView = (AttachmentView)layout.getAttachmentsView();			
			attachmentsView.addAttachment(attachmentUri);
		}

	}

	/**
	 * Does nothing without a content view. The next getContentView builds a fresh one.
	 */
	void releaseContentView() {
	  if(contentView == null) return;
	  contentView.removeAllViews();
	  contentView = null;
	}


	/**
	 * Returns a list of added attachments' <code>Uri</code>s
	 *
	 * @return List
	 */
	public  List getAddedAttachments() {
		// Returns null when the attachments view does not implement AttachmentView.
		if (layout.getAttachmentsView() != null	&& layout.getAttachmentsView() instanceof AttachmentView) {					
			return ((AttachmentView)layout.getAttachmentsView()).getAddedAttachments();
		}
		return null;

	}

	/**
	 * Returns a list of the IDs of the attachments, which are deleted by the
	 * user
	 *
	 */
	public List getDeletedAttachmentIDs() {
		if (layout.getAttachmentsView() != null && layout.getAttachmentsView() instanceof AttachmentView) {
			return ((AttachmentView)layout.getAttachmentsView()).getDeletedAttachmentIDs();
		}
		return null;

	}

	/**
	 * Gets the feature associated with a popup.
	 *
	 */
	public Feature getFeature() {
		return feature;
	}

	/**
	 * Gets the graphic defining the associated with a popup.
	 *
	 * @deprecated use getFeature()
	 * 
	 */
	@Deprecated
	public Graphic getGraphic() {
		Graphic gra = null;
		if(feature != null && feature instanceof Graphic){
			gra = (Graphic)feature;
		}
		return gra;
	}

	/**
	 * Gets a PopupLayout describing the visual element of popup.
	 *
	 */
	public PopupLayout getLayout() {
		return layout;
	}

	/**
	 * Returns the PopupInfo which describes the popup to display.
	 *
	 */
	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	/**
	 * Get listener for 'Popup Modified' action.
	 *
	 */
	public PopupListener getPopupListener() {
		return popupListener;
	}

	/**
	 * Returns a Map of <code>String</code> key values and <code>Object</code>
	 * attributes (field : value) if any attributes are changed.
	 *
	 */
	public Map getUpdatedAttributes() {
		if (layout.getAttributesView() != null && layout.getAttributesView() instanceof AttributeView) {
			return ((AttributeView)layout.getAttributesView()).getUpdatedAttributes();
		}
		return null;

	}

	/**
	 * Checks if Popup is updatable, if true,
	 * allow Popup to change the position of a feature being edited in this Popup.
	 *
	 */
	public boolean isAllowGeometryUpdate(){
		return this.allowGeometryUpdate;
	}
	
	/**
	 * Checks if feature being edited can be deleted.
	 *
	 */
	public boolean isDeletable(){
		return this.deletable;
	}
	
	/**
	 * Checks if pop-up is in edit mode.
	 *
	 */
	public boolean isEditMode() {
	  return this.editMode;
	}
	
	/**
	 * Checks if pop-up is editable.
	 *
	 */
	public boolean isEditable(){
		return this.editable;
	}
	
	/**
	 * Checks if the views of the pop-up layout that implement PopupValid are valid.
	 *
	 */
	public boolean isPopupValid(){
	  // Views that do not implement PopupValid count as valid. The first invalid view ends the
	  // check.
	  if(layout.getTitleView() instanceof PopupValid){
	    if(!((PopupValid)layout.getTitleView()).isValid())
	      return false;
	    
	  }	
	  
		if(layout.getAttributesView() instanceof PopupValid){
      if(!((PopupValid)layout.getAttributesView()).isValid())
	      return false;	  
		}
		
		if(layout.getMediaView() instanceof PopupValid){
      if(! ((PopupValid)layout.getMediaView()).isValid())
        return false;    
    }
		
		if(layout.getAttachmentsView() instanceof PopupValid){
      if(!((PopupValid)layout.getAttachmentsView()).isValid())
        return false;    
    }
		

		return true;
		
	}
	
	/**
	 * Refreshes pop-up 
	 */
	public void refresh(){
		// Does nothing until a content view has been created.
		if( contentView != null)
			contentView.refresh();
	}
	
	/**
	 * Allow Popup to change the position of a feature being edited in this Popup.
	 * @param allow true, otherwise false. 
	 */
	public void setAllowGeometryUpdate(boolean allow){
		this.allowGeometryUpdate = allow;

	}
	
	/**
	 * Sets UserCredentials of the pop-up. 
	 * @param credentials a {@link UserCredentials}
	 */
	public void setCredentials(UserCredentials credentials){
		this.credentials = credentials;
	}
	/**
	 * Sets the deletable state of the  feature being edited in this Popup.
	 *
	 */
	public void setDeletable(boolean canDelete){
		this.deletable = canDelete;
	
	}
	/**
	 * Set Popup to/from an edit mode.
	 *
	 */
	public void setEditMode(boolean editMode) {
	   // Only an actual change is acted on. The listener hears every change, but the view enters
	   // edit mode only if the popup is editable; leaving edit mode always applies.
	   if (this.editMode != editMode) {
	      this.editMode = editMode;
	      if(internalListener!= null)
	    	  internalListener.onChangedEditMode(editMode);
	      if (contentView != null && (!this.editMode || isEditable()))
		     contentView.setEditMode(editMode);
	    }
	}
	
	/**
	 * Sets editable state of the  feature being edited in this Popup.
	 *
	 */
	public void setEditable(boolean editable){
		this.editable = editable;
  }

	/**
	 * Sets a PopupLayout describing the visual element of popup.
	 *
	 */
	public void setLayout(PopupLayout layout) {
		this.layout = layout;
	}

	/**
	 * Sets callback for 'Popup Modified' action.
	 *
	 */
	public void setPopupListener(PopupListener popupListener) {
		this.popupListener = popupListener;
	}

	/**
	 * Interface declaring methods implemented to listen for Popup modification
	 * and validity changes
	 */
	public interface PopupListener {
		/**
		 * Method that is called when any modification of this pop-up occurs. 
		 */
		public void onPopupModified();

		/**
		 * Method that is called when the validity of this pop-up changes.
		 * @param isValid whether this pop-up is valid.
		 */
		public void onPopupValidityChanged(boolean isValid);
	}

	/**
	 * Package-internal hook that PopupContainer uses to turn paging off while editing.
	 */
	interface InternalPopupListener{
		public void onChangedEditMode(boolean editable);
	}
}
