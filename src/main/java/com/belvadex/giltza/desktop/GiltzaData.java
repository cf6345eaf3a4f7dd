/*
 * Holds the process-wide state shared between GiltzaClient and the code that runs the
 * authentication and signing processes, plus lookup tables for authentication and signing labels.
 * One instance, created when the class loads, is reached through getInstance. GiltzaClient writes
 * endpoints and settings into it, the flow code fills in the token, user info or signed documents
 * and sets the finish flag, and the client polls that flag before reading the results. The
 * volatile finish flag is the hand-off point between the waiting thread and the one that completes
 * the process.
 */
package com.belvadex.giltza.desktop;

import com.belvadex.giltza.desktop.model.AccessToken;
import com.belvadex.giltza.desktop.model.FileInput;
import com.belvadex.giltza.desktop.model.SignerProcesses;

import java.net.URI;
import java.util.List;

public class GiltzaData {

	/**
	 * Maps each label name to an authentication-flow URN.
	 */
	public enum AuthLabels {
		BAK("urn:safelayer:tws:policies:authentication:flow:bak:extended"),
		BAKQ("urn:safelayer:tws:policies:authentication:flow:bakq"),
		CERT("urn:safelayer:tws:policies:authentication:flow:cert"),
		PROFESIONAL("urn:safelayer:tws:policies:authentication:flow:giltza:profesional");

		private String key;

		private AuthLabels(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Matches on the constant name, not the URN: getByKey("BAKQ") returns the bakq URN; an
		 * unknown or null name gives an empty string rather than null.
		 */
		public static String getByKey(String key) {
			for (AuthLabels item : AuthLabels.values()) {
				if (item.name().equals(key)) {
					return item.key;
				}
			}
			return "";
		}

		/**
		 * Reverse lookup from URN to constant name, so passing the bakq URN returns "BAKQ"; no
		 * match, including null, gives an empty string.
		 */
		public static String getByValue(String value) {
			for (AuthLabels item : AuthLabels.values()) {
				String itemKey = item.getKey();
				if (itemKey.equals(value)) {
					return item.toString();
				}
			}
			return "";
		}
	}

	/**
	 * Instance wrapper so code holding the singleton can reach the static lookup.
	 */
	public String getAuthLabelsByKey(String key) {
		return AuthLabels.getByKey(key);
	}

	public String getAuthLabelsByValue(String value) {
		return AuthLabels.getByValue(value);
	}

	/**
	 * Maps label names to short signing identifiers; the two differ for some entries, such as CERT
	 * mapping to "idazki".
	 */
	public enum SignLabels {
		BAK("bak"),
		BAKQ("bakq"),
		CERT("idazki"),
		PROFESIONAL("profesional"),
		FUNCIONARIO("funcionario");

		private String key;

		private SignLabels(String key) {
			this.key = key;
		}
		
		/**
		 * Matches on the constant name like AuthLabels.getByKey: getByKey("CERT") returns
		 * "idazki", and an unknown name returns an empty string.
		 */
		public static String getByKey(String key) {
			for (SignLabels item : SignLabels.values()) {
				if (item.name().equals(key)) {
					return item.key;
				}
			}
			return "";
		}
	}
	
	public String getSignLabels(String key) {
		return SignLabels.getByKey(key);
	}

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static GiltzaData giltzaData = new GiltzaData();

	public static GiltzaData getInstance() {
		return giltzaData;
	}

	/**
	 * Replaces the instance instead of clearing it; a reference taken from an earlier getInstance
	 * keeps the old state, so callers should fetch it through getInstance each time.
	 */
	public static void reset() {
		giltzaData = new GiltzaData();
	}

	private GiltzaData() {

	}

