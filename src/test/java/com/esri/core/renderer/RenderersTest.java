/*
 * Checks the renderer classes by building them from REST-style JSON, asking them for symbols or
 * templates, and comparing what they write back. Test JSON is typed with single quotes and passed
 * through json(), which turns them into double quotes and parses the text into a tree. Expected
 * and actual JSON are therefore compared as trees, where key order and spacing do not matter.
 * renderer() builds one class breaks renderer over POP with two breaks and a grey default.
 * symbolFor() feeds it a graphic built from alternating name and value arguments and returns the
 * chosen symbol's JSON, or null.
 */
package com.esri.core.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.geometry.ConversionType;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.na.DirectionsStringType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** Renderers read from and written to their REST JSON, as a layer's caller uses them. */
public class RenderersTest {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * These strings are both input and the expected output of Symbol.toJson, so they must match
	 * what a symbol writes, character for character.
	 */
	private static final String RED = "{\"type\":\"esriSFS\",\"color\":[255,0,0,255]}";
	private static final String GREEN = "{\"type\":\"esriSFS\",\"color\":[0,255,0,255]}";
	private static final String GREY = "{\"type\":\"esriSFS\",\"color\":[128,128,128,255]}";

	private static JsonNode json(String text) throws Exception {
		// Every single quote becomes a double quote, so test text cannot carry an apostrophe
		// inside a value.
		return MAPPER.readTree(text.replace('\'', '"'));
	}

	private static ClassBreaksRenderer renderer(String normalization) throws Exception {
		// The normalization text is spliced in before minValue, so it must be empty or end with a
		// comma; the two breaks share the edge 10.
		return new ClassBreaksRenderer(json("{'type':'classBreaks','field':'POP'," + normalization
				+ "'minValue':0,'defaultSymbol':" + GREY + ",'defaultLabel':'unsurveyed','classBreakInfos':["
				+ "{'classMinValue':0,'classMaxValue':10,'label':'low','symbol':" + RED + "},"
				+ "{'classMinValue':10,'classMaxValue':20,'label':'high','symbol':" + GREEN + "}]}"));
	}

	private static String symbolFor(ClassBreaksRenderer renderer, Object... attributes) {
		Map<String, Object> values = new HashMap<String, Object>();
		// Arguments come as name, value pairs; an odd count would throw at attributes[i + 1].
		for (int i = 0; i < attributes.length; i += 2)
			values.put((String) attributes[i], attributes[i + 1]);
		// The graphic has no geometry or symbol of its own, so only its attributes drive the
		// choice.
		Symbol symbol = renderer.getSymbol(new Graphic(null, null, values));
		return symbol == null ? null : symbol.toJson();
	}

	@Test
	public void classBreaksPickTheSymbolOfEachValueAndWriteTheSameJsonBack() throws Exception {
		ClassBreaksRenderer renderer = renderer("");
		// 4 lies in the low class [0, 10]. 10.0 sits on the shared edge and still takes the low
		// class, so a break's maximum is inclusive. The string "15" is read as a number and lands
		// high. Both 25, past every break, and a missing POP fall to the default.
		assertEquals(RED, symbolFor(renderer, "POP", 4));
		assertEquals(RED, symbolFor(renderer, "POP", 10.0));
		assertEquals(GREEN, symbolFor(renderer, "POP", "15"));
		assertEquals(GREY, symbolFor(renderer, "POP", 25));
		assertEquals(GREY, symbolFor(renderer, "OTHER", 5));

		// Written back, every number becomes a double (0 becomes 0.0) and minValue is kept, while
		// key order is free because trees are compared.
		assertEquals(json("{'type':'classBreaks','field':'POP','defaultSymbol':" + GREY
				+ ",'defaultLabel':'unsurveyed','minValue':0.0,"
				+ "'classBreakInfos':[{'classMinValue':0.0,'classMaxValue':10.0,'label':'low','symbol':" + RED
				+ "},{'classMinValue':10.0,'classMaxValue':20.0,'label':'high','symbol':" + GREEN + "}]}"),
				json(renderer.toJson()));

		// Gives a single template named after the field, its drawing tool following the polygon
		// geometry type.
		List templates = renderer.toTemplates(Geometry.Type.POLYGON);
		assertEquals(1, templates.size());
		FeatureTemplate template = (FeatureTemplate) templates.get(0);
		assertEquals("POP", template.getName());
		assertEquals(FeatureTemplate.DRAWING_TOOL.POLYGON, template.getDrawingTool());
	}

