package com.belvadex.giltza.desktop.manager;

import com.belvadex.giltza.desktop.exception.GiltzaDesktopException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Manages TrustStore and KeyStore for SSL connections over https
 */
public class KeyStoreManager {

    private static final Logger LOGGER = LogManager.getLogger(KeyStoreManager.class);

    /**
     * Shared by all instances and threads. prepareSsl relies on it still holding the keystore that
     * its own preceding loadTruststore call loaded.
     */
    private static KeyStore keyStore;

    /**
     * Loads keystore file without a password
     * @param keyStorePath    Path to keystore
     * @throws GiltzaDesktopException Generic Exception
     */
    private static void loadTruststore(String keyStorePath) throws GiltzaDesktopException {

        LOGGER.info("KeyStoreManager.loadTruststore() - Init");

        InputStream inputStream = null;
        try {
            inputStream = normalizePath(keyStorePath);
            // The default type depends on the JVM, so the file must be in that format.
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null password skips the integrity check. If the classpath lookup found nothing,
            // the stream is null and load creates an empty keystore, which trusts no server.
            keyStore.load(inputStream, null);

        } catch(Exception e) {
            LOGGER.error("KeyStoreManager.loadTruststore() - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            // Runs even after a failure. An IOException from close replaces any exception thrown
            // in the try block.
            closeResources(inputStream);
            LOGGER.info("KeyStoreManager.loadTruststore() - End");
        }
    }

    /**
     * Closes input stream
     * @param inputStream   Input stream to check if it is loaded and close.
     * @throws GiltzaDesktopException Generic Exception
     */
    private static void closeResources(InputStream inputStream) throws GiltzaDesktopException{
        try {
            LOGGER.info("KeyStoreManager.closeResources() - Init");

            if(null != inputStream){
                inputStream.close();
            }
        }
        catch (IOException ioe){
            LOGGER.error("KeyStoreManager.closeResources() - IOException");
            LOGGER.error(ioe);
            throw new GiltzaDesktopException(ioe.getMessage());
        }
        finally {
            LOGGER.info("KeyStoreManager.closeResources() - End");
        }
    }

    /**
     * Prepare input stream
     *
     * @param keyStorePath    Path to keystore
     * @return InputStream of found file or null if not found
     * @throws GiltzaDesktopException Generic Exception
     */
    private static InputStream normalizePath(String keyStorePath) throws GiltzaDesktopException {
        try{
            LOGGER.info("KeyStoreManager.normalizePath() - Init");
            File file = new File(keyStorePath);
            // A missing absolute file raises FileNotFoundException, wrapped as
            // GiltzaDesktopException. A relative path is resolved from the classpath root and
            // yields null when absent.
            if (file.isAbsolute()) {
                return new FileInputStream(file);
            }

            return KeyStoreManager.class.getClassLoader().getResourceAsStream(keyStorePath);
        }
        catch (Exception e){
            LOGGER.error("KeyStoreManager.normalizePath() - Exception");
            LOGGER.error(e);
            throw new GiltzaDesktopException(e.getMessage());
        }
        finally {
            LOGGER.info("KeyStoreManager.normalizePath() - End");
        }
    }

    /**
     * Loads keystore to create
     * the sslContext.
     *
     * @param keyStorePath    Path to keystore
     * @return  SSL Context with loaded keystore, or null on error
     */
    public SSLContext prepareSsl(String keyStorePath){

        try {

            LOGGER.info("KeyStoreManager.prepareSsl() - Init");

            //Load trustorekeystore
            loadTruststore(keyStorePath);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The keystore is used for trust only. No key managers are given to init, so no client
            // certificate is presented.
            tmf.init(keyStore);

            //Connection always through TLS 1.2 protocol
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // The embedded browser loads pages through java.net.http, which takes the default
            // context, so the same truststore reaches it too.
            SSLContext.setDefault(sc);


            return sc;

        }
        catch (Exception e){
            LOGGER.error("KeyStoreManager.prepareSsl() - Exception");
            LOGGER.error(e);
            // Any failure yields null rather than an exception, and httpExec turns that into a
            // null response.
            return null;
        }
        finally {
            LOGGER.info("KeyStoreManager.prepareSsl() - End");
        }
    }
}
