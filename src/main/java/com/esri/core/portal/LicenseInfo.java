package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;
import com.esri.core.runtime.LicenseImpl;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Maintains information from portal used to authorize through the LicenseImpl
 * class. <br>
 */
public class LicenseInfo {
	/**
	 * expiration date key
	 */
	private final static String expDateKey = "expDate";

	private PortalInfo portalInfo = null;

	/**
	 * Stays 0 when parseJson never sees expDate.
	 */
	private long expirationDate = 0;

	private LicenseImpl license;

	private String licenseString;

	/**
	 * Constructor.
	 * 
	 * @param portalInfo
	 *            - Information about portal
	 */
	LicenseInfo(PortalInfo portalInfo) {
		this.portalInfo = portalInfo;
	}

	/**
	 * Constructor taking the license as a Json string.
	 * 
	 * @param licenseString
	 *            - String containing Json representation of the license.
	 */
	private LicenseInfo(String licenseString) {
		// Null or empty input is stored as "Invalid", so toJson returns that text instead of
		// building a license string.
		if (licenseString == null || licenseString.isEmpty()) {
			this.licenseString = "Invalid";
		} else {
			this.licenseString = licenseString;
		}
	}

	/**
	 * @return false if there is no portal info, otherwise the portal info's
	 *         state
	 */
	private boolean isPortalActive() {
		if (portalInfo == null) {
			return false;
		}
		return portalInfo.isActive();
	}

	/**
	 * Created lazily, only when toJson has to build a string.
	 */
	private LicenseImpl getLicenseImpl() {
		if (license == null) {
			license = new LicenseImpl();
		}
		return license;
	}

	/**
	 * Creates a license info holding the passed String as the Json
	 * representation of this license.
	 * 
	 * @param jsonString
	 *            - String containing Json representation of the license.
	 * @return LicenseInfo object
	 */
	public static LicenseInfo fromJson(String jsonString) {
		return new LicenseInfo(jsonString);
	}

	/**
	 * Parses only those relevant fields from Json representation of portal
	 * license that are needed to authorize the license.
	 * 
	 * @param jp
	 *            The input JsonParser to parse from.
	 * @throws IOException
	 */
	void parseJson(JsonParser jp) throws IOException {

		if (!JsonUtil.isObjectStart(jp))
			return;

		// These features stay enabled on the parser after this method returns.
		jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		jp.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		for (; jp.nextToken() != JsonToken.END_OBJECT;) {
			String name = jp.getCurrentName();
			jp.nextToken();
			// Only expDate is kept, and every other value, nested or not, is skipped.
			if (name.equals(expDateKey)) {
				expirationDate = jp.getLongValue();
			} else {
				jp.skipChildren();
			}
		}
	}

	/**
	 * Returns a Json representation of the License.
	 * 
	 * @return String containing Json representation of this license.
	 */
	public String toJson() {
		// Built once and cached, so later changes to portal state or expiration date do not change
		// the result. With no portal info the portal counts as inactive.
		if (licenseString == null || licenseString.length() == 0) {
			licenseString = getLicenseImpl().createLicenseString(isPortalActive(),
					expirationDate);
		}
		return licenseString;
	}
}
