/*
 * Checks GiltzaData's label lookups: auth labels map both ways between an exact constant name and
 * its URN, sign labels give a sign code, and a miss, a different case or null gives an empty
 * string.
 */
package com.belvadex.giltza.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GiltzaDataTest {

	private static final String BAKQ = "urn:safelayer:tws:policies:authentication:flow:bakq";

	@Test
	void authLabelsMatchTheExactConstantNameOrUrnAndGiveEmptyOtherwise() {
		GiltzaData data = GiltzaData.getInstance();
		assertEquals(BAKQ, data.getAuthLabelsByKey("BAKQ"));
		assertEquals("", data.getAuthLabelsByKey("bakq"));
		assertEquals("", data.getAuthLabelsByKey(null));
		assertEquals("BAKQ", data.getAuthLabelsByValue(BAKQ));
		assertEquals("", data.getAuthLabelsByValue("urn:unknown"));
		assertEquals("", data.getAuthLabelsByValue(null));
	}

	@Test
	void signLabelsGiveTheSignCodeOfTheConstantName() {
		GiltzaData data = GiltzaData.getInstance();
		// CERT maps to idazki, so a sign code need not match its name.
		assertEquals("idazki", data.getSignLabels("CERT"));
		assertEquals("funcionario", data.getSignLabels("FUNCIONARIO"));
		assertEquals("", data.getSignLabels("idazki"));
	}
}
