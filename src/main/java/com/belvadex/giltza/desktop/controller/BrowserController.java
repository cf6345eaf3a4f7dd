package com.belvadex.giltza.desktop.controller;

import com.belvadex.giltza.desktop.GiltzaData;
import com.belvadex.giltza.desktop.constant.Constantes;
import com.belvadex.giltza.desktop.exception.GiltzaDesktopException;
import com.belvadex.giltza.desktop.manager.HttpConnectionManager;
import com.belvadex.giltza.desktop.manager.KeyStoreManager;
import com.belvadex.giltza.desktop.manager.OauthManager;
import com.belvadex.giltza.desktop.model.AccessToken;
import com.belvadex.giltza.desktop.model.FileInput;
import com.belvadex.giltza.desktop.model.SignerProcesses;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.JFrame;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Controller que controla el navegador incrustado
 *
 */
public class BrowserController {

	/**
	 * Logger del controlador del navegador
	 */
	private static final Logger LOGGER = LogManager.getLogger(BrowserController.class);

	/**
	 * These three paths are matched with endsWith on the visited path, so any prefix before them
	 * is accepted. The action end path is reached twice: once for the OAuth redirect and once when
	 * the signer process ends.
	 */
	private static final String TX_ACTION_END_URL = "/oauth/authz/ended";

	private static final String TX_LOGOUT_END_URL = "/belvadex/loggedOut.xhtml";

	private static final String TX_FIRST_END_URL = "/belvadex/flowSelector.xhtml";
	/**
	 * Web que se utiliza para navegackon
	 */
	@FXML
	WebView webView;

	/**
	 * Navegador
	 */
	private WebEngine webEngine;

	/**
	 * OauthManager con los métodos para OAuth2
	 */
	private OauthManager oauthManager = new OauthManager();

	/**
	 * Ventana donde recoge todo el formulario
	 */
	private JFrame frame;

	/**
	 * JSONArray con la información de los documentos para su firma
	 */
	JSONArray jsonArrayDocs = null;

	/**
	 * HttpConnectionManager con los que se realizan las peticiones web
	 */
	HttpConnectionManager httpConnectionManager = new HttpConnectionManager(GiltzaData.getInstance().getKeyStorePath());