	@Test
	public void normalizationDividesByFieldTakesLogOrPercentOfTotal() throws Exception {
		ClassBreaksRenderer byField = renderer("'normalizationType':'esriNormalizeByField','normalizationField':'AREA',");
		// By field, 60 / 4 = 15 is high and 60 / 6 = 10 is on the edge and low. With no AREA, the
		// value 8 still lands low, and 0 over an AREA of 0 falls to the default.
		assertEquals(GREEN, symbolFor(byField, "POP", 60, "AREA", 4));
		assertEquals(RED, symbolFor(byField, "POP", 60, "AREA", 6));
		assertEquals(RED, symbolFor(byField, "POP", 8));
		assertEquals(GREY, symbolFor(byField, "POP", 0, "AREA", 0));

		// A base-10 logarithm turns 1e15 into 15, in the high class; a natural log would give
		// about 34.5, past every break.
		assertEquals(GREEN, symbolFor(renderer("'normalizationType':'esriNormalizeByLog',"), "POP", 1e15));

		ClassBreaksRenderer percent = renderer("'normalizationType':'esriNormalizeByPercentOfTotal','normalizationTotal':200,");
		// As a percent of the total, 30 / 200 * 100 = 15 is the high class, and the total is
		// written back as a double.
		assertEquals(GREEN, symbolFor(percent, "POP", 30));
		assertTrue(percent.toJson().contains("\"normalizationTotal\":200.0"));
	}

	@Test
	public void breaksSharingAMaximumKeepTheLastAndNullJsonKeepsDefaults() throws Exception {
		ClassBreaksRenderer renderer = new ClassBreaksRenderer(json("{'field':'V','classBreakInfos':["
				+ "{'classMaxValue':10,'symbol':" + RED + "},{'classMaxValue':10,'symbol':" + GREEN + "}]}"));
		// Two breaks with the same maximum collapse into one, and the later one's symbol wins.
		assertEquals(1, renderer.getClassBreakInfos().size());
		assertEquals(GREEN, symbolFor(renderer, "V", 3));

		// Null JSON still yields a renderer: normalization defaults to None, and with no default
		// symbol getSymbol gives null.
		ClassBreaksRenderer empty = new ClassBreaksRenderer(null);
		assertEquals(NormalizationType.None, empty.getNormalizationType());
		assertNull(symbolFor(empty, "V", 3));
	}

	@Test
	public void classificationDefinitionAndItsRampsRoundTrip() throws Exception {
		String text = "{'baseSymbol':" + RED + ",'type':'classBreaksDef','colorRamp':{'type':'multipart','colorRamps':["
				+ "{'type':'algorithmic','fromColor':[0,0,255,255],'toColor':[255,0,0,255],'algorithm':'esriHSVAlgorithm'},"
				+ "{'type':'algorithmic','fromColor':[255,0,0,255],'toColor':[255,255,0,255],'algorithm':'esriCIELabAlgorithm'}]}}";
		ClassificationDefinition definition = new ClassificationDefinition(json(text));
		// A multipart ramp keeps its parts, and the whole definition writes back the same tree it
		// was read from.
		assertEquals(2, ((MultipartColorRamp) definition.getColorRamp()).size());
		assertEquals(json(text), json(definition.toJson()));

		ClassificationDefinition algorithmic = new ClassificationDefinition(json("{'type':'uniqueValueDef','colorRamp':"
				+ "{'type':'algorithmic','fromColor':[1,2,3,4],'toColor':[5,6,7,8],'algorithm':'esriLabLChAlgorithm'}}"));
		// A single algorithmic ramp is read as AlgorithmicColorRamp, and a missing baseSymbol
		// stays null.
		assertTrue(algorithmic.getColorRamp() instanceof AlgorithmicColorRamp);
		assertNull(algorithmic.getBaseSymbol());
	}

	@Test
	public void rasterRenderersWriteTheirJson() throws Exception {
		Colormap colormap = new Colormap();
		// Colors are written as plain integers, 0xff0000 as 16711680 and 0x00ff00 as 65280, and a
		// null name is written as an empty string.
		colormap.addUniqueValue(new Colormap.UniqueValue(1, 0xff0000, "water"));
		colormap.addUniqueValue(new Colormap.UniqueValue(7, 0x00ff00, null));
		assertEquals(json("{'type':'colormap','values':[1,7],'colors':[16711680,65280],'names':['water','']}"),
				json(new ColormapRenderer(colormap).toJson()));
		// An empty colormap still writes all three arrays, each empty.
		assertEquals(json("{'type':'colormap','values':[],'colors':[],'names':[]}"),
				json(new ColormapRenderer(new Colormap()).toJson()));

		HillshadeRenderer hillshade = new HillshadeRenderer();
		// A NaN azimuth is left out of the JSON, while the other fields keep their defaults: slope
		// type 0, altitude 45 and a z factor of 1.
		hillshade.setAzimuth(Double.NaN);
		assertEquals(json("{'type':'hillshade','slopeType':0,'altitude':45.0,'zfactor':1.0,"
				+ "'pixelSizeFactor':1.0,'pixelSizePower':1.0}"), json(hillshade.toJson()));
	}

	@Test
	public void directionsStringsAndConversionCodesMapBothWays() {
		// fromString matches only the full service string, so the bare enum name EXIT gives null;
		// fromCode likewise gives null for a code it does not know.
		assertEquals(DirectionsStringType.ESTIMATED_ARRIVAL_TIME, DirectionsStringType.fromString("esriDSTEstimatedArrivalTime"));
		assertEquals("esriDSTExit", DirectionsStringType.EXIT.toString());
		assertNull(DirectionsStringType.fromString("EXIT"));
		assertEquals(ConversionType.POINTS_TO_MGRS, ConversionType.fromCode(26));
		assertNull(ConversionType.fromCode(9));
	}
}
