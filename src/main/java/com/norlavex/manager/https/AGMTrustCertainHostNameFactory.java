/*
 * Builds Apache SSLSocketFactory instances with strict host-name checks, whose trust store is
 * filled from the assets folder. getDefault loads every file in that folder as a certificate,
 * using its file name as the alias. If any step fails, it retries with an empty store, so the
 * caller gets a factory that trusts no server rather than an exception.
 */
package com.norlavex.manager.https;

import android.content.Context;

import com.norlavex.manager.utils.AGMDebugUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * <b>功能描述：</b>私有证书HTTPS连接：只信任应用自带的证书（assets/certs/下的X.509证书），
 * HostName必须是证书签发的HostName。 <br>
 */
public class AGMTrustCertainHostNameFactory extends SSLSocketFactory {
	private static final String CERT_DIR = "certs";

	private AGMTrustCertainHostNameFactory(KeyStore trust) throws Exception {
		super(trust);
		setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
	}

	/**
	 * Never null: when the certificates can't be read, the factory trusts no server and every
	 * connection through it fails.
	 */
	public static SSLSocketFactory getDefault(Context context) {
		try {
			return new AGMTrustCertainHostNameFactory(loadAppCertificates(context));
		} catch (Exception e) {
			AGMDebugUtil.logErrorPrint("AGMTrustCertainHostNameFactory:" + e);
			try {
				// Building the empty store fails only if the platform keystore itself is
				// unavailable. That case reaches the caller as an IllegalStateException.
				KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
				empty.load(null, null);
				return new AGMTrustCertainHostNameFactory(empty);
			} catch (Exception e1) {
				throw new IllegalStateException(e1);
			}
		}
	}

	private static KeyStore loadAppCertificates(Context context) throws Exception {
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Every file in the folder must parse as an X.509 certificate. A single bad file throws
		// here and sends getDefault to its empty-store fallback.
		String[] names = context.getAssets().list(CERT_DIR);
		if (names != null) {
			for (String name : names) {
				InputStream is = context.getAssets().open(CERT_DIR + "/" + name);
				try {
					// The file name is the alias, and file names within one asset folder are
					// unique, so no entry overwrites another.
					trust.setCertificateEntry(name, cf.generateCertificate(is));
				} finally {
					is.close();
				}
			}
		}
		return trust;
	}
}
