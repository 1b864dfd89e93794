/*
 * Turns raw attribute values of a popup's feature into display text, reading the popup info and
 * feature from the Popup given to the constructor. When no field info is given, a value goes
 * through replacePlaceholders, which fills {name} tokens from the feature's attributes. When field
 * info is given, it goes through getCodedValueAndFormat. That method first asks getDomain for a
 * coded-value domain, then resolves the type-id field through feature types and templates, and
 * otherwise applies the field info's format or date handling. formatValue(Object) uses the shared
 * static number and date formats.
 */
package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.map.CodedValueDomain;
import com.esri.core.map.Domain;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.InheritedDomain;
import com.esri.core.map.popup.PopupFieldInfo;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ArcGISValueFormat takes information from a PopupFieldInfo to format a data
 * value of a popup. The field format, coded value domains and feature types
 * are used where available; other values are formatted with:
 * <ul>
 * <li>the device number format for numbers
 * <li>the device date format for dates.
 * </ul>
 */
public class ArcGISValueFormat {
 /**
  * Both formats are built once at class load with the default locale, so a later locale change
  * does not affect them.
  */
 private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
final  static DateFormat dateFormat = DateFormat.getDateInstance();

private Popup popup;
   public ArcGISValueFormat(Popup popup){
    this.popup = popup;
   }

  /*
   * Replaces each {fieldName} placeholder in the expression with the
   * formatted attribute value of the popup's feature.
   */
  String replacePlaceholders (FeatureType featureType, String expression) {
    if (expression == null) return expression;

    // Matches a brace pair with no closing brace inside, e.g. "{NAME}" in "Park {NAME}".
    Matcher matcher = Pattern.compile("\\{[^\\}]*\\}").matcher(expression);
    boolean replaced = false;

    // Without a feature or attributes, the text comes back with its braces still in place.
    if (popup.feature == null || popup.feature.getAttributes().isEmpty()) return expression;

    String result = expression;
    while (matcher.find()) {
      // Strips the braces, so "{NAME}" gives "NAME"; the only '}' is the last character.
      String fieldName = matcher.group().substring(1, matcher.group().indexOf("}"));
      Object value = popup.feature.getAttributeValue(fieldName);
      // Field infos are matched case-insensitively, and only for ArcGISPopupInfo; otherwise the
      // raw value's text is used.
      if (value != null && popup.popupInfo instanceof ArcGISPopupInfo) {
        for (PopupFieldInfo fieldInfo : popup.popupInfo.getFieldInfos().values()) {
          if (fieldInfo.getFieldName().equalsIgnoreCase(fieldName)) {
            value = getCodedValueAndFormat(featureType, value, fieldInfo);
            break;
          }
        }
      }
      // Replaces every occurrence at once, so "{A}-{A}" with A=5 gives "5-5". Quoting keeps regex
      // characters in names, and '$' or '\' in values, literal. A missing attribute becomes empty
      // text.
      result = Pattern.compile(String.format("\\{%1$s\\}", Pattern.quote(fieldName))).matcher(result)
          .replaceAll(value == null ? "" : Matcher.quoteReplacement(value.toString()));
      replaced = true;
    }
    if (replaced) expression = result;
    return expression;
  }
  

	public String formatValue(FeatureType featureType, Object value, PopupFieldInfo info) {
		if (value == null)
			return "";
    if(info==null)
		  return replacePlaceholders(featureType, String.valueOf(value));
	   
    return getCodedValueAndFormat( featureType, value, info);
	 }

