// Stand-in for the HTTP client's JSON poster, on HttpURLConnection.
package it.arubapec.urlutils.rest;

import it.arubapec.urlutils.URLCredentials;
import it.arubapec.urlutils.UrlClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

public class RestClient {

	final KeyStore truststore;
	final boolean ignorecert;
	final Logger logger;
	SSLContext ssl = null;

	public RestClient(UrlClient client, KeyStore truststore, boolean ignorecert, Logger logger) {
		this.truststore = truststore;
		this.ignorecert = ignorecert;
		this.logger = logger;
	}

	/**
	 * POSTs json to url and returns the reply body, or null when it is empty.
	 * A status other than 2xx throws an IOException.
	 */
	public byte[] sendJsonByte(String url, byte[] json, URLCredentials cred) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con instanceof HttpsURLConnection && (truststore != null || ignorecert)) {
			HttpsURLConnection https = (HttpsURLConnection) con;
			https.setSSLSocketFactory(sslContext().getSocketFactory());
			if (ignorecert)
				https.setHostnameVerifier((host, session) -> true);
		}
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		if (cred != null) {
			String userpass = cred.user + ":" + cred.password;
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userpass.getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(json);
		}
		int status = con.getResponseCode();
		logger.debug("POST {}: HTTP {}", url, status);
		if (status < 200 || status > 299)
			throw new IOException("HTTP " + status + " " + con.getResponseMessage() + " from " + url);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = con.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
		}
		return body.size() == 0 ? null : body.toByteArray();
	}

	synchronized SSLContext sslContext() throws IOException {
		if (ssl != null)
			return ssl;
		try {
			TrustManager[] managers;
			if (ignorecert) {
				managers = new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };
			} else {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(truststore);
				managers = tmf.getTrustManagers();
			}
			ssl = SSLContext.getInstance("TLS");
			ssl.init(null, managers, null);
			return ssl;
		} catch (GeneralSecurityException ex) {
			throw new IOException("Cannot set up TLS", ex);
		}
	}
}
