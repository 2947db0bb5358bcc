/*
 * Requests analytics settings from the server and passes the outcome back through replyTo as a
 * Message whose what is 41. prepareRequest adds the key, app id, code version and platform headers
 * from settings, builds the url from the stored base_url and sends it. The ResponseHandler
 * callbacks then reply with REQUEST_STATUS and, when there is one, the response text. A successful
 * response is also stored in shared preferences before the reply goes out, and every path ends in
 * a reply attempt.
 */
package com.normevo.store86.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppInfo;

public class AnalyticsRequest extends ResponseHandler
{
	private Messenger replyTo = null;
	private Context context = null;
	private JSONObject settings;
	/**
	 * Optional; when null or empty, the url has no query string.
	 */
	private String token;

	// replyTo should be the response Messenger for the corresponding request
	public AnalyticsRequest(Messenger replyTo, Context context, JSONObject settings)
	{
		this.settings = settings;
		this.replyTo = replyTo;
		this.context = context;
	}

	// replyTo should be the response Messenger for the corresponding request
	public AnalyticsRequest(Messenger replyTo, Context context, JSONObject settings, String token)
	{
		this.settings = settings;
		this.replyTo = replyTo;
		this.context = context;
		this.token = token;
	}

	public void prepareRequest()
	{
		HttpRequest request;

		String url = "";

		try
		{
			// Create request
			request = new HttpRequest(this);

			// Set api_key and app_id to header
			request.addHeader("Api-Key", settings.getString("api_key"));
			request.addHeader("App-Id", settings.getString("app_id"));
			request.addHeader("Code-Version", AppInfo.instance.getCodeVersion());
			request.addHeader("Platform", "ANDROID");

			// get the base url
			SharedPreferences baseUrlPreference = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE);

			// base_url is joined to the path without a separator, so it must end in one: a base of
			// api/v1/ gives api/v1/analytics.
			String baseUrl = baseUrlPreference.getString("base_url", "");

			if (!TextUtils.isEmpty(baseUrl))
			{
				// Set the request url
				if (!TextUtils.isEmpty(token))
				{
					// Uri.encode escapes the token so that characters like & or = cannot split the
					// query.
					url = baseUrl + "analytics?analytics_access_token=" + Uri.encode(token);
					request.send(url);
				}
				else
				{
					url = baseUrl + "analytics";
					request.send(url);
				}
			}
			else
			{
				// With no stored base url, no request is sent, only a failure reply.
				sendFailure();
			}

		} catch (Exception e)
		{
			sendFailure();
		}

	}

	/**
	 * With a body, the reply carries it as RESPONSE, and an empty but non-null body is sent as an
	 * empty string; a null body falls to sendFailure, which sends no RESPONSE.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	{

		if (responseBody != null)
		{
			try
			{

				String response = new String(responseBody);

				Log.d("OnFailure", response);

				Message message = Message.obtain(null, 41);

				Bundle b = new Bundle();
				b.putBoolean("REQUEST_STATUS", false);
				b.putString("RESPONSE", response);
				message.setData(b);

				// Send the message using replyTo messager
				replyTo.send(message);

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			sendFailure();
		}
	}

	/**
	 * A null body makes the String constructor throw, and like an empty body it ends in
	 * sendFailure.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	{

		try
		{
			String response = new String(responseBody);

			Log.d("Analytics", response);

			if (!TextUtils.isEmpty(response))
			{
				Message message = Message.obtain(null, 41);

				Bundle b = new Bundle();
				b.putBoolean("REQUEST_STATUS", true);
				b.putString("RESPONSE", response);
				
				SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				// commit writes synchronously, so the response is already stored when the receiver
				// handles the message below.
				prefs.edit().putString("GOOGLE_ANALYTICS_RESPONSE", response).commit();
				
				message.setData(b);

				// Send the message using replyTo messager
				replyTo.send(message);				
			}
			else
			{
				sendFailure();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			sendFailure();
		}
	}

	// Replies REQUEST_STATUS false, so the sender never waits for good
	private void sendFailure()
	{
		try
		{
			Message message = Message.obtain(null, 41);

			Bundle b = new Bundle();
			b.putBoolean("REQUEST_STATUS", false);
			message.setData(b);

			replyTo.send(message);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
