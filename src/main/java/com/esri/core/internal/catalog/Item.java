/*
 * Holds one catalog item read from a JSON object by fromJson, the element type ResultCursor builds
 * from search results. fromJson walks the object's fields once, mapping known ones to fields,
 * converting dates, the extent corners and the spatial reference, and skipping the rest. Given a
 * filter, it rejects items of another type, and the cursor drops them. The catalog passed in is
 * kept for getThumbnail, which fetches and caches the image bytes. The nested enums give the two
 * recognised item types and the text forms of the sort fields.
 */
package com.esri.core.internal.catalog;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ServiceRequestHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Arcgis.com account item
 */

public class Item implements PageableResultType {
	/**
	 * Value of the item field, kept apart from id.
	 */
	String itemRef;
	String id;
	Date uploadedDate;
	Date modifiedDate;
	/**
	 * Raw text of the itemType field; the ItemType value comes from the separate type field
	 * instead.
	 */
	String typeName;
	String ownerName;
	String guid;
	User owner;
	String name;
	String title;
	String description;
	String snippet;
	String thumbnailName;
	/**
	 * Strings from the typeKeywords array.
	 */
	List keywords;
	List tags;

	String documentation;
	/**
	 * Built from the two-corner extent array; stays null when the JSON value is null or does not
	 * open with nested arrays.
	 */
	Envelope extent;
	SpatialReference spatialReference;
	String access;
	int numComments;
	int numRatings;
	float avgRating;
	int viewCount;
	String url;
	ItemType itemType;
	int size;

	String licenseInfo;
	/**
	 * Cache filled by getThumbnail; getThumbnailIfExists returns it without a request.
	 */
	byte[] thumbnailData;

	/**
	 * Set by fromJson; getThumbnail takes its URL, token and listener from it.
	 */
	Catalog catalog;

	/**
	 * Set only through setMCSAddress; fromJson never touches it.
	 */
	private String mcsAddress;

	protected Item(URL capURL) {
	}

	public Item() {

	}

	/**
	 * Maps the exact, case-sensitive type text to an ItemType; for example, Web Map gives WEB_MAP.
	 */
	private static ItemType parseItemType(String typeRead) {
		ItemType type = null;
		if (typeRead.equals("Web Map")) {
			type = ItemType.WEB_MAP;
		} else if (typeRead.equals("Feature Collection")) {
			type = ItemType.FEATURE_COLLECTION;
		}
		// any other type yields null
		return type;
	}

	/**
	 * Resets the reference fields to null; the counts, rating, size and mcsAddress keep their
	 * values.
	 */
	public void clear() {
		thumbnailData = null;
		licenseInfo = null;
		id = null;
		itemRef = null;
		typeName = null;
		ownerName = null;
		owner = null;
		uploadedDate = null;
		modifiedDate = null;
		guid = null;
		name = null;
		title = null;
		keywords = null;
		description = null;
		tags = null;
		snippet = null;
		thumbnailName = null;
		thumbnailData = null;
		documentation = null;
		extent = null;
		spatialReference = null;
		licenseInfo = null;
		url = null;
		access = null;
		itemType = null;
		catalog = null;
	}