	/**
	 * Unlike the other overloads, returns null for null. Integer and Float are widened, so 1234.5
	 * shows as "1,234.5" in an English locale.
	 */
	public String formatValue(Object value) {
		   String str= null;
		if(value == null)
			return str;
	    if(value instanceof Double){
	    	str =numberFormat.format(((Double)value).doubleValue());
	    }else if(value instanceof Long){
	    	str =numberFormat.format(((Long)value).longValue());
	    } else if(value instanceof Integer){
	    	str =numberFormat.format(((Integer)value).longValue());
	    }else if(value instanceof Float){
	    	str =numberFormat.format(((Float)value).doubleValue());
	    }else if(value instanceof Date){
	    	str = dateFormat.format(value);
	    }else{
	    	str=value.toString();
	    }
	    return str;
	}
	public String formatValue(Object value, PopupFieldInfo info){
		if(value == null)
			return "";
		// Uses the feature type stored on the popup when it was created.
		FeatureType featureType=popup.mFeatureType; 
		   return formatValue(featureType,value,info);
	   
	}
	 protected String getCodedValueAndFormat(FeatureType featureType,
				Object value, PopupFieldInfo fieldInfo) {

			if (value == null)
				return "";
			Map map= null;
			ArcGISPopupInfo arcgisInfo=null;

			// A plain PopupInfo is wrapped in a new ArcGISPopupInfo on every call so fields can be
			// looked up.
			if(popup.popupInfo instanceof ArcGISPopupInfo)
			    arcgisInfo=(ArcGISPopupInfo)popup.popupInfo;
		       else
		      arcgisInfo=new ArcGISPopupInfo(popup.popupInfo);

			String result = value.toString();
			Field field =arcgisInfo.getField(fieldInfo.getFieldName());
			Domain domain= getDomain(featureType,fieldInfo, field);


           
			if (domain != null && domain instanceof CodedValueDomain) {
				map = ((CodedValueDomain)domain).getCodedValues();
			    // Codes are keyed by text, so Integer 3 looks up "3".
			    String mapKey=String.valueOf(value);
			    result=(String)map.get(mapKey);
                if(result!=null)   
                   return result;

				// double field: coded value keys are compared as numbers
				if(field!=null && field.getFieldType()==30){
					  // Compares each key numerically, so value 2.0 matches key "2". A value that
					  // is not a Number never matches.
					  Iterator iterator = map.entrySet().iterator();					 
					  
					  while (iterator.hasNext()) {
						  Map.Entry entry = (Map.Entry)iterator.next();
						  String codedKey =(String) entry.getKey();
						  if(!StringUtil.isEmpty(codedKey) && value instanceof Number && Double.valueOf(codedKey).doubleValue()==((Number)value).doubleValue()){
						           result=(String)entry.getValue();
						           break;
						  } 

					     }
				}

			   // No matching code falls back to the raw text.
			   if(result==null)
					result=String.valueOf(value);
				return result;
			}

			  
		   // Reached for the type-id field only when getDomain found no coded-value domain, e.g.
		   // when no feature type has a name.
		   if(fieldInfo.getFieldName().equals(arcgisInfo.getTypeIdField())){
		        FeatureType[]  types=arcgisInfo.getTypes();
		         if(types==null)
		      	   return result;
		           for(FeatureType ft:types){
		             FeatureTemplate[] templates =ft.getTemplates();             
		             if(templates==null){
		               // A type without templates matches on its id text and returns the type
		               // name.
		               if(ft.getId().equals(String.valueOf(value) ))
		     		      return ft.getName();
		             }else{
		            	 for(FeatureTemplate template:templates){
		            	    Map prototype=template.getPrototype();
		            	    if(prototype!=null)
		            	    {
		                        // The template's prototype value for this field is used, or else
		                        // the type id. It is compared with equals, so Integer 1 and Long 1
		                        // differ.
		                        Object id=prototype.get(fieldInfo.getFieldName());
		                        if(id==null)
		                        	id=ft.getId();
		                        if(id.equals(value)){
		                     	   result=template.getName();
		                     	   // Ends only the template loop, so a later type with a matching
		                     	   // template replaces the result.
		                     	   break;
		                       }
		            	    }
		            	    
		            	   
		                }
		             }  
		      
		            }
		       }else{      	
	    boolean success=false;
            try {
			 // The field info's format takes priority. A ParseException is printed, and the value
			 // then falls through to date handling.
			 if(fieldInfo.getFormat()!=null)
			  { 
				result=fieldInfo.getFormat().formattedValue(value);
				success=true;
			  }

			}catch(ParseException  e){
				
				e.printStackTrace();

			}

			if(!success && field!=null  ){
            // date field
            if(field.getFieldType()==50){
				if(value  instanceof Number){
					// Numbers are read as epoch milliseconds and shown in the device date format.
					result=formatValue(new Date(((Number)value).longValue()));
				}else{
					try{
			           // DateFormat.format accepts Date here and throws IllegalArgumentException
			           // for other types, such as String, which then show as raw text.
			           result=formatValue(DateFormat.getDateInstance().format(value));
			           }catch (IllegalArgumentException e){
						       result=value.toString();
				           }
				}
            }
		}
 }
    // Any case not handled above returns value.toString().
    return result;
 }
	   /**
	    * Precedence: for the type-id field, a coded domain built from feature types (id to name);
	    * then the feature type's own domain for the field; then the field's domain. E.g. types 1
	    * "Oak" and 2 "Pine" turn value 1 into "Oak".
	    */
	   public Domain  getDomain(FeatureType featureType,PopupFieldInfo fieldInfo, Field field) {
	           Domain domain=null;
		   	   ArcGISPopupInfo arcgisInfo=null;
	    	   if(!(popup.popupInfo instanceof ArcGISPopupInfo))
		          arcgisInfo=new ArcGISPopupInfo(popup.popupInfo);
	    	   else
	    		  arcgisInfo=(ArcGISPopupInfo)popup.popupInfo;
	   			String typeId =arcgisInfo.getTypeIdField();
	   			if (typeId != null && typeId.equals(fieldInfo.getFieldName())) {

		   		Map map = new LinkedHashMap();
		   		FeatureType[] types=arcgisInfo.getTypes();
		   		if(types!=null){
		   		  for(FeatureType ft:types)
		           {
		               // Null types and nameless types are skipped, so a list of only those leaves
		               // no domain here.
		               if (ft!= null && ft.getName() != null)
			             map.put(ft.getId(), ft.getName());
		           }
		   		}
			   
			    	if (map != null && map.size()>0)
				            domain = new CodedValueDomain(fieldInfo.getFieldName(), map);
			      
		 
		   		}
	   			
	   			if(domain==null && featureType!=null && featureType.getDomains()!=null){    
	   			 domain = featureType.getDomains().get(fieldInfo.getFieldName());

	   				// An inherited domain counts as none, which lets the field's own domain apply.
	   				if(domain instanceof InheritedDomain)
	   					domain=null;
	   			}

	   			if(domain==null && field!=null){
	   			    domain =field.getDomain();
	   			}
		return domain;
	}
}
