/*
 * Drives each GiltzaClient job end to end against ServerStandIn over HTTPS. Each job blocks until
 * its window flow ends, so start runs it on a daemon executor while the test thread finds the
 * JavaFX window and clicks through its pages with inPage, and finish then collects the result.
 * start records the running call in pending, and endAFlowLeftRunning uses it after each test to
 * close windows, set the finish flag and wait for the call, so a failed test does not leave a flow
 * running into the next one.
 */
package com.belvadex.giltza.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvadex.giltza.desktop.manager.OauthManager;
import com.belvadex.giltza.desktop.model.FileInput;
import com.belvadex.giltza.desktop.model.GiltzaAuthData;
import com.belvadex.giltza.desktop.model.GiltzaPublicCertData;
import com.belvadex.giltza.desktop.model.GiltzaSignData;
import com.belvadex.giltza.desktop.stubs.ServerStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job through GiltzaClient against the server stand-in, with the test playing the user in the
 * window: it waits for a page holding an element id and runs a script there.
 */
class GiltzaClientTest {

	private static final String CERT = "urn:safelayer:tws:policies:authentication:flow:cert";
	/**
	 * The script picks the cert URN, which the login page offers only because config() passes
	 * BAKQ|CERT and the client turns both names into URNs for acr_values; the server then reports
	 * the chosen one back as acr in the user info.
	 */
	private static final String LOG_IN = "document.getElementById('username').value='alice';"
			+ "document.getElementById('acr').value='" + CERT + "';document.getElementById('login').click();";

