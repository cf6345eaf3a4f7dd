/*
 * Helpers reached through one static instance. They turn pipe-separated acr values into labels,
 * add the finish callback URL to the signature appearance JSON, open the browser window for the
 * auth flow, reset session values and pick a sign identity from user info JSON. Results are
 * written to, or read from, the GiltzaData singleton.
 */
package com.belvadex.giltza.desktop.utils;

import com.belvadex.giltza.desktop.GiltzaData;
import com.belvadex.giltza.desktop.constant.Constantes;
import com.belvadex.giltza.desktop.starters.BrowserStarter;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GiltzaDesktopUtils {

	private static final Logger LOGGER = LogManager.getLogger(GiltzaDesktopUtils.class);
	
	private static GiltzaDesktopUtils giltzaDesktopUtils = new GiltzaDesktopUtils();

	public static GiltzaDesktopUtils getInstance() {
		return giltzaDesktopUtils;
	}

	/**
	 * Splits acrValue on the pipe, upper-cases each part, looks up its label and rejoins them with
	 * pipes; for example "a|b" gives label(A)|label(B), and the substring cuts the trailing pipe.
	 */
	public String setAcrValues(String acrValue) {

		try {

			LOGGER.info("GiltzaDesktopUtils.setAcrValues() - Init");

			StringBuilder stringBuilder = new StringBuilder();

			String[] parts = acrValue.split("\\|");

			for (int i = 0; i < parts.length; i++) {

				stringBuilder.append(GiltzaData.getInstance().getAuthLabelsByKey(parts[i].toUpperCase()) + "|");

			}

			return stringBuilder.substring(0, stringBuilder.length() - 1);

		} finally {
			LOGGER.info("GiltzaDesktopUtils.setAcrValues() - End");
		}

	}

	public void setSignatureDocumentsAppearance(String documentsJSON, String redirectUri) {

		try {

			LOGGER.info("GiltzaDesktopUtils.setSignatureDocumentsAppearance() - Init");

			JSONObject aparenceJSONObject = new JSONObject(documentsJSON);
			// Adds or overwrites the finish_callback_url key, then stores the whole JSON as text
			// in GiltzaData.
			aparenceJSONObject.put("finish_callback_url", redirectUri);

			GiltzaData.getInstance().setSignatureDocumentsAppearance(aparenceJSONObject.toString());

		} finally {
			LOGGER.info("GiltzaDesktopUtils.setSignatureDocumentsAppearance() - End");
		}

	}

	public void loadAuthProcess() {

		try {

			LOGGER.info("GiltzaDesktopUtils.loadAuthProcess() - Init");

			final BrowserStarter browserStarter = new BrowserStarter();
			final JFXPanel jfxPanel = browserStarter.createFrame();

			// Keeps the JavaFX runtime alive after its last window closes, so later runLater calls
			// still run.
			Platform.setImplicitExit(false);

			// The scene is built on the JavaFX thread, so this method returns before the browser
			// view is set, and any failure there is only logged.
			Platform.runLater(new Runnable() {
				public void run() {

					try {

						Scene scene = browserStarter.start();
						jfxPanel.setScene(scene);

					} catch (Exception e) {

						LOGGER.error("GiltzaDesktopUtils.loadAuthProcess() - Exception");
						LOGGER.error(e.getMessage());

					}

				}
			});

		} finally {
			LOGGER.info("GiltzaDesktopUtils.loadAuthProcess() - End");
		}

	}

	/**
	 * Clears only these session values, the signed list among them, so that a later sign flow that
	 * ends without documents gives null; other GiltzaData state, such as the finish flag, is kept.
	 */
	public void emptyGiltzaData() {

		try {

			LOGGER.info("GiltzaDesktopUtils.emptyGiltzaData() - Init");

			GiltzaData.getInstance().setAccessToken(null);
			GiltzaData.getInstance().setUserInfo(null);

			GiltzaData.getInstance().setUri(null);
			GiltzaData.getInstance().setState(null);

			GiltzaData.getInstance().setAllowedActions(null);
			GiltzaData.getInstance().setSignerProcesses(null);
			GiltzaData.getInstance().setDocSignedList(null);

		} finally {
			LOGGER.info("GiltzaDesktopUtils.emptyGiltzaData() - End");
		}

	}

	public String getSignIdentityIdFromUserInfo(String userInfo, String scopeData) {

		try {

			LOGGER.info("GiltzaDesktopUtils.getSignIdentityIdFromUserInfo() - Init");

			// For each identity, the first oauth2 scope under links, Signatures.create.server.raw
			// and auth is compared with scopeData, and the first match returns its id. A missing
			// key along that path throws a JSONException.
			JSONArray identidades = new JSONObject(userInfo).getJSONArray("sign_identities");

			for (int i = 0; i < identidades.length(); i++) {

				JSONObject identidadesJSONObject = identidades.getJSONObject(i);

				String scope = identidadesJSONObject.getJSONObject("links").getJSONObject("Signatures.create.server.raw")
						.getJSONObject("auth").getJSONObject("oauth2").getJSONArray("scopes").getString(0);

				if (scopeData.equals(scope)) {

					return identidadesJSONObject.getString(Constantes.ID);

				}

			}

			// Reached only when no identity has a matching scope.
			return null;
		} finally {
			LOGGER.info("GiltzaDesktopUtils.getSignIdentityIdFromUserInfo() - End");
		}

	}

}
