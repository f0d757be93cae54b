/*
 * Builds an OkHttpClient whose TLS uses one BKS keystore from a raw app resource twice: as the
 * trust store that checks server certificates and as the source of the client's own key material.
 * get() loads the keystore through readKeyStore and derives a trust manager and a key manager from
 * it. It then initialises a TLS context with both and gives that context's socket factory, plus
 * the single X509 trust manager, to the OkHttp builder. The same PASS array unlocks the keystore
 * and its keys. Any load or initialisation failure propagates as a checked exception, and each
 * call builds a new client.
 */
package com.fenvevo.merchant.Network;

import android.content.Context;

import com.fenvevo.merchant.R;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class SSLPinningOkHttpClientFactory {

	public static char[] PASS = "KEYSTORE_PASSWORD".toCharArray();

	public static OkHttpClient get(Context context)
			throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

		// Retrieve an instance of the SSL context
		SSLContext sslContext = SSLContext.getInstance("TLS");

		// Initialize the KeyStore
		KeyStore keyStore = readKeyStore(context);

		// Initialize the TrustManager with this KeyStore
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		// OkHttp's sslSocketFactory overload needs the trust manager passed explicitly, so exactly
		// one is required rather than an arbitrary pick; the cast below throws ClassCastException
		// if it is not X509.
		if (trustManagers.length != 1) {
			throw new IllegalStateException("Unexpected number of default trust managers:" + Arrays.toString(trustManagers));
		}
		X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];

		// Initialize the KeyManager with this KeyStore
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// Private key entries must be protected by the same password as the keystore itself, or
		// init throws UnrecoverableKeyException.
		keyManagerFactory.init(keyStore, PASS);

		// Initialize the ssl context with both of the keystore and trust manager factories
		sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

		// Create the socket factory
		SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
		// Lets the client follow redirects that switch between HTTPS and HTTP.
		builder.followSslRedirects(true);
		OkHttpClient client = builder.build();

		return client;
	}

	private static KeyStore readKeyStore(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		// BKS is the Bouncy Castle keystore format that Android supports natively.
		KeyStore keyStore = KeyStore.getInstance("BKS");
		keyStore.load(context.getResources().openRawResource(R.raw.sumup), PASS);
		return keyStore;
	}
}
