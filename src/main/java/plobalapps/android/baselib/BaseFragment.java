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
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
        } else {
            activity = getActivity();
        }
        initBaseFragment();
    }

    /**
     * Sets up the helpers. Safe to call more than once.
     */
    public void initBaseFragment() {
        Context context = activity != null ? activity : getContext();
        if (context == null) {
            return;
        }
        if (activity == null) {
            activity = getActivity();
        }
        if (connectionDetector == null) {
            connectionDetector = ConnectionDetector.getInstance(context);
        }
        if (analyticsTracker == null) {
            analyticsTracker = Utility.getInstance(context);
        }
    }

    /**
     * Shows a short message to the user.
     */
    public void showMessage(String message) {
        Context context = activity != null ? activity : getContext();
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