	/**
	 * GiltzaClient stores the logout URI here rather than in logoutUri.
	 */
	private URI uri;
	private URI logoutUri;
	/**
	 * Start URI of the current flow, set by GiltzaClient before the process begins.
	 */
	private URI httpUri;
	private String windowTitle;
	private String windowIconImage;
	private int windowFrameWidth;
	private int windowFrameHeight;
	private String keyStorePath;
	private String state;
	private String baseUrl;
	private String trustedxBaseUrl;
	private String resourcesBaseUrl;
	private String clientId;
	private String redirectUri;
	private AccessToken accessToken;
	private String userInfo;
	private String allowedActions; // Auth, Sign
	private String signMethod;
	/**
	 * Volatile so that a true value written by the thread finishing the process is seen by
	 * GiltzaClient's polling loop.
	 */
	private volatile boolean giltzaProcessFinish;
	private List<FileInput> fileInputs;
	private String signatureDocumentsAppearance;
	private SignerProcesses signerProcesses;
	/**
	 * Signed documents as raw bytes; GiltzaClient treats a null list as a failed signing.
	 */
	private List<byte[]> docSignedList;
	private GiltzaProxy giltzaProxy;
	private String urlActual;

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public URI getLogoutUri() {
		return logoutUri;
	}

	public void setLogoutUri(URI logoutUri) {
		this.logoutUri = logoutUri;
	}

	public URI getHttpUri() {
		return httpUri;
	}

	public void setHttpUri(URI httpUri) {
		this.httpUri = httpUri;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	public String getWindowIconImage() {
		return windowIconImage;
	}

	public void setWindowIconImage(String windowIconImage) {
		this.windowIconImage = windowIconImage;
	}

	/**
	 * Returns a new array on each call with the width at index 0 and the height at index 1.
	 */
	public int[] getWindowFrameSize() {
		return new int[] { windowFrameWidth, windowFrameHeight };
	}

	public void setWindowFrameSize(int windowFrameWidth, int windowFrameHeight) {
		this.windowFrameWidth = windowFrameWidth;
		this.windowFrameHeight = windowFrameHeight;
	}

	public String getKeyStorePath() {
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getTrustedxBaseUrl() {
		return trustedxBaseUrl;
	}

	public void setTrustedxBaseUrl(String trustedxBaseUrl) {
		this.trustedxBaseUrl = trustedxBaseUrl;
	}
	
	public String getResourcesBaseUrl() {
		return resourcesBaseUrl;
	}

	public void setResourcesBaseUrl(String resourcesBaseUrl) {
		this.resourcesBaseUrl = resourcesBaseUrl;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

	public String getAllowedActions() {
		return allowedActions;
	}

	public void setAllowedActions(String allowedActions) {
		this.allowedActions = allowedActions;
	}

	public String getSignMethod() {
		return signMethod;
	}

	public void setSignMethod(String signMethod) {
		this.signMethod = signMethod;
	}

	public boolean isGiltzaProcessFinish() {
		return giltzaProcessFinish;
	}

	public void setGiltzaProcessFinish(boolean giltzaProcessFinish) {
		this.giltzaProcessFinish = giltzaProcessFinish;
	}

	public List<FileInput> getFileInputs() {
		return fileInputs;
	}

	public void setFileInputs(List<FileInput> fileInputs) {
		this.fileInputs = fileInputs;
	}

	public String getSignatureDocumentsAppearance() {
		return signatureDocumentsAppearance;
	}

	public void setSignatureDocumentsAppearance(String signatureDocumentsAppearance) {
		this.signatureDocumentsAppearance = signatureDocumentsAppearance;
	}

	public SignerProcesses getSignerProcesses() {
		return signerProcesses;
	}

	public void setSignerProcesses(SignerProcesses signerProcesses) {
		this.signerProcesses = signerProcesses;
	}

	public List<byte[]> getDocSignedList() {
		return docSignedList;
	}

	public void setDocSignedList(List<byte[]> docSignedList) {
		this.docSignedList = docSignedList;
	}

	public GiltzaProxy getGiltzaProxy() {
		return giltzaProxy;
	}

	public void setGiltzaProxy(GiltzaProxy giltzaProxy) {
		this.giltzaProxy = giltzaProxy;
	}
	
	public void setUrlActual(String urlActual) {
		this.urlActual = urlActual;
	}

	public String getUrlActual() {
		return urlActual;
	}

}
