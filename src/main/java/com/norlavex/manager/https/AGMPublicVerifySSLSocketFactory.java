package com.norlavex.manager.https;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * <b>功能描述：</b>公有证书HTTPS连接：系统信任的证书机构，标准HostName校验。 <br>
 */
public class AGMPublicVerifySSLSocketFactory extends SSLSocketFactory {

	private AGMPublicVerifySSLSocketFactory(KeyStore trust) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		// A null trust store makes the SSL context use the system's certificate authorities
		super(trust.size() == 0 ? null : trust);
		setHostnameVerifier(BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	/**
	 * @param trust certificates to trust; an empty store means the system's certificate authorities
	 */
	public static SSLSocketFactory getDefault(KeyStore trust) throws KeyStoreException, NoSuchAlgorithmException {
		try {
			return new AGMPublicVerifySSLSocketFactory(trust);
		} catch (KeyManagementException e) {
			throw new KeyStoreException(e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e);
		}
	}
}
