/*
 * Runs a product search screen with a category browser as its fallback view. While the search box
 * is empty, it shows an expandable category list read from the DataManager cache. That list pages
 * in more collections as the user scrolls near its end. Each edit to the box schedules a search
 * 600 ms later, and the delay restarts on every keystroke. Searches go out through the inherited
 * sendRequest together with this activity's Messenger. Replies arrive at MessageHandler, which
 * switches on the same request codes. Search results build up in the shared products list, which
 * ProductAdapter reads directly. The fields lastTag, productsEnd and isRequestingMore carry paging
 * state between the scroll listener, loadProducts and handleProductSearchResponse.
 */
package com.normevo.store86.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normevo.store86.R;
import com.normevo.store86.adapters.CategoryAdapter;
import com.normevo.store86.helpers.PriceFormatter;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * Relies on members of ActivityRequestSender: connectionDetector, analytics, showMessage, the
 * three-argument sendRequest and the onServiceConnected hook. Category loading waits for
 * onServiceConnected; onCreate only builds views and listeners and sends no request.
 */
public class SearchProductActivity extends ActivityRequestSender  {
    protected SharedPreferences preferences;
    /**
     * Wraps MessageHandler and goes with every request sent from this screen. The request codes
     * sent here (4, 7, 10, 34, 39, 40) are the same values MessageHandler switches on.
     */
    private Messenger messenger;
    /**
     * DataManager singleton. Supplies the cached categories, the collection-paging flags and the
     * wishlist lookup that ProductAdapter uses for each row's heart icon.
     */
    private DataManager categoryRepository;
    /**
     * Registered in onResume and unregistered in onPause, so category broadcasts only reach this
     * screen while it is in the foreground.
     */
    private CategoryReceiver categoryReceiver;
    private ProgressBar progressBar;
    private ImageView backArrow;
    private PriceFormatter appDataHelper;
    private ExpandableListView categoryListView;
    /**
     * Built on the first setupCategoryList call and bound to the list. Later calls only call
     * notifyDataSetChanged on it.
     */
    private CategoryAdapter categoryAdapter = null;
    /**
     * Reassigned from categoryRepository.getCategories() in onServiceConnected, loadCategories and
     * showCategories. Click handlers index into it by group and child position, so it must match
     * what the adapter shows.
     */
    private ArrayList<plobalapps.android.baselib.model.CategoryModel> categories;
    /**
     * isLoadingMore blocks further category page requests while one is in flight.
     * setupCategoryList and handlePageResponse clear it, and requestCategories and a failed
     * collection reply set it.
     */
    private boolean isLoadingMore = false, hasPendingRequest = false;
    /**
     * Adapter position of the row whose wishlist icon was last tapped. -1 means none, and
     * handleWishlistResponse then refreshes nothing.
     */
    private int selectedPosition = -1;
    private ProgressBar loadMoreProgress;
    private View loadMoreFooter;
    /**
     * Main-thread handler used only to debounce searchRunnable.
     */
    private Handler handler = null;
    private EditText searchEditText;
    /**
     * Calls loadProducts, which reads the box text when it runs, not when it was posted. A burst
     * of keystrokes therefore sends only the final text.
     */
    private Runnable searchRunnable = null;
    private ImageView closeIcon, searchIcon;
    /**
     * Set only from a successful reply to request 34 in handlePaginationStatus. Until then it is
     * false, so the category scroll paging and the request-39 fallbacks in loadCategories and
     * MessageHandler are skipped.
     */
    private boolean hasMorePages = false;
    /**
     * Limits the offline toast to one per approach to the list end. The scroll listener resets it
     * once the user scrolls back away from the last rows.
     */
    boolean hasShownNetworkError = false;
    private RecyclerView productRecyclerView;
    private RelativeLayout noRecentSearchLayout;
    /**
     * Owned by the activity and read directly by ProductAdapter for counts and binding. It is
     * cleared on every non-empty edit, and cleared again before adding a reply whose TAG is "1".
     */
    private ArrayList<Product> products;
    /**
     * Taken from "products_end" in each successful search reply for the current keyword. Once it
     * is true, scrolling asks for no more pages.
     */
    private boolean productsEnd = false;
    /**
     * Single inflated footer view. It is wrapped by FooterViewHolder, spans the full grid width
     * and holds the paging spinner and the end or error text.
     */
    private View footerView;
    private ProgressBar footerProgress;
    private TextView footerEndsText;
    private ProductAdapter productAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Set true when loadProducts sends a search. It is cleared by a reply for the current keyword
     * or by an offline attempt. While true, the scroll listener sends no further page request.
     */
    private boolean isRequestingMore = false;
    /**
     * Page tag sent with every search request and replaced by the "TAG" of each successful reply
     * for the current keyword. "0" starts a new query.
     */
    private String lastTag = "0";
    /**
     * Chooses between grid and list layouts in onCreateViewHolder and onBindViewHolder. It starts
     * true and no line in this class assigns it.
     */
    private boolean isGridView = true;

