/*
 * Checks two GiltzaDesktopUtils helpers: turning pipe-separated flow names into URNs, and finding
 * the sign identity for a scope in the user info JSON.
 */
package com.belvadex.giltza.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GiltzaDesktopUtilsTest {

	private static final String FLOW = "urn:safelayer:tws:policies:authentication:flow:";

	@Test
	void acrValuesMapEachPipeSeparatedNameToItsUrn() {
		GiltzaDesktopUtils utils = GiltzaDesktopUtils.getInstance();
		// Names match in any case, bak maps to bak:extended, and an unknown name such as NONE
		// gives an empty entry, leaving a trailing pipe.
		assertEquals(FLOW + "bakq|" + FLOW + "cert", utils.setAcrValues("BAKQ|cert"));
		assertEquals(FLOW + "bak:extended", utils.setAcrValues("bak"));
		assertEquals(FLOW + "cert|", utils.setAcrValues("CERT|NONE"));
	}

	@Test
	void signIdentityIsTheOneWhoseFirstScopeMatches() {
		String userInfo = "{\"sign_identities\":[" + identity("first", "urn:other") + ","
				+ identity("second", "urn:wanted") + "," + identity("third", "urn:wanted") + "]}";
		GiltzaDesktopUtils utils = GiltzaDesktopUtils.getInstance();
		// The first identity whose scope matches wins, so second beats third; no match or no
		// identities gives null.
		assertEquals("second", utils.getSignIdentityIdFromUserInfo(userInfo, "urn:wanted"));
		assertNull(utils.getSignIdentityIdFromUserInfo(userInfo, "urn:missing"));
		assertNull(utils.getSignIdentityIdFromUserInfo("{\"sign_identities\":[]}", "urn:wanted"));
	}

	private static String identity(String id, String scope) {
		return "{\"id\":\"" + id + "\",\"links\":{\"Signatures.create.server.raw\":{\"auth\":{\"oauth2\":"
				+ "{\"scopes\":[\"" + scope + "\",\"urn:second\"]}}}}}";
	}
}
