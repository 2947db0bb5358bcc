/*
 * Sends the init request for the app and reports the result to replyTo as a Message whose what is
 * 1. prepareRequest sets the key, app id, code version and platform headers, plus a Source header
 * chosen from the installer package. It then adds the device token and MAC id, and the code when
 * one was given, as query parameters to the stored base url. Every failure, whether no base url,
 * an exception while building, an error response or an empty success, goes through onFailure, so
 * those replies carry REQUEST_STATUS false and only sometimes RESPONSE.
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

import com.normevo.store86.R;

import org.apache.http.Header;
import org.json.JSONObject;

import plobalapps.android.baselib.network.HttpRequest;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppInfo;
import plobalapps.android.baselib.utils.DeviceInfo;
import plobalapps.android.baselib.utils.ExceptionReporter;

public class InitRequest extends ResponseHandler
{
	private Messenger replyTo = null;
	private Context context = null;
	private JSONObject settings;
	/**
	 * Optional value sent as the code parameter; null or empty leaves it out.
	 */
	private String token;

	// replyTo should be the response Messenger for the corresponding request
	public InitRequest(Messenger replyTo, Context context, JSONObject settings)
	{
		this.settings = settings;
		this.replyTo = replyTo;
		this.context = context;
	}

	// replyTo should be the response Messenger for the corresponding request
	public InitRequest(Messenger replyTo, Context context, JSONObject settings, String token)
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

			// Null when the package manager has no installer recorded for this app, which selects
			// the testing source.
			String installSource = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			// The null check comes first because equals is called on installSource; only an exact
			// match with installed_from_google gives the store source.
			if((installSource != null) && (installSource.equals(context.getResources().getString(R.string.installed_from_google))))
				request.addHeader("Source", context.getResources().getString(R.string.source_store));
			else
				request.addHeader("Source", context.getResources().getString(R.string.source_testing));

			DeviceInfo deviceInfo = DeviceInfo.getInstance(context);

			String deviceToken = deviceInfo.getDeviceToken();
			String macId = deviceInfo.getMacId();
			
			// get the base url
			SharedPreferences baseUrlPreference = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE);

			String baseUrl = baseUrlPreference.getString("base_url", "");

			if (!TextUtils.isEmpty(baseUrl))
			{
				// Set the request url
				if (!TextUtils.isEmpty(token))
				{
					// With a code, the url is init?code=...&device_token=...&mac_id=...; without
					// one, the device values start the query with ?, and each value is escaped by
					// Uri.encode.
					url = baseUrl + "init?code=" + Uri.encode(token);
					url = url + "&device_token=" + Uri.encode(deviceToken) + "&mac_id=" + Uri.encode(macId);
					request.send(url);
				}
				else
				{
					url = baseUrl + "init";
					url = url + "?device_token=" + Uri.encode(deviceToken) + "&mac_id=" + Uri.encode(macId);
					request.send(url);
				}
			}
			else
			{
				// Called directly with zeros and nulls, so the reply has REQUEST_STATUS false and
				// no RESPONSE.
				onFailure(0, null, null, null);
			}

		}catch (Exception e)
		{
			// Build errors are reported with an empty tag and then answered as a plain failure.
			new ExceptionReporter(context, e, context.getResources().getString(R.string.app_id),
							context.getResources().getString(R.string.api_key),"").execute();
			onFailure(0, null, null, null);
		}

	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
	{
		try
		{
			// onSuccess uses the same what value, so the receiver tells the outcomes apart only by
			// REQUEST_STATUS.
			Message message = Message.obtain(null, 1);

			Bundle b = new Bundle();
			if (responseBody != null)
			{
				// An empty body is replaced by the preview_fail_msg text, so RESPONSE is still
				// set.
				if(responseBody.length > 0)
				{
					try
					{
						String response = new String(responseBody);
						Log.d("OnFailure", response);
		
						b.putString("RESPONSE", response);
					} catch (Exception e)
					{
						// If the body cannot be turned into text, RESPONSE is left out, but the
						// failure reply still goes out.
						new ExceptionReporter(context, e, context.getResources().getString(R.string.app_id),
										context.getResources().getString(R.string.api_key),"").execute();
					}
				}
				else
				{
					b.putString("RESPONSE", context.getResources().getString(R.string.preview_fail_msg));
				}
			}

			// Set after the RESPONSE branches so it is present on every path, including those with
			// no body.
			b.putBoolean("REQUEST_STATUS", false);
			
			message.setData(b);

			// Send the message using replyTo messager
			replyTo.send(message);

		} catch (Exception e)
		{
			new ExceptionReporter(context, e, context.getResources().getString(R.string.app_id),
							context.getResources().getString(R.string.api_key),"").execute();
		}

	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
	{

		try
		{
			// A null body throws here, and the catch turns that into a failure reply.
			String response = new String(responseBody);

			Log.d("InitResponse", response);

			if (!TextUtils.isEmpty(response))
			{
				Message message = Message.obtain(null, 1);

				Bundle b = new Bundle();
				b.putBoolean("REQUEST_STATUS", true);
				b.putString("RESPONSE", response);

				message.setData(b);

				// Send the message using replyTo messager
				replyTo.send(message);
			}
			else
			{
				// An empty response counts as a failure and carries no RESPONSE.
				onFailure(0, null, null, null);
			}
		}catch (Exception e)
		{
			new ExceptionReporter(context, e, context.getResources().getString(R.string.app_id),
							context.getResources().getString(R.string.api_key),"").execute();
			// Also reached when replyTo.send above threw, in which case a failure reply is then
			// attempted.
			onFailure(0, null, null, null);
		}
	}
}
