/*
 * Sends one HTTP POST per call, with the pairs as a UTF-8 form body and a new DefaultHttpClient
 * each time, and returns the reply body read as UTF-8.
 */
package com.ralvanix.samabank;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Posts form-encoded name/value pairs to the API and returns the body of the reply.
 */
public class RestApi {

	public String getResponse(String url, ArrayList<NameValuePair> pairs) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		// The body is returned whatever the HTTP status is. Connection failures throw IOException,
		// so callers run this off the main thread and catch it.
		HttpResponse response = new DefaultHttpClient().execute(post);
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}
