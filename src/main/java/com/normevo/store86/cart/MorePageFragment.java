/*
 * Displays one entry, described by a JSON argument, in a WebView as a remote page, as an HTML
 * fragment, or as HTML with rewritten image sources. onCreateView inflates the layout and lets
 * initViews bind the views and install the WebView callbacks. It then reads the arguments and
 * starts the first load, and the retry button later repeats the same choice from the stored
 * elements object. The progress bar, WebView and error view are toggled so that normally one of
 * them shows. errorCode, written by the WebViewClient, decides in onPageFinished whether a
 * finished load is shown or kept behind the error screen.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normevo.store86.R;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.network.ConnectionDetector;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * Shows a more-page entry either as a web page loaded from its url or as
 * HTML content taken from its body.
 */
public class MorePageFragment extends Fragment implements View.OnClickListener
{
	/**
	 * initViews looks up every other view in this layout, so it must be set first.
	 */
	private View rootView;
	private ProgressBar progressBar;
	private WebView webView;
	/**
	 * The whole parsed argument; after logging, only its elements_json child is used.
	 */
	private JSONObject featureDetails;
	protected ConnectionDetector connectivity;
	private View errorView;
	private Button retryButton;
	private TextView errorDescription;
	
	/**
	 * The elements_json object, kept so the retry listener can repeat the load without parsing the
	 * arguments again; it stays null if parsing in onCreateView fails before it is assigned.
	 */
	private JSONObject elements;
	
