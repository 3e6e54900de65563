/*
 * Sends HTTP requests through the Apache fluent client and logs each one to the HTTP log channel.
 * A form POST turns its Form into a URL-encoded body, and a mapper set up with AixJsonNodeFactory
 * maps the JSON reply onto AixHttpResponseBodyEntity. A GET returns the raw body text. Callers
 * share one lazily created instance through getInstance.
 */
package com.fenbelor.aixcoder.rpc.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenbelor.aixcoder.module.console.AixLogger;
import com.fenbelor.aixcoder.module.console.LogType;
import com.fenbelor.aixcoder.util.AixJsonNodeFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.jsoup.HttpStatusException;

public class AixHttpClient {
	private final ObjectMapper mapper = new ObjectMapper();

	private static AixHttpClient instance;

	private AixHttpClient() {
		this.mapper.setNodeFactory(new AixJsonNodeFactory());

	}

	public static AixHttpClient getInstance() {
		if (instance == null) {
			instance = new AixHttpClient();
		}
		return instance;
	}

	public AixHttpResponseBodyEntity postUrlencoded(String url, Form form, int timeoutSecond) throws IOException {
		return postUrlencoded(URI.create(url), form, timeoutSecond);
	}

	public AixHttpResponseBodyEntity postUrlencoded(URI uri, Form form, int timeoutSecond) throws IOException {
		// Only the values are URL-encoded as UTF-8, while names are used as given and pairs are
		// joined with '&'. For example, q="a b" and n="1" become q=a+b&n=1.
		String bodyRow = form.build()
							 .stream()
							 .map(nv -> nv.getName() + "=" + urlEncode(nv.getValue()))
							 .collect(Collectors.joining("&"));
		httpLogger.info(() -> "Post to uri: " + uri.toString() + " from: " + bodyRow);
		// Both timeouts get the same value in milliseconds, so 5 seconds becomes 5000 for
		// connecting and 5000 for waiting on the socket.
		String responseString = Request.Post(uri)
									   .connectTimeout(timeoutSecond * 1000)
									   .socketTimeout(timeoutSecond * 1000)
									   .bodyString(bodyRow, ContentType.APPLICATION_FORM_URLENCODED)
									   .execute()
									   .returnContent()
									   .toString();
		return mapper.readValue(responseString, AixHttpResponseBodyEntity.class);
	}

	public String get(URI uri, int timeoutSecond) throws IOException {
		httpLogger.info(() -> "Get from uri: " + uri.toString());
		try {
			Response execute = Request.Get(uri)
									  .connectTimeout(timeoutSecond * 1000)
									  .socketTimeout(timeoutSecond * 1000)
									  .execute();
			return execute.returnContent().toString();
		} catch (HttpStatusException e) {
			httpLogger.info(() -> "Code: " + e.getStatusCode() + " Message: " + e.getMessage());
			throw e;
		}
	}

	private static String urlEncode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private final AixLogger httpLogger = AixLogger.of(LogType.HTTP);

}
