/*
 * Builds a store home screen: a two-column product grid whose header holds a swipeable slider of
 * featured banners and a stack of collection banners, and whose footer shows paging progress or
 * end-of-list text. Data arrives asynchronously. sendRequest hands a numbered request and a
 * Messenger to the host activity, and MessageHandler routes each reply by msg.what to the banner,
 * slider, wishlist, product-page or title handler. Products collect in a static list that
 * ProductGridAdapter reads directly, and scrolling near its end asks for the next page. A
 * pendingRequests counter goes up on send and down in the handlers, and when it reaches zero
 * updateEmptyState chooses between the error view and the grid.
 */
package com.normevo.store86.cart;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.normevo.store86.R;
import com.normevo.store86.activities.ActivityRequestSender;
import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.ProductActivity;
import com.normevo.store86.activities.ProductDetailsActivity;
import com.normevo.store86.helpers.PriceFormatter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.model.BannerModel;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.Variant;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;

/**
 * Views and data are created in onCreateView, refreshed from DataManager caches in onStart, and
 * then updated only by the MessageHandler reply handlers and by click listeners.
 */
public class HomeFragment extends BaseFragment
{
    /**
     * Raised by sendRequest for every request id except 11 and 38, and lowered once by the
     * matching reply handler. The slider, banner, product and config handlers call
     * updateEmptyState when it falls to exactly zero.
     */
    int pendingRequests = 0;
    /**
     * Static and shared with ProductGridAdapter through HomeFragment.products, so every instance
     * sees the same list. Adapter position p shows products.get(p - 1) because position 0 is the
     * header.
     */
    public static ArrayList<Product> products;
    private GridLayoutManager gridLayoutManager;
    private TextView titleText;
    private TextView endText;
    private BannerPagerAdapter pagerAdapter;
    private RecyclerView productGrid;
    private RelativeLayout endView;
    /**
     * Limits the offline toast to once per run of near-end scroll events. Any scroll event that is
     * not near the end clears it.
     */
    boolean internetWarningShown = false;
    private ProductGridAdapter gridAdapter;
    /**
     * Collections shown in bannerContainer, already passed through filterDisplayable. Each banner
     * view is tagged with its index in this list, and bannerClickListener uses that tag to look
     * the banner up here.
     */
    private ArrayList<BannerModel> banners;
    /**
     * Slider items, also filtered. BannerPagerAdapter.getCount reads this list's size on every
     * call, so it must be non-null whenever the pager has that adapter attached.
     */
    private ArrayList<BannerModel> featuredItems;
    private PriceFormatter productFormatter;
    private LinearLayout bannerContainer;
    private ViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private View errorView;
    private ProgressBar progressBar;
    private Button retryButton;
    private RelativeLayout popularView;
    private TextView errorDescription;
    private View endDivider;
    /**
     * Paging cursor. It is sent as "TAG" with each product page request and replaced by the "TAG"
     * value of every successful page reply.
     */
    private String pagingTag = "";
    private DataManager dataManager;
    private ProgressBar footerProgress;
    /**
     * True from the moment loadMoreProducts sends a page request until handleProductsResponse
     * runs. While it is set, the scroll listener sends no further page requests.
     */
    private boolean loadingMore = false;
    /**
     * Copied from "products_end" in each successful page reply. Once it is true, scrolling stops
     * requesting pages and the footer shows its end text instead.
     */
    private boolean productsEnd = false;
    /**
     * Index into products of the last wishlist tap, and -1 until the first tap. The wishlist reply
     * refreshes adapter position selectedPosition + 1 to skip the header.
     */
    private int selectedPosition = -1;

