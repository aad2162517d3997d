package com.alterio.sdk.util;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Strings {

	public static String getUnitFileSize(long fileSize) {
		if (fileSize <= 0) {
			return "0 B";
		} else {
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			// Scales by powers of 1024 and picks the unit from the power: for 1536, log base 1024
			// is about 1.06, truncated to 1, giving 1.5 KB; for 1023 the power is 0, giving 1,023
			// B.
			int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
			return new DecimalFormat("#,##0.#").format(fileSize
					/ Math.pow(1024, digitGroups))
					+ " " + units[digitGroups];
		}

	}
	
	/**
	 * Null, an empty String or an empty List count as empty; a whitespace-only String and any
	 * other type, such as an empty Map, do not.
	 */
	public static boolean isEmpty(Object str) {
		if (null == str) {
			return true;
		}
		if(str instanceof String){
			return "".equals(str);
		}else if(str instanceof List){
			return ((List)str).size()==0;
		}
		return false;
	}

	public static boolean isNotEmpty(Object str) {
		return !isEmpty(str);
	}

	public static JSONObject jsonWithContentsOfURL(String url) {
		// The map is empty, so the request is a POST with an empty form body.
		return jsonWithContentsOfURL(url, new HashMap<String, String>());
	}

	/**
	 * POSTs params as a form through the https path, whatever the scheme. Returns null on network
	 * errors or when the body is not a JSON object.
	 */
	public static JSONObject jsonWithContentsOfURL(String url,
			Map<String, String> params) {
		String jsonString = stringWithContentsOfURLOfHttps(url,params);
		JSONObject json = null;
		try {
			// A null body from a failed fetch yields null without attempting a parse.
			json = jsonString == null ? null : new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Sends params.toString() as a UTF-8 JSON body; params must not be null, and the response must
	 * be a JSON object or null is returned.
	 */
	public static JSONObject jsonWithContentsOfURL(String baseUrl,JSONObject params) {
		JSONObject json = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(baseUrl);
			httppost.addHeader("Content-Type", "application/json"); 
			StringEntity p = new StringEntity(params.toString(), "UTF-8");
			p.setContentType("application/json");
			p.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			httppost.setEntity(p);
			HttpResponse response = httpclient.execute(httppost); 
			json = new JSONObject(EntityUtils.toString(response.getEntity(),"UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String stringWithContentsOfURL(String url) {
		return stringWithContentsOfURL(url, "UTF-8");
	}

	public static String stringWithContentsOfURL(String url, String charSet) {
		// 判断是否是https请求
		if (url.startsWith("https://")) {
			return stringWithContentsOfURLOfHttps(url, charSet, null, null);
		}
		return stringWithContentsOfURL(url, charSet, null);
	}

	public static String stringWithContentsOfURL(String url, String charSet,
			String host) {

		String result = null;
		HttpGet request = new HttpGet(url);

		if (host != null && !"".equals(host)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true); // 设置是否接收Cookie
			// getCookie returns the cookies the WebView stored for that host as one header value.
			String cookie = cookieManager.getCookie(host);
			request.setHeader("Cookie", cookie);
		}
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			result = EntityUtils.toString(response.getEntity(), charSet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * POST with params, GET without. Params are form-encoded as UTF-8, while the response is
	 * decoded with charSet.
	 */
	public static String stringWithContentsOfURLOfHttps(String url,
			String charSet, String host, Map<String, String> params) {

		// Choosing the request type from params keeps the cast to HttpPost below valid whenever
		// params are present.
		HttpRequestBase request = params == null ? new HttpGet(url) : new HttpPost(url);

		if (host != null && !"".equals(host)) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true); // 设置是否接收Cookie
			String cookie = cookieManager.getCookie(host);
			request.setHeader("Cookie", cookie);
		}
		if (params != null) {
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (String key : params.keySet()) {
				nvps.add(new BasicNameValuePair(key, params.get(key)));
			}
			try {
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String result = null;
		HttpClient client = HttpClientHelper.getHttpClient();
		try {
			HttpResponse response = client.execute(request);
			result = EntityUtils.toString(response.getEntity(), charSet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// https请求，post传递参数的使用
	public static String stringWithContentsOfURLOfHttps(String url,
			Map<String, String> params) {
		return stringWithContentsOfURLOfHttps(url, "UTF-8", null, params);
	}

	/**
	 * Null and the empty string are returned unchanged; other strings are trimmed.
	 */
	public static String trimString(String str) {
		if (Strings.isNotEmpty(str)) {
			return str.trim();
		}
		return str;
	}
}
