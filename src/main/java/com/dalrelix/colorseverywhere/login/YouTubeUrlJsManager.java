/*
 * Obtains URLs by running JavaScript functions in an off-screen WebView and relays the answers to
 * a ProgressListener. requestUrl moves the work to the UI thread. The first request creates the
 * WebView with the server-provided HTML and waits for that page to finish loading, while later
 * requests queue in pendingRequests until then. The page reports back through the jsUrlInterface
 * bridge, whose SendUrl routes each reply to the listener by file index. Only one listener is
 * kept, so each requestUrl call becomes the target of every reply still outstanding.
 */
package com.dalrelix.colorseverywhere.login;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrelix.colorseverywhere.model.extractor.ProgressListener;
import com.dalrelix.colorseverywhere.util.ErrorLogger;

public class YouTubeUrlJsManager
{
	public enum ExtractorType{

		ExtractorTypeEnumBasic,ExtractorTypeEnumAdult
	}

	private static final String TAG = "YouTubeUrlJSManager";
	private WebView webView;
	private ProgressListener listener;
	// Set once the script page has finished loading; requests arriving earlier wait in pendingRequests
	private boolean scriptLoaded;
	private final List<Runnable> pendingRequests = new ArrayList<>();

	private static YouTubeUrlJsManager instance;

	public static YouTubeUrlJsManager getInstance(){
		if(instance == null)
		{
			instance = new YouTubeUrlJsManager();
		}
		return instance;
	}
	

	private YouTubeUrlJsManager()
	{
	}

	private void setUpWebView(){

		webView = new WebView(GuiManager.getInstance().getActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		UrlJsInterface jsInterface = new UrlJsInterface(GuiManager.getInstance().getActivity());
		// The bridge name must match the name the loaded script calls.
		webView.addJavascriptInterface(jsInterface, "jsUrlInterface");

		// With an empty server value nothing loads here, so the first request waits until loadHtml
		// supplies a page and onPageFinished fires.
		if(!TextUtils.isEmpty(ServerManager.getInstance().getJsSignatureUrl()))
		{
			webView.loadDataWithBaseURL(null,ServerManager.getInstance().getJsSignatureUrl(),"text/html","utf-8",null);
		}
	}

	public void loadHtml(String html){

		if(webView != null){
			webView.loadDataWithBaseURL(null,html,"text/html","utf-8",null);
		}
	}

	public void requestUrl(ProgressListener listener, String url, ExtractorType type, int capability,int fileIndex){
		this.listener = listener;
		// The WebView calls below must run on the main thread, so calls from other threads are
		// posted through runOnUiThread.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			requestUrlWhenReady(url,type,capability,fileIndex);
		}
		else
		{
			GuiManager.getInstance().getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					requestUrlWhenReady(url, type, capability, fileIndex);
				}
			});
		}
	}
	
	private void requestUrlWhenReady(String url, ExtractorType type, int capability,int fileIndex){
		if(webView == null){
			setUpWebView();
			// Run the extraction once the script page has loaded
			webView.setWebViewClient(new WebViewClient(){ @Override public void	onPageFinished(WebView view,String url1){
				// Removing the client makes this handler one-shot, so later page loads do not
				// rerun the first request. The first request runs before the queued ones, which
				// then run in arrival order.
				super.onPageFinished(view, url1); webView.setWebViewClient(null);
				scriptLoaded = true;
				runJsExtraction(url, type, capability,fileIndex);
				for (Runnable pending : pendingRequests) pending.run();
				pendingRequests.clear(); }});
		}else if(!scriptLoaded){
			pendingRequests.add(new Runnable()
			{
				public void run()
				{
					runJsExtraction(url, type, capability, fileIndex);
				}
			});
		}else{
			runJsExtraction(url, type, capability, fileIndex);
		}
	}

	private void runJsExtraction(String url, ExtractorType type, int capability, int fileIndex)
	{
		// capability and fileIndex are ints and need no escaping. A null url becomes the text null
		// inside the quotes.
		String safeUrl = escapeJs(url);
		if(type == ExtractorType.ExtractorTypeEnumBasic){
			webView.loadUrl("javascript:getBasicUrl('" + safeUrl + "','"  +  capability + "','" +fileIndex+ "');");
		}else{
			webView.loadUrl("javascript:getAdultUrl('" + safeUrl + "','"  +  capability + "','" +fileIndex+ "');");
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled first so that the ones added by the later replacements are not
		// doubled again; for example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public class UrlJsInterface {
		Context context;
		UrlJsInterface(Context c ) {    context = c; }
		/**
		 * The script calls this on a WebView background thread, not the UI thread, so the listener
		 * callbacks arrive on that thread.
		 */
		@JavascriptInterface
		public void SendUrl(String url,String newCapabilityString,String newFileIndexString) {
			ErrorLogger.logMessage("YouTubeUrlJSManager - sendUrl called");
			
			try
			{
				// A non-numeric string throws here; the exception is logged and the listener is
				// not called.
				int newCapability = Integer.parseInt(newCapabilityString);
				int newFileIndex = Integer.parseInt(newFileIndexString);

				if(listener != null){

					// Any file index other than 0 or 1 is dropped without a callback.
					if(newFileIndex == 0){
						listener.onStatusChanged(url, newCapability);
					}else if(newFileIndex == 1){
						listener.onProgress(url, newCapability);
					}
				}
			}
			catch(Exception e)
			{
				ErrorLogger.logException(e);
			}
		}
	}

}
