/*
 * Checks that KeyStoreManager.prepareSsl loads a truststore from an absolute path, installs the
 * resulting context as the JVM default so a plain HttpsURLConnection trusts the server's
 * self-signed certificate, and gives null for a missing file.
 */
package com.belvadex.giltza.desktop.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belvadex.giltza.desktop.stubs.ServerStandIn;

import java.io.File;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class KeyStoreManagerTest {

	@Test
	void anAbsoluteTruststorePathIsReadFromDiskAndTrustedByDefault() throws Exception {
		ServerStandIn standIn = new ServerStandIn(0, new File("target/stand-in-test"));
		try {
			SSLContext sslContext = new KeyStoreManager().prepareSsl(standIn.getTruststorePath());
			assertNotNull(sslContext);
			// assertSame proves the default context was replaced, which affects every later HTTPS
			// call in the same JVM.
			assertSame(sslContext, SSLContext.getDefault());
			HttpsURLConnection connection = (HttpsURLConnection) new URL(
					standIn.getBaseUrl() + "/trustedx-authserver/oauth/authz/ended").openConnection();
			assertEquals(200, connection.getResponseCode());

			assertNull(new KeyStoreManager().prepareSsl(new File("target/no-such-truststore.jks").getAbsolutePath()));
		} finally {
			standIn.stop();
		}
	}
}
