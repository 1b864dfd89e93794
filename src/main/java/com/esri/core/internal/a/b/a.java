/*
 * Walks the parsed DOM depth-first from the root Document, or the kml element itself, numbering
 * each folder, geometry, network link and ground overlay from one shared counter in the order met,
 * so a folder's id is always smaller than those of its contents. Folder records and the per-type
 * feature-to-graphic maps fill up during the walk and are handed out together in the result.
 * Feature layers are created lazily on the first non-empty geometry of their type and go to the
 * listener only once the walk is over.
 */
package com.esri.core.internal.a.b;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.value.KMLFeatureInfo;
import com.esri.core.internal.value.d;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Graphic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses a KML document. Each folder (Document, Folder), placemark geometry (a MultiGeometry
 * gives one per part), NetworkLink and GroundOverlay gets a feature id, unique in the document.
 * While parsing, the listener gets a value.d for each NetworkLink and a value.c for each
 * GroundOverlay; then one feature layer for each geometry type that has graphics, whose
 * graphics (projected from WGS 1984 into the wanted spatial reference, with the placemark's name
 * and description) are hidden until the folders' visibility is applied.
 */
public class a {

	private static final SpatialReference WGS84 = SpatialReference.create(SpatialReference.WKID_WGS84);

	private final b source;
	private final CallbackListener<Object> listener;
	private final List<com.esri.core.internal.value.b> folders = new ArrayList<com.esri.core.internal.value.b>();
	private final Map<Geometry.Type, Map<Integer, Integer>> graphicIds =
			new EnumMap<Geometry.Type, Map<Integer, Integer>>(Geometry.Type.class);
	private final Map<Geometry.Type, ArcGISFeatureLayer> layers =
			new EnumMap<Geometry.Type, ArcGISFeatureLayer>(Geometry.Type.class);
	/**
	 * Last feature id handed out; ids start at 1, the root folder's.
	 */
	private int lastId;

	public a(b source, CallbackListener<Object> listener) {
		this.source = source;
		this.listener = listener;
		// All three types are present from the start, so geometry() can always put into its type's
		// map; the maps keep the order features were met.
		graphicIds.put(Geometry.Type.POINT, new LinkedHashMap<Integer, Integer>());
		graphicIds.put(Geometry.Type.POLYLINE, new LinkedHashMap<Integer, Integer>());
		graphicIds.put(Geometry.Type.POLYGON, new LinkedHashMap<Integer, Integer>());
	}

