/*
 * Wraps a WebView with JavaScript enabled in the LVView base. Its navigation, loading and
 * user-agent methods each look the WebView up through wr and return false, an empty string or
 * nothing once it is gone. A WebViewClient installed in the constructor records the latest URL and
 * clears the loading flag, which only loadUrl and reload set.
 */
package com.velronor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Base64;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.Charset;

public class LVWebView extends LVView
{
	/**
	 * Null until a load is requested or the client reports a page.
	 */
	private String m_url;
	/**
	 * True only between loadUrl or reload and the next onPageFinished; navigations started inside
	 * the page update m_url but not this flag.
	 */
	private boolean m_bIsLoading;
	
	public LVWebView(Context ctx)
	{
		super(ctx);
		
		WebView wv = new WebView(ctx);
		// The WebView is registered in the base class before it is configured, so the base methods
		// can reach it from then on.
		genWeakReference(wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				m_url = url;
				m_bIsLoading = false;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				m_url = url;
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				//	Pages with invalid certificates are not loaded.
				super.onReceivedSslError(view, handler, error);
				handler.cancel();
			}
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
		        super.shouldOverrideUrlLoading(view, url);
		        m_url = url;
		        // Returning false lets the WebView load the URL itself, after m_url has recorded
		        // it.
		        return false;
		    }
			
		});
	}
	
	public boolean canGoBack()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return false;
		}
		
		return wv.canGoBack();
	}
	
	public boolean canGoForward()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return false;
		}
		
		return wv.canGoForward();
	}
	
	public String getTitle()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return "";
		}
		
		return wv.getTitle();
	}
	
	public String getUrl()
	{
		return m_url;
	}
	
	public String getUserAgent()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return "";
		}
		
		return wv.getSettings().getUserAgentString();
	}
	
	/**
	 * Returns true only when the history had a previous entry and going back was started.
	 */
	public boolean goBack()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return false;
		}
		
		if(!wv.canGoBack())
		{
			return false;
		}
		wv.goBack();
		return true;
	}
	
	public boolean goForward()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return false;
		}
		
		if(!wv.canGoForward())
		{
			return false;
		}
		wv.goForward();
		return true;
	}
	
	public boolean isLoading()
	{
		return m_bIsLoading;
	}
	
	public void loadHtml(String html)
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return ;
		}

		// m_url is left unchanged here until the WebView reports the page starting. A null page
		// loads as an empty one, as loadData takes it.
		if(html == null)
		{
			html = "";
		}
		// Base64 encoding stops characters such as '#' and '%' in the HTML from being read as URL
		// syntax by loadData.
		wv.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
	}
	
	public void loadUrl(String url)
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return ;
		}
		
		// Recording the URL before loading lets getUrl report the requested address at once; the
		// client overwrites it later with the URL the WebView reports.
		m_url = url;
		m_bIsLoading = true;
		wv.loadUrl(url);
	}

	public void reload()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return ;
		}
		
		m_bIsLoading = true;
		wv.reload();
	}
	
	public void setUserAgent(String agent)
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return ;
		}
		wv.getSettings().setUserAgentString(agent);
	}
	
	public void stopLoading()
	{
		WebView wv = (WebView)wr.get();
		if(wv == null)
		{
			return ;
		}
		wv.stopLoading();
	}
}
