package com.belvadex.giltza.desktop.manager;

import com.belvadex.giltza.desktop.GiltzaData;
import com.belvadex.giltza.desktop.constant.Constantes;
import com.belvadex.giltza.desktop.exception.GiltzaDesktopException;
import com.belvadex.giltza.desktop.model.AccessToken;

import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Class in charge of the Http connections.
 */
public class HttpConnectionManager {

    private static final Logger LOGGER = LogManager.getLogger(HttpConnectionManager.class);

    /**
     * Handed to KeyStoreManager on every request. An absolute path is read from disk, anything
     * else is looked up on the classpath.
     */
    protected String keyStorePath;

    /**
     * Constructor with a keystore path to set the global keystore.
     * @param keyStorePath  Path to the keystore
     */
    public HttpConnectionManager(String keyStorePath){
        this.keyStorePath = keyStorePath;
    }

    /**
     * Executes a simple HttpGet to the url with the apikey in the Authorization header.
     * @param uri   Url to bind to
     * @param apiKey    apikey encoded with Base64.
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doGet(URI uri, String apiKey) throws GiltzaDesktopException {

        // apiKey must already be Base64 encoded; only the "Basic " prefix is added here. Every
        // failure, including one raised inside httpExec, is rethrown with just its message.
        try{
            LOGGER.info("HttpConnectionManager.doGet(URI uri, String apiKey) - Init");
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BASIC + apiKey );
            // httpExec returns null when no SSL context could be built, so this method can return
            // null instead of throwing.
            return httpExec(httpGet);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doGet(URI uri, String apiKey) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doGet(URI uri, String apiKey) - End");
        }
    }

    /**
     * Executes a simple HttpGet to the url with the Auth Token in the Authorization header.
     * @param uri   Url to bind to
     * @param accesToken    access token returned by Authentication services
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doGet(URI uri, AccessToken accesToken) throws GiltzaDesktopException {

        // A null accesToken makes getTokenGiltza throw, and that surfaces as a
        // GiltzaDesktopException.
        try{
            LOGGER.info("HttpConnectionManager.doGet(URI uri, AccessToken accesToken) - Init");
            HttpGet httpGet = new HttpGet(uri);
            httpGet.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BEARER + accesToken.getTokenGiltza());
            return httpExec(httpGet);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doGet(URI uri, AccessToken accesToken) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doGet(URI uri, AccessToken accesToken) - End");
        }

    }

    /**
     * Executes a get request to close a session on Giltza services
     * @param uri Url with all parameters
     * @return Client response
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse closeSessionGiltza(URI uri) throws GiltzaDesktopException{

        // No Authorization header is sent, so the session is identified only by the query
        // parameters already in uri.
        try{
            LOGGER.info("HttpConnectionManager.closeSessionGiltza() - Init");
            HttpGet httpGet = new HttpGet(uri);
            return httpExec(httpGet);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.closeSessionGiltza() - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.closeSessionGiltza() - End");
        }

    }

    /**
     * Executes a simple HttpPost to the url with the
     * apikey in the Authorization header and the HttpEntity in the body.
     * @param uri   Url to bind to
     * @param apiKey    apikey encoded with Base64.
     * @param entity    Data to send in the body
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doPost(URI uri, String apiKey, HttpEntity entity) throws GiltzaDesktopException{

        try{

            LOGGER.info("HttpConnectionManager.doPost(URI uri, String apiKey, HttpEntity entity) - Init");

            HttpPost httpPost = new HttpPost(uri);
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BASIC + apiKey );
            // No Content-Type header is set here, so HttpClient takes it from the entity, e.g.
            // form-urlencoded for the UrlEncodedFormEntity sent by getAccesToken.
            httpPost.setEntity(entity);
            return httpExec(httpPost);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doPost(URI uri, String apiKey, HttpEntity entity) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doPost(URI uri, String apiKey, HttpEntity entity) - End");
        }

    }

    /**
     * Executes a simple HttpPost to the url with the
     * Auth Token in the Authorization header and the HttpEntity in the body.
     * @param uri   Url to bind to
     * @param accesToken    access token returned by Authentication services
     * @param entity    Data to send in the body
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doPost(URI uri, AccessToken accesToken, HttpEntity entity) throws GiltzaDesktopException{

        try{

            LOGGER.info("HttpConnectionManager.doPost(URI uri, AccessToken accesToken, HttpEntity entity) - Init");

            HttpPost httpPost = new HttpPost(uri);
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BEARER + accesToken.getTokenGiltza());
            // The explicit header wins over the entity's own content type, so entity must hold
            // JSON whatever type it was built with.
            httpPost.setHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.getMimeType());
            httpPost.setEntity(entity);
            return httpExec(httpPost);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doPost(URI uri, AccessToken accesToken, HttpEntity entity) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doPost(URI uri, AccessToken accesToken, HttpEntity entity) - End");
        }

    }

    /**
     * Executes a simple HttpPost to the url with the
     * Auth Token in the Authorization header and the HttpEntity in the body.
     * @param uri   Url to bind to
     * @param accesToken    access token returned by Authentication services
     * @param multipartEntityBuilder    Data to send in the body
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doPost(URI uri, AccessToken accesToken, MultipartEntityBuilder multipartEntityBuilder) throws GiltzaDesktopException{
        try{
            LOGGER.info("HttpConnectionManager.doPost(URI uri, AccessToken accesToken, MultipartEntityBuilder multipartEntityBuilder) - Init");
            HttpPost httpPost = new HttpPost(uri);
            httpPost.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BEARER + accesToken.getTokenGiltza());
            // The builder is built here, so parts added to it afterwards are not sent. No
            // Content-Type header is set because the multipart entity supplies its own, including
            // the boundary.
            httpPost.setEntity(multipartEntityBuilder.build());
            return httpExec(httpPost);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doPost(URI uri, AccessToken accesToken, MultipartEntityBuilder multipartEntityBuilder) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doPost(URI uri, AccessToken accesToken, MultipartEntityBuilder multipartEntityBuilder) - End");
        }

    }


    /**
     * Executes a simple HttpDelete to the url with the apikey in the Authorization header.
     * @param uri   Url to bind to
     * @param apiKey    apikey encoded with Base64.
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doDelete(URI uri, String apiKey) throws GiltzaDesktopException{

        try{

            LOGGER.info("HttpConnectionManager.doDelete(URI uri, String apiKey) - Init");
            // Same contract as doGet with apiKey: the key must already be encoded, and a null
            // return from httpExec is passed through.
            HttpDelete httpDelete = new HttpDelete(uri);
            httpDelete.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BASIC + apiKey );
            return httpExec(httpDelete);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doDelete(URI uri, String apiKey) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doDelete(URI uri, String apiKey) - End");
        }

    }

    /**
     * Executes a simple HttpDelete to the url with the
     * Auth Token in the Authorization header.
     * @param uri   Url to bind to
     * @param accesToken    access token returned by Authentication services
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     */
    public CloseableHttpResponse doDelete(URI uri, AccessToken accesToken) throws GiltzaDesktopException{

        try{

            LOGGER.info("HttpConnectionManager.doDelete(URI uri, AccessToken accesToken) - Init");
            HttpDelete httpDelete = new HttpDelete(uri);
            httpDelete.setHeader(HttpHeaders.AUTHORIZATION, Constantes.BEARER + accesToken.getTokenGiltza() );
            return httpExec(httpDelete);

        }catch(Exception e){
            LOGGER.error("HttpConnectionManager.doDelete(URI uri, AccessToken accesToken) - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.doDelete(URI uri, AccessToken accesToken) - End");
        }

    }