	/**
	 * Orders by upload date; ResultCursor uses this when a response has no paging fields, and it
	 * places the latest upload first.
	 */
	public int compare(PageableResultType comparand) {
		if (uploadedDate.before(((Item) comparand).uploadedDate)) {
			return -1;
		} else if (uploadedDate.after(((Item) comparand).uploadedDate)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Unlike Group, this does not check for START_OBJECT; the parser must already sit on the
	 * item's opening brace. Object or array values of unlisted fields are skipped whole.
	 */
	public boolean fromJson(JsonParser parser, Filter filter, Catalog catalog)
			throws IOException {

		// Stays true unless a filter is given and the parsed type differs from the filter's type.
		boolean retValue = true;
		this.catalog = catalog;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			// Moves to the value, so each branch reads it with the parser on the value token.
			parser.nextToken();

			if (fieldname.equals("id")) {
				id = parser.getText();
			} else if (fieldname.equals("item")) {
				itemRef = parser.getText();
			} else if (fieldname.equals("itemType")) {
				typeName = parser.getText();
			} else if (fieldname.equals("owner")) {
				ownerName = parser.getText();
			} else if (fieldname.equals("uploaded")) {
				// Dates may arrive as numeric strings or as JSON integers, both epoch
				// milliseconds; any other token leaves the date null.
				if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					this.uploadedDate = new Date(new Long(parser.getText())
							.longValue());
				} else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					this.uploadedDate = new Date(parser.getLongValue());
				}
			} else if (fieldname.equals("modified")) {
				if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
					this.modifiedDate = new Date(new Long(parser.getText())
							.longValue());
				} else if (parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					this.modifiedDate = new Date(parser.getLongValue());
				}
			} else if (fieldname.equals("guid")) {
				this.guid = parser.getText();
			} else if (fieldname.equals("name")) {
				this.name = parser.getText();
			} else if (fieldname.equals("title")) {
				this.title = parser.getText();
			} else if (fieldname.equals("type")) {
				// Types not recognised map to null, which the filter check at the end compares
				// against.
				itemType = parseItemType(parser.getText());

			} else if (fieldname.equals("typeKeywords")) {

				this.keywords = new ArrayList();
				// Reads array entries until the closing bracket; the same pattern fills tags.
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					keywords.add(parser.getText());
				}

			} else if (fieldname.equals("description")) {
				this.description = parser.getText();
			} else if (fieldname.equals("tags")) {

				this.tags = new ArrayList();
				while (parser.nextToken() != JsonToken.END_ARRAY)
					tags.add(parser.getText());

			} else if (fieldname.equals("snippet")) {

				snippet = parser.getText();

			} else if (fieldname.equals("thumbnail")) {
				thumbnailName = parser.getText();
			} else if (fieldname.equals("documentation")) {
				documentation = parser.getText();
			} else if (fieldname.equals("extent")) {

				// [ [ -99.997454, -89.997497 ], [ 99.997499, 59.205329 ] ]

				if (parser.getText().equals("null"))
					extent = null;
				else {

					// Token walk for the nested-array shape: this step enters the first corner,
					// two steps read minX and minY, three more pass its closing bracket and the
					// second corner's opening bracket to reach maxX, one reads maxY, and the last
					// two leave both arrays so the field loop resumes on the next name.
					parser.nextToken();

					// parse Envelope

					try {

						if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
							// minx
							parser.nextToken();
							double minX = parser.getDoubleValue();

							// miny
							parser.nextToken();
							double minY = parser.getDoubleValue();

							// maxx
							parser.nextToken();
							parser.nextToken();
							parser.nextToken();
							double maxX = parser.getDoubleValue();

							// maxy
							parser.nextToken();
							double maxY = parser.getDoubleValue();

							parser.nextToken();
							parser.nextToken();

							extent = new Envelope(minX, minY, maxX, maxY);

						}

					} catch (JsonParseException je) {
						System.err
								.println("Error occurred while parsing the extent field of this Item : "
										+ id);
					}

				}

			} else if (fieldname.equals("spatialReference")) {

				// Numeric text such as 4326 is passed as an integer code; text that is not an
				// integer falls back to the string form of SpatialReference.create, and if that
				// also throws, the field stays unset and a message is printed.
				String spatialRefCode = parser.getText();
				if (spatialRefCode == null || spatialRefCode.equals("null"))
					spatialReference = null;
				else {
					try {

						spatialReference = SpatialReference
								.create(Integer.parseInt(spatialRefCode));

					} catch (NumberFormatException nFE) {
						try {
							spatialReference = SpatialReference
									.create(parser.getText());
						} catch (Exception nullE) {
							System.err
									.println("Unable to construct spatial reference from "
											+ parser.getText());
						}
					}
				}// if-else ladder
			} else if (fieldname.equals("accessInformation")) {
				access = parser.getText();
			} else if (fieldname.equals("licenseInfo")) {
				licenseInfo = parser.getText();
			} else if (fieldname.equals("url")) {
				url = parser.getText();
			} else if (fieldname.equals("access")) {
				access = parser.getText();
			} else if (fieldname.equals("size")) {
				size = parser.getIntValue();
			} else if (fieldname.equals("numComments")) {
				numComments = parser.getIntValue();
			} else if (fieldname.equals("numRatings")) {
				numRatings = parser.getIntValue();
			} else if (fieldname.equals("avgRating")) {
				avgRating = parser.getFloatValue();
			} else if (fieldname.equals("numViews")) {
				viewCount = parser.getIntValue();
			} else
				parser.skipChildren();
			// fields if-else ladder

		}// fim if-else-ladder

		// With a filter, false is returned when itemType is not the filter's itemType;
		// ResultCursor then drops the item and lowers its total.
		if (filter != null) {
			if (itemType != filter.itemType)
				retValue = false;
		}

		return retValue;
	}

	public String getAccess() {
		return access;
	}

	public float getAvgRating() {
		return avgRating;
	}

	public String getDescription() {
		return description;
	}

	public String getDocumentation() {
		return documentation;
	}

	public Envelope getExtent() {
		return extent;
	}

	public String getGuid() {
		return guid;
	}

	public String getId() {
		return id;
	}

	public List getKeywords() {
		return keywords;
	}

	public String getLicenseInfoHtml() {
		return licenseInfo;
	}

	public String getMCSAddress() {
		return mcsAddress;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public String getName() {
		return name;
	}

	public int getNumComments() {
		return numComments;
	}

	public int getNumRatings() {
		return numRatings;
	}

	public int getNumViews() {
		return viewCount;
	}

	public User getOwner() throws CatalogException {
		throw new CatalogException("Not implemeted yet");
	}

	public String getOwnerName() {
		return ownerName;
	}

	public int getSize() {
		return size;
	}

	public String getSnippet() {
		return snippet;
	}

	public SpatialReference getSpRef() {
		return spatialReference;
	}

	public List getTags() {
		return tags;
	}

	/**
	 * Fetches the image named by thumbnailName from the item's info path under the content items
	 * URL, passing the catalog's listener, and caches it; a failure prints the error and returns
	 * null until a later call succeeds.
	 */
	public byte[] getThumbnail() {

		try {
			if (thumbnailData == null) {

				String capThumbnailURL = catalog.getUrl() + "/sharing/content/items/"
						+ this.id + "/info/" + this.thumbnailName;

				HashMap params = new HashMap();
				if (catalog.getUserToken() != null) {
					params = new HashMap();
					params.put("token", catalog.getUserToken());
				}

				thumbnailData = ServiceRequestHandler
						.fetchBytesWithListener(capThumbnailURL, params,
								null, catalog.getListener());

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return thumbnailData;

	}

	public byte[] getThumbnailIfExists() {
		return thumbnailData;
	}

	public String getTitle() {
		return title;
	}

	public ItemType getType() {
		return itemType;
	}

	public Date getUploaded() {
		return uploadedDate;
	}

	/**
	 * Builds a new URL from the url text on each call; returns null when the text is unset or
	 * malformed.
	 */
	public URL getUrl() {
		try {
			if (url != null)
				return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setMCSAddress(String mcsAddress) {
		this.mcsAddress = mcsAddress;
	}

	// Enumeration
	public static enum ItemType {
		/**
		 * The only types parseItemType recognises; every other type reads as null.
		 */
		WEB_MAP, FEATURE_COLLECTION
	}

	/**
	 * toString gives the lower-case text form, such as avgrating for AVG_RATING, in place of the
	 * constant name.
	 */
	public static enum SortField {
		TITLE {
			@Override
			public String toString() {
				return "title";
			}
		},
		UPLOADED {
			@Override
			public String toString() {
				return "uploaded";
			}
		},
		TYPE {
			@Override
			public String toString() {
				return "type";
			}
		},
		OWNER {
			@Override
			public String toString() {
				return "owner";
			}
		},
		AVG_RATING {
			@Override
			public String toString() {
				return "avgrating";
			}
		},
		NUM_RATINGS {
			@Override
			public String toString() {
				return "numratings";
			}
		},
		NUM_COMMENTS {
			@Override
			public String toString() {
				return "numcomments";
			}
		},
		NUM_VIEWS {
			@Override
			public String toString() {
				return "numviews";
			}
		}
	}

}
