/*
 * Shows a favourites list and a My Account area as two tabs, with the favourites list loaded from
 * the local DataManager store. The WishListAdapter reads the shared wishItems field on every bind,
 * so reloading that field and notifying the adapter is enough to redraw. Requests go through the
 * host activity (ActivityRequestSender) together with a Messenger. Replies come back to
 * MessageHandler and are dispatched by id: 9 for add to cart, 10 for wish list, 15 for account.
 * Adding a favourite to the cart sends the first variant at once or opens VariantsChooserDialog;
 * pendingCartPosition then marks the row that a successful add will remove.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.CashbackActivity;
import com.normevo.store86.activities.MyAddressesActivity;
import com.normevo.store86.activities.MyOrdersActivity;
import com.normevo.store86.activities.ProductDetailsActivity;
import com.normevo.store86.activities.SettingsActivity;
import com.normevo.store86.helpers.PriceFormatter;
import com.normevo.store86.interfaces.CartHost;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.ListItemDecoration;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.ProductOption;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.DataManager;

/**
 * A simple {@link Fragment} subclass.
 */
public class ProfilePageFragment extends BaseFragment {

    /**
     * Index of this page, read from the "page_position" argument in onCreateView; -1 until then.
     */
    int pagePosition = -1;
    /**
     * Static, so all instances share it; each construction replaces it with a new empty list.
     */
    public static ArrayList<Product> productList;
    private TextView favoriteTab = null;
    private TextView myAccountTab = null;
    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private LinearLayout accountLayout = null;
    /**
     * Null until loadWishList runs. Row positions, view tags and pending indices all index into
     * this list, so replacing it changes what those indices point at.
     */
    private ArrayList<WishListItem> wishItems = null;
    private DisplayImageOptions imageOptions = null;
    private String tag = "ProfilePageFragment";
    private WishListAdapter adapter = null;
    private TextView divider;
    /**
     * Wraps MessageHandler and is passed with every request, so each reply is delivered to that
     * handler.
     */
    private Messenger messenger;
    private CartHost cartHost;
    private View rootView = null;
    private ProgressBar webProgress;
    private WebView myAccountWebView;
    private ScrollView scrollView;
    private RelativeLayout emptyLayout;
    private PriceFormatter priceFormatter;
    private DataManager wishListStore;
    /**
     * The favourites tab's colour as inflated; it is restored on whichever tab is not selected.
     */
    int defaultTextColor = 0;
    LayoutInflater inflater = null;
    private ProgressDialog progressDialog = null;
    /**
     * Set from the reply to request 15; a missing key in that reply counts as true.
     */
    private boolean isMyAccountAvailable = true;
    private RelativeLayout myAccountLayout;
    private RelativeLayout buttonsLayout;

