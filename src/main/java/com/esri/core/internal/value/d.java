/*
 * Immutable record of one KML network link. It carries the link's id and name together with the
 * settings of its Link element: address, view format, view bound scale, http query, refresh mode
 * and refresh interval. A missing view format is stored as null and a missing bound scale as -1.
 */
package com.esri.core.internal.value;

/**
 * A KML NetworkLink: its feature id and name, and its Link: the address, the view format and
 * bound scale that put the view into the query, the http query, and the refresh mode and
 * interval.
 */
public class d {

	private final int id;
	private final String name;
	private final String href;
	private final String viewFormat;
	/**
	 * -1 marks that the link has no scale.
	 */
	private final int viewBoundScale;
	private final String httpQuery;
	private final String refreshMode;
	/**
	 * Seconds, as the constructor takes it.
	 */
	private final int refreshInterval;

	/**
	 * @param viewFormat null when the link has none
	 * @param viewBoundScale -1 when the link has none
	 * @param refreshInterval in seconds
	 */
	public d(int id, String name, String href, String viewFormat, int viewBoundScale, String httpQuery,
			String refreshMode, int refreshInterval) {
		this.id = id;
		this.name = name;
		this.href = href;
		this.viewFormat = viewFormat;
		this.viewBoundScale = viewBoundScale;
		this.httpQuery = httpQuery;
		this.refreshMode = refreshMode;
		this.refreshInterval = refreshInterval;
	}

	/** The view bound scale; -1 for none. */
	public int a() {
		return viewBoundScale;
	}

	/** The view format; null for none. */
	public String c() {
		return viewFormat;
	}

	/** The address, resolved against the KML's address. */
	public String d() {
		return href;
	}

	/** The http query; null for none. */
	public String e() {
		return httpQuery;
	}

	/** The feature id. */
	public int f() {
		return id;
	}

	public String g() {
		return name;
	}

	/** The refresh interval in seconds. */
	public int h() {
		return refreshInterval;
	}

	/** The refresh mode, e.g. onInterval; null for none. */
	public String i() {
		return refreshMode;
	}

	/** The view format, as the layer keeps it for its link. */
	public String k() {
		return viewFormat;
	}

	/** The view bound scale, as the layer keeps it for its link. */
	public int l() {
		return viewBoundScale;
	}
}
