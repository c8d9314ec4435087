/*
 * Turns backend calls into form POSTs or GETs. Every public method resolves the address through
 * backendUrl and then runs the request through execute. execute sets the key header, adds the
 * cookie and CSRF token headers only when they are non-null, and builds a new client for that
 * single request, so a header added there reaches all requests.
 */
package com.lannovia.util;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * The app's requests to its backend. Each carries the API key header. When the system property
 * "lannovia.backend" is set (e.g. http://127.0.0.1:8080), every request goes to that base with
 * the URL's own path and query.
 */
public class HttpHelper {

	private static final String API_KEY_HEADER = "X-API-Key";
	private static final String API_KEY = "lannovia-android";

	public HttpResponse httpPostWithApiKey(String url, Map<String, String> values) throws Exception {
		// No token and no cookie, so only the key header is sent.
		return httpPostWithApiKeyAndTokenAndCookie(url, values, null, null);
	}

	public HttpResponse httpPostWithApiKeyAndTokenAndCookie(String url, Map<String, String> values, String token, String cookie) throws Exception {
		HttpPost post = new HttpPost(backendUrl(url));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// The map's iteration order sets the field order in the body.
		for (Map.Entry<String, String> value : values.entrySet()) {
			pairs.add(new BasicNameValuePair(value.getKey(), value.getValue()));
		}
		// Form-encoded as UTF-8: fields a=1 and b=x y are sent as a=1&b=x+y.
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		// execute takes the cookie before the token, the reverse of this method's parameters.
		return execute(post, cookie, token);
	}

	public HttpResponse httpGetWithApiKey(String url) throws Exception {
		return execute(new HttpGet(backendUrl(url)), null, null);
	}

	public HttpResponse httpGetWithApikeyAndCookieAndToken(String url, String cookie, String token, boolean sendToken) throws Exception {
		// With sendToken false the token is dropped even when given; the cookie is sent whenever
		// it is non-null.
		return execute(new HttpGet(backendUrl(url)), cookie, sendToken ? token : null);
	}

	private HttpResponse execute(HttpRequestBase request, String cookie, String token) throws Exception {
		request.setHeader(API_KEY_HEADER, API_KEY);
		if (cookie != null) {
			request.setHeader("Cookie", cookie);
		}
		if (token != null) {
			request.setHeader("X-CSRF-Token", token);
		}
		// Plain-socket connections only: Android's boot class path keeps old
		// org.apache.http.conn.ssl classes that the library's TLS socket factory can't load beside.
		HttpClient client = HttpClientBuilder.create().setConnectionManager(
				new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();
		// Connection failures reach the caller as exceptions; an error status still comes back as
		// a response.
		return client.execute(request);
	}

	private static String backendUrl(String url) {
		String base = System.getProperty("lannovia.backend");
		if (base == null || base.length() == 0) {
			return url;
		}
		URI uri = URI.create(url);
		// Raw path and query keep their percent-escapes, so nothing is encoded twice. A base B
		// with path /api/login and query v=1 gives B/api/login?v=1, dropping the URL's own scheme,
		// host and port.
		return base + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}
}