    /**
     * Resets the shared static productList whenever a new fragment is built.
     */
    public ProfilePageFragment() {
        productList = new ArrayList<>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not cancelable, so it stays up until handleAddToCartResponse or the chooser dialog
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        messenger = new Messenger(new MessageHandler());
        // Requires an arguments bundle; getArguments() returns null without one, and this line
        // would then throw.
        pagePosition = getArguments().getInt("page_position");
        this.inflater = inflater;
        // The host activity must implement CartHost, or this cast throws ClassCastException.
        cartHost = (CartHost) activity;
        // Inflated with no parent, so the layout's root layout_* attributes are not applied here.
        rootView = this.inflater.inflate(R.layout.profile_page, null);
        priceFormatter = PriceFormatter.getInstance(activity);
        wishListStore = DataManager.getInstance(activity);
        // Universal Image Loader options: placeholder drawables for empty URIs and failures,
        // memory and disk caching, and RGB_565 bitmaps, which use two bytes per pixel instead of
        // four.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Created once; every row's remove button shares removeListener.
        removeListener = new RemoveClickListener();
        addToCartListener = new AddToCartClickListener();
        scrollView = (ScrollView) rootView.findViewById(R.id.profile_page_scrollview);
        adapter = new WishListAdapter(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        transparentView = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclelist_layout_favorite);
        // With nested scrolling off and a fixed size declared, the list does not take part in
        // nested scrolling and is not re-measured when its adapter contents change.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new ListItemDecoration(activity));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        accountLayout = (LinearLayout) rootView.findViewById(R.id.layout_my_account);
        myAccountLayout = (RelativeLayout) rootView.findViewById(R.id.profile_page_my_account_RelativeLayout);
        buttonsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_buttons);
        divider = (TextView) rootView.findViewById(R.id.txtView_divider);
        recyclerView.setVisibility(View.VISIBLE);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.profile_page_fav_empty_RelativeLayout);
        favoriteTab = (TextView) rootView.findViewById(R.id.txtView_Favorite);

        // Captured before the tab is recoloured below, so it holds the layout's own colour.
        defaultTextColor = favoriteTab.getTextColors().getDefaultColor();
        // A new view opens on the favourites.
        isAccountSelected = false;
        favoriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
        favoriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAccountSelected = false;
                showFavourites();
            }
        });
        myAccountTab = (TextView) rootView.findViewById(R.id.txtView_My_Account);
        // Unless the host activity's simple class name is "MainMenuTypeThree" (any case), the
        // tabs, divider and every account view are hidden, leaving only the list or the empty
        // view. handleMyAccountResponse repeats this check because its reply can make
        // buttonsLayout visible again.
        if (!(getActivity().getClass().getSimpleName()).equalsIgnoreCase("MainMenuTypeThree")) {
            myAccountTab.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            favoriteTab.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            accountLayout.setVisibility(View.GONE);
            myAccountLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        }
        myAccountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isAccountSelected = true;
                recyclerView.setVisibility(View.GONE);
                showMyAccount();
                emptyLayout.setVisibility(View.GONE);
                myAccountTab.setTextColor(getResources().getColor(R.color.title_background_color));
                favoriteTab.setTextColor(defaultTextColor);
            }
        });
        // The same config flag chooses the branch in showMyAccount, hideMyAccount and
        // handleMyAccountResponse, so only one of the two account UIs is wired.
        if (AppGlobals.appConfig.isMyAccountWebView()) {
            setupMyAccountWebView();
        } else {
            setupMyAccountButtons();
        }
        // Asks for the account data; the reply arrives later on MessageHandler as id 15, after
        // this view has been returned.
        sendRequest(15, null);

        return rootView;
    }

    /**
     * Only "Favourite" (any case) has an effect; any other value is ignored, and a null value
     * throws.
     */
    public void selectTab(String tpye) {
        if (tpye.equalsIgnoreCase("Favourite")) {
            isAccountSelected = false;
            showFavourites();
        }
    }

    /**
     * Reveals whichever account UI the config flag selected; the favourites list is hidden by the
     * caller.
     */
    private void showMyAccount() {
        if (AppGlobals.appConfig.isMyAccountWebView()) {
            myAccountLayout.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            accountLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideMyAccount() {
        if (AppGlobals.appConfig.isMyAccountWebView()) {
            myAccountLayout.setVisibility(View.GONE);
        } else {
            accountLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Index into wishItems of the row being added to the cart, or -1 when none is. While it is
     * set, onResume skips the reload, so wishItems is not replaced underneath the index.
     */
    private int pendingCartPosition = -1;

    /**
     * Precondition: wishItems is non-null, that is, loadWishList has already read a list from the
     * store.
     */
    public void showFavourites() {
        recyclerView.setVisibility(View.VISIBLE);
        hideMyAccount();
        adapter.notifyDataSetChanged();
        if (wishItems.size() == 0) {
            showEmptyView();
        }
        favoriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
        myAccountTab.setTextColor(defaultTextColor);
    }

    /**
     * The active tab. showEmptyView and loadWishList read it so that a reload does not show the
     * list or the empty view over the account tab.
     */
    boolean isAccountSelected = false;

    RelativeLayout transparentView;
    /**
     * True while a list request 10 is outstanding. Add-to-cart taps made during that time are
     * deferred through addToCartPending and pendingPosition instead of being sent.
     */
    private boolean isRequestPending = false;

    /**
     * Set when a tap was deferred; handleWishListResponse clears it and replays the tap.
     */
    private boolean addToCartPending = false;
    /**
     * The row index of the deferred tap; AddToCartClickListener prefers it over the clicked view's
     * tag.
     */
    private int pendingPosition = -1;

    /**
     * Shows the local list first, then syncs with the server only when the platform is "shopify"
     * and a connection exists. On any other platform, or offline, only the local list is shown.
     */
    private void refreshWishList() {
        loadWishList();
        boolean isNetwork = false;
        if (!TextUtils.isEmpty(AppGlobals.appConfig.getPlatform())) {
            if (AppGlobals.appConfig.getPlatform().equalsIgnoreCase("shopify")) {
                isNetwork = connectionDetector.isConnected();
            }
        }
        if (isNetwork) {

            // loadWishList has just hidden the overlay, so it is shown again here; the wish-list
            // reply hides it when it finishes.
            transparentView.setVisibility(View.VISIBLE);
            isRequestPending = true;
            Bundle bundle = new Bundle();
            bundle.putString("TAG", getString(R.string.list));
            bundle.putSerializable(getString(R.string.wish_list), wishItems);
            ProfilePageFragment.this.sendRequest(10, bundle);
        }
    }

    /**
     * The web view stays hidden behind the progress bar until a page finishes loading. The URL
     * itself is loaded only in handleMyAccountResponse.
     */
    private void setupMyAccountWebView() {
        webProgress = (ProgressBar) rootView.findViewById(R.id.profile_page_my_account_progressBar);
        myAccountWebView = (WebView) rootView.findViewById(R.id.profile_page_my_account_webview);
        myAccountWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                webProgress.setVisibility(View.GONE);
                myAccountWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Wires four rows, and each opens its own activity. The intents are built from the application
     * context, but they are started through the fragment.
     */
    private void setupMyAccountButtons() {
        RelativeLayout myOrdersButton = (RelativeLayout) rootView.findViewById(R.id.layout_my_orders);
        myOrdersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext()
                        .getApplicationContext(), MyOrdersActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout cashbackButton = (RelativeLayout) rootView.findViewById(R.id.layout_my_cashback);
        cashbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext()
                        .getApplicationContext(), CashbackActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout addressButton = (RelativeLayout) rootView.findViewById(R.id.layout_my_addresses);
        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext()
                        .getApplicationContext(), MyAddressesActivity.class);
                startActivity(intent);
            }
        });
        RelativeLayout settingsButton = (RelativeLayout) rootView.findViewById(R.id.layout_my_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext()
                        .getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The overlay is hidden first, in case an earlier request left it showing. The store's updated
     * flag is cleared here, but nothing in this method decides anything from it.
     */
    @Override
    public void onResume() {
        super.onResume();
        transparentView.setVisibility(View.GONE);
        if (pendingCartPosition == -1) {
            refreshWishList();
        }
        if (wishListStore.isUpdated()) {
            wishListStore.setUpdated(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    RemoveClickListener removeListener = null;
    AddToCartClickListener addToCartListener = null;

    /**
     * Always hides the list; the empty message appears only on the favourites tab.
     */
    void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        if (isAccountSelected) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces wishItems with the store's current list. The adapter reads the field directly, so a
     * notify redraws it without passing the list. An empty or null list shows the empty view.
     */
    void loadWishList() {
        wishItems = wishListStore.getWishList();
        if (wishItems != null && wishItems.size() > 0) {
            if (adapter == null) {
                adapter = new WishListAdapter(getActivity());
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // The account tab keeps showing the account part only.
            recyclerView.setVisibility(isAccountSelected ? View.GONE : View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        } else {
            showEmptyView();
        }
        transparentView.setVisibility(View.GONE);
    }

    /**
     * Index of the last row sent for removal; the removal reply animates that row out.
     */
    private int removePosition;

    /**
     * Sends request 10 tagged with the add string and the row's product. The message is shown only
     * when showMsg is false: the confirm dialog passes false, and the path after a successful add
     * to cart passes true. The message is shown before any reply arrives.
     */
    private void removeFromWishList(int position, boolean showMsg) {
        removePosition = position;
        WishListItem wishItem = wishItems.get(position);
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getString(R.string.add));
        bundle.putSerializable(getString(R.string.wish_list), wishItem.getProduct());
        ProfilePageFragment.this.sendRequest(10, bundle);
        if (!showMsg) {
            showMessage(getResources().getString(R.string.item_removed_from_favourite));
        }
    }

    /**
     * Built with the no-argument Handler constructor inside onCreateView, so it runs on the main
     * thread and may touch views. Unknown ids are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 9:
                    handleAddToCartResponse(msg);
                    break;
                case 10:
                    handleWishListResponse(msg);
                    break;
                case 15:
                    handleMyAccountResponse(msg);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Acts only when isAdded() is true and the request succeeded; a failed request leaves the views as
     * they are.
     */
    private void handleMyAccountResponse(Message msg) {
        try {
            if (!isAdded()) {
            } else {
                Bundle b = msg.getData();
                boolean status = b.getBoolean("REQUEST_STATUS");
                if (status) {
                    // Missing from the reply means available.
                    isMyAccountAvailable = b.getBoolean(getString(R.string.is_myaccount_avail), true);
                    if (isMyAccountAvailable) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        if (AppGlobals.appConfig.isMyAccountWebView()) {
                            // On this path the reply carries the account page URL under "TAG".
                            String url = b.getString("TAG");
                            myAccountWebView.loadUrl(url);
                        } else {
                            accountLayout.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                        }
                        // Reapplies the host-activity check from onCreateView, because
                        // buttonsLayout was just made visible.
                        if (!(getActivity().getClass().getSimpleName()).equalsIgnoreCase("MainMenuTypeThree")) {
                            accountLayout.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                            myAccountLayout.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.GONE);

                        }
                    } else {
                        // Account unavailable: every account view is hidden, whichever mode is
                        // configured.
                        myAccountLayout.setVisibility(View.GONE);
                        accountLayout.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The first branch runs when the fragment is detached or the reply has a "wishlistUpdated"
     * key. It clears isRequestPending and replays any deferred add-to-cart tap. Otherwise the
     * reply is treated as a removal, and row removePosition is animated out. The finally block
     * reloads from the store in every case, even after an exception.
     */
    private void handleWishListResponse(Message msg) {
        try {

            Bundle b = msg.getData();
            if (!isAdded() || b.containsKey("wishlistUpdated")) {
                isRequestPending = false;
                boolean status = b.getBoolean("REQUEST_STATUS");
                if (status) {
                    adapter.notifyDataSetChanged();
                    if (wishItems.size() == 0) {
                        showEmptyView();
                    } else {
                        adapter.refreshList();
                    }
                }
                if (addToCartPending) {
                    addToCartPending = false;
                    // Finds a view with the row button's id in the activity and clicks it.
                    // AddToCartClickListener then sees pendingPosition set and uses that index
                    // instead of the clicked view's tag.
                    Button addToCartButton = (Button) getActivity().findViewById(R.id.btn_add_to_cart);
                    addToCartButton.performClick();
                }
            } else {
                boolean status = b.getBoolean("REQUEST_STATUS");
                if (status) {
                    // Animates only the removed row; the loadWishList in the finally block then
                    // rebinds the rest so their position tags shift down.
                    adapter.notifyItemRemoved(removePosition);
                    if (wishItems.size() == 0) {
                        showEmptyView();
                    } else {
                        adapter.refreshList();
                    }
                }
            }

        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        } finally {
            loadWishList();
            transparentView.setVisibility(View.GONE);
        }

    }

    /**
     * Dropped without effect when the fragment has no activity. The host must implement
     * ActivityRequestSender, and the reply returns to messenger with the same id.
     */
    public void sendRequest(int requestId, Bundle extras) {
        if (getActivity() != null) {
            ((ActivityRequestSender) getActivity()).sendRequest(requestId, extras, messenger);
        }
    }

    /**
     * Dismisses the progress dialog and refreshes the cart count on every reply. For replies
     * tagged with the add string, a success removes the added favourite. For example, if the user
     * taps Add on row 2, pendingCartPosition becomes 2; a successful reply calls
     * removeFromWishList(2, true), and the request 10 reply then removes row 2. Any message under
     * the add key is shown whatever the status.
     */
    private void handleAddToCartResponse(Message msg) {

        try {
            if (progressDialog != null || progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            cartHost.refreshCartCount();
            if (b.containsKey("TAG")) {
                if (b.getString("TAG").equalsIgnoreCase(getString(R.string.add))) {
                    if (status) {
                        adapter.refreshList();
                        if (wishItems.size() == 0) {
                            showEmptyView();
                        }
                        if (pendingCartPosition != -1) {
                            removeFromWishList(pendingCartPosition, true);
                            pendingCartPosition = -1;
                        }
                    }
                    if (b.containsKey(getString(R.string.add)))
                        showMessage(b.getString(getString(R.string.add)));
                    if (b.containsKey("REQUEST_STATUS") && !b.getBoolean("REQUEST_STATUS"))
                        pendingCartPosition = -1;

                }
            }

            // Cleared on every path that does not throw, so onResume resumes reloading the list.
            pendingCartPosition = -1;
        } catch (Exception e) {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }


    /**
     * Reads the row index from the button's tag, which onBindViewHolder set. There are three
     * outcomes: it defers while a list request runs, it rejects when offline, or it adds an
     * in-range row. A single-variant product is added directly as the first variant with quantity
     * 1. A product with options opens VariantsChooserDialog, and pendingCartPosition stays set
     * until the cart reply.
     */
    private class AddToCartClickListener implements View.OnClickListener {

        public AddToCartClickListener() {
        }

        @Override
        public void onClick(View v) {
            Integer position = (Integer) v.getTag();
            pendingCartPosition = position;
            // A replayed tap, made after a list refresh finished, carries the deferred index here
            // and overrides the tag.
            if (pendingPosition != -1) {
                position = pendingPosition;
                pendingCartPosition = pendingPosition;
                pendingPosition = -1;
            }
            if (position != null) {

                if (isRequestPending) {
                    addToCartPending = true;
                    pendingPosition = position;
                } else if (!connectionDetector.isConnected()) {
                    pendingCartPosition = -1;
                    showMessage(getResources().getString(R.string.internet_unavailble));
                } else if (wishItems.size() > position) {
                    Product product = wishItems.get(position).getProduct();

                    // Builds one "\nName : Value" line per option of the first variant. For
                    // example, an option Size whose first-variant value is M gives "\nSize : M".
                    // options is indexed by the variant's option count, so it needs at least as
                    // many entries.
                    String message = "";
                    if (product.getVariants() != null && product.getVariants().size() > 0) {
                        Variant variant = product.getVariants().get(0);
                        ArrayList<ProductOption> options = product.getOptions();
                        ArrayList<ProductOption> optionValues = variant.getOptions();
                        if (optionValues != null && options != null) {
                            if (optionValues.size() > 0 && options.size() > 0) {
                                message = "";
                                for (int index = 0; index < optionValues.size(); index++) {
                                    message = message + "\n" + options.get(index).getName() + " : " + optionValues.get(index).getName();
                                }
                            }
                        }
                    }
                    // If any line contains the default_title string, the product is treated as
                    // having no real choice, and variant 0 is sent straight away.
                    if (message.contains(getResources().getString(R.string.default_title))) {
                        progressDialog.setTitle(getResources().getString(R.string.adding_to_cart));
                        progressDialog.setMessage(getResources().getString(R.string.please_wait_msg));
                        progressDialog.show();

                        CartItem cartItem = new CartItem();
                        cartItem.setProduct(product);
                        cartItem.setQuantity(1);
                        cartItem.setVariantPosition(0);
                        cartItem.setVariantId(product.getVariants().get(0).getId());
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", getString(R.string.add));
                        bundle.putSerializable(getString(R.string.cart_item), cartItem);
                        ProfilePageFragment.this.sendRequest(9, bundle);
                    } else {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (product.getOptions() != null && product.getOptions().size() > 0) {
                            // The dialog keeps pendingCartPosition; its cancel button clears it.
                            new VariantsChooserDialog(ProfilePageFragment.this, product, position).show();
                        } else {
                            // Nothing to choose and no default variant matched, so the pending row
                            // is released.
                            pendingCartPosition = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick one value per option. The selections array holds one slot per option.
     * renderOptions draws a chip row for each option, and a tap on a chip refills the slots and
     * redraws. findSelectedVariant maps the slots to the variant index selectedOption, and the add
     * button sends request 9 for currentVariant. selectedOption starts at 0, so the first render
     * is prefilled from variant 0.
     */
    private class VariantsChooserDialog extends Dialog {
        int productIndex = 0;
        Variant selectedVariant = null;
        int selectedOption = 0;
        private Variant currentVariant = null;
        private Product product = null;
        private boolean isFirstLoad;
        /**
         * No code in this dialog changes it, so each add sends quantity 1.
         */
        private int quantity = 1;
        private LinearLayout optionsContainer;
        private int selectedColor;
        private TextView addButton;
        private TextView cancelButton;
        private String[] selections;
        private ArrayList<ProductOption> options;
        ProfilePageFragment owner;


        public VariantsChooserDialog(ProfilePageFragment owner, Product product, int productIndex) {
            // Uses the fragment's activity as the dialog context.
            super(ProfilePageFragment.this.getActivity());
            this.owner = owner;
            this.productIndex = productIndex;
            this.product = product;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView; Android rejects window features requested after
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.variants_chooser);
            addButton = (TextView) findViewById(R.id.btn_add_edited_item);
            cancelButton = (TextView) findViewById(R.id.btn_cancel_edit_item);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // -1 means the selection matched a variant; any other value is the index
                        // of the option still to be chosen.
                        int index = findSelectedVariant();
                        if (index == -1) {
                            CartItem cartItem = new CartItem();
                            cartItem.setProduct(product);
                            cartItem.setQuantity(quantity);
                            cartItem.setVariantPosition(selectedOption);
                            cartItem.setVariantId(currentVariant.getId());
                            progressDialog.setTitle(getResources().getString(R.string.adding_to_cart));
                            progressDialog.setMessage(getResources().getString(R.string.please_wait_msg));
                            progressDialog.show();

                            Bundle bundle = new Bundle();
                            bundle.putString("TAG", getString(R.string.add));
                            bundle.putSerializable(getString(R.string.cart_item), cartItem);
                            ProfilePageFragment.this.sendRequest(9, bundle);
                            // The dialog closes but pendingCartPosition stays set, so a successful
                            // cart reply removes this favourite.
                            cancel();
                        } else {
                            // Falls back to "Product" when the returned index has no matching
                            // option.
                            String chooseText = "Product";
                            if (options.size() > index)
                                chooseText = options.get(index).getName();

                            showMessage("Please Select " + chooseText);
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getContext().getClass().getSimpleName()).execute();
                    }
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the pending position means no wish-list row is removed, and the
                    // refresh in onResume() runs again.
                    pendingCartPosition = -1;
                    cancel();
                }
            });
            optionsContainer = (LinearLayout) findViewById(R.id.activity_product_options_LinearLayout);
            selectedColor = getResources().getColor(R.color.title_background_color);
            // Order matters: renderOptions reads the selections that loadSelection fills.
            loadSelection();
            renderOptions();
        }

        /**
         * Creates one empty slot per option, then copies in the values of variant selectedOption,
         * which is 0 on first open. For example, if variant 0 has values Red and M, selections
         * becomes {"Red", "M"}.
         */
        private void loadSelection() {
            options = product.getOptions();
            if (options != null) {
                selections = new String[options.size()];
                Arrays.fill(selections, "");
            }

            isFirstLoad = true;
            if (selectedOption == -1) {
                return;
            }  // -1 means no selection

            if (product.getVariants() != null && product.getVariants().size() > selectedOption) {
                currentVariant = product.getVariants().get(selectedOption);
                prefillSelection();
            }
        }

        /**
         * Copies the variant's values slot by slot; values beyond the number of options are
         * dropped.
         */
        private void prefillSelection() {
            try {
                if (currentVariant != null) {
                    ArrayList<ProductOption> choices = currentVariant.getOptions();
                    for (int i = 0; i < choices.size(); i++) {
                        String choice = choices.get(i).getName();
                        if (selections.length > i) {
                            selections[i] = choice;
                        }
                    }
                }
            } catch (Exception e) {
                new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }

        /**
         * With linked options enabled, later options list only the values that fit the earlier
         * choices. A single option named like default_title draws no chips and only resolves the
         * variant. On the first render, isFirstLoad skips recomputing, so the prefilled variant
         * becomes currentVariant; later renders recompute it from the slots.
         */
        private void renderOptions() {
            boolean hasOptions = true;
            ArrayList<ProductOption> optionsToRender = null;
            if (AppGlobals.appConfig.hasLinkedOptions()) {
                optionsToRender = buildOptionsFromSelection();
            } else {
                optionsToRender = options;
            }
            if (optionsToRender != null && optionsToRender.size() == 1) {
                if (optionsToRender.get(0).getName().equalsIgnoreCase(getResources().getString(R.string.default_title))) {
                    hasOptions = false;
                }
            }
            if (!hasOptions) {
                if (!isFirstLoad) {
                    findSelectedVariant();
                }
                isFirstLoad = false;
                updateCurrentVariant();
            } else if ((optionsToRender != null) && (optionsToRender.size() > 0)) {
                // The row index i indexes selections as well, so the options to render must line
                // up one to one with the product's options. Options that have no values get no
                // row.
                LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < optionsToRender.size(); i++) {
                    ProductOption option = optionsToRender.get(i);
                    if (option.getValues().size() > 0) {
                        View optionLayout = mInflater.inflate(R.layout.product_options_container, null);
                        FlowLayout optionFlowLayout = (FlowLayout) optionLayout.findViewById(R.id.action_product_details_option_1_FlowLayout);
                        ArrayList<String> values = option.getValues();
                        TextView txtOption = (TextView) optionLayout.findViewById(R.id.action_product_details_option_1_TextView);
                        txtOption.setText(String.format("%s%s", "Select ", option.getName()));
                        String selectedValue = selections[i];
                        for (int j = 0; j < values.size(); j++) {
                            View view = mInflater.inflate(R.layout.product_options_layout, null);
                            TextView textView = (TextView) view.findViewById(R.id.product_options_textView);

                            String value = values.get(j);
                            // The chip that equals the slot's current value is drawn with the
                            // selected border and colour.
                            if (value.equals(selectedValue)) {
                                view.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                                textView.setTextColor(selectedColor);
                            }

                            if (!TextUtils.isEmpty(value)) {
                                // Values may hold HTML markup; an empty value shows a single space
                                // so the chip still has width.
                                textView.setText(Html.fromHtml(value));
                            } else {
                                textView.setText(" ");
                            }
                            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                            view.setLayoutParams(layoutParams);
                            // The chip keeps the raw value, which the click reads back into the
                            // slot.
                            view.setTag(value);
                            final int optionIndex = i;
                            // A tap clears this slot and every later one, stores the tapped value
                            // and redraws everything. For example, with {"Red", "M"}, tapping Blue
                            // in the first row gives {"Blue", ""}.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    optionsContainer.removeAllViews();
                                    for (int x = optionIndex; x < selections.length; x++) {
                                        selections[x] = "";
                                    }
                                    String value = (String) v.getTag();
                                    selections[optionIndex] = value;
                                    renderOptions();
                                }
                            });
                            optionFlowLayout.addView(view);
                        }

                        optionsContainer.addView(optionLayout);
                    }

                }
                if (!isFirstLoad) {
                    findSelectedVariant();
                }
                isFirstLoad = false;
                updateCurrentVariant();
            }
            // Runs after updateCurrentVariant, so it updates selectedOption but not
            // currentVariant; the add button relies on the last render having set currentVariant.
            findSelectedVariant();
        }

        /**
         * This is the only place, after loadSelection, that sets currentVariant from
         * selectedOption; an index of -1 or one out of range gives null.
         */
        private void updateCurrentVariant() {
            if (selectedOption != -1 && product.getVariants() != null && product.getVariants().size() > selectedOption) {
                currentVariant = product.getVariants().get(selectedOption);
            } else {
                currentVariant = null;
            }
            if (currentVariant != null) {
                currentVariant.getComparePrice();
                currentVariant.getPrice();
            }
        }


        /**
         * Matches the chosen values to a variant by joining titles in option order, with no
         * separator, and comparing case-insensitively. For example, selections {"Red", "M"} give
         * the key "RedM", which matches a variant whose option titles are "Red" and "M". On a
         * match, selectedOption becomes that variant's index and -1 is returned. If a slot is
         * empty and the values before it match no variant, that slot's index is returned so the
         * caller can ask for it. If every slot is filled and no variant matches, the last slot's
         * index is returned so that the user picks again. The variant filter setting plays no part.
         */
        private int findSelectedVariant() {
            // With no selections array, that is a product without options, the method returns -1
            // and selectedOption stays -1.
            selectedOption = -1;
            if (selections != null) {
                String selectionKey = "";
                for (int i = 0; i < selections.length; i++) {
                    String option = selections[i];
                    if (TextUtils.isEmpty(option)) {
                        // the values chosen so far may already match a variant
                        ArrayList<Variant> variants = product.getVariants();
                        for (int v = 0; v < variants.size(); v++) {
                            ArrayList<ProductOption> variantOptions = variants.get(v).getOptions();
                            String variantOption = "";
                            for (int vo = 0; vo < variantOptions.size(); vo++) {
                                variantOption += variantOptions.get(vo).getName();
                            }
                            if (selectionKey.equalsIgnoreCase(variantOption)) {
                                this.selectedOption = v;
                                return -1;
                            }
                        }
                        return i;
                    } else {
                        selectionKey = selectionKey + option;
                    }
                }

                ArrayList<Variant> variants = product.getVariants();
                for (int i = 0; i < variants.size(); i++) {
                    Variant currentVariant = variants.get(i);
                    ArrayList<ProductOption> variantOptions = currentVariant.getOptions();
                    String variantOption = "";
                    for (int vo = 0; vo < variantOptions.size(); vo++) {
                        ProductOption option = variantOptions.get(vo);
                        variantOption += option.getName();
                    }
                    if (selectionKey.equalsIgnoreCase(variantOption)) {
                        this.selectedOption = i;
                        return -1;
                    }
                }
                // Every slot is filled but no variant matched.
                return selections.length - 1;
            }
            return -1;
        }


        /**
         * When the first slot is empty, the original options are returned. Otherwise option 0 is
         * kept whole, and each later option x is copied with only the values at position x of
         * variants whose first value equals selections[0]. From x = 2 on, the variant's value at
         * x-1 must also equal selections[x-1]. For example, with variants (Red,S), (Red,M) and
         * (Blue,L) and selections {"Red", ""}, option 1 lists S and M. Duplicates are dropped in
         * order of first appearance. On an exception the original options are returned.
         */
        private ArrayList<ProductOption> buildOptionsFromSelection() {
            try {
                ArrayList<ProductOption> optionsToRender = new ArrayList<>();
                if (selections == null || selections.length <= 0 || TextUtils.isEmpty(selections[0])) {
                    optionsToRender = options;
                } else {

                    if (product.getVariants() != null && product.getVariants().size() > 0) {

                        String previousSelection = selections[0];
                        optionsToRender.add(options.get(0));
                        ArrayList<Variant> variants = product.getVariants();
                        ArrayList<Variant> matchedVariants = new ArrayList<>();

                        for (int v = 0; v < variants.size(); v++) {
                            Variant variant = variants.get(v);
                            ArrayList<ProductOption> choices = variant.getOptions();
                            if (choices.size() > 0) {
                                if (previousSelection.equalsIgnoreCase(choices.get(0).getName())) matchedVariants.add(variants.get(v));
                            }
                        }
                        // Empty for x = 1, because option 0 was already matched above. An empty
                        // slot x also turns this filter off for option x+1.
                        previousSelection = "";
                        for (int x = 1; x < selections.length; x++) {
                            ProductOption newOption = new ProductOption();
                            newOption.setName(options.get(x).getName());
                            newOption.setId(options.get(x).getId());
                            newOption.setProductId(options.get(x).getProductId());
                            newOption.setPosition(options.get(x).getPosition());
                            newOption.setType(options.get(x).getType());
                            ArrayList<String> newChoices = new ArrayList<>();

                            for (int z = 0; z < matchedVariants.size(); z++) {
                                ArrayList<ProductOption> vChoices = matchedVariants.get(z).getOptions();
                                if (vChoices.size() > x) {
                                    String choice = vChoices.get(x).getName();
                                    String previousSel = vChoices.get(x - 1).getName();
                                    if (TextUtils.isEmpty(previousSelection) || previousSelection.equalsIgnoreCase(previousSel)) {
                                        if (!newChoices.contains(choice)) {
                                            newChoices.add(choice);
                                        }
                                    }
                                }
                            }
                            newOption.setValues(newChoices);
                            optionsToRender.add(newOption);
                            previousSelection = selections[x];
                        }
                    }
                }
                return optionsToRender;
            } catch (Exception e) {
                new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();

            }
            return options;
        }

    }

    /**
     * Shares a favourite as plain text through the system chooser and logs an analytics event. The
     * title passes through Html.fromHtml, and joining that result into a String keeps only its
     * text.
     */
    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // Unboxes the row index that onBindViewHolder stores on the share button; that tag
                // is set only on the "zepo" platform.
                int position = (int) view.getTag();
                Product product = wishItems.get(position).getProduct();
                String shareText;
                Spanned htmlAsSpanned = Html.fromHtml(" ");
                if (!TextUtils.isEmpty(product.getTitle())) {
                    htmlAsSpanned = Html.fromHtml(product.getTitle());
                }

                // With deep links on, the link is host + product sub-URL + product id; otherwise
                // product.getProductUrl() is used as it is.
                if (AppGlobals.appConfig != null &&
                        AppGlobals.appConfig.isDeepLinkEnabled()) {
                    shareText = "Check out what I have found on the " + getString(R.string.app_name) + ". \n" +
                            "I think you will like the " + htmlAsSpanned + ".\n\n" +
                            getString(R.string.deep_link_host) +
                            getString(R.string.deep_link_product_suburl) +
                            product.getId();
                } else {
                    shareText = "Check out what I have found on the " + getString(R.string.app_name) +
                            ". \n" + "I think you will like the " + htmlAsSpanned + ".\n\n" + product.getProductUrl();
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(Intent.createChooser(sendIntent, "Sharing " + htmlAsSpanned + " via " + getString(R.string.app_name)));
                analyticsTracker.trackEvent(getResources().getString(R.string.category_product), getResources().getString(R.string.action_product_shared), product.getId(), 1L);
            } catch (Exception e) {
                new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Ignores a missing or negative tag and otherwise asks for confirmation.
     */
    class RemoveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Integer pos = (Integer) view.getTag();
            if (pos != null && pos >= 0) {
                confirmRemove(pos);
            }
        }
    }

    /**
     * The index is fixed when the dialog opens. Yes removes the row and shows the removal message;
     * cancel only closes the dialog.
     */
    private void confirmRemove(final int position) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.should_remove_item_fav)
                .setPositiveButton(getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeFromWishList(position, false);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        alertDialogBuilder.create().show();
    }

    /**
     * Draws rows straight from the outer wishItems field, and uses the outer listeners and state.
     * Its own AddToCartClickListener shares the same fields as the fragment's instance.
     */
    public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.WishListViewHolder> {
        private final Context context;
        private AddToCartClickListener adapterListener = null;
        private ShareClickListener shareListener = null;
        private Picasso imageLoader;

        public WishListAdapter(Context context) {
            this.context = context;
            this.imageLoader = Picasso.with(this.context);
            adapterListener = new AddToCartClickListener();
            Log.d(tag, "WishListRecyclerDataAdapter created in constructor");
            shareListener = new ShareClickListener();
        }

        //  Notifies the adapter that the wish list data has changed
        public void refreshList() {
            notifyDataSetChanged();
        }

        //  ViewHolder class
        public class WishListViewHolder extends RecyclerView.ViewHolder {

            int position;
            View itemView;
            RelativeLayout favoriteLayout;

            ProgressBar imageProgress;
            TextView discountedPrice;
            TextView mrpPrice;
            TextView discountPercent;
            Button addToCartButton;
            ImageView productImage;
            TextView productName;
            ImageView removeButton, shareButton;
            RelativeLayout actionLayout;

            public WishListViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                favoriteLayout = (RelativeLayout) itemView.findViewById(R.id.layout_favorite_item);
                imageProgress = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                discountedPrice = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpPrice = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                addToCartButton = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                productName = (TextView) itemView.findViewById(R.id.txtView_product_name);
                removeButton = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareButton = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                actionLayout = (RelativeLayout) itemView.findViewById(R.id.actionLayout);
            }
        }

        @Override
        public WishListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //  inflate the layout
            View itemLayoutView = LayoutInflater.from(activity).inflate(R.layout.wishlist_item, null);
            //  create ViewHolder
            WishListViewHolder viewHolder = new WishListViewHolder(itemLayoutView);
            return viewHolder;
        }

        //  Replace the content of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(WishListViewHolder holder, int position) {

            //  get id, title, price and image url
            Product product = wishItems.get(position).getProduct();
            // Tints the remove icon on every bind.
            holder.removeButton.setColorFilter(getResources().getColor(R.color.img_remove_color));

            if (product.getImages() != null && product.getImages().size() > 0) {
                ProductImage image = product.getImages().get(0);
                if (image != null) {
                    String firstImage = image.getUrl();
                    // Loaded at the fav_item dimensions and centre-cropped, so every thumbnail
                    // fills the same box.
                    int imageWidth = (int) getResources().getDimension(R.dimen.fav_item_width);
                    int imageHeight = (int) getResources().getDimension(R.dimen.fav_item_height);
                    imageLoader.load(firstImage)
                            .resize(imageWidth, imageHeight)
                            .centerCrop()
                            .into(holder.productImage, new ru.truba.touchgallery.ProgressCallback(holder.imageProgress) {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError() {
                                    // On failure the spinner is hidden and the no-image drawable
                                    // replaces the image.
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                }
                            });
                } else {
                    // No usable image: spinner hidden and placeholder shown at once.
                    holder.imageProgress.setVisibility(View.GONE);
                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                }
            } else {
                holder.imageProgress.setVisibility(View.GONE);
                holder.productImage.setImageResource(R.drawable.icon_product_no_image);
            }

            if (!TextUtils.isEmpty(product.getTitle())) {
                holder.productName.setText(Html.fromHtml(product.getTitle()));
            } else {
                holder.productName.setText("");
            }

            // Prices come only from the first variant; a product without variants keeps whatever
            // the recycled row last showed.
            if (product.getVariants() != null && product.getVariants().size() > 0) {
                Variant variant = product.getVariants().get(0);


                float comparePrice = variant.getComparePrice();
                float price = variant.getPrice();
                // The float goes through String.valueOf first, so 499f reaches formatPrice as
                // "499.0".
                holder.discountedPrice.setText(priceFormatter.formatPrice(String.valueOf(price)));
                float discountPercentage = variant.getDiscountPercent();

                if (comparePrice > 0) {
                    holder.mrpPrice.setVisibility(View.VISIBLE);
                    holder.mrpPrice.setText(priceFormatter.formatPrice(String.valueOf(comparePrice)));
                } else {
                    holder.mrpPrice.setVisibility(View.GONE);
                }


                if (discountPercentage > 0) {
                    // Keeps at most two decimals and no trailing zeros: 12.5 gives "12.5% off",
                    // and 33.333 gives "33.33% off". The %% in the format produces the literal
                    // percent sign.
                    String percent = new DecimalFormat("#.##").format(discountPercentage);
                    holder.discountPercent.setVisibility(View.VISIBLE);
                    holder.discountPercent.setText(String.format("%s%% off", percent));
                } else {
                    // The struck-out price shows only together with a positive discount, even when
                    // a compare price exists.
                    holder.mrpPrice.setVisibility(View.GONE);
                    holder.discountPercent.setVisibility(View.GONE);
                }
                if (product.isOutOfStock()) {
                    holder.addToCartButton.setText(R.string.outOfStock);
                    holder.addToCartButton.setEnabled(false);
                    holder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                } else {
                    holder.addToCartButton.setText(R.string.addToCart);
                    holder.addToCartButton.setEnabled(true);
                    holder.addToCartButton.setTextColor(getResources().getColor(R.color.title_background_color));
                }
                // The compare price is drawn with a line through it; the flag is added to the
                // existing paint flags.
                holder.mrpPrice.setPaintFlags(holder.mrpPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // These tags are indices into wishItems as of this bind; notifyDataSetChanged rebinds
            // the rows, so the tags follow removals.
            holder.removeButton.setTag(position);
            holder.removeButton.setOnClickListener(removeListener);


            holder.addToCartButton.setTag(position);
            // On the "zepo" platform the add button is replaced by the action row with a share
            // button.
            if (AppGlobals.appConfig.getPlatform().equalsIgnoreCase("zepo")) {
                holder.addToCartButton.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.shareButton.setTag(position);
                holder.shareButton.setOnClickListener(shareListener);
            } else {
                holder.addToCartButton.setVisibility(View.VISIBLE);
                holder.actionLayout.setVisibility(View.GONE);
            }

            holder.addToCartButton.setOnClickListener(adapterListener);
            holder.favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens product details with the product under "TAG" and 0 under "ID", using
                    // the fragment's slide transition.
                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("TAG", product);
                    intent.putExtra("ID", 0);
                    context.startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            });


            //  store the position
            holder.position = position;
            //  associate the viewholder to the view (so we can easily get it later)
            holder.itemView.setTag(holder);
        }

        //   return the size of the list
        @Override
        public int getItemCount() {
            // A null or empty list yields zero rows.
            return (wishItems != null && wishItems.size() > 0) ? wishItems.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a recycled holder is reused only for the same
            // position.
            return position;
        }


    }


}
