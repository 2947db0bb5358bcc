/*
 * Base of the screen fragments: on attach it keeps the host activity and fetches the connection
 * and Utility singletons, and it offers a toast helper.
 */
package plobalapps.android.baselib;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import plobalapps.android.baselib.helper.Utility;
import plobalapps.android.baselib.network.ConnectionDetector;

/**
 * Base of the app's screen fragments. Its helpers are set as soon as the fragment is attached,
 * so they can be used from onCreate and onCreateView on.
 */
public abstract class BaseFragment extends Fragment {

    protected FragmentActivity activity;
    protected ConnectionDetector connectionDetector;
    protected Utility analyticsTracker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity must be set first, since initBaseFragment builds both helpers from it.
        activity = getActivity();
        initBaseFragment();
    }

    /**
     * Sets up the helpers. Safe to call more than once.
     */
    public void initBaseFragment() {
        connectionDetector = ConnectionDetector.getInstance(activity);
        analyticsTracker = Utility.getInstance(activity);
    }

    /**
     * Shows a short message to the user.
     */
    public void showMessage(String message) {
        // The toast uses the host activity stored at attach time.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
