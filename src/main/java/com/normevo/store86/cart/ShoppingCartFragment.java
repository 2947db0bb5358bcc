/*
 * Shows the shopping cart as a RecyclerView whose rows are the cart items followed by one footer
 * row holding the price summary, the coupon entry and the favorites link. Every backend action
 * goes through the host activity: sendRequest hands a numeric request code and a Bundle to
 * ActivityRequestSender together with a Messenger, and each reply comes back to
 * CartMessageHandler, which dispatches on msg.what to a handler that updates fields and views. A
 * first load runs code 34 from onCreateView, then requestCart (code 9, list tag) and another code
 * 34 from onResume. The code-9 list reply requests price details (code 27), and that reply
 * rebuilds the summary and reloads the rows from the DataManager store. Placing an order moves
 * through code 16, login or validation (code 31), the address screen (result 300) and the
 * confirmation screen (result 302), all of which share cartItems, syncedCartItems, fromPlaceOrder,
 * the coupon fields, the savedState bundle and a static scroll-state bundle.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.LoginActivity;
import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.MyAddressesActivity;
import com.normevo.store86.activities.OrderConfirmationActivity;
import com.normevo.store86.activities.ProductDetailsActivity;
import com.normevo.store86.interfaces.CartHost;
import com.normevo.store86.helpers.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.model.Address;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.PriceDetail;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.model.ProductOption;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.Logger;

/**
 * Fragment for one cart page; it keeps no model of its own beyond the lists handed back in replies
 * and read from DataManager, and it redraws from those lists after each reply.
 */
public class ShoppingCartFragment extends BaseFragment {

    /**
     * The host activity cast to CartHost in onCreateView; it is told to refresh its cart count
     * after every reply and is asked to switch tabs by the favorites link, so a host that does not
     * implement CartHost fails with ClassCastException when the view is created.
     */
    private CartHost tabNavigator;


    /**
     * Read from the "page_position" argument in onCreateView, which therefore needs non-null
     * arguments.
     */
    private int pagePosition = -1;

    /**
     * Rows currently drawn by the adapter. It is null until the first load, and the adapter then
     * reports zero rows. restoreCartItems reloads it from the store, and handleOrderResponse
     * replaces it with the synced list.
     */
    private ArrayList<CartItem> cartItems = null;
    private RemoveClickListener removeListener = null;
    private EditClickListener editListener = null;
    private PlaceOrderClickListener placeOrderListener = null;
    /**
     * Rebuilt rather than updated by restoreCartItems and showSyncedItems, so each reload also
     * resets scroll position; that is why the scroll state is saved and restored around replies.
     */
    private CartAdapter cartAdapter = null;
    private RecyclerView cartRecyclerView = null;//to display items added to cart
    private View rootView = null;
    /**
     * Footer view wired in onCreateView before any adapter exists; onCreateViewHolder later
     * replaces it with a newly inflated footer, so code that looks up summary or coupon views must
     * read this field at call time.
     */
    private View footerView = null;
    private LayoutInflater inflater = null;
    private final int pageSize = 10;
    private final int spanCount = 2;
    float discount = 0.0f;
    /**
     * Order total rebuilt by buildOrderSummary from priceDetails; it is shown in the summary bar
     * and passed to analytics and to checkout as the payment amount.
     */
    float totalAmount = 0.0f;
    float taxAmount = 0.0f;
    private LinearLayout orderDetailsContainer;
    private ProgressBar progressBar = null;
    /**
     * Price rows from the code-27 reply. Null means nothing has arrived, and buildOrderSummary
     * then leaves the footer untouched; an empty list switches the page to the empty-cart view.
     */
    private ArrayList<PriceDetail> priceDetails;
    /**
     * Validation result kept as text: "" before any validation, then "true" or "false" from a
     * validation reply or the address screen result. A "false" makes the place-order button
     * revalidate directly, and any non-empty value makes a logged-in place order revalidate
     * instead of opening the address screen.
     */
    private String cartValidFlag = "";
    /**
     * Delivery address taken from the address or confirmation screen result and passed on to
     * OrderConfirmationActivity when validation succeeds.
     */
    private Address orderAddress = null;
    /**
     * Set by requestCart and cleared when a code-9 reply with the list tag arrives, or when the
     * handler's isAdded() check fails. While it is set, further cart requests are dropped, so a reply
     * that never comes blocks later reloads.
     */
    private boolean cartRequestPending = false;

    //coupon variables
    private RelativeLayout favoriteLayout;
    /**
     * Whole coupon section; it is shown or hidden only through setCouponVisible according to
     * hasCoupon.
     */
    private RelativeLayout couponLayout;
    private RelativeLayout enterCouponLayout;
    private RelativeLayout appliedCouponLayout;
    private EditText couponInput;
    private TextView applyCouponButton;
    private TextView couponStatusText;
    private TextView appliedCouponText;
    private TextView appliedCouponTitle;
    private TextView couponSuccessText;
    private TextView couponFailureText;
    private CheckBox appliedCouponCheckbox;
    /**
     * Fields from the last coupon-details reply. saveCouponState copies them into savedState and
     * restoreState copies them back, so the footer can be redrawn with the same coupon state after
     * it is rebound.
     */
    private String couponStatus = "";
    private String couponCode;
    private String couponSuccessStatus;
    private String couponFailureStatus;
    private String couponMessage;
    /**
     * Success flag of the last coupon-details reply; it chooses between the applied-coupon layout
     * and the entry layout in updateCouponViews.
     */
    private boolean couponResponded;
    /**
     * Bundle holding the sync keys ("isFromPlaceOrder", "Synclist") and the coupon keys. It is
     * created lazily by the save methods, replaced by the system bundle in onActivityCreated, and
     * re-applied by restoreState each time an adapter is built with the one-argument constructor
     * and each time the footer is bound.
     */
    private Bundle savedState;
    /**
     * When true, each row compares its quantity with syncedCartItems and marks shortages or
     * missing items; when false, rows show plain quantities.
     */
    private boolean fromPlaceOrder;
    /**
     * Cart as the backend last reported it; rows match against it by local id when fromPlaceOrder
     * is set. It starts as an empty list so those comparisons never meet null before the first
     * sync.
     */
    private ArrayList<CartItem> syncedCartItems;
    /**
     * Static, so the saved scroll position outlives this fragment instance and is shared by every
     * instance in the process; saveRecyclerState replaces it and restoreRecyclerState reads it.
     */
    private static Bundle recyclerStateBundle;
    private final String recyclerStateKey = "recycler_state";
    /**
     * Static flag that updateCouponViews sets to false when a coupon fails.
     */
    private static boolean couponStatusShown = true;
    private PriceFormatter priceFormatter;
    private DataManager cartDataStore;
    private Messenger messenger;
    private RelativeLayout progressOverlay;
    /**
     * Set from the coupon key of a code-34 reply; coupon views are updated from replies or saved
     * state only while it is true.
     */
    private boolean hasCoupon;
    /**
     * Cart items returned by a failed validation; checkUpdatedItems shows the products among them
     * that carry validation messages.
     */
    private ArrayList<CartItem> validationFailedItems;

    /**
     * Reloads rows from the store: a non-empty list gets a new adapter, the summary is rebuilt and
     * scroll is restored, while null or empty switches to the empty-cart view. The one-argument
     * adapter constructor also re-applies savedState.
     */
    private void restoreCartItems() {
        cartItems = cartDataStore.getCartItems();
        if (cartItems != null && cartItems.size() > 0) {
            cartAdapter = new CartAdapter(footerView);
            cartRecyclerView.setAdapter(cartAdapter);
            cartRecyclerView.setVisibility(View.VISIBLE);
            buildOrderSummary();
            restoreRecyclerState();
        } else {
            showEmptyCart();
        }
    }

