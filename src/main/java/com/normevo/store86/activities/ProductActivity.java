/*
 * Shows a paged product listing for one category, or a search result carried in the launching
 * intent, as a two-column grid or a one-column list, with sort, filter, cart badge, wishlist and
 * share actions. Every data request goes out through sendRequest with one Messenger, and each
 * reply comes back to MessageHandler, which picks a handler by msg.what. The handlers update
 * shared fields such as products, sortIndex, sortOrder, filterOptions, lastTag, isLoading and
 * isProductsEnd. On a normal launch, onServiceConnected asks for sort options (code 12) and filter
 * availability (code 34). The code-12 reply calls loadProducts for the first page (code 5), and
 * scrolling near the end asks for later pages using lastTag. A sort or filter change clears
 * products and requests a fresh first page with TAG "0", while ProductAdapter binds straight from
 * the activity's products list and adds one footer row.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.helpers.PriceFormatter;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.model.FilterOption;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.SortOption;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.utils.Logger;

/**
 * connectionDetector, analytics, toolbar, showMessage, sendRequest and onServiceConnected are not
 * declared here, so they come from ActivityRequestSender; every network step below checks
 * connectionDetector first.
 */
public class ProductActivity extends ActivityRequestSender {

    /**
     * Sent with startActivityForResult when FilterActivity2 is opened. onActivityResult ignores
     * results carrying any other request code.
     */
    private static final int FILTER_REQUEST_CODE = 100;

    /**
     * Turns the float prices of each row into display text. It is fetched once in onCreate, and
     * bind calls it for both the price and the compare price.
     */
    public PriceFormatter currencyFormatter;
    private RecyclerView recyclerView;

    /**
     * Two spans. Its SpanSizeLookup gives the footer row both columns and each product one column.
     */
    private GridLayoutManager gridLayoutManager;

    /**
     * A GridLayoutManager with one span, so the list mode needs no separate span lookup. The
     * scroll listener picks this manager or the grid one by isGridView.
     */
    private GridLayoutManager listLayoutManager;

    private ProgressBar imageProgressBar;
    /**
     * Passed as the reply target with every request. Its MessageHandler is created in onCreate on
     * the main thread, so replies are handled on the UI thread and may touch views.
     */
    private Messenger messenger;
    private LinearLayout sortLayout = null;
    private LinearLayout filterLayout = null;
    TextView sortTextView = null;
    TextView filterTextView = null;
    /**
     * The same listener instance serves both the sort layout and its text, so a tap anywhere on
     * the control opens the dialog.
     */
    SortClickListener sortClickListener = null;
    /**
     * Kept in a field so the dialog's own choice callback can dismiss it after a selection.
     */
    AlertDialog sortDialog = null;
    FilterClickListener filterClickListener = null;
    private ProgressBar footerProgressBar;

    /**
     * Index into sortOptions of the chosen sort. It starts at 0, and the code treats -1 as "no
     * sort chosen", which grays the sort control and leaves ORDER null.
     */
    private int sortIndex = 0;
    /**
     * Inflated once in onCreate and handed to each new ProductAdapter. Its spinner and text report
     * paging progress, the end of the list, or a load error.
     */
    private View footerView;

    private DataManager dataStore;

    /**
     * The list the adapter binds from, by reference. handleSearchIntent and handleProductsPage
     * replace it, handleProductList appends to it, and sort or filter changes clear it. Because
     * the adapter reads this field, a replacement only needs a notify.
     */
    private ArrayList<Product> products = null;
    /**
     * Filled by the code-12 reply. Dialog indexes and sortIndex both refer to positions in this
     * list.
     */
    private ArrayList<SortOption> sortOptions = null;
    private TextView footerTextView;

    /**
     * The badge inside the cart action view. It stays null until onPrepareOptionsMenu runs, so
     * updateCartCount checks for null.
     */
    private TextView cartCountView;
    // Flag to manage list and grid layout
    private boolean isGridView = true;

    /**
     * Null until showProducts first runs with a non-empty list. A grid/list switch replaces it
     * with a new instance.
     */
    private ProductAdapter adapter = null;

    /**
     * Paging token from the last successful code-5 reply, sent back as TAG in the next page
     * request. It starts empty, so the first loadProducts call sends an empty TAG.
     */
    private String lastTag = "";
    /**
     * True while a code-5 request is out. The scroll listener and handleSortOptions check it so a
     * second page request is not sent on top of a pending one.
     */
    private boolean isLoading = false;
    /**
     * Set from the "products_end" value of replies. Once true, the scroll listener stops asking
     * for pages until a sort change resets it.
     */
    private boolean isProductsEnd = false;

    /**
     * Category ID from the launching intent's "ID" extra, sent back as the "ID" string in every
     * page request.
     */
    private String categoryId = "";
    /**
     * Key of the chosen sort option, or the category's own sort order once the code-12 reply has
     * arrived. It is sent as SORT_ORDER with each page request.
     */
    private String sortOrder = "";
    private String title;
    /**
     * When true, the toolbar subtitle shows the product count, for example "24 items".
     */
    private boolean showItemCount = false;

    /**
     * Adapter position of the last tapped wish button. The code-10 reply rebinds that row, so a
     * second tap before the reply overwrites which row gets refreshed.
     */
    private int pendingWishlistIndex = -1;

    private CategoryModel category;

    /**
     * Filter choices. Code-33 replies fill this list until the user applies filters; after that,
     * the filter screen's result replaces it and later code-33 replies are ignored.
     */
    private ArrayList<FilterOption> filterOptions;
    /**
     * Once true, loadProducts sends filterOptions with each page, the empty state uses the filter
     * wording, and the sort/filter bar is kept visible after each code-5 reply.
     */
    private boolean isFiltered = false;

    /**
     * Full-screen overlay shared by the error state (image, title, description and retry button)
     * and the empty state (description only).
     */
    private RelativeLayout errorView;
    private ImageView errorImageView;
    private TextView errorTitleView;
    private TextView errorDescriptionView;
    private Button retryButton;
    private LinearLayout bottomLayout;

    /**
     * The sort/filter bar. The error state hides it, and the sort, filter-status and filtered
     * code-5 replies show it again.
     */
    private LinearLayout buttonsLayout;
    /**
     * Makes sure the offline toast appears at most once while the user stays near the end of the
     * list. Scrolling back away from the end clears it.
     */
    boolean networkErrorShown = false;


    /**
     * False while a page request is pending and true once any code-5 reply has arrived, even an
     * empty one. The filter button checks it so filtering is still possible on an empty result.
     */
    private boolean hasProductList = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById below, and products must be
        // non-null before the scroll listener or adapter can read its size.
        this.setContentView(R.layout.activity_product);
        this.products = new ArrayList<Product>();
        title = this.getTitle().toString();

        dataStore = DataManager.getInstance(this);