    /**
     * Home page constructor.
     */
    public HomeFragment() {
        // Because the list is static, constructing a new fragment discards every product gathered
        // by an earlier instance. Paging restarts from an empty cursor.
        products = new ArrayList<>();
        pagingTag = "";
    }


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the page and wires the grid adapter, header, footer and scroll paging. When online,
     * it sends requests 11 and 38 and asks for the first product page if none are held yet. When
     * products already exist, as on a recreated view, it only refreshes the title with request 29.
     * The footer views are looked up before the adapter is built because both the scroll listener
     * and the adapter use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.home_screen_page, null);
        View footer = inflater.inflate(R.layout.home_page_footer, productGrid, false);
        endView = ((RelativeLayout) footer.findViewById(R.id.home_screen_collections_popular_product_end_view));
        footerProgress = ((ProgressBar) footer.findViewById(R.id.home_screen_collections_popular_product_progress));
        endText = ((TextView) footer.findViewById(R.id.home_screen_collections_popular_product_ends_textview));
        endDivider = footer.findViewById(R.id.no_more_product_divider);
        productGrid = ((RecyclerView) layout.findViewById(R.id.home_screen_collections_popular_product_gridview));
        // Two columns. The span lookup set below makes the header and footer rows span both
        // columns.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        productGrid.setLayoutManager(gridLayoutManager);
        productGrid.setHasFixedSize(true);
        // Pages on scroll. Near the end it sends a page request, or warns once when offline.
        // Otherwise it shows the offline or no-more-products footer text.
        productGrid.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // This is an adapter position, so it counts the header. For example, with 20
                // products the positions run from 0 (header) to 21 (footer). A last visible
                // position of 17 gives 17 + 3 = 20 >= 20, which triggers the next page.
                int lastVisiblePos = gridLayoutManager.findLastVisibleItemPosition();
                if (!products.isEmpty())
                {
                    int numItemsToSearch = 3;
                    int nextPos = lastVisiblePos + numItemsToSearch;
                    if (nextPos >= products.size())
                    {
                        try
                        {
                            // Returning while a page is in flight or the list has ended stops a
                            // burst of scroll events from sending duplicate requests. It also
                            // skips the footer-text logic further down.
                            if (loadingMore || productsEnd)
                            {
                                return;
                            }
                            else
                            {
                                footerProgress.setVisibility(View.VISIBLE);
                            }
                            // When online, any end message is hidden before the request so the
                            // footer spinner shows alone. When offline, the spinner is hidden
                            // again and the toast appears only once until internetWarningShown is
                            // cleared.
                            if (connectionDetector.isConnected())
                            {
                                if (endText.getVisibility() == View.VISIBLE)
                                {
                                    endText.setVisibility(View.GONE);
                                    endDivider.setVisibility(View.GONE);
                                }
                                loadMoreProducts();
                            }
                            else
                            {
                                footerProgress.setVisibility(View.GONE);
                                if (!internetWarningShown) {
                                    showMessage(getString(R.string.check_internet));
                                    internetWarningShown = true;
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), HomeFragment.class.getSimpleName()).execute();
                        }
                        // Every near-end event stops here, so internetWarningShown is only cleared
                        // by an event that is not near the end.
                        return;
                    }

                }

                internetWarningShown = false;
                // The error text is set only while endText is hidden, so a message that is already
                // showing is not replaced on every scroll event.
                if (!connectionDetector.isConnected())
                {
                    /**
                     * Internet not available
                     */
                    footerProgress.setVisibility(View.GONE);
                    if (endText.getVisibility() == View.GONE)
                    {
                        endText.setText(R.string.popular_product_end_error);
                        endText.setVisibility(View.VISIBLE);
                        endDivider.setVisibility(View.VISIBLE);
                    }
                }
                else if (productsEnd)
                {
                    /**
                     * no more products to show
                     */
                    endText.setText(R.string.no_more_products);
                    endText.setVisibility(View.VISIBLE);
                    endDivider.setVisibility(View.VISIBLE);
                }
            }
        });
        // The adapter throws IllegalArgumentException for a null header, so the header must be
        // inflated first. The same header and footer View objects are reused for every bind.
        View headerView = inflater.inflate(R.layout.home_page_header, productGrid, false);
        gridAdapter = new ProductGridAdapter(headerView, footer, activity, true);
        productGrid.setAdapter(gridAdapter);
        titleText = ((TextView) headerView.findViewById(R.id.home_screen_collections_popular_product_textview));
        viewPager = ((ViewPager) headerView.findViewById(R.id.pager));
        // The slider, indicator and collection container start hidden. showBannerSlider and
        // populateBanners reveal them only once there is data to show.
        viewPager.setVisibility(View.GONE);
        bannerContainer = ((LinearLayout) headerView.findViewById(R.id.home_screen_collections_LinearLayout));
        bannerContainer.setVisibility(View.GONE);
        popularView = ((RelativeLayout) headerView.findViewById(R.id.home_screen_popularproducts_view));
        pagerAdapter = new BannerPagerAdapter(getActivity());
        productFormatter = PriceFormatter.getInstance(activity);
        dataManager = DataManager.getInstance(activity);
        pageIndicator = ((CirclePageIndicator) headerView.findViewById(R.id.indicator));
        pageIndicator.setVisibility(View.GONE);
        // Header and footer positions return the full span count (2), so each takes a whole row,
        // and each product cell takes one column.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override public int getSpanSize(int position)
            {
                if ((gridAdapter.isHeaderPosition(position)) || (gridAdapter.isFooterPosition(position))) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        pageIndicator.setSnap(true);
        // The indicator dots use the theme colour reported by analyticsTracker, and setSnap makes
        // the filled dot jump from page to page instead of sliding with the swipe.
        pageIndicator.setFillColor(analyticsTracker.getThemeColor());
        pageIndicator.setRadius(getResources().getDimension(R.dimen.top_margin_4));
        progressBar = ((ProgressBar) layout.findViewById(R.id.home_screen_progressBar));
        errorView = layout.findViewById(R.id.error_HomeScreen);
        retryButton = ((Button) layout.findViewById(R.id.error_screen_retry_btn));
        errorDescription = ((TextView) layout.findViewById(R.id.error_screen_description));
        // Requests 11 and 38 do not touch pendingRequests, and MessageHandler has no case for
        // them, so their replies go to the default Handler.handleMessage. When offline,
        // updateEmptyState decides right away whether to show the error view.
        if (connectionDetector.isConnected())
        {
            sendRequest(11, null);
            sendRequest(38, null);
        }
        else
        {
            updateEmptyState();
        }
        // The first page is requested only when no products are held and no page is in flight.
        // featuredItems and banners are assigned in onStart, so on a first creation they are still
        // null here and loadMoreProducts shows the full-screen progress bar instead of the footer
        // spinner.
        if ((products != null) && (products.size() < 1))
        {
            if (!loadingMore)
            {
                if (connectionDetector.isConnected())
                {
                    endText.setVisibility(View.GONE);
                    endDivider.setVisibility(View.GONE);
                    if (((featuredItems != null) && (featuredItems.size() > 0)) || ((banners != null) && (banners.size() > 0))) {
                        footerProgress.setVisibility(View.VISIBLE);
                    }
                    loadMoreProducts();
                }
                else
                {
                    showMessage(getString(R.string.check_internet));
                    this.loadingMore = false;
                }
            }
        }
        else if ((products != null) && (products.size() > 0)) {
            sendRequest(29, null);
        }
        // Retry re-requests the slider (2), the collections (3) and a product page (18) that
        // continues from the current cursor and size. Each of the three raises pendingRequests, so
        // updateEmptyState runs once all three replies have been handled.
        this.retryButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (connectionDetector.isConnected())
                {
                    progressBar.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    sendRequest(2, null);
                    sendRequest(3, null);
                    Bundle nxtPgReq = new Bundle();
                    nxtPgReq.putString("TAG", pagingTag);
                    nxtPgReq.putInt("SIZE", products.size());
                    sendRequest(18, nxtPgReq);
                }
                else
                {
                    errorView.setVisibility(View.VISIBLE);
                    errorDescription.setText(getResources().getString(R.string.check_internet));
                }
            }
        });
        return layout;
    }

    /**
     * Sends one product page request (18) carrying the cursor, the current count and, when any
     * exist, the last product. For example, with 40 products it sends SIZE 40 and
     * products.get(39). loadingMore is set before sending, and handleProductsResponse clears it.
     * Failures are reported through ExceptionReporter instead of being thrown.
     */
    private void loadMoreProducts()
    {
        try
        {
            if (connectionDetector.isConnected())
            {
                this.loadingMore = true;
                try
                {
                    Bundle nxtPgReq = new Bundle();
                    nxtPgReq.putString("TAG", this.pagingTag);
                    // Only one spinner shows at a time. With products present the full-screen bar
                    // is hidden. On an empty list the full-screen bar is shown unless the footer
                    // spinner is already visible.
                    if ((products != null) && (products.size() > 0))
                    {
                        this.progressBar.setVisibility(View.GONE);
                        nxtPgReq.putSerializable(getString(R.string.product_list), products.get(products.size() - 1));
                        nxtPgReq.putInt("SIZE", products.size());
                    }
                    else
                    {
                        if (this.footerProgress.getVisibility() != View.VISIBLE) {
                            this.progressBar.setVisibility(View.VISIBLE);
                        }
                        nxtPgReq.putInt("SIZE", 0);
                    }
                    sendRequest(18, nxtPgReq);
                }
                catch (Exception e)
                {
                    new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
            else
            {
                // When offline, the flag is cleared right away because no reply will arrive to
                // clear it.
                showMessage(getString(R.string.check_internet));
                this.loadingMore = false;
                this.footerProgress.setVisibility(View.GONE);
                this.endText.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reloads the collections and slider from the DataManager caches, and requests from the
     * network only the lists that are empty, and only when online. It then lines up the grid,
     * error, spinner and footer-text visibility with the product list and productsEnd.
     * filterDisplayable calls size() on what DataManager returns, so those getters must not return
     * null.
     */
    @Override public void onStart()
    {
        this.banners = filterDisplayable(this.dataManager.getCollections());
        this.featuredItems = filterDisplayable(DataManager.getSliderBanners());
        // When the cached collections are empty, request 3 is sent and handleBannersResponse fills
        // them later. When there is cached data, the banners are rendered at once with no network
        // call.
        if ((this.banners == null) || (this.banners.size() == 0)) {
            if (connectionDetector.isConnected()) {
                sendRequest(3, null);
            }
        }
        else {
            this.progressBar.setVisibility(View.GONE);
            populateBanners(this.banners);
        }
        if ((this.featuredItems == null) || (this.featuredItems.size() == 0)) {
            if (connectionDetector.isConnected()) {
                sendRequest(2, null);
            }
        }
        else {
            showBannerSlider();
        }
        // With products held, the error view and full-screen bar are hidden and the grid is shown.
        // popularView is made visible only if the grid had been hidden.
        if ((products != null) && (products.size() > 0))
        {
            if (this.errorView.getVisibility() == View.VISIBLE) {
                this.errorView.setVisibility(View.GONE);
            }
            if (this.productGrid.getVisibility() == View.GONE) {
                this.popularView.setVisibility(View.VISIBLE);
            }
            this.productGrid.setVisibility(View.VISIBLE);
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                this.progressBar.setVisibility(View.GONE);
            }
        }
        // Footer text choice. If the list has ended, endText keeps whatever it last said.
        // Otherwise it is hidden when online and shows the end error when offline. With no
        // products it shows the internet-unavailable text only when offline.
        if ((products != null) && (products.size() > 0)) {
            if (this.productsEnd)
            {
                this.endText.setVisibility(View.VISIBLE);
                this.endDivider.setVisibility(View.VISIBLE);
                this.footerProgress.setVisibility(View.GONE);
            }
            else if (connectionDetector.isConnected())
            {
                this.endText.setVisibility(View.GONE);
                this.endDivider.setVisibility(View.GONE);
            }
            else
            {
                this.endText.setText(getString(R.string.popular_product_end_error));
                this.endText.setVisibility(View.VISIBLE);
                this.endDivider.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (this.productsEnd)
            {
                this.endText.setVisibility(View.VISIBLE);
                this.endDivider.setVisibility(View.VISIBLE);
                this.footerProgress.setVisibility(View.GONE);
            }
            else if (!connectionDetector.isConnected())
            {
                this.endText.setText(getString(R.string.internet_unavailble));
                this.endText.setVisibility(View.VISIBLE);
                this.endDivider.setVisibility(View.VISIBLE);
            }
        }
        // Rebinding every row picks up wishlist changes made elsewhere, because each bind reads
        // the wishlist state from dataManager.
        if (this.gridAdapter != null) {
            this.gridAdapter.notifyDataSetChanged();
        }
        super.onStart();
    }

    /**
     * Setting the adapter again makes the ViewPager rebuild its pages from the current
     * featuredItems, so this method can be called again after the list is replaced.
     */
    private void showBannerSlider()
    {
        this.productGrid.setVisibility(View.VISIBLE);
        this.popularView.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.viewPager.setVisibility(View.VISIBLE);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.pageIndicator.setVisibility(View.VISIBLE);
        this.pageIndicator.setViewPager(this.viewPager);
        updateEmptyState();
    }

    /**
     * Rebuilds bannerContainer from the given list. Each view is tagged with its index i and
     * bannerClickListener resolves the tag against this.banners, so callers pass this.banners. A
     * null or empty list only hides the container and returns without calling updateEmptyState.
     */
    private void populateBanners(ArrayList<BannerModel> banners)
    {
        final int[] colors = {getResources().getColor(R.color.home_green_color), getResources().getColor(R.color.home_blue_color), getResources().getColor(R.color.home_red_color), getResources().getColor(R.color.home_yellow_color)};
        if ((banners == null) || (banners.size() <= 0))
        {
            this.bannerContainer.setVisibility(View.GONE);
            return;
        }
        this.bannerContainer.setVisibility(View.VISIBLE);
        this.productGrid.setVisibility(View.VISIBLE);
        this.popularView.setVisibility(View.VISIBLE);
        // Clearing the container first stops repeated calls, from onStart and from banner replies,
        // from stacking duplicate rows.
        this.bannerContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final Picasso loader = Picasso.with(getContext());
        for (int i = 0; i < banners.size(); i++)
        {
            ProductImage image = ((BannerModel)banners.get(i)).getImage();
            if (image != null)
            {
                final String url = image.getUrl();
                final int colorIndex = i % colors.length;
                if (!TextUtils.isEmpty(url))
                {
                    View itemLayout = inflater.inflate(R.layout.home_page_collection_image_layout, null);
                    final ImageView bannerImage = (ImageView)itemLayout.findViewById(R.id.popular_offer_1);
                    RelativeLayout imageLayout = (RelativeLayout)itemLayout.findViewById(R.id.home_page_collection_image_layout);
                    // Each banner spans the full width at the fixed item height.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.home_page_item_height));
                    imageLayout.setLayoutParams(layoutParams);
                    // The tag is the index in the list passed in. The click listener parses it
                    // back with Integer.parseInt.
                    itemLayout.setTag(Integer.valueOf(i));
                    // The first attempt resizes to screen width by item height and centre-crops.
                    // For example, a 1080-pixel-wide screen asks for 1080 by item-height pixels.
                    // On failure the image is loaded again with a ResizeTransformation and no
                    // crop.
                    loader.load(url).resize(screenWidth, (int)getResources().getDimension(R.dimen.home_page_item_height)).centerCrop().into(bannerImage, new com.squareup.picasso.Callback()
                    {
                        @Override public void onError()
                        {
                            // Fragment.getResources throws IllegalStateException once the fragment
                            // is detached, so the retry runs only while it is still added.
                            if (isAdded())
                            {
                                loader.load(url).transform(new ru.truba.touchgallery.ResizeTransformation(activity, screenWidth, (int)getResources().getDimension(R.dimen.home_page_item_height))).into(bannerImage, new com.squareup.picasso.Callback()
                                {
                                    @Override public void onSuccess() {}

                                    @Override public void onError() {}
                                });
                            }
                        }

                        @Override public void onSuccess() {}
                    });
                    itemLayout.setOnClickListener(bannerClickListener);
                    this.bannerContainer.addView(itemLayout);
                }
            }
        }
        updateEmptyState();
    }

    @Override public void onDestroyView()
    {
        this.progressBar.setVisibility(View.GONE);
        super.onDestroyView();
    }

    /**
     * On a successful reply the tapped product's row is rebound, which re-reads the wishlist state
     * and swaps the heart icon. The counter is lowered without an isAdded check and without
     * calling updateEmptyState.
     */
    private void handleWishlistResponse(Message msg)
    {
        try
        {
            boolean reqStatus = msg.getData().getBoolean("REQUEST_STATUS");
            if ((reqStatus) && (this.gridAdapter != null))
            {
                // getItemViewType(0) is the header type 0, so the refresh runs on every successful
                // reply. For example, a tap on products index 4 refreshes adapter position 5.
                if (this.gridAdapter.getItemViewType(0) == 0) {
                    this.gridAdapter.notifyItemChanged(this.selectedPosition + 1);
                } else if (this.gridAdapter.isHeaderPosition(this.selectedPosition)) {}
            }
            this.pendingRequests -= 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles taps on collection banners. The view tag gives the index into banners, and the
     * banner type is matched case-insensitively against string resources. Category and
     * sub-category types open ProductActivity, product types open ProductDetailsActivity, and
     * webview types open MainActivityContainer. Any other type does nothing.
     */
    private final View.OnClickListener bannerClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Tags set in populateBanners are never -1, so the toast branch at the end runs only
            // when banners is null.
            int position = Integer.parseInt(v.getTag().toString());
            if ((position != -1) && (HomeFragment.this.banners != null))
            {
                BannerModel banner = (BannerModel)HomeFragment.this.banners.get(position);
                if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.category)))
                {
                    try
                    {
                        // Long.valueOf throws NumberFormatException for an id that is not numeric.
                        // The catch then skips the analytics event, but the screen still opens.
                        HomeFragment.this.analyticsTracker.trackEvent("banner-click", "category", ((BannerModel)HomeFragment.this.banners.get(position)).getUrl(), Long.valueOf(((BannerModel)HomeFragment.this.banners.get(position)).getId()).longValue());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(v.getContext(), ProductActivity.class);
                    intent.putExtra("ID", ((BannerModel)HomeFragment.this.banners.get(position)).getId());
                    intent.putExtra(HomeFragment.this.getString(R.string.title), ((BannerModel)HomeFragment.this.banners.get(position)).getTitle());
                    intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), banner.getCategoryModel());
                    HomeFragment.this.startActivity(intent);
                    HomeFragment.this.getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
                else if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.sub_categories)))
                {
                    try
                    {
                        HomeFragment.this.analyticsTracker.trackEvent("banner-click", HomeFragment.this.getString(R.string.sub_categories), ((BannerModel)HomeFragment.this.banners.get(position)).getUrl(), Long.valueOf(((BannerModel)HomeFragment.this.banners.get(position)).getId()).longValue());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    Intent nextIntent = new Intent(v.getContext(), ProductActivity.class);
                    nextIntent.putExtra("ID", ((BannerModel)HomeFragment.this.banners.get(position)).getId());
                    nextIntent.putExtra(HomeFragment.this.getString(R.string.title), ((BannerModel)HomeFragment.this.banners.get(position)).getTitle());
                    nextIntent.putExtra(HomeFragment.this.getString(R.string.categorymodel), banner.getCategoryModel());
                    HomeFragment.this.startActivity(nextIntent);
                    HomeFragment.this.getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                }
                else if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.product)))
                {
                    try
                    {
                        HomeFragment.this.analyticsTracker.trackEvent("banner-click", "Product Detail", ((BannerModel)HomeFragment.this.banners.get(position)).getUrl(), Long.valueOf(((BannerModel)HomeFragment.this.banners.get(position)).getId()).longValue());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        Intent intent = new Intent(HomeFragment.this.activity, ProductDetailsActivity.class);
                        // The banner is converted to a Product for the details screen. If the
                        // conversion fails, the error is reported and nothing opens.
                        intent.putExtra("TAG", HomeFragment.this.productFormatter.toProduct(banner));
                        // The product is passed whole under "TAG", and "ID" is always 0 from this
                        // path.
                        intent.putExtra("ID", 0);
                        HomeFragment.this.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), HomeFragment.class.getSimpleName()).execute();
                    }
                }
                else if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.webview)))
                {
                    try
                    {
                        // Opens only for a URL that is non-empty and not the literal text "null"
                        // in any letter case. Otherwise the tap does nothing.
                        if ((!TextUtils.isEmpty(banner.getUrl())) && (!banner.getUrl().equalsIgnoreCase("null")))
                        {
                            try
                            {
                                HomeFragment.this.analyticsTracker.trackEvent("banner-click", "webview", ((BannerModel)HomeFragment.this.banners.get(position)).getUrl(), Long.valueOf(((BannerModel)HomeFragment.this.banners.get(position)).getId()).longValue());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // The payload is a JSON string with feature_name (the title, or one
                            // space when it is empty), container_id "4", app_details, and
                            // elements_json holding webview_url. It is passed as the
                            // "feature_details" extra.
                            JSONObject jsonData = new JSONObject();
                            if (!TextUtils.isEmpty(banner.getTitle())) {
                                jsonData.put("feature_name", banner.getTitle());
                            } else {
                                jsonData.put("feature_name", " ");
                            }
                            jsonData.put("container_id", "4");
                            jsonData.put("app_details", HomeFragment.this.productFormatter.getAppDetails());
                            JSONObject elements = new JSONObject();
                            elements.put("webview_url", banner.getUrl());
                            jsonData.put("elements_json", elements);
                            Intent i = new Intent(HomeFragment.this.activity, MainActivityContainer.class);
                            i.putExtra("feature_details", jsonData.toString());
                            HomeFragment.this.startActivity(i);
                        }
                    }
                    catch (Exception e)
                    {
                        new ExceptionReporter(HomeFragment.this.getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), HomeFragment.class.getSimpleName()).execute();
                    }
                }
            }
            else
            {
                Toast.makeText(HomeFragment.this.getActivity(), HomeFragment.this.getString(R.string.product_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * All replies come back through this Messenger. MessageHandler is created without a Looper
     * argument, so it binds to the thread that constructs the fragment. The handlers change views,
     * so that has to be the main thread.
     */
    private final Messenger messenger = new Messenger(new MessageHandler());

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Applies one product page reply: it appends new products, updates the cursor and end flag,
     * and picks the footer state. An empty page that is not the end triggers the next request at
     * once. A follow-up request raises the counter before the decrement here. For example, pending
     * 1 becomes 2 on the send and drops back to 1, so updateEmptyState waits for that next reply.
     */
    private void handleProductsResponse(Message msg)
    {
        try
        {
            // The footer spinner is hidden on every reply. The branches below turn it back on only
            // when they immediately ask for another page.
            this.footerProgress.setVisibility(View.GONE);
            Bundle replyBundle = msg.getData();
            boolean requestStatus = replyBundle.getBoolean("REQUEST_STATUS");
            if (isAdded()) {
                // Reset first, so a follow-up page request below keeps it set while in flight.
                this.loadingMore = false;
                // A title in the reply is applied even when the request failed.
                if (replyBundle.containsKey(getString(R.string.product_list_title))) {
                    this.titleText.setText(replyBundle.getString(getString(R.string.product_list_title)));
                }
                if (requestStatus)
                {
                    this.productsEnd = replyBundle.getBoolean("products_end");
                    this.pagingTag = replyBundle.getString("TAG");
                    // Unchecked cast of the page under the product_list key. A null or empty page
                    // is treated as no new products.
                    @SuppressWarnings("unchecked")
                    ArrayList<Product> newProducts = (ArrayList<Product>)replyBundle.getSerializable(getResources().getString(R.string.product_list));
                    if ((newProducts != null) && (newProducts.size() > 0))
                    {
                        // The title refresh (29) is sent before the counter is lowered, so an
                        // arriving page keeps pendingRequests above zero until that reply is
                        // handled too.
                        sendRequest(29, null);
                        products.addAll(newProducts);
                        this.gridAdapter.notifyDataSetChanged();
                        this.productGrid.setVisibility(View.VISIBLE);
                        this.popularView.setVisibility(View.VISIBLE);
                        this.titleText.setVisibility(View.VISIBLE);
                        if (this.progressBar.getVisibility() == View.VISIBLE) {
                            this.progressBar.setVisibility(View.GONE);
                        }
                    }
                    else if ((products == null) || (products.size() < 1)) {
                        if (this.productsEnd)
                        {
                            this.productGrid.setVisibility(View.GONE);
                            this.popularView.setVisibility(View.GONE);
                            this.titleText.setVisibility(View.GONE);
                        }
                        else
                        {
                            this.productGrid.setVisibility(View.VISIBLE);
                            this.popularView.setVisibility(View.VISIBLE);
                            this.titleText.setVisibility(View.VISIBLE);
                            this.footerProgress.setVisibility(View.VISIBLE);
                            loadMoreProducts();
                        }
                    }
                    else
                    {
                        // Products already held but this page is empty. If the list has ended, the
                        // final text is shown. If not, paging continues.
                        if (this.productsEnd) {
                            this.endText.setVisibility(View.VISIBLE);
                            this.endDivider.setVisibility(View.VISIBLE);
                            this.endText.setText(getString(R.string.product_list_end));
                            this.footerProgress.setVisibility(View.GONE);
                        } else {
                            this.footerProgress.setVisibility(View.VISIBLE);
                            loadMoreProducts();
                        }
                        this.progressBar.setVisibility(View.GONE);
                    }
                }
                else if ((products != null) && (products.size() >= 1))
                {
                    // A failed page with products already held keeps the grid and shows the end
                    // error text in the footer.
                    this.footerProgress.setVisibility(View.GONE);
                    this.endText.setText(getString(R.string.popular_product_end_error));
                    this.endText.setVisibility(View.VISIBLE);
                }
                else
                {
                    // A failed page with nothing held hides the popular section header and shows
                    // the end error text in the footer. Both branches below show the same text.
                    this.popularView.setVisibility(View.GONE);
                    this.titleText.setVisibility(View.GONE);
                    this.endDivider.setVisibility(View.VISIBLE);
                    if (replyBundle.containsKey(getString(R.string.status)))
                    {
                        replyBundle.getString(getString(R.string.status));
                        replyBundle.getString(getString(R.string.message));
                        this.footerProgress.setVisibility(View.GONE);
                        this.endText.setText(getString(R.string.popular_product_end_error));
                        this.endText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        this.footerProgress.setVisibility(View.GONE);
                        this.endText.setText(getString(R.string.popular_product_end_error));
                        this.endText.setVisibility(View.VISIBLE);
                    }
                }
                this.pendingRequests -= 1;
                if (this.pendingRequests == 0) {
                    updateEmptyState();
                }
            }
            else
            {
                // When the fragment is detached, only the flag is cleared. The counter and views
                // are left as they are.
                this.loadingMore = false;
            }
        }
        catch (Exception e)
        {
            new ExceptionReporter(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The reply carries only a status. On success the slider list is re-read from DataManager, and
     * a success whose filtered list turns out empty is handled the same as a failure, which hides
     * the pager and the indicator.
     */
    void handleSliderResponse(Message msg)
    {
        boolean requestStatus = msg.getData().getBoolean("REQUEST_STATUS");
        try
        {
            if (isAdded())
            {
                if (requestStatus)
                {
                    this.featuredItems = filterDisplayable(DataManager.getSliderBanners());
                    if (this.featuredItems.size() > 0) {
                        showBannerSlider();
                    } else {
                        requestStatus = false;
                    }
                }
                if (!requestStatus)
                {
                    this.pageIndicator.setVisibility(View.GONE);
                    this.viewPager.setVisibility(View.GONE);
                }
                this.pendingRequests -= 1;
                if (this.pendingRequests == 0) {
                    updateEmptyState();
                }
            }
        }
        catch (Exception e)
        {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Returns a new list holding only banners whose image is non-null and whose URL is non-empty
     * and not "null" in any letter case. The input is not modified and must not be null. For
     * example, URLs "a.jpg", "" and "NULL" keep only the first banner.
     */
    private ArrayList<BannerModel> filterDisplayable(ArrayList<BannerModel> banners)
    {
        ArrayList<BannerModel> filteredBanners = new ArrayList<>();
        for (int i = 0; i < banners.size(); i++)
        {
            BannerModel feature = banners.get(i);
            ProductImage image = feature.getImage();
            if (image != null)
            {
                String url = image.getUrl();
                if ((!TextUtils.isEmpty(url)) && (!url.equalsIgnoreCase("null"))) {
                    filteredBanners.add(feature);
                }
            }
        }
        return filteredBanners;
    }

    /**
     * On success the collections are re-read from DataManager and rendered. On failure the current
     * banners list is rendered again, and a null or empty list just hides the container.
     */
    void handleBannersResponse(Message msg)
    {
        try
        {
            if (isAdded())
            {
                boolean reqStatus = msg.getData().getBoolean("REQUEST_STATUS");
                if (reqStatus)
                {
                    this.banners = filterDisplayable(this.dataManager.getCollections());
                    this.progressBar.setVisibility(View.GONE);
                    populateBanners(this.banners);
                }
                else
                {
                    populateBanners(this.banners);
                }
                this.pendingRequests -= 1;
                if (this.pendingRequests == 0) {
                    updateEmptyState();
                }
            }
        }
        catch (Exception e)
        {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Does nothing when getActivity() returns null, and the cast throws ClassCastException unless that
     * object implements ActivityRequestSender. The counter is raised before sending, so it is
     * already up when the reply is handled.
     */
    public void sendRequest(int requestId, Bundle arg)
    {
        if (getActivity() != null)
        {
            // Ids 11 and 38 are sent without counting. Every other id adds one, to be lowered by
            // its reply handler.
            switch (requestId)
            {
                case 11:
                case 38:
                    break;
                default:
                    this.pendingRequests += 1;
            }
            ((ActivityRequestSender)getActivity()).sendRequest(requestId, arg, this.messenger);
        }
    }




    /**
     * Routes each reply by msg.what, which matches the id of the request it answers. Ids with no
     * case, including 11 and 38, go to the Handler default.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler
    {
        private MessageHandler() {}


        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 3:
                    HomeFragment.this.handleBannersResponse(msg);
                    break;
                case 2:
                    HomeFragment.this.handleSliderResponse(msg);
                    break;
                case 10:
                    HomeFragment.this.handleWishlistResponse(msg);
                    break;
                case 18:
                    HomeFragment.this.handleProductsResponse(msg);
                    break;
                case 29:
                    HomeFragment.this.handleConfigResponse(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sets the grid title from the JSON text stored under the config key. The message value is
     * read before the flag is checked, so both keys must be present. A missing key makes
     * JSONObject throw JSONException, and control goes to the catch before the counter is lowered.
     */
    private void handleConfigResponse(Message msg)
    {
        try
        {
            if (isAdded())
            {
                Bundle data = msg.getData();
                boolean reqStatus = data.getBoolean("REQUEST_STATUS");
                if (reqStatus)
                {
                    String configString = data.getString(getString(R.string.config));
                    JSONObject config = new JSONObject(configString);
                    // When the flag is false the fixed "our products" string is used. When it is
                    // true the configured message becomes the title.
                    boolean useConfigTitle = config.getBoolean(getString(R.string.product_list_title));
                    String title = config.getString(getString(R.string.message));
                    if (!useConfigTitle) {
                        this.titleText.setText(getString(R.string.our_products));
                    } else {
                        this.titleText.setText(title);
                    }
                }
                this.pendingRequests -= 1;
                if (this.pendingRequests == 0) {
                    updateEmptyState();
                }
            }
        }
        catch (Exception e)
        {
            new ExceptionReporter(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Shows the error view only when the slider, the product list and the collections are all null
     * or empty. Otherwise it hides the error view and shows the grid.
     */
    private void updateEmptyState()
    {
        if (((this.featuredItems == null) || (this.featuredItems.size() <= 0)) && ((products == null) || (products.size() <= 0)) && ((this.banners == null) || (this.banners.size() <= 0)))
        {
            // The description is replaced only when offline. When online, the error view keeps
            // whatever text it already had.
            if (!connectionDetector.isConnected()) {
                this.errorDescription.setText(getResources().getString(R.string.check_internet));
            }
            this.errorView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
        }
        else
        {
            this.errorView.setVisibility(View.GONE);
            this.productGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pager pages for featuredItems. Each page inflates an image with its own spinner, loads the
     * banner image with a fallback, and routes taps the same way as bannerClickListener but with
     * different analytics labels.
     */
    public class BannerPagerAdapter extends PagerAdapter
    {
        LayoutInflater layoutInflater;
        Context context;
        private Picasso imageLoader;

        public BannerPagerAdapter(Context context)
        {
            this.context = context;
            this.layoutInflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            this.imageLoader = Picasso.with(context);
        }

        @Override
        public int getCount()
        {
            // Read live from the fragment. Replacing featuredItems takes effect when
            // showBannerSlider sets the adapter again.
            return HomeFragment.this.featuredItems.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o)
        {
            // instantiateItem returns the page view itself as its key, so the key and the view are
            // compared by identity.
            return v == (View)o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = this.layoutInflater.inflate(R.layout.home_pager_item, container, false);
            final ImageView imageView = (ImageView)view.findViewById(R.id.pager_item_imageView);
            final ProgressBar imageProgress = (ProgressBar)view.findViewById(R.id.pager_item_progressBar);

            // If the image is null or the fragment is detached, no load starts and the page keeps
            // its spinner. The tap handler is still attached.
            final ProductImage feature = ((BannerModel)HomeFragment.this.featuredItems.get(position)).getImage();
            if ((feature != null) && (HomeFragment.this.isAdded())) {
                if (!TextUtils.isEmpty(feature.getUrl()))
                {
                    final int screenWidth = HomeFragment.this.getResources().getDisplayMetrics().widthPixels;
                    // First attempt: resize to screen width by item height, then centre-crop. On
                    // error it reloads with a ResizeTransformation. If that also fails, the
                    // placeholder is shown. The spinner is hidden on every final outcome.
                    this.imageLoader.load(feature.getUrl()).resize(screenWidth, (int)HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height)).centerCrop().into(imageView, new com.squareup.picasso.Callback()
                    {
                        @Override public void onError()
                        {
                            if (HomeFragment.this.isAdded()) {
                                HomeFragment.BannerPagerAdapter.this.imageLoader.load(feature.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(HomeFragment.BannerPagerAdapter.this.context, screenWidth, (int)HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height))).into(imageView, new com.squareup.picasso.Callback()
                                {
                                    @Override public void onSuccess()
                                    {
                                        imageProgress.setVisibility(View.GONE);
                                    }

                                    @Override public void onError()
                                    {
                                        imageProgress.setVisibility(View.GONE);
                                        imageView.setImageResource(R.drawable.icon_product_no_image);
                                    }
                                });
                            }
                        }

                        @Override public void onSuccess()
                        {
                            imageProgress.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    imageView.setImageResource(R.drawable.icon_product_no_image);
                }
            }
            // The tag holds the page position, which the tap handler uses to index featuredItems.
            imageView.setTag(Integer.valueOf(position));
            imageView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    int position = Integer.parseInt(v.getTag().toString());
                    if ((position != -1) && (HomeFragment.this.featuredItems != null))
                    {
                        BannerModel banner = (BannerModel)HomeFragment.this.featuredItems.get(position);
                        String banner_id = banner.getId();
                        String banner_type = banner.getType();
                        if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.category)))
                        {
                            try
                            {
                                // The label joins id, type and id. For example, id "12" with type
                                // "category" gives "12_category_cId12".
                                HomeFragment.this.analyticsTracker.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click), banner_id + "_" + banner_type + "_cId" + banner_id, 1L);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(v.getContext(), ProductActivity.class);
                            intent.putExtra("ID", banner.getId());
                            intent.putExtra(HomeFragment.this.getString(R.string.title), banner.getTitle());
                            intent.putExtra(HomeFragment.this.getString(R.string.categorymodel), banner.getCategoryModel());
                            HomeFragment.this.startActivity(intent);
                        }
                        else if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.sub_categories)))
                        {
                            try
                            {
                                HomeFragment.this.analyticsTracker.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click), banner_id + "_" + banner_type + "_cId" + banner_id, 1L);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            Intent nextIntent = new Intent(v.getContext(), ProductActivity.class);
                            nextIntent.putExtra("ID", banner.getId());
                            nextIntent.putExtra(HomeFragment.this.getString(R.string.title), banner.getTitle());
                            nextIntent.putExtra(HomeFragment.this.getString(R.string.categorymodel), banner.getCategoryModel());
                            HomeFragment.this.startActivity(nextIntent);
                        }
                        else if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.product)))
                        {
                            try
                            {
                                // The banner is converted once here only to label the event. If
                                // this conversion fails, only tracking is skipped, and the
                                // conversion below runs again for the intent.
                                Product model = HomeFragment.this.productFormatter.toProduct(banner);
                                String productId = model.getId();
                                HomeFragment.this.analyticsTracker.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click), banner_id + "_" + banner_type + "_pId" + productId, 1L);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            try
                            {
                                Intent intent = new Intent(HomeFragment.this.activity, ProductDetailsActivity.class);
                                intent.putExtra("TAG", HomeFragment.this.productFormatter.toProduct(banner));
                                intent.putExtra("ID", 0);
                                HomeFragment.this.startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                new ExceptionReporter(HomeFragment.this.activity, e, HomeFragment.this.getResources().getString(R.string.app_id), HomeFragment.this.getResources().getString(R.string.api_key), HomeFragment.class.getSimpleName()).execute();
                            }
                        }
                        else if (banner.getType().equalsIgnoreCase(HomeFragment.this.getString(R.string.webview)))
                        {
                            try
                            {
                                if ((!TextUtils.isEmpty(banner.getUrl())) && (!banner.getUrl().equalsIgnoreCase("null")))
                                {
                                    try
                                    {
                                        String url = banner.getUrl();
                                        // The label includes the id only when it is non-empty, in
                                        // the form id_type_url, and otherwise type_url.
                                        if (!TextUtils.isEmpty(banner_id)) {
                                            HomeFragment.this.analyticsTracker.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click), banner_id + "_" + banner_type + "_" + url, 1L);
                                        } else {
                                            HomeFragment.this.analyticsTracker.trackEvent(HomeFragment.this.getString(R.string.category_home), HomeFragment.this.getString(R.string.action_banner_click), banner_type + "_" + url, 1L);
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    JSONObject jsonData = new JSONObject();
                                    if (!TextUtils.isEmpty(banner.getTitle())) {
                                        jsonData.put("feature_name", banner.getTitle());
                                    } else {
                                        jsonData.put("feature_name", " ");
                                    }
                                    jsonData.put("container_id", "4");
                                    jsonData.put("app_details", HomeFragment.this.productFormatter.getAppDetails());
                                    JSONObject elements = new JSONObject();
                                    elements.put("webview_url", banner.getUrl());
                                    jsonData.put("elements_json", elements);
                                    Intent i = new Intent(HomeFragment.this.activity, MainActivityContainer.class);
                                    i.putExtra("feature_details", jsonData.toString());
                                    HomeFragment.this.startActivity(i);
                                }
                            }
                            catch (Exception e)
                            {
                                new ExceptionReporter(HomeFragment.this.getActivity(), e, HomeFragment.this.getResources().getString(R.string.app_id), HomeFragment.this.getResources().getString(R.string.api_key), HomeFragment.class.getSimpleName()).execute();
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(HomeFragment.this.getActivity(), HomeFragment.this.getString(R.string.product_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The page must be added to the container before it is returned as its key.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem returned for this position.
            container.removeView((View)object);
        }
    }

    /**
     * Grid rows over the static products list. Position 0 is the header, positions 1 to n are
     * products at index position - 1, and position n + 1 is the footer. For example, three
     * products give five rows. An empty list gives two rows, with the footer at position 1. The
     * view types are 0 for the header, 1 for a product and 2 for the footer.
     */
    public class ProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final int headerType = 1;
        private final int itemType = 1;
        private final Context context;
        private final View headerView;
        private final View footerView;
        private Picasso imageLoader;
        /**
         * Both heart bitmaps are decoded once, when the adapter is built, and shared by every row.
         */
        private Bitmap wishlistIcon = null;
        private Bitmap wishlistIconHover = null;
        private WishlistClickListener wishlistClickListener = null;
        private ShareClickListener shareClickListener = null;
        /**
         * Chooses which view ids ProductViewHolder looks up. HomeFragment passes true.
         */
        private boolean fullLayout = true;

        public ProductGridAdapter(View header, View footer, Context context, boolean fullLayout)
        {
            this.context = context;
            // Only the header is checked. The footer may be null here, though HomeFragment always
            // passes one.
            if (header == null) {
                throw new IllegalArgumentException("header may not be null");
            }
            this.headerView = header;
            this.footerView = footer;
            this.fullLayout = fullLayout;
            this.imageLoader = Picasso.with(context);
            this.wishlistIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.like_icon);
            this.wishlistIconHover = BitmapFactory.decodeResource(context.getResources(), R.drawable.like_icon_hover);
            this.wishlistClickListener = new WishlistClickListener();
            this.shareClickListener = new ShareClickListener();
        }

        public boolean isHeaderPosition(int position)
        {
            return position == 0;
        }

        /**
         * The footer follows the last product, at size + 1, or sits at 1 when there are no
         * products.
         */
        public boolean isFooterPosition(int position)
        {
            if ((HomeFragment.products != null) && (HomeFragment.products.size() > 0)) {
                return position == HomeFragment.products.size() + 1;
            }
            return position == 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (isHeaderPosition(position)) {
                return 0;
            }
            if (isFooterPosition(position)) {
                return 2;
            }
            return 1;
        }

        /**
         * The header and footer holders wrap the single View objects passed to the constructor.
         * Only product rows inflate a new layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            RecyclerView.ViewHolder holder = null;
            switch (viewType)
            {
                case 0:
                    holder = new HeaderViewHolder(this.headerView);
                    break;
                case 1:
                    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
                    holder = new ProductViewHolder(v);
                    break;
                case 2:
                    holder = new FooterViewHolder(this.footerView);
                    break;
            }
            return holder;
        }

        /**
         * Only product rows are bound. The header and footer are fixed views that the fragment
         * updates directly.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
        {
            switch (holder.getItemViewType())
            {
                case 1:
                    final int position = pos - 1;
                    final ProductGridAdapter.ProductViewHolder viewHolder = (ProductGridAdapter.ProductViewHolder)holder;
                    final Product product = HomeFragment.products.get(position);
                    if (product.isOutOfStock()) {
                        viewHolder.outOfStockView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.outOfStockView.setVisibility(View.INVISIBLE);
                    }
                    if (!TextUtils.isEmpty(product.getTitle())) {
                        viewHolder.titleText.setText(Html.fromHtml(product.getTitle()));
                    } else {
                        viewHolder.titleText.setText("");
                    }
                    viewHolder.wishIcon.bringToFront();

                    final ArrayList<ProductImage> images = product.getImages();
                    // The placeholder is set first so that a recycled holder does not show the
                    // previous product's image while the new one loads.
                    viewHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                    if ((images != null) && (images.size() > 0))
                    {
                        final ProductImage image = images.get(0);
                        final int imageSize = (int)HomeFragment.this.getResources().getDimension(R.dimen.home_page_item_height);
                        // Loads the first image as a square of item-height pixels, with a
                        // ResizeTransformation and a centre-crop. On error it retries with the
                        // transformation alone, and if that fails too it shows the placeholder.
                        imageLoader.load(image.getUrl()).resize(imageSize, imageSize).transform(new ru.truba.touchgallery.ResizeTransformation(context, imageSize, imageSize)).centerCrop().into(viewHolder.productImage, new com.squareup.picasso.Callback()
                        {
                            @Override public void onError()
                            {
                                if (HomeFragment.this.isAdded()) {
                                    HomeFragment.ProductGridAdapter.this.imageLoader.load(image.getUrl()).transform(new ru.truba.touchgallery.ResizeTransformation(HomeFragment.ProductGridAdapter.this.context, imageSize, imageSize)).into(viewHolder.productImage, new com.squareup.picasso.Callback()
                                    {
                                        @Override public void onSuccess()
                                        {
                                            viewHolder.imageProgress.setVisibility(View.GONE);
                                        }

                                        @Override public void onError()
                                        {
                                            viewHolder.imageProgress.setVisibility(View.GONE);
                                            viewHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                        }
                                    });
                                }
                            }

                            @Override public void onSuccess()
                            {
                                viewHolder.imageProgress.setVisibility(View.GONE);
                            }
                        });
                    }
                    Bitmap icon = null;
                    // getWishlistIndex returns -1 for a product not in the wishlist. The state is
                    // read again on every bind, so notifyItemChanged refreshes the icon.
                    boolean isItemWishlisted = dataManager.getWishlistIndex(product) != -1;
                    if (isItemWishlisted) {
                        icon = this.wishlistIconHover;
                    } else {
                        icon = this.wishlistIcon;
                    }
                    viewHolder.wishIcon.setImageBitmap(icon);
                    // The tags store the products index, not the adapter position. The wishlist
                    // and share listeners read it back as an Integer.
                    viewHolder.wishIcon.setTag(Integer.valueOf(position));
                    viewHolder.wishIcon.setOnClickListener(wishlistClickListener);

                    viewHolder.shareIcon.setTag(Integer.valueOf(position));
                    viewHolder.shareIcon.setOnClickListener(shareClickListener);
                    // The compare-at price is drawn struck through. OR-ing the flag keeps the
                    // other paint flags the view already has.
                    viewHolder.mrpText.setPaintFlags(viewHolder.mrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    try
                    {
                        // Prices come from the first variant only. A product without variants
                        // leaves the price views as the recycled holder last set them.
                        if ((product.getVariants() != null) && (product.getVariants().size() > 0))
                        {
                            Variant priceModel = (Variant)product.getVariants().get(0);
                            float mrp = priceModel.getComparePrice();
                            float price = priceModel.getPrice();
                            // A compare price above zero shows the struck-through old price. Both
                            // prices go through productFormatter.formatPrice as strings.
                            if (mrp > 0.0F)
                            {
                                viewHolder.mrpText.setVisibility(View.VISIBLE);
                                String mrpTxt = HomeFragment.this.productFormatter.formatPrice(String.valueOf(mrp));
                                viewHolder.mrpText.setText(mrpTxt);
                            }
                            else
                            {
                                viewHolder.mrpText.setVisibility(View.GONE);
                            }
                            String txt = HomeFragment.this.productFormatter.formatPrice(String.valueOf(price));
                            viewHolder.discountedPriceText.setText(txt);

                            float discountPercent = priceModel.getDiscountPercent();
                            if (discountPercent > 0.0F)
                            {
                                // The "#.##" pattern drops trailing zeros. For example, 12.5
                                // becomes "12.5% off", 33.333 becomes "33.33% off" and 20.0
                                // becomes "20% off".
                                DecimalFormat df = new DecimalFormat("#.##");
                                String percentTxt = df.format(discountPercent);
                                viewHolder.discountPercentText.setVisibility(View.VISIBLE);
                                viewHolder.discountPercentText.setText(String.format("%s%% off", percentTxt));
                            }
                            else
                            {
                                // With no discount, the old price is hidden even when the compare
                                // price is above zero.
                                viewHolder.mrpText.setVisibility(View.GONE);
                                viewHolder.discountPercentText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        new ExceptionReporter(HomeFragment.this.activity, e, HomeFragment.this.getResources().getString(R.string.app_id), HomeFragment.this.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                    }
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(HomeFragment.ProductGridAdapter.this.context, ProductDetailsActivity.class);
                            intent.putExtra("TAG", product);
                            intent.putExtra("ID", 0);
                            // The details screen scales up from the bounds of the tapped cell.
                            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                            Bundle bundle = options.toBundle();
                            HomeFragment.ProductGridAdapter.this.context.startActivity(intent, bundle);
                        }
                    });
                    viewHolder.position = position;
                    viewHolder.itemView.setTag(viewHolder);
                    break;
            }
        }

        /**
         * Adds two for the header and the footer, or returns exactly those two when there are no
         * products.
         */
        @Override
        public int getItemCount()
        {
            if ((HomeFragment.products != null) && (HomeFragment.products.size() > 0)) {
                return HomeFragment.products.size() + 1 + 1;
            }
            return 2;
        }

        public class ProductViewHolder extends RecyclerView.ViewHolder
        {
            TextView titleText;
            View itemView;
            LinearLayout outOfStockView;
            ProgressBar imageProgress;
            ImageView productImage;
            ImageView wishIcon;
            ImageView shareIcon;
            TextView discountedPriceText;
            TextView mrpText;
            TextView discountPercentText;
            int position;

            /**
             * Looks up the views for the full or the compact item layout. In the compact layout
             * the remove-product image serves as wishIcon, shareIcon stays null, and the
             * add-to-cart button is hidden.
             */
            public ProductViewHolder(View v)
            {
                super(v);
                this.itemView = v;
                if (HomeFragment.ProductGridAdapter.this.fullLayout)
                {
                    this.imageProgress = ((ProgressBar)v.findViewById(R.id.product_grid_item_image_progressBar));
                    this.titleText = ((TextView)v.findViewById(R.id.txt_product_title));
                    this.productImage = ((ImageView)v.findViewById(R.id.imageview_product));
                    this.wishIcon = ((ImageView)v.findViewById(R.id.imageview_wish_icon));
                    this.outOfStockView = ((LinearLayout)v.findViewById(R.id.linear_layout_out_of_stock));
                    this.shareIcon = ((ImageView)v.findViewById(R.id.imageview_share_icon));
                    this.discountedPriceText = ((TextView)v.findViewById(R.id.txt_price_discounted));
                    this.mrpText = ((TextView)v.findViewById(R.id.txt_price_mrp));
                    this.discountPercentText = ((TextView)v.findViewById(R.id.txt_discount_percent));
                }
                else
                {
                    this.imageProgress = ((ProgressBar)v.findViewById(R.id.product_grid_item_image_progressBar));
                    this.productImage = ((ImageView)v.findViewById(R.id.imgView_product_image));
                    this.titleText = ((TextView)v.findViewById(R.id.txtView_product_name));
                    this.outOfStockView = ((LinearLayout)v.findViewById(R.id.linear_layout_out_of_stock));
                    this.discountedPriceText = ((TextView)v.findViewById(R.id.txt_price_discounted));
                    this.mrpText = ((TextView)v.findViewById(R.id.txt_price_mrp));
                    this.discountPercentText = ((TextView)v.findViewById(R.id.txt_discount_percent));
                    this.wishIcon = ((ImageView)v.findViewById(R.id.imgView_remove_product));
                    Button addToCartButton = (Button)v.findViewById(R.id.btn_add_to_cart);
                    addToCartButton.setVisibility(View.GONE);
                }
            }
        }

        public class HeaderViewHolder
                extends RecyclerView.ViewHolder
        {
            public HeaderViewHolder(View v)
            {
                super(v);
            }
        }

        public class FooterViewHolder extends RecyclerView.ViewHolder
        {
            public FooterViewHolder(View v)
            {
                super(v);
            }
        }

        /**
         * Shares the tapped product as plain text through a chooser, then logs an analytics event.
         * Any failure, including a bad tag, is reported through ExceptionReporter.
         */
        private class ShareClickListener
                implements View.OnClickListener
        {
            private ShareClickListener() {}

            public void onClick(View v)
            {
                try
                {
                    int position = ((Integer)v.getTag()).intValue();
                    Product currProduct = HomeFragment.products.get(position);
                    Spanned spanTitle;
                    // Html.fromHtml strips markup from the title. Joining the Spanned into a
                    // String keeps only its text.
                    if (!TextUtils.isEmpty(currProduct.getTitle())) {
                        spanTitle = Html.fromHtml(currProduct.getTitle());
                    } else {
                        spanTitle = Html.fromHtml(" ");
                    }
                    String shareText = null;

                    // With deep linking enabled in AppGlobals.appConfig, the link is the deep-link
                    // host plus the product sub-path plus the product id. Otherwise it is the
                    // product's own URL.
                    if ((AppGlobals.appConfig != null) && (AppGlobals.appConfig.isDeepLinkEnabled())) {
                        shareText = "Check out what I have found on the " + HomeFragment.this.getString(R.string.app_name) + ". \nI think you will like the " + spanTitle + ".\n\n" + HomeFragment.this.getString(R.string.deep_link_host) + HomeFragment.this.getString(R.string.deep_link_product_suburl) + currProduct.getId();
                    } else {
                        shareText = "Check out what I have found on the " + HomeFragment.this.getString(R.string.app_name) + ". \nI think you will like the " + spanTitle + ".\n\n" + currProduct.getProductUrl();
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    HomeFragment.this.startActivity(Intent.createChooser(sendIntent, "Sharing " + spanTitle + " via " + HomeFragment.this.getString(R.string.app_name)));

                    // The event is logged only after the chooser has started.
                    HomeFragment.this.analyticsTracker.trackEvent(HomeFragment.this.getResources().getString(R.string.category_product), HomeFragment.this.getResources().getString(R.string.action_product_shared), currProduct.getId(), 1L);
                }
                catch (Exception e)
                {
                    new ExceptionReporter(HomeFragment.this.activity, e, HomeFragment.this.getResources().getString(R.string.app_id), HomeFragment.this.getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
                }
            }
        }

        /**
         * Records the tapped index, shows a toast saying whether the product will be removed or
         * added, and sends wishlist request 10. handleWishlistResponse then refreshes the row.
         */
        class WishlistClickListener
                implements View.OnClickListener
        {
            WishlistClickListener() {}

            public void onClick(View v)
            {
                // Stored before the request is sent, so the reply handler can find the row.
                HomeFragment.this.selectedPosition = ((Integer)v.getTag()).intValue();
                Product product = HomeFragment.products.get(HomeFragment.this.selectedPosition);

                boolean isItemWishlisted = HomeFragment.this.dataManager.getWishlistIndex(product) != -1;
                if (isItemWishlisted) {
                    HomeFragment.this.showMessage(HomeFragment.this.getResources().getString(R.string.remove_from_wishlist));
                } else {
                    HomeFragment.this.showMessage(HomeFragment.this.getResources().getString(R.string.adding_to_wishlist));
                }
                Bundle wishArg = new Bundle();
                // The "TAG" is always the add string and the product is sent under the wish_list
                // key, whether or not the product is already wishlisted.
                wishArg.putString("TAG", HomeFragment.this.getString(R.string.add));
                wishArg.putSerializable(HomeFragment.this.getString(R.string.wish_list), product);
                HomeFragment.this.sendRequest(10, wishArg);
            }
        }
    }
}
