/*
 * Checks GeometryEngine's JSON and shape conversions and its projections against hand-worked
 * values. Geometries are written and read back and then compared with equals, so each test relies
 * on the writer and reader agreeing and on the geometry classes comparing by value.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class GeometryEngineTest {

	@Test
	public void polygonJsonRoundTripKeepsRingsAndSpatialReference() throws Exception {
		// Two closed rings: five points for the outer square and four for the inner triangle.
		String json = "{\"rings\":[[[0,0],[0,10],[10,10],[10,0],[0,0]],[[2,2],[4,2],[4,4],[2,2]]],"
				+ "\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857}}";
		MapGeometry mg = read(json);
		Polygon polygon = (Polygon) mg.getGeometry();
		assertEquals(2, polygon.getPathCount());
		// The repeated closing point of each ring is dropped: (5 − 1) + (4 − 1) = 7.
		assertEquals(7, polygon.getPointCount()); // rings are held open
		assertEquals(102100, mg.getSpatialReference().getID());
		assertEquals(3857, mg.getSpatialReference().getLatestID());

		// The writer closes the rings again and writes coordinates as doubles, which the contains
		// check depends on.
		String written = GeometryEngine.geometryToJson(mg.getSpatialReference(), polygon);
		assertTrue(written, written.contains("[[0.0,0.0],[0.0,10.0],[10.0,10.0],[10.0,0.0],[0.0,0.0]]"));
		assertEquals(mg, read(written));

		Envelope env = new Envelope();
		// queryEnvelope fills the Envelope passed to it.
		polygon.queryEnvelope(env);
		assertEquals(new Envelope(0, 0, 10, 10), env);
	}

	@Test
	public void polylineShapeRoundTrip() {
		Polyline line = new Polyline();
		line.startPath(1.5, 2.5);
		line.lineTo(3, 4);
		line.lineTo(-5, 6);
		line.startPath(7, 8);
		line.lineTo(9, 10);
		byte[] shape = GeometryEngine.geometryToEsriShape(line);
		// A multipart shape is a 44-byte header, plus 4 bytes per part start and 16 bytes per x,y
		// point: 44 + 2·4 + 5·16 = 132.
		assertEquals(44 + 4 * 2 + 16 * 5, shape.length);
		assertEquals(3, shape[0]); // little-endian shape type 3
		assertEquals(line, GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN));
		// Asking for ENVELOPE gives only the bounding box: x from −5 to 9 and y from 2.5 to 10.
		assertEquals(new Envelope(-5, 2.5, 9, 10),
				GeometryEngine.geometryFromEsriShape(shape, Geometry.Type.ENVELOPE));
	}

	@Test
	public void projectsBetweenWkids() {
		SpatialReference wgs84 = SpatialReference.create(4326);
		SpatialReference mercator = SpatialReference.create(3857);
		Point p = (Point) GeometryEngine.project(new Point(10, 50), wgs84, mercator);
		// x = 6378137 × (10° in radians) ≈ 1113194.9079; y follows from latitude 50°.
		assertEquals(1113194.9079, p.getX(), 1e-3);
		assertEquals(6446275.8410, p.getY(), 1e-3);
		// Projecting longitude 10 and latitude 50 into wkid 102100 gives the same point as the
		// 3857 projection above.
		assertEquals(p, GeometryEngine.project(10, 50, SpatialReference.create(102100)));

		Point back = (Point) GeometryEngine.project(p, mercator, wgs84);
		assertEquals(10, back.getX(), 1e-9);
		assertEquals(50, back.getY(), 1e-9);

		Envelope e = (Envelope) GeometryEngine.project(new Envelope(-10, -20, 10, 50), wgs84, mercator);
		// Latitude 50 is the envelope's top edge, so its ymax equals p's y; p sits on the
		// envelope's corner, and within() still accepts it.
		assertEquals(p.getY(), e.getYMax(), 1e-6);
		assertTrue(GeometryEngine.within(p, e, mercator));

		// 32632 is UTM zone 32 north, which covers 6° to 12° east; the values are checked to
		// within 5 metres.
		Point utm = (Point) GeometryEngine.project(new Point(8.8921, 9.9285), wgs84, SpatialReference.create(32632));
		assertEquals(488170, utm.getX(), 5);
		assertEquals(1097509, utm.getY(), 5);
	}

	private static MapGeometry read(String json) throws Exception {
		// jsonToGeometry reads from a Jackson parser and returns the geometry together with its
		// spatial reference.
		JsonParser parser = new JsonFactory().createJsonParser(json);
		return GeometryEngine.jsonToGeometry(parser);
	}
}
