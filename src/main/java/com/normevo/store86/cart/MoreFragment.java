/*
 * Builds a page of fixed rows (FAQ, contact, orders, login or logout, rate, share) and two menu
 * sections filled from server replies. Requests go out by number through the host activity's
 * ActivityRequestSender, each carrying replyMessenger. MessageHandler sends each reply to a
 * handler by its code, and the handler updates row visibility, the login state, the share text, or
 * rebuilds a menu section from a JSON array. The click listeners read the fields isLoggedIn,
 * isPreviewBuild and shareText, which those handlers write. onCreateView must run before any reply
 * arrives, because every handler touches views it assigns.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.customtabs.CustomTabsIntent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.ContactUsActivity;
import com.normevo.store86.activities.FAQActivity;
import com.normevo.store86.activities.LoginActivity;
import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.MyOrdersActivity;
import com.normevo.store86.activities.WelcomeActivity;
import com.normevo.store86.interfaces.CartHost;

import org.json.JSONArray;
import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * The fragment's host must implement both CartHost and ActivityRequestSender, because onCreateView
 * and sendRequest cast it to each.
 */
public class MoreFragment extends BaseFragment {

	/**
	 * Kept so that populateMenu can inflate rows long after onCreateView has returned.
	 */
	private LayoutInflater inflater;
	private LinearLayout moreLayout, showLoveLayout, infoLayout;
	private TextView infoText, moreText, showLoveText, profileText, logoutText;
	/**
	 * Sent with every request so that replies come back to this fragment's MessageHandler.
	 */
	private Messenger replyMessenger;
	private ProgressBar infoProgressBar, moreProgressBar;
	private RelativeLayout contactUsLayout;
	private View rootView;
	/**
	 * Assigned by casting the BaseFragment activity field, so a host that does not implement
	 * CartHost fails here with a ClassCastException.
	 */
	private CartHost hostActivity;
	private ImageView loginArrow;
	private SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Arguments must be set, or this throws; a bundle without the key gives 0.
		pagePosition = getArguments().getInt("page_position");

		this.inflater = inflater;

		rootView = inflater.inflate(R.layout.more_page, null);

		hostActivity = (CartHost) activity;

		// The Handler is built here with no Looper argument, so it runs on the thread that creates
		// the view.
		replyMessenger = new Messenger(new MessageHandler());

		infoProgressBar = (ProgressBar) rootView.findViewById(R.id.more_info_progressBar);
		infoText = (TextView) rootView.findViewById(R.id.txtview_info);

		moreLayout = (LinearLayout) rootView.findViewById(R.id.more_LinearLayout);
		moreProgressBar = (ProgressBar) rootView.findViewById(R.id.more_progressBar);
		moreText = (TextView) rootView.findViewById(R.id.txtview_more);

		showLoveLayout = (LinearLayout) rootView.findViewById(R.id.layout_show_yor_love);
		showLoveText = (TextView) rootView.findViewById(R.id.txtview_show_love);
		logoutText = (TextView) rootView.findViewById(R.id.txtview_logout);

		// The file is named after the package; the rate and share flags and the preview logout's
		// clear use this same file.
		prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

		infoLayout = (LinearLayout) rootView.findViewById(R.id.more_info_LinearLayout);

		loginArrow = (ImageView) rootView.findViewById(R.id.imageView_loginarrow);

		// isLoggedIn holds the last reply's value, or false before any reply, so the arrow shows
		// until handleConfigResponse or handleLoginStatusResponse corrects it.
		if (isLoggedIn) {
			loginArrow.setVisibility(View.GONE);
		} else {
			loginArrow.setVisibility(View.VISIBLE);
		}

