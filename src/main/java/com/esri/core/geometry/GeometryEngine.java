/*
 * Converts geometries between object form, REST JSON and shape bytes, projects them between
 * coordinate systems, and tests containment. Both readers collect {x, y} arrays and pass paths to
 * toMultiPath, which drops a polygon ring's closing point. Both writers go through pathPoints,
 * which adds that point back, so rings are held open but written closed. The within test reuses
 * pathPoints through edges and decides crossings with the sign test in side.
 */
package com.esri.core.geometry;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.util.CRSCache;

/**
 * Geometry operations: REST JSON reading and writing, shape bytes (the shapefile record content,
 * little-endian), projection between wkids (with proj4j), and containment.
 */
public final class GeometryEngine {

	private static final JsonFactory JSON = new JsonFactory();

	/** Each system read once from proj4j's EPSG file, which takes milliseconds to search. */
	private static final CRSCache CRS = new CRSCache();
	private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();

	/**
	 * These are the codes geometryToEsriShape writes; geometryFromEsriShape also accepts further
	 * codes that share the same x and y layout.
	 */
	private static final int SHAPE_NULL = 0, SHAPE_POINT = 1, SHAPE_POLYLINE = 3, SHAPE_POLYGON = 5,
			SHAPE_MULTIPOINT = 8;

	private GeometryEngine() {
	}

	// ---- JSON

	/**
	 * Reads one geometry object (point, multipoint, polyline, polygon or envelope, with an optional
	 * spatialReference). The parser may be on the START_OBJECT or just before it; it is left on the
	 * matching END_OBJECT. A JSON null gives null; an object with no geometry member gives a
	 * MapGeometry with a null geometry.
	 */
	public static MapGeometry jsonToGeometry(JsonParser p) throws IOException {
		// A parser that has not read anything yet has no current token, so it is advanced once
		// onto the object.
		if (p.getCurrentToken() == null)
			p.nextToken();
		if (p.getCurrentToken() == JsonToken.VALUE_NULL)
			return null;
		if (p.getCurrentToken() != JsonToken.START_OBJECT)
			throw new JsonParseException("A geometry must be a JSON object", p.getCurrentLocation());
		double x = Double.NaN, y = Double.NaN;
		double[] box = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
		boolean isPoint = false, isEnvelope = false;
		List<double[]> points = null;
		List<List<double[]>> paths = null, rings = null;
		SpatialReference sr = null;
		// Each pass moves onto a field name and then onto its value, and the loop ends on the
		// object's END_OBJECT. Unknown members are passed over with skipChildren, so the next
		// nextToken lands on a field name.
		while (p.nextToken() == JsonToken.FIELD_NAME) {
			String name = p.getCurrentName();
			p.nextToken();
			if ("x".equals(name)) {
				isPoint = true;
				x = readNumber(p);
			} else if ("y".equals(name)) {
				isPoint = true;
				y = readNumber(p);
			} else if ("xmin".equals(name) || "ymin".equals(name) || "xmax".equals(name) || "ymax".equals(name)) {
				isEnvelope = true;
				// The name's position in the key string divided by 5 gives its slot: xmin 0/5=0,
				// ymin 5/5=1, xmax 10/5=2, ymax 15/5=3.
				box["xmin ymin xmax ymax".indexOf(name) / 5] = readNumber(p);
			} else if ("points".equals(name))
				points = readPointList(p);
			else if ("paths".equals(name))
				paths = readPaths(p);
			else if ("rings".equals(name))
				rings = readPaths(p);
			else if ("spatialReference".equals(name))
				sr = SpatialReference.fromJson(p);
			else
				p.skipChildren();
		}
		Geometry g = null;
		// Members decide the type in this order: x or y, then any bound, then points, then paths,
		// then rings. An object with both x and rings therefore becomes a point, and a point with
		// only x gets y NaN.
		if (isPoint)
			g = new Point(x, y);
		else if (isEnvelope) {
			Envelope e = new Envelope();
			// Only a full set of four numeric bounds builds a box; e.g.
			// {"xmin":1,"ymin":2,"xmax":3} gives an empty envelope.
			if (!Double.isNaN(box[0]) && !Double.isNaN(box[1]) && !Double.isNaN(box[2]) && !Double.isNaN(box[3]))
				e = new Envelope(box[0], box[1], box[2], box[3]);
			g = e;
		} else if (points != null) {
			MultiPoint mp = new MultiPoint();
			for (double[] c : points)
				mp.add(c[0], c[1]);
			g = mp;
		} else if (paths != null)
			g = toMultiPath(new Polyline(), paths);
		else if (rings != null)
			g = toMultiPath(new Polygon(), rings);
		return new MapGeometry(g, sr);
	}

