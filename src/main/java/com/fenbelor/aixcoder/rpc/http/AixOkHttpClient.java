/*
 * Posts a URL-encoded form built from a map through OkHttp, and a mapper set up with
 * AixJsonNodeFactory maps the JSON reply onto AixHttpResponseBodyEntity. Each call builds its own
 * OkHttpClient that sets only a connect timeout, so reads and writes keep OkHttp's defaults. The
 * response is closed by try-with-resources once its body has been read. Callers share one lazily
 * created instance.
 */
package com.fenbelor.aixcoder.rpc.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenbelor.aixcoder.util.AixJsonNodeFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.entity.ContentType;

public class AixOkHttpClient {
	ObjectMapper mapper = new ObjectMapper();

	private static AixOkHttpClient instance;

	private AixOkHttpClient() {
		this.mapper.setNodeFactory(new AixJsonNodeFactory());
	}

	public static AixOkHttpClient getInstance() {
		if (instance == null) {
			instance = new AixOkHttpClient();
		}
		return instance;
	}

	public AixHttpResponseBodyEntity postUrlencoded(String url, Map<String, String> params, int timeoutSecond) throws IOException {
		OkHttpClient client =
				new OkHttpClient().newBuilder()
								  .connectTimeout(timeoutSecond, TimeUnit.SECONDS)
								  .build();
		String mimeType = ContentType.APPLICATION_FORM_URLENCODED.getMimeType();
		MediaType mediaType = MediaType.parse(mimeType);
		// Pairs follow the map's iteration order and only values are encoded, so {a="x&y"} gives
		// a=x%26y.
		String paramsString = params.entrySet()
									.stream()
									.map(e -> e.getKey() + "=" + urlEncode(e.getValue()))
									.collect(Collectors.joining("&"));
		RequestBody body = RequestBody.create(paramsString, mediaType);
		Request request = new Request.Builder()
				.url(url)
				.method("POST", body)
				.addHeader("Content-Type", mimeType)
				.build();
		try (Response response = client.newCall(request).execute()) {
			// The body is parsed whatever the status code is. A missing body throws
			// NullPointerException, and the bytes are decoded as UTF-8.
			String responseString = new String(Objects.requireNonNull(response.body()).bytes(), StandardCharsets.UTF_8);
			return mapper.readValue(responseString, AixHttpResponseBodyEntity.class);
		}
	}

	private static String urlEncode(String s) {
		try {
			// The charset-name form of encode declares UnsupportedEncodingException, which UTF-8
			// cannot raise, so the exception is wrapped as unchecked.
			return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