		// Setting click listeners
		((RelativeLayout) rootView.findViewById(R.id.layout_faq)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent faqIntent = new Intent(v.getContext().getApplicationContext(), FAQActivity.class);
				startActivity(faqIntent);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		});
		
		contactUsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_contact_us);
		profileText = (TextView) rootView.findViewById(R.id.txtview_profile);

		contactUsLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent contactUsIntent = new Intent(v.getContext().getApplicationContext(), ContactUsActivity.class);
				startActivity(contactUsIntent);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		});

		((RelativeLayout) rootView.findViewById(R.id.layout_manage_orders)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent ordersIntent = new Intent(v.getContext().getApplicationContext(), MyOrdersActivity.class);
				startActivity(ordersIntent);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
			}
		});

		RelativeLayout logOutLayout = (RelativeLayout) rootView.findViewById(R.id.layout_logout);

		// A preview build is recognised only by its launcher activity class name containing
		// "PreviewMainActivity".
		Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(getActivity().getPackageName());
		String className = launchIntent.getComponent().getClassName();

		if (className.contains("PreviewMainActivity")) {
			// Once set, isPreviewBuild is never reset, and the reply handlers then leave the
			// logout row's label and visibility alone.
			isPreviewBuild = true;
			logoutText.setText(getString(R.string.preview_logout));
		}
		
		logOutLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Preview builds get the full logout that clears prefs, logged-in users get the
				// dialog that sends only request 23, and everyone else is sent to LoginActivity as
				// a non-guest.
				if (isPreviewBuild) {
					performLogout();
				} else if (isLoggedIn) {
					showGuestLogoutDialog();
				} else {
					Intent loginIntent = new Intent(activity, LoginActivity.class);
					loginIntent.putExtra("is_guest_login", false);
					activity.startActivity(loginIntent);
					getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
				}
			}
		});

		// Setting click listeners
		((RelativeLayout) rootView.findViewById(R.id.layout_rate_us)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The store link is the base URL string with the package name appended.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_base_url) + getActivity().getPackageName()));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
				SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
				// The flag is set once tracking succeeds, so the rate event is sent once until the
				// prefs file is cleared, as performLogout does.
				boolean isAppRateTriggered = prefs.getBoolean("isAppRate", false);
				if (!isAppRateTriggered) {
					try {
						// If trackEvent throws, for example when appConfig is null, the flag stays
						// false and the next click tries again; the exception is reported.
						analyticsTracker.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_app_rate), AppGlobals.appConfig.getTrackingLabel(), 1L, "rate_app_init_click");

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isAppRate", true);
						editor.commit();
					} catch (Exception e) {
						new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), MoreFragment.class.getSimpleName()).execute();
					}
				}
			}
		});
		// Setting click listener
		((RelativeLayout) rootView.findViewById(R.id.layout_share_app)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				if ((AppGlobals.appConfig != null && AppGlobals.appConfig.isDeepLinkEnabled())) {
					// shareText is empty until the config reply arrives, so an early share starts
					// with two blank lines before the link.
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + getString(R.string.deep_link_host));
				} else {
					sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n\n" + getString(R.string.play_store_base_url) + getActivity().getPackageName());
				}
				startActivity(Intent.createChooser(sharingIntent, "Share with"));
				// Track the first share only once
				SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
				boolean isAppShareTriggered = prefs.getBoolean("isAppShare", false);
				// Same once-only scheme as rate, with its own "isAppShare" key.
				if (!isAppShareTriggered) {
					try {
						analyticsTracker.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_app_shared), AppGlobals.appConfig.getTrackingLabel(), 1L, "app_shared_init_click");

						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("isAppShare", true);
						editor.commit();
					} catch (Exception e) {
						new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), MoreFragment.class.getSimpleName()).execute();
					}
				}
			}
		});

		// Request the info and more menus
		sendRequest(11, null);
		// Replies to 11 and 38 go to handleCallerInfoResponse and handleCallerMoreResponse, which
		// fill infoLayout and moreLayout.
		sendRequest(38, null);

		Bundle data = new Bundle();
		data.putString("TAG", getString(R.string.more_page));
		// The reply to 34 goes to handleInfoResponse, which sets section titles and the show-love
		// and contact rows.
		sendRequest(34, data);
		return rootView;
	}

	/**
	 * Reached only in preview builds. It asks for confirmation, wipes all saved preferences and
	 * restarts from WelcomeActivity.
	 */
	private void performLogout() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you wish to logout?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clear user details from prefereces

				SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// clear removes every key in the file, including the isAppRate and isAppShare
				// flags, so both events can be tracked again.
				editor.clear();
				editor.commit();
				// MessageHandler has no case for 24, so its reply is ignored; the reply to 23 goes
				// to handleLoginStatusResponse.
				sendRequest(24, null);
				sendRequest(23, null);
				// Restart the app from welcome screen

				Intent welcomeIntent = new Intent(activity, WelcomeActivity.class);
				// The requests are sent before finish, while getActivity() is still non-null, so
				// sendRequest does not skip them.
				activity.finish();
				activity.startActivity(welcomeIntent);
				getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Menus are re-requested only when the shared refresh flag is set and the current tab name
		// matches config_shop_more; the menu reply handlers clear the flag.
		if (MainMenuTypeThree.refreshMenus && MainMenuTypeThree.currentTabName.equalsIgnoreCase(getActivity().getResources().getString(R.string.config_shop_more))) {
			sendRequest(11, null);
			sendRequest(38, null);
		}

		Bundle data = new Bundle();
		data.putString("TAG", getResources().getString(R.string.is_user_loged_in));
		// Code 8 is sent twice with different TAGs, and both replies reach handleConfigResponse.
		// Any successful reply can update the login state, but only the config-tagged one parses
		// the config JSON.
		sendRequest(8, data);

		data = new Bundle();
		data.putString("TAG", getResources().getString(R.string.config));
		sendRequest(8, data);
	}

	/**
	 * Method to display logout prompt for logged-in users
	 */
	private void showGuestLogoutDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you wish to logout?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendRequest(23, null);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	/**
	 * Filled from the config reply's share_app value; stays empty until then.
	 */
	private String shareText = "";
	/**
	 * Set from the arguments in onCreateView; -1 only before that.
	 */
	int pagePosition = -1;
	/**
	 * Written only by successful reply handlers, and only when the reply contains the
	 * is_user_loged_in key.
	 */
	private boolean isLoggedIn = false;
	/**
	 * Set only in onCreateView.
	 */
	private boolean isPreviewBuild = false;

	/**
	 * Nothing is sent when getActivity() returns null, and no reply arrives for such a request.
	 */
	public void sendRequest(int reqCode, Bundle data) {
		// The host is cast to ActivityRequestSender, so a host that does not implement it throws
		// here.
		if (getActivity() != null) {
			((ActivityRequestSender) getActivity()).sendRequest(reqCode, data, replyMessenger);
		}
	}

	/**
	 * Applies the reply to request 34. A failed reply changes nothing, and an exception is
	 * reported instead of thrown.
	 */
	private void handleInfoResponse(Message message) {
		try {
			// The reply is ignored unless isAdded() holds.
			if (isAdded()) {
				Bundle data = message.getData();
				boolean isRequestSuccessful = data.getBoolean("REQUEST_STATUS");

				if (isRequestSuccessful) {
					// Bundle.getBoolean gives false for a missing key, so the contact and
					// show-love rows are hidden unless the reply sets them true.
					boolean isContactUs = data.getBoolean(getString(R.string.is_contact_us));

					boolean isShowYourLove = data.getBoolean(getString(R.string.is_show_your_love));
					if (isShowYourLove) {
						showLoveLayout.setVisibility(View.VISIBLE);
						showLoveText.setVisibility(View.VISIBLE);
					} else {
						showLoveLayout.setVisibility(View.GONE);
						showLoveText.setVisibility(View.GONE);
					}
					// Each title is replaced only when its key is present; otherwise the layout's
					// text stays.
					if (data.containsKey(getString(R.string.tag_more_title))) {
						moreText.setText(data.getString(getString(R.string.tag_more_title)));
					}
					if (data.containsKey(getString(R.string.tag_info_title))) {
						infoText.setText(data.getString(getString(R.string.tag_info_title)));
					}

					if (data.containsKey(getString(R.string.tag_show_love_title))) {
						showLoveText.setText(data.getString(getString(R.string.tag_show_love_title)));
					}
					if (data.containsKey(getString(R.string.tag_showContactUs_title))) {
						profileText.setText(data.getString(getString(R.string.tag_showContactUs_title)));
					}

					if (isContactUs) {
						contactUsLayout.setVisibility(View.VISIBLE);
						profileText.setVisibility(View.VISIBLE);
					} else {
						contactUsLayout.setVisibility(View.GONE);
						profileText.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e1) {
			new ExceptionReporter(activity, e1, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
		}

	}

	/**
	 * Applies the reply to request 11 to the info section.
	 */
	private void handleCallerInfoResponse(Message message) {

		try {
			// The flag is cleared before the isAdded() check, so a reply that is otherwise ignored still
			// consumes the refresh.
			if (MainMenuTypeThree.refreshMenus) {
				MainMenuTypeThree.refreshMenus = false;
			}
			if (isAdded()) {
				Bundle data = message.getData();
				boolean isRequestSuccessful = data.getBoolean("REQUEST_STATUS");
				if (isRequestSuccessful) {
					// TAG carries the menu as a JSON array string; if parsing fails, the catch
					// reports it and the section's visibility is left as it was.
					JSONArray menuItemsArray = new JSONArray(data.getString("TAG"));
					populateMenu(menuItemsArray, getResources().getString(R.string.caller_info));
				} else {
					// On a failed reply, rows from an earlier success stay visible; with no rows,
					// the title, list and progress bar are hidden.
					if (infoLayout != null && infoLayout.getChildCount() > 0) {
						infoLayout.setVisibility(View.VISIBLE);
						infoText.setVisibility(View.VISIBLE);
					} else {
						infoText.setVisibility(View.GONE);
						infoLayout.setVisibility(View.GONE);
						infoProgressBar.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e1) {
			new ExceptionReporter(activity, e1, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
		}

	}

	private void handleCallerMoreResponse(Message message) {

		try {
			// Same flag clearing as the info reply, so whichever of the two replies arrives first
			// consumes the refresh.
			if (MainMenuTypeThree.refreshMenus) {
				MainMenuTypeThree.refreshMenus = false;
			}
			if (isAdded()) {
				Bundle data = message.getData();
				boolean isRequestSuccessful = data.getBoolean("REQUEST_STATUS");
				if (isRequestSuccessful) {

					JSONArray menuItemsArray = new JSONArray(data.getString("TAG"));
					populateMenu(menuItemsArray, getResources().getString(R.string.caller_more));

				} else {
					if (moreLayout != null && moreLayout.getChildCount() > 0) {
						moreLayout.setVisibility(View.VISIBLE);
						moreText.setVisibility(View.VISIBLE);
						moreProgressBar.setVisibility(View.GONE);
					} else {
						moreText.setVisibility(View.GONE);
						moreLayout.setVisibility(View.GONE);
						moreProgressBar.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e1) {
			new ExceptionReporter(activity, e1, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
		}

	}

	/**
	 * Handles both code-8 replies sent from onResume.
	 */
	private void handleConfigResponse(Message msg) {
		try {
			if (isAdded()) {
				Bundle data = msg.getData();
				boolean isRequestSuccessful = data.getBoolean("REQUEST_STATUS");
				if (isRequestSuccessful) {
					// In preview builds, the label set in onCreateView is kept and the login state
					// here is not read.
					if (!isPreviewBuild) {
						// A reply without the key keeps the earlier isLoggedIn value.
						if (data.containsKey(getString(R.string.is_user_loged_in))) {
							isLoggedIn = data.getBoolean(getString(R.string.is_user_loged_in));
						}

						if (isLoggedIn) {
							logoutText.setText(getString(R.string.logout));
							loginArrow.setVisibility(View.GONE);
						} else {
							logoutText.setText(getString(R.string.login));
							loginArrow.setVisibility(View.VISIBLE);
						}
					}
					// Only the config-tagged reply gets this far. If share_app is missing,
					// getString throws before the logout row's visibility is updated.
					if (data.containsKey("TAG") && data.getString("TAG").equalsIgnoreCase(getResources().getString(R.string.config))) {
						String config = data.getString(getString(R.string.config));
						JSONObject configObject = new JSONObject(config);
						shareText = configObject.getString(getString(R.string.share_app));
						
						if (!isPreviewBuild) {
							// For example, a config with this flag false hides the whole
							// login/logout row, whatever the login state.
							boolean isLoginRequired = configObject.getBoolean(getString(R.string.is_login_btn_req));
							if (isLoginRequired) {
								((RelativeLayout) rootView.findViewById(R.id.layout_logout)).setVisibility(View.VISIBLE);							
							} else {
								((RelativeLayout) rootView.findViewById(R.id.layout_logout)).setVisibility(View.GONE);
							}
						}
					}
				}
			}
		} catch (Exception e1) {
			new ExceptionReporter(activity, e1, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
		}
	}

	/**
	 * The host is told about every successful reply while the tab is added, including the one
	 * after the guest logout dialog.
	 */
	private void handleLoginStatusResponse(Message message) {

		// Checked outside the try so that getResources in the catch is never called while
		// detached.
		if (!isAdded()) return;
		try {
			Bundle data = message.getData();
			boolean isSuccess = data.getBoolean("REQUEST_STATUS");
			if (isSuccess) {
				// The host is notified before isLoggedIn and the row label are updated from the
				// same reply.
				hostActivity.onLoginStatusChanged();
				if (data.containsKey(getString(R.string.is_user_loged_in))) {
					isLoggedIn = data.getBoolean(getString(R.string.is_user_loged_in));
				}

				if (isLoggedIn) {
					logoutText.setText(getString(R.string.logout));
					loginArrow.setVisibility(View.GONE);
				} else {
					logoutText.setText(getString(R.string.login));
					loginArrow.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
		}
	}

	/**
	 * Rebuilds the section named by menuCaller, compared case-insensitively with caller_info and
	 * caller_more. A caller matching neither clears nothing, adds nothing and leaves visibility
	 * unchanged.
	 */
	private void populateMenu(final JSONArray menuItems, final String menuCaller) {
		final String CALLER_I = getResources().getString(R.string.caller_info);
		final String CALLER_M = getResources().getString(R.string.caller_more);
		if (menuCaller.equalsIgnoreCase(CALLER_I)) {
			infoLayout.removeAllViews();
		}
		if (menuCaller.equalsIgnoreCase(CALLER_M)) {
			moreLayout.removeAllViews();
		}
		for (int i = 0; i < menuItems.length(); i++) {
			try {
				final JSONObject item = menuItems.getJSONObject(i);
				boolean isItemEnabled = false;
				// retrieve menu type	
				String menuType = "";
				// A non-empty url wins over body_html, which wins over body. An element with none
				// of these gets no row.
				if(item.has("url") && !TextUtils.isEmpty(item.getString("url"))){
					String mLink = item.getString("url");
					menuType = getString(R.string.customtabview);
					// Only url rows are tagged customtabview; all others keep an empty tag and
					// open in MainActivityContainer.
					isItemEnabled = true;	
				} else if (item.has("body_html") && !TextUtils.isEmpty(item.getString("body_html"))) {
					item.getString("body_html");
					isItemEnabled = true;
				} else if(item.has("body") && !TextUtils.isEmpty(item.getString("body"))){
					item.getString("body");
					isItemEnabled = true;
				}

				// populate list item
				if (isItemEnabled) {
					View menuItem = inflater.inflate(R.layout.more_list_item, null);
					TextView menuTextView = (TextView) menuItem.findViewById(R.id.more_list_item_TextView);
					
					// The divider is hidden on the row built from the array's last element.
					if(menuItems != null && i == menuItems.length()-1){
						TextView menuDivider = (TextView) menuItem.findViewById(R.id.more_list_item_divider_TextView);
						menuDivider.setVisibility(View.GONE);
					}
					
					// Reset for each row, so it holds the title of the last row processed.
					currentTitle = "";
					if (item.has("title")) {
						currentTitle = item.getString("title");
						// An empty title or the literal text "null" gives a blank label; anything
						// else is rendered as HTML.
						if (TextUtils.isEmpty(currentTitle) || currentTitle.toString().equals("null")) {
							menuTextView.setText("");
						} else {
							menuTextView.setText(Html.fromHtml(currentTitle));
						}

					}
					// The click listener reads this tag to choose a custom tab or the container
					// activity.
					menuItem.setTag(menuType);
					menuItem.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								String viewTag = (String) v.getTag();
								if(!TextUtils.isEmpty(viewTag) && viewTag.equalsIgnoreCase(getString(R.string.customtabview))){
									String MLink = item.getString("url");
									Uri webpage = Uri.parse(MLink);
									CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

									// The custom tab's toolbar takes the theme colour from
									// analyticsTracker.
									builder.setToolbarColor(analyticsTracker.getThemeColor());
									builder.setShowTitle(true);
									builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back_arrow));

									builder.enableUrlBarHiding();
									CustomTabsIntent customTabsIntent = builder.build();
									customTabsIntent.launchUrl(getActivity(), webpage);
									activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
								} else {
									// The container receives the element's title (or an empty
									// name), container id "3", and the whole JSON element as
									// elements_json.
									JSONObject featureDetails = new JSONObject();
									if (item.has("title")) {
										featureDetails.put("feature_name", item.getString("title"));									
									} else {
										featureDetails.put("feature_name", "");
									}
									featureDetails.put("container_id", "3");
									featureDetails.put("elements_json", item);

									Intent containerIntent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
									containerIntent.putExtra("feature_details", featureDetails.toString());
									getActivity().startActivity(containerIntent);
									getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
								}

							} catch (Exception e) {
								new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), MoreFragment.class.getSimpleName()).execute();
							}

						}
					});
					if (menuCaller.equalsIgnoreCase(CALLER_I)) {
						infoLayout.addView(menuItem);
					}
					if (menuCaller.equalsIgnoreCase(CALLER_M)) {
						moreLayout.addView(menuItem);
					}
				}

			} catch (Exception e) {
				new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
			}
		}

		// A section and its title are shown only if at least one row was added. The progress bar
		// is hidden either way.
		if (menuCaller.equalsIgnoreCase(CALLER_I)) {
			if (infoLayout != null && infoLayout.getChildCount() > 0) {
				infoLayout.setVisibility(View.VISIBLE);
				infoText.setVisibility(View.VISIBLE);
				infoProgressBar.setVisibility(View.GONE);
			} else {
				infoLayout.setVisibility(View.GONE);
				infoText.setVisibility(View.GONE);
				infoProgressBar.setVisibility(View.GONE);
			}
		}
		if (menuCaller.equalsIgnoreCase(CALLER_M)) {
			if (moreLayout != null && moreLayout.getChildCount() > 0) {
				moreLayout.setVisibility(View.VISIBLE);
				moreText.setVisibility(View.VISIBLE);
				moreProgressBar.setVisibility(View.GONE);
			} else {
				moreText.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
				moreProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Routes replies by their request code to the matching handler. Codes without a case, such as
	 * 24, are dropped.
	 */
	@SuppressLint("HandlerLeak")
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				handleCallerInfoResponse(msg);
				break;
			case 38:
				handleCallerMoreResponse(msg);
				break;

			case 23:
				handleLoginStatusResponse(msg);
				break;
				
			case 8:
				handleConfigResponse(msg);
				break;
			case 34:
				handleInfoResponse(msg);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Written per row by populateMenu; the click listeners read the item JSON directly instead.
	 */
	private String currentTitle = "";

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