	/** Parses the document, calling back as it goes. */
	public c a() throws IOException {
		Element kml;
		InputStream in = source.a();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getLocalName, which every element test below
			// relies on; without it DOM gives null local names.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			kml = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException("Not a KML document: " + source.b(), e);
		} finally {
			// Closed whatever the outcome; the whole document is in memory once parse returns.
			in.close();
		}
		if (!"kml".equals(kml.getLocalName()))
			throw new IOException("Not a KML document: " + source.b());
		Element document = child(kml, "Document");
		// A kml element without a Document child is itself taken as the root folder.
		folder(document != null ? document : kml);
		for (ArcGISFeatureLayer layer : layers.values())
			listener.onCallback(layer);
		return new c(folders, graphicIds);
	}

	private com.esri.core.internal.value.b folder(Element container) {
		// The id is taken before the contents are walked, and the folder is listed before its
		// subfolders, so folders end up in pre-order with the root first.
		com.esri.core.internal.value.b folder = new com.esri.core.internal.value.b(++lastId, visible(container));
		folders.add(folder);
		for (Element e : children(container)) {
			String kind = e.getLocalName();
			if ("Document".equals(kind) || "Folder".equals(kind)) {
				folder.b().add(new KMLFeatureInfo(folder(e).c(), KMLFeatureInfo.Type.FOLDER));
			} else if ("Placemark".equals(kind)) {
				Map<String, Object> attributes = new HashMap<String, Object>();
				// A missing name or description is stored as a null value; this one map is shared
				// by every geometry of the placemark.
				attributes.put("name", text(e, "name"));
				attributes.put("description", text(e, "description"));
				// All children are tried, name and description included, which geometry() passes
				// over without using an id.
				for (Element geometry : children(e))
					geometry(geometry, attributes, folder);
			} else if ("NetworkLink".equals(kind)) {
				// Link is preferred, with Url as the alternative; with neither, text() of null
				// gives null and the link is skipped without taking an id.
				Element link = child(e, "Link") != null ? child(e, "Link") : child(e, "Url");
				if (text(link, "href") == null)
					continue;
				int id = ++lastId;
				folder.b().add(new KMLFeatureInfo(id, KMLFeatureInfo.Type.NETWORK_LINK));
				// The int casts truncate, so a refreshInterval of 2.5 gives 2; a missing
				// viewBoundScale gives -1 and a missing refreshInterval 0. A non-numeric value
				// throws NumberFormatException out of a().
				listener.onCallback(new d(id, text(e, "name"), resolve(text(link, "href")), text(link, "viewFormat"),
						(int) number(link, "viewBoundScale", -1), text(link, "httpQuery"), text(link, "refreshMode"),
						(int) number(link, "refreshInterval", 0)));
			} else if ("GroundOverlay".equals(kind)) {
				Element box = child(e, "LatLonBox");
				// Without a LatLonBox the envelope is empty; a missing edge inside one counts as
				// 0.
				Envelope envelope = box == null ? new Envelope()
						: new Envelope(number(box, "west", 0), number(box, "south", 0), number(box, "east", 0),
								number(box, "north", 0));
				int id = ++lastId;
				folder.b().add(new KMLFeatureInfo(id, KMLFeatureInfo.Type.GROUND_OVERLAY));
				// A missing Icon or href gives a null link, which resolve passes through
				// unchanged.
				listener.onCallback(new com.esri.core.internal.value.c(resolve(text(child(e, "Icon"), "href")), envelope,
						WGS84, id, text(e, "name"), text(e, "description"), visible(e)));
			}
		}
		return folder;
	}

	private void geometry(Element e, Map<String, Object> attributes, com.esri.core.internal.value.b folder) {
		String kind = e.getLocalName();
		Geometry geometry;
		KMLFeatureInfo.Type type;
		if ("MultiGeometry".equals(kind)) {
			// Each part is handled as a geometry of its own, with its own feature id and the
			// placemark's shared attributes; a nested MultiGeometry recurses.
			for (Element part : children(e))
				geometry(part, attributes, folder);
			return;
		} else if ("Point".equals(kind)) {
			List<Point> points = coordinates(e);
			// Only the first coordinate tuple counts; a Point without coordinates still gets a
			// feature id, but no graphic.
			geometry = points.isEmpty() ? null : points.get(0);
			type = KMLFeatureInfo.Type.POINT;
		} else if ("LineString".equals(kind) || "LinearRing".equals(kind)) {
			// A LinearRing outside a Polygon becomes a line and keeps its repeated closing point.
			geometry = path(new Polyline(), coordinates(e), false);
			type = KMLFeatureInfo.Type.LINE;
		} else if ("Polygon".equals(kind)) {
			Polygon polygon = new Polygon();
			for (Element boundary : children(e))
				if ("outerBoundaryIs".equals(boundary.getLocalName()) || "innerBoundaryIs".equals(boundary.getLocalName()))
					path(polygon, coordinates(child(boundary, "LinearRing")), true);
			geometry = polygon;
			type = KMLFeatureInfo.Type.POLYGON;
		} else {
			// Any other element gets no feature id.
			return;
		}
		int id = ++lastId;
		folder.b().add(new KMLFeatureInfo(id, type));
		Geometry.Type geometryType = type == KMLFeatureInfo.Type.POINT ? Geometry.Type.POINT
				: type == KMLFeatureInfo.Type.LINE ? Geometry.Type.POLYLINE : Geometry.Type.POLYGON;
		// -1 marks a feature with no graphic, recorded so that every geometry feature id appears
		// in its type's map.
		int graphicId = -1;
		if (geometry != null && !geometry.isEmpty()) {
			ArcGISFeatureLayer layer = layers.get(geometryType);
			if (layer == null)
				layers.put(geometryType, layer = new ArcGISFeatureLayer(geometryType, source.c()));
			graphicId = layer.addGraphic(new Graphic(GeometryEngine.project(geometry, WGS84, source.c()), null, attributes));
			layer.setGraphicVisible(graphicId, false);
		}
		graphicIds.get(geometryType).put(id, graphicId);
	}

	/** The link resolved against the document's address, when relative. */
	private String resolve(String href) {
		String base = source.b();
		if (href == null || base == null || href.matches("[A-Za-z][A-Za-z0-9+.-]+:.*"))
			return href;
		if (base.matches("(?i)https?:.*"))
			return URI.create(base).resolve(href).toString();
		// A file base resolves against its folder: base "/data/doc.kmz" and href "x.png" give
		// "/data/x.png".
		return new File(href).isAbsolute() ? href : new File(new File(base).getParentFile(), href).getPath();
	}

	private static MultiPath path(MultiPath path, List<Point> points, boolean ring) {
		int n = points.size();
		// Only for rings: KML repeats the first point at the end, which Polygon leaves implied, so
		// five points with the last equal to the first store four.
		if (ring && n > 1 && points.get(0).equals(points.get(n - 1)))
			n--;
		// With no points nothing is added and the path stays empty.
		for (int i = 0; i < n; i++) {
			if (i == 0)
				path.startPath(points.get(i));
			else
				path.lineTo(points.get(i));
		}
		return path;
	}

	/** The longitude, latitude pairs of the element's coordinates (an altitude is dropped). */
	private static List<Point> coordinates(Element e) {
		List<Point> points = new ArrayList<Point>();
		String text = text(e, "coordinates");
		if (text != null)
			for (String tuple : text.split("\\s+")) {
				String[] lonLat = tuple.split(",");
				if (lonLat.length >= 2)
					points.add(new Point(Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])));
			}
		return points;
	}

	private static boolean visible(Element e) {
		String visibility = text(e, "visibility");
		// Only the exact texts 0 and false hide; a missing visibility means visible.
		return !"0".equals(visibility) && !"false".equals(visibility);
	}

	private static double number(Element e, String name, double absent) {
		String text = text(e, name);
		return text == null || text.isEmpty() ? absent : Double.parseDouble(text);
	}

	/** The trimmed text of the element's child of this name; null when there is none. */
	private static String text(Element e, String name) {
		Element child = child(e, name);
		return child == null ? null : child.getTextContent().trim();
	}

	private static Element child(Element e, String name) {
		// A null element has no children, which lets callers chain lookups through missing
		// elements.
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && name.equals(n.getLocalName()))
					return (Element) n;
		return null;
	}

	private static List<Element> children(Element e) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add((Element) n);
		return children;
	}
}
