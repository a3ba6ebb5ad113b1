/*
 * Sends HTTP requests through a shared OkHttp client, builds full API URLs from relative paths,
 * and turns text responses into objects with Gson. The public helpers pass through
 * requestWithToken or request to requestQuietly, which turns an IOException into null, and then to
 * execute, which does the real work. execute lets RuleApiBridge rewrite or answer a URL, adds GET
 * parameters as a query or builds a POST form, and merges the given cookie maps with the static
 * globalParams into one Cookie header. It then sends the request to toServer(url), so while
 * serverHost is set, all traffic goes to that server. Bodies from some hosts go through
 * RuleApiBridge.reshape, some come back raw, and the rest go through XorCipher.decrypt. Separate
 * paths upload a profile file as multipart and fetch a captcha image or draw one locally.
 */
package com.selbezo.netapi.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.google.gson.Gson;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.netapi.RemoteApi;
import com.selbezo.util.CachedValueHolder;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.XorCipher;
import com.selbezo.util.network.HttpClientHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

/**
 * 关于HTTP的操作与封装
 */
@SuppressWarnings("unchecked")
public class HttpEngine {
	
	/**
	 * Host used by mcUserBase and mcAccountBase; it is public and mutable, so a change affects
	 * every URL those build afterwards.
	 */
	public static String MC_API_HOST = "primary.example";

	/**
	 * Where every request goes instead of the hosts named here: "http://host:port" of a server on
	 * this machine (the server replacement by default, or a test's), or null for the named hosts.
	 */
	public static String serverHost = "http://127.0.0.1:8080";

	/** The url with its scheme and host swapped for serverHost, when that is set. */
	public static String toServer(String url) {
		// A null serverHost turns redirection off, and a null url is passed through.
		if (serverHost == null || url == null) {
			return url;
		}
		// Matches the scheme and authority up to the first '/', '?' or '#', and keeps everything
		// after it, so a URL with path "/api/x?y=1" becomes serverHost followed by "/api/x?y=1";
		// input without an http or https scheme, such as a relative path, does not match and is
		// returned unchanged.
		Matcher m = Pattern.compile("^https?://[^/?#]+").matcher(url);
		return m.find() ? serverHost + url.substring(m.end()) : url;
	}
	
	public static String mcUserBase() {
		return "https://" + MC_API_HOST + "/api/m/mc/v7";
	}
	public static String mcAccountBase() {
		return "https://" + MC_API_HOST + "/api/account/v1";
	}
	
	
	/**
	 * Shared instance created on the first getInstance call; every field of the class is static,
	 * so all instances behave the same.
	 */
	private static HttpEngine instance = null;
	/**
	 * Entries added to the Cookie header of every request made with globalCache on, unless a given
	 * cookie map already has the same key (see buildCookies).
	 */
	private static Map<String, ?> globalParams = null;

	private HttpEngine() {
	}

	public static HttpEngine getInstance() {
		if (instance==null) {
			instance = new HttpEngine();
		}
		return instance;
	}

	public static void setGlobalParams(Map<String, ?> p) {
		globalParams = p;
	}
	public static Map<String, ?> getGlobalParams() {
		return globalParams;
	}

