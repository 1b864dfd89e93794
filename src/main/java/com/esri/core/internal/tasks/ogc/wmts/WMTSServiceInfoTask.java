/*
 * execute chooses the URL from the mode, fetches the document as bytes, and runs a namespace-aware
 * SAX parse that fills a fresh WMTSServiceInfo. The Capabilities handler keeps a stack of element
 * local names. While a Layer or TileMatrixSet is open, it forwards every event to that item and
 * adds the item to the info when it closes. Outside items, it picks out the version, the title,
 * the abstract and the GetTile URL of the KVP encoding.
 */
package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.OwsItem;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GETs the capabilities of a WMTS, {url}/1.0.0/WMTSCapabilities.xml (REST; the URL as given when it
 * ends in .xml) or {url}?SERVICE=WMTS&REQUEST=GetCapabilities&VERSION=1.0.0 (KVP), and reads them
 * into a WMTSServiceInfo: the service title, abstract and version, the KVP GetTile URL, and each
 * Layer and TileMatrixSet of the Contents, whose elements are handed by local name to the item.
 */
public class WMTSServiceInfoTask extends ServiceTask<WMTSServiceInfo> {

	private static final long serialVersionUID = 1L;

	/**
	 * The namespace of the href attribute on the GetTile operation's Get element.
	 */
	private static final String XLINK = "http://www.w3.org/1999/xlink";

	public WMTSServiceInfoTask(WMTSServiceInfoParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public WMTSServiceInfo execute() throws IOException, ParserConfigurationException, SAXException {
		WMTSServiceInfoParameters params = (WMTSServiceInfoParameters) actionInput;
		String url = serviceURL;
		// A URL already ending in .xml, in any case, is used as given. Otherwise one trailing
		// slash is dropped before "/1.0.0/WMTSCapabilities.xml" is added, so "{url}/" and "{url}"
		// give the same document.
		if (params.getServiceMode() == WMTSServiceMode.REST && !url.toLowerCase().endsWith(".xml"))
			url = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/1.0.0/WMTSCapabilities.xml";
		// In REST mode the parameters are empty, so the document URL is fetched without a query.
		byte[] xml = ServiceRequestHandler.fetchBytes(url, params.generateRequestParams(), getServiceCredentials());
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the name argument the local name without a prefix, and lets
		// the href be looked up by its XLink namespace.
		factory.setNamespaceAware(true);
		WMTSServiceInfo info = new WMTSServiceInfo();
		factory.newSAXParser().parse(new ByteArrayInputStream(xml), new Capabilities(info));
		return info;
	}

	/** Follows the document by element path and drives the item of the Layer or TileMatrixSet open. */
	private static final class Capabilities extends DefaultHandler {
		private final WMTSServiceInfo info;
		/**
		 * Local names of the open elements. Its size at startElement is the depth of the new
		 * element's parent.
		 */
		private final Stack<String> path = new Stack<String>();
		/**
		 * Cleared at every start and end, so only the text directly inside an element with no
		 * child elements is read.
		 */
		private final StringBuilder text = new StringBuilder();
		private OwsItem item;
		private boolean getTile;
		private String getHref;
		private String getEncoding;

		Capabilities(WMTSServiceInfo info) {
			this.info = info;
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes attributes) {
			// Inside an item, every element, including nested TileMatrixSetLink or TileMatrix,
			// goes to the item and never matches the checks below.
			if (item != null)
				item.startElement(name, attributes);
			else if (path.isEmpty())
				info.setVersion(attributes.getValue("version"));
			else if (path.size() == 2 && "Contents".equals(path.peek()) && "Layer".equals(name))
				item = new WMTSLayerInfo(info);
			else if (path.size() == 2 && "Contents".equals(path.peek()) && "TileMatrixSet".equals(name))
				item = new WMTSTileMatrixSet();
			else if ("Operation".equals(name))
				getTile = "GetTile".equals(attributes.getValue("name"));
			else if (getTile && "Get".equals(name)) {
				getHref = attributes.getValue(XLINK, "href");
				getEncoding = null;
			}
			path.push(name);
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (item != null)
				item.characters(ch, start, length);
			else
				text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String name, String qName) {
			// The closing element is still on top of the stack, so the entry below it is its
			// parent, or "" at the root.
			String parent = path.size() > 1 ? path.get(path.size() - 2) : "";
			// Items start only at depth 3 (root, Contents, item), and their descendants are
			// deeper, so depth 3 with an item open is the item's own end.
			if (item != null && path.size() == 3) {
				// the Layer or TileMatrixSet itself closes
				if (item instanceof WMTSLayerInfo)
					info.addLayer(((WMTSLayerInfo) item).getIdentifier(), (WMTSLayerInfo) item);
				else
					info.addTileMatrixSet(((WMTSTileMatrixSet) item).getIdentifier(), (WMTSTileMatrixSet) item);
				item = null;
			} else if (item != null)
				item.endElement(name);
			else if ("ServiceIdentification".equals(parent) && "Title".equals(name))
				info.setTitle(text.toString().trim());
			else if ("ServiceIdentification".equals(parent) && "Abstract".equals(name))
				info.setAbstract(text.toString().trim());
			else if (getTile && "Value".equals(name) && getHref != null)
				getEncoding = text.toString().trim();
			else if (getTile && "Get".equals(name)) {
				// the GET of the KVP encoding, or the only GET when none is named
				if (getEncoding == null || "KVP".equalsIgnoreCase(getEncoding))
					info.setKVPTileRequestURL(getHref);
				// Cleared so that Values after this Get are not read as its encoding.
				getHref = null;
			} else if ("Operation".equals(name))
				getTile = false;
			// Popped only after the checks above, which rely on the closing element still being on
			// the stack.
			path.pop();
			text.setLength(0);
		}
	}
}
