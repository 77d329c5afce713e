package com.melvodor.nakamap.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP side of NakamapApi and NakamapApi2: URIs on the server that the request factory names,
 * GET and form or multipart POST requests, and one exchange recorded in a holder.
 */
public final class ApiClient {

	/** Names the API server that the requests go to. */
	public static interface RequestFactory {
		/** Scheme, host and port of the server, with no trailing slash. */
		public String getBaseUrl();
	}

	/**
	 * The server named by the meta-data "nakamap_api_base_url" of the app's manifest. Made without a
	 * Context (NakamapApi's first default) it names none: until a factory made with the Context is
	 * set, a request fails with an IllegalStateException, as one sent before a token checker is set
	 * fails with a NullPointerException.
	 */
	public static class DefaultRequestFactory implements RequestFactory {
		/**
		 * Stays "" when the package lookup fails or no Context is given.
		 */
		private String baseUrl = "";

		public DefaultRequestFactory() {
		}

		public DefaultRequestFactory(Context context) {
			try {
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				baseUrl = appInfo.metaData.getString("nakamap_api_base_url");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		@Override
		public String getBaseUrl() {
			return baseUrl;
		}
	}

	/**
	 * The outcome of one exchange: the status and body of the reply, and the error when a 2xx body
	 * was not JSON.
	 */
	public static class ResponseHolder {
		Throwable error;
		/**
		 * 0 until a reply has been received.
		 */
		int statusCode;
		String body = "";

		public Throwable getError() {
			return error;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getBody() {
			return body;
		}
	}

	/** The holder of a list call; it records the exchange as ResponseHolder does. */
	public static class ListResponseHolder extends ResponseHolder {
	}

	static Uri.Builder buildUri(RequestFactory factory, String path) {
		// Plain concatenation: the base has no trailing slash, so path must begin with "/". For
		// example, "/me" gives the base followed by "/me".
		return Uri.parse(factory.getBaseUrl() + path).buildUpon();
	}

	/** Each entry of query becomes a query parameter. */
	static Uri.Builder buildUri(RequestFactory factory, String path, Map<String, String> query) {
		Uri.Builder builder = buildUri(factory, path);
		// appendQueryParameter encodes each key and value. Parameter order follows the map's
		// iteration order.
		for (Map.Entry<String, String> entry : query.entrySet())
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		return builder;
	}

	static HttpUriRequest createRequest(RequestFactory factory, String method, String url) {
		// Any method other than "POST", including null, gives a GET.
		return "POST".equals(method) ? new HttpPost(url) : new HttpGet(url);
	}

	/** A POST with the form as its url-encoded body. */
	static HttpUriRequest createRequest(RequestFactory factory, String method, String url, Map<String, String> form)
			throws UnsupportedEncodingException {
		// Only "POST" works here. Any other method gives an HttpGet, and this cast throws
		// ClassCastException.
		HttpPost request = (HttpPost) createRequest(factory, method, url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : form.entrySet())
			pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		// UTF-8, so non-ASCII form values arrive intact.
		request.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return request;
	}

	/**
	 * A multipart POST: each form entry a text part and the file a file part named fileField. A
	 * missing or unreadable file surfaces as an IOException when the request is executed.
	 */
	static HttpUriRequest createRequest(RequestFactory factory, String method, String url, Map<String, String> form,
			String fileField, File file) {
		HttpPost request = (HttpPost) createRequest(factory, method, url);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Map.Entry<String, String> entry : form.entrySet())
			builder.addTextBody(entry.getKey(), entry.getValue(), ContentType.create("text/plain", Consts.UTF_8));
		// The file part is sent as binary data, with the file's own name.
		builder.addBinaryBody(fileField, file);
		request.setEntity(builder.build());
		return request;
	}

	/**
	 * Sends the request and records the reply in the holder. Returns the parser's response for a
	 * 2xx JSON reply that it accepts, else null; a 2xx body that is not JSON is also recorded as
	 * the holder's error.
	 */
	static <T> T execute(RequestFactory factory, HttpUriRequest request, ResponseHolder holder, ApiResponses.Parser<T> parser)
			throws IOException {
		// A new client is made for each call. Shutting it down in finally releases its connections
		// even when the call or the body read throws. The IOException still propagates, possibly
		// with only the status recorded.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			holder.statusCode = response.getStatusLine().getStatusCode();
			holder.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
		// A non-2xx reply keeps its status and body but sets no error. For example, 404 / 100 is
		// 4. A 204 passes this check, and its empty body then fails as JSON below.
		if (holder.statusCode / 100 != 2)
			return null;
		JSONObject json;
		try {
			// The body must be a JSON object. A top-level array also ends up as the holder's
			// error.
			json = new JSONObject(holder.body);
		} catch (JSONException e) {
			holder.error = e;
			return null;
		}
		try {
			// When the parser rejects the reply, holder.error stays null. The caller then sees a
			// 2xx status, no error and a null response.
			return parser.parse(json);
		} catch (JSONException e) {
			// The reply lacks what the response needs.
			return null;
		}
	}
}
