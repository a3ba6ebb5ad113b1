/*
 * Shows an article or web page in a WebView and lets page scripts drive native screens. onCreate
 * reads the intent extras, or the launching URI's query parameters when no url extra is given. It
 * then configures the WebView and its clients and calls loadPage, which does one of several
 * things: renders held article HTML, waits for readwLoadArticle's background fetch, fetches
 * article HTML through reloadArticleHtml, loads a same-host URL, or hands any other URL to the
 * system. Page scripts call back through the JsToJava object registered as "mctools". Those calls
 * rewrite shared fields such as url, objectId, imageUrl, articleHtml and shareInfo, and background
 * work posts results back with runOnUiThread after checking isFinishing.
 */
package com.duowan.groundhog.mctools.activity.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.cyberplayer.core.BVideoView;
import com.duowan.groundhog.mctools.MyApplication;
import com.duowan.groundhog.mctools.R;
import com.duowan.groundhog.mctools.ReadwCrashCatcher;
import com.duowan.groundhog.mctools.activity.MainActivity;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoPlayingActivity;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoReadyHandler;
import com.duowan.groundhog.mctools.activity.baiduvideo.VideoViewPlayingActivity;
import com.duowan.groundhog.mctools.activity.base.BaseActionBarActivity;
import com.duowan.groundhog.mctools.activity.caricature.CaricatureReadActivity;
import com.duowan.groundhog.mctools.activity.caricature.CaricatureProgressCache;
import com.duowan.groundhog.mctools.activity.comment.CommentActivity;
import com.duowan.groundhog.mctools.activity.community.TopicDetailActivity;
import com.duowan.groundhog.mctools.activity.mycontribute.ShowAllTopicActivity;
import com.duowan.groundhog.mctools.activity.reward.RewardDialog;
import com.duowan.groundhog.mctools.activity.reward.RewardRankActivity;
import com.duowan.groundhog.mctools.activity.user.UserHomePageActivity;
import com.duowan.groundhog.mctools.activity.video.VideoDetailActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoDownloadService;
import com.duowan.groundhog.mctools.activity.web.service.VideoManagerActivity;
import com.duowan.groundhog.mctools.activity.web.service.VideoTypeUtils;
import com.duowan.groundhog.mctools.mcfloat.DisplayHelper;
import com.duowan.groundhog.mctools.share.SharePlaformActivity;
import com.selbezo.app.widget.gifsupport.GifImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbezo.app.api.ApiClient;
import com.selbezo.app.util.GameUtils;
import com.selbezo.app.util.ImageLoader;
import com.selbezo.app.util.UiUtil;
import com.selbezo.netapi.http.HttpEngine;
import com.selbezo.base.Engine;
import com.selbezo.compat.RuleApiBridge;
import com.selbezo.core.callback.ApiCallback2;
import com.selbezo.core.crash.LogRecorder;
import com.selbezo.model.entity.JsToJavaResponse;
import com.selbezo.model.entity.ShareEntity;
import com.selbezo.model.entity.ShareInfoRespone;
import com.selbezo.model.entity.StringUtils;
import com.selbezo.model.entity.WebEntity;
import com.selbezo.model.entity.loginentity.UserInfo;
import com.selbezo.model.entity.loginentity.UserSimple;
import com.selbezo.model.entity.reward.CanBeRewardResult;
import com.selbezo.model.enums.McResourceBaseObjectTypeEnums;
import com.selbezo.model.persistence.VideoDownLoadItem;
import com.selbezo.model.result.CommentLikeNumResult;
import com.selbezo.netapi.RewardApi;
import com.selbezo.netapi.response.RewardCallback;
import com.selbezo.persistence.VideoDownloadDao;
import com.selbezo.pesdk.util.McInstallInfoUtil;
import com.selbezo.util.AppPreferences;
import com.selbezo.util.FileUtil;
import com.selbezo.util.LogUtil2;
import com.selbezo.util.NetToolUtil;
import com.selbezo.util.StatisticsUtil;
import com.selbezo.util.StringUtil;
import com.selbezo.util.ToastUtil;
import com.selbezo.util.network.HttpClientHolder;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to gestures on the WebView. Only onFling acts: it opens comments or closes the page. The
 * other callbacks return false or do nothing, so the WebView still gets every touch.
 */