    /**
     * Saves the scroll position so a later reload can put the list back where the user left it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveRecyclerState();
    }

    /**
     * Builds the page, wires the footer before any adapter exists, creates the reply Messenger and
     * sends the first cart request. The views must be wired before that request goes out, because
     * its reply handlers write to them.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.tabNavigator = (CartHost) getActivity();
        pagePosition = getArguments().getInt("page_position");
        this.inflater = inflater;

        // Inflated without a parent, so the root's own layout parameters are dropped and the
        // container decides its size.
        rootView = this.inflater.inflate(R.layout.shopping_cart_page, null);

        // Initialize the RecyclerView
        cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        // One-column grid, so rows stack like a vertical list.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 1);
        cartRecyclerView.setLayoutManager(layoutManager);

        // Inflated against the RecyclerView for correct layout parameters but not attached; it is
        // only a holder for footer views until the adapter inflates its own footer.
        footerView = inflater.inflate(R.layout.shopping_cart_footer, cartRecyclerView, false);
        favoriteLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_faviorite_view);

        orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);

        favoriteLayout.setOnClickListener(favoriteClickListener);

        // Empty list so the row comparison can iterate before any synced list has arrived.
        syncedCartItems = new ArrayList<>();
        progressBar = (ProgressBar) rootView.findViewById(R.id.cart_progressBar);
        // Raised above the list so the spinner stays visible over the rows.
        progressBar.bringToFront();

        progressOverlay = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        // Listener with an empty body; by taking the click, the overlay keeps touches from
        // reaching the views below while a request is running.
        progressOverlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //to avoid click action while progressbar is visible

            }
        });

        priceFormatter = PriceFormatter.getInstance(activity);
        cartDataStore = DataManager.getInstance(activity);

        //messenger to receive responses for cart requests
        messenger  = new Messenger(new CartMessageHandler());
        priceDetails = new ArrayList<PriceDetail>();
        couponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_coupon_view);
        enterCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_enter_coupon_view);
        appliedCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_applied_coupon_view);
        appliedCouponCheckbox = (CheckBox) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox);
        // Tapping the applied-coupon checkbox only switches the footer back to the entry layout
        // and clears the status text; it sends no request.
        appliedCouponCheckbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                couponStatusText.setText("");
                couponStatusText.setVisibility(View.GONE);
                enterCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
            }
        });

        couponInput = (EditText) footerView.findViewById(R.id.shopping_apply_coupon_et);
        // The keyboard's Done action does what the apply button does: non-blank input first
        // triggers a login check (code 8), and the coupon is applied only from
        // handleCouponLoginResult. Done is consumed even for blank input, so the keyboard action
        // does nothing else.
        couponInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(couponInput.getText().toString().trim())) {
                        //check login before applying coupon code
                        Bundle data = new Bundle();
                        data.putString("TAG", getString(R.string.is_user_loged_in));
                        sendRequest(8, data);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // onTextChanged's count is the number of characters just inserted, so any deletion gives 0
        // and the light style. For example, deleting one character from "ABC" leaves "AB" but
        // still switches to the light border; typing restores the strong style.
        couponInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //to change color of button
                if (count == 0) {
                    applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_light_border);
                    applyCouponButton.setTextColor(getResources().getColor(R.color.title_light_background));
                } else {
                    applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_border);
                    applyCouponButton.setTextColor(getResources().getColor(R.color.title_background_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Assigned after the watcher is registered; the watcher only runs on later edits, by which
        // time this field is set.
        applyCouponButton = (TextView) footerView.findViewById(R.id.shopping_apply_coupon_tv);
        applyCouponButton.setOnClickListener(applyCouponClickListener);
        couponStatusText = (TextView) footerView.findViewById(R.id.shopping_cart_coupon_code_status_tv);
        appliedCouponText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
        appliedCouponTitle = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_title_tv);
        couponSuccessText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
        couponFailureText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_failed_status_tv);

        // One instance of each listener serves every row; the row's position travels in the
        // clicked view's tag.
        removeListener = new RemoveClickListener();
        editListener = new EditClickListener();
        placeOrderListener = new PlaceOrderClickListener();
        try {
            // Registration happens only when the host's simple class name matches; any failure
            // during registration is reported through ExceptionReporter and does not stop view
            // creation.
            if(getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer")){
                ((MainActivityContainer) getActivity()).registerFragment(this);
            }

        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(activity, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }

        Bundle cartDetails = new Bundle();
        cartDetails.putString("TAG", getResources().getString(R.string.cart));
        // First cart request (code 34, cart tag); its reply goes to handleCartLoaded, which may
        // reveal the coupon section and trigger a reload.
        sendRequest(34, cartDetails);
        return rootView;
    }

    /*
    requests cart and order details when the page is shown
     */
    @Override
    public void onResume() {
        // Clears the menu's selected tab when the cart tab was the one just chosen, then requests
        // the cart list (code 9) and the order details (code 34). Together with onCreateView, a
        // first show therefore sends two code-34 requests.
        super.onResume();
        if (MainMenuTypeThree.tabChanged &&MainMenuTypeThree.selectedTab.equalsIgnoreCase(getActivity().getResources().getString(R.string.config_shop_cart))) {
            MainMenuTypeThree.selectedTab = "";
        }
        requestCart();

        Bundle requestBundle = new Bundle();
        requestBundle.putString("TAG", getResources().getString(R.string.cart_order_details));
        sendRequest(34, requestBundle);
    }

    /*
    to show summary on approprite locations
     */
    private void buildOrderSummary() {
        if (priceDetails == null) {
            return;
        } else if (priceDetails.size() == 0) {
            showEmptyCart();
        } else {
            // Looked up again because the footer may have been replaced since onCreateView, and
            // stale rows are cleared before rebuilding.
            orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
            orderDetailsContainer.removeAllViews();
            totalAmount = 0;
            for (int i = 0; i < priceDetails.size(); i++) {
                PriceDetail priceDetail = priceDetails.get(i);
                View view = inflater.inflate(R.layout.order_details_item, null);
                TextView txt_name = (TextView) view.findViewById(R.id.order_details_item_name_textview);
                TextView txt_value = (TextView) view.findViewById(R.id.order_details_item_value_textview);
                String name = priceDetail.getName();
                float value = priceDetail.getValue();
                txt_name.setText(name);
                if (name.equalsIgnoreCase(getString(R.string.shipping_charges)) && value == 0.0f) {
                    txt_value.setText(getString(R.string.label_free));
                    txt_value.setTextColor(getResources().getColor(R.color.green));
                } else {
                    // Formats with two decimals before formatPrice, so 5 becomes "5.00".
                    txt_value.setText(priceFormatter.formatPrice(String.format("%.02f", priceDetail.getValue())));
                }

                if (priceDetail.isAddition()) {
                    totalAmount += priceDetail.getValue();
                } else {
                    totalAmount -= priceDetail.getValue();
                }
                orderDetailsContainer.addView(view);
            }
            TextView totalAmountTextView = (TextView) footerView.findViewById(R.id.txt_edit_total_value);
            totalAmountTextView.setText(priceFormatter.formatPrice(String.format("%.02f", totalAmount)));
            // updateSummaryViews iterates cartItems, so this path needs cartItems to be non-null.
            updateSummaryViews();
        }
    }

