/*
 * Holds the shared string keys and values used across the program: OAuth2 request and response
 * parameter names, HTTP header names and auth-scheme prefixes, eSignSP JSON field names and
 * signing status values, so callers compare and build requests against one spelling.
 */
package com.belvadex.giltza.desktop.constant;

public class Constantes {

	public static final String ID = "id";
	public static final String ACR = "acr";
	public static final String URL = "url";
	public static final String CODE = "code";
	public static final String SELF = "self";
	/**
	 * AUTH and SIGN are matched case-sensitively, in a switch, against the allowed-actions value;
	 * any other value is rejected as an invalid action.
	 */
	public static final String AUTH = "Auth";
	public static final String SIGN = "Sign";
	public static final String SCOPE = "scope";
	public static final String STATE = "state";
	public static final String VIEWS = "views";
	public static final String TASKS = "tasks";
	/**
	 * BASIC and BEARER end with a space so a credential can be appended directly to form an
	 * Authorization header value.
	 */
	public static final String BASIC = "Basic ";
	public static final String STATUS = "status";
	public static final String LABELS = "labels";
	public static final String BEARER = "Bearer ";
	public static final String PENDING = "pending";
	public static final String SIGNERS = "signers";
	public static final String DOCUMENT = "document";
	/**
	 * FINISHED and CANCELED are compared with the status query parameter on the end-of-flow URL;
	 * any other status is treated as a signing error.
	 */
	public static final String FINISHED = "finished";
	public static final String CANCELED = "canceled";
	public static final String CLIENT_ID = "client_id";
	public static final String DOCUMENTS = "documents";
	public static final String TOKEN_TYPE = "token_type";
	public static final String ACR_VALUES = "acr_values";
	public static final String EXPIRED_IN = "expires_in";
	public static final String GRANT_TYPE = "grant_type";
	public static final String REDIRECT_URI = "redirect_uri";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String AUTHORIZATION = "Authorization";
	public static final String RESPONSE_TYPE = "response_type";
	public static final String ACCESS_DENIED = "access_denied";
	public static final String ERROR_DESCRIPTION = "error_description";
	public static final String AUTHORIZATION_CODE = "authorization_code";
	public static final String GILTZA_BAKQ_SCOPE = "urn:safelayer:eidas:sign:identity:use:server:bakq";
	
	
	// Se deshabilita el constructor
	private Constantes() {
		super();
	}
}
