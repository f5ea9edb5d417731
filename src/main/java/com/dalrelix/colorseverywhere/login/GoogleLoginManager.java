/*
 * Drives a YouTube sign-in inside an embedded WebView and scrapes the signed-in pages for
 * playlists, playlist videos or subscribed channels. A public entry point sets loginMode (plus the
 * playlist or handler it needs) and loads a redirect URL; the WebViewClient shows the browser in a
 * LoginDialogFragment while a sign-in page is open, and when the browser reaches the mode's
 * YouTube address, proceedAfterLogin dispatches on that same mode. The fetch step reads the whole
 * page HTML through evaluateJavascript and passes it to a second, hidden WebView that loads a
 * parser page from LoginConfig with ScriptBridge registered as "jsInterface". The bridge methods
 * parse the HTML and report through savePlaylists, notifyPlaylistResult or notifyChannelResult,
 * which read the shared playlist and handler fields, so those must be set before the page load
 * starts.
 */
package com.dalrelix.colorseverywhere.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalrelix.colorseverywhere.R;
import com.dalrelix.colorseverywhere.model.Playlist;
import com.dalrelix.colorseverywhere.model.YouTubeFile;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager3;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelItem;
import com.dalrelix.colorseverywhere.playlistmanager.ChannelManager;
import com.dalrelix.colorseverywhere.playlistmanager.PlaylistManager2;
import com.dalrelix.colorseverywhere.search.LoginDialogFragment;
import com.dalrelix.colorseverywhere.util.AndroidUtils;
import com.dalrelix.colorseverywhere.util.ErrorLogger;
import com.dalrelix.colorseverywhere.util.JsStringEscaper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GoogleLoginManager {
	
	/**
	 * Fragment tag under which the sign-in dialog is shown.
	 */
	private static final String LOGIN_FRAGMENT_TAG = "alternative_login";
	
	/**
	 * Fixed marker written to token and to preferences once sign-in completes; it is a constant
	 * string, not a value read from the page.
	 */
	private static final String accessToken = "GoogleAlternativeLoginAccessToken";
	
	/**
	 * Created lazily by getInstance and reused afterwards.
	 */
	private static GoogleLoginManager instance;
	
	/**
	 * Visible browser used for sign-in; this same instance is handed to every new
	 * LoginDialogFragment.
	 */
	private WebView webView;
	
	/**
	 * Most recent dialog; the field keeps it after dismissal, so dismissLoginDialog checks whether
	 * it is still showing.
	 */
	private LoginDialogFragment loginDialog;
	
	/**
	 * Last sign-in URL for which the dialog was opened, so the same sign-in page finishing again
	 * does not reopen it; loadLoginPage resets it to "".
	 */
	private String lastLoadedUrl =  ""; 
	
	/**
	 * One of LoginDialogFragment's CODE_0 to CODE_3; it selects the URL in loadLoginPage, the
	 * completion test in onPageFinished and the step in proceedAfterLogin.
	 */
	private String loginMode;
	
	/**
	 * Read from the "google_alternative_access_token" preference at construction; becomes "" after
	 * logout, null after a failed verify and the accessToken marker after sign-in.
	 */
	private String token = "";
	
	/**
	 * Target of playlist sync; the bridge callback fills this field, not the playlist argument
	 * passed to fetchPlaylistVideos.
	 */
	private Playlist playlist;

	/**
	 * Receiver of completion messages; when null, playlist results fall back to a
	 * REFRESH_PLAYLISTS broadcast and channel results are not sent anywhere.
	 */
	private Handler handler;
	
	@SuppressLint("SetJavaScriptEnabled")
	public GoogleLoginManager() {
		
		// Restores a marker saved by an earlier session, so hasAccessToken can answer before any
		// new sign-in.
		token = PreferenceStore.getInstance().getStringWithDefault(
				"google_alternative_access_token", "");
		
		// Needs GuiManager's activity to exist, so the first getInstance call must come after it
		// is available.
		webView = new WebView(GuiManager.getInstance().getActivity());
        // -1 is MATCH_PARENT for both width and height.
        webView.setLayoutParams(
        		new RelativeLayout.LayoutParams(-1, -1));
        
        // JavaScript is needed by the sign-in pages and by the evaluateJavascript calls that read
        // the page HTML.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(LoginConfig.getInstance().getUserAgent());
        
        webView.setWebViewClient(new WebViewClient() {
                    
		    // Reaching the sign-in end address closes the dialog as soon as that page starts,
		    // before the following redirects are shown.
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	if (url.startsWith(LoginConfig.getInstance().getLoginEnd())) {
		    		dismissLoginDialog();
				}
		    }
		    
		    public void onPageFinished(WebView view, String url) {

		    	if (url.contains(LoginConfig.getInstance().getLoginStart()) 
		    			&& !lastLoadedUrl.equals(url)) {
		    		// Recorded before showing, so a second onPageFinished for the same URL falls
		    		// through to the mode checks instead of reopening the dialog.
		    		lastLoadedUrl = url;
		    		showLoginDialog();
		    	} else if (url.contains(LoginConfig.getInstance().getLoginStart2()) 
		    			&& !lastLoadedUrl.equals(url)) {
		    		lastLoadedUrl = url;
		    		showLoginDialog();
		    	} else if (loginMode.equals(LoginDialogFragment.CODE_0)) {
		    		if (url.equals("https://www.youtube.com/")) {
			    		proceedAfterLogin();
			    	} 
		    	} else if (loginMode.equals(LoginDialogFragment.CODE_1)) {
		    		if (url.contains("https://www.youtube.com/")) {
			    		proceedAfterLogin();
			    	} 
		    	} else if (loginMode.equals(LoginDialogFragment.CODE_2)) {
		    		if (url.contains("https://www.youtube.com/")) {
			    		proceedAfterLogin();
			    	} 
		    	} 
		    	else if (loginMode.equals(LoginDialogFragment.CODE_3)) {
		    		if (url.contains("https://www.youtube.com/")) {
			    		proceedAfterLogin();
			    	} 
		    	}
		    	
		    }                    
		});
        
	}
	
	/**
	 * Because the instance is reused, its WebView, token and last mode carry over between logins
	 * and syncs.
	 */
	public static GoogleLoginManager getInstance() {
		
		if (instance == null) {
			
			instance = new GoogleLoginManager();
		}
		
		return instance;
	}
	
	private void loadLoginPage() {
		
		// Cleared so the sign-in page opens the dialog again even when its URL equals the previous
		// session's.
		lastLoadedUrl = "";
		
		// For CODE_0 to CODE_2, the page to reach after sign-in is URL-encoded and put into the
		// redirect template with String.format, so it travels as a single query value; if encoding
		// throws, the raw URL is used.
		if (loginMode.equals(LoginDialogFragment.CODE_0)) {
			
			String url = LoginConfig.getInstance().getNextLogin();
			
			try {
				url = URLEncoder.encode(url, "utf-8");
			} catch (Exception ex) {
				
			}
			
			url = String.format(LoginConfig.getInstance().getUrlRedirect(), url);
			
			webView.loadUrl(url);
			
		} else if (loginMode.equals(LoginDialogFragment.CODE_1)) {
			
			// Needs playlist set beforehand, as syncPlaylist does; the template's placeholder
			// receives the playlist id.
			String url = String.format(LoginConfig.getInstance().getNextPlaylist(), playlist.getPlaylistId());
			
			try {
				url = URLEncoder.encode(url, "utf-8");
			} catch (Exception ex) {
				
			}
			
			url = String.format(LoginConfig.getInstance().getUrlRedirect(), url);
			
			webView.loadUrl(url);
			
		} else if (loginMode.equals(LoginDialogFragment.CODE_2)) {
			
			String url = LoginConfig.getInstance().getNextSubscription();
			
			try {
				url = URLEncoder.encode(url, "utf-8");
			} catch (Exception ex) {
				
			}
			
			url = String.format(LoginConfig.getInstance().getUrlRedirect(), url);
			
			webView.loadUrl(url);
			
		} 
		else if (loginMode.equals(LoginDialogFragment.CODE_3)) {
			
			// Logout loads its URL directly, with no redirect wrapping; completion is detected
			// when the browser lands on a YouTube URL.
			String url = LoginConfig.getInstance().getLogoutUrl();
			
			webView.loadUrl(url);
			
		} 
	}
	
	/**
	 * Called from onPageFinished once the mode's completion URL is reached; the dialog is closed,
	 * then the current page is read or, after logout, local playlist state is reset.
	 */
	private void proceedAfterLogin() {
		dismissLoginDialog();
		
		if (loginMode.equals(LoginDialogFragment.CODE_0)) {
			verifyAccessToken(true);
		} else if (loginMode.equals(LoginDialogFragment.CODE_1)) {
			fetchPlaylistVideos(true, playlist, handler);
		} else if (loginMode.equals(LoginDialogFragment.CODE_2)) {
			fetchSubscriptions(true, handler);
		} else if (loginMode.equals(LoginDialogFragment.CODE_3)) {
			clearSubscriptions(true);
		}
	}
	
	private void showLoginDialog() {
		
		// Any open dialog is closed first, so at most one showing dialog holds the shared web
		// view.
		dismissLoginDialog();
		
		FragmentTransaction ft = GuiManager.getInstance()
				.getActivity().getSupportFragmentManager().beginTransaction();
		
		ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down);

		// A new fragment every time; the previous one is only dismissed, never reused.
		loginDialog = LoginDialogFragment.newInstance();
		
		loginDialog.setWebView(webView);
		loginDialog.show(ft, LOGIN_FRAGMENT_TAG);

	}
	
	private void dismissLoginDialog() {
		
		// Only a dialog that is still showing is cleared and dismissed, so repeated calls, or a
		// call before any dialog exists, do nothing.
		if (loginDialog != null) {

			if (loginDialog.getDialog() != null && 
					loginDialog.getDialog().isShowing()) {

				loginDialog.clearWebView();
				loginDialog.dismiss();
			}
		}
	}
	
	/**
	 * After sign-in completes, the landing page is parsed for the account's playlists.
	 */
	public void startLogin() {
		setLoginMode(LoginDialogFragment.CODE_0);
		loadLoginPage();
	}

	public void logout() {
		
		// Token and preference are cleared before the logout page loads; clearSubscriptions runs
		// later, when the browser reaches YouTube.
		setLoginMode(LoginDialogFragment.CODE_3);
		token = "";
		
		PreferenceStore.getInstance().remove2("google_alternative_access_token");
        
		loadLoginPage();
	}
	/**
	 * Playlist and handler are stored before loading because the page callbacks and the bridge
	 * read the fields, not these arguments.
	 */
	public void syncPlaylist(Playlist playlist, Handler handler) {
		setLoginMode(LoginDialogFragment.CODE_1);
		setPlaylist(playlist);
		setHandler(handler);
		loadLoginPage();
	}
	public void syncSubscriptions(Handler handler) {
		
		// Cleared before the fetch because the bridge adds parsed channels to ChannelManager
		// rather than replacing them.
		ChannelManager.getInstance().clearChannels();

		setLoginMode(LoginDialogFragment.CODE_2);
		setHandler(handler);
		loadLoginPage();
	}
	
	// Receives the results of the parsing scripts running in the fetch web view.
	public class ScriptBridge {
		
		/**
		 * Invoked from the parser page's script through jsInterface, on a WebView thread rather
		 * than the UI thread. With at least one parsed playlist, a "Subscriptions" online playlist
		 * is inserted at index 0 and the list replaces the stored playlists; a null or empty
		 * result saves null.
		 */
		@JavascriptInterface
	    public void fetchPlaylistNames(String html) {
	    	
	    	ArrayList<Playlist> playlists = LoginConfig.parsePlaylists(html);
	    	
	    	if (playlists != null && playlists.size() > 0) {
	    		
	    		playlists.add(0, new Playlist(
	    				YouTubeAccountManager.subscriptionsPlaylistTag, 
	    				"Subscriptions", 
	    				Playlist.TYPE_ONLINE));
	    		
	    		savePlaylists(playlists);
	    		
	        } else {
	        	savePlaylists(null);
	    	}
	    	
	    }
		
		@JavascriptInterface
	    public void fetchYouTubeVideoForPlaylist(String html) {
	    	
	    	// Old files are dropped only when parsing found videos, so an empty result leaves the
	    	// playlist unchanged and reports null.
	    	ArrayList<YouTubeFile> files = LoginConfig.parseVideos(html);
	    	
	    	if (files != null && files.size() > 0) {
	    		
	    		playlist.clearFiles();
	    		
	    		// Video rows are inserted in one batch; the loop then links each one to the
	    		// playlist.
	    		PlaylistDatabase.getInstance().insertVideos(files);
    			
    			// One at a time, so each row gets the next position.
    			for (YouTubeFile f : files) {
    				playlist.getFiles().add(f);
    				PlaylistDatabase.getInstance().addVideoToPlaylist(playlist, f);
    			}
	    		// Reports the playlist's local id, or broadcasts a refresh if no handler is set.
	    		notifyPlaylistResult(playlist, handler);
	    	} else {
	    		notifyPlaylistResult(null, handler);
	    	}
    		
	    }
		
		@JavascriptInterface
	    public void fetchSubscriptionsChannels(String html) {
	    	
	    	// Parsed channels are appended to ChannelManager; the handler only learns whether any
	    	// were found.
	    	ArrayList<ChannelItem> channels = LoginConfig.parseChannels(html);
	    	
	    	if (channels != null && channels.size() > 0) {
	    		
	    		ChannelManager.getInstance().addChannels(channels);
	    		
	    		notifyChannelResult(channels);
	    		
	    	} else {
	    		
	    		notifyChannelResult(null);
	    	}
	    }
	}
	
	private void verifyAccessToken(boolean valid) {
		
		if (valid) {
			
			try {

				// The marker is stored before the page is parsed, so it stays even if no playlists
				// are found; the false branch clears token and preference and saves null.
				token = accessToken;
				PreferenceStore.getInstance().putString(
						"google_alternative_access_token", accessToken);
				
				// Reads the whole page HTML of the logged-in session.
				webView.evaluateJavascript(
				    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
				    new ValueCallback<String>() {
				        
						@Override
				        public void onReceiveValue(String html) {
				           
							handleResponse(html);
				        }
				        
				        public void handleResponse(String html) {
				        	
				        	// evaluateJavascript hands back the result as a JSON-encoded string on
				        	// the UI thread; unescapeHtml turns it back into markup. A false
				        	// return means the hidden view could not be set up.
				        	html = unescapeHtml(html);
				        	
				        	if (!loadPlaylistNames(html)) {
				        		savePlaylists(null);
				        	}
				        }
				        
				    });
				
			} catch (Exception ex) {
				// A throw here is reported as an empty playlist list, so listeners still get
				// REFRESH_PLAYLISTS.
				ErrorLogger.log(ex);
				savePlaylists(null);
			}
			
		} else {
			
			token = null;
			PreferenceStore.getInstance().remove2("google_alternative_access_token");
			
			savePlaylists(null);
		}
	}
	
	private void fetchPlaylistVideos(boolean loggedIn, 
			Playlist playlist, Handler handler) {
		
		// Same page-reading path as sign-in; exceptions, setup failures and a false loggedIn all
		// send notifyPlaylistResult(null, handler).
		if (loggedIn) {
			
			try {
				
				webView.evaluateJavascript(
				    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
				    new ValueCallback<String>() {
				        
						@Override
				        public void onReceiveValue(String html) {
				           
							handleResponse(html);
				        }
				        
				        public void handleResponse(String html) {
				        	
				        	html = unescapeHtml(html);
				        	
				        	if (!loadPlaylistVideos(playlist, html)) {
				        		notifyPlaylistResult(null, handler);
				        	}
				        }
				        
				    });
				
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				
				notifyPlaylistResult(null, handler);
			}
			
		} else {
			
			notifyPlaylistResult(null, handler);
			
		}
	}
	
	private void fetchSubscriptions(boolean loggedIn, Handler handler) {
		
		// Mirrors fetchPlaylistVideos, but failures are reported through
		// notifyChannelResult(null), which yields msgUnchanged.
		if (loggedIn) {
			
			try {
				
				webView.evaluateJavascript(
				    "(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();",
				    new ValueCallback<String>() {
				        
						@Override
				        public void onReceiveValue(String html) {
				           
							handleResponse(html);
				        }
				        
				        public void handleResponse(String html) {
				        	
				        	html = unescapeHtml(html);
				        	
				        	if (!loadSubscriptionChannels(html)) {
				        		notifyChannelResult(null);
				        	}
				        }
				        
				    });
				
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				notifyChannelResult(null);
			}
			
		} else {
			
			notifyChannelResult(null);
		}
	}
	
	private void clearSubscriptions(boolean success) {
		
		// Runs once logout reaches YouTube: ServerManager resets its playlists and the list
		// header's refresh indicator is stopped.
		ServerManager.getInstance().resetPlaylists();
		
		PlaylistManager2.getInstance().getAdapter().setHeaderRefreshing(false);
	}
	
	private void savePlaylists(ArrayList<Playlist> playlists) {
		
		// Replaces playlists (null on every failure path) and then broadcasts REFRESH_PLAYLISTS so
		// screens reload.
		PlaylistManager3.getInstance().replacePlaylists(playlists);
		
		LocalBroadcastManager
			.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(
					new Intent("REFRESH_PLAYLISTS"));
		
	}
	
	private void notifyPlaylistResult(Playlist playlist, Handler handler) {
		
		// With a handler, sends msgComplete carrying the playlist's local id, or null on failure;
		// without one, falls back to the REFRESH_PLAYLISTS broadcast.
		if (handler != null) {
			
			Message msg = new Message();
            msg.what = YouTubeAccountManager.msgComplete;
			
            if (playlist == null) {
            	msg.obj = null;
            } else {
            	msg.obj = playlist.getLocalId();
            }
            
            handler.sendMessage(msg);
		
		} else {
			
			LocalBroadcastManager
				.getInstance(GuiManager.getInstance().getActivity()).sendBroadcast(
						new Intent("REFRESH_PLAYLISTS"));
		}
	}
	
	private void notifyChannelResult(ArrayList<ChannelItem> channels) {
		
		if (handler != null) {
			
			Message msg = new Message();
            // msgChanged only for a non-empty list; null and empty both give msgUnchanged.
            msg.what = channels != null && channels.size() > 0 ? YouTubeAccountManager.msgChanged : YouTubeAccountManager.msgUnchanged;
            handler.sendMessage(msg);
		}
	}
	
	/**
	 * Hidden second web view hosting the parser page; replaced on every fetch.
	 */
	private WebView fetchWebView;
	
	// Recreates the hidden web view that runs the parsing scripts.
	private void resetWebView() {
		
		// The old view is detached from its client and bridge before destroy, so no late callback
		// from it reaches this object.
		if (fetchWebView != null) {
			fetchWebView.setWebViewClient(null);
			fetchWebView.removeJavascriptInterface("jsInterface");
			fetchWebView.destroy();
		}
		
		fetchWebView = new WebView(GuiManager.getInstance().getActivity());
		fetchWebView.getSettings().setJavaScriptEnabled(true);
		fetchWebView.getSettings().setDomStorageEnabled(true);
		ScriptBridge bridge = new ScriptBridge();
		// The removal above uses this same name, so each rebuilt view carries exactly one bridge.
		fetchWebView.addJavascriptInterface(bridge, "jsInterface");
		
		String body = LoginConfig.getInstance().getHtml();
		// Loading is asynchronous, so the client each caller installs right after this returns
		// still receives onPageFinished for this page.
		fetchWebView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null);
	}
	
	/**
	 * Returns true once the parser page is loading with a client attached; the parsed result
	 * arrives later through ScriptBridge. false means only that setup threw.
	 */
	private boolean loadPlaylistNames(final String html) {
		
		try {
			
			resetWebView();
			
			fetchWebView.setWebViewClient(new WebViewClient() {
				
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    
                    try {
                    	
                    	String content = html;
                    	try {
                    		// URLEncoder writes spaces as "+" and a literal "+" as "%2B", so
                    		// replacing "+" afterwards restores only the spaces: "a b+c" becomes
                    		// "a+b%2Bc", then "a b%2Bc".
                    		content = URLEncoder.encode(html, "UTF-8").replace("+", " ");
                    	} catch (UnsupportedEncodingException ex) {
                    		ErrorLogger.log(ex);
                    	}
                    	
                    	content = JsStringEscaper.encodeString(content);
                    	
                    	// evaluateJavascript exists from KITKAT (API 19); older versions run the
                    	// call through a javascript: URL.
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    		fetchWebView.evaluateJavascript("javascript:fetchPlaylistNames('" 
                    				+ content 
                    				+ "');", null);
                    	} else {
                    		fetchWebView.loadUrl("javascript:fetchPlaylistNames('" 
                    				+ content 
                    				+ "');");
                    	}
                        
                        // The client is removed after the one call, so later page-finished events
                        // on this view do not send the HTML again.
                        fetchWebView.setWebViewClient(null);
                        
                    } catch (Exception ex) {
                    	ErrorLogger.log(ex);
                    	// A failure inside the callback reports an empty playlist list.
                    	savePlaylists(null);
                    }
                    
                }
            });
			
			return true;
			
		} catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
		
		return false;
	}
	
	/**
	 * Same flow as loadPlaylistNames, but the script call also receives the playlist name and id.
	 */
	private boolean loadPlaylistVideos(final Playlist playlist, final String html) {
		
		try {
			
			resetWebView();
			
			fetchWebView.setWebViewClient(new WebViewClient() {
				
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    
                    try {
                    	
                    	String content = html;
                    	try {
                    		content = URLEncoder.encode(html, "UTF-8").replace("+", " ");
                    	} catch (UnsupportedEncodingException ex) {
                    		ErrorLogger.log(ex);
                    	}
                    	
                    	content = JsStringEscaper.encodeString(content);
                    	
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    		// Name and id sit inside single quotes, so each goes through
                    		// escapeJsArgument; a name like it's is passed as it\'s.
                    		fetchWebView.evaluateJavascript("javascript:fetchYouTubeVideoForPlaylist('" 
                    				+ content 
                    				+ "','" + escapeJsArgument(playlist.getName()) 
                    				+ "','" + escapeJsArgument(playlist.getPlaylistId()) 
                    				+ "');", null);
                    	} else {
                    		fetchWebView.loadUrl("javascript:fetchYouTubeVideoForPlaylist('" 
                    				+ content 
                    				+ "','" + escapeJsArgument(playlist.getName()) 
                    				+ "','" + escapeJsArgument(playlist.getPlaylistId()) 
                    				+ "');");
                    	}
                        
                        fetchWebView.setWebViewClient(null);
                        
                    } catch (Exception ex) {
                    	ErrorLogger.log(ex);
                    	notifyPlaylistResult(null, handler);
                    }
                    
                }
            });
			
			return true;
			
		} catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
		
		return false;
	}
	
	/**
	 * Same flow for subscription channels; a failure inside the callback reports msgUnchanged.
	 */
	private boolean loadSubscriptionChannels(final String html) {
		
		try {
			
			resetWebView();
			
			fetchWebView.setWebViewClient(new WebViewClient() {
				
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    
                    try {
                    	
                    	String content = html;
                    	try {
                    		content = URLEncoder.encode(html, "UTF-8").replace("+", " ");
                    	} catch (UnsupportedEncodingException ex) {
                    		ErrorLogger.log(ex);
                    	}
                    	
                    	content = JsStringEscaper.encodeString(content);
                    	
                    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    		fetchWebView.evaluateJavascript("javascript:fetchSubscriptionsChannels('" 
                    				+ content 
                    				+ "');", null);
                    	} else {
                    		fetchWebView.loadUrl("javascript:fetchSubscriptionsChannels('" 
                    				+ content 
                    				+ "');");
                    	}
                        
                        fetchWebView.setWebViewClient(null);
                        
                    } catch (Exception ex) {
                    	ErrorLogger.log(ex);
                    	notifyChannelResult(null);
                    }
                    
                }
            });
			
			return true;
			
		} catch (Exception ex) {
			
			ErrorLogger.log(ex);
		}
		
		return false;
	}
	
	// Undoes the escaping of the string returned by evaluateJavascript.
	private String unescapeHtml(String html) {
		
		html = html.replace("\\u003C", "<");
		html = html.replace("\\u003E", ">");
		html = html.replace("\\\"", "\"");
		html = html.replace("\\\\", "\\");
		
		return html;
	}
	
	// Makes a value safe to embed in a single-quoted JavaScript string literal.
	private String escapeJsArgument(Object value) {
		
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; a null value becomes the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	// public methods
	
	public boolean hasAccessToken() {
		
		// Reflects only the token field; no request is made.
		return AndroidUtils.isNotEmpty(token);
	}
	
	public void setLoginMode(String loginMode) {
		
		// Each entry point sets this before loadLoginPage; changing it mid-load changes how the
		// next finished page is handled.
		this.loginMode = loginMode;
	}
	
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
