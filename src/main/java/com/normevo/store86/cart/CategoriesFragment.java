/*
 * Shows the store's categories in an expandable list, with an optional banner above it, a
 * load-more footer below it and an error view with a retry button. It asks the host activity for
 * data by sending numbered requests through ActivityRequestSender, and a Messenger hands the
 * replies to ResponseHandler, which passes each one by its code to a handle method. The categories
 * are always re-read from the shared DataManager cache rather than from the replies. The shared
 * flags loading, hasMorePages and initialLoadDone tie together the first fetch (requests 4 and
 * 19), the extra pages (39 and 40) asked for when the list is scrolled near its end, and the empty
 * or error state. A click on a row or on the banner opens a product list, a product detail screen
 * or a web view container, chosen by the item's type.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.ProductActivity;
import com.normevo.store86.activities.ProductDetailsActivity;
import com.normevo.store86.adapters.CategoryAdapter;
import com.normevo.store86.helpers.PriceFormatter;

import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.CategoryModel;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;

public class CategoriesFragment extends BaseFragment {
    ExpandableListView listView = null;
    /**
     * Built by the first updateListView call and only notified after that; onCreateView resets it
     * to null so each new view gets its own adapter.
     */
    CategoryAdapter adapter = null;
    private CategoryReceiver categoryReceiver;
    /**
     * Shared DataManager that holds the category list; the reply handlers only signal that it
     * changed and then re-read it.
     */
    private DataManager categoryCache;
    private ProgressBar progressBar, loadMoreProgressBar;
    private ImageView headerImage;
    private Messenger responseMessenger;
    private BannerModel bannerData;
    /**
     * The list shown by the adapter; the click listeners index it by group position, so it must
     * match what the adapter shows.
     */
    private ArrayList<CategoryModel> categories;
    private PriceFormatter appDetails;
    private View errorView, loadMoreFooter;
    private Button retryButton;
    private TextView errorText;
    private RelativeLayout headerDivider;
    /**
     * loading is true while a request is out whose reply will clear it, and the scroll listener
     * sends nothing while it is set. hasMorePages is written only by a successful 34 reply, so it
     * stays false until one arrives.
     */
    private boolean loading, hasMorePages;
    /**
     * Set by the first reply to request 4; until then refreshCategories does not ask for more
     * pages.
     */
    private boolean initialLoadDone = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new receiver is registered on every onCreateView call; onDestroyView() unregisters it.
        categoryReceiver = new CategoryReceiver();
        activity.registerReceiver(categoryReceiver, new IntentFilter("category_broadcast"));

        // Handler() binds to the looper of the thread that runs onCreateView, the main thread, so
        // replies are handled where views may be touched.
        responseMessenger = new Messenger(new ResponseHandler());

        initBaseFragment();

        View v = inflater.inflate(R.layout.categories_page, null);
        listView = (ExpandableListView) v.findViewById(R.id.explist_itemCategories);
        progressBar = (ProgressBar) v.findViewById(R.id.category_progressBar);

        View listHeader = inflater.inflate(R.layout.categories_page_list_header, null);
        headerDivider = (RelativeLayout) listHeader.findViewById(R.id.categoriesPage_header_divider_RelativeLayout);
        // Header and footer are added before updateListView calls setAdapter, the order ListView
        // requires for added views.
        listView.addHeaderView(listHeader);
        categoryCache = DataManager.getInstance(activity);
        // Found through listView because the image lives in the header view attached above.
        headerImage = (ImageView) listView.findViewById(R.id.categoriesPage_header_image);
        appDetails = PriceFormatter.getInstance(activity);
        errorView = v.findViewById(R.id.error_CategoriesPage);
        retryButton = (Button) v.findViewById(R.id.error_screen_retry_btn);
        errorText = (TextView) v.findViewById(R.id.error_screen_description);

        /*pagination stuff starts here*/
        loadMoreFooter = inflater.inflate(R.layout.load_more_footer, null);
        listView.addFooterView(loadMoreFooter);
        loadMoreProgressBar = (ProgressBar) loadMoreFooter.findViewById(R.id.load_more_progressBar);
        /*pagination stuff ends here*/

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same path as the first load; when online it hides the error view again
                // and shows the spinner.
                fetchCategories();
            }
        });

        Bundle bundle = new Bundle();
        bundle.putString("TAG", getResources().getString(R.string.category));
        // Sent on every view creation, whether or not the cache is filled, so that hasMorePages
        // gets set from its reply.
        requestData(34, bundle);

        adapter = null;
        categories = categoryCache.getCategories();

        // An empty or missing cache starts a network fetch. A filled cache is shown at once with
        // no 4 or 19 request, so the banner appears only if bannerData is still held from an
        // earlier reply.
        if (categories == null || categories.size() == 0) {
            fetchCategories();
        } else {
            refreshCategories();
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The host activity must implement ActivityRequestSender, or the cast throws; replies come
     * back through responseMessenger to ResponseHandler.
     */
    public void requestData(int what, Bundle bundle) {
        // When getActivity() returns null the request is dropped and no reply will ever reach the handler.
        if (getActivity() != null) {
            ((ActivityRequestSender) getActivity()).sendRequest(what, bundle, responseMessenger);
        }
    }

    @SuppressLint("HandlerLeak")
    private class ResponseHandler extends Handler {
        //		responses from activity
        @Override
        public void handleMessage(Message msg) {
            // Codes other than these five are ignored. Each handler returns early when the
            // fragment is no longer added, since it touches views and resources.
            switch (msg.what) {
                case 4:
                    handleInitialLoad(msg);
                    break;
                case 34:
                    handleCategoryListResponse(msg);
                    break;
                case 39:
                    handleLoadMoreResponse(msg);
                    break;
                case 40:
                    handleNextPageResponse(msg);
                    break;
                case 19:
                    handleBannersResponse(msg);
                    break;
            }
        }
    }

    private void handleCategoryListResponse(Message msg) {
        try {
            if (!isAdded()) return;
            Bundle b = msg.getData();
            // On a failed reply hasMorePages keeps its old value, which is false until a
            // successful reply sets it.
            if (b.getBoolean("REQUEST_STATUS")) {
                hasMorePages = b.getBoolean(getString(R.string.is_pagination));
            }
        } catch (Exception e) {
            new ExceptionReporter(getActivity(),
                    e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Replies are ignored while isAdded() is false.
     */
    private void handleInitialLoad(Message msg) {
        try {
            if (!isAdded()) return;
            // Both flags are set whatever the status, so a failed first load still ends the
            // loading state and lets refreshCategories ask for more pages later.
            initialLoadDone = true;
            loading = false;
            progressBar.setVisibility(View.GONE);
            Bundle b = msg.getData();
            boolean status = b.getBoolean("REQUEST_STATUS");
            // The banner is checked here as well because the 19 reply may arrive before or after
            // this one.
            if (bannerData != null && bannerData.getImage() != null) {
                showHeaderBanner();
            } else {
                hideHeaderBanner();
            }
            if (status) {
                // Success means the cache has been filled, so the list is re-read from it and
                // drawn.
                refreshCategories();
            } else {
                // On failure with more pages expected, request 39 is tried when online; with no
                // more pages the error or empty view decides what to show.
                if (hasMorePages) {
                    if (connectionDetector.isConnected()) {
                        requestData(39, null);
                    } else {
                        showMessage(getResources().getString(R.string.check_internet));
                    }
                } else {
                    updateEmptyState();
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(activity,
                    e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static flag is only reset here; nothing else in this class acts on it.
        if (MainMenuTypeThree.refreshOnResume) {
            MainMenuTypeThree.refreshOnResume = false;
        }
    }

    private void handleBannersResponse(Message msg) {
        try {
            if (!isAdded()) return;
            Bundle b = msg.getData();
            // A failed reply hides the header but keeps any banner stored earlier, so
            // updateEmptyState may still count it as content.
            if (b.getBoolean("REQUEST_STATUS")) {
                // The banner comes in the reply bundle under the get_banners string key; a null
                // value or one with no image hides the header.
                bannerData = (BannerModel) b.getSerializable(getString(R.string.get_banners));
                if (bannerData != null && bannerData.getImage() != null) {
                    showHeaderBanner();
                } else {
                    hideHeaderBanner();
                }
            } else {
                hideHeaderBanner();
            }
        } catch (Exception e) {
            new ExceptionReporter(activity,
                    e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    private void handleLoadMoreResponse(Message msg) {
        if (!isAdded()) return;
        Bundle b = msg.getData();
        boolean status = b.getBoolean("REQUEST_STATUS");
        // On success loading is cleared and both progress bars are hidden before the list is
        // redrawn from the cache-backed list.
        if (status) {
            b.getInt("collection_size");
            loading = false;
            progressBar.setVisibility(View.GONE);
            loadMoreProgressBar.setVisibility(View.GONE);
            updateListView();
        } else {
            // On failure, loading stays true, so the scroll listener sends nothing while the 40
            // request is made; its reply clears it again. When no 40 request follows (offline, or
            // no more pages expected), loading and the progress bars are cleared here, and with no
            // categories the error view offers a retry.
            loading = hasMorePages && connectionDetector.isConnected();
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (!loading) {
                loadMoreProgressBar.setVisibility(View.GONE);
                updateEmptyState();
            }
            if (hasMorePages) {
                if (connectionDetector.isConnected()) {
                    requestData(40, null);
                } else {
                    showMessage(getResources().getString(R.string.check_internet));
                }
            }
        }
    }

    private void handleNextPageResponse(Message msg) {
        if (!isAdded()) return;
        Bundle b = msg.getData();
        boolean status = b.getBoolean("REQUEST_STATUS");
        // Both bars are hidden and loading is cleared whatever the status, so a later scroll can
        // request again even after a failure.
        progressBar.setVisibility(View.GONE);
        loadMoreProgressBar.setVisibility(View.GONE);
        if (status) {
            b.getInt("collection_size");
        }
        loading = false;
        // The empty state is checked before the redraw, so an empty list shows the error view
        // while the adapter is still notified.
        updateEmptyState();
        updateListView();
    }

    private void fetchCategories() {
        // When online, the spinner is shown, the error view is hidden, and requests 4 and 19 are
        // sent. loading is set so scrolling sends no page requests until the 4 reply clears it.
        if (connectionDetector.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            requestData(4, null);
            requestData(19, null);
            loading = true;
        } else {
            // Offline, no request is sent; updateEmptyState shows the check_internet text when
            // there is neither a banner nor a category.
            progressBar.setVisibility(View.GONE);
            updateEmptyState();
        }
    }

    private void refreshCategories() {
        // Always re-reads the cache, so the categories field can point to a different list than
        // the one the adapter was built with.
        categories = categoryCache.getCategories();
        progressBar.setVisibility(View.GONE);
        if (categories == null || categories.size() == 0) {
            if (connectionDetector.isConnected()) {
                progressBar.setVisibility(View.VISIBLE);
                // Example: the first 4 reply succeeds, the cache is still empty and hasMorePages
                // is true, so request 39 goes out with the spinner shown and its reply goes to
                // handleLoadMoreResponse. Before the first 4 reply arrives, the spinner is hidden
                // again and the empty state is shown.
                if (hasMorePages && initialLoadDone) {
                    requestData(39, null);
                } else {
                    progressBar.setVisibility(View.GONE);
                    updateEmptyState();
                }
            } else {
                // Offline with nothing cached, only a message is shown; the error view is left
                // unchanged.
                showMessage(getResources().getString(R.string.check_internet));
            }
        } else {
            if (bannerData != null && bannerData.getImage() != null) {
                showHeaderBanner();
            } else {
                hideHeaderBanner();
            }
            progressBar.setVisibility(View.GONE);
            updateListView();
        }
    }

    private void updateListView() {
        // Only a non-empty list updates the empty state here; an empty list leaves the error view
        // as it was.
        if (categories.size() > 0) {
            updateEmptyState();
        }
        // The adapter keeps the list object it was built with, so later calls only notify it of
        // changes.
        if (adapter == null) {
            adapter = new CategoryAdapter(getActivity(), categories);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The scroll, group click and child click listeners are replaced on each call, so they
        // always use the current fields.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The cache is fetched again on each scroll callback, so its pagination flags are
                // read live.
                final DataManager cache = DataManager.getInstance(activity);
                boolean moreAllowed = cache.hasCollectionPagination();
                // A page request needs both the cache's own pagination flag and the hasMorePages
                // flag from the 34 reply.
                if (moreAllowed && hasMorePages) {
                    int lastVisibleItem = firstVisibleItem + visibleItemCount;

                    // The item counts here include the header and footer, but the threshold is set
                    // against the group count. Example: firstVisibleItem 10 and visibleItemCount 8
                    // give 18; with 20 categories, 18 + 3 = 21 >= 20, so a request is sent.
                    if (((lastVisibleItem + 3) >= categories.size())) {
                        try {
                            // Two stages: request 39 is sent until the cache reports all
                            // collections loaded, then request 40 until all pages are loaded.
                            // loading is set before sending because onScroll fires many times per
                            // scroll.
                            if (!loading && !cache.allCollectionsLoaded()) {
                                if (connectionDetector.isConnected()) {
                                    loading = true;
                                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                                    requestData(39, null);
                                } else {
                                    // Offline, the message is shown on each scroll callback that
                                    // reaches this branch.
                                    showMessage(getResources().getString(R.string.check_internet));
                                }
                            } else if (!loading && !cache.allPagesLoaded()) {
                                if (connectionDetector.isConnected()) {
                                    loading = true;
                                    loadMoreProgressBar.setVisibility(View.VISIBLE);
                                    requestData(40, null);
                                } else {
                                    showMessage(getResources().getString(R.string.check_internet));
                                }
                            }
                        } catch (Exception e) {
                            new ExceptionReporter(activity,
                                    e,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    CategoriesFragment.class.getSimpleName()).execute();
                        }
                    }
                }
            }
        });
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    final CategoryModel category = categories.get(groupPosition);
                    if (category != null) {
                        // A group with children toggles open or closed, and analytics is recorded
                        // only when it opens. Returning true consumes the click so
                        // ExpandableListView does not toggle the group a second time.
                        if (category.getChildren() != null && category.getChildren().size() > 0) {    //parent category
                            if (parent.isGroupExpanded(groupPosition)) {
                                parent.collapseGroup(groupPosition);
                            } else {
                                parent.expandGroup(groupPosition);
                                try {
                                    //Category click event here
                                    analyticsTracker.trackEvent(getString(R.string.category_productlist), getString(R.string.action_category_click), category.getId(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        } else {    //item without children
                            // Leaf types are matched case-insensitively against string resources;
                            // an unmatched type does nothing, and a null type throws into the
                            // outer catch.
                            if (category.getType().equalsIgnoreCase(getString(R.string.category))) {
                                try {
                                    //Category click event here
                                    analyticsTracker.trackEvent(getString(R.string.category_productlist), getString(R.string.action_category_click), category.getId(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(activity, ProductActivity.class);
                                intent.putExtra("ID", category.getId());
                                intent.putExtra(getString(R.string.title), category.getTitle());

                                // This changes the model object held in the categories list
                                // itself, not a copy, before it is put into the intent.
                                category.setUrl("");

                                intent.putExtra(getString(R.string.categorymodel), category);
                                activity.startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            } else if (category.getType().equalsIgnoreCase(getString(R.string.product))) {
                                try {
                                    Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                    // PriceFormatter turns the category model into the product
                                    // passed under TAG; ID is passed as 0.
                                    intent.putExtra("TAG", appDetails.toProduct(category));
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    new ExceptionReporter(activity,
                                            e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            CategoriesFragment.class.getSimpleName()).execute();
                                }
                            } else if (category.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                try {
                                    // A web view opens only when the url is non-empty and is not
                                    // the literal text "null"; otherwise the click does nothing.
                                    if (!TextUtils.isEmpty(category.getUrl()) &&
                                            !category.getUrl().equalsIgnoreCase("null")) {
                                        JSONObject oj = new JSONObject();
                                        if (!TextUtils.isEmpty(category.getTitle())) {
                                            oj.put("feature_name", category.getTitle());
                                        } else {
                                            // A single space stands in for a missing title so that
                                            // feature_name is never empty.
                                            oj.put("feature_name", " ");
                                        }
                                        oj.put("container_id", "4");
                                        oj.put("app_details", appDetails.getAppDetails());
                                        JSONObject oj2 = new JSONObject();
                                        oj2.put("webview_url", category.getUrl());
                                        oj.put("elements_json", oj2);

                                        Intent intent = new Intent(activity, MainActivityContainer.class);
                                        // The container receives the settings as one JSON string
                                        // holding feature_name, container_id "4", app_details and
                                        // elements_json with the webview_url.
                                        intent.putExtra("feature_details", oj.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ExceptionReporter(getActivity(),
                                            e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            CategoriesFragment.class.getSimpleName()).execute();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    new ExceptionReporter(activity,
                            e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            CategoriesFragment.class.getSimpleName()).execute();
                }
                // Leaf clicks and null categories return false, so the list still runs its default
                // click handling.
                return false;
            }
        });

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                try {
                    // Child positions index the group's children; a group with no children opens
                    // nothing.
                    if (categories.get(groupPosition).getChildren() != null && categories.get(groupPosition).getChildren().size() > 0) {
                        CategoryModel category = categories.get(groupPosition).getChildren().get(childPosition);
                        if (category != null) {
                            if (category.getType().equalsIgnoreCase(getString(R.string.category))) {
                                try {
                                    //Category click event here
                                    analyticsTracker.trackEvent(getString(R.string.category_productlist), getString(R.string.action_subcategory_click), "cId_" + category.getParentId() + "_sId_" + category.getId(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(activity, ProductActivity.class);
                                intent.putExtra("ID", category.getId());
                                intent.putExtra(getString(R.string.title), category.getTitle());

                                // As with group clicks, the url is cleared on the shared child
                                // model before it goes into the intent.
                                category.setUrl("");

                                intent.putExtra(getString(R.string.categorymodel), category);
                                activity.startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                            } else if (category.getType().equalsIgnoreCase(getString(R.string.product))) {
                                try {
                                    Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                    intent.putExtra("TAG", appDetails.toProduct(category));
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    new ExceptionReporter(activity,
                                            e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            CategoriesFragment.class.getSimpleName()).execute();
                                }
                            } else if (category.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                try {
                                    // Same rule as for group rows: an empty url or the text "null"
                                    // opens nothing.
                                    if (!TextUtils.isEmpty(category.getUrl()) &&
                                            !category.getUrl().equalsIgnoreCase("null")) {
                                        JSONObject oj = new JSONObject();
                                        if (!TextUtils.isEmpty(category.getTitle())) {
                                            oj.put("feature_name", category.getTitle());
                                        } else {
                                            oj.put("feature_name", " ");
                                        }
                                        oj.put("container_id", "4");
                                        oj.put("app_details", appDetails.getAppDetails());
                                        JSONObject oj2 = new JSONObject();
                                        oj2.put("webview_url", category.getUrl());
                                        oj.put("elements_json", oj2);
                                        Intent intent = new Intent(activity, MainActivityContainer.class);
                                        intent.putExtra("feature_details", oj.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ExceptionReporter(getActivity(),
                                            e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            CategoriesFragment.class.getSimpleName()).execute();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    new ExceptionReporter(activity,
                            e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            CategoriesFragment.class.getSimpleName()).execute();
                }
                // Always false, so the list's default child click handling runs after any screen
                // is opened here.
                return false;
            }
        });
    }

    private void showHeaderBanner() {
        // Callers check that bannerData and its image exist before calling, so the image is
        // non-null on every path in this class.
        final ProductImage bannerImage = bannerData.getImage();

        if (bannerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
            headerDivider.setVisibility(View.VISIBLE);

            // Picasso loads the image in the background; if loading fails, the callback hides the
            // image and the divider.
            Picasso.with(getActivity()).load(bannerImage.getUrl())
                    .into(headerImage, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            headerImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            hideHeaderBanner();
                        }
                    });
            // The listener reads bannerData when clicked, so a later banner reply changes where
            // the click leads without setting a new listener.
            headerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (bannerData.getType().equalsIgnoreCase(getString(R.string.category))) {
                            CategoryModel category = bannerData.getCategoryModel();
                            Intent intent = new Intent(v.getContext(), ProductActivity.class);
                            // The id and title come from the banner itself; the category model
                            // extra is added only when the banner carries one. No transition
                            // animation is set here.
                            intent.putExtra("ID", bannerData.getId());
                            intent.putExtra(getString(R.string.title), bannerData.getTitle());

                            if (category != null) {
                                intent.putExtra(getString(R.string.categorymodel), category);
                            }
                            startActivity(intent);
                        } else if (bannerData.getType().equalsIgnoreCase(getString(R.string.product))) {
                            try {
                                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", appDetails.toProduct(bannerData));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                            } catch (Exception e) {
                                new ExceptionReporter(activity,
                                        e,
                                        getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key),
                                        CategoriesFragment.class.getSimpleName()).execute();
                            }
                        } else if (bannerData.getType().equalsIgnoreCase(getString(R.string.webview))) {
                            try {
                                // Unlike list rows, only an empty url is checked here; the title
                                // is used as it is.
                                if (!TextUtils.isEmpty(bannerData.getUrl())) {
                                    JSONObject oj = new JSONObject();
                                    oj.put("feature_name", bannerData.getTitle());
                                    oj.put("container_id", "4");
                                    oj.put("app_details", appDetails.getAppDetails());
                                    JSONObject oj2 = new JSONObject();
                                    oj2.put("webview_url", bannerData.getUrl());
                                    oj.put("elements_json", oj2);
                                    Intent intent = new Intent(activity, MainActivityContainer.class);
                                    intent.putExtra("feature_details", oj.toString());
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                new ExceptionReporter(getActivity(),
                                        e,
                                        getResources().getString(R.string.app_id),
                                        getResources().getString(R.string.api_key),
                                        CategoriesFragment.class.getSimpleName()).execute();
                            }
                        }
                    } catch (Exception e) {
                        new ExceptionReporter(getActivity(),
                                e,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key),
                                CategoriesFragment.class.getSimpleName()).execute();
                    }
                }
            });
        } else {
            hideHeaderBanner();
        }
    }

    private void hideHeaderBanner() {
        // The divider is hidden with the image so no empty header line is left above the list.
        headerDivider.setVisibility(View.GONE);
        headerImage.setVisibility(View.GONE);
    }

    private void updateEmptyState() {
        if (!isAdded()) return;
        // Content exists when there is a banner image or at least one category; either keeps the
        // list visible.
        if ((bannerData != null && bannerData.getImage() != null) ||
                (categories != null && categories.size() > 0)) {
            errorView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            // Example: offline, with no banner and no categories, the error view shows the
            // check_internet text and the list and spinner are hidden.
            if (!connectionDetector.isConnected()) {
                errorText.setText(getResources().getString(R.string.check_internet));
            } else {
                errorText.setText(getResources().getString(R.string.error_msg));
            }
            errorView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public class CategoryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            // A missing type extra makes the comparison below throw inside the try, and the error
            // is reported.
            String type = data.getStringExtra("type");
            try {
                if (type.equalsIgnoreCase(getString(R.string.category))) {
                    updateListView();
                } else if (type.equalsIgnoreCase(getString(R.string.custom_collection))) {
                    int size = data.getIntExtra("size", 0);
                    // The list is redrawn only when the size extra equals 50; an absent extra
                    // defaults to 0, so it never triggers a redraw.
                    if (size == 50)
                        updateListView();
                } else if (type.equalsIgnoreCase(getString(R.string.smart_collection))) {
                    updateListView();
                }
            } catch (Exception e) {
                new ExceptionReporter(activity,
                        e,
                        getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so each view's receiver is removed when that
        // view is destroyed.
        activity.unregisterReceiver(categoryReceiver);
    }
}