    /******************************************************************************************
     * ON CREATE
     ******************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires every view and listener. progressBar and productRecyclerView get their values
        // further down in this method; the text listener that uses them only fires after the user
        // types.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);
        categoryReceiver = new CategoryReceiver();
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        products = new ArrayList<>();
        categoryListView = (ExpandableListView) findViewById(R.id.search_categories_ExpandableListView);
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The category footer is inflated without a parent and added before any adapter is set.
        // Older ListView implementations require addFooterView to be called before setAdapter.
        loadMoreFooter = layoutInflater.inflate(R.layout.load_more_footer, null);
        categoryListView.addFooterView(loadMoreFooter);
        loadMoreProgress = (ProgressBar) loadMoreFooter.findViewById(R.id.load_more_progressBar);
        categoryRepository = DataManager.getInstance(this);
        messenger = new Messenger(new MessageHandler());
        backArrow = (ImageView) findViewById(R.id.search_product_backarrow_imageview);
        backArrow.setColorFilter(getResources().getColor(R.color.button_search_back));
        appDataHelper = PriceFormatter.getInstance(this);
        // Debounced search action. onTextChanged cancels it and reposts it on every edit.
        searchRunnable = new Runnable() {
            public void run() {
                loadProducts();
            }
        };


        //Back Arrow Button
        backArrow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reverse slide animation, matching the forward one used when category screens are
                // opened from here.
                finish();
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            }
        });

        //searchIcon
        searchIcon = (ImageView) findViewById(R.id.search_product_searchicon_imageview);
        searchIcon.setColorFilter(getResources().getColor(R.color.button_search_back));

        //closeIcon
        closeIcon = (ImageView) findViewById(R.id.search_product_closeicon_imageview);
        closeIcon.setColorFilter(getResources().getColor(R.color.button_search_back));
        closeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with an empty sequence. That branch
                // restores the category list and the title, so the icons are only swapped here.
                searchEditText.setText("");
                closeIcon.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
            }
        });


        //Initializing search edittext
        searchEditText = (EditText) findViewById(R.id.search_product_search_edittext);
        // Keeps the keyboard closed when the screen opens, until the user taps the box.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        noRecentSearchLayout = (RelativeLayout) findViewById(R.id.search_product_no_recent_search_relativelayout);
        handler = new Handler();

        searchEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEditText.setCursorVisible(true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dropped on every edit so the next showProductGrid builds a fresh adapter and
                // calls setAdapter. Until then, getSpanSize falls back to a span of 1.
                productAdapter = null;

                if (categoryListView.getVisibility() == View.VISIBLE) {
                    categoryListView.setVisibility(View.GONE);
                }

                // True once the box is empty. Deleting the last character of "a" gives count 0 and
                // length 0, so the category view returns. Typing "ab" gives length 2 and takes the
                // search branch.
                if (count <= 0 && s.length() <= 0) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }

                    // nothing typed in the search box: show the categories again
                    closeIcon.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    TextView view = (TextView) findViewById(R.id.search_top_title_TextView);
                    view.setText(getResources().getString(R.string.select_from_category));
                    showCategories();
                    productRecyclerView.setVisibility(View.GONE);
                    categoryListView.setVisibility(View.VISIBLE);
                } else {

                    // Starts a new query: old results are discarded, lastTag goes back to "0" and
                    // both lists are hidden until the reply arrives. Example: typing "s" then "h"
                    // within 600 ms cancels the "s" run, so one request goes out for "sh".
                    products.clear();
                    closeIcon.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                    // schedule a search for searchEditText.getText().toString()
                    TextView view = (TextView) findViewById(R.id.search_top_title_TextView);
                    view.setText(String.format(getString(R.string.search_product_searching_product_message), searchEditText.getText().toString().trim()));
                    // Removing first means at most one search is pending. Each new edit restarts
                    // the 600 ms wait.
                    handler.removeCallbacks(searchRunnable);
                    progressBar.setVisibility(View.VISIBLE);
                    lastTag = "0";
                    handler.postDelayed(searchRunnable, 600);

                    productRecyclerView.setVisibility(View.GONE);
                    categoryListView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        //Listener for the search action in search EditText
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Only redisplays results already held in products. No new request is sent,
                    // because the debounced runnable handles searching.
                    if (products != null && products.size() > 0) {
                        showProductGrid(products, isGridView);
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning true consumes the search key so the IME does not act on it again.
                    // Other actions return false and keep their default handling.
                    handled = true;
                }
                return handled;
            }
        });
        // Finds the spinner and the end text inside the shared footer. The scroll listener,
        // loadProducts and handleProductSearchResponse toggle them to show the paging state.
        footerView = layoutInflater.inflate(R.layout.home_page_footer, productRecyclerView, false);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerEndsText = (TextView) footerView.findViewById(R.id.home_screen_collections_popular_product_ends_textview);
        productRecyclerView = (RecyclerView) findViewById(R.id.search_product_productlist_listview);
        //Initializing grid view for products
        gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                if (productAdapter != null)
                    return productAdapter.isFooterPosition(position) ? gridLayoutManager.getSpanCount() : 1;
                return 1;
            }
        });
        productRecyclerView.setLayoutManager(gridLayoutManager);
        productRecyclerView.setHasFixedSize(true);

        progressBar = (ProgressBar) findViewById(R.id.search_product_progressbar);

        // Drives search-result paging. Each page request reuses lastTag from the previous reply,
        // so the service is asked to continue the same query.
        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging trigger: it fires once the last visible position comes within 3 of the
                // product count. With 20 products it fires from position 17 onward, on every scroll
                // callback. The productsEnd and isRequestingMore checks below keep that to one
                // request at a time.
                if ((gridLayoutManager.findLastVisibleItemPosition() + 3) >= products.size()) {
                    try {
                        // Both checks must pass: the last reply did not report products_end, and
                        // no search is already in flight.
                        if (!productsEnd) {
                            if (!isRequestingMore) {
                                if (footerEndsText.getVisibility() == View.VISIBLE) {
                                    footerEndsText.setVisibility(View.GONE);
                                }
                                // Online case: shows the footer spinner and requests the next page
                                // with the stored lastTag.
                                if (connectionDetector.isConnected()) {
                                    footerProgress.setVisibility(View.VISIBLE);
                                    if (footerEndsText.getVisibility() == View.VISIBLE) {
                                        footerEndsText.setVisibility(View.GONE);
                                    }
                                    loadProducts();
                                } else {
                                    // Offline case: the footer shows the error text. The toast
                                    // fires only once until the user scrolls back away from the
                                    // end, because the listener runs on every scroll callback.
                                    if (footerEndsText.getVisibility() == View.GONE) {
                                        footerEndsText.setText(R.string.popular_product_end_error);
                                        footerEndsText.setVisibility(View.VISIBLE);
                                    }
                                    if (!hasShownNetworkError) {
                                        showMessage(getString(R.string.check_internet));
                                        footerProgress.setVisibility(View.GONE);
                                        hasShownNetworkError = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.class.getSimpleName()).execute();
                    }
                } else {
                    // Away from the end again, so the next offline approach may toast once more
                    // and the footer spinner is hidden.
                    hasShownNetworkError = false;
                    footerProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    /******************************************************************************************/

    @Override
    public void onStart() {
        super.onStart();
    }

    /******************************************************************************************
     * ON RESUME
     *****************************************************************************************/
    @Override
    protected void onResume() {
        // Refreshing the adapter makes each visible row reread getWishlistIndex, so heart icons
        // reflect wishlist changes made on other screens.
        super.onResume();
        if (productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }
        analytics.trackScreen(getString(R.string.search_product_screen));
        // Listens for "category_broadcast" only while resumed. onPause must unregister it, since
        // the same receiver instance is registered again on every resume.
        registerReceiver(categoryReceiver, new IntentFilter("category_broadcast"));
    }
    /******************************************************************************************/

