/*
 * Bound service that hands each message sent to its Messenger to the dispatcher object and leaves
 * unclaimed ones to Handler's default handling. onCreate creates both the Messenger and the
 * dispatcher, so onBind only returns a binder after they exist.
 */
package com.normevo.store86.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.normevo.store86.helpers.PriceFormatter;

public class ShopifyService extends Service
{
		
	Messenger messenger;
	PriceFormatter dispatcher;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		messenger = new Messenger(new IncomingHandler());
		dispatcher = PriceFormatter.getInstance(this);
	}

	@Override
	public void onStart(Intent intent, int startId) 
	{
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}


	@Override
	public IBinder onBind(Intent arg0) 
	{
		return messenger.getBinder();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	
	@SuppressLint("HandlerLeak")
	private class IncomingHandler extends Handler
	{
        @Override
        public void handleMessage(Message msg) 
        {
        	boolean dispatched = dispatcher.dispatch(msg);
        	
        	if(!dispatched)
        	{
	            super.handleMessage(msg);	
        	}
        }
    }
}