	/** The geometry as REST JSON, with a spatialReference member when sr is not null. */
	public static String geometryToJson(SpatialReference sr, Geometry geometry) {
		StringWriter w = new StringWriter();
		try {
			JsonGenerator g = JSON.createJsonGenerator(w);
			g.writeStartObject();
			if (geometry instanceof Point) {
				Point pt = (Point) geometry;
				writeNumber(g, "x", pt.getX());
				writeNumber(g, "y", pt.getY());
			} else if (geometry instanceof Envelope) {
				Envelope e = (Envelope) geometry;
				writeNumber(g, "xmin", e.getXMin());
				writeNumber(g, "ymin", e.getYMin());
				writeNumber(g, "xmax", e.getXMax());
				writeNumber(g, "ymax", e.getYMax());
			} else if (geometry instanceof MultiPoint) {
				MultiPoint mp = (MultiPoint) geometry;
				g.writeArrayFieldStart("points");
				for (int i = 0; i < mp.getPointCount(); i++)
					writeCoords(g, mp.getPoint(i));
				g.writeEndArray();
			} else if (geometry instanceof MultiPath) {
				MultiPath mp = (MultiPath) geometry;
				boolean polygon = geometry instanceof Polygon;
				g.writeArrayFieldStart(polygon ? "rings" : "paths");
				for (int path = 0; path < mp.getPathCount(); path++) {
					g.writeStartArray();
					for (Point pt : pathPoints(mp, path, polygon))
						writeCoords(g, pt);
					g.writeEndArray();
				}
				g.writeEndArray();
			} else
				throw new IllegalArgumentException("Unsupported geometry: " + geometry);
			if (sr != null) {
				g.writeObjectFieldStart("spatialReference");
				if (sr.getID() > 0) {
					g.writeNumberField("wkid", sr.getID());
					if (sr.getLatestID() != sr.getID())
						g.writeNumberField("latestWkid", sr.getLatestID());
				} else
					g.writeStringField("wkt", sr.getText());
				g.writeEndObject();
			}
			g.writeEndObject();
			g.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return w.toString();
	}

	private static double readNumber(JsonParser p) throws IOException {
		JsonToken t = p.getCurrentToken();
		// Numbers are read directly, and numeric strings such as "12.5" are parsed; any other
		// text, null, true, false or a nested value becomes NaN.
		if (t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT)
			return p.getDoubleValue();
		if (t == JsonToken.VALUE_STRING) {
			try {
				return Double.parseDouble(p.getText());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		// For an array or object, this skips to its end so the caller's token loop stays aligned.
		p.skipChildren();
		return Double.NaN;
	}

	/** [x, y, (z), (m)]: the first two numbers. */
	private static double[] readCoords(JsonParser p) throws IOException {
		if (p.getCurrentToken() != JsonToken.START_ARRAY)
			throw new JsonParseException("Expected a coordinate array", p.getCurrentLocation());
		double[] c = { Double.NaN, Double.NaN };
		int i = 0;
		while (p.nextToken() != JsonToken.END_ARRAY) {
			double v = readNumber(p);
			// Values past the second, such as z and m, are still read to move the parser along but
			// are discarded; fewer than two leave NaN, e.g. [4] gives {4, NaN}.
			if (i < 2)
				c[i] = v;
			i++;
		}
		return c;
	}

	private static List<double[]> readPointList(JsonParser p) throws IOException {
		if (p.getCurrentToken() != JsonToken.START_ARRAY)
			throw new JsonParseException("Expected an array of points", p.getCurrentLocation());
		List<double[]> list = new ArrayList<double[]>();
		while (p.nextToken() != JsonToken.END_ARRAY)
			list.add(readCoords(p));
		return list;
	}

	private static List<List<double[]>> readPaths(JsonParser p) throws IOException {
		if (p.getCurrentToken() != JsonToken.START_ARRAY)
			throw new JsonParseException("Expected an array of paths", p.getCurrentLocation());
		List<List<double[]>> list = new ArrayList<List<double[]>>();
		while (p.nextToken() != JsonToken.END_ARRAY)
			list.add(readPointList(p));
		return list;
	}

	private static MultiPath toMultiPath(MultiPath mp, List<List<double[]>> paths) {
		boolean polygon = mp instanceof Polygon;
		for (List<double[]> path : paths) {
			int n = path.size();
			// A ring whose last point repeats the first (NaN matching NaN) loses that point, e.g.
			// a five-point closed square keeps four vertices; polylines keep every point.
			if (polygon && n > 1 && Geometry.same(path.get(0)[0], path.get(n - 1)[0])
					&& Geometry.same(path.get(0)[1], path.get(n - 1)[1]))
				n--;
			for (int i = 0; i < n; i++) {
				if (i == 0)
					mp.startPath(path.get(i)[0], path.get(i)[1]);
				else
					mp.lineTo(path.get(i)[0], path.get(i)[1]);
			}
		}
		return mp;
	}

	private static void writeNumber(JsonGenerator g, String name, double v) throws IOException {
		// NaN has no JSON number form, so a NaN coordinate is written as null.
		if (Double.isNaN(v))
			g.writeNullField(name);
		else
			g.writeNumberField(name, v);
	}

	private static void writeCoords(JsonGenerator g, Point pt) throws IOException {
		g.writeStartArray();
		g.writeNumber(pt.getX());
		g.writeNumber(pt.getY());
		g.writeEndArray();
	}

	/** The points of one path; a polygon ring is closed by repeating its first point. */
	private static List<Point> pathPoints(MultiPath mp, int path, boolean close) {
		List<Point> list = new ArrayList<Point>();
		for (int i = mp.getPathStart(path); i < mp.getPathEnd(path); i++)
			list.add(mp.getPoint(i));
		// The first point is appended only when the ring has at least two points and is not
		// already closed, so a ring held closed is not doubled.
		if (close && list.size() > 1 && !list.get(0).equals(list.get(list.size() - 1)))
			list.add(list.get(0));
		return list;
	}

	// ---- shape bytes

	/**
	 * Reads shape bytes. Z and M shape types are read for their x and y. With Type.UNKNOWN the
	 * shape decides the type; with Type.ENVELOPE the shape's bounding box is returned. A null shape
	 * gives null (Type.UNKNOWN) or an empty geometry of the requested type.
	 *
	 * @throws IllegalArgumentException for bytes that are not a shape of the requested type
	 */
	public static Geometry geometryFromEsriShape(byte[] shape, Geometry.Type type) {
		// Four bytes are the least needed for the type integer; a buffer shorter than the layout
		// its type requires makes ByteBuffer throw BufferUnderflowException.
		if (shape == null || shape.length < 4)
			throw new IllegalArgumentException("Not a shape buffer");
		ByteBuffer b = ByteBuffer.wrap(shape).order(ByteOrder.LITTLE_ENDIAN);
		// Only the low byte of the little-endian type integer selects the case; e.g. bytes 05 01
		// 00 00 read as 0x105 and are handled as type 5.
		int shapeType = b.getInt() & 0xFF;
		Geometry g;
		switch (shapeType) {
		case SHAPE_NULL:
			return type == null || type == Geometry.Type.UNKNOWN ? null : emptyOf(type);
		case SHAPE_POINT:
		case 11:
		case 21:
		case 52:
			g = new Point(b.getDouble(), b.getDouble());
			break;
		case SHAPE_MULTIPOINT:
		case 18:
		case 28:
		case 53: {
			// Skips the 32-byte bounding box (four doubles) that precedes the point count; the box
			// is not read, and the points alone define the geometry.
			b.position(b.position() + 32);
			MultiPoint mp = new MultiPoint();
			for (int i = b.getInt(); i > 0; i--)
				mp.add(b.getDouble(), b.getDouble());
			g = mp;
			break;
		}
		case SHAPE_POLYLINE:
		case 13:
		case 23:
		case 50:
		case SHAPE_POLYGON:
		case 15:
		case 25:
		case 51: {
			b.position(b.position() + 32);
			int parts = b.getInt(), count = b.getInt();
			// One extra slot holds the total point count as the end of the last part; e.g. parts
			// 2, count 7 and starts {0, 3} become {0, 3, 7}, giving paths of 3 and 4 points.
			int[] starts = new int[parts + 1];
			for (int i = 0; i < parts; i++)
				starts[i] = b.getInt();
			starts[parts] = count;
			List<List<double[]>> paths = new ArrayList<List<double[]>>();
			for (int i = 0; i < parts; i++) {
				List<double[]> path = new ArrayList<double[]>();
				for (int j = starts[i]; j < starts[i + 1]; j++)
					path.add(new double[] { b.getDouble(), b.getDouble() });
				paths.add(path);
			}
			boolean polygon = shapeType == SHAPE_POLYGON || shapeType == 15 || shapeType == 25 || shapeType == 51;
			g = toMultiPath(polygon ? new Polygon() : new Polyline(), paths);
			break;
		}
		default:
			throw new IllegalArgumentException("Unsupported shape type " + shapeType);
		}
		// Anything after the x and y array, such as z or m values, is left unread. A request for
		// ENVELOPE converts the shape rather than rejecting it: any shape returns its bounding box
		// from queryEnvelope.
		if (type == null || type == Geometry.Type.UNKNOWN || type == g.getType())
			return g;
		if (type == Geometry.Type.ENVELOPE) {
			Envelope e = new Envelope();
			g.queryEnvelope(e);
			return e;
		}
		throw new IllegalArgumentException("The shape is a " + g.getType() + ", not a " + type);
	}

	/** Shape bytes for the geometry; an envelope is written as a one-ring polygon. */
	public static byte[] geometryToEsriShape(Geometry geometry) {
		if (geometry instanceof Point) {
			Point pt = (Point) geometry;
			ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(SHAPE_POINT).putDouble(pt.getX()).putDouble(pt.getY());
			return b.array();
		}
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			Polygon polygon = new Polygon();
			// An empty envelope becomes a polygon with no rings, written as zero parts with a zero
			// box.
			if (!e.isEmpty()) {
				// The corners go in clockwise order; pathPoints later closes the ring, so five
				// points are written.
				polygon.startPath(e.getXMin(), e.getYMin());
				polygon.lineTo(e.getXMin(), e.getYMax());
				polygon.lineTo(e.getXMax(), e.getYMax());
				polygon.lineTo(e.getXMax(), e.getYMin());
			}
			geometry = polygon;
		}
		Envelope box = new Envelope();
		geometry.queryEnvelope(box);
		if (geometry instanceof MultiPoint) {
			MultiPoint mp = (MultiPoint) geometry;
			// The header is 4 bytes of type, 32 of box and 4 of count, followed by 16 bytes per
			// point, so three points need 88 bytes.
			ByteBuffer b = ByteBuffer.allocate(40 + 16 * mp.getPointCount()).order(ByteOrder.LITTLE_ENDIAN);
			putBox(b.putInt(SHAPE_MULTIPOINT), box).putInt(mp.getPointCount());
			for (int i = 0; i < mp.getPointCount(); i++)
				b.putDouble(mp.getPoint(i).getX()).putDouble(mp.getPoint(i).getY());
			return b.array();
		}
		if (geometry instanceof MultiPath) {
			MultiPath mp = (MultiPath) geometry;
			boolean polygon = geometry instanceof Polygon;
			List<List<Point>> paths = new ArrayList<List<Point>>();
			int count = 0;
			for (int i = 0; i < mp.getPathCount(); i++) {
				paths.add(pathPoints(mp, i, polygon));
				count += paths.get(i).size();
			}
			// The header is 44 bytes: type 4, box 32, part count 4 and point count 4. Each part
			// start adds 4 bytes and each point 16, so one closed square ring needs 44 + 4 + 80 =
			// 128 bytes.
			ByteBuffer b = ByteBuffer.allocate(44 + 4 * paths.size() + 16 * count).order(ByteOrder.LITTLE_ENDIAN);
			putBox(b.putInt(polygon ? SHAPE_POLYGON : SHAPE_POLYLINE), box).putInt(paths.size()).putInt(count);
			int start = 0;
			for (List<Point> path : paths) {
				// Part starts are running totals of point counts; paths of 5 and 3 points give
				// starts 0 and 5.
				b.putInt(start);
				start += path.size();
			}
			for (List<Point> path : paths)
				for (Point pt : path)
					b.putDouble(pt.getX()).putDouble(pt.getY());
			return b.array();
		}
		throw new IllegalArgumentException("Unsupported geometry: " + geometry);
	}

	private static ByteBuffer putBox(ByteBuffer b, Envelope box) {
		if (box.isEmpty())
			return b.putDouble(0).putDouble(0).putDouble(0).putDouble(0);
		return b.putDouble(box.getXMin()).putDouble(box.getYMin()).putDouble(box.getXMax()).putDouble(box.getYMax());
	}

	private static Geometry emptyOf(Geometry.Type type) {
		switch (type) {
		case POINT:
			return new Point();
		case ENVELOPE:
			return new Envelope();
		case MULTIPOINT:
			return new MultiPoint();
		case LINE:
		case POLYLINE:
			return new Polyline();
		default:
			// Reached for POLYGON; null and UNKNOWN never get here, because the caller returns
			// null for them first.
			return new Polygon();
		}
	}

	// ---- projection

	/**
	 * Projects between the EPSG systems of the two references' latest wkids (102100 as 3857) with
	 * proj4j. A reference without a wkid, one proj4j does not know, the same system twice, or a null
	 * argument gives the geometry back unchanged. The result has the input's type; the input is not
	 * modified.
	 */
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		// When any check fails, the same instance is returned rather than a copy, so a caller that
		// modifies the result also modifies its input in those cases.
		if (geometry == null || from == null || to == null || from.getLatestID() <= 0 || to.getLatestID() <= 0
				|| from.getLatestID() == to.getLatestID())
			return geometry;
		CoordinateTransform transform;
		try {
			transform = TRANSFORMS.createTransform(CRS.createFromName("EPSG:" + from.getLatestID()),
					CRS.createFromName("EPSG:" + to.getLatestID()));
		} catch (Proj4jException e) {
			return geometry;
		}
		return transform(geometry, transform);
	}

	/** Projects a WGS 1984 longitude (x) and latitude (y) into sr. */
	public static Point project(double x, double y, SpatialReference sr) {
		// With a null sr, the argument checks in project return this WGS 1984 point unchanged; the
		// cast holds because project returns a Point for a Point input either way.
		return (Point) project(new Point(x, y), SpatialReference.create(SpatialReference.WKID_WGS84), sr);
	}

	private static Point transform(Point p, CoordinateTransform transform) {
		ProjCoordinate out = transform.transform(new ProjCoordinate(p.getX(), p.getY()), new ProjCoordinate());
		return new Point(out.x, out.y);
	}

	private static Geometry transform(Geometry g, CoordinateTransform transform) {
		if (g instanceof Point)
			return ((Point) g).isEmpty() ? new Point() : transform((Point) g, transform);
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			if (e.isEmpty())
				return new Envelope();
			// Only the min and max corners are projected; the Envelope constructor re-sorts them
			// if the projection reverses an axis, and the box spans just those two projected
			// points.
			Point min = transform(new Point(e.getXMin(), e.getYMin()), transform);
			Point max = transform(new Point(e.getXMax(), e.getYMax()), transform);
			return new Envelope(min.getX(), min.getY(), max.getX(), max.getY());
		}
		if (g instanceof MultiPoint) {
			MultiPoint in = (MultiPoint) g, out = new MultiPoint();
			for (int i = 0; i < in.getPointCount(); i++)
				out.add(transform(in.getPoint(i), transform));
			return out;
		}
		MultiPath in = (MultiPath) g, out = g instanceof Polygon ? new Polygon() : new Polyline();
		for (int path = 0; path < in.getPathCount(); path++)
			for (int i = in.getPathStart(path); i < in.getPathEnd(path); i++) {
				Point p = transform(in.getPoint(i), transform);
				if (i == in.getPathStart(path))
					out.startPath(p);
				else
					out.lineTo(p);
			}
		return out;
	}

