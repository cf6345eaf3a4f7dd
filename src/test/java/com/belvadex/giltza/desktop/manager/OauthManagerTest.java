/*
 * Checks the authorization URI that OauthManager builds, the state it keeps, and its API key
 * encoding.
 */
package com.belvadex.giltza.desktop.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.belvadex.giltza.desktop.GiltzaData;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;

class OauthManagerTest {

	@Test
	void startUriCarriesTheSixParametersAndKeepsTheState() throws Exception {
		OauthManager oauthManager = new OauthManager();
		URI uri = oauthManager.getStartUri("https://localhost/auth/oauth/belvadex", "https://localhost/ended", "app",
				"openid profile", "urn:a|urn:b");
		Map<String, String> query = new HashMap<>();
		for (NameValuePair pair : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
			query.put(pair.getName(), pair.getValue());
		}
		assertEquals("/auth/oauth/belvadex", uri.getPath());
		// Exactly six parameters: nothing beyond redirect_uri, client_id, response_type=code,
		// scope, acr_values and state.
		assertEquals(6, query.size());
		assertEquals("https://localhost/ended", query.get("redirect_uri"));
		assertEquals("app", query.get("client_id"));
		assertEquals("code", query.get("response_type"));
		assertEquals("openid profile", query.get("scope"));
		assertEquals("urn:a|urn:b", query.get("acr_values"));
		// The state is kept in the GiltzaData singleton, and each getStartUri call replaces it
		// with a new one, as the last assertion checks.
		assertEquals(GiltzaData.getInstance().getState(), query.get("state"));

		oauthManager.getStartUri("https://localhost/auth", "https://localhost/ended", "app", "openid", "urn:a");
		assertNotEquals(query.get("state"), GiltzaData.getInstance().getState());
	}

	@Test
	void apiKeyIsUrlSafeBase64WithoutPadding() {
		OauthManager oauthManager = new OauthManager();
		// The key is clientId:secret in URL-safe Base64 with padding dropped: "ab:c" is YWI6Yw==
		// in standard Base64, and "???:" and "a?>:" give Pz8/Og and YT8+Og, whose / and + become _
		// and -.
		assertEquals("YWI6Yw", oauthManager.generateApiKey("ab", "c"));
		assertEquals("Pz8_Og", oauthManager.generateApiKey("???", ""));
		assertEquals("YT8-Og", oauthManager.generateApiKey("a?>", ""));
	}
}
