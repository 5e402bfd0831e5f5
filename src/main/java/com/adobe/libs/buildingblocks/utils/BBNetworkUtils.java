/*
 * Checks network availability and builds Apache HttpClient instances. getThreadSafeHttpClient
 * copies the connect and socket timeouts from legacy HttpParams. It then registers a plain socket
 * factory for http and the nested TlsSocketFactory for https in a pooling connection manager, and
 * builds the client on that manager. For https, connectSocket opens a plain TCP connection and
 * hands it to createLayeredSocket. There the TLS handshake and the host-name check happen before
 * the socket is returned.
 */
package com.adobe.libs.buildingblocks.utils;

import android.content.Context;

import com.adobe.libs.esignservices.utils.ESServicesUtils;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class BBNetworkUtils
{
    private BBNetworkUtils()
    {
    }

    public static boolean isNetworkAvailable(Context context)
    {
        return ESServicesUtils.isNetworkAvailable(context);
    }

    /**
     * A client over a pooling connection manager, so that it may be shared between threads; the
     * connection and socket timeouts come from the given parameters.
     */
    public static HttpClient getThreadSafeHttpClient(HttpParams params)
    {
        // A timeout that is absent from params reads as 0, which RequestConfig treats as no limit.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                .build();
        // The platform's own legacy org.apache.http classes hide parts of httpclient 4.5, so its
        // default TLS factory cannot load; https uses the platform's TLS sockets instead.
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build());
        // The request config becomes the default for every request this client sends.
        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    /**
     * https over the platform's default TLS socket factory, checking the host name the way
     * HttpsURLConnection does.
     */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory
    {
        /**
         * The platform default factory is looked up once per TlsSocketFactory, and each call to
         * getThreadSafeHttpClient makes a new TlsSocketFactory.
         */
        private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        @Override
        public Socket createSocket(HttpContext context) throws IOException
        {
            // Returns an unconnected socket; connectSocket connects it and only then adds TLS.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException
        {
            // The connection manager may pass a socket from createSocket or null; null gets a
            // fresh socket.
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null)
            {
                // Binding to a local address must happen before connect.
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            // The host name, not the resolved address, goes to the TLS layer, so the certificate
            // is checked against the name the caller asked for.
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
        {
            // autoClose is true, so closing the TLS socket also closes the plain socket beneath
            // it.
            SSLSocket tls = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            // The handshake runs here, so a TLS failure comes out of this call as an IOException,
            // and the session checked below has completed.
            tls.startHandshake();
            // SSLSocketFactory checks the certificate chain but not the host name, so the name is
            // compared against the session with the default HttpsURLConnection verifier.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, tls.getSession()))
            {
                // The socket is closed before throwing, so a mismatch leaves no open connection;
                // SSLException is an IOException, which the caller sees as a failed connect.
                tls.close();
                throw new SSLException("host name " + target + " does not match the server's certificate");
            }
            return tls;
        }
    }
}