public class WebDirectionsActivity extends BaseActionBarActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * Fixed skeleton page: a 150px pulsing block and three pulsing bars on the same background
	 * colours as readwSkeletonHtml, with no cover image or title.
	 */
	private static final String READW_SKELETON = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{margin:0;padding:0;background:#FBF6EA;}.sk{padding:14px}.sk .b{background:#F1E6CE;border-radius:8px;margin-bottom:10px;animation:pu 1.1s ease-in-out infinite}@keyframes pu{0%,100%{opacity:.55}50%{opacity:1}}.sk .h{height:150px}.sk .l{height:16px}.sk .l.w70{width:70%}.sk .l.w50{width:50%}.tip{color:#bda98a;font-size:13px;text-align:center;padding:22px 0}</style></head><body><div class=\"sk\"><div class=\"b h\"></div><div class=\"b l w70\"></div><div class=\"b l\"></div><div class=\"b l w50\"></div></div><div class=\"tip\">正在加载…</div></body></html>";

	private final String										TAG = "WebDirectionsActivity";
	/**
	 * Random per-install id, persisted by saveUserId and sent as the ui parameter in
	 * reportVideoStat.
	 */
	private String												userId;
	/**
	 * Download record matched to the current page's image inside sendDownloadInfo; reset to null
	 * at the end of every call.
	 */
	private VideoDownLoadItem									currentDownload;
	private VideoDownloadDao									downloadDao;
	/**
	 * Checks and downloads the native video libraries; it reports progress through
	 * downloadHandler.
	 */
	private VideoReadyHandler									videoReadyHandler;
	private String												title;
	/**
	 * Article HTML held in memory. When it is non-null, loadPage renders it directly and onResume
	 * does not step back in the WebView history.
	 */
	private String												articleHtml;
	private WebView												webView;
	/**
	 * Article id used for comments, favorites, likes and comic progress. onCreate trims it and
	 * requires it to parse as an int; reloadArticleHtml and innerJump replace it later.
	 */
	private String												objectId;
	private GestureDetector										gestureDetector;
	/**
	 * Page URL. It comes from the extras or the launching URI, is replaced by innerJump, and
	 * reloadArticleHtml sets it to a data: URL.
	 */
	private String												url;
	/**
	 * Cover image URL. It also keys the lookup of the matching download record in
	 * sendDownloadInfo.
	 */
	private String												imageUrl;
	private ImageView												favoriteView;
	/**
	 * Favorite state for the current article, set by the favorite API callbacks and read by the
	 * favorite button.
	 */
	private boolean												favorited;
	/**
	 * Set before the like request is sent, so a second tap on the like button only shows a toast.
	 */
	private boolean												liked;
	private TextView												likeCountView;
	/**
	 * Like count from loadCommentCount; likeHandler increments it on a successful like.
	 */
	private int													likeCount;
	/**
	 * Self reference set in onCreate and used as the Context from inner and anonymous classes.
	 */
	WebDirectionsActivity hostActivity;
	/**
	 * When true, onResume skips the comic progress injection, and comment and favorite clicks also
	 * log news statistics.
	 */
	private boolean												isNews;
	/**
	 * Video metadata filled by fetchVideoInfo on an executor thread and read by reportVideoStat's
	 * requests.
	 */
	private String videoTitle;
	private String sourceName;
	private String channelId;

	/**
	 * Appends the id and ".html" to a fixed article path; for id 42 the result ends in
	 * "/article/app/42.html". isOwnPage passes it through HttpEngine.toServer with id 0 only to
	 * learn the host.
	 */
	public static String buildArticleUrl(long articleId) {
		return "https://content.example/article/app/" + articleId + ".html";
	}

	/** 是否本应用文章站点（HttpEngine.serverHost 所指）的页面：只有这些页面在本页带 mctools 桥加载 */
	private static boolean isOwnPage(String pageUrl) {
		// Compares hosts case-insensitively. A null URL, or one with no host, counts as foreign.
		// Path and query are ignored, so any page on the article server's host passes.
		String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(HttpEngine.toServer(buildArticleUrl(0))).getHost());
	}

	/**
	 * Returning false lets the touch listener report the event as unhandled, so the WebView still
	 * scrolls and clicks normally while the detector keeps tracking for flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the page from the intent. The order matters: extras first, then the readw fetch,
		// then the URI fallback, the objectId check, the WebView setup and finally loadPage plus
		// the bridge.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_direction_acitivity);
		hostActivity = this;
		// An empty stored id means first use. A random double such as "0.7341..." becomes the id
		// and is saved so later launches reuse it.
		userId = loadUserId();
		if(userId.equals("")){
			userId = Double.toString(Math.random());
			saveUserId();
		}
		// The activity itself is the listener; the WebView's touch listener feeds this detector
		// every MotionEvent.
		gestureDetector = new GestureDetector(this);
		title = getIntent().getStringExtra("title");
		articleHtml = getIntent().getStringExtra("mod_html");
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		objectId = intent.getStringExtra("objectId");
		imageUrl = intent.getStringExtra("image");
		isNews = intent.getBooleanExtra("news", false);
		// 原生文章：按 readw_cid 异步拉取文章 HTML
		readwCid = intent.getLongExtra("readw_cid", 0L);
		readwPending = (readwCid > 0 && articleHtml == null);
		if (readwPending) readwLoadArticle();
		// Only when no url extra exists does the launching URI supply title, url, objectId and
		// image. Those values replace any extras of the same meaning.
		if (StringUtils.isEmpty(url)) {
			android.net.Uri uri = getIntent().getData();
			if (uri != null) {
				title = uri.getQueryParameter("title");
				url = uri.getQueryParameter("mctoolsurl");
				objectId = uri.getQueryParameter("objectId");
				imageUrl = uri.getQueryParameter("mctoolimage");
				String sNews = uri.getQueryParameter("news");
				if (!StringUtils.isEmpty(sNews)) {
					// The news parameter marks news only when it reads as 0. A non-numeric value
					// such as "abc" also defaults to 0 and sets isNews; "1" leaves it false.
					Integer newsFlag = StringUtil.parseIntOrDefault(sNews, 0);
					if (newsFlag != null && newsFlag == 0) {
						isNews = true;
					}
				}
			}
		}
		// The trimmed id must parse as an int. A value like "12a" shows an error toast and closes
		// the page before any view is set up; a null id skips the check.
		if (objectId != null) {
			try {
				objectId = objectId.trim();
				Integer.parseInt(objectId);
			} catch (Exception e) {
				ToastUtil.showText(getApplicationContext(), ":-O出错了~");
				finish();
				return;
			}
		}
		// The bar title stays empty, back navigation is enabled, and the favorite button shares
		// clickListener with the other buttons.
		setTitleText("");
		setBackKeyEnabled(true);
		showFavoriteButton(clickListener);
		webView = (WebView) this.findViewById(R.id.web);
		try{
			// The background colour call is wrapped so that any failure in it does not stop page
			// setup.
			webView.setBackgroundColor(0xFFFBEDD7);
		}catch(Throwable t){
			
		}
		// JavaScript is required by the mctools bridge and by every "javascript:" URL this class
		// loads.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Passes the detector's result through. Since the listener's callbacks return
				// false, the WebView normally handles the touch as well.
				return gestureDetector.onTouchEvent(event);
			}
		});
		favoriteView = (ImageView) findViewById(R.id.favorite_view);
		likeCountView = (TextView) findViewById(R.id.like_tv);
		View likeLayout = findViewById(R.id.like_layout);
		TextView commentBtn = (TextView) findViewById(R.id.comment_bt);
		commentBtn.setOnClickListener(clickListener);
		likeLayout.setOnClickListener(clickListener);
		// Pages may open windows by script; together with the settings below the page is laid out
		// at screen width with zoom disabled.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
		
	    webView.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小     
		// Keeps the fullscreen video view and its callback so onHideCustomView can put the WebView
		// back.
		webView.setWebChromeClient(new WebChromeClient() {
			private View																		customView						= null;
			private android.webkit.WebChromeClient.CustomViewCallback	customViewCallback			= null;

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				LogRecorder.getInstance().record("loading","web Directions - onProgressChanged- newProgress:"+newProgress);
				LogRecorder.getInstance().flush();
				// Progress at or below 50 is ignored; the first update above 50 hides the loading
				// indicator, often before onPageFinished.
				if (!(newProgress > 50)) {
					return;
				}
				if(isLoading()){
					LogRecorder.getInstance().record("loading","web Directions - onProgressChanged- hide loading");
					LogRecorder.getInstance().flush();
					hideLoading();
				}
				
			}


			@Override
			public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
				// Swaps the WebView out for the fullscreen view in the same parent. If a callback
				// is already held, the callback is told to hide and cleared instead, and the new
				// view is not added.
				if (customViewCallback == null) {
					ViewGroup parentViewGroup = (ViewGroup) webView.getParent();
					parentViewGroup.removeView(webView);
					parentViewGroup.addView(view);
					customView = view;
					customViewCallback = callback;
				} else {
					customViewCallback.onCustomViewHidden();
					customViewCallback = null;
					
				}
			}

			@Override
			public void onHideCustomView() {
				// Restores the WebView into the parent that held the fullscreen view, and notifies
				// the held callback first if there is one.
				if (this.customView != null) {
					if (this.customViewCallback != null) {
						this.customViewCallback.onCustomViewHidden();
						this.customViewCallback = null;
					}
					ViewGroup parentViewGroup = (ViewGroup) customView.getParent();
					parentViewGroup.removeView(customView);
					parentViewGroup.addView(webView);
					this.customView = null;
				}
			}

		});

		// Returning true from the String overload stops the WebView from following links itself;
		// navigation goes through bridge calls instead.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LogRecorder.getInstance().record("loading","web Directions - onReceivedError- hide loading");
				LogRecorder.getInstance().flush();
				// Load errors hide the loading indicator so it does not stay on screen over an
				// error page.
				hideLoading();
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				LogRecorder.getInstance().record("loading","web Directions - onReceivedSslError- hide loading");
				LogRecorder.getInstance().flush();
				// After calling the default SSL handling, only the loading indicator is hidden.
				hideLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				LogRecorder.getInstance().record("loading","web Directions - onPageFinished- hide loading");
				LogRecorder.getInstance().flush();
				hideLoading();
				// While paused, the autoplay script is skipped so video does not start in the
				// background.
				if(paused ){
					return;
	            }  
				// 页面加载完成后自动播放页面中的第一个视频
				webView.loadUrl("javascript: var v=document.getElementsByTagName('video')[0]; v.play(); ");
			}
		});

		// The page load is requested before the bridge is registered. The load itself runs later,
		// on the UI thread.
		loadPage();
		webView.addJavascriptInterface(new JsToJava(), "mctools");
		// The handler created here reports native video library download progress through
		// downloadHandler.
		videoReadyHandler = new VideoReadyHandler(hostActivity,downloadHandler);
	}

	/**
	 * Set in onPause and cleared in onResume; onPageFinished reads it to skip autoplay.
	 */
	private boolean	paused		= false;
	/** 本次进入是否内跳导致（来自 JS 内跳），内跳时 finish 直接关页而不退回上一内跳 */
	private boolean navigatedInside = false;

	// 原生文章：异步加载
	private long readwCid = 0L;
	// 文章页 JS 通过 readwReady 回传的 docMark；未收到时重载一次
	private volatile String readwDocMark = "";
	/**
	 * True while readwLoadArticle is fetching. loadPage then leaves the WebView alone so the
	 * fetched HTML is not overwritten.
	 */
	private boolean readwPending = false;
	/** 文章：带占位图/标题的骨架屏 HTML */
	private static String readwSkeletonHtml(String title, String image) {
		// Ampersands are escaped first so the entities added next are not escaped twice; "A<B & C"
		// becomes "A&lt;B &amp; C".
		String safeTitle = title == null ? "" : title.replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;");
		StringBuilder sk = new StringBuilder();
		sk.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
				.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
				.append("<style>html,body{margin:0;padding:0;background:#FBF6EA;}")
				.append(".sk{padding:14px}")
				.append(".sk .b{background:#F1E6CE;border-radius:8px;margin-bottom:10px;animation:pu 1.1s ease-in-out infinite}")
				.append("@keyframes pu{0%,100%{opacity:.55}50%{opacity:1}}")
				.append(".sk .h{height:150px}.sk .l{height:16px}.sk .l.w70{width:70%}.sk .l.w50{width:50%}")
				.append(".sk .cv{width:100%;max-height:300px;border-radius:10px;margin-bottom:12px;display:block}")
				.append(".sk .tt{font-size:19px;color:#3d2f1e;font-weight:bold;line-height:1.45;margin:2px 0 14px}")
				.append(".tip{color:#bda98a;font-size:13px;text-align:center;padding:18px 0}")
				.append("</style></head><body><div class=\"sk\">");
		// A cover image is shown only for values starting with "http", which covers https. Double
		// quotes are removed because they would end the src attribute; any other value gets a
		// plain pulsing block.
		if (image != null && image.startsWith("http")) {
			sk.append("<img class=\"cv\" src=\"")
					.append(image.replace("\"", "")).append("\"/>");
		} else {
			sk.append("<div class=\"b h\"></div>");
		}
		if (safeTitle.length() > 0) {
			sk.append("<div class=\"tt\">").append(safeTitle).append("</div>");
		}
		sk.append("<div class=\"b l w70\"></div><div class=\"b l\"></div><div class=\"b l w50\"></div>")
				.append("</div><div class=\"tip\">正在加载…</div></body></html>");
		return sk.toString();
	}
	/**
	 * Fetches article HTML on a named thread and renders it on the UI thread. It then loads
	 * comments and schedules one reload check. The fields are copied into finals first, so later
	 * changes to title or imageUrl do not affect this fetch.
	 */
	private void readwLoadArticle() {
		final long cid = readwCid;
		final String t = title == null ? "" : title;
		final String img = imageUrl == null ? "" : imageUrl;
		new Thread(new Runnable() {
			public void run() {
				long t0 = System.currentTimeMillis();
				// Fallback body shown when the fetch throws, so the page never stays blank.
				String html = "<div style=\"padding:20px;color:#8a7a5f;font-size:14px\">内容加载失败，请返回重试。</div>";
				try { html = RuleApiBridge.articleHtml(cid, t, img, false); } catch (Throwable th) {}
				final long ms = System.currentTimeMillis() - t0;
				final String fh = html;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							// A result that arrives after the page started closing is dropped.
							if (isFinishing()) return;
							ReadwCrashCatcher.mark("ART1 loaded cid=" + cid + " ms=" + ms);
							articleHtml = fh;
							readwPending = false;
							if (webView != null) {
								webView.loadDataWithBaseURL(null, fh, "text/html", "utf-8", null);
								// 正文先落地，再异步注入评论
								readwLoadComments(cid);
								// 1.6s 后仍未收到本文的 readwReady，则重载一次
								final String want = String.valueOf(cid);
								// One check after 1.6 s. For cid 42 the wanted mark is "42". If
								// the page has called readwReady("42"), nothing happens; otherwise
								// the same HTML is loaded once more and no further checks are
								// scheduled.
								webView.postDelayed(new Runnable() {
									public void run() {
										try {
											if (isFinishing() || webView == null) return;
											if (want.equals(readwDocMark)) return;
											ReadwCrashCatcher.mark("ART1 retry load cid=" + cid);
											webView.loadDataWithBaseURL(null, fh, "text/html", "utf-8", null);
										} catch (Throwable th2) {}
									}
								}, 1600);
							}
						} catch (Throwable th3) {}
					}
				});
			}
		}, "readw-article").start();
	}
	/**
	 * Fetches the comment payload on its own thread and injects it into the already loaded article
	 * through a script. An empty payload, a finishing page or a null WebView leaves the page
	 * unchanged.
	 */
	private void readwLoadComments(final long cid) {
		new Thread(new Runnable() {
			public void run() {
				long t0 = System.currentTimeMillis();
				String raw = "";
				try { raw = RuleApiBridge.articleCommentsPayload(cid); } catch (Throwable th) {}
				final long ms = System.currentTimeMillis() - t0;
				final String payload = raw;
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (isFinishing() || webView == null) return;
							ReadwCrashCatcher.mark("ART2 comments cid=" + cid + " ms=" + ms + " len=" + payload.length());
							if (payload.length() == 0) return;
							// 负载：{h:评论 html, n:评论数}；不是 JSON 时整体当作评论 html
							String h = payload;
							int n = -1;
							try {
								// The payload {"h":"<p>..</p>","n":5} gives h as the HTML and n as
								// 5. Text that is not JSON makes the parse throw, so the whole
								// payload is used as HTML and n stays -1.
								JSONObject jo = new JSONObject(payload);
								h = jo.optString("h", payload);
								n = jo.optInt("n", -1);
							} catch (Throwable ignore) {}
							// The script looks for cmtsBody every 150 ms, up to 20 retries after
							// the first try, so it gives up after about 3 s. JSONObject.quote
							// turns h into a JS string literal. The count is written only when n
							// is 0 or more, so n=5 shows "5" and n=-1 leaves cmtCount alone.
							String js =
								"(function(){var t=0;function g(){var e=document.getElementById('cmtsBody');if(!e&&t++<20){setTimeout(g,150);return;}"
								+ "if(e){e.innerHTML=" + JSONObject.quote(h) + ";}"
								+ "var c=document.getElementById('cmtCount');if(c&&" + n + ">=0){c.innerHTML='" + n + "';}"
								+ "}g();})()";
							webView.loadUrl("javascript:" + js);
						} catch (Throwable th2) {}
					}
				});
			}
		}, "readw-comments").start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil2.log("WebDirectionsActivity", "come into onPause");
		paused = true;
		if(webView == null){
			return;
		}
		webView.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshes counts and favorite state, resumes the WebView, then may step back one history
		// entry. The step back happens only for a URL-loaded page that was not reached by
		// innerJump and has no articleHtml.
		super.onResume();
		paused = false;
		try {
		    refreshStatus();
			webView.onResume();
			if(webView.canGoBack()&&!navigatedInside&&articleHtml == null){
				webView.goBack();
			}
			if(isNews){
				return;
			}
			// For non-news pages, passes the saved comic progress for objectId to the page's
			// progTuji function. A null or non-integer objectId ends in the catch below.
			webView.loadUrl("javascript:progTuji('"+CaricatureProgressCache.getInstance().getProgressJson(Integer.valueOf(objectId.trim()).intValue())+"')");
		} catch (Exception e) {				
			e.printStackTrace();
		}
	}
	
	/**
	 * Comment and like counts load on every call; favorite state is checked only for a logged-in
	 * user.
	 */
	public void refreshStatus() {
		loadCommentCount(objectId);
		if (((MyApplication) hostActivity.getApplicationContext()).isLogin()) {
			checkFavorited(objectId, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is destroyed after super.onDestroy; the null check covers an early finish in
		// onCreate.
		if(webView != null){
			webView.destroy();
		}
		LogUtil2.log("WebDirectionsActivity", "come into onDestroy");
	}

	/**
	 * Acts on horizontal flings longer than 135 dp (270 px at density 2.0) that are faster than
	 * 100 px/s. A left fling opens comments; a right fling goes through finish, which may just
	 * step back in history.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null)
			return false;
		if (e1.getX() - e2.getX() > 135 * DisplayHelper.getDensityFrom(hostActivity)) {// 向左滑
			if (Math.abs(velocityX) > 100) {
				openCommentPage(false);
			}
		} else if (e2.getX() - e1.getX() > 135 * DisplayHelper.getDensityFrom(hostActivity)) {// 向右滑
			if (Math.abs(velocityX) > 100) {
				finish();
			}
		}
		// Always false, so flings never consume the touch.
		return false;
	}

	/**
	 * Request code for the live-stream player started from clickContent.
	 */
	private int playerRequestCode=110;
	/**
	 * Share data from the page's actionShareEntity call. finish clears it when stepping back in
	 * history, and the share button ignores clicks while it is null.
	 */
	WebEntity shareInfo=null;
	/**
	 * Called from the bridge thread, so the bar update is posted to the UI thread. true shows a
	 * share icon wired to shareArticle; false hides the right icons.
	 */
	public void updateShareButton(boolean show){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(show){
					setRightIconBackground(R.drawable.share_icon);
			    	showRightIcon(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							if(shareInfo==null){
								return;
							}
							shareArticle();
						}});
				}else{
					hideRightIcons();
				}
			}
		});
	}
	/**
	 * Posts to the UI thread a bar button that opens the video download manager; it is shown when
	 * the share data includes video info.
	 */
	public void showDownloadEntry() {
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				showVideoButton(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						startActivity(new Intent(hostActivity,VideoManagerActivity.class));
					}});
			}
		});
	}
	
	/**
	 * Copies shareInfo's title, description, share URL and image into a ShareEntity for the share
	 * picker. Callers must check that shareInfo is non-null first.
	 */
	public void shareArticle() {
		// 打开分享平台
		ShareEntity entity = new ShareEntity();
		entity.setTitle(shareInfo.getTitle());
		entity.setContent(shareInfo.getDescn());
		entity.setTagUrl(shareInfo.getShareUrl());
		entity.setImgUrl(shareInfo.getImageUrl());

		Intent intent = new Intent(hostActivity, SharePlaformActivity.class);
		intent.putExtra("ShareEntity", entity);
		startActivity(intent);
	}
	/**
	 * Methods exposed to page scripts as "mctools". The WebView calls them on a background thread,
	 * which is why they post UI work with runOnUiThread or start worker threads.
	 */
	private class JsToJava {

		/** 文章页脚本运行后回传 docMark */
		@JavascriptInterface
		public void readwReady(String docMark) {
			// Null becomes "", so the retry check in readwLoadArticle still compares against a
			// string.
			readwDocMark = docMark == null ? "" : docMark;
		}
		
		@JavascriptInterface
		public void setContributeUserId(String contributeUserId) {
			// An empty id is ignored; otherwise the id is parsed as a long and the reward check
			// starts.
			if(TextUtils.isEmpty(contributeUserId)){
				return;
			}
			loadRewardInfo(Long.parseLong(contributeUserId));
		}

		@JavascriptInterface
		public boolean isWifi() {
			return NetToolUtil.isWifiConnected(WebDirectionsActivity.this);
		}

		@JavascriptInterface
		public void actionShareEntity(String strJson) {
			try {
				// A null or empty string is ignored. Parse failures are printed and leave the
				// share state unchanged.
				if (strJson != null && strJson.length() > 0) {
					Gson gson = new Gson();
					ShareInfoRespone resp = gson
							.fromJson(
									strJson,
									new TypeToken<ShareInfoRespone>() {
									}
											.getType());
					// A parsed response shows the share button, and also the download entry when
					// it carries video info; a null response hides the right icons.
					if(resp!=null){
						shareInfo=resp.getShareInfo();
						updateShareButton(true);
						if(resp.getVideoInfo()!=null){
							showDownloadEntry();
						}
					}else{
						updateShareButton(false);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@JavascriptInterface
		public String getAppVersionInfo() {
			try {
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				String versionName = info.versionName;
				int versionCode = info.versionCode;
				StringBuffer jsonCookie=new StringBuffer();
				Map<String, String> appCookies = ((MyApplication)hostActivity.getApplicationContext()).getAppCookies();
				if(appCookies!=null && appCookies.size()>0){
					jsonCookie.append("{");
					for (Map.Entry<String, String> entry : appCookies.entrySet()) {
						jsonCookie.append("\""+entry.getKey()+"\":\""+entry.getValue()+"\",");
					}
					// Drops the comma left after the last cookie pair before the closing brace.
					jsonCookie.deleteCharAt(jsonCookie.length()-1);
					jsonCookie.append("}");
				}else{
					jsonCookie.append("\"\"");
				}
				 LogRecorder.getInstance().record("web view"," getAppVersionInfo versionName = "+versionName);
		         LogRecorder.getInstance().flush();
				return "{\"versionName\":\"" + versionName + "\",\"versionCode\":\""+versionCode+"\",\"appCookies\":"+jsonCookie.toString()+"}";
			} catch (Exception  e) {
				LogRecorder.getInstance().record("web view", "exception = " + e.getMessage());
				LogRecorder.getInstance().flush();
				e.printStackTrace();
			}
			return null;
		}
		
		@JavascriptInterface
		public void statisticVideoPlay(final boolean firstStart,String vid) {
			// Fetches video metadata first; the statistics requests are sent only after it parses.
			fetchVideoInfo(firstStart,vid);
		}
		
		/**
		 * 页面按钮就绪后，回传下载信息给页面
		 */
		@JavascriptInterface
		public void buttonReady(){
			// Message 3 runs sendDownloadInfo on the UI thread, where the WebView may be used.
			actionHandler.sendEmptyMessage(3);
		}
		
		/**
		 * 用于页面内跳转后重新加载页面
		 */
		@JavascriptInterface
		public void innerJump(String newUrl,String newObjectId,String newImageUrl){
			// All three values must be non-blank, or the call is ignored. On success articleHtml
			// is cleared so the reload uses the new URL, not the old HTML.
			if(!StringUtil.isBlank(newUrl) && !StringUtil.isBlank(newObjectId) && !StringUtil.isBlank(newImageUrl)){
				url = newUrl;
				objectId = newObjectId;
				imageUrl = newImageUrl;
				articleHtml = null;
			}else{
				return;
			}
			// Message 5 reloads the page, refreshes counts and resends download info on the UI
			// thread. navigatedInside then makes finish close the page instead of stepping back.
			actionHandler.sendEmptyMessage(5);
			navigatedInside = true;
		}
		
		@JavascriptInterface
		public void clickContent(String infostr) {
			final JsToJavaResponse response ;
			LogRecorder.getInstance().record("web view", " clickContent infostr = "+infostr);
			LogRecorder.getInstance().flush();
			try{
				Gson gson = new Gson();
				response = gson.fromJson(infostr, new TypeToken<JsToJavaResponse>() {}.getType());
				final String type = response.getType();
				final String src = response.getSrc();
				final String text = response.getText();
				final String image = response.getImage();
				final long fileSizeLimit = response.getFileSize();
				if(hostActivity == null)
					return;
				hostActivity.runOnUiThread(new Runnable() {
					public void run() {
						try{
							if ("activity".equals(type)) {
								Intent i = new Intent(hostActivity,ShowAllTopicActivity.class);
								i.putExtra("url", src);
								i.putExtra("title", text);
								startActivity(i);
							} else if ("image".equals(type)) {
								Intent i = new Intent(hostActivity,WebBigImageActivity.class);
								i.putExtra("position", response.getPosition());
								i.putExtra("count", response.getCount());
								Bundle bundle = new Bundle();
								bundle.putSerializable("images", (Serializable) response.getImages());
								i.putExtras(bundle);
								startActivity(i);
							} else if ("video".equals(type)) {
								LogRecorder.getInstance().record("web view", " clickContent video click= ");
								LogRecorder.getInstance().flush();
								// The DAO is created lazily here and reused by later clicks.
								if(downloadDao == null){
									downloadDao = new VideoDownloadDao(hostActivity);
								}
								boolean isWifi = NetToolUtil.isWifiConnected(hostActivity);

                                // Off Wi-Fi, the user must confirm first; the confirm handler
                                // repeats the same lookup and launch as the Wi-Fi path below.
                                if (!isWifi) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                                    builder.setTitle("提示");
                                    builder.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                    builder.setNegativeButton("取消", null);
                                    builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
		                                    String vid = response.getVars() != null ? response.getVars().getVid() : "";
		                                    String vurl = src;
		                                    VideoDownLoadItem downloaded = downloadDao.findByVid(vid);
		                                    // A local copy is played instead of the stream only if
		                                    // its record shows progress 100 and the file still
		                                    // exists.
		                                    if (downloaded != null
		                                        && downloaded.getProgress() == 100
		                                        && new File(downloaded.getAddress()).exists()) {
			                                    vurl = downloaded.getAddress();
		                                    }
		                                    VideoPlayingActivity.launch(WebDirectionsActivity.this, vid, vurl, title, 0, response.getItems());
                                        }
                                    }).show();
                                    return;
                                }
								// A missing vars object gives an empty vid, so no download record
								// matches and the source URL is played.
								String vid = response.getVars() != null ? response.getVars().getVid() : "";
								String vurl = src;
								VideoDownLoadItem downloaded = downloadDao.findByVid(vid);
								if (downloaded != null
									&& downloaded.getProgress() == 100
									&& new File(downloaded.getAddress()).exists()) {
										vurl = downloaded.getAddress();
								}
								VideoPlayingActivity.launch(WebDirectionsActivity.this, vid, vurl, title, 0, response.getItems());
							} else if ("download".equals(type)) {
								boolean isWifi = NetToolUtil.isWifiConnected(hostActivity);
								// If any download record exists for this vid, whatever its
								// progress, the manager opens instead of starting a new download.
								if(response.getVars() != null) {
									String vid = response.getVars().getVid();
									VideoDownLoadItem downloaded = downloadDao.findByVid(vid);
									if (downloaded != null){
										startActivity(new Intent(hostActivity,VideoManagerActivity.class));
										return;
									}
								}
                                if (!isWifi) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                                    builder.setTitle("提示");
                                    builder.setMessage("你当前不是WiFi网络,是否要继续下载?");
                                    builder.setNegativeButton("取消", null);
                                    builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The clicked text names the download; an empty or
                                            // null text falls back to the page title.
                                            String myText = null;
                                            if (text != null && !"".equals(text)) {
                                                myText = text;
                                            } else {
                                                myText = title;
                                            }
                                            Intent intent = new Intent(hostActivity, VideoDownloadService.class);
                                            intent.putExtra("uri", src);
                                            intent.putExtra("title", myText);
                                            // The page supplies a relative image path, and a fixed
                                            // image host is put in front of it.
                                            intent.putExtra("image", "http://img.huyagame.cn" + image);
											intent.putExtra("size", fileSizeLimit);
											if(response.getVars() != null) {
												intent.putExtra("vid", response.getVars().getVid());
												intent.putExtra("definition", VideoTypeUtils.getTypeCode(response.getVars().curDefinition));
											}
                                            startService(intent);
                                        }
                                    }).show();
                                } else {
                                    String myText = null;
                                    if (text != null && !"".equals(text)) {
                                        myText = text;
                                    } else {
                                        myText = title;
                                    }
                                    Intent intent = new Intent(hostActivity, VideoDownloadService.class);
                                    intent.putExtra("uri", src);
                                    intent.putExtra("title", myText);
                                    intent.putExtra("image", "http://img.huyagame.cn" + image);
									intent.putExtra("size", fileSizeLimit);
									if(response.getVars() != null) {
										intent.putExtra("vid", response.getVars().getVid());
										intent.putExtra("definition", VideoTypeUtils.getTypeCode(response.getVars().curDefinition));
									}
                                    startService(intent);
									// On the Wi-Fi path the WebView steps back one history entry
									// 200 ms after the download service starts; the confirm path
									// does not.
									webView.postDelayed(new Runnable() {
										@Override
										public void run() {
												webView.goBack();
										}
									},200L);
                                }
                                // The statistic is recorded once the branch gets past the
                                // existing-record check, including when a confirm dialog is shown
                                // and later cancelled.
                                StatisticsUtil.onEvent(hostActivity, "headline_vedio_download", null);
							}
							else if ("comment".equals(type)) {
									// Opens comments without focusing the input. News pages also
									// log a statistic through message 1.
									openCommentPage(false);
									 if (isNews){
										actionHandler.sendEmptyMessage(1); 
									 }
							}  else if ("outerLink".equals(type) || "innerLink".equals(type)) {
									// 普通链接
									UiUtil.openLink(hostActivity, src);
							}  else if ("qq2pc".equals(type)) {
								// 导入Qq2pc
								if (!McInstallInfoUtil.isAppInstalled(hostActivity, "com.tencent.mobileqq")) {
									ToastUtil.show(hostActivity, getResources().getString(R.string.uninstall_qq));
								} else {
									GameUtils.shareToQq(hostActivity, "", "", src+"\n\t"+text, null);
								}
							} else if ("zhibo".equals(type)) {
								// 播放直播
								
								if(!videoReadyHandler.librariesExist()){
									videoReadyHandler.showDownloadDialog(hostActivity, -1);
									return;
								}
								// The static flag makes the library directory get set once per
								// process. If the directory lookup throws, null is passed.
								if(!VideoReadyHandler.nativeLibsReady){
									VideoReadyHandler.nativeLibsReady = true;
									String nativeLibDir = null; 
									try {
										nativeLibDir = getApplicationInfo().nativeLibraryDir; 
									} catch (Throwable e) {
									} 
									BVideoView.setNativeLibsDirectory(nativeLibDir); 
								}
								boolean isWifi = NetToolUtil.isWifiConnected(hostActivity);
								if (!isWifi) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                                    builder.setTitle("提示");
                                    builder.setMessage("你当前不是WiFi网络,是否要继续播放?");
                                    builder.setNegativeButton("取消", null);
                                    builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,int which) {
                                            // The live stream opens in the native player with the
                                            // source URL as data and isZhiBo set, started for a
                                            // result with playerRequestCode.
                                            Intent myIntent = new Intent(hostActivity, VideoViewPlayingActivity.class); 
    										myIntent.putExtra("isZhiBo", true);
    										myIntent.setData(Uri.parse(src));
    		                                startActivityForResult(myIntent, playerRequestCode);
                                        }
                                    }).show();
                                } else {
									Intent myIntent = new Intent(hostActivity, VideoViewPlayingActivity.class); 
									myIntent.putExtra("isZhiBo", true);
									myIntent.setData(Uri.parse(src));
			                        startActivityForResult(myIntent, playerRequestCode);
                                }
							}
							else {
								// 无效链接
								ToastUtil.show(hostActivity, getResources().getString(R.string.invalid_link));
							}
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				});
			}catch(Exception e){
				e.printStackTrace();
				LogRecorder.getInstance().record("web view", " clickContent Exception = " + e.getMessage());
				LogRecorder.getInstance().flush();
			}
		}

		/**
		 * 打开漫画
		 * 
		 * @param jsonStr
		 */
		@JavascriptInterface
		public void viewTuji(String jsonStr) {
			// Stores the comic JSON in a fixed file under the app's files directory for the reader
			// to load. A null commentCount is passed as the string "null".
			FileUtil.writeString(getFilesDir().getPath() + File.separator + "caricature_json", jsonStr, false);
			LogRecorder.getInstance().record("WebDirectionsActivity", "enter viewTuji");
			Intent intent = new Intent(hostActivity, CaricatureReadActivity.class);
			intent.putExtra("comment_count", String.valueOf(commentCount));
			startActivity(intent);
		}

		/**
		 * 打开漫画的时候更新进度的信息
		 */
		@JavascriptInterface
		public String getProgTuji() {
			// Returns saved reading progress for objectId; a null or non-integer id throws back to
			// the script.
			return CaricatureProgressCache.getInstance().getProgressJson(Integer.valueOf(objectId).intValue());
		}

		/**
		 * JS->原生：点赞文章，结果以 Toast 提示
		 */
		@JavascriptInterface
		public void likeArticle(String cidStr) {
			// A non-numeric id is ignored silently. The request runs on a new thread, and its
			// message is shown as a toast unless the page is finishing.
			try {
				final long cid = Long.parseLong(cidStr);
				new Thread(new Runnable() {
					public void run() {
						final String msg = RuleApiBridge.likeArticle(cid);
						runOnUiThread(new Runnable() { public void run() {
							if (!isFinishing())
								ToastUtil.show(hostActivity, msg);
						}});
					}
				}).start();
			} catch (Throwable e) {}
		}

		/**
		 * JS->原生：点赞评论，结果以 Toast 提示
		 */
		@JavascriptInterface
		public void likeComment(final String actorIdStr, final String timeStr) {
			try {
				// The actor id must parse or the call is ignored; an unparsable time becomes 0 and
				// is still sent.
				final long active = Long.parseLong(actorIdStr);
				long t;
				try { t = Long.parseLong(timeStr); } catch (Throwable e2) { t = 0; }
				final long time = t;
				new Thread(new Runnable() {
					public void run() {
						final String msg = RuleApiBridge.likeComment(active, time);
						runOnUiThread(new Runnable() { public void run() {
							if (!isFinishing())
								ToastUtil.show(hostActivity, msg);
						}});
					}
				}).start();
			} catch (Throwable e) {}
		}

		/**
		 * JS->原生：打开原生评论输入页（focus=true）
		 */
		@JavascriptInterface
		public void openComment(String actorIdStr) {
			// Opens the comment page for the given id with focus on the input, using resource type
			// 1 like openCommentPage.
			try {
				final long active = Long.parseLong(actorIdStr);
				runOnUiThread(new Runnable() { public void run() {
					if (isFinishing()) return;
					try {
						Intent intent = new Intent(hostActivity, CommentActivity.class);
						intent.putExtra("resourceType", 1);
						intent.putExtra("objectId", String.valueOf(active));
						intent.putExtra("focus", true);
						hostActivity.startActivity(intent);
					} catch (Throwable t) {}
				}});
			} catch (Throwable e) {}
		}

		/** JS->原生：直接回复评论，成功后重载文章 */
		@JavascriptInterface
		public void replyComment(String articleIdStr, String parentIdStr, final String content) {
			// Blank content is ignored and content is trimmed before sending. The article is
			// reloaded only when the reply returns one specific success message; the toast shows
			// every result.
			try {
				if (content == null || content.trim().length() == 0)
					return;
				final long article = Long.parseLong(articleIdStr);
				final long parent = Long.parseLong(parentIdStr);
				new Thread(new Runnable() {
					public void run() {
						final String msg = RuleApiBridge.replyComment(article, parent, content.trim());
						if ("\u56de\u590d\u6210\u529f".equals(msg)) {
							// The reload prefers the page's current objectId and falls back to the
							// article id from the script when objectId does not parse.
							long refresh = article;
							try {
								refresh = Long.parseLong(objectId);
							} catch (Throwable ignored) {}
							reloadArticleHtml(refresh);
						}
						runOnUiThread(new Runnable() { public void run() {
							if (!isFinishing())
								ToastUtil.show(hostActivity, msg);
						}});
					}
				}).start();
			} catch (Throwable e) {}
		}

		/** JS->原生：发布评论。articleIdStr=文章 id */
		@JavascriptInterface
		public void postComment(String articleIdStr, final String content) {
			// Blank content is ignored. The article reloads only when the post returns one
			// specific confirmation message, and every result is toasted.
			try {
				if (content == null || content.trim().length() == 0)
					return;
				final long article = Long.parseLong(articleIdStr);
				new Thread(new Runnable() {
					public void run() {
						final String msg = RuleApiBridge.postComment(article, content.trim());
						if ("\u8bc4\u8bba\u5df2\u63d0\u4ea4".equals(msg))
							reloadArticleHtml(article);
						runOnUiThread(new Runnable() { public void run() {
							if (!isFinishing())
								ToastUtil.show(hostActivity, msg);
						}});
					}
				}).start();
			} catch (Throwable e) {}
		}

		/** JS->原生：视频内容进视频详情页，其余在本页重载文章 HTML */
		@JavascriptInterface
		public void openArticle(String cidStr) {
			// The video check is a network call, so it runs on a worker thread. Non-video content
			// reloads in this page; video content opens the detail screen, and if that launch
			// throws it reloads here instead.
			try {
				final long cid = Long.parseLong(cidStr);
				new Thread(new Runnable() {
					public void run() {
						boolean v = RuleApiBridge.isVideoContent(cid);
						if (!v) {
							reloadArticleHtml(cid);
							return;
						}
						runOnUiThread(new Runnable() { public void run() {
							if (isFinishing()) return;
							try {
								VideoDetailActivity.start(hostActivity, cid);
							} catch (Throwable e2) { reloadArticleHtml(cid); }
						}});
					}
				}).start();
			} catch (Throwable e) {}
		}

		/** JS->原生：视频内容进视频详情页，其余在新的文章页打开 */
		@JavascriptInterface
		public void openArticle2(String cidStr, String title) {
			// Video content opens the detail screen. Other content opens a new instance of this
			// activity with readw_cid, which starts its own readwLoadArticle because no mod_html
			// is passed; news=true skips the comic progress call in onResume.
			try {
				final long cid = Long.parseLong(cidStr);
				new Thread(new Runnable() {
					public void run() {
						boolean v = RuleApiBridge.isVideoContent(cid);
						runOnUiThread(new Runnable() { public void run() {
							if (isFinishing()) return;
							if (v) {
								try {
									VideoDetailActivity.start(hostActivity, cid);
								} catch (Throwable e3) {}
								return;
							}
							try {
								Intent intent = new Intent(hostActivity, WebDirectionsActivity.class);
								intent.putExtra("readw_cid", cid);
								intent.putExtra("objectId", String.valueOf(cid));
								intent.putExtra("title", title == null ? "" : title);
								intent.putExtra("image", "");
								intent.putExtra("news", true);
								hostActivity.startActivity(intent);
							} catch (Throwable e4) { reloadArticleHtml(cid); }
						}});
					}
				}).start();
			} catch (Throwable e) {}
		}

		/** JS->原生：获取章节图片 JSON 后跳 CaricatureReadActivity */
		@JavascriptInterface
		public void readComic(String cidStr, final String title, String serialNum) {
			try {
				final long cid = Long.parseLong(cidStr);
				// An unparsable serial number falls back to chapter 1.
				int s; try { s = Integer.parseInt(serialNum); } catch (Throwable e2) { s = 1; }
				final int serial = s;
				new Thread(new Runnable() {
					public void run() {
						JSONObject jo = RuleApiBridge.comicImagesJson(cid, title, serial);
						// Only a result that has an "all" key opens the reader; anything else,
						// including null, shows a no-images toast.
						if (jo != null && jo.has("all")) {
							final String json = jo.toString();
							runOnUiThread(new Runnable() { public void run() {
								if (isFinishing()) return;
								try {
									// The JSON is both written to the fixed comic file and passed
									// as the result extra.
									FileUtil.writeString(getFilesDir().getPath() + java.io.File.separator + "caricature_json", json, false);
									Intent intent = new Intent(hostActivity, CaricatureReadActivity.class);
									intent.putExtra("result", json);
									startActivity(intent);
								} catch (Throwable e2) {}
							}});
						} else {
							runOnUiThread(new Runnable() { public void run() {
								if (!isFinishing()) ToastUtil.showText(hostActivity.getApplicationContext(), "本章暂无图片内容");
							}});
						}
					}
				}).start();
			} catch (Throwable e) {}
		}

		/** JS->原生：点击作者进个人主页 */
		@JavascriptInterface
		public void openUser(String userIdStr) {
			try {
				// Opens the user's home page with the parsed id; a non-numeric id is ignored.
				final long uid = Long.parseLong(userIdStr);
				runOnUiThread(new Runnable() { public void run() {
					if (isFinishing()) return;
					try {
						Intent intent = new Intent(hostActivity, UserHomePageActivity.class);
						intent.putExtra("userId", uid);
						hostActivity.startActivity(intent);
					} catch (Throwable t) {}
				}});
			} catch (Throwable e) {}
		}
	}

	/** 拉取指定文章的 HTML 并在本页重载 */
	private void reloadArticleHtml(final long cid) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String t = title == null ? "" : title;
					String img = imageUrl;
					final String newHtml = RuleApiBridge.articleHtml(cid, t, img);
					// Form-encodes the HTML into a data: URL kept only as the page's url field;
					// the WebView itself loads the raw HTML below. The local name shadows the
					// field, hence the qualified assignment.
					final String url = "data:text/html;charset=utf-8,"
							+ URLEncoder.encode(newHtml, "UTF-8");
					runOnUiThread(new Runnable() { public void run() {
						if (isFinishing() || webView == null) return;
						// objectId, url and articleHtml are updated together. A later loadPage
						// then re-renders this HTML, and counts and favorites follow the new id.
						objectId = String.valueOf(cid);
						WebDirectionsActivity.this.url = url;
						articleHtml = newHtml;
						webView.loadDataWithBaseURL(null, newHtml, "text/html", "utf-8", null);
						try {
							new Thread(new Runnable() {
								public void run() {
									// A negative count means no count is available, and the label
									// keeps its value.
									int n = RuleApiBridge.fetchLikes(cid);
									if (n < 0) return;
									runOnUiThread(new Runnable() { public void run() {
										if (!isFinishing() && likeCountView != null)
											likeCountView.setText(String.valueOf(n));
									}});
								}
							}).start();
						} catch (Throwable t) {}
					}});
				} catch (Throwable t) { t.printStackTrace(); }
			}
		}, "readw-article").start();
	}

	public void fetchVideoInfo(final boolean firstStart,final String vid){
		// Requests the video's base info on the shared executor. The title, channel_id and
		// source_name keys are all required, because a missing key throws and no statistics are
		// sent.
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				String info = HttpClientHolder.httpGet(hostActivity,
					"http://v-api-play.dallevex.com/index.php?r=play/baseinfo&vid="+vid);
					if(info != null){
						try {
							JSONObject js = new JSONObject(info);
							videoTitle = js.getString("title");
							channelId = js.getString("channel_id");
							sourceName = js.getString("source_name");
							reportVideoStat(firstStart, vid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            	}
			}
		});	
	}
	
	/**
	 * firstStart selects the load pair of action names; otherwise the play pair. The two
	 * statistics requests run independently on the executor, each reading videoTitle, userId and
	 * channelId when it executes.
	 */
	public void reportVideoStat(final boolean firstStart,final String vid){
		final String actName,playAction;
		if(firstStart){
			actName = "webduowanvideoload";
			playAction = "play/load";
		}else{
			actName = "webduowanvideo";
			playAction = "play/do";
		}
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				HttpClientHolder.httpGet(hostActivity,
					"http://stat2.web.yy.com/c.gif?act="+actName+"&vid="+vid+"&vname="+videoTitle
					+"&time="+System.currentTimeMillis()+"&ui="+userId+"&channel="+channelId
					+"&lp=&laiyuanv3=mcandroid&prevurl=");
			}
		});	
		Engine.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				HttpClientHolder.httpGet(hostActivity,
					"http://v-stats-play.dallevex.com/index.php?r="+playAction+"&vid="+vid
					+"&type=web&laiyuanv3=vhuyamcandroid&channelId="+channelId+"&source_url=");
			}
		});	
	}
	
	/**
	 * Writes userId under "userid" in the same preferences file loadUserId reads.
	 */
	private void saveUserId() {
		SharedPreferences prefs = hostActivity.getSharedPreferences("com_duowan_melvator_playvideo_hiido_ui",
				Context.MODE_APPEND);

		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("userid", userId);
		ed.commit();
	}

	private String loadUserId() {
		SharedPreferences prefs = hostActivity.getSharedPreferences("com_duowan_melvator_playvideo_hiido_ui",
				Context.MODE_APPEND);
		// An empty string means no id was saved yet, which onCreate treats as first use.
		return prefs.getString("userid", "");
	}
	
	/**
	 * Views of the reward overlay. spreadView and packedView are the expanded and collapsed
	 * panels, and the root catches taps outside while expanded.
	 */
	private View dialogRootView,spreadView,packedView;
	private GifImageView rewardGifView;
	/**
	 * User shown in the reward dialog and rank page, set by loadRewardInfo; the buttons do nothing
	 * while it is null.
	 */
	private UserInfo rewardUser;
	/**
	 * Inflates the reward overlay and adds it over the whole content. Each call adds another
	 * overlay.
	 */
	public void showRewardDialog(final CanBeRewardResult canBeRewardResult) {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		LayoutInflater inflater = LayoutInflater.from(this);
		View rootView = inflater.inflate(R.layout.reward_resdetail_layout, null);
		packedView = rootView.findViewById(R.id.reward_resdetail_packed_view);
		rewardGifView = (GifImageView)rootView.findViewById(R.id.reward_enter_gif);
		//加载奖励入口的 gif 动画
		Engine.getInstance().getExecutor().execute(new Runnable(){
			@Override
			public void run() {
				new Thread(){
					@Override
					public void run() {
						byte[] tmp = null;
						try {
							InputStream inputStream = WebDirectionsActivity.this.getResources().openRawResource(R.raw.reward_enter_gif);
							try {
								tmp = UiUtil.readStreamBytes(inputStream);
							} catch (Throwable e2) {
								e2.printStackTrace();
							}
							try {
								inputStream.close();
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						final byte[] tmpFinal = tmp;
						WebDirectionsActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if(isFinishing()){
									return;
								}
								rewardGifView.setBytes(tmpFinal);
								rewardGifView.startAnimation();
							}
						});
					}
				}.start();
			}});
		dialogRootView = rootView.findViewById(R.id.dialog_root_view);
		dialogRootView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping outside the expanded panel collapses it and makes the root unclickable
				// again.
				dialogRootView.setClickable(false);
				ViewAnimator.slideOut(spreadView, 1);
				ViewAnimator.slideIn(packedView, 2);
			}
		});
		//默认情况下，只有操作区域可点击，根视图不能点击
		dialogRootView.setClickable(false);
		spreadView = rootView.findViewById(R.id.reward_resdetail_spread_view);
		packedView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Expanding makes the root clickable so a tap elsewhere collapses the panel.
				dialogRootView.setClickable(true);
				ViewAnimator.slideOut(packedView, 1);
				ViewAnimator.slideIn(spreadView, 2);
			}
		});
		View rewardBtn = rootView.findViewById(R.id.res_reward_btn);
		rewardBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rewardUser != null){
					// Opens the reward dialog for the current article, parsed as a long from
					// objectId. Its comment request opens the comment page.
					new RewardDialog(WebDirectionsActivity.this,R.style.reward_dialog,
						rewardUser, 2, Long.parseLong(objectId), canBeRewardResult.item.tipUser, new RewardDialog.CommentListener() {
						
						@Override
						public void onCommentRequested() {
							//跳入评论界面
							openCommentPage(false);
						}
					}).show();
				}
			
			}
		});
		
		View gotoRankLayout = rootView.findViewById(R.id.goto_rank_layout);
		View rewardUsersLayout = rootView.findViewById(R.id.reward_resdetail_user_layout);
		TextView noRewardTxt = (TextView) rootView.findViewById(R.id.no_reward_txt);
		gotoRankLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(rewardUser != null){
					StatisticsUtil.onEventWithParam(WebDirectionsActivity.this, "reward_goto_rank_enter", "param","帖子详情");
					startActivity(new Intent(WebDirectionsActivity.this,RewardRankActivity.class).putExtra("user", rewardUser)
					);
				}
			}
		});
		// With no result, no item or an empty order list, only the no-reward text shows.
		if(canBeRewardResult == null||canBeRewardResult.item == null||canBeRewardResult.item.orderUsers == null||canBeRewardResult.item.orderUsers.size() <= 0){
			noRewardTxt.setVisibility(View.VISIBLE);
			gotoRankLayout.setVisibility(View.GONE);
			rewardUsersLayout.setVisibility(View.GONE);
		}else{
			List<ImageView> imgList = new ArrayList<ImageView>();
			imgList.add((ImageView)rootView.findViewById(R.id.reward_resdetail_user1));
			imgList.add((ImageView)rootView.findViewById(R.id.reward_resdetail_user2));
			imgList.add((ImageView)rootView.findViewById(R.id.reward_resdetail_user3));
			imgList.add((ImageView)rootView.findViewById(R.id.reward_resdetail_user4));
			int size = canBeRewardResult.item.orderUsers.size();
			// Fills at most four avatar slots in list order; with two users, slots three and four
			// keep their layout default. Entries that are null or have no avatar URL are skipped.
			for(int i = 0;i < 4 && i < size;i++){
				CanBeRewardResult.OrderUsers orderUsers = canBeRewardResult.item.orderUsers.get(i);
				if(orderUsers != null&&!TextUtils.isEmpty(orderUsers.avatarUrl)){
					ImageLoader.loadImage(WebDirectionsActivity.this,orderUsers.avatarUrl,imgList.get(i));
				}
			}
			((TextView)rootView.findViewById(R.id.reward_num)).setText(String.format("%d人为TA投币", canBeRewardResult.item.orderCount));
			noRewardTxt.setVisibility(View.GONE);
			gotoRankLayout.setVisibility(View.VISIBLE);
			rewardUsersLayout.setVisibility(View.VISIBLE);
		}
		addContentView(rootView, layoutParams);
	}
	
	/**
	 * Content from the logged-in user is skipped. Otherwise, a result with a tip user leads to a
	 * user lookup and then the overlay. A failed lookup shows nothing, while a lookup with no user
	 * still shows the overlay.
	 */
	public void loadRewardInfo(final long contributeUserId){
		// 自己贡献的文章：不请求打赏
		if(MyApplication.getInstance().getLoginUserId() == contributeUserId){
			return;
		}
		RewardApi.getInstance().checkCanBeReward(MyApplication.getInstance().getAppCookies(), contributeUserId, new RewardCallback<CanBeRewardResult>() {

			@Override
			public void onApiFailure(int code, String msg) {
			}

			@Override
			public void onApiSuccess(final CanBeRewardResult canBeRewardResult) {
				if(isFinishing()){
					return;
				}
				if(canBeRewardResult == null || canBeRewardResult.item == null||canBeRewardResult.item.tipUser == null){
					return;
				}
				ApiClient.getUserApi().getUserSimple(contributeUserId, new ApiCallback2<UserSimple>() {

					@Override
					public void onApiFailure(int code, String msg) {

					}

					@Override
					public boolean isCanceled() {
						return false;
					}

					@Override
					public void onApiSuccess(UserSimple obj) {
						if(obj != null && obj.getUserSimple() != null){
							rewardUser = obj.getUserSimple();
						}
						showRewardDialog(canBeRewardResult);
					}
				});
			}

			@Override
			public boolean isCanceled() {
				return isFinishing();
			}
		});
	}
	
	/**
	 * Decides what the WebView shows. The refresh button's listener is set on every call, whatever
	 * branch runs.
	 */
	public void loadPage() {
		if (NetToolUtil.isNetworkAvailable(this)) {
			this.findViewById(R.id.connet_view).setVisibility(View.GONE);
			showLoading();
			// Held HTML is rendered with no base URL. The like count is then refreshed in the
			// background; a null or non-numeric objectId skips that refresh.
			if (articleHtml != null) {
				// 直接渲染已有的文章 HTML，再异步刷新点赞数
				webView.loadDataWithBaseURL(null, articleHtml, "text/html", "utf-8", null);
				try {
					final long cid = Long.parseLong(objectId.trim());
					new Thread(new Runnable() {
						public void run() {
							int n = RuleApiBridge.fetchLikes(cid);
							if (n < 0) return;
							runOnUiThread(new Runnable() { public void run() {
								if (!isFinishing())
									likeCountView.setText(String.valueOf(n));
							}});
						}
					}).start();
				} catch (Throwable t) {}
			} else if (readwPending) {
				// 异步加载中：页面由 readwLoadArticle 填充，这里不再 loadUrl
			} else {
				boolean navigated = false;
				try {
					// An article URL with an id, such as ".../article/app/42.html" with objectId
					// "42", never loads in the WebView: it opens the topic screen when
					// isSpaceOrigin says so, and otherwise fetches the HTML through
					// reloadArticleHtml.
					if (objectId != null && objectId.trim().length() > 0 &&
							url != null && url.contains("/article/app/")) {
						if (RuleApiBridge.isSpaceOrigin(objectId)) {
							try {
								Intent intent = new Intent(this, TopicDetailActivity.class);
								intent.putExtra("postId", objectId.trim());
								startActivity(intent);
								// This call goes through the finish override, which may first open
								// the main screen when this page is the task root.
								finish();
								navigated = true;
							} catch (Throwable t) {}
						}
						if (!navigated) {
							final long cid = Long.parseLong(objectId.trim());
							reloadArticleHtml(cid);
							navigated = true;
						}
					}
				} catch (Throwable t) {}
				// Pages on the article host load here with the bridge. Any other non-empty URL
				// opens in the system viewer and this page closes; an empty URL loads nothing.
				if (!navigated && isOwnPage(url)) webView.loadUrl(url);
				else if (!navigated && !StringUtils.isEmpty(url)) {
					// 其他站点的页面交给系统打开，不带 mctools 桥
					try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable t) {}
					finish();
				}
			}
		} else {
			// Offline, only the no-connection view is shown, and its refresh button calls loadPage
			// again.
			this.findViewById(R.id.connet_view).setVisibility(View.VISIBLE);
		}
		this.findViewById(R.id.connet_view).findViewById(R.id.reflash).setOnClickListener(clickListener);
	}
	
	@Override
	public void finish() {
		// 内跳（JS innerJump）进入的页面直接关页，不再退回上一内跳页
		if(webView != null &&webView.canGoBack()&&!navigatedInside){
			webView.goBack();
			 shareInfo=null;
		}else{
			// When this page is the root of its task, the main screen is started before closing so
			// it remains after this page goes away.
			if(isTaskRoot()){
				 startActivity(new Intent(this,MainActivity.class));
			}
			super.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through finish, so it steps back in history first. super.onKeyDown is never
		// called, so the default key handling is bypassed for every key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return false;
		}
		return false;
	}
	
	/**
	 * Tells the page the download state. For a download whose image matches the page it sends
	 * {"dlInfo":{"definition":"<type name>"},"dlSetting":{...}}; without a match dlInfo.definition
	 * is empty. dlSetting carries the preferred play quality, defaulting to "流畅".
	 */
	public void sendDownloadInfo(){
	   	if(downloadDao == null){
			downloadDao = new VideoDownloadDao(hostActivity);
		}
	   	List<VideoDownLoadItem> items = downloadDao.listByCreateTime();
	   	if(imageUrl != null && items != null && items.size() > 0){
			for(VideoDownLoadItem item : items){
				if(item.getImageUrl() != null && item.getImageUrl().equals(imageUrl)){
					currentDownload = item;
					break;
				}
			}
	   	}
	   	String definition = AppPreferences.VideoDefinitionPrefs.getPlayDefinition(hostActivity, "流畅");
	   	try{
			webView.loadUrl("javascript:downloadInfo('"+(currentDownload==null?
					"{\"dlInfo\":{\"definition\":\"\"},\"dlSetting\":{\"definition\":\""+VideoTypeUtils.getQualityLabel(definition)+"\"}}"
					:"{\"dlInfo\":{\"definition\":\""+VideoTypeUtils.getTypeName(currentDownload.definitionType)+"\"},\"dlSetting\":{\"definition\":\""+VideoTypeUtils.getQualityLabel(definition)+"\"}}")
					+"')");
	   	}catch(NullPointerException e){
	   		
	   	}
		// Cleared so the next call searches again instead of reusing an old match.
		currentDownload = null;
	}
	/**
	 * msg.what carries the result: 0 to 100 is progress shown in the dialog, and 200 is success.
	 * Any other value is a result type shown as a toast, followed by the dialog with -2.
	 */
	Handler downloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int progress = msg.what;
			if(progress >= 0 && progress <= 100){
				videoReadyHandler.showDownloadDialog(hostActivity,progress);
			}else if(progress == 200){
				ToastUtil.showResource(hostActivity.getApplicationContext(), R.string.videoso_download_success);
				videoReadyHandler.dismissDialog();
			}
			else{
				ToastUtil.show(hostActivity.getApplicationContext(), VideoReadyHandler.DownloadResultType.getName(progress));
				videoReadyHandler.dismissDialog();
				videoReadyHandler.showDownloadDialog(hostActivity, -2);
			}
		}
	};
	
	/**
	 * Runs page requests on the UI thread. 1 and 2 record news statistics, 3 sends download info,
	 * 4 opens the download manager, and 5 reloads after innerJump.
	 */
	Handler actionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				isFinishing();
				switch(msg.what){
					case 1:
						StatisticsUtil.onEvent(hostActivity, "news_comments_click", null);
						break;
					case 2:
						StatisticsUtil.onEvent(hostActivity, "news_related_click", null);
						break;
					case 3:
						sendDownloadInfo();
					break;
					case 4:
						startActivity(new Intent(hostActivity,VideoManagerActivity.class));
					break;
					case 5:
						loadPage();
						refreshStatus();
						sendDownloadInfo();
					break;
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	};
	
	public void showLoginTips() {
		UiUtil.showLoginDialog(this, getResources().getString(R.string.comment_need_login_tips),"文章详情");
	}

	/**
	 * arg1 200 marks the like, plays the scale animation and adds one to the local count; any
	 * other value toasts msg.obj and clears liked.
	 */
	private Handler	likeHandler	= new Handler() {
									@Override
									public void handleMessage(Message msg) {
										if (msg.arg1 == 200) {
											liked = true;
											View likeImage = findViewById(R.id.like_iv);
											likeImage.startAnimation(AnimationUtils.loadAnimation(hostActivity, R.anim.scale_out));
											likeCount++;
											likeCountView.setText(String.valueOf(likeCount));
										} else {
											ToastUtil.show(hostActivity, msg.obj + "");
											liked = false;
										}
									}
								};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				switch (v.getId()) {
				// Refresh reloads counts and the page.
				case R.id.reflash:
					loadCommentCount(objectId);
					loadPage();
					break;
				// Toggles the favorite based on the current flag; a logged-out user gets the login
				// prompt.
				case R.id.favorite_layout:
					if (((MyApplication) hostActivity.getApplicationContext()).isLogin()) {
						if (favorited) {
							removeFavorite(objectId, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()));
						} else {
							addFavorite(objectId, String.valueOf(McResourceBaseObjectTypeEnums.artical.getCode()));
							if (isNews){
								StatisticsUtil.onEvent(hostActivity, "news_collection_click", null);
							}
						}
					} else {
						showLoginTips();
					}
					break;
				case R.id.comment_bt:
					// 跳入评论界面
					if (((MyApplication) hostActivity.getApplicationContext()).isLogin()) {
						// The bottom comment button opens comments with the input focused, for
						// logged-in users only.
						openCommentPage(true);
					} else {
						showLoginTips();
					}
					break;
				case R.id.like_layout:
					if (((MyApplication) hostActivity.getApplicationContext()).isLogin()) {
						if (liked) {						
							ToastUtil.show(hostActivity, getResources().getString(R.string.haded_zambia));
							return;
						}
						// liked is set before the request, so a second tap toasts "already liked"
						// even if this request fails.
						liked = true;
					} else {
						showLoginTips();
						return;
					}
					try {
						final long cid = Long.parseLong(objectId.trim());
						new Thread(new Runnable() {
							public void run() {
								// Sends the like and then fetches the new count on a worker
								// thread; the count label changes only when the count is not
								// negative.
								final String likeMessage = com.selbezo.compat.RuleApiBridge.likeArticle(cid);
								final int n = com.selbezo.compat.RuleApiBridge.fetchLikes(cid);
								runOnUiThread(new Runnable() { public void run() {
									if (isFinishing()) return;
									ToastUtil.show(hostActivity, likeMessage);
									if (n >= 0) likeCountView.setText(String.valueOf(n));
								}});
							}
						}).start();
					} catch (Throwable t) {}
					break;
				default:
					break;
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * On success the filled icon and the flag are set; on failure the server message is toasted.
	 */
	public void addFavorite(final String objectId, String resourceType) {
		ApiClient.getFavoriteApi().addFavorite(((MyApplication) hostActivity.getApplicationContext()).getAppCookies(),
				((MyApplication) hostActivity.getApplicationContext()).getToken(),
				((MyApplication) hostActivity.getApplicationContext()).getLoginUserId(), objectId, resourceType, "",
				new ApiCallback2<JSONObject>() {

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiFailure(int code, String msg) {
						ToastUtil.show(hostActivity, msg);
					}

					@Override
					public void onApiSuccess(JSONObject jsonObject) {
						ToastUtil.show(hostActivity, hostActivity.getResources().getString(R.string.favorite_success_toast));
						favoriteView.setImageResource(R.drawable.ic_fav_press);
						favorited = true;
					}

				});
	}

	/**
	 * On success the outline icon is shown and the flag cleared; on failure the server message is
	 * toasted.
	 */
	public void removeFavorite(final String objectId, String objectTypeId) {
		ApiClient.getFavoriteApi().removeFavorite(((MyApplication) hostActivity.getApplicationContext()).getAppCookies(),
				((MyApplication) hostActivity.getApplicationContext()).getToken(),
				((MyApplication) hostActivity.getApplicationContext()).getLoginUserId(), objectId, objectTypeId,
				new ApiCallback2<JSONObject>() {

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiFailure(int code, String msg) {
						ToastUtil.show(hostActivity, msg);
					}

					@Override
					public void onApiSuccess(JSONObject jsonObject) {
						ToastUtil.show(hostActivity, hostActivity.getResources().getString(R.string.favorite_cancel_success_toast));
						favoriteView.setImageResource(R.drawable.ic_fav);
						favorited = false;
					}

				});
	}

	/**
	 * Failure code 201 marks the article as already favorited, and a success marks it as not
	 * favorited; other failures leave the state unchanged.
	 */
	private void checkFavorited(String resourceId, String resourceTypeId) {
		ApiClient.getFavoriteApi().checkFavorite(((MyApplication) hostActivity.getApplicationContext()).getAppCookies(),
				((MyApplication) hostActivity.getApplicationContext()).getToken(),
				((MyApplication) hostActivity.getApplicationContext()).getLoginUserId(), resourceId, resourceTypeId,
				new ApiCallback2<JSONObject>() {

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiFailure(int code, String msg) {
						if (code == 201) {
							favorited = true;
							favoriteView.setImageResource(R.drawable.ic_fav_press);
						}
					}

					@Override
					public void onApiSuccess(JSONObject jsonObject) {
						favoriteView.setImageResource(R.drawable.ic_fav);
						favorited = false;
					}

				});
	}

	/**
	 * Null until loadCommentCount succeeds; viewTuji passes it on as text.
	 */
	private Integer	commentCount	= null;

	/**
	 * Loads comment and like counts with resource type "2". On success the comment button shows
	 * the count with a suffix, for example 12 followed by the count string, and the like label is
	 * updated.
	 */
	public void loadCommentCount(String objectId) {
		ApiClient.getCommentApi().getCommentLikeNum(((MyApplication) hostActivity.getApplicationContext()).getAppCookies(),
				((MyApplication) hostActivity.getApplicationContext()).getToken(),
				((MyApplication) hostActivity.getApplicationContext()).getLoginUserId(), objectId,
				"2", new ApiCallback2<CommentLikeNumResult>() {

					@Override
					public boolean isCanceled() {
						return isFinishing();
					}

					@Override
					public void onApiFailure(int code, String msg) {
						ToastUtil.show(hostActivity, msg);
					}

					@Override
					public void onApiSuccess(CommentLikeNumResult obj) {
						if(isFinishing()){
							return;
						}
						commentCount = obj.getComment();
						likeCount = obj.getLight();
						showCommentButton(commentCount + hostActivity.getResources().getString(R.string.comment_count_number),new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openCommentPage(false);
							}
						});
						likeCountView.setText(likeCount + "");
					}
				});
	}
	
	/**
	 * Opens the comment page for objectId with resource type 1; focus decides whether the input is
	 * focused on open.
	 */
	public void openCommentPage(boolean focus){
		// open comment page
		Intent intent = new Intent(hostActivity, CommentActivity.class);
		intent.putExtra("resourceType", 1);
		intent.putExtra("objectId", objectId);
		intent.putExtra("focus", focus);
		hostActivity.startActivity(intent);
	}
	
}
