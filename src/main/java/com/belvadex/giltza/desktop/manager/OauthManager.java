package com.belvadex.giltza.desktop.manager;

import com.belvadex.giltza.desktop.GiltzaData;
import com.belvadex.giltza.desktop.constant.Constantes;
import com.belvadex.giltza.desktop.exception.GiltzaDesktopException;
import com.belvadex.giltza.desktop.model.AccessToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class in charge of the OAuth2 authorization and authentication.
 */
public class OauthManager {

    private static final Logger LOGGER = LogManager.getLogger(OauthManager.class);

    /**
     * Prepares the http request URI to start the process.
     * @param trustedxBaseUrl   Base url to open sesion on
     * @param redirectUri   URL to go back after session starts
     * @param clientId  apikey issued by the IDP
     * @param scopes    List of scopes to be used separated by blanks
     * @param acrValues Type of login expected
     * @return  Returns a url ready to open a session
     * @throws GiltzaDesktopException   Generic exception of the library
     */
    public URI getStartUri(String trustedxBaseUrl, String redirectUri, String clientId, String scopes, String acrValues) throws GiltzaDesktopException{
        try{
            LOGGER.info("OauthManager.getStartUri() - Init");

            // 16 random bytes become 24 Base64 characters ending in "==", possibly containing '+'
            // or '/'. URIBuilder percent-encodes those characters in the query.
            String state = generateRandom();

            // Each call overwrites the stored state, so only the state of the most recent start
            // URI is kept.
            GiltzaData.getInstance().setState(state);

            URIBuilder uriBuilder =  new URIBuilder(trustedxBaseUrl);

            // setParameter replaces any same-named parameter already present in trustedxBaseUrl's
            // query.
            uriBuilder.setParameter(Constantes.STATE, state);
            uriBuilder.setParameter(Constantes.REDIRECT_URI, redirectUri);
            uriBuilder.setParameter(Constantes.CLIENT_ID, clientId);
            uriBuilder.setParameter(Constantes.RESPONSE_TYPE, Constantes.CODE);
            uriBuilder.setParameter(Constantes.SCOPE, scopes);
            uriBuilder.setParameter(Constantes.ACR_VALUES, acrValues);

            return uriBuilder.build();

        } catch (URISyntaxException use){
            LOGGER.error("OauthManager.getStartUri() - URISyntaxException");
            LOGGER.error(use);
            throw new GiltzaDesktopException(use.getMessage());
        }
        finally {
            LOGGER.info("OauthManager.getStartUri() - End");
        }
    }

    /**
     * Prepares the http request URI to close the session.
     * @param trustedxBaseUrl   Base url to open sesion on
     * @param redirectUri   URL to go back after session closes
     * @return  Returns a url ready to close a session
     * @throws GiltzaDesktopException   Generic exception of the library
     */
    public URI getLogoutUri(String trustedxBaseUrl, String redirectUri) throws GiltzaDesktopException{

        try{
            LOGGER.info("OauthManager.getLogoutUri() - Init");

            URIBuilder uriBuilder =  new URIBuilder(trustedxBaseUrl);
            uriBuilder.setParameter(Constantes.REDIRECT_URI, redirectUri);

            return uriBuilder.build();

        } catch (URISyntaxException use){
            LOGGER.error("OauthManager.getLogoutUri() - URISyntaxException");
            LOGGER.error(use);
            throw new GiltzaDesktopException(use.getMessage());
        }
        finally {
            LOGGER.info("OauthManager.getLogoutUri() - End");
        }
    }

    /**
     * Generates the apikey to be used in the private Authorization header.
     * The apikey will have the clientId and the clientSecret.
     * @param clientId  apikey issued by the IDP
     * @param clientSecret  secret password set by the client
     * @return  Returns the encoded with apikey.
     */
    public String generateApiKey(String clientId, String clientSecret){

        try{
            LOGGER.info("OauthManager.generateApiKey() - Init");

            // The colon always separates the two parts, so it is present even when the secret is
            // empty.
            String apiKey = clientId + ":" + clientSecret;
            // This uses URL-safe Base64 with no padding, '-' for '+' and '_' for '/'. For example,
            // "ab" and "c" give "ab:c", which encodes to "YWI6Yw" rather than "YWI6Yw==".
            return Base64.encodeBase64URLSafeString(apiKey.getBytes(Consts.UTF_8));
        }
        finally {
            LOGGER.info("OauthManager.generateApiKey() - End");
        }
    }

