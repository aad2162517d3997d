package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alterio.sdk.util.CalledByJS;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.PageFinshLisetner;
import com.alterio.sdk.util.SharedPreferencesUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 
 * 处理一些JS方法和Java反射得到的方法
 *
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class BaseWebViewActivity extends Activity {
	/** 支持协议 */
    public static final String SCHEME = "ddl://";
    
    /** local file url */
	private static final String WWW = "file:///android_asset/www/";
	
	/** 界面 */
	private WebView web;
	
	/** 界面设置 */
	private WebSettings webSetting;
	
	/** 页面加载完成标志 */
	private boolean pageFinished;
	
	/** 监听loaded 事件 */
	private List<PageFinshLisetner> finshLisetners;
	
	/** x509证书 */
	private SSLContext sslContext = null;
	
	/** 密码 */
	private final String CERTFILE_PASSWORD = "<CERTFILE_PASSWORD>";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		/** 路径 */
		String uri = getIntent().getStringExtra("uri");
		// The list must exist before setWebView, because onPageFinished flushes it and
		// nativeInvokeJS adds to it.
		finshLisetners = new ArrayList<PageFinshLisetner>();
		if(null == sslContext ) {
			sslContext = createSSLContext();
			setWebViewSSLCert();
		}
		
		setWebView(uri);
		setWebSetting();
	}
	
	/**
	 * 设置系统中的证书（仅 API 14 以下）
	 * 
	 * @return 是否设置成功
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean setWebViewSSLCert() {
		boolean result = false;
		// On API 14 and above nothing is installed and the method returns false.
		if (Build.VERSION.SDK_INT >= 14) {
		} else {
			try {
				// field.set with a null target writes a static field; any reflection failure is
				// caught and leaves the result false.
				Field[] fields = Class.forName("android.net.http.HttpsConnection").getDeclaredFields();
				for (Field field : fields) {
					if (field.getName().equals("mSslSocketFactory")) {
						field.setAccessible(true);
						field.set(null, createSSLContext().getSocketFactory());
						result = true;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@SuppressLint({ "DefaultLocale", "SetJavaScriptEnabled" })
	private void setWebSetting() {
		webSetting = web.getSettings();
		webSetting.setJavaScriptEnabled(true); // 设置支持javascript脚本
		webSetting.setBuiltInZoomControls(true); // 设置显示缩放按钮
		webSetting.setLightTouchEnabled(true);
		webSetting.setSupportZoom(false); // 不支持缩放
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setSavePassword(false);
		web.setHapticFeedbackEnabled(false);
	}
	
	public void loadUri(String uri) {
		if (web != null) {
			web.loadUrl(WWW + uri);
		}
	}
	
	@SuppressWarnings("deprecation")
	protected void setWebView(String uri) {
		
		web = new WebView(this);
		web.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addContentView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		web.loadUrl(WWW + uri);
		
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Returning true stops the WebView from navigating to the bridge URL itself.
				if (shouldUrlLoading(url) ) {
					return true;
				} else {
				return super.shouldOverrideUrlLoading(view, url);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// The flag is never reset, so once the first page finishes, later calls queued by
				// nativeInvokeJS run at once.
				pageFinished = true;
				nativeInvokeJSWhenFinish();
			}
			
			/* 证书出错时由默认实现取消加载 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
			}
		});
	}
	
	protected boolean shouldUrlLoading(String url) {
		boolean rs = false;
		String urlForLowHigh = "http://ddl//";
		if (url.startsWith(urlForLowHigh)) {
			url = url.replaceFirst(urlForLowHigh, SCHEME);
		}
		if (url.startsWith(SCHEME)) {
			rs = true;
			int idx = url.indexOf("?");
			String methodName = idx == -1 ? url.substring(SCHEME.length()) : url.substring(SCHEME.length(), idx);
			
			if (methodName.contains(".json")) {
				methodName = methodName.replace(".json", "");
			}
			
			Object[] params = null;
			if (idx != -1) {
				try {
					Map<String, String> paramsMap = getUrlRequestParams(url);
					int i = 0;
					// Values are passed positionally in query order and the keys are ignored; a
					// repeated key keeps its first position but takes the later value.
					params = new Object[paramsMap.size()];
					for (String key : paramsMap.keySet()) {
						params[i++] = paramsMap.get(key);
					}
					
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					// On failure params stays null, which invoke treats as a call with no
					// arguments.
					e.printStackTrace();
				}
			}
			
			jsInvokeNative(methodName, params);
		}
		return rs;
	}
	
	protected void nativeInvokeJS(final String jsMethodName,final  Object... parmas) {
		if (jsMethodName != null) {
			setPageFinshListening(new PageFinshLisetner() {
				@Override
				public void pageFinshListening() {
					if (null != parmas) {
						// For example, with name "f" the call ("a") gives "javascript:f('a')",
						// ("a","b") gives "javascript:f('a','b')", and no arguments give
						// "javascript:f()".
						StringBuffer buffer = new StringBuffer("javascript:"); 
						buffer.append(jsMethodName);
						int length = parmas.length;
						String js;
						if (length == 1) {
							js = buffer.append("(").append(jsString(parmas[0])).append(")").toString();
						} else {
							buffer.append("(");
							for (int i = 0; i < length; i++) {
								buffer.append(jsString(parmas[i]));
								if (i < length - 1) {
									buffer.append(",");
								}
							}
							js = buffer.toString();
							js.substring(0, js.length() - 2);
							js += ")";
						}
						
						web.loadUrl(js);
					}
				}
			});
		}
		// This runs queued calls immediately if the page has already finished; otherwise they wait
		// for onPageFinished.
		nativeInvokeJSWhenFinish();
	}

	/** A single-quoted JavaScript string of param, escaped for a javascript: URL (which is percent-decoded). */
	private static String jsString(Object param) {
		// Backslashes are escaped first so the ones added later aren't doubled, and % is encoded
		// because javascript: URLs are percent-decoded; for example, it's becomes 'it\'s'.
		return "'" + String.valueOf(param).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r").replace("%", "%25") + "'";
	}

	private void nativeInvokeJSWhenFinish() {
		// Each listener runs once, because the list is cleared after a flush.
		if (finshLisetners != null && finshLisetners.size() > 0 && pageFinished) {
			for (PageFinshLisetner lisetner : finshLisetners) {
				lisetner.pageFinshListening();
			}
			finshLisetners.clear();
		}
	}
	
	@CalledByJS
	private boolean invoke(Class<?> clazz, String methodName, Object... params) {
		boolean rs = false;
		// getDeclaredMethods sees only the given class's own methods, which is why jsInvokeNative
		// tries the subclass and then this class separately.
		Method[] methods = clazz.getDeclaredMethods();
		for (Method method : methods) {
			// Every overload with this name and the annotation is tried, and the result is true if
			// any call succeeds.
			if (method.getName().equals(methodName) && method.isAnnotationPresent(CalledByJS.class)) {
				Class<?>[] parameterTypes = method.getParameterTypes();
				try {
					if (null == params || null == parameterTypes) {
						Log.d("Unity", "methodName------------>" + methodName);
						method.invoke(this);
					} else if (parameterTypes.length == params.length) {
						method.invoke(this, params);
					} else {
						continue;
					}
					rs = true;
					Log.i("Unity", "-->>" + getClass().getName() + " invoke: " + methodName + " ok");
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("Unity", "-->>" + getClass().getName() + " invoke: " + methodName + " exception!!!");
				}
			}
		}
		
		return rs;
	}
	
	@CalledByJS
    protected void jsInvokeNative(String methodName, Object... params) {
		// If any subclass method handles the name, the base-class methods are never tried.
		if (!invoke(this.getClass(), methodName, params)) {
			Log.d("Unity", methodName + "-->>>>-------methodName-----");
			if (!invoke(BaseWebViewActivity.class, methodName, params)) {
				Log.w("Unity", "! -->>" + getClass().getName() + " invoke 失败! 方法 \"" + methodName + "\" 没有找到");
			}	
		}
		
		// This is queued after every dispatch, whether or not a method was found.
		nativeInvokeJS("destoryInvokeFrame", methodName);
    }
	
	private Map<String, String> getUrlRequestParams(String url) throws UnsupportedEncodingException {
		// Only the part after the first "?" is kept.
		url = url.substring(url.indexOf("?") + 1, url.length());
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] params = url.split("&");
		
		for(int i = 0; i < params.length; i++) {
			// The limit of 2 keeps later "=" signs in the value, so "a=b=c" gives key "a" and
			// value "b=c"; a bare "a" gives an empty value.
			String[] p = params[i].split("=", 2);
			if (p.length == 1) {
				p = new String[]{p[0], ""};
			}
			
			map.put(URLDecoder.decode(p[0], "utf-8"), URLDecoder.decode(p[1], "utf-8"));
 		}
		return map;
	}
	
	public void setPageFinshListening(PageFinshLisetner lisetner) {
		// A listener added here runs only at the next flush, on page finish or on the next
		// nativeInvokeJS.
		finshLisetners.add(lisetner);
	}
	
	/**
	 * 创建https连接
	 * @return SSLContext，失败时为 null
	 */
	@SuppressLint("TrulyRandom")
	private SSLContext createSSLContext() {
		SSLContext sslContext = null;
		
		try {
			/** server certificate password */
			char[] password = CERTFILE_PASSWORD.toCharArray();
			// This needs the "BC" provider; any failure here returns null.
			KeyStore keystore = KeyStore.getInstance("PKCS12", "BC");
			InputStream is = getResources().openRawResource(R.raw.ddl_www);
			keystore.load(is, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, password);
			KeyManager[] keyManagers = kmf.getKeyManagers();
			sslContext = SSLContext.getInstance("TLS");
			/* 使用系统默认的证书校验 */
			sslContext.init(keyManagers, null, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sslContext;
	}
	
	/**
	 * 关闭页面
	 */
	@CalledByJS
	public void close() {
		Log.d("Unity", "close");
		// The loading dialog is hidden before finishing so it isn't left showing.
		LoadingDialog.hideLoading();
        finish();
        Log.d("Unity", "finish");
	}
	
	/**
	 * Toast提示
	 */
	@CalledByJS
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 显示加载框
	 */
	@CalledByJS
	public void showLoading() {
		LoadingDialog.show(this);
	}
	
	/**
	 * 取消加载
	 */
	@CalledByJS
	public void hideLoading() {
		LoadingDialog.hideLoading();
	}
	
	/**
	 * 获取存储的key对应的值
	 * @param key
	 * @param defValue
	 * @return
	 */
	@CalledByJS
	public String getValue(String key, String defValue) {
		// invoke drops method return values, so this result doesn't reach JavaScript through the
		// URL dispatch.
		return SharedPreferencesUtil.getValue(this, key, defValue);
	}
	
	/**
	 * 存储key对应的值
	 * @param key
	 * @param value
	 */
	@CalledByJS
	public void saveValue(String key, String value) {
		SharedPreferencesUtil.saveValue(this, key, value);
	}
	
	/**
	 * 移除key对应的值
	 * @param key
	 */
	@CalledByJS
	public void removeValue(String key) {
		SharedPreferencesUtil.removeValue(this, key);
	}
}