    /******************************************************************************************
     * ON PAUSE
     *****************************************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume. Without it, the next onResume would register the
        // same receiver a second time.
        unregisterReceiver(categoryReceiver);
    }

    /**
     * Rebuilds the category list when a broadcast reports new category or collection data. A
     * broadcast with no "type" extra throws inside the try and goes to ExceptionReporter.
     */
    public class CategoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            try {
                if (type.equalsIgnoreCase(getString(R.string.category))) {
                    setupCategoryList();
                } else if (type.equalsIgnoreCase(getString(R.string.custom_collection))) {
                    int size = intent.getIntExtra("size", 0);
                    // Custom-collection broadcasts rebuild the list only when "size" is exactly
                    // 50. Any other size, including a missing extra read as 0, is ignored.
                    if (size == 50) {
                        setupCategoryList();
                    }
                } else if (type.equalsIgnoreCase(getString(R.string.smart_collection))) {
                    setupCategoryList();
                }
            } catch (Exception e) {
                new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    /******************************************************************************************
     * 			CATEGORY METHODS
     *****************************************************************************************/
    private void loadCategories() {
        // Shows cached categories if there are any. Otherwise it shows the spinner and asks for
        // collections with request 39, but only when hasMorePages is already true; if not, the
        // spinner is hidden again and nothing is sent.
        categories = categoryRepository.getCategories();
        progressBar.setVisibility(View.GONE);
        if (categories != null && categories.size() != 0) {
            progressBar.setVisibility(View.GONE);
            setupCategoryList();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            //request collections
            if (hasMorePages) {
                sendRequest(39, null);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }




    /**
     * Used by onServiceConnected when the cache is empty. It sends request 4 only while online and
     * sets isLoadingMore so category scroll paging waits until setupCategoryList clears it.
     * Offline, nothing changes.
     */
    private void requestCategories() {

        //check if there is internet connection
        if (connectionDetector.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            //request categories
            sendRequest(4, null);
            isLoadingMore = true;
        }
    }

    /**
     * Called when the search box empties. With a cached list it only makes the list visible and
     * does not rebuild the adapter. With no cache it sends request 4 when online, and the reply
     * goes to loadCategories through MessageHandler.
     */
    private void showCategories() {
        //getting categories from the database
        categories = categoryRepository.getCategories();

        if (categories != null && categories.size() != 0) {
            //if the category is available


            categoryListView.setVisibility(View.VISIBLE);
        } else {
            //if category is not available in the local database check is there is Internet connection
            if (connectionDetector.isConnected()) {
                //if there is Internet connection request for the categories
                sendRequest(4, null);
            }
        }
    }


    /******************************************************************************************/

    private void setupCategoryList() {
        // Clears the loading state, then creates or refreshes the adapter. The scroll, group and
        // child listeners are set again on every call, each replacing the previous one.
        isLoadingMore = false;
        progressBar.setVisibility(View.GONE);
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryAdapter(this, categories);

            categoryListView.setAdapter(categoryAdapter);
        } else {
            categoryAdapter.notifyDataSetChanged();
        }
        categoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Paging runs only when the repository reports collection pagination and
                // hasMorePages is true. The trigger uses the same within-3 margin as the product
                // grid: with 30 categories, firstVisibleItem 19 plus 8 visible plus 3 reaches 30
                // and fires.
                if (categoryRepository.hasCollectionPagination()) {
                    if (hasMorePages && (firstVisibleItem + visibleItemCount + 3) >= categories.size()) {
                        try {
                            // Collections come first with request 39 until allCollectionsLoaded.
                            // After that, request 40 pages until allPagesLoaded. isLoadingMore
                            // stops repeats until handleCollectionResponse or handlePageResponse
                            // runs.
                            if (!isLoadingMore && !categoryRepository.allCollectionsLoaded()) {
                                isLoadingMore = true;
                                loadMoreProgress.setVisibility(View.VISIBLE);
                                sendRequest(39, null);
                            } else if (!isLoadingMore && !categoryRepository.allPagesLoaded()) {
                                isLoadingMore = true;
                                loadMoreProgress.setVisibility(View.VISIBLE);
                                sendRequest(40, null);
                            }
                        } catch (Exception e) {
                            new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.class.getSimpleName()).execute();
                        }
                    }
                }
            }
        });

        categoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    // A group with children toggles its own expansion and returns true, which
                    // consumes the click so the list does not toggle it a second time. A childless
                    // group navigates by its type: category, product or webview. Any other type
                    // does nothing.
                    plobalapps.android.baselib.model.CategoryModel categoryModel = categories.get(groupPosition);
                    if (categoryModel != null) {
                        if (categoryModel.getChildren() != null && categoryModel.getChildren().size() > 0) {
                            if (parent.isGroupExpanded(groupPosition)) {
                                parent.collapseGroup(groupPosition);
                            } else {
                                parent.expandGroup(groupPosition);
                                //Analytics - category click

                                try {
                                    // Analytics sits in its own try so a tracking failure cannot
                                    // stop the group from expanding.
                                    analytics.trackEvent(getString(com.normevo.store86.R.string.category_productlist), getString(com.normevo.store86.R.string.action_category_click),categoryModel.getId(), 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            return true;
                        } else {
                            if (categoryModel.getType().equalsIgnoreCase(getString(R.string.category))) {

                                //Analytics - category click
                                try {
                                    analytics.trackEvent(getString(com.normevo.store86.R.string.category_productlist), getString(com.normevo.store86.R.string.action_category_click),categoryModel.getId(), 1);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Intent intent = new Intent(SearchProductActivity.this, ProductActivity.class);
                                intent.putExtra("ID", categoryModel.getId());
                                intent.putExtra(getString(R.string.title), categoryModel.getTitle());
                                // This clears the url on the entry held in categories itself, not
                                // on a copy. The cleared value is what goes into the intent extra
                                // below and what stays in the list.
                                categoryModel.setUrl("");
                                intent.putExtra(getString(R.string.categorymodel), categoryModel);
                                startActivity(intent);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            } else if (categoryModel.getType().equalsIgnoreCase(getString(R.string.product))) {
                                try {
                                    Intent productIntent = new Intent(SearchProductActivity.this, ProductDetailsActivity.class);
                                    // The category model is converted into a Product for the
                                    // details screen. ID 0 is passed alongside it.
                                    productIntent.putExtra("TAG", appDataHelper.toProduct(categoryModel));
                                    productIntent.putExtra("ID", 0);
                                    startActivity(productIntent);
                                } catch (Exception e) {
                                    new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.class.getSimpleName()).execute();
                                }
                            } else if (categoryModel.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                // For Webview Navigation
                                try {
                                    // Navigates only when the url is non-empty and is not the
                                    // literal text "null". Otherwise the click does nothing.
                                    if (!TextUtils.isEmpty(categoryModel.getUrl()) && !categoryModel.getUrl().equalsIgnoreCase("null")) {
                                        JSONObject feature = new JSONObject();
                                        if (!TextUtils.isEmpty(categoryModel.getTitle())) {
                                            feature.put("feature_name", categoryModel.getTitle());
                                        } else {
                                            // A single space is used when the title is empty, so
                                            // "feature_name" is always present in the JSON.
                                            feature.put("feature_name", " ");
                                        }
                                        feature.put("container_id", "4");// To Identify Webview
                                        feature.put("app_details", appDataHelper.getAppDetails());
                                        JSONObject elementsObject = new JSONObject();
                                        elementsObject.put("webview_url", categoryModel.getUrl());
                                        feature.put("elements_json", elementsObject);
                                        Intent intent = new Intent(SearchProductActivity.this, MainActivityContainer.class);
                                        // The whole feature description travels as one JSON string
                                        // extra, with the url nested under "elements_json".
                                        intent.putExtra("feature_details", feature.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.class.getSimpleName()).execute();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    new ExceptionReporter(SearchProductActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.this.getClass().getSimpleName()).execute();
                }
                // Reached for childless groups and for caught exceptions. Returning false leaves
                // the click to the list's default handling.
                return false;
            }
        });

        //Setting Up child click listener
        categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                try {
                    // Acts only when the group has children. Otherwise the click is ignored and
                    // returns false.
                    if (categories.get(groupPosition).getChildren() != null && categories.get(groupPosition).getChildren().size() > 0) {

                        plobalapps.android.baselib.model.CategoryModel categoryModel = categories.get(groupPosition).getChildren().get(childPosition);

                        if (categoryModel != null) {
                            if (categoryModel.getType().equalsIgnoreCase(getString(R.string.category))) {
                                //Analytics - subcategory click
                                try {
                                    // Subcategory label joins parent and child ids. A parent id of
                                    // 12 and child id 5 give "cId_12_sId_5". A tracking failure is
                                    // swallowed so navigation still happens.
                                    analytics.trackEvent(getString(com.normevo.store86.R.string.category_productlist), getString(com.normevo.store86.R.string.action_subcategory_click),"cId_" + categoryModel.getParentId() + "_sId_" + categoryModel.getId(), 1);
                                } catch (Exception e) {

                                }

                                Intent intent = new Intent(SearchProductActivity.this, ProductActivity.class);
                                intent.putExtra("ID", categoryModel.getId());
                                intent.putExtra(getString(R.string.title), categoryModel.getTitle());
                                // As with groups, this clears the url on the child entry stored in
                                // the category tree.
                                categoryModel.setUrl("");
                                intent.putExtra(getString(R.string.categorymodel), categoryModel);
                                startActivity(intent);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            } else if (categoryModel.getType().equalsIgnoreCase(getString(R.string.product))) {
                                try {
                                    Intent productIntent = new Intent(SearchProductActivity.this, ProductDetailsActivity.class);
                                    productIntent.putExtra("TAG", appDataHelper.toProduct(categoryModel));
                                    productIntent.putExtra("ID", 0);
                                    startActivity(productIntent);
                                } catch (Exception e) {
                                    new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.class.getSimpleName()).execute();
                                }
                            } else if (categoryModel.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                try {
                                    if (!TextUtils.isEmpty(categoryModel.getUrl()) && !categoryModel.getUrl().equalsIgnoreCase("null")) {
                                        // For Webview Navigation
                                        JSONObject feature = new JSONObject();
                                        if (!TextUtils.isEmpty(categoryModel.getTitle())) {
                                            feature.put("feature_name", categoryModel.getTitle());
                                        } else {
                                            feature.put("feature_name", " ");
                                        }

                                        feature.put("container_id", "4");// To Identify Webview
                                        feature.put("app_details", appDataHelper.getAppDetails());
                                        JSONObject elementsObject = new JSONObject();
                                        elementsObject.put("webview_url", categoryModel.getUrl());
                                        feature.put("elements_json", elementsObject);


                                        Intent intent = new Intent(SearchProductActivity.this, MainActivityContainer.class);
                                        intent.putExtra("feature_details", feature.toString());
                                        startActivity(intent);

                                    }
                                } catch (Exception e) {
                                    new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.class.getSimpleName()).execute();
                                }
                            }
                        } else {

                            // Reached when the child at that position is null.
                            showMessage("No Products Avail For this Category");
                        }
                    }

                } catch (Exception ex) {
                    new ExceptionReporter(SearchProductActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.this.getClass().getSimpleName()).execute();
                }
                return false;
            }
        });
    }

    /******************************************************************************************
     * SEND REQUEST TO THE BOUND SERVICE
     *****************************************************************************************/
    public void sendRequest(int requestType, Bundle parameters) {
        // Adds this activity's messenger, so every request from this screen is paired with
        // MessageHandler.
        sendRequest(requestType, parameters, messenger);
    }
    /******************************************************************************************/

    private void handlePaginationStatus(Message msg) {
        // Updates hasMorePages only when REQUEST_STATUS is true. A failed reply keeps the previous
        // value, which is false until the first success.
        try {
            Bundle data = msg.getData();
            boolean requestStaus = data.getBoolean("REQUEST_STATUS");
            if (requestStaus) {
                hasMorePages = data.getBoolean(getString(R.string.is_pagination));
            }
        } catch (Exception ex) {
            new ExceptionReporter(SearchProductActivity.this, ex, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /******************************************************************************************
     * HANDLES THE CATEGORY RESPONSES WITH PAGINATION
     *****************************************************************************************/

    private void handleCollectionResponse(Message msg) {
        // On success, clears the loading state, hides both spinners and rebuilds the list. On
        // failure, isLoadingMore becomes true, which blocks scroll paging. Request 40 is then sent
        // if hasMorePages is true, and handlePageResponse clears the flag. Without more pages, the
        // flag stays set until the next setupCategoryList.
        Bundle data = msg.getData();
        boolean requestStatus = data.getBoolean("REQUEST_STATUS");
        if (requestStatus) {
            int collectionSize = data.getInt("collection_size");
            isLoadingMore = false;
            progressBar.setVisibility(View.GONE);
            loadMoreProgress.setVisibility(View.GONE);
            setupCategoryList();
        } else {
            isLoadingMore = true;
            if (hasMorePages) {
                sendRequest(40, null);
            }
        }
    }
    /******************************************************************************************/

    private void handlePageResponse(Message msg) {
        // Hides the spinners and rebuilds the list whether the page request succeeded or not, so a
        // failed page still clears isLoadingMore and lets scrolling try again.
        Bundle data = msg.getData();
        boolean requestStatus = data.getBoolean("REQUEST_STATUS");
        progressBar.setVisibility(View.GONE);
        loadMoreProgress.setVisibility(View.GONE);
        int collectionSize = 0;
        if (requestStatus) {
            collectionSize = data.getInt("collection_size");
        }
        isLoadingMore = false;
        setupCategoryList();
    }

    /**
     * On success, rebinds only the row at selectedPosition. Its bind rereads getWishlistIndex and
     * swaps the heart bitmap. Failures and a -1 position change nothing.
     */
    private void handleWishlistResponse(Message msg) {
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (requestStatus) {
                if (productAdapter != null) {
                    if (selectedPosition != -1) {
                        productAdapter.notifyItemChanged(selectedPosition);
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles replies to request 7. Any reply whose "keywords" differs (ignoring case) from the
     * box's current text is dropped, apart from hiding the footer spinner. Example: a late reply
     * for "shoe" after the user typed "shoes" is ignored. For a current reply, products are
     * appended, or the next page is requested, or an empty or error state is shown.
     */
    private void handleProductSearchResponse(Message msg) {
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            // Defaults to empty text when the reply has no keywords key. Such a reply then only
            // matches an empty search box.
            String enteredKeyword = "";
            if (data.containsKey(getString(R.string.keywords))) {
                enteredKeyword = data.getString(getString(R.string.keywords));
            }
            footerProgress.setVisibility(View.GONE);
            if (requestStatus) {
                //getting the productList from the bundle.
                ArrayList<Product> productsList = (ArrayList<Product>) data.getSerializable(getResources().getString(R.string.product_list));
                //Only handle the response for the keyword currently in the search box.
                if (enteredKeyword.equalsIgnoreCase(searchEditText.getText().toString())) {
                    // products_end and TAG are stored before the list is checked, so an empty page
                    // still moves paging forward.
                    productsEnd = data.getBoolean("products_end");
                    lastTag = data.getString("TAG");
                    //Set Search Keyword
                    try {
                        analytics.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_search_products), AppGlobals.appConfig.getAppId() + "_" + searchEditText.getText().toString(), 1, "in_app_searches");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    footerProgress.setVisibility(View.GONE);
                    isRequestingMore = false;
                    progressBar.setVisibility(View.GONE);
                    if (productsList != null && productsList.size() > 0) {
                        lastTag = data.getString("TAG");
                        // A reply tagged "1" replaces what is shown instead of appending to it.
                        // Any other tag appends to the products already held.
                        if (lastTag.equalsIgnoreCase("1")) {
                            products.clear();
                        }
                        TextView view = (TextView) findViewById(R.id.search_top_title_TextView);
                        view.setText(String.format("%s \"%s\"", getString(R.string.search_result), enteredKeyword.trim()));

                        products.addAll(productsList);
                        showProductGrid(products, isGridView);
                    } else {
                        // Empty page: with nothing shown yet, products_end means no results, and
                        // otherwise the next page is requested. With results already shown,
                        // products_end adds the end text, and otherwise the next page is
                        // requested. Empty pages keep fetching this way until one has products or
                        // products_end arrives.
                        if (products.size() < 1) {
                            if (productsEnd) {
                                productRecyclerView.setVisibility(View.GONE);
                                footerEndsText.setVisibility(View.GONE);
                                TextView view = (TextView) findViewById(R.id.search_top_title_TextView);
                                view.setText(String.format("%s %s \"%s\"", getString(R.string.no_search_result), getString(R.string.msg_for), enteredKeyword));
                                view.setVisibility(View.VISIBLE);
                            } else {
                                productRecyclerView.setVisibility(View.VISIBLE);
                                footerEndsText.setVisibility(View.GONE);
                                loadProducts();
                            }
                        } else {
                            if (productsEnd) {
                                productRecyclerView.setVisibility(View.VISIBLE);
                                footerEndsText.setVisibility(View.VISIBLE);
                                footerEndsText.setText(getString(R.string.product_list_end));
                                showProductGrid(products, isGridView);
                            } else {
                                footerProgress.setVisibility(View.VISIBLE);
                                loadProducts();
                            }
                        }
                    }
                }
            } else {
                // Failed search for the current keyword: spinners stop, isRequestingMore is
                // cleared so scrolling can retry, and the footer shows the error text.
                if (enteredKeyword.equalsIgnoreCase(searchEditText.getText().toString())) {
                    //End the footer
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    footerProgress.setVisibility(View.GONE);
                    footerEndsText.setVisibility(View.VISIBLE);
                    footerEndsText.setText(getString(R.string.popular_product_end_error));
                    isRequestingMore = false;

                    try {
                        analytics.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_search_products), AppGlobals.appConfig.getAppId() + "_" + searchEditText.getText().toString(), 1, "in_app_searches");
                    } catch (Exception e) {
                        new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                    TextView view = (TextView) findViewById(R.id.search_top_title_TextView);

                    // The title says "no results" only if the category view is hidden and nothing
                    // was found yet. Results already shown keep their title.
                    if (categoryListView.getVisibility() == View.VISIBLE) {
                        view.setText(getString(R.string.select_from_category));
                    } else {
                        if (products.size() < 1) {
                            view.setText(String.format("%s %s \"%s\"", getString(R.string.no_search_result), getString(R.string.msg_for), searchEditText.getText().toString().trim()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }


    /******************************************************************************************
     * SEARCH PRODUCTS FOR THE ENTERED KEYWORD
     *****************************************************************************************/
    private void loadProducts() {
        // Sends the box text and lastTag as request 7. The full-screen spinner shows only for a
        // first page; later pages rely on the footer spinner. Offline, it toasts and clears every
        // spinner and isRequestingMore, so a later scroll can retry.
        try {
            if (connectionDetector.isConnected()) {
                if (products != null && products.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                Bundle params = new Bundle();
                // The keyword is sent untrimmed. handleProductSearchResponse compares the reply's
                // keywords against the untrimmed box text, so both sides use the same string.
                params.putSerializable(getResources().getString(R.string.keywords), searchEditText.getText().toString());
                params.putString("TAG", lastTag);
                sendRequest(7, params);
                isRequestingMore = true;
            } else {

                //Show message
                showMessage(getString(R.string.check_internet));
                isRequestingMore = false;
                footerProgress.setVisibility(View.GONE);
                footerEndsText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Runs once the service is bound. Request 34 asks for the pagination flag, which
     * handlePaginationStatus stores in hasMorePages. Cached categories are shown straight away;
     * otherwise request 4 is sent.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        Bundle params = new Bundle();
        params.putString("TAG", getString(R.string.search));
        sendRequest(34, params);
        categories = categoryRepository.getCategories();
        if (categories != null && categories.size() != 0) {
            loadCategories();
        } else {
            requestCategories();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so no menu items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes the screen. The superclass call still runs for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates and binds a new adapter when onTextChanged has cleared it. Otherwise it refreshes
     * all rows. The adapter binds from the activity's products field. Making the grid visible also
     * hides the category list.
     */
    private void showProductGrid(ArrayList<Product> products, boolean isGridView) {
        productRecyclerView.setBackgroundColor(Color.WHITE);
        if (productAdapter == null) {
            productAdapter = new ProductAdapter(footerView, this);
            productRecyclerView.setAdapter(productAdapter);
        } else {
            productAdapter.notifyDataSetChanged();
        }
        productRecyclerView.setVisibility(View.VISIBLE);
        categoryListView.setVisibility(View.GONE);
    }

    /**
     * Routes service replies by msg.what, which matches the request code sent. Case 4 is handled
     * inline; the others call the matching handler method.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            boolean requestStatus;
            switch (msg.what) {
                case 4:
                    try {
                        // A category reply that succeeds shows the cache. A failure falls back to
                        // request 39 only when hasMorePages is true; otherwise the spinner is
                        // hidden.
                        requestStatus = msg.getData().getBoolean("REQUEST_STATUS");
                        if (requestStatus) {
                            loadCategories();
                        } else {
                            if (hasMorePages) {
                                progressBar.setVisibility(View.VISIBLE);
                                sendRequest(39, null);
                            } else {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), SearchProductActivity.this.getClass().getSimpleName()).execute();
                    }
                    break;
                case 7:
                    handleProductSearchResponse(msg);
                    break;
                case 10:
                    handleWishlistResponse(msg);
                    break;
                case 34:
                    handlePaginationStatus(msg);
                    break;
                case 39:
                    handleCollectionResponse(msg);
                    break;
                case 40:
                    handlePageResponse(msg);
                    break;
                default:
                    // Codes not listed here go to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Shows products followed by one footer row. The count is products.size()+1, or 1 when there
     * are none. Example: 6 products give positions 0–5 as products and 6 as the footer. With no
     * products, position 0 is the footer. The adapter reads the outer activity's products,
     * categoryRepository and isGridView.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        private final View footerView;
        /**
         * View type 1 is a product row; getItemViewType returns 2 for the footer.
         */
        private final int itemViewTypeProduct = 1;
        private Bitmap wishlistIcon = null, wishlistIconHover = null;
        private WishlistClickListener wishlistClickListener = null;
        private ShareClickListener shareClickListener = null;
        private final Context context;
        private Picasso picasso;


        /**
         * Decodes both heart bitmaps once. Every row shares them instead of decoding per bind.
         */
        public ProductAdapter(View footerView, Context context) {
            wishlistIcon = null;
            wishlistIconHover = null;
            wishlistClickListener = null;
            shareClickListener = null;
            this.context = context;
            this.footerView = footerView;
            picasso = Picasso.with(this.context);
            wishlistIcon = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon);
            wishlistIconHover = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.like_icon_hover);
            wishlistClickListener = new WishlistClickListener();
            shareClickListener = new ShareClickListener();
        }

        /**
         * Must agree with getItemCount. Footer is at products.size() when there are products,
         * otherwise at 0. getSpanSize uses this to give the footer full width.
         */
        public boolean isFooterPosition(int position) {
            boolean isFooter = false;

            if (products != null && products.size() > 0) {
                isFooter = position == products.size();
            } else {
                isFooter = position == 0;
            }
            return isFooter;
        }

        @Override
        public int getItemViewType(int position) {
            return isFooterPosition(position) ? 2 : itemViewTypeProduct;
        }

        /**
         * Type 1 inflates a grid or list item depending on isGridView. Type 2 wraps the single
         * shared footerView.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View v;
            switch (viewType) {
                case 1:

                    if (isGridView) {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
                        viewHolder = new ProductGridViewHolder(v);
                    } else {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, null);
                        viewHolder = new ProductListViewHolder(v);
                    }

                    break;
                case 2:
                    viewHolder = new FooterViewHolder(footerView);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only product rows are bound; the footer view is updated directly by the activity.
            switch (holder.getItemViewType()) {
                case 1:

                    if (isGridView) {
                        final ProductGridViewHolder gridViewHolder = (ProductGridViewHolder) holder;
                        final Product product = products.get(position);
                        // Recycled holders make the else branch necessary. Without it, a previous
                        // product's out-of-stock banner would remain visible.
                        if (product.isOutOfStock() == true) {
                            gridViewHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                        } else {
                            gridViewHolder.outOfStockLayout.setVisibility(View.INVISIBLE);
                        }
                        if (!TextUtils.isEmpty(product.getTitle())) {
                            // The grid renders the title through Html.fromHtml; the list branch
                            // sets the raw title text.
                            gridViewHolder.titleText.setText(Html.fromHtml(product.getTitle()));
                        } else {
                            gridViewHolder.titleText.setText("");
                        }
                        gridViewHolder.wishlistIcon.bringToFront();
                        // image loading
                        ArrayList<plobalapps.android.baselib.model.ProductImage> images = product.getImages();
                        final int homeItemImageWidth, homeItemImageHeight;
                        // The placeholder is set before loading so a recycled row does not briefly
                        // show the previous product's image.
                        gridViewHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                        if (images != null && images.size() > 0) {
                            final plobalapps.android.baselib.model.ProductImage image = images.get(0);
                            // Both sides come from the same height dimension, so the grid image is
                            // square.
                            homeItemImageWidth = (int) getResources().getDimension(R.dimen.home_page_item_height);
                            homeItemImageHeight = (int) getResources().getDimension(R.dimen.home_page_item_height);
                            // First attempt resizes and centre-crops. On error, the retry drops
                            // resize and centerCrop but keeps the transformation. A second failure
                            // shows the placeholder. The image spinner is hidden only in these
                            // callbacks.
                            picasso.load(image.getUrl()).resize(homeItemImageWidth, homeItemImageHeight).transform(new ru.truba.touchgallery.ResizeTransformation(this.context, homeItemImageWidth, homeItemImageHeight)).centerCrop().into(gridViewHolder.productImage, new com.squareup.picasso.Callback() {

                                @Override
                                public void onSuccess() {
                                    gridViewHolder.imageProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {

                                    //retry without resizing
                                    picasso.load(image.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(context, homeItemImageWidth, homeItemImageHeight)).into(gridViewHolder.productImage, new com.squareup.picasso.Callback() {

                                        @Override
                                        public void onSuccess() {
                                            gridViewHolder.imageProgress.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            gridViewHolder.imageProgress.setVisibility(View.GONE);
                                            gridViewHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                        }
                                    });
                                }
                            });
                        }

                        // Index -1 means the product is not in the wishlist. Any other index
                        // selects the highlighted heart.
                        int productAdded = categoryRepository.getWishlistIndex(product);
                        Bitmap bitmapToUse;
                        if (productAdded != -1) {
                            bitmapToUse = wishlistIconHover;
                        } else {
                            bitmapToUse = wishlistIcon;
                        }
                        gridViewHolder.wishlistIcon.setImageBitmap(bitmapToUse);
                        // Both icons carry the adapter position as their tag. The shared click
                        // listeners read it back to find the product.
                        gridViewHolder.wishlistIcon.setTag(Integer.valueOf(position));
                        gridViewHolder.wishlistIcon.setOnClickListener(wishlistClickListener);
                        gridViewHolder.shareIcon.setTag(Integer.valueOf(position));
                        gridViewHolder.shareIcon.setOnClickListener(shareClickListener);
                        // OR-ing keeps any existing paint flags and adds strike-through, so the
                        // compare price always renders crossed out.
                        gridViewHolder.mrpText.setPaintFlags(gridViewHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        try {
                            // Prices come from the first variant only. A positive discount is
                            // shown with "#.##", so 12.5 becomes "12.5", 33.333 becomes "33.33"
                            // and 20.0 becomes "20". The compare price shows only when it is above
                            // 0.
                            if (product.getVariants() != null && product.getVariants().size() > 0) {
                                Variant variant = product.getVariants().get(0);
                                float dicountedPrice = variant.getPrice();
                                gridViewHolder.discountedPriceText.setText(appDataHelper.formatPrice(String.valueOf(dicountedPrice)));
                                float discountPercent = variant.getDiscountPercent();
                                if (discountPercent > 0) {
                                    DecimalFormat numberFormat = new DecimalFormat("#.##");
                                    String discountText = numberFormat.format(discountPercent);
                                    gridViewHolder.discountPercentText.setVisibility(View.VISIBLE);

                                    gridViewHolder.discountPercentText.setText(String.format(getString(R.string.msg_percentage_off), discountText));
                                    float mrpPrice = variant.getComparePrice();
                                    if (mrpPrice > 0) {
                                        gridViewHolder.mrpText.setVisibility(View.VISIBLE);
                                        gridViewHolder.mrpText.setText(appDataHelper.formatPrice(String.valueOf(mrpPrice)));
                                    } else {
                                        gridViewHolder.mrpText.setVisibility(View.GONE);
                                    }
                                } else {
                                    gridViewHolder.mrpText.setVisibility(View.GONE);
                                    gridViewHolder.discountPercentText.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                        // Opens the details screen with the bound product. The scale-up animation
                        // starts from the tapped view's bounds.
                        gridViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", 0);
                                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                context.startActivity(intent, options.toBundle());
                            }
                        });
                        gridViewHolder.position = position;
                        gridViewHolder.itemView.setTag(product);
                    } else {
                        // List rows follow the grid logic with these differences: out of stock
                        // uses GONE instead of INVISIBLE, the title is plain text, the image uses
                        // separate width and height dimensions, and the share icon is made
                        // visible. Without a discount, the percent text is hidden with GONE.
                        final ProductListViewHolder listViewHolder = (ProductListViewHolder) holder;
                        final Product product = products.get(position);
                        if (product.isOutOfStock() == true) {
                            listViewHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                        } else {
                            listViewHolder.outOfStockLayout.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(product.getTitle())) {
                            listViewHolder.nameText.setText(product.getTitle());
                        } else {
                            listViewHolder.nameText.setText("");
                        }
                        listViewHolder.wishlistIcon.bringToFront();
                        // image loading
                        ArrayList<plobalapps.android.baselib.model.ProductImage> images = product.getImages();
                        listViewHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                        final int homeItemImageWidth, homeItemImageHeight;
                        if (images != null && images.size() > 0) {
                            final plobalapps.android.baselib.model.ProductImage image = images.get(0);
                            homeItemImageWidth = (int) getResources().getDimension(R.dimen.product_listitem_width);
                            homeItemImageHeight = (int) getResources().getDimension(R.dimen.product_listitem_height);
                            // Same two-step load as the grid: resized and centre-cropped first,
                            // then a retry without those, then the placeholder.
                            picasso.load(image.getUrl()).resize(homeItemImageWidth, homeItemImageHeight).transform(new ru.truba.touchgallery.ResizeTransformation(this.context, homeItemImageWidth, homeItemImageHeight)).centerCrop().into(listViewHolder.productImage, new com.squareup.picasso.Callback() {

                                @Override
                                public void onSuccess() {
                                    listViewHolder.imageProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {

                                    //retry without resizing
                                    picasso.load(image.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(context, homeItemImageWidth, homeItemImageHeight)).into(listViewHolder.productImage, new com.squareup.picasso.Callback() {

                                        @Override
                                        public void onSuccess() {
                                            listViewHolder.imageProgress.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onError() {
                                            listViewHolder.imageProgress.setVisibility(View.GONE);
                                            listViewHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                        }
                                    });
                                }
                            });
                        }

                        int productAdded = categoryRepository.getWishlistIndex(product);
                        Bitmap bitmapToUse;
                        if (productAdded != -1) {
                            bitmapToUse = wishlistIconHover;
                        } else {
                            bitmapToUse = wishlistIcon;
                        }
                        listViewHolder.wishlistIcon.setImageBitmap(bitmapToUse);
                        listViewHolder.wishlistIcon.setTag(Integer.valueOf(position));
                        listViewHolder.wishlistIcon.setOnClickListener(wishlistClickListener);
                        listViewHolder.shareIcon.setVisibility(View.VISIBLE);
                        listViewHolder.shareIcon.setTag(Integer.valueOf(position));
                        listViewHolder.shareIcon.setOnClickListener(shareClickListener);
                        listViewHolder.mrpText.setPaintFlags(listViewHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        try {
                            if (product.getVariants() != null && product.getVariants().size() > 0) {
                                Variant variant = product.getVariants().get(0);
                                float dicountedPrice = variant.getPrice();
                                listViewHolder.discountedPriceText.setText(appDataHelper.formatPrice(String.valueOf(dicountedPrice)));
                                float discountPercent = variant.getDiscountPercent();
                                if (discountPercent > 0) {
                                    DecimalFormat numberFormat = new DecimalFormat("#.##");
                                    String discountText = numberFormat.format(discountPercent);

                                    listViewHolder.discountPercentText.setVisibility(View.VISIBLE);
                                    listViewHolder.discountPercentText.setText(String.format(getString(R.string.msg_percentage_off), discountText));
                                    float mrpPrice = variant.getComparePrice();
                                    if (mrpPrice > 0) {
                                        listViewHolder.mrpText.setVisibility(View.VISIBLE);
                                        listViewHolder.mrpText.setText(appDataHelper.formatPrice(String.valueOf(mrpPrice)));
                                    } else {
                                        listViewHolder.mrpText.setVisibility(View.GONE);
                                    }
                                } else {
                                    listViewHolder.mrpText.setVisibility(View.GONE);
                                    listViewHolder.discountPercentText.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                        }
                        listViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", 0);
                                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                                context.startActivity(intent, options.toBundle());
                            }
                        });

                        listViewHolder.position = position;
                        listViewHolder.itemView.setTag(product);
                    }

                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer, even when there are no products.
            return (products != null && products.size() > 0) ? (products.size() + 1) : 1;
        }

        /**
         * Holds the grid item views. The position field is written on each bind.
         */
        public class ProductGridViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ProgressBar imageProgress;
            TextView titleText;
            ImageView productImage;
            ImageView wishlistIcon;
            LinearLayout outOfStockLayout;
            ImageView shareIcon;
            TextView discountedPriceText, mrpText, discountPercentText;
            int position;

            public ProductGridViewHolder(View v) {
                super(v);
                itemView = v;
                imageProgress = (ProgressBar) v.findViewById(R.id.product_grid_item_image_progressBar);
                titleText = (TextView) v.findViewById(R.id.txt_product_title);
                productImage = (ImageView) v.findViewById(R.id.imageview_product);
                wishlistIcon = (ImageView) v.findViewById(R.id.imageview_wish_icon);
                outOfStockLayout = (LinearLayout) v.findViewById(R.id.linear_layout_out_of_stock);
                shareIcon = (ImageView) v.findViewById(R.id.imageview_share_icon);
                discountedPriceText = (TextView) v.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) v.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) v.findViewById(R.id.txt_discount_percent);
            }
        }


        /**
         * Holds the list item views. The add-to-cart button is hidden once, when the holder is
         * created. The wishlist icon here is the imgView_remove_product view.
         */
        public class ProductListViewHolder extends RecyclerView.ViewHolder {

            View itemView;
            ProgressBar imageProgress;
            ImageView productImage;
            TextView nameText;
            TextView discountedPriceText, mrpText, discountPercentText;
            ImageView wishlistIcon;
            ImageView shareIcon;
            LinearLayout outOfStockLayout;

            int position;

            public ProductListViewHolder(View v) {
                super(v);
                itemView = v;
                imageProgress = (ProgressBar) v.findViewById(R.id.product_grid_item_image_progressBar);
                productImage = (ImageView) v.findViewById(R.id.imgView_product_image);
                nameText = (TextView) v.findViewById(R.id.txtView_product_name);
                discountedPriceText = (TextView) v.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) v.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) v.findViewById(R.id.txt_discount_percent);
                wishlistIcon = (ImageView) v.findViewById(R.id.imgView_remove_product);
                shareIcon = (ImageView) v.findViewById(R.id.imageview_share_icon);
                Button addToCart = (Button) v.findViewById(R.id.btn_add_to_cart);
                addToCart.setVisibility(View.GONE);
                outOfStockLayout = (LinearLayout) v.findViewById(R.id.linear_layout_out_of_stock);
            }
        }


        /**
         * Records the tapped position in selectedPosition, which holds only the most recent tap.
         * It toasts according to the product's current wishlist state, then sends request 10 with
         * TAG "add" and the product in either case. handleWishlistResponse refreshes the row
         * afterwards.
         */
        class WishlistClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                try {
                    selectedPosition = (Integer) view.getTag();
                    Product product = products.get(selectedPosition);
                    int productAdded = categoryRepository.getWishlistIndex(product);
                    if (productAdded != -1) {
                        showMessage(getResources().getString(R.string.remove_from_wishlist));
                    } else {
                        showMessage(getResources().getString(R.string.adding_to_wishlist));
                    }
                    Bundle params = new Bundle();
                    params.putString("TAG", getString(R.string.add));
                    params.putSerializable(getString(R.string.wish_list), product);
                    sendRequest(10, params);
                } catch (Exception e) {
                    new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * Wraps the shared footer view; no binding is needed.
         */
        public class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View v) {
                super(v);
            }
        }

        /**
         * Builds a plain-text share message from the HTML-rendered title. With deep links enabled
         * in appConfig, the link is the deep-link host, sub-url and product id. Otherwise it uses
         * the product URL. An empty title is rendered as a single space.
         */
        private class ShareClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                try {
                    int position = (Integer) v.getTag();
                    Product product = products.get(position);
                    Spanned productDescription = null;

                    if (!TextUtils.isEmpty(product.getTitle())) {
                        productDescription = Html.fromHtml(product.getTitle());
                    } else {
                        productDescription = Html.fromHtml(" ");
                    }
                    String shareMesage;
                    if (AppGlobals.appConfig != null && AppGlobals.appConfig.isDeepLinkEnabled()) {
                        shareMesage = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + productDescription + ".\n\n"
                                + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();
                    } else {
                        shareMesage = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + productDescription + ".\n\n" + product.getProductUrl();
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMesage);
                    // The chooser title names the product and the app.
                    startActivity(Intent.createChooser(intent, "Sharing " + productDescription + " via " + getString(R.string.app_name)));
                } catch (Exception e) {
                    new ExceptionReporter(SearchProductActivity.this, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        }

    }
}
