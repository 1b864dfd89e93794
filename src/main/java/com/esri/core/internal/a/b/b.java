/*
 * Opens the document as one stream whatever its kind: an http(s) address goes through
 * ServiceRequestHandler with the credentials, anything else is read as a file. A KMZ is recognised
 * by its first bytes and its chosen entry is read fully into memory, so the caller always gets
 * plain KML and must close that stream itself. b() and c() give the address and reference the
 * parser needs afterwards.
 */
package com.esri.core.internal.a.b;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestConfig;
import com.esri.core.internal.io.handler.ServiceRequestHandler;
import com.esri.core.io.UserCredentials;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Where a KML document comes from: an http(s) URL or a file path, of a KML file or of a KMZ (a zip
 * holding one), and the spatial reference its geometries are wanted in.
 */
public class b {

	private final String url;
	private final UserCredentials credentials;
	private final SpatialReference spatialReference;

	public b(String url, UserCredentials credentials, SpatialReference spatialReference) {
		this.url = url;
		this.credentials = credentials;
		this.spatialReference = spatialReference;
	}

	/** Opens the KML; of a KMZ, its doc.kml, or else its first .kml. */
	public InputStream a() throws IOException {
		InputStream in = new BufferedInputStream(url.matches("(?i)https?:.*")
				? ServiceRequestHandler.openStream(url, null, RequestConfig.create(url, credentials))
				: new FileInputStream(url));
		// The two peeked bytes are put back by reset, so a plain KML stream is returned from its
		// start; a zip file begins with the bytes P and K, and a shorter stream reads -1 and
		// counts as plain.
		in.mark(2);
		boolean zip = in.read() == 'P' && in.read() == 'K';
		in.reset();
		if (!zip)
			return in;
		ZipInputStream kmz = new ZipInputStream(in);
		try {
			byte[] first = null;
			for (ZipEntry entry; (entry = kmz.getNextEntry()) != null;) {
				String name = entry.getName().toLowerCase();
				// Names are lower-cased, so DOC.KML counts, while a doc.kml inside a folder
				// matches only as some .kml; a later doc.kml replaces an earlier first .kml, and
				// reading stops at doc.kml.
				if (name.equals("doc.kml") || (first == null && name.endsWith(".kml"))) {
					first = read(kmz);
					if (name.equals("doc.kml"))
						break;
				}
			}
			if (first == null)
				throw new IOException("No KML in the KMZ " + url);
			return new ByteArrayInputStream(first);
		} finally {
			// Closing the zip stream also closes the underlying file or response stream.
			kmz.close();
		}
	}

	/** The address, against which the document's relative links are resolved. */
	public String b() {
		return url;
	}

	/** The spatial reference the geometries are wanted in. */
	public SpatialReference c() {
		return spatialReference;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