    /**
     * Calls authentication services to create and AccessToken from the code retrieved on the login session.
     * @param code   It is provided by the Authentication services.
     * @return  AccessToken object with the information retrieved from the services
     * @throws GiltzaDesktopException   Generic exception of the library
     */
    public AccessToken getAccesToken(String code) throws GiltzaDesktopException{
        CloseableHttpResponse httpResponse = null;
        try{

            LOGGER.info("OauthManager.getAccesToken() - Init");

            String apiKey = generateApiKey(GiltzaData.getInstance().getClientId(), "");

            ArrayList<NameValuePair> postParameters = setUrlParams(GiltzaData.getInstance().getRedirectUri(), code);

            HttpConnectionManager httpConnectionManager =  new HttpConnectionManager(GiltzaData.getInstance().getKeyStorePath());

            // The endpoint is the base URL with "/token" appended, and a base ending in '/'
            // produces "//token". A null response from doPost fails on getEntity and is rethrown
            // as GiltzaDesktopException.
            httpResponse = httpConnectionManager.doPost(new URI(String.format("%s/token", GiltzaData.getInstance().getTrustedxBaseUrl())), apiKey, new UrlEncodedFormEntity(postParameters));

            // The reader is opened before the status check so the error body can be logged and
            // reported.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), Consts.UTF_8));


            // Only 200 counts as success. The first line of the body is read once, so the debug log
            // and the exception message show the same line.
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                String content = bufferedReader.readLine();
                LOGGER.debug("Unable to get OAuth access token: content: " + content);
                throw new GiltzaDesktopException("Unable to get OAuth access token: received status code " + httpResponse.getStatusLine().getStatusCode()
                        + " with response content " + content);
            }
            // The token JSON must sit on the first line. A missing scope, access_token or
            // token_type, or a non-integer expires_in, throws JSONException, which is rethrown
            // wrapped.
            JSONObject tokenJson = new JSONObject(new JSONTokener(bufferedReader.readLine()));
            return new AccessToken(
                    tokenJson.getString(Constantes.SCOPE),
                    tokenJson.getString(Constantes.ACCESS_TOKEN),
                    tokenJson.getString(Constantes.TOKEN_TYPE),
                    tokenJson.getInt(Constantes.EXPIRED_IN)
            );

        } catch(GiltzaDesktopException gde){
            LOGGER.error("OauthManager.getAccesToken() - GiltzaDesktopException");
            LOGGER.error(gde);
            throw gde;
        }
        catch (Exception e){
            LOGGER.error("OauthManager.getAccesToken() - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            HttpClientUtils.closeQuietly(httpResponse);
            LOGGER.info("OauthManager.getAccesToken() - End");
        }
    }

    /**
     * Retrieves authenticated user information in JSON format
     * @param accessToken Authorization token with the currently authenticated user information
     * @return A JSON string with the user information
     * @throws GiltzaDesktopException   Generic exception of the library
     */
    public String getUserInfo(AccessToken accessToken) throws GiltzaDesktopException{

        CloseableHttpResponse closeableHttpResponse = null;
        try{

            LOGGER.info("OauthManager.getUserInfo() - Init");

            HttpConnectionManager httpConnectionManager =  new HttpConnectionManager(GiltzaData.getInstance().getKeyStorePath());

            // The user info endpoint hangs off the resources base URL, not the trustedx base URL
            // used for tokens.
            closeableHttpResponse = httpConnectionManager.doGet(new URI(String.format("%s/openid/v1/users/me", GiltzaData.getInstance().getResourcesBaseUrl())), accessToken);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(closeableHttpResponse.getEntity().getContent(), Consts.UTF_8));

            if (closeableHttpResponse.getStatusLine().getStatusCode() != 200) {
                String content = bufferedReader.readLine();
                LOGGER.debug("Unable to get user information: content: " + content);
                throw new GiltzaDesktopException("Unable to get user information: received status code " + closeableHttpResponse.getStatusLine().getStatusCode()
                        + " with response content " + content);
            }

            // Only the first line of the body is returned, which means single-line JSON is
            // expected. An empty body returns null.
            return bufferedReader.readLine();

        } catch(GiltzaDesktopException gde){
            LOGGER.error("OauthManager.getUserInfo() - GiltzaDesktopException");
            LOGGER.error(gde);
            throw gde;
        }
        catch (Exception e){
            LOGGER.error("OauthManager.getUserInfo() - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            HttpClientUtils.closeQuietly(closeableHttpResponse);
            LOGGER.info("OauthManager.getUserInfo() - End");
        }
    }

    /**
     * Generates a random Base64 string.
     * @return Randomly generated string
     */
    private static String generateRandom(){
        try{
            LOGGER.info("OauthManager.generateRandom() - Init");
            SecureRandom random = new SecureRandom();
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            return Base64.encodeBase64String(bytes);
        }
        finally {
            LOGGER.info("OauthManager.generateRandom() - End");
        }
    }

    /**
     * Appends parameters to post request prodicing a list of parameters
     * @param redirectUri   URL to return when session finishes
     * @param code  It is provided by the Authentication services.
     * @return  List of parameters to be append in a POST form
     */
    private static  ArrayList<NameValuePair> setUrlParams(String redirectUri, String code){

        // grant_type is fixed to authorization_code. code must be the value the server delivered
        // to redirectUri, and redirectUri must match the one sent in the start URI.
        try{
            LOGGER.info("OauthManager.setUrlParams() - Init");
            ArrayList<NameValuePair> postParameters =  new ArrayList<>();
            postParameters.add(new BasicNameValuePair(Constantes.REDIRECT_URI, redirectUri));
            postParameters.add(new BasicNameValuePair(Constantes.CODE, code));
            postParameters.add(new BasicNameValuePair(Constantes.GRANT_TYPE, Constantes.AUTHORIZATION_CODE));

            return postParameters;
        }
        finally {
            LOGGER.info("OauthManager.setUrlParams() - End");
        }
    }
}