	/**
	 * Método para inicializar la controladora del navegador
	 */
	@FXML
	public void initialize() {
		try {
			LOGGER.info("BrowserController.initialize() - Init");

			KeyStoreManager keyStoreManager = new KeyStoreManager();
			// Runs before the first page load and before the state listener is attached.
			keyStoreManager.prepareSsl(GiltzaData.getInstance().getKeyStorePath());

			webEngine = webView.getEngine();
			cargarPagina(GiltzaData.getInstance().getUri().toString());
			// Every load state change goes through checkBrowserState. Any exception from it marks
			// the process finished and closes the window, which ends the whole flow.
			webEngine.getLoadWorker().stateProperty()
					.addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
							Worker.State newValue) -> {
						try {
							checkBrowserState(newValue);
						} catch (GiltzaDesktopException | IOException | URISyntaxException gde) {
							LOGGER.error("BrowserController.initialize() - GiltzaDesktopException");
							LOGGER.error(gde.getMessage());
							GiltzaData.getInstance().setGiltzaProcessFinish(true);
							// setFrame must have been called before the first state change
							// arrives, because every error path disposes the frame.
							frame.dispose();
						}
					});
		} finally {
			LOGGER.info("BrowserController.initialize() - End");
		}

	}

	/**
	 * Acción para cargar la página indicada en el navegador
	 * 
	 * @param path ruta donde se quiere cargar la página en el navegador
	 */
	private void cargarPagina(String path) {
		webEngine.load(path);
	}

	/**
	 * 
	 * 
	 * Acción del listener del estado navegador
	 * 
	 * @param newValue estado del navegador para realizar las acciones pertinentes
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 * @throws IOException            excpeción de input/output
	 * @throws URISyntaxException     excpeción de sintaxis de URI
	 */
	private void checkBrowserState(Worker.State newValue) throws GiltzaDesktopException, IOException, URISyntaxException {
		try {
			LOGGER.info("BrowserController.initialize() - Init");

			URIBuilder uriVisitada = getUrlPath(webEngine.getLocation());
			URIBuilder uriGiltza = getUrlPath(GiltzaData.getInstance().getTrustedxBaseUrl());
			String path = uriVisitada.getPath();
			String host = uriVisitada.getHost();

			LOGGER.debug("NewValue: " + newValue);
			LOGGER.debug("Path: " + path);

			switch (newValue) {
			case RUNNING:
				// Navigation to any host other than the TrustedX base host opens in the system
				// browser, and the embedded view steps back to its previous page.
				if (!host.equals(uriGiltza.getHost())) {
					Desktop.getDesktop().browse(uriVisitada.build());
					webEngine.executeScript("history.back()");
				}
				break;
			case SUCCEEDED:
				GiltzaData.getInstance().setUrlActual(webEngine.getLocation());
				
				// Once the process is marked finished, later page loads are ignored.
				if (GiltzaData.getInstance().isGiltzaProcessFinish()) {
					LOGGER.debug("Salir del browser una vez tiene el token");
					break;
				}
					
				// The window stays hidden until the flow selector or the step-up authentication
				// page loads.
				if (path.endsWith(TX_FIRST_END_URL) || path.endsWith("/fea-stepup/authenticate")) {
					frame.setVisible(true);
				}

				LOGGER.debug("Realizar el logout en giltza, para poder iniciar de nuevo la sesion");
				// Checked on every successful load, before the end-URL check.
				changeLogOutToLogin(path);
				LOGGER.debug("Comprobar si ha llegado a la URL final");
				// Whether signer processes exist decides which phase this end URL closes: signing
				// when they exist, otherwise the OAuth authorization that carries the code.
				if (path.endsWith(TX_ACTION_END_URL)) {
					if (null != GiltzaData.getInstance().getSignerProcesses()) {
						LOGGER.debug("Obtener parametros de la URL");
						Map<String, String> urlParameters = getUrlParams(webEngine.getLocation());

						LOGGER.debug("Comprobar si el proceso de firma se ha completado correctamente");
						String status = urlParameters.get(Constantes.STATUS);
						if (Constantes.CANCELED.equals(status)) {
							LOGGER.debug("Estado: Cancelado");
							throw new GiltzaDesktopException("Cancelled");
						} else if (Constantes.FINISHED.equals(status)) {
							// Signed documents are downloaded before the delete calls remove the
							// documents and the process from the server.
							GiltzaData.getInstance().setDocSignedList(getSignedDocuments());
							deleteSignerProcess();
							deleteGlobalSignerProcess();
							GiltzaData.getInstance().setGiltzaProcessFinish(true);
							frame.dispose();
						} else {
							LOGGER.debug("Estado: " + status);
							GiltzaData.getInstance().setGiltzaProcessFinish(true);
							frame.dispose();
							throw new GiltzaDesktopException(
									"Error de firma de documentos " + status);
						}
					} else {
						LOGGER.debug("Obtener parametros de la URL");
						Map<String, String> urlParameters = getUrlParams(webEngine.getLocation());
						LOGGER.debug("Comprobar si se ha cancelado");
						// An error parameter is handled before state and code are read, so a
						// denied request never reaches the token exchange.
						verifyCancelRequest(urlParameters);

						String state = urlParameters.get(Constantes.STATE);
						String code = urlParameters.get(Constantes.CODE);

						LOGGER.debug("Comprobar el estado. Si no es igual, lanza una excepcion");
						// The state check runs before the code exchange, so a response whose state
						// differs from the one sent never reaches the token endpoint.
						checkState(state);

						AccessToken accessToken = oauthManager.getAccesToken(code);
						// When no token is returned, the flow neither finishes nor fails at this
						// point.
						if (null != accessToken.getTokenGiltza()) {
							GiltzaData.getInstance().setAccessToken(accessToken);
							GiltzaData.getInstance().setUserInfo(oauthManager.getUserInfo(accessToken));
							switch (GiltzaData.getInstance().getAllowedActions()) {
							case Constantes.AUTH:
								LOGGER.debug("Accion de Authenticacion");
								GiltzaData.getInstance().setGiltzaProcessFinish(true);
								frame.dispose();
								break;
							case Constantes.SIGN:
								LOGGER.debug("Accion de Firma");
								// The upload ends by loading the signer-process URL. That page
								// later returns to the action end URL with signer processes set.
								uploadDocuments();
								break;
							default:
								LOGGER.debug("Accion no valida");
								throw new GiltzaDesktopException("Not valid action");
							}
						}
					}
				}
				break;
			case CANCELLED:
				// The popup handler only logs the page's anchors. Returning the same engine makes
				// popup content load in this WebView.
				webEngine.setCreatePopupHandler(new Callback<PopupFeatures, WebEngine>() {
					@Override
					public WebEngine call(PopupFeatures config) {
						Document doc = webView.getEngine().getDocument();
						NodeList nodeList = doc.getElementsByTagName("a");
						for (int i = 0; i < nodeList.getLength(); i++) {
							LOGGER.debug(nodeList.item(i));
						}
						return webEngine;
					}
				});

				break;
			default:
				break;

			}
		} finally {
			LOGGER.info("BrowserController.initialize() - End");
		}
	}

	/**
	 * Acción para realizar el logout de Giltza y que el usuario tenga que vuelva a
	 * realizar el Login
	 * 
	 * @param path parámetro que contienen el valor del final de la URL
	 */
	private void changeLogOutToLogin(String path) {
		try {
			LOGGER.info("BrowserController.changeLogOutToLogin() - Init");

			LOGGER.debug("Cambiar la URI despues de hacer Logout");
			// After logout, the start URI is reset to the HTTP URI and reloaded, so the user has
			// to log in again.
			if (path.endsWith(TX_LOGOUT_END_URL)) {
				GiltzaData.getInstance().setUri(GiltzaData.getInstance().getHttpUri());
				cargarPagina(GiltzaData.getInstance().getHttpUri().toString());
			}
		} finally {
			LOGGER.info("BrowserController.changeLogOutToLogin() - End");
		}
	}

	/**
	 * Acción para obtener de la url actual en el navegador
	 * 
	 * @param location URL actual del navegador
	 * @return url actual del navegador
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private URIBuilder getUrlPath(String location) throws GiltzaDesktopException {
		try {
			LOGGER.info("BrowserController.getUrlPath() - Init");
			return new URIBuilder(location);
		} catch (URISyntaxException use) {
			LOGGER.error("BrowserController.getUrlPath() - URISyntaxException");
			LOGGER.error(use);
			throw new GiltzaDesktopException(use.getMessage());
		} finally {
			LOGGER.info("BrowserController.getUrlPath() - End");
		}

	}

	/**
	 * Acción para obtener la URI como un Map con los parámetros de la URL
	 * 
	 * @param uri String con la URI
	 * @return mapa con los parametros de la URL
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private Map<String, String> getUrlParams(String uri) throws GiltzaDesktopException {
		try {
			LOGGER.info("BrowserController.getUrlPath() - Init");
			// A repeated parameter name keeps only its last value. A parameter without a value
			// maps to null.
			List<NameValuePair> params = URLEncodedUtils.parse(new URI(uri), Consts.UTF_8);
			Map<String, String> parameters = new HashMap<>();
			for (NameValuePair param : params) {
				parameters.put(param.getName(), param.getValue());
			}
			return parameters;
		} catch (URISyntaxException use) {
			LOGGER.error("BrowserController.getUrlParams() - URISyntaxException");
			LOGGER.error(use);
			throw new GiltzaDesktopException(use.getMessage());
		} finally {
			LOGGER.info("BrowserController.getUrlPath() - End");
		}
	}

	/**
	 * Acción para comprobar la petición se ha cancelado
	 * 
	 * @param urlParameters parámetros de la URL
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private void verifyCancelRequest(Map<String, String> urlParameters) throws GiltzaDesktopException {
		try {
			LOGGER.info("BrowserController.verifyCancelRequest() - Init");

			String error = urlParameters.get("error");
			// Any error parameter ends the flow. The window is closed before the exception is
			// thrown.
			if (null != error) {
				LOGGER.debug("Error en la en la peticion");
				String errorDescription = urlParameters.get(Constantes.ERROR_DESCRIPTION);
				GiltzaData.getInstance().setGiltzaProcessFinish(true);
				frame.dispose();

				if (Constantes.ACCESS_DENIED.equals(error) && StringUtils.isBlank(errorDescription)) {
					LOGGER.debug("Descripcion: Acceso denegado");
					throw new GiltzaDesktopException("Acceso denegado");
				} else {
					LOGGER.debug("Descripcion: " + errorDescription);
					throw new GiltzaDesktopException(errorDescription);
				}

			}
		} finally {
			LOGGER.info("BrowserController.verifyCancelRequest() - End");
		}
	}

	/**
	 * Acción para comprobar el state (usado para comunicaciones http)
	 * 
	 * @param state state obtenido
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private void checkState(String state) throws GiltzaDesktopException {
		try {
			LOGGER.info("BrowserController.checkState() - Init");
			// The state stored in GiltzaData must be non-null. A URL without a state parameter
			// yields null and fails the comparison.
			if (!GiltzaData.getInstance().getState().equals(state)) {
				LOGGER.debug("No coicide la variable state mandada y la recibida");
				throw new GiltzaDesktopException("No coicide la variable state mandada y la recibida");
			}
		} finally {
			LOGGER.info("BrowserController.checkState() - End");
		}
	}

	/**
	 * Acción para subir documentos para ser firmados
	 * 
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private void uploadDocuments() throws GiltzaDesktopException {
		LOGGER.info("BrowserController.uploadDocuments() - Init");
		CloseableHttpResponse httpResponse = null;
		try {
			// The appearance template must contain a "documents" array. That array is emptied here
			// and then receives one {"id": ...} entry per uploaded file.
			JSONObject jsonObj = new JSONObject(GiltzaData.getInstance().getSignatureDocumentsAppearance());
			emptyDocumentsJSON(jsonObj);
			for (FileInput fileInput : GiltzaData.getInstance().getFileInputs()) {
				JSONArray jsonArray = new JSONArray(fileInput.getJson());

				MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
				// RFC6532 mode sends part headers in UTF-8, so file names with non-ASCII
				// characters keep their form.
				multipartBuilder.setMode(HttpMultipartMode.RFC6532);
				multipartBuilder.addTextBody(Constantes.SIGNERS, jsonArray.toString(), ContentType.APPLICATION_JSON);
				multipartBuilder.addBinaryBody(Constantes.DOCUMENT, fileInput.getContent(),
						ContentType.create(fileInput.getMimeType(), Consts.UTF_8), fileInput.getName());

				httpResponse = httpConnectionManager.doPost(new URI(String.format("%s/esignsp/v2/documents",
						GiltzaData.getInstance().getResourcesBaseUrl())), GiltzaData.getInstance().getAccessToken(),	multipartBuilder);
				
				HttpEntity entity = httpResponse.getEntity();
				BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), Consts.UTF_8));

				// Only 201 counts as a successful upload. Any other status aborts the remaining
				// files and the signer process is never started.
				if (httpResponse.getStatusLine().getStatusCode() != 201) {
					String content = reader.readLine();
					LOGGER.debug("Error response from eSignSP while uploading documents: " + content);
					throw new GiltzaDesktopException("Error response from eSignSP while uploading documents: "
							+ httpResponse.getStatusLine().getStatusCode() + "\n" + content);
				}
				// The response body is read as a single line, and its JSON must contain an "id"
				// field.
				setDocumentsJSON(new JSONObject(new JSONTokener(reader.readLine())));
				HttpClientUtils.closeQuietly(httpResponse);
			}
			// Runs only after every file has been uploaded. With no file inputs, the documents
			// array stays empty.
			startSignerProcess(jsonObj);

		} catch (Exception e) {
			LOGGER.error("BrowserController.uploadDocuments() - Exception");
			LOGGER.error(e);
			throw new GiltzaDesktopException(e.getMessage());
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
			LOGGER.info("BrowserController.uploadDocuments() - End");
		}
	}

	/**
	 * Acción para vaciar el JSONArray con la información de los documentos. Al ser
	 * varios, retiene información de la anterior petición
	 * 
	 * @param jsonObject JSON con el vetor de JSONObject de documentos
	 */
	private void emptyDocumentsJSON(JSONObject jsonObject) {
		try {
			LOGGER.info("BrowserController.emptyDocumentsJSON() - Init");

			// jsonArrayDocs is the same array held by jsonObj. The later puts in setDocumentsJSON
			// therefore change the request body sent in startSignerProcess.
			jsonArrayDocs = jsonObject.getJSONArray(Constantes.DOCUMENTS);
			if(jsonArrayDocs.length()>0) {
				// Entries are removed from the last index down so the indexes still to be removed
				// do not shift.
				for(int i=jsonArrayDocs.length()-1; i>=0; i--) jsonArrayDocs.remove(i); 
			}
		} finally {
			LOGGER.info("BrowserController.emptyDocumentsJSON() - End");
		}

	}

	/**
	 * Acción para guardar en JSONArray con la información de los documentos que se
	 * han subido para la firma
	 * 
	 * @param jsonObject JSON con el vetor de JSONObject de documentos
	 */
	private void setDocumentsJSON(JSONObject jsonObject) {
		try {
			LOGGER.info("BrowserController.setDocumentsJSON() - Init");

			JSONObject jsonObjectId = new JSONObject();
			// Only the id of the uploaded document is copied into the signer-process request.
			jsonObjectId.put(Constantes.ID, jsonObject.getString(Constantes.ID));
			jsonArrayDocs.put(jsonObjectId);
		} finally {
			LOGGER.info("BrowserController.setDocumentsJSON() - End");
		}

	}

	/**
	 * Acción que inicia el proceso de firma
	 * 
	 * @param jsonObj JSON con el vetor de JSONObject de documentos
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private void startSignerProcess(JSONObject jsonObj) throws GiltzaDesktopException {
		LOGGER.info("BrowserController.startSignerProcess() - Init");
		CloseableHttpResponse httpResponse = null;
		try {
			LOGGER.debug("Setear el valor de labels y views de firma para evitar la botonera");
			setSignerLabelsAndViews(jsonObj);

			httpResponse = httpConnectionManager.doPost(new URI(String.format("%s/esignsp/v2/signer_processes",
					GiltzaData.getInstance().getResourcesBaseUrl())), GiltzaData.getInstance().getAccessToken(),
					new StringEntity(jsonObj.toString(), ContentType.APPLICATION_JSON));
			
			HttpEntity entity = httpResponse.getEntity();
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), Consts.UTF_8));

			if (httpResponse.getStatusLine().getStatusCode() != 201) {
				String content = reader.readLine();
				LOGGER.debug("Error response from eSignSP while creating signer process: " + content);
				throw new GiltzaDesktopException("Error response from eSignSP while creating signer process: "
						+ httpResponse.getStatusLine().getStatusCode() + "\n"
						+ content);
			}

			// The browser is sent to the first pending task URL of the new process.
			webEngine.load(setSignerProcessData(new JSONObject(new JSONTokener(reader))));

		} catch (Exception e) {
			LOGGER.error("BrowserController.startSignerProcess() - Exception");
			LOGGER.error(e);
			throw new GiltzaDesktopException(e.getMessage());
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
			LOGGER.info("BrowserController.startSignerProcess() - End");
		}
	}

	/**
	 * Setear el valor de labels y views de firma para evitar la botonera
	 * 
	 * @param jsonObj JSON con la petición web
	 */
	private void setSignerLabelsAndViews(JSONObject jsonObj) {
		try {
			LOGGER.info("BrowserController.setSignerLabelsAndViews() - Init");

			JSONObject userInfoObject = new JSONObject(new JSONTokener(GiltzaData.getInstance().getUserInfo()));
			String authAcrMethod = userInfoObject.getString(Constantes.ACR);
			GiltzaData.getInstance().setSignMethod(authAcrMethod);

			String labels = GiltzaData.getInstance().getAuthLabelsByValue(GiltzaData.getInstance().getSignMethod());
			// The labels are lowercased and split on '|' into a single group. For example, "A|B"
			// becomes [["a","b"]].
			String[] labelParts = labels.toLowerCase().split("\\|");
			JSONArray labelsGroup = new JSONArray();
			labelsGroup.put(new JSONArray(Arrays.asList(labelParts)));
			jsonObj.put(Constantes.LABELS, labelsGroup);

			String view = "{\"document_agreement\": {\"skip_server_id\": true } }";
			jsonObj.put(Constantes.VIEWS, new JSONObject(view));
		} finally {
			LOGGER.info("BrowserController.setSignerLabelsAndViews() - End");
		}

	}

	/**
	 * Guarda toda la Información de la respuesta del proceso de firma
	 * 
	 * @param jsonObject JSONObject con la información de la firma
	 * @return String con la información de la respuesta
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private String setSignerProcessData(JSONObject jsonObject) throws GiltzaDesktopException {
		LOGGER.info("BrowserController.setSignerProcessData() - Init");
		try {
			String urlSignatureId = jsonObject.getString(Constantes.ID);
			String urlSignatureProcess = jsonObject.getString(Constantes.SELF);
			String urlUserRedirectAuthorization = jsonObject.getJSONObject(Constantes.TASKS)
					.getJSONArray(Constantes.PENDING).getJSONObject(0).getString(Constantes.URL);
			ArrayList<String> urlSignedDocuments = new ArrayList<>();
			ArrayList<String> urlSignedDocumentsId = new ArrayList<>();
			for (int i = 0; i < jsonObject.getJSONArray(Constantes.DOCUMENTS).length(); i++) {
				// Both lists are index-aligned with the documents array. For a document URL
				// ".../esignsp/v2/documents/abc", the content URL is ".../documents/abc/content"
				// and the id is "abc", the last path segment.
				urlSignedDocuments.add(jsonObject.getJSONArray(Constantes.DOCUMENTS).getJSONObject(i).get(Constantes.URL)
						.toString() + "/content");
				URI uri = new URI(jsonObject.getJSONArray(Constantes.DOCUMENTS).getJSONObject(i).get(Constantes.URL)
						.toString());
				urlSignedDocumentsId
						.add(uri.getPath().split("/")[uri.getPath().split("/").length - 1]);
			}
			SignerProcesses signerProcesses = new SignerProcesses(urlSignatureId, urlSignatureProcess,
					urlUserRedirectAuthorization, urlSignedDocuments, urlSignedDocumentsId);
			GiltzaData.getInstance().setSignerProcesses(signerProcesses);
			return urlUserRedirectAuthorization;
		} catch (Exception e) {
			LOGGER.error("BrowserController.setSignerProcessData() - Exception");
			LOGGER.error(e);
			throw new GiltzaDesktopException(e.getMessage());
		} finally {
			LOGGER.info("BrowserController.setSignerProcessData() - End");
		}
	}

	/**
	 * Acción para obtener los documentos firmados
	 * 
	 * @return lista con los documentos firmados en formato byte[]
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private List<byte[]> getSignedDocuments() throws GiltzaDesktopException {
		LOGGER.info("BrowserController.getSignedDocuments() - Init");
		CloseableHttpResponse httpResponse = null;
		try {
			List<byte[]> docSignedList = new ArrayList<>();

			// The signed list keeps the order of the documents in the signer-process response.
			// Each body is read whole into memory.
			for (String documentURL : GiltzaData.getInstance().getSignerProcesses().getUrlSignedDocuments()) {
				httpResponse = httpConnectionManager.doGet(new URI(documentURL),
						GiltzaData.getInstance().getAccessToken());

				HttpEntity entity = httpResponse.getEntity();

				// Only status 200 is accepted. The first failure stops the remaining downloads.
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					LOGGER.debug("Error response from get signed document: "
							+ httpResponse.getStatusLine().getStatusCode());
					throw new GiltzaDesktopException("Error response from get signed document: "
							+ httpResponse.getStatusLine().getStatusCode());
				}
				byte[] docSigned = IOUtils.toByteArray(entity.getContent());
				docSignedList.add(docSigned);
				HttpClientUtils.closeQuietly(httpResponse);

			}
			return docSignedList;

		} catch (Exception e) {
			LOGGER.error("BrowserController.getSignedDocuments() - Exception");
			LOGGER.error(e);
			throw new GiltzaDesktopException(e.getMessage());
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
			LOGGER.info("BrowserController.getSignedDocuments() - End");
		}
	}

	/**
	 * Acción para eliminar los documentos del proceso de firma
	 * 
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private void deleteSignerProcess() throws GiltzaDesktopException {
		LOGGER.info("BrowserController.deleteSignerProcess() - Init");
		CloseableHttpResponse httpResponse = null;
		try {
			// Each document is deleted by base URL plus id, and 204 is expected. The first other
			// status stops the remaining deletes.
			for (String documentUrlId : GiltzaData.getInstance().getSignerProcesses().getUrlSignedDocumentsId()) {
				httpResponse = httpConnectionManager.doDelete(new URI(GiltzaData
						.getInstance().getResourcesBaseUrl() + "/esignsp/v2/documents/" + documentUrlId),
						GiltzaData.getInstance().getAccessToken());

				if (httpResponse.getStatusLine().getStatusCode() != 204) {
					LOGGER.debug("Error response from delete document process: "
							+ httpResponse.getStatusLine().getStatusCode());
					throw new GiltzaDesktopException("Error response from delete document process: "
							+ httpResponse.getStatusLine().getStatusCode());
				}
				HttpClientUtils.closeQuietly(httpResponse);
				
			}
		} catch (Exception e) {
			LOGGER.error("BrowserController.deleteSignerProcess() - Exception");
			LOGGER.error(e);
			throw new GiltzaDesktopException(e.getMessage());
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
			LOGGER.info("BrowserController.deleteSignerProcess() - End");
		}
	}

	/**
	 * Acción para borrar el proceso de firma
	 * 
	 * @throws GiltzaDesktopException excepción de la aplicación Desktop
	 */
	private void deleteGlobalSignerProcess() throws GiltzaDesktopException {
		LOGGER.info("BrowserController.deleteGlobalSignerProcess() - Init");
		CloseableHttpResponse httpResponse = null;
		try {
			// The process is removed by its id after its documents, and 204 is expected.
			httpResponse = httpConnectionManager.doDelete(
					new URI(GiltzaData.getInstance().getResourcesBaseUrl() + "/esignsp/v2/signer_processes/"
							+ GiltzaData.getInstance().getSignerProcesses().getUrlSignatureId()),
					GiltzaData.getInstance().getAccessToken());

			if (httpResponse.getStatusLine().getStatusCode() != 204) {
				LOGGER.debug(
						"Error response from delete global process: " + httpResponse.getStatusLine().getStatusCode());
				throw new GiltzaDesktopException(
						"Error response from delete global process: " + httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			LOGGER.error("BrowserController.deleteGlobalSignerProcess() - Exception");
			LOGGER.error(e);
			throw new GiltzaDesktopException(e.getMessage());
		} finally {
			HttpClientUtils.closeQuietly(httpResponse);
			LOGGER.info("BrowserController.deleteGlobalSignerProcess() - End");
		}
	}

	/**
	 * Acción para modificar el frame
	 * 
	 * @param f ventana con los componentes como navegador, panel, etc.
	 */
	public void setFrame(JFrame f) {
		// Must be called before the first page finishes loading, since state handling shows and
		// disposes this frame.
		this.frame = f;
	}
	
}
