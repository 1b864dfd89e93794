/*
 * refresh rebuilds every row from the popup's field infos and shows a pending edit in place of the
 * feature's value, so edits survive a switch of edit mode. Each text box has an Edit watcher that
 * writes into updated and invalid, which the getters and isValid read. updated holds only values
 * that differ from the feature's own.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupFieldInfo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The popup's attributes: one row per field info, its label and the feature's value formatted
 * through ArcGISValueFormat with the feature's type. In edit mode a field of the layer that is
 * editable, has no domain and holds numbers or text is a text box; what is typed is kept, as a
 * number for a number field, and is invalid when it is not a number or is empty where the field
 * is not nullable.
 */
public class ArcGISAttributeView extends LinearLayout implements AttributeView, PopupValid {

	private final Popup popup;
	private final Map<String, Object> updated = new LinkedHashMap<String, Object>();
	private final Set<String> invalid = new HashSet<String>();
	private boolean editMode;

	public ArcGISAttributeView(Context context, Popup popup) {
		super(context);
		setOrientation(VERTICAL);
		this.popup = popup;
	}

	/** The layer type of the popup's feature, by its type id value; null if none. */
	static FeatureType featureType(Popup popup) {
		if (!(popup.popupInfo instanceof ArcGISPopupInfo) || popup.feature == null)
			return null;
		ArcGISPopupInfo info = (ArcGISPopupInfo) popup.popupInfo;
		Object typeId = info.getTypeIdField() == null ? null : popup.feature.getAttributeValue(info.getTypeIdField());
		// Example: a type id attribute of Integer 3 becomes "3" and matches the type whose id is
		// "3". No type id field, a null value or no match gives null.
		if (typeId != null && info.getTypes() != null)
			for (FeatureType type : info.getTypes())
				if (String.valueOf(typeId).equals(type.getId()))
					return type;
		return null;
	}

	void setEditMode(boolean editMode) {
		this.editMode = editMode;
		refresh();
	}

	void refresh() {
		removeAllViews();
		if (popup.popupInfo == null)
			return;
		ArcGISValueFormat format = new ArcGISValueFormat(popup);
		FeatureType type = featureType(popup);
		for (PopupFieldInfo fieldInfo : popup.popupInfo.getFieldInfos().values()) {
			String name = fieldInfo.getFieldName();
			Field field = popup.popupInfo instanceof ArcGISPopupInfo ? ((ArcGISPopupInfo) popup.popupInfo).getField(name) : null;
			Object value = updated.containsKey(name) ? updated.get(name)
					: popup.feature == null ? null : popup.feature.getAttributeValue(name);
			LinearLayout row = new LinearLayout(getContext());
			TextView label = new TextView(getContext());
			label.setText(fieldInfo.getLabel());
			// Width 0 with weight 1 for both label and value splits the row's width in half.
			row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			TextView text;
			if (editMode && field != null && field.isEditable() && field.getFieldType() >= 10 && field.getFieldType() <= 40
					&& format.getDomain(type, fieldInfo, field) == null) {
				text = new EditText(getContext());
				text.setText(value == null ? "" : String.valueOf(value));
				// The watcher is added after the text is set, so filling the box is not taken as
				// an edit.
				text.addTextChangedListener(new Edit(field));
			} else {
				text = new TextView(getContext());
				text.setText(format.formatValue(type, value, fieldInfo));
			}
			row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			addView(row);
		}
	}

	@Override
	public Map getUpdatedAttributes() {
		return new LinkedHashMap<String, Object>(updated);
	}

	@Override
	public boolean isAttributesUpdated() {
		return !updated.isEmpty();
	}

	@Override
	public boolean isValid() {
		return invalid.isEmpty();
	}

	/** Keeps what is typed into one field's text box and tells the popup's listener. */
	private class Edit implements TextWatcher {

		private final Field field;

		Edit(Field field) {
			this.field = field;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String name = field.getName();
			String text = s.toString().trim();
			boolean wasValid = invalid.isEmpty();
			try {
				// Example: a field of type up to 20 takes "12" as Integer 12 and fails on "1.5". A
				// field up to 30 parses a Double, and above that the trimmed text is kept. Empty
				// text means null.
				Object value = text.length() == 0 ? null : field.getFieldType() <= 20 ? (Object) Integer.valueOf(text)
						: field.getFieldType() <= 30 ? (Object) Double.valueOf(text) : text;
				if (value == null && !field.isNullable())
					throw new NumberFormatException();
				Object original = popup.feature == null ? null : popup.feature.getAttributeValue(name);
				// Typing the feature's own value back drops the field from updated, so
				// isAttributesUpdated turns false again once every edit is undone.
				if (value == null ? original == null : value.equals(original))
					updated.remove(name);
				else
					updated.put(name, value);
				invalid.remove(name);
			} catch (NumberFormatException e) {
				// On failure updated is left untouched, so the field's last valid edit, if any,
				// stays in it.
				invalid.add(name);
			}
			Popup.PopupListener listener = popup.getPopupListener();
			if (listener != null) {
				listener.onPopupModified();
				// Validity is reported only when it flips: the first bad field sends false, and a
				// second bad one sends nothing.
				if (wasValid != invalid.isEmpty())
					listener.onPopupValidityChanged(invalid.isEmpty());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int count, int after) {
		}
	}
}