	/**
	 * Passes no token and userId 0, so neither accessToken nor userId is sent, and urlParams
	 * becomes the only cookie map; the path is used as given, without buildUrl. The catch mainly
	 * handles the IllegalArgumentException for an odd parameter count, since IOException is
	 * already turned into null further down.
	 */
	public String post(Map<String, ?> urlParams, String path, Object... params) {
		try {
			return requestWithToken(urlParams, null, 0,  path,  "POST", params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String get(Map<String, ?> urlParams, String path, Object... params) {
		try {
			return requestWithToken(urlParams, null, 0,  path,  "GET", params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * A null or empty response, or any parse or request failure, gives null; otherwise the text is
	 * parsed by Gson into typeOfT.
	 */
	public <T> T postTyped(Map<String, ?> urlParams, String accessToken, long userId, String path, Type typeOfT, Object... params) {
		try {
            String result = requestWithToken(urlParams, accessToken, userId,  path,  "POST", params);
        	if (result == null || result.equals("")) return null;
	        Gson gson = new Gson();
	        return gson.fromJson(result, typeOfT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
    /**
     * Passes an empty varargs array, so requestWithToken sees params of length 0 and adds only pt
     * and the token fields.
     */
    public <T> T postTypedDefault(Map<String, ?> urlParams, String accessToken, long userId, String path, Type typeOfT) {
    	return postTyped(urlParams, accessToken, userId, path, typeOfT);
    }

	/**
	 * Builds the form or query map: accessToken when a token is given, userId unless it is 0 or -1
	 * (42 becomes "42"), and pt always "1". Caller pairs come after these, so a caller pair with
	 * the same name overwrites them; values go through String.valueOf, so null becomes "null". The
	 * request goes out with globalCache on and urlParams as the cookie map.
	 */
	public String requestWithToken(Map<String, ?> urlParams,String token, long userId, String url, String requestMethod, Object... params) {
		Map<String, String> requestParams = new HashMap<String, String>();
        //token放在参数中，以accessToken的方式传
		if (token != null) requestParams.put("accessToken", token);
        if ((userId != 0) && (userId != -1)) requestParams.put("userId", new Long(userId).toString());
        requestParams.put("pt", String.valueOf(1));
		if (params != null) {
			// Parameters alternate name and value, so an odd count is rejected before anything is
			// sent.
			if (params.length % 2 != 0) {
				throw new IllegalArgumentException("Must specify an even number of parameter names/values");
			}
			for (int i = 0; i < params.length; i += 2) {
				requestParams.put((String) params[i], String.valueOf(params[i + 1]));
			}
		}

		return requestQuietly(url, requestParams, requestMethod, true, urlParams);
	}

	
	/**
	 * Relative URLs pass through buildUrl inside request. The declared IOException never comes
	 * from requestAs; failures come back as null.
	 */
	public <T> T getJson(String url, Map<String, String> requestParams, Type typeOfT,
			Map<String, String>... cookies) throws IOException {
		return (T) requestAs(url, requestParams, typeOfT, "GET", true, cookies);
	}

	public <T> T postJson(String url, Map<String, String> requestParams, Type typeOfT,
			Map<String, String>... cookies) throws IOException {
		return (T) requestAs(url, requestParams, typeOfT, "POST", true, cookies);
	}

	/**
	 * With no cookie maps, buildCookies returns the whole globalParams map for the header.
	 */
	public String getText(String url, Map<String, String> requestParams) throws IOException {
		return request(url, requestParams, "GET", true);
	}

	/**
	 * @param globalCache 如果开启此标示，那么一些全局的cache将被加入cookie
	 */
	private String request(String url, Map<String, String> requestParams,String requestMethod, boolean globalCache, Map<String, ?>... cookies) {
			// buildUrl returns absolute http and https URLs unchanged and expands relative paths.
			url = buildUrl(url);
		    Log.i("HttpEngine", "httpMcHandle: " + url);
			return requestQuietly(url, requestParams, requestMethod, globalCache, cookies);
	}

	/**
	 * The cookies map is passed as execute's write-back map, so cookies the server sets are stored
	 * into it; it is not sent as a header, only globalParams are. Values are cast to String, so a
	 * non-String value throws ClassCastException.
	 */
	public String postForm(Map<String, String> cookies, String path, Object... params) {
		Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("pt", String.valueOf(1));
		if (params != null) {
			if (params.length % 2 != 0) {
				throw new IllegalArgumentException("Must specify an even number of parameter names/values");
			}
			for (int i = 0; i < params.length; i += 2) {
				requestParams.put((String) params[i], (String) params[i + 1]);
			}
		}
		try {
			return execute(path, requestParams, "POST", cookies, true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Passes no write-back map, so execute creates no CookieManager.
	 */
	private String requestQuietly(String url, Map<String, String> requestParams,String requestMethod, boolean globalCache,
			Map<String, ?>... cookies) {
		try {
			return execute(url, requestParams, requestMethod, null, globalCache, cookies);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decides which global entries join the header: null when globalCache is off, all of
	 * globalParams when no maps are given, and otherwise a new map of the global entries whose key
	 * appears in no given map. Example: globalParams {a=1, b=2} with maps [{a=9}] gives {b="2"},
	 * so the caller's a=9 wins.
	 */
	private Map<String, ?> buildCookies(boolean globalCache, Map<String, ?>... cookies) {
		if (!globalCache)
			return null;
		if ((cookies != null) && (cookies.length > 0)) {
			if ((globalParams == null || globalParams.isEmpty()) || (cookies == null) || (cookies.length <= 0)) {
				return null;
			} else {
		         Map<String, String> updateCookies = new HashMap<String, String>();
		         for (Map.Entry<String, ?> item : globalParams.entrySet()) {
		            boolean findCookie = false;
		            String key = item.getKey();
		            for (Map<String, ?> cookie : cookies) {
		               if (cookie.containsKey(key)){
		                  findCookie = true;
		                  break;
		               }
		             }
		             if (!findCookie){
		                  updateCookies.put(key, item.getValue().toString());
		             }
		         }
		         return updateCookies;  
			}
		} else {
			return globalParams;
		}
	}

	/**
	 * cookie is a map that receives the cookies set by the server; cookies are maps sent in the
	 * Cookie header.
	 */
	private String execute(String url, Map<String, String> requestParams,String requestMethod, Map<String, String> cookie, boolean globalCache,
			Map<String, ?>... cookies) throws IOException {

		//规则api：改写url，或直接给出结果
		if (RuleApiBridge.intercept(url)) {
			// RuleApiBridge may answer without any network call: null or "bridge:empty" gives
			// emptyOk(), and a "bridge:json:" prefix carries the response text after it. Any other
			// rewritten URL is fetched as a GET with the parameters dropped, so the URL alone
			// defines the request.
			url = RuleApiBridge.rewrite(url, requestParams);
			if (url == null || "bridge:empty".equals(url)) {
				return RuleApiBridge.emptyOk();
			}
			if (url.startsWith("bridge:json:")) {
				return url.substring("bridge:json:".length());
			}
			requestParams = new HashMap<String, String>();
			requestMethod = "GET";
		}
			
		//url特殊处理proxy,map转换到query
		boolean mainHostReq=false;
		// Requests to these two hosts leave the IP list empty below, so they always go by
		// hostname.
		if (url.startsWith("https://primary.example") || url.startsWith("https://secondary.example")) {
			mainHostReq=true;
		}
		// Only GET puts parameters in the URL; an existing '?' makes the separator '&', so
		// "/a?x=1" with {y=2} becomes "/a?x=1&y=2". The query survives toServer, which keeps
		// everything after the host.
		if (requestMethod.equals("GET")) {
			if (requestParams!=null && !requestParams.isEmpty()) {
				String encodeQuery = encodeQuery(requestParams);
				if (encodeQuery != null) {
					url += (url.indexOf("?") >= 0) ? "&" + encodeQuery : "?" + encodeQuery;
				}
			}
		}
		// A client derived with newBuilder shares the base client's connection pool and dispatcher
		// but gets its own timeouts: 30 s to connect and write, 60 s to read.
		OkHttpClient.Builder clientBuilder = HttpClientHolder.client.newBuilder()
				.connectTimeout(30*1000L, TimeUnit.MILLISECONDS)
				.writeTimeout(30*1000L, TimeUnit.MILLISECONDS)
				.readTimeout(60*1000L, TimeUnit.MILLISECONDS);
		CookieManager cm = null;
		if (cookie != null) {
			// Cookies are captured only when the caller supplied a map to receive them, and only
			// from the server that was requested.
			cm = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
			clientBuilder.cookieJar(new CookieJarAdapter(cm));
		}
		OkHttpClient client = clientBuilder.build();
		// Only the sent request is redirected; the host checks below still use the URL as it was
		// before toServer.
		Request.Builder requestBuilder = new Request.Builder().url(toServer(url));

		//在请求头中添加cookie
		StringBuilder cookieHeader = new StringBuilder();
		// Joins every entry of every map as key=value separated by ';' and drops the trailing ';',
		// so [{a=1},{b=2}] gives "a=1;b=2".
		if (cookies != null && cookies.length>0) {
			for (Map<String, ?> map : cookies) {
				for (Map.Entry<String, ?> item : map.entrySet()) {
					cookieHeader.append(item.getKey()).append("=").append(item.getValue().toString()).append(";");
				}
			}
			if (cookieHeader.length()>0) {
				cookieHeader.setLength(cookieHeader.length()-1);
			}
		}

		// The local name hides the static globalParams field for the rest of this method.
		Map<String, ?> globalParams = buildCookies(globalCache, cookies);
		if ((globalParams != null) && (!globalParams.isEmpty())) {
			// Adds a ';' between the caller's part and the global part, so "a=1" plus {b=2} gives
			// "a=1;b=2".
			if (cookieHeader.length()>0){
				cookieHeader.append(";");
			}
			for(Map.Entry<String, ?> en: globalParams.entrySet()){
				cookieHeader.append(en.getKey()).append("=")
				.append(en.getValue().toString()).append(";");
			}
			if (cookieHeader.length()>0){
				cookieHeader.setLength(cookieHeader.length()-1);
			}
		}

		if (cookieHeader.length()>0){
			requestBuilder.addHeader("Cookie", cookieHeader.toString());
		}

		// Every method other than GET is sent as a POST form, and a null value becomes an empty
		// field. A reflection failure is rethrown as RuntimeException, which requestQuietly does
		// not catch.
		if (!requestMethod.equals("GET")) {
			try {
				//通过反射构造okhttp3的表单
				Class<?> formBodyBuilderClass= Class.forName("okhttp3.FormBody$Builder");
				Object formBodyBuilder=formBodyBuilderClass.getConstructor().newInstance();

				//取得表单构建器的add(String, String)方法
				Method formBodyAddMethod=formBodyBuilder.getClass().getMethod("add",String.class,String.class);
				//填充内容
				if (requestParams != null) {
					for (String key:requestParams.keySet()) {
						if (requestParams.get(key)!=null) formBodyAddMethod.invoke(formBodyBuilder,key,requestParams.get(key));
						else formBodyAddMethod.invoke(formBodyBuilder,key,"");
					}
				}
                FormBody formBody=(FormBody) formBodyBuilder.getClass().getMethod("build").invoke(formBodyBuilder);
				requestBuilder.post(formBody);
			} catch (Exception e ){
				throw new RuntimeException(e);
			}
		}

		// For hosts other than the two main ones, StringUtil.getDomainIps supplies addresses to
		// try in turn; an empty list means the request goes by hostname.
		List<String> urls = null;
		if (mainHostReq)
			urls = new ArrayList<String>();
		else 
		    urls = StringUtil.getDomainIps(url);
	    if (urls.size() > 0) {
	        //如果有ip的话，直接用ip访问
	        for (String hostUrl : urls) {
	        	if (hostUrl!=null) {
		            // Each dotted string is parsed into bytes for InetAddress.getByAddress; "200"
		            // casts to the byte -56, which getByAddress reads back as 200. A null entry
		            // skips this step.
		            String[] ipd = hostUrl.split("\\.");
		            byte[] ipaddr = new byte[ipd.length];
		            for (int i = 0, cnt = ipd.length; i < cnt;  i++) {
		                ipaddr[i] = (byte)Integer.parseInt(ipd[i]);
		            }
		            clientBuilder.proxy(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(InetAddress.getByAddress(ipaddr), 80)));   
	        	}
	            // A non-2xx reply closes the response and throws, which ends the loop, so any
	            // remaining addresses are not tried.
	            Response response = client.newCall(requestBuilder.build()).execute();
	            if (!response.isSuccessful()){
	            	Log.i("HttpEngine","Unexpected code " + response);
	            	response.close();
	            	throw new IOException("Unexpected code " + response);
	            }
	            // Copies each received cookie into the caller's map, overwriting entries with the
	            // same name.
	            if (cookie != null) {
	               List<HttpCookie> receivedCookies = cm.getCookieStore().getCookies();
	               if ((receivedCookies != null) && (!receivedCookies.isEmpty())) {
	                  for (int i = 0; i < receivedCookies.size(); i++) {
	                     cookie.put(receivedCookies.get(i).getName(), receivedCookies.get(i).getValue());
	                  }
	               }
	            }
	            String body = response.body().string();
	            response.body().close();

	            // An empty body gives null. The two gateway prefixes return the body raw, and
	            // anything else goes through XorCipher.decrypt keyed by CachedValueHolder's cached
	            // value; a null decrypt result moves on to the next address.
	            if (body == null || body.equals("")) {
	            	Log.i("HttpEngine","response is null");
		           return null;
		        } else if (url.startsWith("https://primary.example") || url.startsWith("https://secondary.example")) {
		        	//check是否作为规则api使用
		        	return RuleApiBridge.reshape(url, body);
		        } else if ((url.startsWith("http://live-gateway.example/api/")) || (url.startsWith("http://signout-gateway.example/api/account/v1"))) {
		           return body;
	            } else {
	            	String decrypted = XorCipher.decrypt(body, CachedValueHolder.getCachedValue());
	            	if(decrypted != null){
	            		return decrypted;
	            	}
	            }
	        }//end of for
	        // Reached when no address produced a non-null decrypted body.
	        return null;
	    } else {
		   //直接用域名访问
		   Response response = client.newCall(requestBuilder.build()).execute();
	          if (!response.isSuccessful()){
	        	  Log.i("HttpEngine","Unexpected code " + response);
	        	  response.close();
	        	  throw new IOException("Unexpected code " + response);
	          }
	          if (cookie != null) {
	             List<HttpCookie> receivedCookies = cm.getCookieStore().getCookies();
	             if ((receivedCookies != null) && (!receivedCookies.isEmpty())) {
	                for (int i = 0; i < receivedCookies.size(); i++) {
	                   cookie.put(receivedCookies.get(i).getName(), receivedCookies.get(i).getValue());
	                }
	             }
	          }
	          String body = response.body().string();
	          response.body().close();
	          if (body == null || body.equals("")){
	        	  Log.i("HttpEngine","response is null");
	        	  return null;
	          } else if ((url.startsWith("https://primary.example")) || (url.startsWith("https://secondary.example"))) {
	        	  //check是否作为规则api使用
	        	  return RuleApiBridge.reshape(url, body); 
	          } else if ((url.startsWith("http://live-gateway.example/api/")) || (url.startsWith("http://signout-gateway.example/api/account/v1"))) {
	              return body;
              }
	          // The decrypt result is returned even when it is null.
	          return XorCipher.decrypt(body, CachedValueHolder.getCachedValue());
	    } //end of else
	}

	/**
	 * @param globalCache 如果开启此标示，那么一些全局的cache将被加入cookie
	 */
	public <T> T requestAs(String url, Map<String, String> requestParams, Type typeOfT, String requestMethod, boolean globalCache, Map<String, ?>... cookies) {
    	String result = request(url, requestParams, requestMethod, globalCache, cookies);
    	// A GET to a URL that RuleApiBridge intercepts, which returns null or empty text, is
    	// retried once after 500 ms. Any Throwable during the retry is swallowed, keeping the
    	// earlier result.
    	if (("GET".equals(requestMethod)) && (RuleApiBridge.intercept(url))
	          && ((result == null) || result.equals(""))) {
	          // 针对一些特殊的api进行重试
	        	try {
	        		// 空响应先落标记再重试
	        		ReadwCrashCatcher.mark("HTTP retry " + (url == null ? "" : url.substring(0, Math.min(120, url.length()))));
	        		Thread.sleep(500L);
	            	result = request(url, requestParams, requestMethod, globalCache, cookies);
	        	}catch (Throwable e) {
	        	}
	      }
    	if (result != null && !result.equals("")) {
	        Gson gson = new Gson();
	        return gson.fromJson(result, typeOfT);
    	} else {
    		try {
    			// Empty results are marked with up to 150 characters of the URL before null is
    			// returned; a failure of the marking itself is ignored.
    			ReadwCrashCatcher.mark("HTTP null " + (url == null ? "" : url.substring(0, Math.min(150, url.length()))));
    		} catch (Throwable e) {
    		}
    		return null;
    	}
	}

	/**
	 * The URL is used as given, without buildUrl; the declared IOException is never thrown,
	 * because requestQuietly returns null instead.
	 */
	public <T> T getObject(String url, Map<String, String> requestParams, Type typeOfT, Map<String, ?>... cookies) throws IOException {
		String result = requestQuietly(url, requestParams, "GET", true, cookies);
        if (result != null && !result.equals("")) {
	        Gson gson = new Gson();
	        return gson.fromJson(result, typeOfT);
        } else return null;
	}

	/**
	 * Returns the response text as it is; no parsing happens here.
	 */
	public String getString(String url, Map<String, String> requestParams, Type typeOfT, Map<String, ?>... cookies) throws IOException {
		return requestQuietly(url, requestParams, "GET", true, cookies);
	}
	
    /**
     * Same as getObject, but the parameters are sent as a POST form.
     */
    public <T> T postObject(String url, Map<String, String> requestParams, Type typeOfT, Map<String, ?>... cookies) throws IOException {
		String result = requestQuietly(url, requestParams, "POST", true, cookies);
        if (result != null && !result.equals("")) {

	        Gson gson = new Gson();
	        return gson.fromJson(result, typeOfT);
        } else return null;
	}

	/**
	 * Shared generator that gives each built URL a t value from 0 to 9999.
	 */
	public static final Random random = new Random();

	/**
	 * Absolute URLs pass unchanged. On the debug channel (NetToolUtil.channel equal to
	 * debugChannel), paths go to one of two staging hosts; otherwise the first matching rule picks
	 * the host, in this order: "/tip", RemoteApi.hostPatterns, "/userDl/download/", "/perw/",
	 * "/pay/", "/vip/", then the general host. A path containing both "/pay/" and "/vip/"
	 * therefore goes to the billing gateway. Each result gets the v6 prefix and a t parameter.
	 */
	public static String buildUrl(String url) {
		String res = url;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return res;
		}
		// 调试渠道
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			if (url.contains("/tip")) {
				res = "http://billing-staging.example/api/m/mc/v6" + url
						+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
						+ random.nextInt(10000);
			} else {
				res = "http://service-staging.example/api/m/mc/v6" + url
						+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
						+ random.nextInt(10000);
			}
		} else {
			// 正式环境
			if (url.contains("/tip")) {
				res = "https://billing.example/api/m/mc/v6" + url
						+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
						+ random.nextInt(10000);
			} else {
				boolean rehost=false;
				// The patterns are copied before matching, and each one is treated as a regex
				// anchored at the start with ".*" appended, so the pattern "/user" matches
				// "/user/info"; regex metacharacters in a pattern keep their special meaning.
				List<String> patterns=new ArrayList<String>();
				if (RemoteApi.hostPatterns!=null) {
					for (String p : RemoteApi.hostPatterns) {
						patterns.add(p);
					}
				}
				for (String s:patterns) {
					Pattern p = Pattern.compile("^" + s + ".*");
					Matcher m = p.matcher(url);
					if (m.matches()) {
						rehost=true;
						break;
					}
				}
				if (rehost) {
					// 命中配置的路径规则
					res = "http://core.service.example/api/m/mc/v6"
							+ url + (url.indexOf("?") < 0 ? "?" : "&") + "t="
							+ random.nextInt(10000);

				} else if (url.contains("/userDl/download/")) {
					res = "http://core.service.example/api/m/mc/v6"
							+ url + (url.indexOf("?") < 0 ? "?" : "&") + "t="
							+ random.nextInt(10000);
				} else if (url.contains("/perw/")) {
					res = "http://gift.service.example/api/m/mc/v6"
							+ url + (url.indexOf("?") < 0 ? "?" : "&") + "t="
							+ random.nextInt(10000);
				} else if (url.contains("/pay/")) {
					// 充值相关接口
					res = "https://billing-gateway.example/api/m/mc/v6"
							+ url + (url.indexOf("?") < 0 ? "?" : "&") + "t="
							+ random.nextInt(10000);
				} else if (url.contains("/vip/")) {
					// vip相关接口
					res = "http://account.service.example/api/m/mc/v6"
							+ url + (url.indexOf("?") < 0 ? "?" : "&") + "t="
							+ random.nextInt(10000);
				} else {
					res = "http://general.service.example/api/m/mc/v6"
							+ url + (url.indexOf("?") < 0 ? "?" : "&") + "t="
							+ random.nextInt(10000);
				}
			}
		}
		return res;
	}

	/**
	 * Always builds an https v7 URL on MC_API_HOST, with '&' before t when u already has a query.
	 */
	public static String userUrl(String u) {
		return mcUserBase() + u + (u.indexOf("?") >= 0 ? "&" : "?") + "t="
				+ random.nextInt(10000);
	}

	/**
	 * Sends user API paths to the account host, or to the staging host on the debug channel.
	 */
	public static String userApiUrl(String url) {
		String res = null;
		// 调试渠道
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			res = "http://service-staging.example/api/m/mc/v6" + url
					+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
					+ random.nextInt(10000);
		} else {
			// 正式环境
			res = "http://account.service.example/api/m/mc/v6" + url
					+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
					+ random.nextInt(10000);
		}
		return res;
	}

	/**
	 * 贴吧相关的接口
	 */
	public static String tiebaUrl(String url) {

		// Forum paths go to the forum host, or to the staging host on the debug channel, with the
		// usual t parameter.
		String res = null;
		// 调试渠道
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			res = "http://service-staging.example/api/m/mc/v6" + url
					+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
					+ random.nextInt(10000);
		} else {
			// 正式环境
			res = "http://forum.service.example/api/m/mc/v6" + url
					+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
					+ random.nextInt(10000);
		}
		return res;
	}

	/**
	 * Prints a marker line and returns the account base; the channel is not read.
	 */
	public static String formatChannel() {
		System.out.println("===format channel===");
		return mcAccountBase();
	}

	/**
	 * 基础资源的接口
	 */
	public static String resourceUrl(String url) {

		// Resource paths go to the assets host, or to the staging host on the debug channel.
		String res = null;
		// 调试渠道
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			res = "http://service-staging.example/api/m/mc/v6" + url
					+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
					+ random.nextInt(10000);
		} else {
			// 正式环境
			res = "http://assets.service.example/api/m/mc/v6" + url
					+ (url.indexOf("?") < 0 ? "?" : "&") + "t="
					+ random.nextInt(10000);
		}
		return res;
	}

	/**
	 * context "/c" with url "/x" gives "/c/v7/x?t=" followed by a random number from 0 to 9999.
	 */
	public static String versionedUrl(String context, String url) {
		return context + "/" + "v7" + url
				+ (url.indexOf("?") >= 0 ? "&" : "?") + "t="
				+ random.nextInt(10000);
	}

	/**
	 * Unlike the API builders, stat URLs get no t parameter.
	 */
	public static String statUrl(String url) {
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			//调试环境
			return "http://metrics-staging.example/stat" + url;
		} else {
			//正式环境
			return "http://metrics.example/stat" + url;
		}
	}

	public static String staticUrl(String url) {
		if (NetToolUtil.channel != null && NetToolUtil.channel.equals(NetToolUtil.debugChannel)) {
			//调试环境
			return "http://service-staging.example/static/selbezo" + url;
		} else {
			//正式环境
			return "http://content.example/static/selbezo" + url;
		}
	}

	/**
	 * Only values are URL-encoded, and keys are appended raw; {a="x y"} gives "a=x+y". The map
	 * must not be empty, because the trailing-'&' trim would then ask for substring(0, -1);
	 * execute checks this before calling.
	 */
	private String encodeQuery(Map<String, String> requestParams) {
		if (requestParams == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (String key : requestParams.keySet()) {
			sb.append(key).append("=");
			try {
				sb.append(URLEncoder.encode(requestParams.get(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			sb.append("&");
		}
		return sb.substring(0, sb.length() - 1);
	}

	/**
	 * Builds a multipart form whose "faceFile" part is the profile file in external storage, and
	 * bypasses execute, so neither RuleApiBridge nor globalParams apply. The read timeout is 180
	 * s. A successful non-empty body is returned after XorCipher.decrypt; any other status or any
	 * exception inside the try gives null.
	 */
	public String uploadProfile(Map<String, String> cookies, String url, Object... params) {
		OkHttpClient client = HttpClientHolder.client.newBuilder()
				.connectTimeout(30*1000L, TimeUnit.MILLISECONDS)
				.writeTimeout(30*1000L, TimeUnit.MILLISECONDS)
				.readTimeout(180*1000L, TimeUnit.MILLISECONDS)
				.build();

		MultipartBody.Builder sb = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("faceFile", "profile",
						RequestBody.create(MediaType.parse("application/octet-stream"),
								new File(Environment.getExternalStorageDirectory(), "mctools/user/profile")));

		if (params != null) {
	         // An odd parameter count throws before the request; this check sits outside the try,
	         // so the exception reaches the caller.
	         if ((params.length > 0) && (params.length % 2 != 0)) {
	            throw new IllegalArgumentException("Must specify an even number of parameter names/values");
	         }
	         if (params.length > 0) {
	            for (int i = 0; i < params.length; i += 2) {
	               sb.addFormDataPart(String.valueOf(params[i]), String.valueOf(params[i + 1]));
	            }
	         }
	     }
		MultipartBody requestBody = sb.build();
		Request.Builder r = new Request.Builder().url(toServer(url));
		// Cookies go in a single header built as key=value joined by ';', with the trailing ';'
		// removed.
		if (cookies != null && cookies.size() > 0) {
			// 通过Cookie头传递
			StringBuilder cookie = new StringBuilder();
	         if (cookies != null) {
	            for (String key : cookies.keySet()) {
	               System.out.println(key);
	               cookie.append(key).append("=").append(cookies.get(key).toString()).append(";");
	            }
	         }
	         if (cookie.length()>0){
		         cookie.setLength(cookie.length()-1);
		     }
	         r.addHeader("Cookie", cookie.toString());
         }
		 try {
			 Response response = client.newCall(r.post(requestBody).build()).execute();
	          if (response.isSuccessful()) {
	        	  String body = response.body().string();
					if (body == null || body.equals("")) {
						Log.i("HttpEngine","response is null");
						return null;
					} else {
						String decrypted = XorCipher.decrypt(body, CachedValueHolder.getCachedValue());
						Log.i("HttpEngine","response: " + decrypted);
						return decrypted;
					}
	          }
	          response.close();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return null;
	}

	/**
	 * URLs containing "/img_validate/code" are answered locally. Any other URL is fetched, and the
	 * result has two slots: [0] holds the value of a cookie named UDBSESSIONID (matched without
	 * regard to case) or null, and [1] holds the decoded Bitmap or null. An IOException leaves the
	 * slots null, while an error during closing is rethrown.
	 */
	public Object[] fetchValidateCode(String url) throws Throwable {
		if ((url != null) && (url.contains("/img_validate/code"))) {
			return localValidateCode();
		}
		Object[] objs = new Object[]{null, null};
		InputStream is = null;
	      ByteArrayOutputStream bos = null;
	      CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	      try {
	    	  OkHttpClient client = HttpClientHolder.client.newBuilder()
	  				.connectTimeout(30*1000L, TimeUnit.MILLISECONDS)
	  				.writeTimeout(30*1000L, TimeUnit.MILLISECONDS)
	  				.readTimeout(180*1000L, TimeUnit.MILLISECONDS)
	  				.cookieJar(new CookieJarAdapter(cm))
	  				.build();
	    	  Request.Builder r = new Request.Builder().url(toServer(url));
	    	  Response response = client.newCall(r.build()).execute();
	          if (response.isSuccessful()) {
	        	  List<HttpCookie> receivedCookies = cm.getCookieStore().getCookies();
	        	  if (receivedCookies != null && receivedCookies.size() > 0) {
	        		  for (int i=0; i<receivedCookies.size(); i++) {
	        			  if (receivedCookies.get(i).getName().equalsIgnoreCase("UDBSESSIONID")){
	        				  objs[0] = receivedCookies.get(i).getValue();
							  break;
	        			  }
	        		  }
	        	  }
	        	  is = response.body().byteStream();
	        	  bos = new ByteArrayOutputStream();
	        	  // Copies the body in 1024-byte chunks into memory, because
	        	  // BitmapFactory.decodeByteArray needs the whole image as one array.
	        	  byte[] buffer = new byte[1024];
	        	  int len = 0;
	        	  while ((len = is.read(buffer)) != -1) {
						bos.write(buffer, 0, len);
	              }
	              byte[] data = bos.toByteArray();
	              objs[1] = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
	    	  response.close();
			} catch (IOException e){
	    	 e.printStackTrace();
	      } finally {
	    	  try {
	    		  if (is != null) is.close();
	    		  if (bos != null) bos.close();
	    	  } catch (Throwable e2){
	    		  throw e2;
	    	  }
	      }
	      return objs;
	}
	
	/**
	 * Draws a captcha without any network call: four digits, each character 48 plus 0..9, which
	 * gives '0' to '9', on a 160x60 bitmap with five random lines. Returns [text, bitmap] in the
	 * same two-slot shape as fetchValidateCode.
	 */
	private static Object[] localValidateCode() {
		Random r = new Random();
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < 4; i++) {
	      sb.append((char)(48 + r.nextInt(10)));
	    }
	    String randomLetters = sb.toString();
	    
	    Bitmap image = Bitmap.createBitmap(160, 60, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(image);
	    canvas.drawColor(-792880);

	    Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    for (int i = 0; i < 5; i++) {
	      // ORing in 0xFF000000 sets the alpha bits, so each line is fully opaque.
	      paint.setColor(0xFF000000 | r.nextInt(7829367));
	      paint.setStrokeWidth(1 + r.nextInt(2));
	      canvas.drawLine(r.nextInt(160), r.nextInt(60), r.nextInt(160), r.nextInt(60), paint);
	    }

	    paint.setTypeface(Typeface.DEFAULT_BOLD);
	    paint.setTextSize(38.0F);
	    paint.setColor(-9287911);

	    for (int i = 0; i < randomLetters.length(); i++) {
	      // save and restore around the rotation keep one digit's angle from adding to the next
	      // one's.
	      canvas.save();
	      // The digits sit at x = 16, 50, 84 and 118, each rotated by -10 to 10 degrees around (x,
	      // 32) and drawn on baseline 44.
	      float x = 16 + i * 34;
	      float y = 32.0F;
	      canvas.rotate(r.nextInt(21) - 10, x, y);
	      canvas.drawText(String.valueOf(randomLetters.charAt(i)), x, 44.0F, paint);
	      canvas.restore();
	    }
	    return new Object[]{randomLetters, image};
	}
	
}
