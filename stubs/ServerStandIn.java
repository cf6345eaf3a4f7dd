/*
 * STAND-IN, not the real server: a plain working replacement, for this machine only, of the
 * OAuth2 authentication server and the signing service that GiltzaClient talks to. It answers the
 * library's calls (BrowserController, OauthManager, GiltzaClient, HttpConnectionManager) over
 * HTTPS on localhost, keeps its state in memory and logs each request on one line.
 *
 * On its first start it makes its key pair, a self-signed certificate for localhost and a JKS
 * truststore holding only that certificate, with the JDK's keytool, in the folder it is given.
 * The truststore's absolute path is the library's keyStorePath.
 *
 * Run: java -cp "$(cat target/classpath.txt)" stubs/ServerStandIn.java [PORT] [FOLDER]
 */
package com.belvadex.giltza.desktop.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerStandIn {

	public static final String DESCRIPTION = "Server signing identity of the stand-in";
	public static final String SIGN_SCOPE = "urn:safelayer:eidas:sign:identity:use:server:bakq";

	private static final String AUTH = "/trustedx-authserver";
	private static final String RES = "/trustedx-resources";
	private static final char[] PASSWORD = "standin".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A document uploaded for signing; its content becomes the signed content once signed. */
	public static class Document {
		final String name;
		final String type;
		byte[] content;

		Document(String name, String type, byte[] content) {
			this.name = name;
			this.type = type;
			this.content = content;
		}
	}

	/** A request to the authorization endpoint, then the login it ended in. */
	private static class Login {
		String state, redirectUri, clientId, scope, user, acr;
		List<String> acrValues;
	}

	/** A signer process: its documents, in the order given, and where it ends. */
	static class SignerProcess {
		List<String> documentIds = new ArrayList<>();
		String finishUrl;
	}

	public final Map<String, Document> documents = new ConcurrentHashMap<>();
	public final Map<String, SignerProcess> processes = new ConcurrentHashMap<>();
	private final Map<String, Login> requests = new ConcurrentHashMap<>();
	private final Map<String, Login> codes = new ConcurrentHashMap<>();
	private final Map<String, Login> tokens = new ConcurrentHashMap<>();
	private final String identityId = random();

	private final File truststore;
	private final X509Certificate certificate;
	private final PrivateKey privateKey;
	private final HttpsServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static void main(String[] args) throws Exception {
		ServerStandIn standIn = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
				new File(args.length > 1 ? args[1] : "target/stand-in"));
		System.out.println("Base URL: " + standIn.getBaseUrl());
		System.out.println("keyStorePath: " + standIn.getTruststorePath());
	}

	/** Makes the keys in folder when they are not there yet, and starts serving on port. */
	public ServerStandIn(int port, File folder) throws Exception {
		File keystore = new File(folder, "stand-in.p12");
		truststore = new File(folder, "truststore.jks");
		if (!keystore.exists() || !truststore.exists()) {
			folder.mkdirs();
			keystore.delete();
			truststore.delete();
			File cer = new File(folder, "stand-in.cer");
			String pass = new String(PASSWORD);
			keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore",
					keystore.getPath(), "-storepass", pass, "-keypass", pass);
			keytool("-exportcert", "-alias", "stand-in", "-keystore", keystore.getPath(), "-storepass", pass, "-file",
					cer.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cer.getPath(), "-storetype", "JKS",
					"-keystore", truststore.getPath(), "-storepass", pass);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, PASSWORD);
		}
		certificate = (X509Certificate) keyStore.getCertificate("stand-in");
		privateKey = (PrivateKey) keyStore.getKey("stand-in", PASSWORD);

		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public String getBaseUrl() {
		return "https://localhost:" + server.getAddress().getPort();
	}

	public String getTruststorePath() {
		return truststore.getAbsolutePath();
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException("keytool failed: " + command);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
		} catch (Exception e) {
			status = send(ex, 500, "text/plain", e.toString());
		}
		System.out.println("stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
		ex.close();
	}

	private int route(HttpExchange ex, String method, String path) throws Exception {
		String base = "https://" + ex.getRequestHeaders().getFirst("Host");
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		if (path.equals(AUTH + "/belvadex/logout")) {
			return redirect(ex, base + AUTH + "/belvadex/loggedOut.xhtml");
		} else if (path.equals(AUTH + "/belvadex/loggedOut.xhtml")) {
			return page(ex, 200, "<p>You have logged out.</p>");
		} else if (path.equals(AUTH + "/oauth/authz/ended")) {
			return page(ex, 200, "<p>Done.</p>");
		} else if (path.equals(AUTH + "/oauth/belvadex") && method.equals("GET")) {
			return authorize(ex, base, query);
		} else if (path.equals(AUTH + "/belvadex/flowSelector.xhtml")) {
			return login(ex, method.equals("POST") ? form(body(ex)) : query);
		} else if (path.equals(AUTH + "/oauth/belvadex/token") && method.equals("POST")) {
			return token(ex, form(body(ex)));
		}
		Matcher task = Pattern.compile(RES + "/esignsp/v2/signer_processes/([^/]+)/task").matcher(path);
		if (task.matches()) {
			return signerPage(ex, task.group(1), method.equals("POST") ? form(body(ex)).get("action") : null);
		}
		if (!path.startsWith(RES + "/")) {
			return send(ex, 404, "text/plain", "Not found");
		}
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		// Tokens are looked up here with no check of expiry or scope, so in this stub a token
		// stays valid after the 3600 seconds its expires_in reports, while an OAuth2 server
		// rejects an expired token.
		Login session = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (session == null) {
			return error(ex, 401, "invalid_token");
		}
		String resource = path.substring(RES.length());
		String[] parts = resource.split("/");
		if (resource.equals("/openid/v1/users/me")) {
			JSONObject oauth2 = new JSONObject().put("scopes", new JSONArray().put(SIGN_SCOPE));
			JSONObject links = new JSONObject().put("Signatures.create.server.raw",
					new JSONObject().put("auth", new JSONObject().put("oauth2", oauth2)));
			JSONObject identity = new JSONObject().put("id", identityId).put("links", links);
			return json(ex, 200, new JSONObject().put("sub", session.user).put("acr", session.acr)
					.put("sign_identities", new JSONArray().put(identity)));
		} else if (resource.startsWith("/esigp/v1/sign_identities/") && parts.length == 5) {
			if (!parts[4].equals(identityId)) {
				return error(ex, 404, "unknown_identity");
			}
			JSONObject details = new JSONObject().put("certificate",
					Base64.getEncoder().encodeToString(certificate.getEncoded()));
			return json(ex, 200, new JSONObject().put("identity",
					new JSONObject().put("description", DESCRIPTION).put("details", details)));
		} else if (resource.equals("/esignsp/v2/documents") && method.equals("POST")) {
			return upload(ex);
		} else if (resource.equals("/esignsp/v2/signer_processes") && method.equals("POST")) {
			return startProcess(ex, base, new JSONObject(new String(body(ex), StandardCharsets.UTF_8)));
		} else if (resource.matches("/esignsp/v2/documents/[^/]+/content") && method.equals("GET")) {
			Document document = documents.get(parts[4]);
			return document == null ? error(ex, 404, "unknown_document") : send(ex, 200, document.type, document.content);
		} else if (resource.matches("/esignsp/v2/(documents|signer_processes)/[^/]+") && method.equals("DELETE")) {
			Object removed = (parts[3].equals("documents") ? documents : processes).remove(parts[4]);
			return removed == null ? error(ex, 404, "not_found") : send(ex, 204, null, (byte[]) null);
		}
		return error(ex, 404, "not_found");
	}

	/** Keeps the authorization request and sends the browser to the login page. */
	private int authorize(HttpExchange ex, String base, Map<String, String> query) throws IOException {
		Login request = new Login();
		request.state = query.get("state");
		request.redirectUri = query.get("redirect_uri");
		request.clientId = query.get("client_id");
		request.scope = query.get("scope");
		request.acrValues = Arrays.asList(query.getOrDefault("acr_values", "").split("\\|"));
		if (request.state == null || request.redirectUri == null || request.clientId == null
				|| !"code".equals(query.get("response_type"))) {
			return error(ex, 400, "invalid_request");
		}
		String id = random();
		requests.put(id, request);
		return redirect(ex, base + AUTH + "/belvadex/flowSelector.xhtml?request=" + id);
	}

	/** Shows the login page, or ends the login with a code or with access_denied. */
	private int login(HttpExchange ex, Map<String, String> form) throws IOException {
		String id = form.getOrDefault("request", "");
		Login request = requests.get(id);
		if (request == null) {
			return page(ex, 400, "<p>Unknown login request.</p>");
		}
		String action = form.get("action");
		String user = form.getOrDefault("username", "").trim();
		if ("cancel".equals(action)) {
			requests.remove(id);
			return redirect(ex, withQuery(request.redirectUri, "error=access_denied&state=" + encode(request.state)));
		} else if ("login".equals(action) && !user.isEmpty() && request.acrValues.contains(form.get("acr"))) {
			requests.remove(id);
			request.user = user;
			request.acr = form.get("acr");
			String code = random();
			codes.put(code, request);
			return redirect(ex, withQuery(request.redirectUri, "code=" + code + "&state=" + encode(request.state)));
		}
		StringBuilder options = new StringBuilder();
		for (String acr : request.acrValues) {
			options.append("<option value=\"").append(escape(acr)).append("\">").append(escape(acr)).append("</option>");
		}
		return page(ex, 200, "<h1>Log in</h1>" + (action == null ? "" : "<p id=\"message\">Enter a user name.</p>")
				+ "<form method=\"post\" action=\"flowSelector.xhtml\"><input type=\"hidden\" name=\"request\" value=\""
				+ id + "\"><p><label>User name <input id=\"username\" name=\"username\"></label></p>"
				+ "<p><label>Method <select id=\"acr\" name=\"acr\">" + options + "</select></label></p>"
				+ "<button id=\"login\" name=\"action\" value=\"login\">Log in</button> "
				+ "<button id=\"cancel\" name=\"action\" value=\"cancel\">Cancel</button></form>");
	}

	/** Exchanges a single-use code for a new access token. */
	private int token(HttpExchange ex, Map<String, String> form) throws IOException {
		Login login = codes.remove(form.getOrDefault("code", ""));
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		String client = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String credentials = new String(Base64.getUrlDecoder().decode(authorization.substring(6)),
					StandardCharsets.UTF_8);
			client = credentials.substring(0, Math.max(credentials.indexOf(':'), 0));
		}
		if (login == null || !"authorization_code".equals(form.get("grant_type"))
				|| !login.redirectUri.equals(form.get("redirect_uri")) || !login.clientId.equals(client)) {
			return error(ex, 400, "invalid_grant");
		}
		String accessToken = random();
		tokens.put(accessToken, login);
		return json(ex, 200, new JSONObject().put("scope", login.scope).put("access_token", accessToken)
				.put("token_type", "Bearer").put("expires_in", 3600));
	}

	/** Keeps a document from its multipart signers and document parts. */
	private int upload(HttpExchange ex) throws IOException {
		Map<String, Document> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body(ex));
		Document signers = parts.get("signers");
		Document document = parts.get("document");
		try {
			new JSONArray(signers == null ? "" : new String(signers.content, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			document = null;
		}
		if (document == null) {
			return error(ex, 400, "invalid_document");
		}
		String id = random();
		documents.put(id, document);
		return json(ex, 201, new JSONObject().put("id", id));
	}

	/** Starts a signer process over documents already uploaded. */
	private int startProcess(HttpExchange ex, String base, JSONObject request) throws IOException {
		SignerProcess process = new SignerProcess();
		process.finishUrl = request.optString("finish_callback_url", null);
		JSONArray requested = request.optJSONArray("documents");
		JSONArray urls = new JSONArray();
		for (int i = 0; requested != null && i < requested.length(); i++) {
			String documentId = requested.getJSONObject(i).optString("id");
			if (!documents.containsKey(documentId)) {
				return error(ex, 400, "unknown_document");
			}
			process.documentIds.add(documentId);
			urls.put(new JSONObject().put("url", base + RES + "/esignsp/v2/documents/" + documentId));
		}
		if (process.documentIds.isEmpty() || process.finishUrl == null) {
			return error(ex, 400, "invalid_signer_process");
		}
		String id = random();
		processes.put(id, process);
		String self = base + RES + "/esignsp/v2/signer_processes/" + id;
		JSONObject tasks = new JSONObject().put("pending", new JSONArray().put(new JSONObject().put("url", self + "/task")));
		return json(ex, 201, new JSONObject().put("id", id).put("self", self).put("tasks", tasks).put("documents", urls));
	}

	/** The signer page: lists the documents; Sign signs them all, Cancel ends the process unsigned. */
	private int signerPage(HttpExchange ex, String id, String action) throws Exception {
		SignerProcess process = processes.get(id);
		if (process == null) {
			return page(ex, 404, "<p>Unknown signer process.</p>");
		}
		if ("sign".equals(action)) {
			for (String documentId : process.documentIds) {
				Document document = documents.get(documentId);
				Signature signature = Signature.getInstance("SHA256withRSA");
				signature.initSign(privateKey);
				signature.update(document.content);
				// The signed content in this stub is the original bytes followed by a Base64
				// SHA256withRSA signature over them, not a document in a standard signature format
				// as a signing service returns.
				byte[] encoded = Base64.getEncoder().encode(signature.sign());
				byte[] signed = Arrays.copyOf(document.content, document.content.length + encoded.length);
				System.arraycopy(encoded, 0, signed, document.content.length, encoded.length);
				document.content = signed;
			}
			return redirect(ex, withQuery(process.finishUrl, "status=finished"));
		} else if ("cancel".equals(action)) {
			return redirect(ex, withQuery(process.finishUrl, "status=canceled"));
		}
		StringBuilder list = new StringBuilder();
		for (String documentId : process.documentIds) {
			list.append("<li>").append(escape(documents.get(documentId).name)).append("</li>");
		}
		return page(ex, 200, "<h1>Sign documents</h1><ul>" + list + "</ul><form method=\"post\">"
				+ "<button id=\"sign\" name=\"action\" value=\"sign\">Sign</button> "
				+ "<button id=\"cancel\" name=\"action\" value=\"cancel\">Cancel</button></form>");
	}

	/** Reads the parts of a multipart/form-data body by name. */
	private static Map<String, Document> multipart(String contentType, byte[] body) {
		Map<String, Document> parts = new HashMap<>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
		if (!boundary.find()) {
			return parts;
		}
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int start = indexOf(data, delimiter, 0);
		while (start >= 0 && start + delimiter.length + 2 <= data.length && data[start + delimiter.length] != '-') {
			int headersStart = start + delimiter.length + 2;
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd);
			if (next < 0) {
				break;
			}
			String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
			if (name.find()) {
				parts.put(name.group(1), new Document(fileName.find() ? fileName.group(1) : null,
						type.find() ? type.group(1).trim() : "application/octet-stream",
						Arrays.copyOfRange(data, headersEnd + 4, next)));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, String> form(byte[] body) {
		return form(new String(body, StandardCharsets.UTF_8));
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static String withQuery(String url, String query) {
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String random() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static int redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		return send(ex, 302, null, (byte[]) null);
	}

	private static int page(HttpExchange ex, int status, String html) throws IOException {
		return send(ex, status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
				+ "<title>Stand-in server</title></head><body>" + html + "</body></html>");
	}

	private static int error(HttpExchange ex, int status, String error) throws IOException {
		return json(ex, status, new JSONObject().put("error", error));
	}

	private static int json(HttpExchange ex, int status, JSONObject body) throws IOException {
		return send(ex, status, "application/json", body.toString());
	}

	private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
		return send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		return status;
	}
}
