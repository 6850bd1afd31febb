package com.ellelia.xtest.jdbc.virt.proxy.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Sends one HTTP request to the configuration server and returns the answer as text.
 */
@SuppressWarnings("nls")
public final class HttpSender {

	private HttpSender() {
	}

	/**
	 * A POST of the body when there is one, else a GET, in UTF-8.
	 */
	public static String sendAndReceive(String url, String body, String contentType) throws IOException {
		return sendAndReceive(url, body, contentType, null, body != null);
	}

	/**
	 * @param charset - null for UTF-8
	 * @param post - true to POST the body with the content type, false for a GET
	 * @throws IOException when the request fails or the status is 400 or more
	 */
	public static String sendAndReceive(String url, String body, String contentType, String charset, boolean post)
			throws IOException {
		Charset encoding = (charset == null) ? StandardCharsets.UTF_8 : Charset.forName(charset);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (post) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType + "; charset=" + encoding.name());
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(encoding));
				}
			}
			int status = connection.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), encoding);
			}
		} finally {
			connection.disconnect();
		}
	}
}
