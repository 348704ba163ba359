/*
 * Base HTTP client for service requests: it holds the service base URL and access token and
 * provides the steps a ServiceRequest goes through. execute asks the request to build its URL,
 * send it and parse the reply, in that order, each step feeding the next. buildRequestUrl turns
 * the request's non-null fields into query parameters after the access token. executeUnparsed
 * sends the call with retries, buffers the whole body and throws on a non-success status.
 * parseResponse maps the JSON body onto a class with Gson.
 */
package com.baidu.solution.client.service;

import com.baidu.solution.client.http.BodyValue;
import com.baidu.solution.client.util.ClassInfo;
import com.baidu.solution.client.util.FieldInfo;
import com.baidu.solution.common.check.Precondition;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 服务请求客户端基类
 *
 */
public class ServiceClient {
	private int retryTimes = 3;
	/**
	 * Connect and read timeout defaults exposed by the getters below; executeUnparsed passes the
	 * request's own timeouts to HttpConnectionParams, not these fields.
	 */
	private int connectTimeout = 20000; 
	private int readTimeout = 20000;
	
	private String serviceUrl;
	private String accessToken;

	/**
	 * Both arguments are required; Precondition.notNull hands back its argument, so it can be
	 * assigned directly.
	 */
	public ServiceClient(String serviceUrl, String accessToken) {
		this.serviceUrl = Precondition.notNull(serviceUrl);
		this.accessToken = Precondition.notNull(accessToken);
	}

	/**
	 * Each step uses the previous step's output, so the order URL, send, parse cannot change; an
	 * IOException from sending or parsing reaches the caller.
	 */
	protected <T> T execute(ServiceRequest request, Class<T> clazz) throws IOException {
		// build url
		String url = request.buildRequestUrl();

		// execute
		InputStream unparsedResponse = request.executeUnparsed(url);

		// parse response
		T response = request.parseResponse(unparsedResponse, clazz);

		return response;
	}

	protected String buildRequestUrl(ServiceRequest request) {
		Precondition.notNull(request);
		
		StringBuilder sb = new StringBuilder(this.serviceUrl);
		
		if (request.getExtendUrl() != null) {
			sb.append(request.getExtendUrl());
		}
		
		// The access token is always the first parameter, which is why every field parameter can
		// start with "&".
		sb.append("?");
		sb.append("access_token=" + accessToken);
		
		ClassInfo classInfo = ClassInfo.of(request.getClass());
		for (String name : classInfo.getNames()) {
			FieldInfo fieldInfo = classInfo.getFieldInfo(name);
			Object value = fieldInfo.getValue(request);
			
			// build parameter
			if (value != null) {
				sb.append("&");
				sb.append(fieldInfo.getKey());
				sb.append("=");
				sb.append(value.toString());
			}
		}
		
		return sb.toString();
	}

	protected InputStream executeUnparsed(ServiceRequest request, String url) throws IOException {
		Precondition.notNull(request);
		
		// The count is of extra attempts: with 3, failing every time gives attempts at retryNum 3,
		// 2, 1 and 0, so four sends before the last IOException is rethrown; with 0 there is a
		// single attempt.
		int retryNum = request.getRetryTimes();
		HttpResponse response = null;
		boolean needRetry;
		DefaultHttpClient httpclient;
		
		// try request in specified times
		do {
			if (response != null) {
				response = null;
			}

			// create HttpRequestBase according to httpMethod
			HttpRequestBase base = null;
			// Only POST and GET build a request; a POST gets a URL-encoded form body only when the
			// request has content.
			switch (request.getHttpMethod()) {
			case POST:
				HttpPost post = new HttpPost(url);
	
				if (request.hasContent()) {
					List<NameValuePair> parameters = contents2NameValuePairs(request.getContents());
					HttpEntity entity = new UrlEncodedFormEntity(parameters, request.getContentEncoding());
					post.setEntity(entity);
				}
	
				base = post;
				break;
			case GET:
				base = new HttpGet(url);
			}
	
			// create HttpClient
			httpclient = new DefaultHttpClient();
			
			// set HttpParameters
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, request.getConnectTimeout());
			HttpConnectionParams.setSoTimeout(params, request.getReadTimeout());
			httpclient.setParams(params);
	
			// execute
			needRetry = false;
			try {
				response = httpclient.execute(base);
			} catch (IOException e) {
				// The failed client is shut down before retrying; the next pass of the loop
				// creates a new client and parameter set.
				httpclient.getConnectionManager().shutdown();
				if (retryNum > 0) {
					needRetry = true;
				} else {
					throw e;
				}
			}
			
			// Decremented after every attempt, including the successful one, where it no longer
			// matters because needRetry is false.
			retryNum --;
		} while (needRetry);

		// The loop exits only after a successful execute or by throwing, so response is set here.
		// The body is read whole so that the client can be shut down.
		InputStream content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		httpclient.getConnectionManager().shutdown();

		// The body is already buffered, so on failure its full text becomes the ServiceException
		// message; if the request's list holds only 200, a 201 reply is an error.
		if (!request.getSuccessStatusCodes().contains(response.getStatusLine().getStatusCode())) {
			throw new ServiceException(parseErrorInformation(content));
		}

		return content;
	}

	protected <T> T parseResponse(InputStream response, Class<T> clazz) throws IOException {
		Precondition.notNull(clazz);
		Precondition.notNull(response);
		
		// The body is decoded as UTF-8 whatever charset the response declares.
		T parsedResponse = new Gson().fromJson(new BufferedReader(new InputStreamReader(response, "UTF-8")), clazz);
		
		// Gson returns null rather than throwing for an empty body, so that case becomes an
		// IOException here.
		if (parsedResponse == null) {
			throw new IOException("Fail to parse response of service request");
		}
		
		return parsedResponse;
	}
	
	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * subclass can override this function to add its own success status code
	 * 
	 * @return
	 */
	public List<Integer> getSuccessStatusCodes() {
		// Arrays.asList gives a fixed-size list, so callers cannot add codes to it; a subclass
		// returns its own list instead.
		return Arrays.asList(200);
	}

	public static String parseErrorInformation(InputStream content) {
		// read the whole stream; an empty body yields an empty message
		Scanner scanner = new Scanner(content, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	public static List<NameValuePair> contents2NameValuePairs(Map<String, BodyValue> contents) {
		// A null map is rejected up front; a null BodyValue inside the map would fail on getValue.
		Precondition.notNull(contents);
		
		// Pairs follow the map's iteration order, which becomes the field order of the form body.
		List<NameValuePair> pairs = new LinkedList<NameValuePair>();
		
		for (Map.Entry<String, BodyValue> entry : contents.entrySet()) {
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue().getValue()));
		}
		
		return pairs;
	}
}