	// ---- relations

	/**
	 * True when inner lies inside outer. For an envelope, inner's bounding box must lie inside it
	 * (boundaries may touch); for a polygon, every vertex of inner must be inside it and no edge of
	 * inner may cross its rings; for a point, inner must be the same point. Other containers give
	 * false. The spatial reference is not used: both must already share it.
	 */
	public static boolean within(Geometry inner, Geometry outer, SpatialReference sr) {
		if (inner == null || outer == null || inner.isEmpty() || outer.isEmpty())
			return false;
		// The box test is exact for any inner shape, since an axis-aligned box contains a shape
		// exactly when it contains that shape's bounding box.
		if (outer instanceof Envelope) {
			Envelope box = new Envelope();
			inner.queryEnvelope(box);
			return ((Envelope) outer).contains(box);
		}
		if (outer instanceof Point)
			return inner instanceof Point && inner.equals(outer);
		if (!(outer instanceof Polygon))
			return false;
		Polygon polygon = (Polygon) outer;
		List<double[]> innerEdges = edges(inner);
		// Each edge's start point must lie in the polygon; for points and multipoints, whose edges
		// have zero length, this is the whole test.
		for (double[] e : innerEdges)
			if (!polygon.contains(e[0], e[1]))
				return false;
		if (inner instanceof Point || inner instanceof MultiPoint)
			return true;
		List<double[]> rings = edges(polygon);
		for (double[] a : innerEdges)
			for (double[] b : rings)
				if (crosses(a, b))
					return false;
		return true;
	}

