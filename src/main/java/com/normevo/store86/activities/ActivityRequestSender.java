/*
 * Every screen that extends this binds ShopifyService in onCreate and talks to it with Messenger
 * messages. sendRequest builds a message from a request code, an optional bundle and the caller's
 * reply messenger; while the service Messenger is null the message waits in pending, and the
 * connection callback drains that queue in order before calling the onServiceConnected hook.
 * onDestroy unbinds and drops whatever is still queued.
 */
package com.normevo.store86.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.normevo.store86.R;
import com.normevo.store86.services.ShopifyService;

import java.util.ArrayList;

import plobalapps.android.baselib.helper.Utility;
import plobalapps.android.baselib.network.ConnectionDetector;

/**
 * Base of the app's screens: binds ShopifyService and sends it requests.
 * Requests sent before the service is bound wait in a queue.
 */
public abstract class ActivityRequestSender extends AppCompatActivity {

    protected ConnectionDetector connectionDetector;
    protected Utility analytics;
    protected Toolbar toolbar;

    private Messenger service;
    /**
     * Holds bindService's result, so onDestroy only unbinds a binding that was made.
     */
    private boolean bound = false;
    /**
     * The connection is reported later on the main thread, so requests sent during a subclass's
     * onCreate are queued here.
     */
    private final ArrayList<Message> pending = new ArrayList<Message>();
    private final Connection connection = new Connection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDetector = ConnectionDetector.getInstance(this);
        analytics = Utility.getInstance(this);
        bound = bindService(new Intent(this, ShopifyService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        service = null;
        pending.clear();
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Layouts with a toolbar use it as the action bar.
        View view = findViewById(R.id.toolbar);
        // The instanceof check also covers layouts without that id, where toolbar stays null.
        if (view instanceof Toolbar) {
            toolbar = (Toolbar) view;
            setSupportActionBar(toolbar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Subclasses that return true without calling super get an empty bar.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Sends request what to the service; data may be null.
     * Before the service is bound the message is queued.
     */
    public void sendRequest(int what, Bundle data, Messenger replyTo) {
        // The message has no target handler; the answer comes back through replyTo, such as the
        // Messenger LoginActivity passes.
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        msg.replyTo = replyTo;
        // Queued messages go out in the order they were sent once the connection arrives.
        if (service != null) {
            send(msg);
        } else {
            pending.add(msg);
        }
    }

    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // Hook: the service is bound and queued requests are sent.
    protected void onServiceConnected(ComponentName name, IBinder service) {
    }

    private void send(Message msg) {
        try {
            service.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // Private, so subclasses can keep a protected onServiceConnected.
    private class Connection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Set before draining, so the hook and any sendRequest it makes send directly instead
            // of queueing.
            service = new Messenger(binder);
            ArrayList<Message> queued = new ArrayList<Message>(pending);
            pending.clear();
            for (Message msg : queued) {
                send(msg);
            }
            ActivityRequestSender.this.onServiceConnected(name, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Afterwards sendRequest queues again until the service reconnects.
            service = null;
        }
    }
}