    /**
     * Generic method to execute the given request
     * with a SSlContext.
     * @param httpRequest   Preset HttpRequest to manage
     * @return  A client response object
     * @throws GiltzaDesktopException   Generi exception from the library.
     * @see HttpPost
     * @see HttpDelete
     */
    protected CloseableHttpResponse httpExec(HttpRequestBase httpRequest) throws GiltzaDesktopException {

        // Runs the steps in a fixed order: proxy config, then a fresh SSL context, then a new
        // client for this single request. Its connection is not kept for reuse, so closing the
        // response closes it and the client holds nothing open afterwards.
        try {
            LOGGER.info("HttpConnectionManager.httpExec() - Init");

            //Setting proxy to connection
            if(null != GiltzaData.getInstance().getGiltzaProxy()){
                // The proxy is read from the GiltzaData singleton on every call, so a change there
                // applies from the next request onward.
                String proxyIp = GiltzaData.getInstance().getGiltzaProxy().getProxyIp();
                String proxyPort = GiltzaData.getInstance().getGiltzaProxy().getProxyPort();
                String proxyScheme = GiltzaData.getInstance().getGiltzaProxy().getProxyScheme();
                // proxyPort is text. A null or non-numeric port throws NumberFormatException,
                // which is rethrown as GiltzaDesktopException. A null scheme falls back to "http"
                // in HttpHost.
                HttpHost proxy = new HttpHost(proxyIp, Integer.parseInt(proxyPort), proxyScheme);
                // This replaces any RequestConfig already on the request, and every setting other
                // than the proxy keeps its default.
                RequestConfig proxyConfig = RequestConfig.custom().setProxy(proxy).build();
                httpRequest.setConfig(proxyConfig);
            }

            //Creating manager object and loading SSL context
            KeyStoreManager keyStoreManager = new KeyStoreManager();
            // The keystore is reloaded for each request. prepareSsl also replaces the JVM-wide
            // HttpsURLConnection default socket factory as a side effect.
            SSLContext sslContext = keyStoreManager.prepareSsl(keyStorePath);


            //invalid keystore or trustkeystore
            if(null == sslContext) return null;

            //Creating client
            CloseableHttpClient httpclient = HttpClients.custom().setSSLContext(sslContext)
                    .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();

            // The response is returned open, and the caller owns reading its entity and closing
            // it.
            return httpclient.execute(httpRequest);

        } catch(Exception e) {
            LOGGER.error("HttpConnectionManager.httpExec() - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("HttpConnectionManager.httpExec() - End");
        }
    }

}