	/** Edges {x1, y1, x2, y2}; a point gives a zero-length edge, a polygon or envelope closed rings. */
	private static List<double[]> edges(Geometry g) {
		List<double[]> list = new ArrayList<double[]>();
		if (g instanceof Point) {
			Point p = (Point) g;
			list.add(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
		} else if (g instanceof MultiPoint) {
			MultiPoint mp = (MultiPoint) g;
			for (int i = 0; i < mp.getPointCount(); i++)
				list.addAll(edges(mp.getPoint(i)));
		} else if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			double[] x = { e.getXMin(), e.getXMin(), e.getXMax(), e.getXMax() };
			double[] y = { e.getYMin(), e.getYMax(), e.getYMax(), e.getYMin() };
			for (int i = 0; i < 4; i++)
				list.add(new double[] { x[i], y[i], x[(i + 1) % 4], y[(i + 1) % 4] });
		} else if (g instanceof MultiPath) {
			MultiPath mp = (MultiPath) g;
			for (int path = 0; path < mp.getPathCount(); path++) {
				List<Point> pts = pathPoints(mp, path, g instanceof Polygon);
				// A one-point path would give no edge from the loop, so it is kept as a
				// zero-length edge.
				if (pts.size() == 1)
					list.addAll(edges(pts.get(0)));
				for (int i = 1; i < pts.size(); i++)
					list.add(new double[] { pts.get(i - 1).getX(), pts.get(i - 1).getY(), pts.get(i).getX(),
							pts.get(i).getY() });
			}
		}
		return list;
	}

	/** True when the two segments cross at a point interior to both. */
	private static boolean crosses(double[] a, double[] b) {
		double d1 = side(b, a[0], a[1]), d2 = side(b, a[2], a[3]);
		double d3 = side(a, b[0], b[1]), d4 = side(a, b[2], b[3]);
		// Strictly negative products mean each segment's ends lie on opposite sides of the other;
		// touching ends or collinear overlap give zero and do not count. Example: (0,0)-(2,2)
		// against (0,2)-(2,0) gives sides -4 and 4 both ways, so they cross at (1,1).
		return d1 * d2 < 0 && d3 * d4 < 0;
	}

	private static double side(double[] s, double x, double y) {
		// Cross product of s's direction with the vector to (x, y): positive left of s, negative
		// right, zero on its line; e.g. s (0,0)-(2,2) and point (0,2) give 4.
		return (s[2] - s[0]) * (y - s[1]) - (s[3] - s[1]) * (x - s[0]);
	}
}
