/*
 * Hosts a checkout page in a WebView and opens a thank-you screen when the page reaches a callback
 * URL. onCreateView sets up the WebView, reads its arguments and loads the page by POST or GET, or
 * asks the activity for the URL. Requests go through ActivityRequestSender with a Messenger, and
 * ResultHandler passes replies of type 16 to handleResult. That method loads a fetched URL, stores
 * the callback URLs, or applies checkout_backpress. The WebViewClient checks each navigation
 * against the callback URLs and also sends tel: and mailto: links out of the WebView.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import android.widget.ProgressBar;

import com.normevo.store86.R;
import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.ThankYouActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.ExceptionReporter;

public class PaymentWebFragment extends BaseFragment implements View.OnClickListener {

	private WebView webView;
	private ArrayList<String> callbackUrls;
	private ProgressBar progressBar;
	private View rootView;
	private Messenger messenger;
	private JSONObject featureDetails;
	private float paymentAmount;	
	/**
	 * Starts true; when the config reply sets it false, configureBackNavigation hides the toolbar
	 * icon and swallows the back key.
	 */
	private boolean checkoutBackpress = true;
	private String orderId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		analyticsTracker.trackScreen(getString(R.string.checkout_webview_screen));
		rootView = inflater.inflate(R.layout.webview_1_layout, container, false);
		
		super.setHasOptionsMenu(true);
		
		// The Handler is created on the UI thread here, so replies through this Messenger are
		// handled on that thread and may touch the WebView directly.
		messenger=new Messenger(new ResultHandler());
		
		// Must run before the arguments are read, since the loading below uses webView.
		setupWebView();
		
		Bundle extras = this.getArguments();
		
		try {
			
			// Up to three requests go out: config first, the page URL only when feature_details
			// has no webview_url, and the callback URLs last.
			Bundle bundle = new Bundle();
			bundle.putString("ID", getString(R.string.config));
			sendRequest(16, bundle);
			
			String featureDetailsString = extras.getString("feature_details");
			paymentAmount=extras.getFloat("payment_amount", 0.00f);
			orderId=extras.getString("orderId");
			// A null or empty orderId becomes "0", so the thank-you screen always receives a
			// value.
			if(TextUtils.isEmpty(orderId)){
				orderId ="0";
			}
			
			featureDetails=new JSONObject(featureDetailsString);		
			
			if(featureDetails.has("elements_json")){
				JSONObject jsonObject = featureDetails.getJSONObject("elements_json");
				if(jsonObject.has("webview_url")){
					String url = jsonObject.getString("webview_url");			
					// The POST body comes from a JSON string stored under the key named by
					// R.string.param; without that key the URL is loaded with a plain GET.
					if(jsonObject.has(getString(R.string.param))){
						//Since Url is a POST method
						String postParam = jsonObject.getString(getString(R.string.param));
						JSONObject params = new JSONObject(postParam);
						// Joins the URL-encoded pairs with "&", e.g. {"a":1,"b":"x y"} gives
						// "a=1&b=x+y"; an empty params object posts an empty body.
						String urlParameters = "";
						
						Iterator<String> iter = params.keys();
						while (iter.hasNext()) {
						    String key = iter.next();
						    String value = URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
						    key = URLEncoder.encode(key, "UTF-8");
						    if(!TextUtils.isEmpty(urlParameters)){
						    	urlParameters += "&"+key + "=" + value;
						    }else{
						        urlParameters += key + "=" + value;
						    }
						}
						
						webView.postUrl(url, EncodingUtils.getBytes(urlParameters, "UTF-8"));
					}else{
						//Since url is a regular URL just load it 
						webView.loadUrl(url);
					}
				}else{
					//Since featureDetails don't have url value
					//request the url [default method]					
					Bundle b = new Bundle();
					b.putString("ID", getString(R.string.get_url));
					sendRequest(16, b);
				}
			}else{
				//Since featureDetails don't have elements_json 
				//request the url [default method]
				Bundle b = new Bundle();
				b.putString("ID", getString(R.string.get_url));
				sendRequest(16, b);
			}
			
			// Sent after the page load starts; until its reply arrives callbackUrls stays empty
			// and no navigation counts as a thank-you URL.
			Bundle b = new Bundle();
			b.putString("ID", getString(R.string.call_back));
			sendRequest(16, b);
		}catch (Exception e) {
			new ExceptionReporter(activity, e, 
					getResources().getString(R.string.app_id), 
					getResources().getString(R.string.api_key), 
					this.getClass().getSimpleName()).execute();
		}
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Also run on the config reply, so the setting applies whether that reply lands before or
		// after the fragment resumes.
		configureBackNavigation();
	}
	
	public void sendRequest(int requestType,Bundle params){
		// Does nothing while activity is null; the hosting activity must implement
		// ActivityRequestSender or the cast throws.
		if(activity!=null){
			((ActivityRequestSender)activity).sendRequest(requestType, params,messenger);
		}
	}
	
	private void handleResult(Message message){
		try {
			Bundle bundle=message.getData();
			boolean result=bundle.getBoolean("REQUEST_STATUS");
			// Failed replies are ignored and leave the current state as it is, e.g. an empty
			// callbackUrls list.
			if(result){
				String callId=bundle.getString("ID");
				if(callId.equalsIgnoreCase(getString(R.string.get_url))){
					String url=bundle.getString("TAG");
					webView.loadUrl(url);
				}
				else if(callId.equalsIgnoreCase(getString(R.string.call_back))){
					// Replaces the empty list from setupWebView; the list is stored under the same
					// key as the ID.
					callbackUrls = (ArrayList<String>) bundle.getSerializable(callId);
				}
				else if(callId.equalsIgnoreCase(getString(R.string.config))){
					String configJson = (String) bundle.getSerializable(callId);
					JSONObject object = new JSONObject(configJson);
					
					if(object.has("checkout_backpress")){
						checkoutBackpress = object.getBoolean("checkout_backpress"); 
						configureBackNavigation();
					}
				}
			}
		} catch (Exception e) {
			new ExceptionReporter(activity, e, 
					getResources().getString(R.string.app_id), 
					getResources().getString(R.string.api_key), 
					this.getClass().getSimpleName()).execute();
		}
	}
	
	private void configureBackNavigation() {
		try {
			// Acts only when back navigation is off; a later true value does not restore the icon
			// or remove the key listener.
			if(!checkoutBackpress){
				Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
				toolbar.setNavigationIcon(null);
				// The root view must hold focus to receive key events, so it is made focusable and
				// focused before the listener is set.
				getView().setFocusableInTouchMode(true);
				getView().requestFocus();
				getView().setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View view, int keyCode, KeyEvent event) {
						// Only ACTION_DOWN of BACK is consumed; every other key and action returns
						// false.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								return true;
							}
						}
						return false;
					}
				});
			}
		} catch (Exception e) {
			new ExceptionReporter(activity, e, 
					getResources().getString(R.string.app_id), 
					getResources().getString(R.string.api_key), 
					this.getClass().getSimpleName()).execute();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item already in the menu, so this screen shows no options items.
		menu.clear();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("NewApi")
	private void setupWebView() {
		// Starts empty so isThankYouUrl can run before the callback reply arrives.
		callbackUrls = new ArrayList<String>();
		
		webView = (WebView) rootView.findViewById(R.id.webview_1_webview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.webview_1_progressBar);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false); 
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		 webView.getSettings().setDisplayZoomControls(true);
		}
		
		webView.setWebViewClient(new WebViewClient() {
			// Callback URLs are tested first, so a tel: or mailto: URL that contains a callback
			// string opens the thank-you screen.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The thank-you, tel: and mailto: URLs are handed on, so the WebView loads none of them.
				if (isThankYouUrl(url)) {					
					Intent intent = new Intent(PaymentWebFragment.this.activity, ThankYouActivity.class);
					intent.putExtra("url", url);
					intent.putExtra("payment_amount", paymentAmount);
					intent.putExtra("orderId", orderId);
					// Finishing the payment activity takes it off the back stack, so leaving the
					// thank-you screen does not return to checkout.
					activity.finish();
					startActivity(intent);
					activity.overridePendingTransition(R.anim.shopify_right_in,R.anim.shopify_left_out);
					return true;
				} else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
					activity.overridePendingTransition(R.anim.shopify_right_in,R.anim.shopify_left_out);
					return true;
				} else if (url.startsWith("mailto:")) {
					Intent email = new Intent(Intent.ACTION_VIEW);
					email.setData(Uri.parse(url));
					startActivity(email);
					activity.overridePendingTransition(R.anim.shopify_right_in,R.anim.shopify_left_out);
					return true;
				}
				// False lets the WebView load every other URL itself.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after each page; the spinner is hidden once the first page finishes.
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);

			}

			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler handler, SslError error) {

				// The load is cancelled at once, so the page with the certificate error is never
				// shown; the dialog only offers leaving, which finishes the activity.
				handler.cancel();

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String message = getString(R.string.ssl_error);
				builder.setMessage(message)
						.setNegativeButton(getResources().getString(R.string.back_to_safety),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										activity.finish();
									}
								})
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								boolean result = false;
								if (event.getAction() == KeyEvent.ACTION_UP) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.dismiss();
										activity.finish();
										result = true;
									}
								}
								return result;
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
	}

	private boolean isThankYouUrl(String url) {		
		boolean result = false;		
		// Substring match against each stored callback, e.g. a stored "/order/done" matches any
		// URL containing it; an empty list gives false.
		for(int i = 0; i < callbackUrls.size(); i++){
			if (url.contains(callbackUrls.get(i))){
				result = true;
				break;
			}
		}		
		return result;
	}
	
	@SuppressLint("HandlerLeak")
	private class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only type 16 is handled, which is the type every sendRequest call here uses; other
			// messages are dropped.
			switch (msg.what) {
				case 16:
					handleResult(msg);
					break;
				default:
					break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		
	}

}