    /*
    disply items to shown when cart has items
     */
    private void updateSummaryViews() {
        TextView txtview_item_count = (TextView) rootView.findViewById(R.id.txtview_item_count);
        TextView txtview_total = (TextView) rootView.findViewById(R.id.txtview_total);

        int itemCount = 0;

        for (int i = 0; i < cartItems.size(); i++) {
            itemCount += cartItems.get(i).getQuantity();
        }

        txtview_item_count.setText(String.format(activity.getString(R.string.msg_items_count), String.valueOf(itemCount)));
        txtview_total.setText(String.format(activity.getString(R.string.msg_total_tems_count), priceFormatter.formatPrice(String.format("%.02f", totalAmount))));

        Button btn_place_order = (Button) rootView.findViewById(R.id.btn_place_order);
        btn_place_order.setOnClickListener(placeOrderListener);

        RelativeLayout layout_item_rupees_bottom_fixed_container_relative_layout = (RelativeLayout) rootView.findViewById(R.id.layout_item_rupees);
        layout_item_rupees_bottom_fixed_container_relative_layout.setVisibility(View.VISIBLE);

        cartRecyclerView.setVisibility(View.VISIBLE);

        RelativeLayout layout_price_details_relative_layout = (RelativeLayout) footerView.findViewById(R.id.layout_price_details);
        layout_price_details_relative_layout.setVisibility(View.VISIBLE);

        RelativeLayout layout_place_order = (RelativeLayout) rootView.findViewById(R.id.layout_place_order);
        layout_place_order.setVisibility(View.VISIBLE);

        RelativeLayout emptycart = (RelativeLayout) rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout);
        emptycart.setVisibility(View.GONE);
    }

    /*
    class to implement remove functionality
     */
    class RemoveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag();
            if (position != null) {
                confirmRemoveItem(position);
            }
        }
    }

    /*
    class to implement edit functionality
     */
    class EditClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Integer position = (Integer) view.getTag();
            if (position != null && position >= 0) {
                EditItemDialog editItemDialog = new EditItemDialog(ShoppingCartFragment.this, position);
                editItemDialog.show();
            }
        }
    }

    /**
     * @param bundle : extras that identifies message andehold required details
     * @param what   : to identify message
     *               sends message to the hosting activity
     */
    public void sendRequest(int what, Bundle bundle) {
        // Dropped without error when the fragment is detached. The host must implement
        // ActivityRequestSender, and the reply arrives later through the messenger, not as a
        // return value.
        if (getActivity() != null) {
            ((ActivityRequestSender) getActivity()).sendRequest(what, bundle, messenger);
        }
    }

    /*
    class that implements CartAdapter to display the items added to cart
    */
    private class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemViewType = 1;
        /**
         * Shadows the fragment's field; onCreateViewHolder writes both so the fragment follows the
         * footer that is actually shown.
         */
        private View footerView;
        private Picasso imageLoader;

        //View to show items in shopping cart
        public class ItemHolder extends RecyclerView.ViewHolder {

            RelativeLayout productLayout;
            RelativeLayout shippingLayout;

            ImageView productImage;

            TextView productName;
            ProgressBar imageProgressBar;

            TextView shippingValue;
            TextView variantOption1;
            TextView variantOption2;

            TextView variantOption3;
            TextView quantityText;

            TextView discountedPriceText;
            TextView mrpText;

            TextView discountPercentText;
            ImageView removeImage;
            TextView removeItemText;

            ImageView editImage;
            TextView editItemText;
            TextView availabilityText;

            public ItemHolder(View itemView) {
                super(itemView);

                productLayout = (RelativeLayout) itemView.findViewById(R.id.layout_user_image);
                shippingLayout = (RelativeLayout) itemView.findViewById(R.id.shipping_charges_shopping_cart_relative_layout);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                imageProgressBar = (ProgressBar) itemView.findViewById(R.id.imgView_product_image_pb);
                productName = (TextView) itemView.findViewById(R.id.txtview_product_name);
                shippingValue = (TextView) itemView.findViewById(R.id.shipping_charges_shopping_cart_value_textview);
                variantOption1 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_1);
                variantOption2 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_2);
                variantOption3 = (TextView) itemView.findViewById(R.id.shopping_cart_item_variant_option_3);
                quantityText = (TextView) itemView.findViewById(R.id.txt_item_qty_value);
                discountedPriceText = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                removeImage = (ImageView) itemView.findViewById(R.id.img_remove_item);
                removeImage.setColorFilter(ShoppingCartFragment.this.getResources().getColor(R.color.img_remove_color));
                removeItemText = (TextView) itemView.findViewById(R.id.txt_remove_item);
                editImage = (ImageView) itemView.findViewById(R.id.img_edit_item);
                editImage.setColorFilter(ShoppingCartFragment.this.getResources().getColor(R.color.img_remove_color));
                editItemText = (TextView) itemView.findViewById(R.id.txt_edit_item);
                availabilityText = (TextView) itemView.findViewById(R.id.item_availability_textview);
            }
        }

        /**
         * Re-points the fragment's favorites, summary and coupon fields at the newly inflated
         * footer and wires the same listeners as onCreateView, so replies handled later update the
         * visible footer rather than the detached one.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {

            public FooterHolder(View footerView) {
                super(footerView);
                // Find references for Footer Views here
                favoriteLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_faviorite_view);

                favoriteLayout.setOnClickListener(favoriteClickListener);

                orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);

                couponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_coupon_view);
                enterCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_enter_coupon_view);
                appliedCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_applied_coupon_view);
                appliedCouponCheckbox = (CheckBox) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox);

                appliedCouponCheckbox.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        couponStatusText.setText("");
                        couponStatusText.setVisibility(View.GONE);
                        enterCouponLayout.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                    }
                });

                couponInput = (EditText) footerView.findViewById(R.id.shopping_apply_coupon_et);
                couponInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!TextUtils.isEmpty(couponInput.getText().toString().trim())) {
                                //check login before applying coupon code
                                Bundle data = new Bundle();
                                data.putString("TAG", ShoppingCartFragment.this.getString(R.string.is_user_loged_in));

                                sendRequest(8, data);
                            }
                            handled = true;
                        }
                        return handled;
                    }
                });
                couponInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        //to change color of button
                        if (count == 0) {
                            applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_light_border);
                            applyCouponButton.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.title_light_background));
                        } else {
                            applyCouponButton.setBackgroundResource(R.drawable.selected_rectangle_border);
                            applyCouponButton.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.title_background_color));

                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                applyCouponButton = (TextView) footerView.findViewById(R.id.shopping_apply_coupon_tv);
                applyCouponButton.setOnClickListener(applyCouponClickListener);
                couponStatusText = (TextView) footerView.findViewById(R.id.shopping_cart_coupon_code_status_tv);
                appliedCouponText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
                appliedCouponTitle = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_title_tv);
                couponSuccessText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
                couponFailureText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_failed_status_tv);
            }
        }

        /**
         * Used by restoreCartItems; re-applying savedState here restores fromPlaceOrder, the
         * synced list and the coupon views before rows bind.
         */
        CartAdapter(View footerView) {
            this.footerView = footerView;
            imageLoader = Picasso.with(ShoppingCartFragment.this.getContext());
            restoreState(savedState);
        }

        /**
         * Used after a sync. The list argument is not kept; rows read the fragment's
         * syncedCartItems, which callers set before constructing, and only fromPlaceOrder is taken
         * from the flag.
         */
        public CartAdapter(View footerView, ArrayList<CartItem> synclist, boolean isPlaceorder) {
            this.footerView = footerView;
            imageLoader = Picasso.with(ShoppingCartFragment.this.getContext());
            fromPlaceOrder = isPlaceorder;
        }

        /**
         * Swaps in the synced list and comparison flag, then rebinds every row so availability
         * marks are redrawn.
         */
        public void setSyncedItems(ArrayList<CartItem> synclist, boolean isPlaceorder) {
            syncedCartItems = synclist;
            fromPlaceOrder = isPlaceorder;
            notifyDataSetChanged();
        }

        /**
         * Only the last position is the footer. With a null list, size stays 0 and no position
         * matches, but getItemCount is then 0, so this is never asked.
         */
        @Override
        public int getItemViewType(int position) {
            int size = 0;
            if (cartItems != null) {
                size = cartItems.size() + 1;
            }
            if (position == size - 1)
                return 2;
            return 1;
        }

        /*
       * Get number of cart items plus the footer
       */
        @Override
        public int getItemCount() {
            //returns zero when the cart is empty
            if (cartItems != null) {
                if (cartItems.size() > 0) {
                    return cartItems.size() + 1;
                }
            }
            return 0;
        }

        /*
        Replace the contents of a view(invoked by the layout manager).
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            switch (viewHolder.getItemViewType()) {
                case 1:
                    try {
                        final ItemHolder holder = (ItemHolder) viewHolder;
                        final CartItem item = cartItems.get(position);
                        final Product product = item.getProduct();
                        // Only the first product image is loaded, resized to the list-item
                        // dimensions and center-cropped; a missing image list or empty URL shows
                        // the placeholder and hides the row's spinner.
                        if (product.getImages() != null && product.getImages().size() > 0) {
                            ProductImage image = (ProductImage) product.getImages().get(0);
                            if (image != null && !TextUtils.isEmpty(image.getUrl())) {
                                try {
                                    imageLoader.load(image.getUrl())
                                            .resize((int) ShoppingCartFragment.this.getResources().getDimension(R.dimen.product_listitem_width), (int) ShoppingCartFragment.this.getResources().getDimension(R.dimen.product_listitem_height)).centerCrop()
                                            .into(holder.productImage, new ru.truba.touchgallery.ProgressCallback(holder.imageProgressBar) {

                                                @Override
                                                public void onSuccess() {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                }

                                                @Override
                                                public void onError() {
                                                    if (progressBar != null) {
                                                        progressBar.setVisibility(View.GONE);
                                                    }
                                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });
                                } catch (Exception exception) {
                                    ExceptionReporter exceptionResposne = new ExceptionReporter(ShoppingCartFragment.this.getActivity(), exception, ShoppingCartFragment.this.getResources().getString(R.string.app_id), ShoppingCartFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName());
                                    exceptionResposne.execute();
                                }
                            } else {
                                holder.imageProgressBar.setVisibility(View.GONE);
                                holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            }

                        } else {
                            holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            holder.imageProgressBar.setVisibility(View.GONE);

                        }
                        // Titles may contain HTML, which is rendered rather than shown as raw
                        // tags.
                        if (!TextUtils.isEmpty(product.getTitle())) {
                            holder.productName.setText(Html.fromHtml(product.getTitle()));
                        } else {
                            holder.productName.setText("");
                        }
                        if (product.getVariants() != null && product.getVariants().size() > 0) {
                            // The variant index must be within the variant list, otherwise the
                            // bind throws and is reported.
                            Variant variant = (Variant) product.getVariants().get(item.getVariantIndex());
                            // fromPlaceOrder is the fragment's field, so an untracked variant
                            // turns comparison off for this row and every row bound after it until
                            // a sync or restore sets it again.
                            if (!variant.isInventoryTracked()) {
                                fromPlaceOrder = false;
                            }
                        }

                        /*
                        to compare the quantity of each item with the synced cart items
                         */
                        if (fromPlaceOrder) {
                            boolean isAvailable = false;
                            int qty = -1;
                            int currentItem = -1;
                            String productLocalId = item.getLocalId();
                            if (syncedCartItems != null) {
                                for (int i = 0; i < syncedCartItems.size(); i++) {
                                    if (productLocalId.equalsIgnoreCase(syncedCartItems.get(i).getLocalId())) {
                                        currentItem = i;
                                        isAvailable = true;
                                        break;
                                    }
                                }
                            }
                            if (isAvailable) {
                                if (currentItem != -1) {
                                    qty = syncedCartItems.get(currentItem).getQuantity();
                                }
                                // Requesting more than the backend has strikes out the quantity
                                // and shows the available count in orange; for example, cart
                                // quantity 5 against a synced quantity of 3 reads as only 3
                                // available. Editing stays enabled so the user can lower it.
                                if (item.getQuantity() > qty) {
                                    holder.quantityText.setText(String.format(activity.getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                    holder.quantityText.setPaintFlags(holder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                    holder.availabilityText.setVisibility(View.VISIBLE);
                                    holder.availabilityText.setText(String.format(activity.getString(R.string.msg_only_product_available), qty));
                                    holder.availabilityText.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.orange_color));
                                    holder.editImage.setEnabled(true);
                                    holder.editImage.setClickable(true);
                                    holder.editItemText.setEnabled(true);
                                    holder.editItemText.setClickable(true);
                                } else {
                                    holder.quantityText.setText(String.format(ShoppingCartFragment.this.getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                    holder.availabilityText.setVisibility(View.GONE);
                                    holder.quantityText.setPaintFlags(holder.quantityText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                    holder.editImage.setEnabled(true);
                                    holder.editImage.setClickable(true);
                                    holder.editItemText.setEnabled(true);
                                    holder.editItemText.setClickable(true);
                                }
                            } else {

                                holder.quantityText.setText(String.format(ShoppingCartFragment.this.getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                                holder.quantityText.setPaintFlags(holder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                holder.availabilityText.setVisibility(View.VISIBLE);
                                holder.availabilityText.setText(R.string.msg_out_of_stock);
                                item.setOutOfStock(true);
                                holder.editImage.setEnabled(false);
                                holder.editImage.setClickable(false);
                                holder.editItemText.setEnabled(false);
                                holder.editItemText.setClickable(false);
                                holder.availabilityText.setTextColor(ShoppingCartFragment.this.getResources().getColor(R.color.product_discount_color));
                            }
                        } else {
                            // Plain quantity with any earlier strike-through removed, since
                            // holders are recycled between rows.
                            holder.quantityText.setText(String.format(ShoppingCartFragment.this.getString(R.string.msg_quantity), String.valueOf(item.getQuantity())));
                            holder.availabilityText.setVisibility(View.GONE);
                            holder.quantityText.setPaintFlags(holder.quantityText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            holder.editImage.setEnabled(true);
                            holder.editImage.setClickable(true);
                            holder.editItemText.setEnabled(true);
                            holder.editItemText.setClickable(true);
                        }
                        // Joins option names that do not contain the default-title string with " /
                        // "; for example, options "Red" and "L" give "Red / L". An empty result
                        // hides the option line.
                        if (product.getVariants() != null && product.getVariants().size() > 0) {
                            Variant variant = (Variant) product.getVariants().get(item.getVariantIndex());
                            String variant_options = "";
                            ArrayList<ProductOption> optionsList = variant.getOptions();
                            for (int i = 0; i < optionsList.size(); i++) {
                                String value = optionsList.get(i).getName();
                                if (!value.contains(ShoppingCartFragment.this.getResources().getString(R.string.default_title))) {
                                    variant_options += value;
                                    if (i < optionsList.size() - 1) {
                                        variant_options += " / ";
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(variant_options)) {
                                holder.variantOption1.setVisibility(View.VISIBLE);
                                holder.variantOption1.setText(Html.fromHtml(variant_options));
                            } else {
                                holder.variantOption1.setVisibility(View.GONE);
                            }
                            float discount_percent = 0.0f;

                            // Compare price is shown struck through when above 0, and the discount
                            // label only when the variant reports a positive percent. "#.##" keeps
                            // up to two decimals, so 12.5 shows as "12.5" and 33.333 as "33.33";
                            // no discount hides both labels.
                            float mrp = variant.getComparePrice();
                            float discounted_price = variant.getPrice();
                            if (mrp > 0) {
                                holder.mrpText.setVisibility(View.VISIBLE);
                                holder.mrpText.setText(priceFormatter.formatPrice(String.valueOf(mrp)));
                            } else {
                                holder.mrpText.setVisibility(View.GONE);
                            }
                            holder.discountedPriceText.setText(priceFormatter.formatPrice(String.valueOf(discounted_price)));

                            if (mrp != 0) {
                                discount_percent = variant.getDiscountPercent();
                            }

                            if (discount_percent > 0) {
                                DecimalFormat df = new DecimalFormat("#.##");
                                String percentage = df.format(discount_percent);
                                holder.discountPercentText.setVisibility(View.VISIBLE);
                                holder.discountPercentText.setText(String.format(ShoppingCartFragment.this.getString(R.string.msg_percentage_off), percentage));
                            } else {
                                holder.mrpText.setVisibility(View.GONE);
                                holder.discountPercentText.setVisibility(View.GONE);
                            }
                            holder.mrpText.setPaintFlags(holder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            // Shipping appears only for variants that need it: a positive charge
                            // is shown as an amount, otherwise a "shipping applicable" text
                            // replaces the amount.
                            if (variant.isShippingRequired()) {
                                holder.shippingLayout.setVisibility(View.VISIBLE);
                                if (variant.getShippingCharge() > 0) {
                                    holder.shippingValue.setText(priceFormatter.formatPrice(String.valueOf(variant.getShippingCharge())));
                                } else {
                                    holder.shippingValue.setText(ShoppingCartFragment.this.getResources().getString(R.string.shipping_applicable));
                                }
                            } else {
                                holder.shippingLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.shippingLayout.setVisibility(View.GONE);
                        }

                        // Positions are stored at bind time; the shared remove and edit listeners
                        // read them back from whichever view was tapped.
                        holder.removeImage.setTag(position);
                        holder.removeItemText.setTag(position);

                        holder.removeImage.setOnClickListener(removeListener);
                        holder.removeItemText.setOnClickListener(removeListener);

                        holder.editImage.setTag(position);
                        holder.editItemText.setTag(position);

                        holder.editImage.setOnClickListener(editListener);
                        holder.editItemText.setOnClickListener(editListener);

                        // Opens product details with the product and the row's variant index.
                        holder.productLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ShoppingCartFragment.this.getActivity(), ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", item.getVariantIndex());
                                ShoppingCartFragment.this.startActivity(intent);
                                ShoppingCartFragment.this.getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            }
                        });

                    } catch (Exception exception) {
                        ExceptionReporter exceptionResposne = new ExceptionReporter(ShoppingCartFragment.this.getActivity(), exception, ShoppingCartFragment.this.getResources().getString(R.string.app_id), ShoppingCartFragment.this.getResources().getString(R.string.api_key), this.getClass().getSimpleName());
                        exceptionResposne.execute();

                    }
                    break;

                // Each bind of the footer rebuilds the price rows, applies coupon visibility and
                // re-applies savedState, so a rebound footer reflects the current fields.
                case 2:
                    buildOrderSummary();
                    setCouponVisible(hasCoupon);
                    restoreState(savedState);
                    break;
            }
        }

        /*
        Return a ViewHolder object that contains the View for a single item on your list.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View view;
            switch (viewType) {
                case 1:
                    // Inflated without a parent, so the row keeps no layout parameters from its
                    // own root.
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shopping_cart_item, null);
                    holder = new ItemHolder(view);

                    break;
                case 2:
                    // Build a View for your footer here
                    // Assign it to holder
                    footerView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shopping_cart_footer, cartRecyclerView, false);
                    ShoppingCartFragment.this.footerView = footerView;
                    holder = new FooterHolder(footerView);
                    break;
            }

            return holder;
        }

        /*
        returns the position as the item id
         */
        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so an id changes whenever rows above it are removed.
            return position;
        }
    }

    /*
    to remove a particular item from list
     */
    public void removeItem(int pos) {
        try {
            CartItem item = cartItems.get(pos);
            progressBar.setVisibility(View.VISIBLE);
            progressOverlay.setVisibility(View.VISIBLE);
            progressOverlay.setBackgroundColor(Color.TRANSPARENT);
            Bundle removeItemDetails = new Bundle();
            removeItemDetails.putBoolean("send_order_details", true);
            removeItemDetails.putString("TAG", getString(R.string.delete));
            removeItemDetails.putSerializable(getString(R.string.cart_item), item);
            sendRequest(9, removeItemDetails);
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    dialog to prmote user whether he wants to remove item from cart or not
     */
    private void confirmRemoveItem(final int position) {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage(R.string.should_remove_item_cart)
                .setPositiveButton(getString(R.string.yes_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        removeItem(position);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /*
    dialog to edit the quantity of a cart item
     */
    public class EditItemDialog extends Dialog {
        int position = 0;
        Spinner quantitySpinner = null;
        ShoppingCartFragment fragment;
        Variant variant = null;

        public EditItemDialog(ShoppingCartFragment fragment, int position) {
            super(ShoppingCartFragment.this.getActivity());
            this.fragment = fragment;
            this.position = position;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // bindItem must run before setupQuantitySpinner because the spinner's range depends on
            // the variant that bindItem finds.
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.shopping_cart_edit_item);

            bindItem();
            setupQuantitySpinner();
        }

        /*
        to set specific item details to be edit upon in the modal box
         */
        private void bindItem() {
            try {
                CartItem item = cartItems.get(position);
                Product product = item.getProduct();

                TextView txt_product_title = (TextView) findViewById(R.id.txt_product_title);

                if (!TextUtils.isEmpty(product.getTitle())) {
                    txt_product_title.setText(Html.fromHtml(product.getTitle()));
                } else {
                    txt_product_title.setText("");
                }

                if (product.getVariants() != null && product.getVariants().size() > item.getVariantIndex()) {
                    variant = (Variant) product.getVariants().get(item.getVariantIndex());
                }

                if (product.getOptions() != null && variant != null) {
                    TextView txt_product_variant_option_1 = (TextView) findViewById(R.id.txt_product_variant_option_1);
                    TextView txt_product_variant_option_2 = (TextView) findViewById(R.id.txt_product_variant_option_2);
                    TextView txt_product_variant_option_3 = (TextView) findViewById(R.id.txt_product_variant_option_3);

                    String variant_options = "";
                    ArrayList<ProductOption> optionsList = variant.getOptions();
                    for (int i = 0; i < optionsList.size(); i++) {
                        if (optionsList.get(i).getName() != null && !TextUtils.isEmpty(optionsList.get(i).getName())) {
                            // Appending the parsed HTML to a String keeps only its text, so tags
                            // are stripped and no styling is kept.
                            variant_options += Html.fromHtml(optionsList.get(i).getName());
                            if (i < optionsList.size() - 1) {
                                variant_options += " / ";
                            }
                        }
                    }
                    txt_product_variant_option_1.setText(variant_options);
                } else {
                    findViewById(R.id.layout_product_info).setVisibility(View.GONE);
                }

                Button btn_add_edited_item = (Button) findViewById(R.id.btn_add_edited_item);
                btn_add_edited_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The spinner lists quantities starting at 1, so position p means quantity
                        // p + 1; position 2 means 3. An unchanged quantity, or none (an empty list
                        // gives 0), sends no request, and the dialog closes either way.
                        int newquantity = quantitySpinner.getSelectedItemPosition() + 1;
                        if (newquantity > 0 && newquantity != cartItems.get(position).getQuantity()) {
                            fragment.updateQuantity(position, newquantity);
                        }
                        dismiss();
                    }
                });


                // Cancel closes without sending anything.
                Button btn_cancel_edit_item = (Button) findViewById(R.id.btn_cancel_edit_item);
                btn_cancel_edit_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

            } catch (Exception exception) {
                ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
                exceptionResposne.execute();
            }

        }

        /**
         * On the "zepo" platform quantities run 1 to 999. Elsewhere they run 1 to 100, or 1 to the
         * inventory count when inventory is tracked; for example, inventory 4 gives "1" to "4",
         * and inventory 0 gives an empty list. Outside "zepo" the variant must have been found by
         * bindItem.
         */
        private void setupQuantitySpinner() {
            ArrayList<String> quantityList = new ArrayList<String>();
            if (AppGlobals.appConfig.getPlatform().equalsIgnoreCase("zepo")) {
                for (int i = 1; i < 1000; i++) {
                    quantityList.add("" + i);
                }
            } else {

                int count = 100;
                if (variant.isInventoryTracked()) {
                    quantityList.clear();
                    count = variant.getInventoryQuantity();
                }

                for (int i = 0; i < count; i++) {
                    quantityList.add("" + (i + 1));
                }
            }
            // Quantity Spinner initialization
            ArrayAdapter<String> adapter_quantity = new ArrayAdapter<String>(fragment.getActivity(), R.layout.custom_spinner_layout, quantityList);
            quantitySpinner = (Spinner) findViewById(R.id.spinner_product_quantity);
            quantitySpinner.setAdapter(adapter_quantity);
            // Preselects the current quantity, where quantity 3 is position 2. When the quantity
            // exceeds the list, for example 5 against an inventory of 2, no selection is made and
            // the spinner stays on its first entry, so confirming without a change sets quantity
            // 1.
            int qnty = cartItems.get(position).getQuantity();
            if (qnty > 0 && qnty <= quantityList.size()) {
                quantitySpinner.setSelection(qnty - 1);
            }
        }

    }

    /**
     * After a failed validation ("false") the button revalidates at once; otherwise it sends code
     * 16 and handlePlaceOrderResponse decides the next step from the reply.
     */
    class PlaceOrderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (cartValidFlag.equalsIgnoreCase("false")) {
                requestValidation();
            } else {
                Bundle orderDetails = new Bundle();
                orderDetails.putString("ID", getString(R.string.get_view_type));
                sendRequest(16, orderDetails);

            }
        }
    }

    /*
    sends request to update the quantity of an item
     */
    public void updateQuantity(int position, int count) {
        CartItem item = cartItems.get(position);
        progressBar.setVisibility(View.VISIBLE);
        progressOverlay.setVisibility(View.VISIBLE);
        progressOverlay.setBackgroundColor(Color.TRANSPARENT);
        Bundle updateItemDetails = new Bundle();
        updateItemDetails.putString("TAG", getString(R.string.update));
        updateItemDetails.putInt("ID", count);
        updateItemDetails.putBoolean("send_order_details", true);
        updateItemDetails.putSerializable(getString(R.string.cart_item), item);
        sendRequest(9, updateItemDetails);
    }

    /*
    to list products with their validation messages
     */
    private class UpdateCartAdapter extends BaseAdapter {
        private ArrayList<Product> products;

        public UpdateCartAdapter(ArrayList<Product> products) {
            this.products = products;
        }

        @Override
        public int getCount() {
            return products.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            UpdateCartHolder holder = null;
            LayoutInflater inflater = activity.getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dailog_update_cart_item,
                        null);
                holder = new UpdateCartHolder();
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.productname_textview);
                holder.detailsLayout = (LinearLayout) convertView
                        .findViewById(R.id.productdetail_linearlayout);
                convertView.setTag(holder);
            } else {
                holder = (UpdateCartHolder) convertView.getTag();
            }
            holder.nameView.setText(products.get(position).getTitle());
            ArrayList<String> list = products.get(position).getValidationMessages();
            holder.detailsLayout.removeAllViews();
            for (int i = 0; i < list.size(); i++) {
                View view = getActivity().getLayoutInflater()
                        .inflate(R.layout.dialog_update_cart_item_row, null);
                TextView msgTextView = (TextView) view
                        .findViewById(R.id.validate_textview);
                msgTextView.setText(list.get(i));
                holder.detailsLayout.addView(view);
            }
            return convertView;
        }

        private class UpdateCartHolder {
            TextView nameView;
            LinearLayout detailsLayout;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /*
    requests validation of the cart
     */
    private void requestValidation() {
        Bundle requestValidateCart = new Bundle();
        requestValidateCart.putString("TAG", getString(R.string.validate));
        requestValidateCart.putBoolean("send_order_details", true);
        sendRequest(31, requestValidateCart);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 201) {
                if (data != null && data.getIntExtra("login", 0) == 10) {//user logged in

                }
            } else if (requestCode == 303) {
                // Result of the login opened for a coupon: a login marker of 10 applies the text
                // still in the coupon field.
                if (data != null && data.getIntExtra("login", 0) == 10) {
                    //send request to apply coupon code
                    applyCoupon(couponInput.getText().toString().trim());
                }
            } else if (requestCode == 300) {
                // Address screen result. Only a "false" validation flag leads to action: the
                // failed items are taken and the stored list cleared, the address is kept, the
                // cart is re-synced (code 30), changed products are shown, and the coupon entry is
                // reset. Any other flag is only stored.
                if (data != null && data.hasExtra(getString(R.string.cartValid))) {
                    cartValidFlag = data.getStringExtra(getString(R.string.cartValid));
                    if (cartValidFlag.equalsIgnoreCase("false")) {
                        Bundle bundle = data.getExtras();
                        validationFailedItems = (ArrayList<CartItem>) bundle.getSerializable(getString(R.string.validate_list));
                        //clear stored validation list
                        DataManager.getInstance(activity).setValidationList(null);
                        orderAddress = (Address) bundle.getSerializable(getString(R.string.add));
                        //request cart refresh
                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getString(R.string.list));
                        requestBundle.putBoolean("send_order_details", true);
                        sendRequest(30, requestBundle);
                        checkUpdatedItems();
                        enterCouponLayout.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                        couponInput.setText("");
                        appliedCouponText.setText("");
                    }
                }
            } else if (requestCode == 302) {
                // Confirmation screen result. The address comes from the result data or, without
                // data, from DataManager's selected address, which is then cleared. The stored
                // validation list is taken and cleared in the same way, then the cart is re-synced
                // and the coupon entry is reset.
                if (data != null) {
                    orderAddress = (Address) data.getSerializableExtra(getString(R.string.add));
                } else {
                    Address selectedAddress = DataManager.getSelectedAddress();
                    if (selectedAddress != null) {
                        orderAddress = selectedAddress;
                        DataManager.setSelectedAddress(null);
                    }
                }
                DataManager dataCartStore = DataManager.getInstance(activity);
                validationFailedItems = dataCartStore.getValidationList();
                dataCartStore.setValidationList(null);

                Bundle requestBundle = new Bundle();
                requestBundle.putString("TAG", getString(R.string.list));
                requestBundle.putBoolean("send_order_details", true);
                sendRequest(30, requestBundle);
                checkUpdatedItems();
                enterCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
                couponInput.setText("");
                appliedCouponText.setText("");
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(activity, exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }


    /**
     * Routes replies by request code. Codes 9 and 27 save scroll first because their handlers
     * rebuild the adapter; code 35 restores scroll after the coupon views change. Codes not listed
     * here are ignored apart from the count refresh that follows the switch.
     */
    @SuppressLint("HandlerLeak")
    private class CartMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    handleCouponLoginResult(msg);
                    break;

                case 9:
                    saveRecyclerState();
                    handleCartUpdate(msg);
                    break;

                case 16:
                    handlePlaceOrderResponse(msg);
                    break;

                case 27:
                    saveRecyclerState();
                    handlePriceDetailsResponse(msg);
                    break;

                case 30:
                    handleOrderResponse(msg);
                    break;

                case 31:
                    handleValidateResponse(msg);
                    break;

                case 34:
                    handleCartLoaded(msg);
                    break;

                case 35:
                    handleCouponResponse(msg);
                    restoreRecyclerState();
                    break;

            }
            // Every reply may have changed the cart: the host's badge follows it.
            tabNavigator.refreshCartCount();
        }
    }

    /*
    opens order confirmation when the cart is valid, otherwise refreshes the cart
     */
    private void handleValidateResponse(Message msg) {
        try {
            progressBar.setVisibility(View.GONE);
            progressOverlay.setVisibility(View.GONE);
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            if (bundle.getString("TAG").equalsIgnoreCase(getString(R.string.validate)) && isSuccess) {
                cartValidFlag = bundle.getString(getString(R.string.cartValid));
                if (cartValidFlag.equalsIgnoreCase("true")) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), OrderConfirmationActivity.class);
                    intent.putExtra(getString(R.string.add), orderAddress);
                    startActivityForResult(intent, 302);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } else {
                    validationFailedItems = (ArrayList<CartItem>) bundle.getSerializable(getString(R.string.list));
                    Bundle orderDetails = new Bundle();
                    orderDetails.putString("TAG", getString(R.string.list));
                    orderDetails.putBoolean("send_order_details", true);
                    sendRequest(30, orderDetails);
                    checkUpdatedItems();
                }
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    handles the synced cart list returned for an order request
     */
    private void handleOrderResponse(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            if (isSuccess) {
                if (bundle.containsKey("TAG") && bundle.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                    syncedCartItems = (ArrayList<CartItem>) bundle.getSerializable(getResources().getString(R.string.list));
                    cartItems = syncedCartItems;
                    cartDataStore.setCartItems(cartItems);
                    if (syncedCartItems.size() > 0) {
                        fromPlaceOrder = false;
                        saveSyncState();
                        if (cartAdapter != null) {

                            cartAdapter.setSyncedItems(syncedCartItems, fromPlaceOrder);
                            // Counts come from the new list, but totalAmount is still the value
                            // from the last buildOrderSummary until new price details arrive.
                            updateSummaryViews();
                        } else {
                            cartAdapter = new CartAdapter(footerView, syncedCartItems, false);
                            cartRecyclerView.setAdapter(cartAdapter);
                        }
                    } else {
                        showEmptyCart();
                    }
                }
            } else {
                android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage("Your order could not be processed. Please try again.")
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        Bundle orderDetails = new Bundle();
                                        orderDetails.putString("TAG", getString(R.string.list));
                                        orderDetails.putBoolean("send_order_details", true);
                                        sendRequest(30, orderDetails);

                                    }
                                })
                        .setNegativeButton("Close",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                    }
                                });
                android.support.v7.app.AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        } catch (Exception exception) {
            new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    /*
    updates changes when user attempts to update data in cart
     */
    private void handleCartUpdate(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
                if (bundle.containsKey("TAG")) {
                    String tag = bundle.getString("TAG");
                    if (tag.equalsIgnoreCase(getString(R.string.update))) {
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                        if (isSuccess) {
                            // The rows are compared with the cart as the backend now holds it,
                            // which the reply left in the store.
                            syncedCartItems = cartDataStore.getCartItems();
                            saveSyncState();
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {
                                restoreCartItems();
                            }
                            if (bundle.containsKey(getString(R.string.update))) {
                                showMessage(getResources().getString(R.string.product_update_to_cart));
                            }
                        } else {
                            if (bundle.containsKey(getString(R.string.update))) {
                                showMessage(bundle.getString(getString(R.string.update)));
                            }
                        }
                    } else if (tag.equalsIgnoreCase(getString(R.string.delete))) {
                        if (isSuccess) {
                            syncedCartItems = cartDataStore.getCartItems();
                            saveSyncState();
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {
                                restoreCartItems();
                            }
                        } else {
                            if (bundle.containsKey(getString(R.string.delete))) {
                                showMessage(bundle.getString(getString(R.string.delete)));
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                    } else if (tag.equalsIgnoreCase(getString(R.string.list))) {
                        cartRequestPending = false;

                        if (!AppGlobals.appConfig.getPlatform().equalsIgnoreCase("zepo")) {
                            showSyncedItems(bundle);
                        }
                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, requestBundle);
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    progressOverlay.setVisibility(View.GONE);
                }
            } else {
                cartRequestPending = false;
                progressBar.setVisibility(View.GONE);
                progressOverlay.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }

    }

    /*
    shows synced cart items to compare their availability
     */
    private void showSyncedItems(Bundle bundle) {
        try {
            if (bundle.getBoolean("REQUEST_STATUS") && bundle.containsKey("TAG") && bundle.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {

                syncedCartItems = (ArrayList<CartItem>) bundle.getSerializable(getResources().getString(R.string.list));
                if (syncedCartItems != null) {
                    fromPlaceOrder = true;
                    saveSyncState();
                    cartAdapter = new CartAdapter(footerView, syncedCartItems, fromPlaceOrder);
                    cartRecyclerView.setAdapter(cartAdapter);
                }
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    to display order price details
     */
    private void handlePriceDetailsResponse(Message msg) {
        try {
            if (isAdded()) {
                final Bundle bundle = msg.getData();
                boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
                if (isSuccess) {
                    if (bundle.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                        priceDetails = (ArrayList<PriceDetail>) bundle.getSerializable(getResources().getString(R.string.list));
                        try {
                            if (priceDetails != null && priceDetails.size() > 0) {
                                buildOrderSummary();
                            } else {
                                showEmptyCart();
                            }
                            restoreCartItems();
                        } catch (Exception e) {
                            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();

        }
    }

    /*
    shows products whose details changed during validation
     */
    private void checkUpdatedItems() {
        if (validationFailedItems != null) {
            if (validationFailedItems.size() > 0) {
                ArrayList<Product> updatedProducts = new ArrayList<Product>();
                for (int i = 0; i < validationFailedItems.size(); i++) {
                    Product product = validationFailedItems.get(i).getProduct();
                    if (product.getValidationMessages() != null && product.getValidationMessages().size() > 0) {
                        updatedProducts.add(product);
                    }
                }
                if (updatedProducts.size() > 0) {
                    showUpdateCartDialog(updatedProducts);
                }
            }
        }
    }

    /*
    dialog holding changes made to cart
     */
    private void showUpdateCartDialog(ArrayList<Product> products) {

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_cart);
        dialog.setCancelable(false);
        TextView title = (TextView) dialog.findViewById(R.id.header_msg_textview);
        ListView productList = (ListView) dialog.findViewById(R.id.updatecart_listview);
        Button okButton = (Button) dialog.findViewById(R.id.header_msg_Button);
        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        UpdateCartAdapter adapter = new UpdateCartAdapter(products);
        productList.setAdapter(adapter);
        dialog.show();
    }

    /*
    shows the empty cart view
     */
    void showEmptyCart() {
        // Hides the summary bar, list, price details and place-order views, and shows the
        // empty-cart view; it needs rootView and footerView to be set.
        RelativeLayout layout_item_rupees_bottom_fixed_container_relative_layout = (RelativeLayout) rootView.findViewById(R.id.layout_item_rupees);
        layout_item_rupees_bottom_fixed_container_relative_layout.setVisibility(View.GONE);

        if (cartRecyclerView != null)
            cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        cartRecyclerView.setVisibility(View.GONE);

        RelativeLayout layout_price_details_relative_layout = (RelativeLayout) footerView.findViewById(R.id.layout_price_details);
        layout_price_details_relative_layout.setVisibility(View.GONE);
        RelativeLayout layout_place_order = (RelativeLayout) rootView.findViewById(R.id.layout_place_order);
        layout_place_order.setVisibility(View.GONE);

        RelativeLayout emptycart = (RelativeLayout) rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout);
        emptycart.setVisibility(View.VISIBLE);
    }

    /*
    continues order placement depending on the login state
     */
    private void handlePlaceOrderResponse(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            if (isSuccess && bundle.getString("ID").equalsIgnoreCase(getString(R.string.get_view_type))) {
                if (bundle.getBoolean("TAG") == true) {
                    try {
                        String analyticsItems = "";
                        // Builds "pId_<id>_p_<price>_q_<qty>" per item joined by "_", ending in
                        // "_oId_0". A price of 0 or less falls back to the compare price.
                        for (int i = 0; i < cartItems.size(); i++) {
                            CartItem item = cartItems.get(i);
                            String productId = item.getProduct().getId();
                            float price = ((Variant) item.getProduct().getVariants().get(item.getVariantIndex())).getPrice();
                            if (price <= 0) {
                                price = ((Variant) item.getProduct().getVariants().get(item.getVariantIndex())).getComparePrice();
                            }

                            String priceInString = analyticsTracker.formatAmount("" + price);
                            int quantity = item.getQuantity();
                            if (i == 0) {
                                analyticsItems += "pId_" + productId + "_p_" + priceInString + "_q_" + quantity;
                            } else {
                                analyticsItems += "_pId_" + productId + "_p_" + priceInString + "_q_" + quantity;

                            }
                        }
                        if (!TextUtils.isEmpty(analyticsItems)) {
                            analyticsItems += "_oId_0";
                        }
                        try {
                            String actionName = getString(R.string.action_place_order);
                            String screenName = getString(R.string.platform_place_order);
                            String eventLabel = AppGlobals.appConfig.getUserId() + "_" + analyticsTracker.getSessionId();

                            // The value is cast to long, which drops the fraction, so a total of
                            // 95.75 is reported as 95.
                            analyticsTracker.trackEvent(screenName, actionName, eventLabel, (long) totalAmount, "order_placed_payment_pending_click");
                        } catch (Exception exception) {
                            exception.printStackTrace();

                        }


                        // Checkout is opened as feature "Checkout" in container "1", with the
                        // float total and order id "0" as extras.
                        JSONObject featureDetailsJson = new JSONObject();
                        featureDetailsJson.put("feature_name", "Checkout");
                        featureDetailsJson.put("container_id", "1");
                        Intent intent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                        intent.putExtra("feature_details", featureDetailsJson.toString());
                        intent.putExtra("payment_amount", totalAmount);
                        intent.putExtra("orderId", "0");
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } catch (Exception e) {

                        new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
                    }


                } else {
                    // A missing login key counts as not logged in.
                    boolean isLoged = bundle.containsKey(getString(R.string.is_user_loged_in)) && bundle.getBoolean(getString(R.string.is_user_loged_in));
                    if (isLoged) {
                        if (!TextUtils.isEmpty(cartValidFlag)) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressOverlay.setVisibility(View.VISIBLE);
                            progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                            requestValidation();
                        } else {
                            String analyticsItems = "";
                            for (int i = 0; i < cartItems.size(); i++) {
                                CartItem item = cartItems.get(i);
                                String productId = item.getProduct().getId();
                                float price = ((Variant) item.getProduct().getVariants().get(item.getVariantIndex())).getPrice();
                                if (price <= 0) {
                                    price = ((Variant) item.getProduct().getVariants().get(item.getVariantIndex())).getComparePrice();
                                }

                                String priceInString = analyticsTracker.formatAmount("" + price);
                                int quantity = item.getQuantity();
                                if (i == 0) {
                                    analyticsItems += "pId_" + productId + "_p_" + priceInString + "_q_" + quantity;
                                } else {
                                    analyticsItems += "_pId_" + productId + "_p_" + priceInString + "_q_" + quantity;

                                }
                            }
                            if (!TextUtils.isEmpty(analyticsItems)) {
                                analyticsItems += "_oId_0";

                            }
                            try {
                                String actionName = getString(R.string.action_place_order);
                                String screenName = getString(R.string.platform_place_order);
                                String eventLabel = AppGlobals.appConfig.getUserId() + "_" + analyticsTracker.getSessionId();

                                analyticsTracker.trackEvent(screenName, actionName, eventLabel, (long) totalAmount, "order_placed_payment_pending_click");
                            } catch (Exception exception) {
                                exception.printStackTrace();

                            }
                            Intent intent = new Intent(activity, MyAddressesActivity.class);
                            startActivityForResult(intent, 300);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    } else {
                        // Login is opened in place-order and guest mode; its result arrives in
                        // onActivityResult under 201.
                        Intent loginIntent = new Intent(activity, LoginActivity.class);
                        loginIntent.putExtra("isFromPlaceOrder", true);
                        loginIntent.putExtra("is_guest_login", true);

                        startActivityForResult(loginIntent, 201);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                }
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    applies the entered coupon when the user is logged in, otherwise opens login
     */
    private void handleCouponLoginResult(Message msg) {
        try {
            Bundle bundle = msg.getData();
            boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
            if (bundle.containsKey("TAG") && bundle.getString("TAG").equalsIgnoreCase(getString(R.string.is_user_loged_in))) {
                boolean isLoged = bundle.getBoolean(getString(R.string.is_user_loged_in));
                if (isLoged) {
                    if (connectionDetector.isConnected()) {
                        // hide the virtual keyboard
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(couponInput.getWindowToken(), 0);

                        progressBar.setVisibility(View.VISIBLE);
                        progressOverlay.setVisibility(View.VISIBLE);
                        progressOverlay.setBackgroundColor(Color.TRANSPARENT);
                        applyCoupon(couponInput.getText().toString().trim());
                    } else {
                        showMessage(getString(R.string.check_internet));
                    }
                } else {
                    Intent loginIntent = new Intent(activity, LoginActivity.class);
                    activity.startActivityForResult(loginIntent, 303);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /**
     * Blank or whitespace-only coupon text sends nothing; otherwise the login check (code 8) runs
     * first, as for the keyboard's Done action.
     */
    OnClickListener applyCouponClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(couponInput.getText().toString().trim())) {
                //check login before applying coupon code
                Bundle data = new Bundle();
                data.putString("TAG", getString(R.string.is_user_loged_in));
                sendRequest(8, data);
            }
        }
    };

    /**
     * A host that is not MainActivityContainer switches to the profile tab with a favourites
     * marker; inside MainActivityContainer a new container opens the favorites feature as
     * container "5".
     */
    OnClickListener favoriteClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if(!getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivityContainer")){
                    tabNavigator.changeTab(getResources().getString(R.string.config_shop_profile),"change_tab_to_favourite");
                } else {
                    JSONObject featureDetailsJson = new JSONObject();
                    featureDetailsJson.put("feature_name", getString(R.string.label_favorite));
                    featureDetailsJson.put("container_id", "5");
                    Intent intent = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", featureDetailsJson.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
            } catch (Exception e) {
                ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), ShoppingCartFragment.class.getSimpleName());
                exceptionResposne.execute();
            }
        }
    };

    /*
    sends request to apply the coupon code
     */
    private void applyCoupon(String couponCode) {
        this.couponCode = couponCode;
        saveRecyclerState();
        Bundle data = new Bundle();
        data.putString("TAG", getString(R.string.tag_apply));
        data.putString(getString(R.string.coupon), couponCode);
        sendRequest(35, data);
    }

    /*
    handles coupon apply and coupon details responses
     */
    private void handleCouponResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle bundle = msg.getData();
                boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
                boolean removeCoupon = bundle.getBoolean("remove_coupon_code");
                if (bundle.containsKey("TAG")) {
                    String tag = bundle.getString("TAG");
                    if (tag.equalsIgnoreCase(getString(R.string.coupon))) {
                        progressBar.setVisibility(View.GONE);
                        progressOverlay.setVisibility(View.GONE);
                        if (!isSuccess) {
                            showMessage(bundle.getString(getString(R.string.message)));
                        }
                    } else if (tag.equalsIgnoreCase(getString(R.string.tag_details))) {
                        couponResponded = isSuccess;
                        couponStatus = bundle.getString(getString(R.string.status));

                        String tempCouponCode = bundle.getString("couponCode");
                        if (!TextUtils.isEmpty(tempCouponCode)) {
                            couponCode = tempCouponCode;
                        }

                        couponSuccessStatus = (bundle.getString("success_status"));
                        couponFailureStatus = (bundle.getString("failure_status"));
                        couponMessage = (bundle.getString(getString(R.string.message)));

                        if (hasCoupon) {
                            updateCouponViews(couponStatus, couponResponded, couponCode,
                                    couponSuccessStatus, couponFailureStatus, couponMessage, removeCoupon);
                        }
                    }
                }
            } else {
                progressBar.setVisibility(View.GONE);
                progressOverlay.setVisibility(View.GONE);

            }
            saveCouponState();
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }

    }

    /*
   to set coupon
    */
    private void updateCouponViews(String status, boolean isSuccess, String couponCode,
                                   String successStatus, String failureStatus, String couponMessage, boolean removeCoupon) {
        try {
            if (isSuccess) {
                enterCouponLayout.setVisibility(View.GONE);
                appliedCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponCheckbox.setChecked(true);
                if (!TextUtils.isEmpty(couponCode)) {
                    appliedCouponText.setText(couponCode);
                    couponInput.setText(couponCode);
                }
                switch (status == null ? "" : status) {
                    case "success": {
                        couponSuccessText.setVisibility(View.VISIBLE);
                        couponFailureText.setVisibility(View.GONE);
                        couponSuccessText.setTextColor(getResources().getColor(R.color.green));
                        couponSuccessText.setText(successStatus);
                        break;
                    }
                    case "partial_success": {
                        couponSuccessText.setVisibility(View.VISIBLE);
                        couponFailureText.setVisibility(View.VISIBLE);
                        couponSuccessText.setTextColor(getResources().getColor(R.color.green));
                        couponSuccessText.setText(successStatus);
                        couponFailureText.setTextColor(getResources().getColor(R.color.orange_color));
                        couponFailureText.setText(failureStatus);
                        break;
                    }
                    default: {
                        couponSuccessText.setVisibility(View.GONE);
                        couponFailureText.setVisibility(View.GONE);
                        break;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(couponCode)) {
                    appliedCouponText.setText(couponCode);
                    couponInput.setText(couponCode);
                }
                appliedCouponLayout.setVisibility(View.GONE);
                enterCouponLayout.setVisibility(View.VISIBLE);
                switch (status == null ? "" : status) {
                    case "status_coupon_fail": {
                        couponStatusText.setVisibility(View.VISIBLE);
                        couponStatusShown = false;
                        if (!TextUtils.isEmpty(couponMessage)) {
                            couponStatusText.setText(couponMessage);
                        } else {
                            if (!couponStatusShown) {
                                couponStatusText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (removeCoupon) {
                            couponInput.setText("");
                            appliedCouponText.setText("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    shows when cartItems page is loaded
     */
    private void handleCartLoaded(Message msg) {
        if (isAdded()) {
            try {
                Bundle bundle = msg.getData();
                boolean isSuccess = bundle.getBoolean("REQUEST_STATUS");
                cartRecyclerView.setVisibility(View.VISIBLE);
                if (isSuccess) {
                    if (bundle.containsKey(getString(R.string.coupon))) {
                        hasCoupon = bundle.getBoolean(getString(R.string.coupon));
                        setCouponVisible(hasCoupon);
                    }
                    if (bundle.containsKey(getString(R.string.cart_order_details))) {
                        boolean hasCartDetail = bundle.getBoolean(getString(R.string.cart_order_details));
                        //to reload cart items
                        restoreCartItems();
                        Bundle requestBundle = new Bundle();
                        requestBundle.putString("TAG", getResources().getString(R.string.list));
                        sendRequest(27, requestBundle);
                    }
                }
            } catch (Exception exception) {
                ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
                exceptionResposne.execute();
            }
        }

    }


    /*
    shows or hides the coupon section
     */
    private void setCouponVisible(boolean visible) {

        try {
            if (visible) {
                couponLayout.setVisibility(View.VISIBLE);
            } else {
                couponLayout.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    stores the coupon state in the saved bundle
     */
    private void saveCouponState() {
        try {
            if (savedState == null) {
                savedState = new Bundle();
            }
            savedState.putString("coupon_status", couponStatus);
            savedState.putBoolean("coupon_didReceiveResponse", couponResponded);
            savedState.putString("coupon_couponCode", couponCode);
            savedState.putString("coupon_success_status", couponSuccessStatus);
            savedState.putString("coupon_failure_status", couponFailureStatus);
            savedState.putString("coupon_message", couponMessage);
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }
    }

    /*
    restores the saved scroll state of the recycler view
     */
    private void restoreRecyclerState() {
        if (recyclerStateBundle != null) {
            Parcelable recyclerViewState = recyclerStateBundle.getParcelable(recyclerStateKey);
            cartRecyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }
    }


    /**
     * Replaces the shared static bundle on every call, so only the latest scroll position is kept.
     */
    private void saveRecyclerState() {
        recyclerStateBundle = new Bundle();
        Parcelable recyclerViewState = cartRecyclerView.getLayoutManager().onSaveInstanceState();
        recyclerStateBundle.putParcelable(recyclerStateKey, recyclerViewState);
    }

    /**
     * Sync and coupon state go into the fragment's own savedState bundle; the bundle passed in
     * receives only what the superclass adds.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            saveSyncState();
            saveCouponState();
        } catch (Exception exception) {
            ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
            exceptionResposne.execute();
        }

    }

    /**
     * Saves the comparison flag and synced list under the keys restoreState reads.
     */
    private void saveSyncState() {
        if (savedState == null) {
            savedState = new Bundle();
        }
        savedState.putBoolean("isFromPlaceOrder", fromPlaceOrder);
        savedState.putSerializable("Synclist", syncedCartItems);
    }

    /**
     * Replaces savedState with the system bundle, which is null on first creation, so restoreState
     * does nothing then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.savedState = savedInstanceState;
        restoreState(savedState);
    }

    /*
    restores sync and coupon state from the bundle
     */
    @SuppressWarnings("unchecked")
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                if (savedInstanceState.containsKey("isFromPlaceOrder")) {
                    fromPlaceOrder = savedInstanceState.getBoolean("isFromPlaceOrder");
                }
                if (savedInstanceState.containsKey("Synclist")) {
                    syncedCartItems = (ArrayList<CartItem>) savedInstanceState.getSerializable("Synclist");

                }
                if (syncedCartItems == null) {
                    syncedCartItems = new ArrayList<CartItem>();
                }
                couponStatus = savedInstanceState.getString("coupon_status");
                couponResponded = savedInstanceState.getBoolean("coupon_didReceiveResponse");
                couponCode = savedInstanceState.getString("coupon_couponCode");
                couponSuccessStatus = savedInstanceState.getString("coupon_success_status");
                couponFailureStatus = savedInstanceState.getString("coupon_failure_status");
                couponMessage = savedInstanceState.getString("coupon_message");
                if (hasCoupon) {
                    updateCouponViews(couponStatus, couponResponded, couponCode,
                            couponSuccessStatus, couponFailureStatus, couponMessage, false);
                }
            } catch (Exception exception) {
                ExceptionReporter exceptionResposne = new ExceptionReporter(getActivity(), exception, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), this.getClass().getSimpleName());
                exceptionResposne.execute();
            }
        }
    }

    /*
    request cart to check whether cart has any items or not
     */
    public void requestCart() {
        if(MainMenuTypeThree.tabChanged){
            MainMenuTypeThree.tabChanged = false;
        }

        if (!cartRequestPending) {

            Logger.debug("cartfrgamentdebug", "Cart Request Sent");
            cartRequestPending = true;
            cartRecyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressOverlay.setVisibility(View.VISIBLE);
            progressOverlay.setBackgroundColor(Color.WHITE);
            Bundle requestCart = new Bundle();
            requestCart.putBoolean("send_order_details", true);
            requestCart.putString("TAG", getString(R.string.list));
            sendRequest(9, requestCart);
        } else {

            Logger.debug("cartfrgamentdebug", "Cart Request Ignored");
        }
    }
}
