/*
 * Performs a blocking GET for a URL held in a StringBuffer and parses the body as a JSON object;
 * both verification tasks call it. fetchJson opens the connection, sets timeouts and headers, and
 * reads the body only on HTTP 200 through readStream. It then closes the stream, disconnects and
 * builds the JSONObject, adding any Set-Cookie header value under the key "cookie". A non-200
 * status yields null rather than an exception, so callers must handle both a null result and the
 * thrown exceptions.
 */
package com.valravo.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.valravo.util.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送 GET 请求并将响应解析为 JSON。
 */
public final class JsonHttpClient {

	private static TrustManager[] trustManagers = null;

	static HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public static JSONObject fetchJson(StringBuffer request) throws IOException, JSONException {
				URL url = new URL(request.toString());
				HttpURLConnection conn;
				// The scheme check ignores case, and both branches call url.openConnection, which
				// picks the HTTP or HTTPS implementation from the scheme.
				if (url.getProtocol().toLowerCase().equals("https")) {
					// SSL链接
					conn = (HttpsURLConnection) url.openConnection();
				} else {
					// 非SSL链接
					conn = (HttpURLConnection) url.openConnection();
				}

				// Ten-second connect and read limits; when one expires, the caller receives an
				// IOException.
				conn.setConnectTimeout(10 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.setRequestProperty("Accept-Charset", "utf-8");
				conn.setRequestProperty("Connection", "close");
				// A fresh value from DeviceUtils.generateRandomId is sent in the SecurityFlag
				// header on every request.
				conn.setRequestProperty("SecurityFlag", DeviceUtils.generateRandomId());
				InputStream is = null;
				String result = null;
				String cookie = "";
				// getResponseCode sends the request; on any status other than 200, result stays
				// null and the method returns null.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			          cookie = conn.getHeaderField("set-cookie");
					is = conn.getInputStream();
					result = readStream(is);
				}

				if (null != is)
					is.close();

				if (null != conn)
					conn.disconnect();

				JSONObject json = null;
				if (null != result) {
					// Throws JSONException when the body is not a single JSON object, e.g. an HTML
					// error page served with status 200.
					json = new JSONObject(result);
					// getHeaderField returns null when the header is absent, so the cookie key is
					// added only when a non-empty value arrived.
					if (cookie != null && cookie.length() > 0) {
						json.put("cookie", cookie);
					}
				}
				return json;

	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, closes it, and decodes the
	 * bytes with the platform default charset through ByteArrayOutputStream.toString.
	 */
	private static synchronized String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length = -1;
		while ((length = in.read(buffer)) != -1) {
			bo.write(buffer, 0, length);
		}
		bo.flush();
		bo.close();
		in.close();

		return bo.toString();
	}

	static void trustAllHttpsCertificates() {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