        LayoutInflater footerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attachToRoot false. The same view object is reused by every
        // FooterViewHolder.
        footerView = footerInflater.inflate(R.layout.home_page_footer, recyclerView, false);

        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerTextView = (TextView) footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);

        this.recyclerView = (RecyclerView) findViewById(R.id.product_recyclerview);
        this.gridLayoutManager = new GridLayoutManager(this, 2);
        // The footer takes both columns so its spinner or end text spans the row. For example,
        // with 6 products, position 6 is the footer and gets span 2, while positions 0 to 5 get
        // span 1. The lookup reads adapter, which is set before any layout happens.
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.isFooterPosition(position)) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        this.listLayoutManager = new GridLayoutManager(this, 1);

        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        // The list's own size does not depend on its content, so RecyclerView can skip
        // re-measuring itself when items are added.
        this.recyclerView.setHasFixedSize(true);

        // Prefetches the next page before the bottom is reached. For example, with 20 products, a
        // load starts once the last visible position is 17 or more; the footer's own position
        // counts too.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastVisibleItemPosition = (isGridView) ? gridLayoutManager.findLastVisibleItemPosition() : listLayoutManager.findLastVisibleItemPosition();

                if ((lastVisibleItemPosition + 3) >= products.size()) {

                    try {
                        // Both flags must be clear. isLoading stops duplicate requests while one
                        // is out, and isProductsEnd stops requests after the last page.
                        if (!isLoading && !isProductsEnd) {

                            if (footerTextView.getVisibility() == View.VISIBLE) {
                                footerTextView.setVisibility(View.GONE);
                            }

                            // Online, the footer spinner shows and loadProducts sets isLoading,
                            // which blocks further calls from later scroll events.
                            if (connectionDetector.isConnected()) {
                                footerProgressBar.setVisibility(View.VISIBLE);
                                if (footerTextView.getVisibility() == View.VISIBLE) {
                                    footerTextView.setVisibility(View.GONE);
                                }
                                loadProducts();

                            } else {
                                footerProgressBar.setVisibility(View.GONE);
                                footerTextView.setText(R.string.popular_product_end_error);
                                footerTextView.setVisibility(View.VISIBLE);

                                if (networkErrorShown == false) {
                                    showMessage(getString(R.string.check_internet));
                                    networkErrorShown = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        new ExceptionReporter(ProductActivity.this, e,
                                ProductActivity.this.getResources().getString(R.string.app_id),
                                ProductActivity.this.getResources().getString(R.string.api_key),
                                ProductActivity.class.getSimpleName()).execute();
                    }

                } else {
                    networkErrorShown = false;
                    footerProgressBar.setVisibility(View.GONE);
                }
            }
        });

        this.imageProgressBar = (ProgressBar) findViewById(R.id.product_image_progressBar);
        this.messenger = new Messenger(new MessageHandler());
        sortOptions = new ArrayList<SortOption>();

        sortLayout = (LinearLayout) this.findViewById(R.id.linear_layout_sort);
        filterLayout = (LinearLayout) findViewById(R.id.linear_layout_filter);
        sortTextView = (TextView) findViewById(R.id.textView_sort);
        filterTextView = (TextView) findViewById(R.id.textView_filter);
        // These two icon views are declared further down the class. They are tinted together with
        // the sort and filter labels.
        filterIconView = (ImageView) findViewById(R.id.imageview_filter_img);
        sortIconView = (ImageView) findViewById(R.id.imageview_sort_img);

        sortClickListener = new SortClickListener();
        sortLayout.setOnClickListener(sortClickListener);
        sortTextView.setOnClickListener(sortClickListener);

        filterClickListener = new FilterClickListener();
        filterLayout.setOnClickListener(filterClickListener);
        filterTextView.setOnClickListener(filterClickListener);

        currencyFormatter = PriceFormatter.getInstance(this);

        errorView = (RelativeLayout) findViewById(R.id.error_screen_view);
        errorImageView = (ImageView) findViewById(R.id.error_screen_image);
        errorTitleView = (TextView) findViewById(R.id.error_screen_title);
        errorDescriptionView = (TextView) findViewById(R.id.error_screen_description);
        retryButton = (Button) findViewById(R.id.error_screen_retry_btn);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        buttonsLayout = (LinearLayout) findViewById(R.id.linear_layout_buttons);
        // Retry hides the error screen and asks for sort options again. Loading restarts from the
        // code-12 reply, which calls loadProducts when no load is pending and the device is
        // online.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorView.setVisibility(View.GONE);
                if (connectionDetector.isConnected()) {
                    imageProgressBar.setVisibility(View.VISIBLE);
                    requestData(12, new Bundle());
                } else {
                    imageProgressBar.setVisibility(View.GONE);
                    showErrorState(getString(R.string.check_internet));
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The toggle's title, not isGridView, decides what a tap does. In grid mode the item shows
        // the list icon with title "list_view", and in list mode it shows the grid icon with title
        // "grid_view".
        final MenuItem item = menu.findItem(R.id.action_product_grid_list_view);
        final MenuItem cartItem = menu.findItem(R.id.action_cart);

        if (isGridView) {
            item.setIcon(android.support.v4.content.ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.list_view));
            item.setTitle("list_view");

            // Each time the menu is prepared, including after every toggle, an analytics event
            // records the current view type.
            try {
                analytics.trackEvent(ProductActivity.this.getString(R.string.category_productlist),
                        ProductActivity.this.getString(R.string.action_viewtype), "gridview", 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            item.setIcon(android.support.v4.content.ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.grid_view));
            item.setTitle("grid_view");

            try {
                analytics.trackEvent(ProductActivity.this.getString(R.string.category_productlist),
                        ProductActivity.this.getString(R.string.action_viewtype), "listview", 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        cartItem.setVisible(true);
        // The badge view is looked up again from the action view on each prepare, then filled
        // right away so it matches the stored cart.
        View actionView = cartItem.getActionView();
        cartCountView = (TextView) actionView.findViewById(R.id.cart_custom_menu_textView);
        updateCartCount();

        actionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try{
                // The cart screen is opened through MainActivityContainer with a JSON string in
                // "feature_details" naming the cart feature and container_id "2". A JSONException
                // from put is caught and reported.
                JSONObject container_data = new JSONObject();
                container_data.put("feature_name", getString(R.string.title_shopping_cart));
                container_data.put("container_id", "2");
                Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
                intent.putExtra("feature_details", container_data.toString());
                startActivity(intent);
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
                }catch (Exception e){
                    new ExceptionReporter(ProductActivity.this, e,
                            ProductActivity.this.getResources().getString(R.string.app_id),
                            ProductActivity.this.getResources().getString(R.string.api_key),
                            ProductActivity.class.getSimpleName()).execute();
                }
            }
        });
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clickedItem) {

                // A title of "grid_view" means the list is showing, so a tap switches to grid.
                // showProducts(true) builds a new adapter so that onCreateViewHolder inflates rows
                // of the new layout.
                if (clickedItem.getTitle().toString().equalsIgnoreCase("grid_view")) {

                    recyclerView.setLayoutManager(gridLayoutManager);
                    isGridView = true;

                    showProducts(true);

                } else {
                    recyclerView.setLayoutManager(listLayoutManager);
                    isGridView = false;

                    showProducts(true);

                }
                // Re-runs onPrepareOptionsMenu so the icon and title flip to the other mode.
                // Returning false lets the menu go on with its normal item dispatch.
                invalidateOptionsMenu();
                return false;
            }
        });
        return true;
    }

    /**
     * With an empty or missing cart, the count is hidden.
     */
    private void updateCartCount() {

        ArrayList<CartItem> cartItems = dataStore.getCartItems();
        // The badge appears only when the view exists and the cart has at least one item. The
        // count goes through a format string resource, so 3 items fills the resource's placeholder
        // with 3.
        if (cartCountView != null && cartItems != null && cartItems.size() > 0) {
            cartCountView.setText(String.format(getString(R.string.product_activity_cart_count),
                    cartItems.size()));
            cartCountView.setVisibility(View.VISIBLE);
        } else if (cartCountView != null) {
            cartCountView.setVisibility(View.GONE);
        }
    }

    /**
     * The filter screen's result replaces the current listing with the first page for the new
     * filters, keeping the current sort order. Offline, the result is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == FILTER_REQUEST_CODE) && (data != null)) {
            if (data.hasExtra(this.getString(R.string.list)) && connectionDetector.isConnected()) {
                // The list is cleared and hidden before the request goes out, because
                // handleProductList appends whatever arrives and shows the list again.
                this.products.clear();
                recyclerView.setVisibility(View.GONE);
                // The filter screen's returned list replaces filterOptions entirely. The request
                // below uses TAG "0" rather than lastTag so that it fetches the first page for the
                // new filters.
                filterOptions = (ArrayList<FilterOption>) data.getSerializableExtra(this.getString(R.string.list));

                Bundle b = new Bundle();
                if (category != null) {
                    b.putSerializable(ProductActivity.this.getString(R.string.categorymodel), category);
                }
                b.putString("TAG", String.valueOf(0));
                b.putString("ID", String.valueOf(categoryId));
                b.putSerializable(ProductActivity.this.getString(R.string.filter), filterOptions);
                b.putSerializable("SORT_ORDER", sortOrder);
                requestData(5, b);

                imageProgressBar.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                // Cleared so the filter button waits for this request's reply, unless products are
                // already present.
                hasProductList = false;
                updateSortFilterColors();
                // isFiltered makes later pages carry the filters and stops code-33 replies from
                // replacing them. isLoading blocks the scroll listener until handleProductList
                // clears it.
                isFiltered = true;
                isLoading = true;
                footerTextView.setVisibility(View.GONE);
                filterTextView.setTextColor(ProductActivity.this.getResources().getColor(R.color.blackish_green));
                filterIconView.setColorFilter(ProductActivity.this.getResources().getColor(R.color.blackish_green));
            }
        }
    }


    /**
     * The sort control is green when a sort is chosen (sortIndex not -1) and gray otherwise.
     * Failures in reading colors are caught and reported.
     */
    private void updateSortFilterColors() {
        try {
            if ((sortIndex != -1)) {
                sortTextView.setTextColor(getResources().getColor(R.color.blackish_green));
                sortIconView.setColorFilter(getResources().getColor(R.color.blackish_green));
            } else {
                sortTextView.setTextColor(getResources().getColor(R.color.gray_icon));
                sortIconView.setColorFilter(getResources().getColor(R.color.gray_icon));
            }
        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding re-reads each row's wishlist state from dataStore, so icons match changes made
        // on other screens.
        if (this.adapter != null) {

            this.adapter.notifyDataSetChanged();
        }
        // The cart may have changed on the screens opened from this list.
        updateCartCount();

        analytics.trackScreen(this.getString(R.string.product_listing_screen));

    }

    private void showSortDialog() {
        // Labels are taken in sortOptions order, so the index the dialog reports is also an index
        // into sortOptions.
        ArrayList<String> sortList = new ArrayList<>();
        for (int i = 0; i < sortOptions.size(); i++) {
            sortList.add(sortOptions.get(i).getLabel());
        }
        final CharSequence[] choices = sortList.toArray(new CharSequence[sortList.size()]);
        AlertDialog.Builder sortDialogBuilder = null;

        // From API 21 the dialog uses the Material light alert theme; older devices get the
        // default theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            sortDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);

        } else {
            sortDialogBuilder = new AlertDialog.Builder(this);
        }
        sortDialogBuilder.setTitle(this.getString(R.string.sort));
        // sortIndex preselects the current choice. A value of -1 leaves no item checked.
        sortDialogBuilder.setSingleChoiceItems(choices, sortIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (connectionDetector.isConnected()) {
                    String lastSelectedSortOrder = "";
                    if (sortIndex != -1) {
                        lastSelectedSortOrder = sortOptions.get(sortIndex).getKey().toString();
                        sortIndex = which;

                    } else {
                        sortIndex = which;
                    }
                    // The tapped option becomes the current sort, and its key is sent as
                    // SORT_ORDER with the request below.
                    sortOrder = sortOptions.get(sortIndex).getKey().toString();

                    imageProgressBar.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);

                    // A sort change restarts paging: the end flag is reset, the list is cleared,
                    // and the first page is requested with TAG "0". Filters go along only when the
                    // list is non-empty.
                    isProductsEnd = false;
                    ProductActivity.this.products.clear();
                    Bundle b = new Bundle();
                    if (category != null) {
                        b.putSerializable(ProductActivity.this.getString(R.string.categorymodel), category);
                    }
                    b.putString("TAG", String.valueOf(0));
                    b.putString("ID", String.valueOf(categoryId));
                    if (filterOptions != null && filterOptions.size() > 0) {
                        b.putSerializable(ProductActivity.this.getString(R.string.filter), filterOptions);
                    }
                    b.putSerializable("SORT_ORDER", sortOrder);
                    ProductActivity.this.requestData(5, b);

                    try {
                        // The event label is the configured analytics prefix, an underscore, and
                        // the chosen label. If appConfig is null, the exception is caught and only
                        // printed.
                        analytics.trackEvent(ProductActivity.this.getString(R.string.platform_engagement),
                                ProductActivity.this.getString(R.string.action_product_sort), AppGlobals.appConfig.getAnalyticsPrefix() + "_" +
                                        choices[which].toString(), 1L, "sorting_options_on_product_listings");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // Offline, nothing is requested and sortIndex keeps its old value. The dialog
                    // still closes below.
                    showMessage(ProductActivity.this.getString(R.string.internet_unavailble));

                }
                sortDialog.dismiss();
                updateSortFilterColors();
            }
        });
        sortDialog = sortDialogBuilder.create();

        // The window animation style has to be set on the created dialog before show.
        sortDialog.getWindow().getAttributes().windowAnimations = R.style.sortDialogAnimation;

        sortDialog.show();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // When the activity receives a new intent, only search intents are acted on. They replace
        // the shown results just as a search launch does.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            handleSearchIntent(intent);
        }

    }

    private void handleSearchIntent(Intent intent) {
        try {
            if (intent.hasExtra(this.getString(R.string.title))) {
                // The title extra is optional; without it the current title is kept.
                title = intent.getStringExtra(this.getString(R.string.title));
            }
            this.setTitle(title);
            // Search results come whole inside the intent and replace products. If the extra is
            // missing or empty, the activity finishes with the back animation.
            products = (ArrayList<Product>) intent.getExtras().
                    getSerializable(getResources().getString(R.string.product_list));
            if (products != null && products.size() > 0) {
                // The intent carries the whole result, so the list does not page.
                isProductsEnd = true;
                footerProgressBar.setVisibility(View.GONE);
                footerTextView.setText(R.string.product_list_end);
                footerTextView.setVisibility(View.VISIBLE);
                showProducts(false);
                if (products.size() > 0) {
                    if (showItemCount) {
                        toolbar.setSubtitle(products.size() + " items");
                    }
                    // The adapter is non-null here, because showProducts with a non-empty list
                    // either reuses or creates it.
                    this.adapter.notifyDataSetChanged();
                    imageProgressBar.setVisibility(View.GONE);

                } else {
                    imageProgressBar.setVisibility(View.VISIBLE);
                }
            } else {
                this.finish();
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            }

        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same exit animation used when this screen closes after an empty search.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }


    /**
     * Starting requests are sent from this callback rather than from onCreate. Search intents use
     * the results carried in the intent, with no sort or filter. Other intents read the category,
     * title and ID and send the first request and the code-34 request.
     */
    @Override
    protected void onServiceConnected(ComponentName className, IBinder service) {
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            handleSearchIntent(intent);
        } else {

            // A missing "ID" extra leaves categoryId null. It is then sent as the string "null" in
            // page requests.
            categoryId = intent.getStringExtra("ID");
            if (intent.hasExtra(ProductActivity.this.getString(R.string.categorymodel))) {
                category = (CategoryModel) intent.getSerializableExtra(ProductActivity.this.getString(R.string.categorymodel));
            }
            if (intent.hasExtra(this.getString(R.string.title))) {
                title = intent.getStringExtra(this.getString(R.string.title));
            }

            if (!TextUtils.isEmpty(title)) {
                // Titles are parsed as HTML so that entities or markup in category names render as
                // text.
                this.setTitle(Html.fromHtml(title));
            } else {
                this.setTitle("");
            }

            this.imageProgressBar.setVisibility(View.VISIBLE);
            // The page request is not sent here. It follows the code-12 reply in
            // handleSortOptions, so that sortIndex and sortOrder are known before the first page.
            requestData(12, new Bundle());

            Bundle requestData = new Bundle();
            requestData.putString("TAG", this.getString(R.string.product));
            // The code-34 reply decides whether the filter control is shown.
            requestData(34, requestData);
        }

    }

    /**
     * Builds and sends one code-5 page request from the current state. lastTag says where to
     * continue, and the sort, category and filter fields shape the result. Online, it sets
     * isLoading; offline, it clears isLoading and hides the footer.
     */
    private void loadProducts() {
        try {
            hasProductList = false;

            if (connectionDetector.isConnected()) {
                isLoading = true;
                Bundle b = new Bundle();
                b.putString("ID", String.valueOf(categoryId));
                b.putString("TAG", lastTag);
                String sort = null;
                // The bounds check matters because sortIndex starts at 0 even before any sort
                // options have arrived.
                if (sortIndex != -1 && sortIndex < sortOptions.size()) {
                    updateSortFilterColors();
                    if (!TextUtils.isEmpty(sortOptions.get(sortIndex).getOrderField()) &&
                            !TextUtils.isEmpty(sortOptions.get(sortIndex).getOrderDirection())) {
                        // ORDER joins the field and direction with a plus sign; for example, field
                        // "price" and direction "asc" give "price+asc". It stays null when either
                        // part is empty or no valid sort is chosen.
                        sort = sortOptions.get(sortIndex).getOrderField() + "+" + sortOptions.get(sortIndex).getOrderDirection();
                    }
                }
                b.putString("ORDER", sort);
                b.putString("SORT_ORDER", sortOrder);

                if (category != null) {
                    b.putSerializable(this.getString(R.string.categorymodel), category);
                }
                // The last loaded product goes under the product_list key. With no products yet,
                // the full-screen spinner shows instead of the footer one.
                if (products != null && products.size() > 0) {
                    b.putSerializable(this.getString(R.string.product_list), products.get(products.size() - 1));
                } else {
                    imageProgressBar.setVisibility(View.VISIBLE);
                }
                b.putSerializable("SORT_ORDER", sortOrder);

                // Both branches send code 5; the only difference is the filter extra, which is
                // attached once the user has applied filters.
                if (isFiltered) {
                    b.putSerializable(this.getString(R.string.filter), filterOptions);
                    requestData(5, b);
                } else {
                    requestData(5, b);
                }


            } else {
                showMessage(getString(R.string.check_internet));
                isLoading = false;
                footerProgressBar.setVisibility(View.GONE);
                footerTextView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Every request uses the same messenger, so all replies come to MessageHandler whichever call
     * sent them.
     */
    public void requestData(int requestCode, Bundle b) {
        sendRequest(requestCode, b, messenger);
    }


    /**
     * Sends each reply to one handler by msg.what: 10 wishlist, 12 sort options, 13 a full
     * replacement page, 5 an appended page, 33 filter options, 34 filter availability. Any other
     * code goes to the default Handler behavior.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    ProductActivity.this.handleWishlistResult(msg);
                    break;
                case 12:
                    ProductActivity.this.handleSortOptions(msg);
                    break;
                case 13:
                    ProductActivity.this.handleProductsPage(msg);
                    break;
                case 5:
                    ProductActivity.this.handleProductList(msg);
                    break;
                case 33:
                    handleFilterOptions(msg);
                    break;
                case 34:
                    handleFilterStatus(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * On success, only the row at pendingWishlistIndex is rebound, which re-reads its wishlist
     * state. On failure nothing in the UI changes.
     */
    private void handleWishlistResult(Message msg) {

        try {
            Bundle data = msg.getData();

            if (data.getBoolean("REQUEST_STATUS")) {

                this.adapter.notifyItemChanged(pendingWishlistIndex);
            }
        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    private void handleSortOptions(Message msg) {

        try {
            Bundle b = msg.getData();
            if (b.getBoolean("REQUEST_STATUS")) {
                // The sort bar shows only for a non-empty list while online. In that case the
                // sort/filter bar and its container are shown too.
                this.sortOptions = (ArrayList<SortOption>) b.getSerializable(ProductActivity.this.getResources().getString(R.string.avail_soting_type_list));
                if (this.sortOptions.size() > 0 && connectionDetector.isConnected()) {
                    sortLayout.setVisibility(View.VISIBLE);

                    buttonsLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    sortLayout.setVisibility(View.GONE);
                }

                // A category's own sort order overrides any earlier sortOrder. That value is then
                // matched back to an index in sortOptions.
                if (category != null) {
                    sortOrder = category.getSortOrder();
                }
                if (!TextUtils.isEmpty(sortOrder)) {
                    for (int index = 0; index < sortOptions.size(); index++) {
                        SortOption sort = sortOptions.get(index);

                        // The first option, in list order, whose key is contained in sortOrder
                        // wins. So when keys overlap as substrings, the order of the list decides.
                        // With no match, sortIndex keeps its value.
                        if (sortOrder.contains(sort.getKey())) {
                            sortIndex = index;
                            break;
                        }
                    }
                }

                // This is where the first page is requested after launch or retry. Otherwise the
                // no-connection error screen is shown.
                if (isLoading == false && connectionDetector.isConnected()) {
                    loadProducts();
                    isLoading = true;
                } else {
                    imageProgressBar.setVisibility(View.GONE);
                    showErrorState(getString(R.string.check_internet));
                }


            } else {
                // On a failed reply, the server's message is shown on the error screen. An empty
                // or missing message keeps whatever description was there before.
                sortLayout.setVisibility(View.GONE);
                imageProgressBar.setVisibility(View.GONE);
                showErrorState(b.getString(getString(R.string.message)));
            }

        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    private void handleFilterOptions(Message msg) {
        try {
            Bundle b = msg.getData();
            // Only replies tagged with the list string are used. A reply with no TAG throws, and
            // the exception is caught and reported.
            if (b.getString("TAG").equalsIgnoreCase(this.getString(R.string.list))) {
                // Once the user has filtered, their own filterOptions are kept. An empty list
                // hides the filter control, while a null list leaves it as it is.
                if (!isFiltered) {
                    filterOptions = (ArrayList<FilterOption>) b.getSerializable(this.getString(R.string.list));
                    if (filterOptions != null && filterOptions.size() == 0) {
                        filterLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    private void handleFilterStatus(Message msg) {

        try {
            Bundle b = msg.getData();
            if (b.getBoolean("REQUEST_STATUS")) {
                // The reply's filter flag decides whether the filter control shows. The
                // surrounding bars are shown only while online.
                if (b.getBoolean(ProductActivity.this.getString(R.string.filter))) {
                    filterLayout.setVisibility(View.VISIBLE);

                    if (connectionDetector.isConnected()) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    filterLayout.setVisibility(View.GONE);
                }

            }
        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Replaces products wholesale instead of appending. The end flag changes only when the reply
     * carries "products_end", and the list scrolls back to the top.
     */
    private void handleProductsPage(Message msg) {
        try {
            Bundle b = msg.getData();
            boolean request_status = b.getBoolean("REQUEST_STATUS");

            imageProgressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            if (request_status) {

                if (b.containsKey("products_end")) {
                    isProductsEnd = b.getBoolean("products_end");
                }

                products = (ArrayList<Product>) b.getSerializable(ProductActivity.this.getResources().getString(R.string.product_list));

                if (this.adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    showProducts(false);
                }

                recyclerView.scrollToPosition(0);
            }
        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
    }

    private void handleProductList(Message msg) {
        // These run before parsing, so the spinner is hidden and the list shown even if the reply
        // throws.
        hasProductList = true;
        imageProgressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        try {
            Bundle b = msg.getData();
            ArrayList<Product> tempProducts;

            boolean request_status = b.getBoolean("REQUEST_STATUS");
            // Cleared on every reply, success or failure, so the scroll listener can ask again.
            isLoading = false;
            footerProgressBar.setVisibility(View.GONE);

            if (request_status) {
                tempProducts = (ArrayList<Product>) b.getSerializable(ProductActivity.this.getResources().getString(R.string.product_list));
                isProductsEnd = b.getBoolean("products_end");
                // The reply's TAG becomes the token for the next page.
                lastTag = b.getString("TAG");

                if (tempProducts != null && tempProducts.size() > 0) {
                    errorView.setVisibility(View.GONE);

                    // New items are appended. For example, 20 shown plus a page of 10 gives 30
                    // rows and a footer at position 30.
                    products.addAll(tempProducts);
                    showProducts(false);
                } else {
                    if (products == null || products.size() < 1) {

                        // An empty first page that ends the data shows the empty state and hides
                        // retry and the sort/filter bar. If it does not end the data, the next
                        // page is requested straight away.
                        if (isProductsEnd) {

                            showEmptyState(isFiltered ? "Currently there are no products available for the applied filter." : "Currently there are no products available in this category.");
                            retryButton.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.GONE);
                            bottomLayout.setVisibility(View.GONE);
                        } else {
                            loadProducts();
                            footerProgressBar.setVisibility(View.VISIBLE);

                        }
                    } else {
                        // Existing items plus an empty final page show the end text in the footer.
                        // An empty page that is not final triggers the next request.
                        if (isProductsEnd) {
                            footerTextView.setVisibility(View.VISIBLE);
                            footerTextView.setText(ProductActivity.this.getString(R.string.product_list_end));
                        } else {

                            loadProducts();
                            footerProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }

            } else {
                // Failures are only shown when the reply has a message. With items already shown,
                // the footer shows the error text; with none, the full error screen shows.
                if (b.containsKey(ProductActivity.this.getString(R.string.message))) {
                    String error = b.getString(ProductActivity.this.getString(R.string.message));

                    if (products != null && products.size() >= 1) {

                        footerProgressBar.setVisibility(View.GONE);
                        footerTextView.setVisibility(View.VISIBLE);
                        footerTextView.setText(R.string.popular_product_end_error);

                    } else {
                        showErrorState(error);
                    }
                }
            }

            // The reply's filter flag, when present, tints the filter control green (active) or
            // gray.
            if (b.containsKey(ProductActivity.this.getString(R.string.filter))) {
                if (b.getBoolean(ProductActivity.this.getString(R.string.filter))) {
                    filterTextView.setTextColor(ProductActivity.this.getResources().getColor(R.color.blackish_green));
                    filterIconView.setColorFilter(ProductActivity.this.getResources().getColor(R.color.blackish_green));
                } else {
                    filterTextView.setTextColor(ProductActivity.this.getResources().getColor(R.color.gray_icon));
                    filterIconView.setColorFilter(ProductActivity.this.getResources().getColor(R.color.gray_icon));
                }
            }

        } catch (Exception e) {
            new ExceptionReporter(ProductActivity.this, e,
                    ProductActivity.this.getResources().getString(R.string.app_id),
                    ProductActivity.this.getResources().getString(R.string.api_key),
                    ProductActivity.this.getClass().getSimpleName()).execute();
        }
        // Runs after the try block, so with filters applied the bar is shown even after the empty
        // or error state hid it.
        if (isFiltered) {
            buttonsLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * forceUpdate true, or no adapter yet, creates a fresh adapter, which throws away cached
     * holders of the old layout. Otherwise only a notify runs. An empty or null list hides the
     * RecyclerView.
     */
    private void showProducts(boolean forceUpdate) {

        if (products != null && products.size() > 0) {

            if ((this.adapter != null) && (forceUpdate == false)) {
                this.adapter.notifyDataSetChanged();
            } else {
                this.adapter = new ProductAdapter(footerView, ProductActivity.this);
                recyclerView.setAdapter(this.adapter);
            }

            recyclerView.setVisibility(View.VISIBLE);
            if (showItemCount) {
                toolbar.setSubtitle(products.size() + " items");
            }

        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    ImageView sortIconView;
    ImageView filterIconView;

    /**
     * The empty state shows just the description, with no image or title. An empty description
     * keeps the previous text.
     */
    private void showEmptyState(String emptyStateDescription) {
        errorView.setVisibility(View.VISIBLE);
        errorImageView.setVisibility(View.GONE);
        errorTitleView.setVisibility(View.GONE);
        errorDescriptionView.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(emptyStateDescription)) {
            errorDescriptionView.setText(emptyStateDescription);
        }
    }

    /**
     * The error state shows the whole error screen and hides the sort/filter bar. An empty message
     * keeps the previous description.
     */
    private void showErrorState(String errorMessage) {
        errorView.setVisibility(View.VISIBLE);
        errorImageView.setVisibility(View.VISIBLE);
        errorTitleView.setVisibility(View.VISIBLE);
        errorDescriptionView.setVisibility(View.VISIBLE);

        buttonsLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(errorMessage)) {
            errorDescriptionView.setText(errorMessage);
        }
    }

    private class SortClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The dialog opens only when sort options have arrived and at least one product is
            // showing.
            if (sortOptions.size() > 0 && products != null && products.size() > 0) {
                showSortDialog();
            }
        }
    }

    private class FilterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {

                // A null filterOptions is replaced with an empty list, so the filter screen always
                // gets a list extra.
                if (filterOptions == null) {
                    filterOptions = new ArrayList<>();
                }

                try {

                    // The filter screen opens once a code-5 reply has arrived or products are
                    // present. Otherwise the tap is only logged.
                    if (hasProductList || products.size() > 0) {
                        Intent i = new Intent(v.getContext(), FilterActivity2.class);
                        i.putExtra(getString(R.string.list), filterOptions);
                        startActivityForResult(i, FILTER_REQUEST_CODE);

                        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    } else {
                        Logger.log("plpdebug", "Filter CLick Ignored As Product List Not Received");
                    }

                } catch (Exception e) {
                    new ExceptionReporter(ProductActivity.this, e,
                            ProductActivity.this.getResources().getString(R.string.app_id),
                            ProductActivity.this.getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            } catch (Exception e) {
                new ExceptionReporter(ProductActivity.this, e,
                        ProductActivity.this.getResources().getString(R.string.app_id),
                        ProductActivity.this.getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Binds the activity's products into grid or list rows, chosen by the activity's isGridView
     * when holders are created. One footer row follows the products, so the item count is size
     * plus one; with no products, the footer alone sits at position 0.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * Compile-time constants, so they can be used as case labels in onCreateViewHolder and
         * onBindViewHolder.
         */
        private final int viewTypeProduct = 1;
        private final int viewTypeFooter = 2;

        private final Context context;
        private final View footerView;
        private Picasso picasso;

        /**
         * Both wishlist icons are decoded once per adapter. Since a grid/list switch makes a new
         * adapter, they are decoded again on each switch.
         */
        private Bitmap likeIcon = null;
        private Bitmap likeHoverIcon = null;

        private WishlistClickListener wishlistClickListener = null;
        private ShareClickListener shareClickListener = null;

        public ProductAdapter(View footerView, Context context) {
            this.context = context;

            this.footerView = footerView;

            picasso = Picasso.with(context);

            this.likeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.like_icon);
            this.likeHoverIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.like_icon_hover);
            this.wishlistClickListener = new WishlistClickListener();
            this.shareClickListener = new ShareClickListener();
        }

        /**
         * The footer is the slot right after the last product: with 5 products, position 5; with
         * none, position 0.
         */
        public boolean isFooterPosition(int position) {
            return ((products != null && products.size() > 0) ? (position == products.size()) : position == 0);
        }


        @Override
        public int getItemViewType(int position) {
            return (isFooterPosition(position) ? viewTypeFooter : viewTypeProduct);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View row;
            switch (viewType) {

                case viewTypeFooter:
                    return new FooterViewHolder(this.footerView);

                case viewTypeProduct:

                    // The row layout follows isGridView at creation time. Holders of the other
                    // type only appear after showProducts(true) installs a new adapter.
                    if (isGridView) {
                        row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_grid_item, null);
                        holder = new GridItemViewHolder(row);
                    } else {
                        row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_list_item, null);
                        holder = new ListItemViewHolder(row);
                    }

                    return holder;
            }
            // Reached only for a view type other than the two constants.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Footer rows need no binding; only product rows are filled.
            switch (viewHolder.getItemViewType()) {
                case viewTypeProduct:

                    if (isGridView) {
                        // The instanceof check makes sure the cast matches the current mode. A
                        // holder of the other layout is left unbound.
                        if (viewHolder instanceof ProductAdapter.GridItemViewHolder) {
                            final ProductAdapter.GridItemViewHolder holder = (ProductAdapter.GridItemViewHolder) viewHolder;

                            final Product product = products.get(position);
                            Log.d("Product list size..", String.valueOf(products.size()));

                            if (product.isOutOfStock()) {
                                holder.outOfStockLayout.setVisibility(View.VISIBLE);
                            } else {
                                // Grid rows use INVISIBLE so the overlay's space is kept; list
                                // rows use GONE.
                                holder.outOfStockLayout.setVisibility(View.INVISIBLE);
                            }


                            if (!TextUtils.isEmpty(product.getTitle())) {
                                holder.nameView.setText(Html.fromHtml(product.getTitle()));
                            } else {
                                holder.nameView.setText("");
                            }

                            // Raises the wish button above its siblings so it stays on top of the
                            // product image.
                            holder.wishButton.bringToFront();

                            ArrayList<ProductImage> images = product.getImages();

                            // The placeholder is set before loading so a recycled row does not
                            // show the previous product's image while the new one loads.
                            holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            if (images != null && images.size() > 0) {
                                final ProductImage image = images.get(0);
                                if (!TextUtils.isEmpty(image.getUrl())) {
                                    // Grid images are square: both sides come from the same
                                    // dimension.
                                    final int w = (int) getResources().getDimension(R.dimen.home_page_item_height);
                                    final int h = (int) getResources().getDimension(R.dimen.home_page_item_height);
                                    picasso
                                            .load(image.getUrl())
                                            .resize(w, h)
                                            .transform(new ru.truba.touchgallery.ResizeTransformation(this.context, w, h))
                                            .centerCrop()
                                            .into(holder.productImage,
                                                    new com.squareup.picasso.Callback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            holder.progressBar.setVisibility(View.GONE);

                                                        }

                                                        // onError() here loads the same URL a second time, without
                                                        // the resize(w, h) and centerCrop() steps. If that also reaches
                                                        // its own onError(), the placeholder is restored. Every
                                                        // path hides the row's spinner.
                                                        @Override
                                                        public void onError() {
                                                            picasso
                                                                    .load(image.getUrl())
                                                                    .transform(new ru.truba.touchgallery.ResizeTransformation(context, w, h))
                                                                    .into(holder.productImage,
                                                                            new com.squareup.picasso.Callback() {
                                                                                @Override
                                                                                public void onSuccess() {
                                                                                    holder.progressBar.setVisibility(View.GONE);
                                                                                }

                                                                                @Override
                                                                                public void onError() {
                                                                                    holder.progressBar.setVisibility(View.GONE);
                                                                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);


                                                                                }
                                                                            });

                                                        }

                                                    }

                                            );
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);

                                }
                            } else {
                                holder.progressBar.setVisibility(View.GONE);
                            }

                            // Wishlist state is read from dataStore on every bind; an index of -1
                            // means the product is not in the wishlist.
                            boolean hasWishlist = dataStore.getWishlistIndex(product) != -1;
                            Bitmap likeButtonBitmap = (hasWishlist ? this.likeHoverIcon : this.likeIcon);
                            holder.wishButton.setImageBitmap(likeButtonBitmap);
                            // The row position is stored in the tag. The wishlist and share
                            // listeners read it back to index into products.
                            holder.wishButton.setTag(position);
                            holder.wishButton.setOnClickListener(wishlistClickListener);

                            holder.shareButton.setTag(position);
                            holder.shareButton.setOnClickListener(shareClickListener);

                            // OR-ing in the strike-through flag keeps the view's other paint
                            // flags.
                            holder.mrpView.setPaintFlags(holder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            try {
                                // Only the first Variant of the product is shown.
                                if ((product.getVariants() != null) && (product.getVariants().size() > 0)) {
                                    Variant priceInfo = product.getVariants().get(0);

                                    // The float goes to formatPrice as a string, so 499f is passed
                                    // as "499.0".
                                    float discountPrice = priceInfo.getPrice();
                                    holder.discountedPriceView.setText(currencyFormatter.formatPrice(String.valueOf(discountPrice)));

                                    float discountPercent = priceInfo.getDiscountPercent();
                                    if (discountPercent > 0) {
                                        // "#.##" keeps at most two decimals and drops trailing
                                        // zeros: 20.0 gives "20% off", 12.5 gives "12.5% off",
                                        // 33.333 gives "33.33% off".
                                        String discount_percent_text = new DecimalFormat("#.##").format(discountPercent);

                                        holder.discountPercentView.setVisibility(View.VISIBLE);
                                        holder.discountPercentView.setText(String.format("%s%% off", discount_percent_text));


                                        // The compare price appears, struck through, only when
                                        // there is a discount and the price is above zero.
                                        float mrp = priceInfo.getComparePrice();

                                        if (mrp > 0) {
                                            holder.mrpView.setVisibility(View.VISIBLE);
                                            holder.mrpView.setText(currencyFormatter.formatPrice(String.valueOf(mrp)));
                                        } else {
                                            holder.mrpView.setVisibility(View.GONE);
                                        }

                                    } else {
                                        holder.mrpView.setVisibility(View.GONE);
                                        holder.discountPercentView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(ProductActivity.this, e,
                                        ProductActivity.this.getResources().getString(R.string.app_id),
                                        ProductActivity.this.getResources().getString(R.string.api_key),
                                        getClass().getSimpleName()).execute();
                            }
                            // A tap opens ProductDetailsActivity with the product under "TAG" and
                            // 0 under "ID". The scale-up animation starts from the row's bounds.
                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent start = new Intent(context, ProductDetailsActivity.class);
                                    start.putExtra("TAG", product);
                                    start.putExtra("ID", 0);
                                    Bundle options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                                    context.startActivity(start, options);
                                }
                            });
                            holder.position = position;
                            holder.itemView.setTag(holder);
                        }
                    } else {
                        // Same steps as the grid branch, but with list dimensions, GONE for hidden
                        // views, and the share button made visible.
                        if (viewHolder instanceof ProductAdapter.ListItemViewHolder) {
                            final ProductAdapter.ListItemViewHolder holder = (ProductAdapter.ListItemViewHolder) viewHolder;

                            final Product product = products.get(position);

                            if (product.isOutOfStock()) {
                                holder.outOfStockLayout.setVisibility(View.VISIBLE);
                            } else {
                                holder.outOfStockLayout.setVisibility(View.GONE);
                            }

                            if (!TextUtils.isEmpty(product.getTitle())) {
                                holder.nameView.setText(Html.fromHtml(product.getTitle()));
                            } else {
                                holder.nameView.setText("");
                            }

                            holder.wishButton.bringToFront();

                            ArrayList<ProductImage> images = product.getImages();

                            holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                            if (images != null && images.size() > 0) {
                                final ProductImage image = images.get(0);

                                if (!TextUtils.isEmpty(image.getUrl())) {
                                    // List images use separate width and height dimensions, so
                                    // they need not be square.
                                    final int w = (int) getResources().getDimension(R.dimen.product_listitem_width);
                                    final int h = (int) getResources().getDimension(R.dimen.product_listitem_height);
                                    picasso.load(image.getUrl())
                                            .resize(w, h)
                                            .transform(new ru.truba.touchgallery.ResizeTransformation(this.context, w, h))
                                            .centerCrop()
                                            .into(holder.productImage,
                                                    new com.squareup.picasso.Callback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            holder.progressBar.setVisibility(View.GONE);
                                                        }

                                                        @Override
                                                        public void onError() {
                                                            picasso.load(image.getUrl())
                                                                    .transform(new ru.truba.touchgallery.ResizeTransformation(context, w, h))
                                                                    .into(holder.productImage,
                                                                            new com.squareup.picasso.Callback() {
                                                                                @Override
                                                                                public void onSuccess() {

                                                                                    holder.progressBar.setVisibility(View.GONE);
                                                                                }

                                                                                @Override
                                                                                public void onError() {
                                                                                    holder.progressBar.setVisibility(View.GONE);
                                                                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);


                                                                                }
                                                                            });
                                                        }

                                                    }

                                            );
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);
                                }

                            } else {
                                holder.progressBar.setVisibility(View.GONE);

                            }
                            boolean hasWishlist = dataStore.getWishlistIndex(product) != -1;
                            Bitmap likeButtonBitmap = (hasWishlist ? this.likeHoverIcon : this.likeIcon);
                            holder.wishButton.setImageBitmap(likeButtonBitmap);
                            holder.wishButton.setTag(position);
                            holder.wishButton.setOnClickListener(wishlistClickListener);

                            holder.shareButton.setVisibility(View.VISIBLE);
                            holder.shareButton.setTag(position);
                            holder.shareButton.setOnClickListener(shareClickListener);

                            holder.mrpView.setPaintFlags(holder.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                            try {
                                if ((product.getVariants() != null) && (product.getVariants().size() > 0)) {
                                    Variant priceInfo = product.getVariants().get(0);

                                    float discount_price = priceInfo.getPrice();
                                    holder.discountedPriceView.setText(currencyFormatter.formatPrice(String.valueOf(discount_price)));
                                    float discount_percent = priceInfo.getDiscountPercent();

                                    if (discount_percent > 0) {
                                        String discount_percent_text = new DecimalFormat("#.##").format(discount_percent);

                                        holder.discountPercentView.setVisibility(View.VISIBLE);
                                        holder.discountPercentView.setText(String.format("%s%% off", discount_percent_text));

                                        float mrp = priceInfo.getComparePrice();

                                        if (mrp > 0) {
                                            holder.mrpView.setVisibility(View.VISIBLE);
                                            holder.mrpView.setText(currencyFormatter.formatPrice(String.valueOf(mrp)));
                                        } else {
                                            holder.mrpView.setVisibility(View.GONE);
                                        }

                                    } else {
                                        holder.mrpView.setVisibility(View.GONE);
                                        holder.discountPercentView.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(ProductActivity.this, e,
                                        ProductActivity.this.getResources().getString(R.string.app_id),
                                        ProductActivity.this.getResources().getString(R.string.api_key),
                                        getClass().getSimpleName()).execute();
                            }

                            holder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent start = new Intent(context, ProductDetailsActivity.class);
                                    start.putExtra("TAG", product);
                                    start.putExtra("ID", 0);
                                    Bundle options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle();
                                    context.startActivity(start, options);
                                }
                            });
                            holder.position = position;

                            holder.itemView.setTag(holder);

                        }
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return (((products != null) && (products.size() > 0)) ? products.size() + 1 : 1);
        }

        /**
         * A single instance serves every wish button and reads the row from the view's tag. The
         * same "add" request is sent whether the product is already in the wishlist or not; only
         * the toast wording differs.
         */
        class WishlistClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // The tapped position is saved so that handleWishlistResult knows which row to
                // rebind when the code-10 reply arrives.
                pendingWishlistIndex = (int) view.getTag();
                Product product = products.get(pendingWishlistIndex);

                boolean hasWishlist = dataStore.getWishlistIndex(product) != -1;
                if (hasWishlist) {
                    showMessage(ProductActivity.this.getResources().getString(R.string.remove_from_wishlist));
                } else {
                    showMessage(ProductActivity.this.getResources().getString(R.string.adding_to_wishlist));
                }

                Bundle b = new Bundle();
                b.putString("TAG", ProductActivity.this.getString(R.string.add));
                b.putSerializable(ProductActivity.this.getString(R.string.wish_list), product);
                requestData(10, b);
            }
        }


        /**
         * Caches the list row's views. These views have different IDs from the grid row's.
         */
        public class ListItemViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ProgressBar progressBar;
            ImageView productImage;
            TextView nameView;
            TextView discountedPriceView;

            TextView mrpView;
            TextView discountPercentView;

            ImageView wishButton;
            ImageView shareButton;
            LinearLayout outOfStockLayout;

            int position;

            public ListItemViewHolder(View itemView) {
                super(itemView);

                this.itemView = itemView;
                progressBar = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                nameView = (TextView) itemView.findViewById(R.id.txtView_product_name);
                discountedPriceView = (TextView) itemView.findViewById(R.id.txt_price_discounted);

                mrpView = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentView = (TextView) itemView.findViewById(R.id.txt_discount_percent);

                wishButton = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareButton = (ImageView) itemView.findViewById(R.id.imageview_share_icon);

                // The list row's add-to-cart button is hidden as soon as the holder is created.
                Button btn_add_to_cart = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                btn_add_to_cart.setVisibility(View.GONE);

                outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock);
            }
        }

        /**
         * Wraps the activity's single footer view.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View v) {
                super(v);

            }
        }

        /**
         * Caches the grid row's views, looked up by IDs in the grid item layout.
         */
        public class GridItemViewHolder extends RecyclerView.ViewHolder {
            View itemView;
            ProgressBar progressBar;
            TextView nameView;
            ImageView productImage;
            ImageView wishButton;

            LinearLayout outOfStockLayout;
            ImageView shareButton;

            TextView discountedPriceView;

            TextView mrpView;
            TextView discountPercentView;


            int position;

            public GridItemViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;

                progressBar = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                nameView = (TextView) itemView.findViewById(R.id.txt_product_title);
                productImage = (ImageView) itemView.findViewById(R.id.imageview_product);
                wishButton = (ImageView) itemView.findViewById(R.id.imageview_wish_icon);

                outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock);
                shareButton = (ImageView) itemView.findViewById(R.id.imageview_share_icon);

                discountedPriceView = (TextView) itemView.findViewById(R.id.txt_price_discounted);

                mrpView = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentView = (TextView) itemView.findViewById(R.id.txt_discount_percent);
            }

        }

        /**
         * Shares a text message through the system chooser. The link uses the deep-link host,
         * sub-URL and product id when AppGlobals.appConfig exists and has deep links enabled.
         * Otherwise it uses the product URL.
         */
        private class ShareClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                try {

                    // The position comes from the tag set at bind time.
                    int pos = (int) view.getTag();
                    final Product product = products.get(pos);

                    String productName = "";
                    if (!TextUtils.isEmpty(product.getTitle())) {
                        productName = Html.fromHtml(product.getTitle()).toString();
                    }else{
                        // An empty title is replaced by the text of a single space, so the message
                        // and chooser title still read as sentences.
                        productName = Html.fromHtml(" ").toString();
                    }
                    String appName = ProductActivity.this.getString(R.string.app_name);

                    String msg;
                    if (AppGlobals.appConfig != null && AppGlobals.appConfig.isDeepLinkEnabled()) {
                        // The deep link is the host string, the product sub-URL and the product id
                        // joined with nothing in between.
                        msg = "Check out what I have found on the " + appName + ". \nI think you will like the " + productName + ".\n\n" + ProductActivity.this.getString(R.string.deep_link_host) + ProductActivity.this.getString(R.string.deep_link_product_suburl) + product.getId();
                    } else {
                        msg = "Check out what I have found on the " + appName + ". \nI think you will like the " + productName + ".\n\n" + product.getProductUrl();
                    }

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                    // The chooser title names the product and the app. Each share is then sent to
                    // analytics with the product id.
                    startActivity(Intent.createChooser(sendIntent, "Sharing " + productName + " via " + appName));
                    analytics.trackEvent(ProductActivity.this.getString(R.string.category_product),
                            ProductActivity.this.getString(R.string.action_product_shared), product.getId(), 1L);


                } catch (Exception e) {
                    new ExceptionReporter(ProductActivity.this, e,
                            ProductActivity.this.getResources().getString(R.string.app_id),
                            ProductActivity.this.getResources().getString(R.string.api_key),
                            getClass().getSimpleName()).execute();
                }
            }
        }

    }


}
