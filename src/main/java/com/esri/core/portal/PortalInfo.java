/*
 * Reads a portal's self description. fromJson takes the object through PortalItem.readObject, then
 * sets the HTTPS flag, the name and whether the subscription is active. A LicenseInfo built around
 * this object then reads the subscription. Any failure becomes a PortalException, apart from parse
 * failures of the object itself.
 */
package com.esri.core.portal;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * What a portal tells about itself (portals/self): its name, whether it takes HTTPS only, and its
 * subscription, from which its licence information is read.
 */
public class PortalInfo {

	/** Set from allSSL: the portal's URLs are then used with https. */
	boolean httpsOnly;
	private boolean active;
	private String portalName;
	private LicenseInfo licenseInfo;

	private PortalInfo() {
	}

	/** Reads the portal's self object at the parser through its end. */
	public static PortalInfo fromJson(JsonParser parser, Portal portal) throws PortalException,
			JsonParseException {
		JsonNode node = PortalItem.readObject(parser);
		if (node == null)
			throw new PortalException("The portal did not describe itself");
		PortalInfo info = new PortalInfo();
		// A missing allSSL reads as false.
		info.httpsOnly = node.path("allSSL").getBooleanValue();
		info.portalName = node.path("name").getTextValue();
		JsonNode subscription = node.path("subscriptionInfo");
		// Only the exact state "active" counts, so a missing subscription gives false.
		info.active = "active".equals(subscription.path("state").getTextValue());
		// The LicenseInfo gets this object before it reads the subscription through a parser over
		// that subtree.
		info.licenseInfo = new LicenseInfo(info);
		try {
			info.licenseInfo.parseJson(subscription.traverse());
		} catch (IOException e) {
			throw new PortalException("Unable to read the subscription of the portal", e);
		}
		return info;
	}

	/** Whether the portal's subscription is active. */
	public boolean isActive() {
		return active;
	}

	public String getPortalName() {
		return portalName;
	}

	/** The licence information of the portal's subscription. */
	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}
}
