/*
 * Drives the desktop login and signing flows against a remote authorization server and hands back
 * their results. The constructor turns a GiltzaConfig into endpoint URLs and copies them, with key
 * store, proxy and window settings, into the shared GiltzaData singleton. Each flow method primes
 * that singleton with a start URI, a logout URI, an allowed action and a cleared finish flag. It
 * starts the authentication process when no token or user info is held, then blocks, polling the
 * flag, until other code marks the process done. Results are copied out before the singleton is
 * emptied, and the public-certificate lookup runs the login flow first, then queries a resources
 * endpoint with the token it got.
 */
package com.belvadex.giltza.desktop;

import com.belvadex.giltza.desktop.constant.Constantes;
import com.belvadex.giltza.desktop.exception.GiltzaDesktopException;
import com.belvadex.giltza.desktop.manager.HttpConnectionManager;
import com.belvadex.giltza.desktop.manager.OauthManager;
import com.belvadex.giltza.desktop.model.FileInput;
import com.belvadex.giltza.desktop.model.GiltzaAuthData;
import com.belvadex.giltza.desktop.model.GiltzaPublicCertData;
import com.belvadex.giltza.desktop.model.GiltzaSignData;
import com.belvadex.giltza.desktop.utils.GiltzaDesktopUtils;
import com.belvadex.giltza.desktop.utils.Log4jUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GiltzaClient {

	private static final Logger LOGGER = LogManager.getLogger(GiltzaClient.class);

	private String trustedxBaseUrl;
	private String redirectUri;
	private String clientId;
	private String scopeAuth;
	private String scopeSign;
	private String acrValues;

	/**
	 * Builds the start URI for each flow; the scope passed in decides whether it is an auth or a
	 * sign request.
	 */
	private OauthManager oauthManager;
	
	static {
		// Runs once when the class is loaded, so logging is configured before any constructor or
		// flow method writes to LOGGER.
		Log4jUtils.getInstance().start();
	}

	/**
	 * Same as the two-argument constructor with a null proxy, which is stored as-is in GiltzaData.
	 */
	public GiltzaClient(GiltzaConfig giltzaConfig) {
		this(giltzaConfig, null);
	}
	
	/**
	 * Every endpoint is derived from the single base URL. For a base B, the auth server is B +
	 * "/trustedx-authserver/oauth/belvadex", the redirect is B +
	 * "/trustedx-authserver/oauth/authz/ended" and resources are B + "/trustedx-resources".
	 */
	public GiltzaClient(GiltzaConfig giltzaConfig, GiltzaProxy giltzaProxy) {
		LOGGER.info("GiltzaClient.constructor() - Init");

		this.trustedxBaseUrl = String.format("%s/trustedx-authserver/oauth/belvadex", giltzaConfig.getTrustedxBaseUrl());
		LOGGER.debug("trustedxBaseUrl: " + trustedxBaseUrl);
		this.redirectUri = String.format("%s/trustedx-authserver/oauth/authz/ended",
				giltzaConfig.getTrustedxBaseUrl());
		LOGGER.debug("redirectUri: " + redirectUri);
		this.clientId = giltzaConfig.getClientId();
		LOGGER.debug("clientId: " + clientId);
		this.scopeAuth = giltzaConfig.getScopeAuth();
		LOGGER.debug("scopeAuth: " + scopeAuth);
		this.scopeSign = giltzaConfig.getScopeSign();
		LOGGER.debug("scopeSign: " + scopeSign);
		// The stored value is whatever this helper returns for the configured acr values, not the
		// raw config string.
		this.acrValues = GiltzaDesktopUtils.getInstance().setAcrValues(giltzaConfig.getAcrValues());
		LOGGER.debug("acrValues: " + acrValues);
		this.oauthManager = new OauthManager();

		// Everything below writes to the process-wide GiltzaData singleton, so creating a second
		// client overwrites the settings of the first.
		GiltzaData.getInstance().setBaseUrl(giltzaConfig.getTrustedxBaseUrl());
		GiltzaData.getInstance().setKeyStorePath(giltzaConfig.getKeyStorePath());
		GiltzaData.getInstance().setTrustedxBaseUrl(trustedxBaseUrl);
		GiltzaData.getInstance()
				.setResourcesBaseUrl(String.format("%s/trustedx-resources", giltzaConfig.getTrustedxBaseUrl()));
		GiltzaData.getInstance().setRedirectUri(redirectUri);
		GiltzaData.getInstance().setClientId(clientId);
		GiltzaData.getInstance().setGiltzaProxy(giltzaProxy);

		GiltzaData.getInstance().setWindowTitle(giltzaConfig.getWindowTitle());
		GiltzaData.getInstance().setWindowIconImage(giltzaConfig.getWindowIconImage());
		// getWindowFrameSize returns {width, height}, so index 0 is the width and index 1 the
		// height.
		GiltzaData.getInstance().setWindowFrameSize(giltzaConfig.getWindowFrameSize()[0],
				giltzaConfig.getWindowFrameSize()[1]);

		LOGGER.info("GiltzaClient.constructor() - End");
	}

	public GiltzaAuthData giltzaAuthData() throws GiltzaDesktopException {
		try {
			LOGGER.info("GiltzaClient.startstartGiltzaAuthData() - Init");
			// The start URI carries the auth scope; giltzaSignData builds the same URI with the
			// sign scope instead.
			URI httpUri = oauthManager.getStartUri(trustedxBaseUrl, redirectUri, clientId, scopeAuth, acrValues);

			URI logoutUri;
			try {
				// Built from the raw base URL rather than the derived auth-server URL, and stored
				// through setUri, not setLogoutUri.
				logoutUri = new URI(String.format("%s/trustedx-authserver/belvadex/logout", GiltzaData.getInstance().getBaseUrl()));
				GiltzaData.getInstance().setUri(logoutUri);
			} catch (URISyntaxException use) {
				LOGGER.error("GiltzaClient.startstartGiltzaAuthData() - URISyntaxException: LogOut URL Exception");
				LOGGER.error(use);

				throw new GiltzaDesktopException("LogOut URL Exception");
			}
			
			GiltzaData.getInstance().setHttpUri(httpUri);
			// The flag must be cleared before the process starts; a true value left from an
			// earlier run would let the wait loop below exit at once.
			GiltzaData.getInstance().setGiltzaProcessFinish(false);
			GiltzaData.getInstance().setAllowedActions(Constantes.AUTH);
			
			// Only starts the process when token or user info is missing; if both are already
			// held, the wait below relies on other code to set the finish flag.
			if (GiltzaData.getInstance().getAccessToken() == null || GiltzaData.getInstance().getUserInfo() == null) {
				GiltzaDesktopUtils.getInstance().loadAuthProcess();
			}

			// Poll until the authentication process reports it has finished
			while (!GiltzaData.getInstance().isGiltzaProcessFinish()) {
				try {
					// Checks every 500 ms; the flag is volatile in GiltzaData, so a write from
					// another thread is seen here.
					Thread.sleep(500);
				} catch (InterruptedException e) {

					LOGGER.error("GiltzaClient.startstartGiltzaAuthData() - InterruptedException");
					LOGGER.error(e);
					// Restores the interrupt status before wrapping, so callers further up can
					// still see that the thread was interrupted.
					Thread.currentThread().interrupt();
					throw new GiltzaDesktopException(e.getMessage());
				}
			}

			// Token and user info must be read before emptyGiltzaData runs, because that call
			// clears the shared state these values come from.
			GiltzaAuthData giltzaAuthData = new GiltzaAuthData(GiltzaData.getInstance().getAccessToken(),
					GiltzaData.getInstance().getUserInfo());

			GiltzaDesktopUtils.getInstance().emptyGiltzaData();

			// A null result, not an exception, signals that the process ended without both a token
			// and user info.
			if (giltzaAuthData.getAccesstoken() == null || giltzaAuthData.getUserInfo() == null) {
				LOGGER.debug("Authenticacion Incorrecta: giltzaAuthData = NULL");
				return null;
			} else {
				LOGGER.debug("Authenticacion Correcta");
				return giltzaAuthData;
			}
		} finally {
			LOGGER.info("GiltzaClient.startGiltzaAuthData() - End");
		}

	}

	public GiltzaSignData giltzaSignData(List<FileInput> fileInputs, String signatureDocumentsAppearance)
			throws GiltzaDesktopException {
		try {
			LOGGER.info("GiltzaClient.giltzaSignData() - Init");
			URI httpUri = oauthManager.getStartUri(trustedxBaseUrl, redirectUri, clientId, scopeSign, acrValues);

			URI logoutUri = new URI(String.format("%s/trustedx-authserver/belvadex/logout", GiltzaData.getInstance().getBaseUrl()));
			GiltzaData.getInstance().setUri(logoutUri);
			GiltzaData.getInstance().setHttpUri(httpUri);
			GiltzaData.getInstance().setGiltzaProcessFinish(false);
			GiltzaData.getInstance().setAllowedActions(Constantes.SIGN);
			// The caller's list is assigned as-is to the shared state, where the signing process
			// reads it.
			GiltzaData.getInstance().setFileInputs(fileInputs);

			GiltzaDesktopUtils.getInstance().setSignatureDocumentsAppearance(signatureDocumentsAppearance, redirectUri);

			if (GiltzaData.getInstance().getAccessToken() == null || GiltzaData.getInstance().getUserInfo() == null) {
				GiltzaDesktopUtils.getInstance().loadAuthProcess();
			}

			// Poll until the signing process reports it has finished
			while (!GiltzaData.getInstance().isGiltzaProcessFinish()) {
				// Unlike the auth flow, an interrupt here is handled by the outer catch, which
				// also restores the interrupt status.
				Thread.sleep(500);
			}

			GiltzaSignData giltzaSignData = new GiltzaSignData(GiltzaData.getInstance().getDocSignedList());

			GiltzaDesktopUtils.getInstance().emptyGiltzaData();

			// Only a null list counts as failure; an empty list is returned as a success.
			if (giltzaSignData.getDocSignedList() == null) {
				LOGGER.debug("Firma Incorrecta: giltzaAuthData = NULL");
				return null;
			} else {
				LOGGER.debug("Firma Correcta");
				return giltzaSignData;
			}
		} catch (InterruptedException e) {
			LOGGER.error("GiltzaClient.giltzaSignData() - InterruptedException");
			LOGGER.error(e);
			Thread.currentThread().interrupt();
			throw new GiltzaDesktopException(e.getMessage());
		} catch (URISyntaxException use) {
			LOGGER.error("GiltzaClient.giltzaSignData() - URISyntaxException: LogOut URL Exception");
			LOGGER.error(use);
			throw new GiltzaDesktopException("LogOut URL Exception");
		} finally {
			LOGGER.info("GiltzaClient.giltzaSignData() - End");
		}
	}
	
	public GiltzaPublicCertData giltzaPublicCertData() throws GiltzaDesktopException {
		CloseableHttpResponse httpResponse = null;
		try {
			LOGGER.info("GiltzaClient.giltzaPublicCertData() - Init");
			// Runs the full interactive login first; if it returns null, the dereference below
			// throws and the outer catch turns that into a null result.
			GiltzaAuthData startGiltzaAuthData = giltzaAuthData();
			
			// The sign identity id is read from the user info for the BAKQ scope and becomes the
			// last path segment of the request.
			String signIdentityId = GiltzaDesktopUtils.getInstance().getSignIdentityIdFromUserInfo(startGiltzaAuthData.getUserInfo(), Constantes.GILTZA_BAKQ_SCOPE);
			LOGGER.debug("signIdentityId: " + signIdentityId);
			
			// A new connection manager is built on each call from the key store path set in the
			// constructor.
			HttpConnectionManager httpConnectionManager = new HttpConnectionManager(GiltzaData.getInstance().getKeyStorePath());

			httpResponse = httpConnectionManager.doGet(new URI(String.format("%s/esigp/v1/sign_identities/%s",
					GiltzaData.getInstance().getResourcesBaseUrl(), signIdentityId)), startGiltzaAuthData.getAccesstoken());

			// Any status other than 200 throws, but the catch below swallows it, so callers see
			// only null.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				LOGGER.debug("Error response from get public key data: " + httpResponse.getStatusLine().getStatusCode());
				throw new GiltzaDesktopException("Error response from get public key data: " + httpResponse.getStatusLine().getStatusCode());
			}

			// Only the first line of the body is parsed, so the JSON must arrive on a single line.
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
			JSONObject obJson = new JSONObject(new JSONTokener(bufferedReader.readLine()));
			// Expects identity.description and identity.details.certificate as strings; a missing
			// key throws JSONException, which also ends in null.
			String description = obJson.getJSONObject("identity").getString("description");
			String certificate = obJson.getJSONObject("identity").getJSONObject("details").getString("certificate");
			
			LOGGER.debug("Description: " + description);
			LOGGER.debug("Certificate: " + certificate);
			
			return new GiltzaPublicCertData(description, certificate);
		} catch (Exception e) {
			LOGGER.error("GiltzaClient.giltzaPublicCertData() - Exception()");
			LOGGER.error(e);
			return null;
		} finally {
			// Runs on every path; closeQuietly accepts the null response left when the request was
			// never made.
			HttpClientUtils.closeQuietly(httpResponse);
			LOGGER.info("GiltzaClient.giltzaPublicCertData() - End");
		}
	}
}