	private static ServerStandIn standIn;
	private static Future<?> pending;
	/**
	 * Daemon threads let the JVM end even though the proxy test's accept loop never returns.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = new ServerStandIn(0, new File("target/stand-in-test"));
	}

	@AfterAll
	static void stopStandIn() {
		standIn.stop();
	}

	private static GiltzaConfig config() {
		GiltzaConfig config = new GiltzaConfig();
		config.setTrustedxBaseUrl(standIn.getBaseUrl());
		config.setClientId("test-client");
		config.setScopeAuth("openid");
		config.setScopeSign(ServerStandIn.SIGN_SCOPE);
		config.setAcrValues("BAKQ|CERT");
		config.setKeyStorePath(standIn.getTruststorePath());
		config.setWindowTitle("Test");
		config.setWindowIconImage("");
		config.setWindowFrameSize(800, 600);
		return config;
	}

	@AfterEach
	void endAFlowLeftRunning() throws Exception {
		for (Frame frame : Frame.getFrames()) {
			frame.dispose();
		}
		// The finish flag is set on the shared GiltzaData instance before waiting up to 10
		// seconds; a call still running after that throws TimeoutException and fails the test.
		GiltzaData.getInstance().setGiltzaProcessFinish(true);
		try {
			pending.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// the test has reported it already
		}
	}

	/** Waits for the visible window to show a loaded page that has the element, then runs the script. */
	private static void inPage(String elementId, String script) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			for (Frame frame : Frame.getFrames()) {
				JFXPanel panel = frame.isShowing() ? panel(frame) : null;
				if (panel != null) {
					// WebEngine may only be used on the JavaFX thread, so the check runs there
					// through Platform.runLater; it gives false until the scene is set, the page
					// has finished loading and holds the element, and the outer loop then retries
					// every 200 ms until the 30 second deadline.
					FutureTask<Boolean> done = new FutureTask<>(() -> {
						if (panel.getScene() == null) {
							return false;
						}
						WebEngine engine = ((WebView) panel.getScene().getRoot()).getEngine();
						if (engine.getLoadWorker().getState() != Worker.State.SUCCEEDED || !(Boolean) engine
								.executeScript("document.getElementById('" + elementId + "') != null")) {
							return false;
						}
						engine.executeScript(script);
						return true;
					});
					Platform.runLater(done);
					if (done.get(10, TimeUnit.SECONDS)) {
						return;
					}
				}
			}
			assertTrue(System.currentTimeMillis() < deadline, "No page with #" + elementId);
			Thread.sleep(200);
		}
	}

	/**
	 * Depth-first search of the Swing component tree; gives the first JFXPanel found, or null when
	 * there is none.
	 */
	private static JFXPanel panel(Container container) {
		for (Component component : container.getComponents()) {
			JFXPanel panel = component instanceof JFXPanel ? (JFXPanel) component
					: component instanceof Container ? panel((Container) component) : null;
			if (panel != null) {
				return panel;
			}
		}
		return null;
	}

	private static <T> T finish(Future<T> call) throws Exception {
		return call.get(60, TimeUnit.SECONDS);
	}

	private static <T> Future<T> start(Callable<T> call) {
		Future<T> future = executor.submit(call);
		pending = future;
		return future;
	}

	@Test
	void authenticationGivesTheTokenAndUserInfoAndCancelGivesNull() throws Exception {
		GiltzaClient client = new GiltzaClient(config());
		Future<GiltzaAuthData> call = start(client::giltzaAuthData);
		inPage("login", LOG_IN);
		GiltzaAuthData authData = finish(call);
		JSONObject userInfo = new JSONObject(authData.getUserInfo());
		assertEquals("alice", userInfo.getString("sub"));
		assertEquals(CERT, userInfo.getString("acr"));
		// A fresh OauthManager given the returned token gets the same user info, so the token is
		// live on the server.
		assertEquals(authData.getUserInfo(), new OauthManager().getUserInfo(authData.getAccesstoken()));

		// Reuses the same client after a finished flow; Cancel on the login page must then give
		// null, not an exception.
		call = start(client::giltzaAuthData);
		inPage("login", "document.getElementById('cancel').click();");
		assertNull(finish(call));
	}

	@Test
	void signingGivesEachDocumentSignedInOrderAndACancelAfterItGivesNull() throws Exception {
		byte[][] contents = { "first document".getBytes(StandardCharsets.UTF_8),
				"second document".getBytes(StandardCharsets.UTF_8) };
		List<FileInput> fileInputs = Arrays.asList(new FileInput("one.txt", "text/plain", contents[0], "[]"),
				new FileInput("two.pdf", "application/pdf", contents[1], "[]"));
		GiltzaClient client = new GiltzaClient(config());
		Future<GiltzaSignData> call = start(() -> client.giltzaSignData(fileInputs, "{\"documents\":[]}"));
		inPage("login", LOG_IN);
		inPage("sign", "document.getElementById('sign').click();");
		List<byte[]> signed = finish(call).getDocSignedList();

		assertEquals(2, signed.size());
		for (int i = 0; i < 2; i++) {
			// ServerStandIn signs by appending a Base64 SHA256withRSA signature to the content, so
			// splitting at the original length gives the document and the signature, which is
			// verified with the server's certificate.
			byte[] document = Arrays.copyOf(signed.get(i), contents[i].length);
			byte[] signature = Base64.getDecoder()
					.decode(Arrays.copyOfRange(signed.get(i), contents[i].length, signed.get(i).length));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(standIn.getCertificate());
			verifier.update(document);
			assertArrayEquals(contents[i], document);
			assertTrue(verifier.verify(signature));
		}
		// Both maps being empty after signing shows the client deleted each uploaded document and
		// the signer process.
		assertTrue(standIn.documents.isEmpty());
		assertTrue(standIn.processes.isEmpty());

		call = start(() -> client.giltzaSignData(fileInputs, "{\"documents\":[]}"));
		inPage("login", LOG_IN);
		inPage("sign", "document.getElementById('cancel').click();");
		assertNull(finish(call));
	}

	@Test
	void publicCertificateIsTheOneTheServerHolds() throws Exception {
		GiltzaClient client = new GiltzaClient(config());
		Future<GiltzaPublicCertData> call = start(client::giltzaPublicCertData);
		inPage("login", LOG_IN);
		GiltzaPublicCertData certData = finish(call);
		assertEquals(ServerStandIn.DESCRIPTION, certData.getDescription());
		assertEquals(Base64.getEncoder().encodeToString(standIn.getCertificate().getEncoded()),
				certData.getCertificate());
	}

	@Test
	void proxyGetsTheHttpCallsAndTheFlowEndsInNullWhenItCloses() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			List<String> requests = new CopyOnWriteArrayList<>();
			// A bare proxy: it reads only the first request line of each connection and then
			// closes it, so nothing is forwarded and the flow can only end in null.
			executor.submit(() -> {
				while (true) {
					try (Socket socket = proxy.accept()) {
						requests.add(new BufferedReader(
								new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine());
					}
				}
			});
			GiltzaClient client = new GiltzaClient(config(),
					new GiltzaProxy("localhost", String.valueOf(proxy.getLocalPort()), "http"));
			Future<GiltzaAuthData> call = start(client::giltzaAuthData);
			// The login page still has to load here, so the window reaches the server without this
			// proxy, while the library's own HTTP calls after the login go to it.
			inPage("login", LOG_IN);
			assertNull(finish(call));
			String target = standIn.getBaseUrl().replace("https://", "");
			// For the https base URL the first line the proxy sees is a CONNECT for the server's
			// host and port, which is the base URL without its scheme.
			assertEquals("CONNECT " + target + " HTTP/1.1", requests.get(0));
		}
	}
}
