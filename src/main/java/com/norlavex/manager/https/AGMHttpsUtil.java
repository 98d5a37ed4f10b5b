/*
 * Runs one HTTP(S) GET or form POST and returns the outcome as a single byte array: the status
 * code as a 4-byte big-endian int from DataOutputStream, followed by the body only when the status
 * is 200. The two client builders differ only in their https socket factory:
 * initPublicVerifySSLWithHttpClient uses AGMPublicVerifySSLSocketFactory with an empty keystore,
 * while initSSLCertainWithHttpClient uses AGMTrustCertainHostNameFactory built from a Context, and
 * the overloads that take a Context use the second. Each request that is sent builds its own
 * client and shuts its connection manager down in finally. An exception yields just the four code
 * bytes.
 */
package com.norlavex.manager.https;

import android.content.Context;

import com.norlavex.manager.utils.AGMDebugUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * <b>功能描述：</b>HTTPS连接工具类。 <br>
 * <b>使用方法：</b>用于创建各种HTTPS连接。<br>
 */
public class AGMHttpsUtil {

	/**
	 * <b>功能描述：</b>公有证书、公有HostName HTTPS GET连接，该HTTPS下载得到的数据Byte数组
	 * 
	 * @param timeOut
	 *            超时时间
	 * @param url
	 *            请求地址
	 * @return 状态码(4字节)加上返回内容
	 */
	public static byte[] httpsGetByteArray(int timeOut, String url) {
		AGMDebugUtil.logPrint("httpsGetByteArray():start");
		byte[] result = null;
		int code = 0;
		DefaultHttpClient httpClient = null;
		try {
			// If the builder returns null after a keystore failure, execute throws and the catch
			// below returns only the code, which is still 0.
			httpClient = initPublicVerifySSLWithHttpClient(timeOut);
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpget);
			code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			byte[] tempData = new byte[1024];
			int count = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// DataOutputStream writes the code as 4 big-endian bytes, e.g. 200 as 00 00 00 C8,
			// ahead of any body. Closing it does not stop the writes to bos below, since closing a
			// ByteArrayOutputStream has no effect.
			dos.writeInt(code);
			dos.close();
			AGMDebugUtil.logPrint("httpsGetByteArray():code = " + code);
			// Only status 200 gets a body; any other status, e.g. 404, returns just the four bytes
			// 00 00 01 94.
			if (code == HttpStatus.SC_OK) {
				// read returns -1 at the end of the stream, which ends the loop; a read of 0 bytes
				// copies nothing and the loop goes on.
				while (count != -1) {
					count = is.read(tempData, 0, tempData.length);
					if (count > 0) {
						bos.write(tempData, 0, count);
					}
				}
			}
			AGMDebugUtil.logPrint("httpsGetByteArray():bos size = " + bos.size());
			result = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(code);
				dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = bos.toByteArray();
			AGMDebugUtil.logErrorPrint("httpsGetByteArray():code = " + code);
		} finally {
			// This runs on both paths and shuts down the per-call connection manager, releasing
			// its connections; httpClient is null if the builder threw or returned null.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * <b>功能描述：</b>私有证书、私有HostName HTTPS GET连接，该HTTPS下载得到的数据Byte数组
	 * 
	 * @param timeOut
	 *            超时时间
	 * @param url
	 *            请求地址
	 * @return 状态码(4字节)加上返回内容
	 */
	public static byte[] httpsGetByteArray(Context context, int timeOut, String url) {
		AGMDebugUtil.logPrint("httpsGetByteArray():start");
		byte[] result = null;
		int code = 0;
		DefaultHttpClient httpClient = null;
		try {
			// Same result format and failure handling as the overload above; only the client,
			// built from the Context, differs.
			httpClient = initSSLCertainWithHttpClient(context, timeOut);
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpClient.execute(httpget);
			code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			byte[] tempData = new byte[1024];
			int count = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(code);
			dos.close();
			AGMDebugUtil.logPrint("httpsGetByteArray():code = " + code);
			if (code == HttpStatus.SC_OK) {
				while (count != -1) {
					count = is.read(tempData, 0, tempData.length);
					if (count > 0) {
						bos.write(tempData, 0, count);
					}
				}
			}
			AGMDebugUtil.logPrint("httpsGetByteArray():bos size = " + bos.size());
			result = bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(code);
				dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = bos.toByteArray();
			AGMDebugUtil.logErrorPrint("httpsGetByteArray():code = " + code);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * <b>功能描述：</b>公有证书、公有HostName HTTPS POST连接，该HTTPS下载得到的数据Byte数组
	 * 
	 * @param timeOut
	 *            超时时间
	 * @param url
	 *            请求地址
	 * @param params
	 *            表单参数
	 * @return 状态码(4字节)加上返回内容，参数为空时返回null
	 */
	public static byte[] httpsPostByteArray(int timeOut, String url,
			List<NameValuePair> params) {
		AGMDebugUtil.logPrint("httpsPostByteArray():start");
		byte[] result = null;
		int code = 0;
		// Null params return null instead of the 4-byte form, so callers must check for null; an
		// empty list still sends a POST with an empty form.
		if (null == params) {
			AGMDebugUtil.logErrorPrint("httpsPostByteArray():params is null !");
			return null;
		}
		DefaultHttpClient httpClient = null;
		try {
			httpClient = initPublicVerifySSLWithHttpClient(timeOut);

			HttpPost httppost = new HttpPost(url);
			// Encodes the pairs as application/x-www-form-urlencoded in UTF-8, e.g. name "a b"
			// with value "é" becomes a+b=%C3%A9.
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = httpClient.execute(httppost);
			code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			byte[] tempData = new byte[1024];
			int count = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(code);
			dos.close();
			AGMDebugUtil.logPrint("httpsPostByteArray():code = " + code);
			// As in the GET methods, the body is kept only for status 200, and the code is always
			// the first 4 bytes.
			if (code == HttpStatus.SC_OK) {
				while (count != -1) {
					count = is.read(tempData, 0, tempData.length);
					if (count > 0) {
						bos.write(tempData, 0, count);
					}
				}
			}
			AGMDebugUtil.logPrint("httpsPostByteArray():bos size = " + bos.size());
			result = bos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(code);
				dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = bos.toByteArray();
			AGMDebugUtil.logErrorPrint("httpsPostByteArray():code = " + code);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * <b>功能描述：</b>私有证书、私有HostName HTTPS POST连接，该HTTPS下载得到的数据Byte数组
	 * 
	 * @param timeOut
	 *            超时时间
	 * @param url
	 *            请求地址
	 * @param params
	 *            表单参数
	 * @return 状态码(4字节)加上返回内容，参数为空时返回null
	 */
	public static byte[] httpsPostByteArray(Context context, int timeOut,
			String url, List<NameValuePair> params) {
		AGMDebugUtil.logPrint("httpsPostByteArray():start");
		byte[] result = null;
		int code = 0;
		// Same null check and result format as the POST above; only the client, built from the
		// Context, differs.
		if (null == params) {
			AGMDebugUtil.logErrorPrint("httpsPostByteArray():params is null !");
			return null;
		}
		DefaultHttpClient httpClient = null;
		try {
			httpClient = initSSLCertainWithHttpClient(context, timeOut);

			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse response = httpClient.execute(httppost);
			code = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
			byte[] tempData = new byte[1024];
			int count = 0;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(code);
			dos.close();
			AGMDebugUtil.logPrint("httpsPostByteArray():code = " + code);
			if (code == HttpStatus.SC_OK) {
				while (count != -1) {
					count = is.read(tempData, 0, tempData.length);
					if (count > 0) {
						bos.write(tempData, 0, count);
					}
				}
			}
			AGMDebugUtil.logPrint("httpsPostByteArray():bos size = " + bos.size());
			result = bos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			try {
				dos.writeInt(code);
				dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = bos.toByteArray();
			AGMDebugUtil.logErrorPrint("httpsPostByteArray():code = " + code);
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	// 使用公有证书校验的HTTPS客户端
	private static DefaultHttpClient initPublicVerifySSLWithHttpClient(
			int timeOut) {
		AGMDebugUtil.logPrint("initSSLALLWithHttpClient():start");

		DefaultHttpClient ret = null;
		HttpParams params = new BasicHttpParams();
		// timeOut, in milliseconds, bounds both connecting and each wait for data; 0 means no
		// limit. TCP_NODELAY sends small writes without waiting to batch them.
		HttpConnectionParams.setConnectionTimeout(params, timeOut);
		HttpConnectionParams.setSoTimeout(params, timeOut);
		HttpConnectionParams.setTcpNoDelay(params, true);
		try {
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream gives an empty keystore; a KeyStore must be loaded before
			// use, or its methods throw KeyStoreException.
			trust.load(null, null);
			SchemeRegistry registry = new SchemeRegistry();
			// The http scheme on port 80 lets the same client take plain http URLs as well as
			// https.
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// Use public certain
			registry.register(new Scheme("https", AGMPublicVerifySSLSocketFactory.getDefault(
					trust), 443));
			// Each call builds a new client and connection manager, so no connections are pooled
			// between requests; the caller shuts the manager down after its request.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			ret = new DefaultHttpClient(ccm, params);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * This builder catches nothing itself, so any exception while building the client reaches the
	 * catch in the calling method and gives the code-only result with code 0.
	 */
	private static DefaultHttpClient initSSLCertainWithHttpClient(
			Context context, int timeOut) {

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeOut);
		HttpConnectionParams.setSoTimeout(params, timeOut);
		HttpConnectionParams.setTcpNoDelay(params, true);
		// Sets up the http part of the service.
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// Use certain HostName
		registry.register(new Scheme("https", AGMTrustCertainHostNameFactory.getDefault(context),
				443));
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params,
				registry);
		return new DefaultHttpClient(ccm, params);
	}

}