	/**
	 * The last WebView error code from onReceivedError, with 0 meaning no error; int fields start
	 * at 0, so the first load counts as clean.
	 */
	private int errorCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.more_sub_page, container, false);
		
		// Without this call, onCreateOptionsMenu below is never called.
		setHasOptionsMenu(true);
		
		// Runs before the arguments are read because the branches below use connectivity,
		// progressBar and the other views it assigns.
		initViews();

		Bundle bundle = getArguments();

		String webpageDetails;
		try
		{
			// A null bundle, text that is not JSON, or a missing elements_json key throws, and the
			// catch below reports it.
			webpageDetails = bundle.getString("feature_details");
			featureDetails = new JSONObject(webpageDetails);
			Log.d("morepagewebview", featureDetails.toString());

			elements = featureDetails.getJSONObject("elements_json");

			// Keys are checked in the order url, body, body_html, and the first one present wins;
			// if none is present, nothing is loaded and the views keep their layout visibility.
			if (elements.has("url"))
			{
				String url = elements.getString("url");
				
				// Offline, this goes straight to the error screen, whose retry button repeats this
				// choice; online, the progress bar stays until onPageFinished hides it.
				if(connectivity.isConnected())
				{
					// Show the progressdialog
					progressBar.setVisibility(View.VISIBLE);
					webView.loadUrl(url);
				}
				else
				{
					progressBar.setVisibility(View.GONE);
					webView.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
				}
			}
			else if(elements.has("body"))
			{
				// A plain body is loaded whatever the connection state, because loadHtml sends it
				// as inline data.
				String body = elements.getString("body");
				loadHtml(body);
			}
			else if(elements.has("body_html"))
			{
				String body_html = elements.getString("body_html");
				String httpBodyHtml = body_html.replace("src=\"//", "src=\"http://");
				
				// The test runs on the unrewritten text, so content whose only remote sources were
				// protocol-relative takes the else branch and loads even offline.
				if(body_html.contains("http"))
				{
					if(connectivity.isConnected())
					{
						errorView.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
						loadHtml(httpBodyHtml);
					}
					else
					{
						progressBar.setVisibility(View.GONE);
						webView.setVisibility(View.GONE);
						errorView.setVisibility(View.VISIBLE);
					}
				}
				else
					loadHtml(httpBodyHtml);
			}

		} catch (Exception e1)
		{
			// Any failure while reading the arguments or starting the load ends here; it is only
			// reported, and the view is returned without content.
			new ExceptionReporter(getActivity(), e1,
							getResources().getString(R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName()).execute();
		}

		return rootView;

	}

	/**
	 * Wraps body in a styled paragraph and loads it as base64 data, then shows the WebView and
	 * hides the progress bar at once rather than waiting for onPageFinished.
	 */
	private void loadHtml(String body)
	{
		String html = null;
		
		// Only the exact text <html><body> counts as a full document, so <HTML> or <html> <body>
		// still get the outer wrapper; when it is present, the paragraph is built without one.
		if(!body.contains("<html><body>"))
		{
			html = "<html><body><p align=\"justify\" ><font color=\"black\"><span style=\"font-family:Helvetica; font-size: 15; line-height:1.5\">"
							+ body
							+ "<br/>"
							+ "</span></p>" + "</body></html>";
		}
		else
			html = "<p align=\"justify\" ><font color=\"black\"><span style=\"font-family:Helvetica; font-size: 15; line-height:1.5\">"
							+ body
							+ "<br/>"
							+ "</span></p>";
		
		// The viewport tag and image style are appended after the markup in both cases; on a
		// 360-wide display, an 800-wide image is scaled to 360 by max-width 100%, and height auto
		// keeps its proportions.
		html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" + 
				"<style type=\"text/css\">\n" + 
				"img{display: block;\n" + 
				"   max-width: 100%;\n" + 
				"   height: auto;}\n" + 
				"</style>";

		webView.setVisibility(View.VISIBLE);
		// Sent as base64, so that a '#' or '%' in the content (a hex colour, "20% off") is not read as
		// part of the data URL.
		webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html;charset=utf-8", "base64");

		// Hide the progressdialog
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Clearing after the superclass call removes every item already in the shared menu, including
	 * those added by the activity or other fragments, so this page shows none.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Must run after rootView is inflated and before any load starts, since the callbacks it
	 * installs drive all later view toggling.
	 */
	@SuppressLint("NewApi")
	private void initViews()
	{

		progressBar = (ProgressBar) rootView.findViewById(R.id.more_sub_page_progressBar);
		webView = (WebView) rootView.findViewById(R.id.more_page_webview);

		webView.getSettings().setJavaScriptEnabled(true);
			
		// Kept in a field because both onCreateView and the retry listener check it before network
		// loads.
		connectivity = ConnectionDetector.getInstance(getActivity());

		errorView = rootView.findViewById(R.id.error_more_page);
		retryButton = (Button)rootView.findViewById(R.id.error_screen_retry_btn);
		errorDescription = (TextView)rootView.findViewById(R.id.error_screen_description);
		
		webView.setWebViewClient(new WebViewClient()
		{
			// Fires after failed loads as well as good ones, so it checks errorCode rather than
			// assuming success.
			@Override
			public void onPageFinished(WebView view, String url)
			{

				// Hide the progressdialog
				progressBar.setVisibility(View.GONE);
				
				// Any error code (all are below 0) keeps the error screen; retry sets it back to 0.
				if(errorCode != 0)
				{
					webView.setVisibility(View.GONE);
				}
				else
				{
					// Hide the error screen
					errorView.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				}
			}

			
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
			{
				progressBar.setVisibility(View.GONE);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
				builder.setMessage(getString(R.string.ssl_error)).setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						handler.proceed();
					}
				}).setNegativeButton(getResources().getString(R.string.back_to_safety), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						handler.cancel();
						getActivity().finish();
					}
				}).setOnKeyListener(new DialogInterface.OnKeyListener() 
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{
						boolean stopEvent = false;
						
						if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) 
						{
							handler.cancel();
							dialog.dismiss();
							getActivity().finish();
							stopEvent = true;
						}
						return stopEvent;
					}
				});

				builder.create().show();	
			}
			
			// This function is called when the page won't load.
			@Override
			public void onReceivedError(WebView view, int errorCode, final String description, String failingUrl) 
			{
				// Stores the code so that onPageFinished, which still fires for this load, keeps
				// the WebView hidden.
				MorePageFragment.this.errorCode = errorCode;
				webView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
		    }
		});
		
		// Repeats the choice made in onCreateView from the stored elements object, so it relies on
		// that parse having succeeded.
		retryButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					if (elements.has("url"))
					{
						String url = elements.getString("url");
						
						if (connectivity.isConnected())
						{
							// Cleared before loading so that onPageFinished shows the new page
							// unless this attempt fails too.
							errorCode = 0;
							// INVISIBLE keeps the error view's space while loading; onPageFinished
							// sets it to GONE on success.
							errorView.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.VISIBLE);
							webView.loadUrl(url);
						}
						else
						{
							progressBar.setVisibility(View.GONE);
							webView.setVisibility(View.GONE);
							errorView.setVisibility(View.VISIBLE);
						}
					} 
					else if (elements.has("body"))
					{
						String body = elements.getString("body");
						loadHtml(body);
					} 
					else if (elements.has("body_html"))
					{
						String body_html = elements.getString("body_html");
						String httpBodyHtml = body_html.replace("src=\"//", "src=\"http://");

						if (body_html.contains("http"))
						{
							if (connectivity.isConnected())
							{
								// The error view is hidden here because a retry is pressed on the
								// error screen.
								errorView.setVisibility(View.GONE);
								webView.setVisibility(View.VISIBLE);
								loadHtml(httpBodyHtml);
							}
							else
							{
								progressBar.setVisibility(View.GONE);
								webView.setVisibility(View.GONE);
								errorView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							loadHtml(httpBodyHtml);
						}
					}
				} 
				catch (JSONException e)
				{
					// Only JSONException is caught here; any other exception from this click
					// propagates.
					new ExceptionReporter(getActivity(), e,getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), MorePageFragment.class.getSimpleName()).execute();
				}
			}
		});

		// for handling zoom controls in webView
		webView.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		
		
		// While the WebView has history, back steps to the previous page and consumes the key;
		// otherwise returning false leaves the key to the activity.
		webView.setOnKeyListener(new View.OnKeyListener() 
		{
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) 
	        {
	                // Only ACTION_DOWN is acted on, so the matching ACTION_UP falls through and
	                // returns false.
	                if(event.getAction() == KeyEvent.ACTION_DOWN)
	                {
	                switch (keyCode) 
	                {
	                case KeyEvent.KEYCODE_BACK:
	                    if(webView.canGoBack() == true){
	                        webView.goBack();
	                        return true;
	                    }
	                    break;
	                }

	            }

	            return false;
	      }
		});
		
	}

	/**
	 * Required by View.OnClickListener but does nothing; the retry button uses its own listener
	 * from initViews.
	 */
	@Override
	public void onClick(View v)
	{

	}

}
