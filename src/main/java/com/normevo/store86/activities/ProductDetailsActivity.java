/*
 * Shows one product and lets the user pick its options, add it to the cart or send an enquiry,
 * send wishlist requests and share it. Work is done through numbered requests sent by sendRequest.
 * Each reply comes back to ActivityMessageHandler, which passes it to the handler for the same
 * code. The config reply (32) and the product reply (6) both run bindProductData and then
 * populateViews, which build every section from the current product. Option taps fill
 * selectedOptions, and findMissingOptionIndex turns a full choice into selectedOptionCode. The
 * variant helper then maps that code to selectedVariant, which drives the prices, stock state,
 * pager image and cart buttons.
 */
package com.normevo.store86.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import com.normevo.store86.helpers.PriceFormatter;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.PlobalScrollView;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;
import plobalapps.android.baselib.helper.Utility;
import plobalapps.android.baselib.helper.VariantHelper;
import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.ProductImage;
import plobalapps.android.baselib.model.ProductOption;
import plobalapps.android.baselib.model.Variant;

/**
 * The activity registers itself as the scroll listener in onCreate, so the floating bottom action
 * bar can follow the scroll position.
 */
public class ProductDetailsActivity extends ActivityRequestSender implements PlobalScrollView.ScrollViewListener {
    private PriceFormatter priceFormatter;
    private DataManager cartManager;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private Context context;
    /**
     * One slot per product option, in the product's option order. Each slot holds the chosen value
     * text, or an empty string when nothing is chosen. It is sized and cleared in bindProductData,
     * so it is null until the first product data is bound.
     */
    private String[] selectedOptions;
    private int pendingCount;
    /**
     * Position of the chosen variant in the product's variant list, or -1 once
     * findMissingOptionIndex finds no full match. It goes into the cart item as the variant
     * position.
     */
    private int selectedOptionId;
    /**
     * Id of the chosen variant, and the key handed to the variant helper whenever selectedVariant
     * is recomputed. An empty string means no variant is chosen.
     */
    private String selectedOptionCode;
    private Product product;
    /**
     * Recomputed from selectedOptionCode by updatePrices, updateCartButtons and selectFirstImage,
     * so any of them replaces a stale value.
     */
    private Variant selectedVariant;
    /**
     * Plain and hover images for the wishlist icons, decoded once in onCreate. The hover image
     * marks a product found in the wishlist.
     */
    private Bitmap likeBitmap;
    private Bitmap likeHoverBitmap;
    private AddToCartClickListener addToCartListener;
    private ShareClickListener shareListener;
    private LinearLayout topActions;
    /**
     * Text color for the chip of a selected option value, read from a color resource in onCreate.
     */
    private int highlightColor;
    /**
     * True between bindProductData and the next buildOptionViews. While it is set, the option
     * build skips findMissingOptionIndex, so the variant code taken from the intent or the product
     * reply survives the first render instead of being derived again from the choices.
     */
    private boolean firstLoad;
    private ArrayList<ProductOption> options;
    private LinearLayout bottomActions;
    private PlobalScrollView scrollView;
    private int pageCount;
    /**
     * Set by updateWishlistIcon from the wishlist lookup; it only decides which message a wishlist
     * click shows.
     */
    private boolean inWishlist;
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private LinearLayout indicatorLayout;
    private LinearLayout optionsContainer;
    private TextView cartBadge;
    private View sizeChartLine;
    private TextView sizeChartView;
    private RelativeLayout shippingLayout;
    private TextView shippingValueView;
    private ImageView bottomWishlistIcon;
    private ImageView wishlistIcon;
    private TextView addToCartButton;
    private TextView bottomAddToCartButton;
    private TextView discountedPriceView;
    private TextView mrpView;
    private TextView discountPercentView;
    /**
     * Full-screen layer shown with a transparent background while an add-to-cart request or a
     * product retry runs. The cart reply handler and the product reply handler hide it again.
     */
    private RelativeLayout transparentOverlay;
    private AnimatorSet flipAnimator;
    /**
     * handleProductResult sets this even when its reply failed, so scroll tracking starts once
     * either reply has been handled.
     */
    private boolean dataLoaded;
    private ProgressDialog loadingDialog;
    /**
     * Maps a product and a variant id to a Variant, or to a variant position, for every variant
     * lookup in this screen.
     */
    private VariantHelper variantResolver;
    private WishlistClickListener wishlistClickListener;
    /**
     * Progress dialog shown while an enquiry request runs; handleEnquiryResult dismisses it.
     */
    private ProgressDialog sendingDialog;
    /**
     * The enquiry form. handleEnquiryResult dismisses it only when the enquiry succeeded.
     */
    private Dialog enquiryDialog;
    /**
     * Passed with every request so that the replies come back to ActivityMessageHandler.
     */
    private Messenger messenger;
    private ImagePagerAdapter pagerAdapter;
    private ImageView topWishlistIcon;
    /**
     * Config flag. When it is false, the shipping row stays hidden even for a variant that needs
     * shipping.
     */
    private boolean shippingCharged;
    private ImageView shareIcon;
    /**
     * Config flag. When it is false, updatePrices hides the more-info section and its two divider
     * lines.
     */
    private boolean moreSectionVisible;
    /**
     * Tapping this image opens the delivery dialog.
     */
    ImageView optionForImage;

    /**
     * Sets start values. The size chart listener is created here, before onCreate attaches it to
     * the size chart text.
     */
    public ProductDetailsActivity() {
        this.displayOptions = null;
        this.context = null;
        this.optionForImage = null;
        this.pendingCount = 0;
        this.selectedOptionId = 0;
        this.selectedOptionCode = "";
        this.product = null;
        this.selectedVariant = null;
        this.likeBitmap = null;
        this.likeHoverBitmap = null;
        this.wishlistClickListener = null;
        this.addToCartListener = null;
        this.shareListener = null;
        this.topWishlistIcon = null;
        this.shareIcon = null;
        this.pageCount = 0;
        this.loadingDialog = null;
        this.inWishlist = false;
        this.shippingCharged = false;
        this.moreSectionVisible = false;
        this.dataLoaded = false;
        // Opens the size chart page. The size chart is a JSON string, and only when its
        // content_type is html does the tap open WebViewTitleActivity, with the url of the first
        // element of its data array and the product title as the screen title. Other content types
        // do nothing. Bad JSON or a missing key is reported instead of crashing the tap.
        this.sizeChartClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    String sizeChart = ProductDetailsActivity.this.product.getSizeChart();
                    if (!TextUtils.isEmpty(sizeChart)) {
                        JSONObject sizeChartObject = new JSONObject(sizeChart);
                        if (sizeChartObject.optString("content_type").equals("html")) {
                            // For example, a size chart of
                            // {"content_type":"html","data":[{"url":"U"}]} opens U, while an empty
                            // data array throws and is reported.
                            String url = sizeChartObject.getJSONArray("data").getJSONObject(0).getString("url");
                            Intent intent = new Intent(ProductDetailsActivity.this, WebViewTitleActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", ProductDetailsActivity.this.product.getTitle());
                            ProductDetailsActivity.this.startActivity(intent);
                            // Slides the new screen in from the right; onBackPressed plays the
                            // reverse pair.
                            ProductDetailsActivity.this.overridePendingTransition(com.normevo.store86.R.anim.shopify_right_in, com.normevo.store86.R.anim.shopify_left_out);
                        }
                    }
                } catch (Exception e) {
                    // Failures are reported through ExceptionReporter, which is built from this
                    // screen, the exception, the app id and API key string resources and the class
                    // name. The catch blocks below report in the same way.
                    new ExceptionReporter(ProductDetailsActivity.this, e, ProductDetailsActivity.this.getResources().getString(com.normevo.store86.R.string.app_id), ProductDetailsActivity.this.getResources().getString(com.normevo.store86.R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName()).execute(new String[0]);
                }
            }
        };
    }

    /**
     * Builds only the screen shell. Product data is not read here; it arrives through
     * onServiceConnected and the request replies, so fields such as product stay null until then.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.normevo.store86.R.layout.activity_product_details);
        // The application context is used to inflate the option chips, decode the wishlist images
        // and read some strings.
        this.context = getApplicationContext();
        this.cartManager = DataManager.getInstance(this.context);
        // Prepared once here and reused for every enquiry; a touch outside does not close it.
        this.sendingDialog = new ProgressDialog(this);
        this.sendingDialog.setTitle(getString(com.normevo.store86.R.string.sending_enquiry_request));
        this.sendingDialog.setMessage(getString(com.normevo.store86.R.string.please_wait));
        this.sendingDialog.setCanceledOnTouchOutside(false);
        // The handler is created on the thread running onCreate, so reply messages are handled on
        // the main thread, where views may be changed.
        this.messenger = new Messenger(new ActivityMessageHandler());
        this.variantResolver = VariantHelper.getInstance(this);
        this.transparentOverlay = (RelativeLayout) findViewById(com.normevo.store86.R.id.product_details_transparent_view);
        // Swallows touches while a request is running
        this.transparentOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        this.scrollView = (PlobalScrollView) findViewById(com.normevo.store86.R.id.scrollview_product_details);
        this.scrollView.setScrollViewListener(this);
        this.topActions = (LinearLayout) findViewById(com.normevo.store86.R.id.layout_wishlist_share_addtocart);
        // Content that loads later moves the top bar without any scroll event, so every relayout
        // also checks again which action bar to show.
        this.topActions.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ProductDetailsActivity.this.updateBottomBar();
            }
        });
        this.bottomActions = (LinearLayout) findViewById(com.normevo.store86.R.id.layout_wishlist_bottom_share_addtocart);
        this.highlightColor = getResources().getColor(com.normevo.store86.R.color.title_background_color);
        // analytics is inherited. It supplies the theme color, screen and event tracking, and the
        // email and mobile checks used by the enquiry form.
        this.analytics = Utility.getInstance(this);
        this.viewPager = (ViewPager) findViewById(com.normevo.store86.R.id.viewpager_product_images);
        this.pageIndicator = (CirclePageIndicator) findViewById(com.normevo.store86.R.id.viewpager_product_indicator);
        this.indicatorLayout = (LinearLayout) findViewById(com.normevo.store86.R.id.linearlayout_indicator);
        this.optionsContainer = (LinearLayout) findViewById(com.normevo.store86.R.id.activity_product_options_LinearLayout);
        this.sizeChartView = (TextView) findViewById(com.normevo.store86.R.id.product_details_size_char_tv);
        // The listener built in the constructor reads the product only when it is tapped.
        this.sizeChartView.setOnClickListener(this.sizeChartClickListener);
        this.sizeChartLine = findViewById(com.normevo.store86.R.id.line_size_chart);
        this.shippingValueView = (TextView) findViewById(com.normevo.store86.R.id.shipping_charges_product_details_value_textview);
        this.shippingLayout = (RelativeLayout) findViewById(com.normevo.store86.R.id.shipping_charges_product_details_relative_layout);
        this.discountedPriceView = (TextView) findViewById(com.normevo.store86.R.id.txt_price_discounted);
        this.mrpView = (TextView) findViewById(com.normevo.store86.R.id.txt_price_mrp);
        this.discountPercentView = (TextView) findViewById(com.normevo.store86.R.id.txt_discount_percent);
        ((CirclePageIndicator) this.pageIndicator).setSnap(true);
        ((CirclePageIndicator) this.pageIndicator).setFillColor(this.analytics.getThemeColor());
        ((CirclePageIndicator) this.pageIndicator).setRadius(getResources().getDimension(com.normevo.store86.R.dimen.top_margin_4));
        // Adds Paint.STRIKE_THRU_TEXT_FLAG so the compare-at price appears struck out.
        this.mrpView.setPaintFlags(this.mrpView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        this.priceFormatter = PriceFormatter.getInstance(this);
        this.optionForImage = (ImageView) findViewById(com.normevo.store86.R.id.img_option_for);
        this.optionForImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductDetailsActivity.this.showDeliveryDialog();
            }
        });
        this.displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showImageForEmptyUri(com.normevo.store86.R.drawable.ic_empty).showImageOnFail(com.normevo.store86.R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Decoded once, so updateWishlistIcon only swaps between these two bitmaps and does not
        // decode again.
        this.likeBitmap = BitmapFactory.decodeResource(this.context.getResources(), com.normevo.store86.R.drawable.like_icon);
        this.likeHoverBitmap = BitmapFactory.decodeResource(this.context.getResources(), com.normevo.store86.R.drawable.like_icon_hover);
        this.wishlistClickListener = new WishlistClickListener();
        this.topWishlistIcon = (ImageView) findViewById(com.normevo.store86.R.id.imageview_wish_icon);
        // One animator set is shared by both cart buttons; animateButton points it at the right
        // button before each start.
        this.flipAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(this, com.normevo.store86.R.animator.flip);
        // The add-to-cart, share and wishlist listeners are single instances shared by the top bar
        // and its bottom copy, so both bars behave the same.
        this.addToCartListener = new AddToCartClickListener();
        this.shareListener = new ShareClickListener();
        // A one-off check 100 ms later, by which time the first layout pass has likely placed both
        // bars. The bottom bar then starts in the right state even if no layout change or scroll
        // follows.
        Handler handler  = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                ProductDetailsActivity.this.updateBottomBar();
            }
        }, 100);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // dataLoaded is set by the code 6 and code 32 reply handlers. Before that, scrolling
        // leaves the bottom bar alone, although layout changes still update it.
        if (this.dataLoaded) {
            updateBottomBar();
        }
    }

    // Shows the bottom action bar only while the top action bar is scrolled out of view
    private void updateBottomBar() {
        try {
            int[] original = new int[2];
            int[] originalBottom = new int[2];
            // For example, with the bottom bar reported at y=1700, a top bar at y=2100 (still
            // below it) shows the bottom copy. Scrolling until the top bar is at y=1600 hides it,
            // and it stays hidden at y=-200 once the top bar has passed above the screen.
            this.topActions.getLocationOnScreen(original);
            this.bottomActions.getLocationOnScreen(originalBottom);
            // These are Y positions on screen. While the top bar sits at or above the bottom bar,
            // it is on screen, so the bottom copy is hidden.
            if (original[1] <= originalBottom[1]) {
                this.bottomActions.setVisibility(View.GONE);
            } else {
                this.bottomActions.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A failure leaves the bar visibility unchanged and is only reported.
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the shopify_right_in / shopify_left_out pair that this screen uses
        // for forward navigation.
        overridePendingTransition(com.normevo.store86.R.anim.shopify_left_in, com.normevo.store86.R.anim.shopify_right_out);
    }

    /**
     * Returning from another screen binds the buttons again, so the in-cart label and the wishlist
     * icons are read from the current state. Before the first product arrives, product is null and
     * only screen tracking runs.
     */
    public void onResume() {
        super.onResume();
        if (this.product != null) {
            bindActions();
        }
        this.analytics.trackScreen(getString(com.normevo.store86.R.string.pdp_screen));
    }

    /**
     * Acts only when the menu has both the grid/list toggle and the cart item. It hides the
     * toggle, shows the cart, binds the badge text view and refreshes its count.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!(menu == null || menu.findItem(com.normevo.store86.R.id.action_product_grid_list_view) == null || menu.findItem(com.normevo.store86.R.id.action_cart) == null)) {
            menu.findItem(com.normevo.store86.R.id.action_product_grid_list_view).setVisible(false);
            MenuItem menuCart = menu.findItem(com.normevo.store86.R.id.action_cart);
            menuCart.setVisible(true);
            View cartView = menuCart.getActionView();
            this.cartBadge = (TextView) cartView.findViewById(com.normevo.store86.R.id.cart_custom_menu_textView);
            updateCartBadge();
            cartView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Opens the shopping cart through MainActivityContainer, passing a JSON
                        // feature description with the cart title and container id 2. addToCart
                        // uses the same payload for a variant that is already in the cart.
                        JSONObject featureObject = new JSONObject();
                        featureObject.put("feature_name", ProductDetailsActivity.this.getString(com.normevo.store86.R.string.title_shopping_cart));
                        featureObject.put("container_id", "2");
                        Intent intent = new Intent(ProductDetailsActivity.this.getApplicationContext(), MainActivityContainer.class);
                        intent.putExtra("feature_details", featureObject.toString());
                        ProductDetailsActivity.this.startActivity(intent);
                        ProductDetailsActivity.this.overridePendingTransition(com.normevo.store86.R.anim.shopify_right_in, com.normevo.store86.R.anim.shopify_left_out);
                    } catch (Exception e) {
                        new ExceptionReporter(ProductDetailsActivity.this, e, ProductDetailsActivity.this.getResources().getString(com.normevo.store86.R.string.app_id), ProductDetailsActivity.this.getResources().getString(com.normevo.store86.R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName()).execute(new String[0]);
                    }
                }
            });
        }
        // Returning true keeps the menu shown.
        return true;
    }

    /**
     * Writes the item count, so 3 items give "3". An empty or null cart, or a badge not yet bound
     * by onPrepareOptionsMenu, leaves the badge text as it was.
     */
    private void updateCartBadge() {
        ArrayList<CartItem> cartList = this.cartManager.getCartItems();
        if (this.cartBadge != null && cartList != null && cartList.size() > 0) {
            this.cartBadge.setText(String.valueOf(cartList.size()));
        }
    }

    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                this.product = (Product) intent.getSerializableExtra("TAG");
                // ID is the position of the variant to preselect. A missing or out-of-range ID
                // leaves the code empty.
                this.selectedOptionId = getIntent().getIntExtra("ID", -1);
                // For example, ID 2 with three variants selects the third variant's id, while ID 3
                // or -1 leaves the code empty. A null product or a null variant list throws here,
                // and then not even the config request is sent.
                ArrayList<Variant> variants = this.product.getVariants();
                this.selectedOptionCode = (this.selectedOptionId >= 0 && this.selectedOptionId < variants.size()) ? variants.get(this.selectedOptionId).getId() : "";
                if (!this.product.isComplete()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable(getString(com.normevo.store86.R.string.list), this.product);
                    // The reply arrives as code 6 in handleProductResult.
                    sendRequest(6, bundle);
                }
            }
            Bundle configBundle = new Bundle();
            configBundle.putSerializable(getString(com.normevo.store86.R.string.config), getString(com.normevo.store86.R.string.config));
            // The config reply, code 32, goes to handleConfigMessage, which builds the page.
            sendRequest(32, configBundle);
        } catch (Exception e) {
            new ExceptionReporter(ProductDetailsActivity.this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Prepares the selection state from the current product. It must run before populateViews,
     * because the option views read selectedOptions and firstLoad.
     */
    private void bindProductData() {
        if (!TextUtils.isEmpty(this.product.getTitle())) {
            setTitle(Html.fromHtml(this.product.getTitle()));
        } else {
            setTitle("");
        }
        // A null option list leaves selectedOptions as it was, which is null on the first bind.
        this.options = this.product.getOptions();
        if (this.options != null) {
            this.selectedOptions = new String[this.options.size()];
            Arrays.fill(this.selectedOptions, "");
        }
        this.firstLoad = true;
        if (this.product.getVariants() != null && this.product.getVariants().size() > 0) {
            // Resolves the preselected variant and copies its values into the slots. For example,
            // options Size and Color with variant M / Red give selectedOptions ["M", "Red"], so
            // those chips start highlighted.
            this.selectedVariant = this.variantResolver.getVariant(this.product, this.selectedOptionCode);
            fillSelectedOptions();
        }
    }

    /**
     * Builds every section in a fixed order. The pager gets its adapter first, because
     * buildOptionViews may move it to the selected variant's image.
     */
    private void populateViews() {
        setupImagePager();
        updateSizeChartVisibility();
        bindTitle();
        bindActions();
        buildOptionViews();
        setupEmptySection();
        bindDeliveryFields();
        // The description comes back later as reply 42 and is shown by showDescription.
        requestDescription();
        fillProductInfo();
    }

    /**
     * The size chart text and its divider line always share one visibility. Both are shown when
     * the product has a size chart string, and both are hidden when it is empty or null.
     */
    private void updateSizeChartVisibility() {
        try {
            if (TextUtils.isEmpty(this.product.getSizeChart())) {
                this.sizeChartView.setVisibility(View.GONE);
                this.sizeChartLine.setVisibility(View.GONE);
                return;
            }
            this.sizeChartView.setVisibility(View.VISIBLE);
            this.sizeChartLine.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Fills the info rows below the description. The code row shows the selected variant's SKU
     * when it has one and the product id otherwise, so SKU AB-12 gives the product-code label
     * followed by AB-12. Sold-by is hidden when empty, and supplied-by and tax are always hidden
     * here.
     */
    private void fillProductInfo() {
        TextView txtProdId = (TextView) findViewById(com.normevo.store86.R.id.txt_product_code);
        TextView txtSoldBy = (TextView) findViewById(com.normevo.store86.R.id.txt_product_sold_by);
        TextView txtSuppliedBy = (TextView) findViewById(com.normevo.store86.R.id.txt_supplied_by);
        TextView txtTax = (TextView) findViewById(com.normevo.store86.R.id.txt_tax);
        TextView txtPhone = (TextView) findViewById(com.normevo.store86.R.id.txt_phone_number);
        if (this.selectedVariant == null || TextUtils.isEmpty(this.selectedVariant.getSku())) {
            txtProdId.setText(String.format("%s %s", new Object[]{getString(com.normevo.store86.R.string.product_code), this.product.getId()}));
        } else {
            txtProdId.setText(String.format("%s %s", new Object[]{getString(com.normevo.store86.R.string.product_code), this.selectedVariant.getSku()}));
        }
        if (TextUtils.isEmpty(this.product.getSoldBy())) {
            txtSoldBy.setVisibility(View.GONE);
        } else {
            txtSoldBy.setText(String.format("%s %s", new Object[]{getString(com.normevo.store86.R.string.product_sold_by), this.product.getSoldBy()}));
        }
        txtSuppliedBy.setVisibility(View.GONE);
        txtTax.setVisibility(View.GONE);
    }

    /**
     * Asks for the description of the current product as request 42.
     */
    private void requestDescription() {
        Bundle data = new Bundle();
        data.putSerializable("product", this.product);
        sendRequest(42, data);
    }

    /**
     * Shows the description reply, and hides the section on a failed request or any exception.
     * When is_desc_url is set, the description is a page URL, loaded in the WebView with a client
     * that keeps same-host links inside it. Otherwise the description is HTML text. An empty value
     * or the literal text null hides the section in both modes.
     */
    private void showDescription(Message msg) {
        RelativeLayout descriptionLayout = (RelativeLayout) findViewById(com.normevo.store86.R.id.layout_description);
        WebView descriptionValue = (WebView) findViewById(com.normevo.store86.R.id.txt_description_value);
        try {
            Bundle args = msg.getData();
            boolean status = args.getBoolean("REQUEST_STATUS");
            boolean urlDescription = args.getBoolean(getString(com.normevo.store86.R.string.is_desc_url), false);
            if (status) {
                // Falls back to the product's own description when the reply carries no
                // description under this key.
                String description = args.getString(getString(com.normevo.store86.R.string.bundle_pdp_desc), this.product.getDescription());
                // JavaScript and DOM storage are turned on before either kind of content loads, so
                // scripts in the description can run.
                descriptionValue.getSettings().setJavaScriptEnabled(true);
                descriptionValue.getSettings().setDomStorageEnabled(true);
                if (!urlDescription) {
                     if (!TextUtils.isEmpty(description) && !description.equalsIgnoreCase("null")) {
                        // Escaped quotes become plain quotes, and literal backslash-n sequences
                        // are removed, so say \"hi\"\n becomes say "hi". The appended style forces
                        // tables to full width. The page goes as base64, so that a '#' or '%' in
                        // the text is not read as part of the data URL.
                        String html = description.replace("\\\"", "\"").replace("\\n", "") + "<style>table{width:100%!important;}</style>";
                        descriptionValue.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
                        descriptionLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    descriptionLayout.setVisibility(View.GONE);
                } else if (TextUtils.isEmpty(description) || description.equalsIgnoreCase("null")) {
                    descriptionLayout.setVisibility(View.GONE);
                } else {
                    descriptionLayout.setVisibility(View.VISIBLE);
                    // The client is given the description URL, so links to the same host load here
                    // and all other links open outside.
                    descriptionValue.setWebViewClient(new ProductWebViewClient(description));
                    descriptionValue.loadUrl(description);
                }
            } else {
                descriptionLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            descriptionLayout.setVisibility(View.GONE);
        }
    }

    private void bindDeliveryFields() {
        TextView txtOptionFor = (TextView) findViewById(com.normevo.store86.R.id.txt_option_for_pin);
        TextView txtDeliveryTime = (TextView) findViewById(com.normevo.store86.R.id.txt_deilivery_time);
    }

    /**
     * Html.fromHtml turns markup and entities in the title into styled text, so &amp; shows as &.
     */
    private void bindTitle() {
        TextView txtName = (TextView) findViewById(com.normevo.store86.R.id.txt_product_title);
        if (!TextUtils.isEmpty(this.product.getTitle())) {
            txtName.setText(Html.fromHtml(this.product.getTitle()));
        } else {
            txtName.setText("");
        }
    }

    /**
     * Fills the price block for the selected variant, which is first resolved again from
     * selectedOptionCode. The sale price is always shown. The compare-at price needs both a
     * positive compare price and a positive discount, and the discount badge needs a positive
     * discount. Shipping shows only when the variant needs it and the config flag allows it. With
     * no variant, every price view is hidden.
     */
    private void updatePrices() {
        float mrp;
        float price;
        float discount;
        String combinedDiscount;
        if (this.product.getVariants() == null || this.product.getVariants().size() <= 0) {
            this.selectedVariant = null;
        } else {
            this.selectedVariant = this.variantResolver.getVariant(this.product, this.selectedOptionCode);
        }
        if (this.selectedVariant != null) {
            mrp = this.selectedVariant.getComparePrice();
            price = this.selectedVariant.getPrice();
            this.discountedPriceView.setText(this.priceFormatter.formatPrice(String.valueOf(price)));
            this.discountedPriceView.setVisibility(View.VISIBLE);
            discount = this.selectedVariant.getDiscountPercent();
            if (mrp > 0.0f) {
                this.mrpView.setText(this.priceFormatter.formatPrice(String.valueOf(mrp)));
                this.mrpView.setVisibility(View.VISIBLE);
            } else {
                this.mrpView.setVisibility(View.GONE);
            }
            if (discount > 0.0f) {
                // Shows up to two decimals with no trailing zeros, so 12.5 gives "12.5% off" and
                // 20.0 gives "20% off"; %% prints a literal percent sign.
                combinedDiscount = new DecimalFormat("#.##").format((double) discount);
                this.discountPercentView.setVisibility(View.VISIBLE);
                this.discountPercentView.setText(String.format("%s%% off", new Object[]{combinedDiscount}));
            } else {
                // A zero discount also hides the compare-at price, even when it was just made
                // visible.
                this.mrpView.setVisibility(View.GONE);
                this.discountPercentView.setVisibility(View.GONE);
            }
            // A positive charge shows as a formatted price, and a zero charge shows the
            // shipping-applicable text instead.
            if (this.selectedVariant.isShippingRequired()) {
                this.shippingLayout.setVisibility(View.VISIBLE);
                if (this.selectedVariant.getShippingCharge() > 0.0d) {
                    this.shippingValueView.setText(this.priceFormatter.formatPrice(String.valueOf(this.selectedVariant.getShippingCharge())));
                } else {
                    this.shippingValueView.setText(getResources().getString(com.normevo.store86.R.string.shipping_applicable));
                }
            } else {
                this.shippingLayout.setVisibility(View.GONE);
            }
            // The more-info section depends only on the config, but it is hidden here only once a
            // variant exists.
            if (!this.moreSectionVisible) {
                View line_description = findViewById(com.normevo.store86.R.id.line_description);
                View line_more_description = findViewById(com.normevo.store86.R.id.line_more_description);
                line_description.setVisibility(View.GONE);
                line_more_description.setVisibility(View.GONE);
                RelativeLayout desView = (RelativeLayout) findViewById(com.normevo.store86.R.id.layout_more_info);
                desView.setVisibility(View.GONE);
            }
            // The config flag overrides the variant: when shipping is not charged, the row is
            // hidden again whatever was set above.
            if (!this.shippingCharged) {
                this.shippingLayout.setVisibility(View.GONE);
                return;
            }
            return;
        }
        // With no variants, or no variant for the current code, the price views and the shipping
        // row are all hidden.
        this.shippingLayout.setVisibility(View.GONE);
        this.discountedPriceView.setVisibility(View.GONE);
        this.mrpView.setVisibility(View.GONE);
        this.discountPercentView.setVisibility(View.GONE);
    }

    /**
     * Copies the selected variant's option values into selectedOptions by position. Variant values
     * beyond the slot count are dropped, and a null variant changes nothing. A null slot array
     * throws inside the loop and is reported.
     */
    private void fillSelectedOptions() {
        try {
            if (this.selectedVariant != null) {
                ArrayList<ProductOption> options = this.selectedVariant.getOptions();
                for (int i = 0; i < options.size(); i++) {
                    String option = ((ProductOption) options.get(i)).getName();
                    if (this.selectedOptions.length > i) {
                        this.selectedOptions[i] = option;
                    }
                }
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Looks up the buttons of both action bars and attaches the shared listeners, then sets the
     * cart buttons and the wishlist icons. The icon fields must be assigned here before
     * updateWishlistIcon uses them. onResume repeats this whole binding.
     */
    private void bindActions() {
        try {
            this.wishlistIcon = (ImageView) findViewById(com.normevo.store86.R.id.img_wishlist);
            this.wishlistIcon.setOnClickListener(this.wishlistClickListener);
            this.bottomWishlistIcon = (ImageView) findViewById(com.normevo.store86.R.id.img_bottom_wishlist);
            this.bottomWishlistIcon.setOnClickListener(this.wishlistClickListener);
            this.addToCartButton = (TextView) findViewById(com.normevo.store86.R.id.btn_add_to_cart);
            this.addToCartButton.setTag(getString(com.normevo.store86.R.string.addToCart));
            this.addToCartButton.setOnClickListener(this.addToCartListener);
            this.bottomAddToCartButton = (TextView) findViewById(com.normevo.store86.R.id.btn_bottom_add_to_cart);
            this.bottomAddToCartButton.setOnClickListener(this.addToCartListener);
            // false means no flip animation on a plain rebind.
            updateCartButtons(false);
            ((ImageView) findViewById(com.normevo.store86.R.id.img_share)).setOnClickListener(this.shareListener);
            ((ImageView) findViewById(com.normevo.store86.R.id.img_bottom_share)).setOnClickListener(this.shareListener);
            updateWishlistIcon();
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Sets both cart buttons from the resolved variant's stock. With tracked inventory, a positive
     * quantity is in stock and a zero or negative quantity is out of stock, except that -1 counts
     * as in stock when the configured platform has one particular name. Untracked inventory, or no
     * resolved variant, leaves the buttons enabled. A product with no variants leaves the buttons
     * untouched. The flip animation runs only when animate is true, which is the case after an
     * option tap.
     */
    private void updateCartButtons(boolean animate) {
        if (this.product.getVariants() != null && this.product.getVariants().size() > 0) {
            this.selectedVariant = this.variantResolver.getVariant(this.product, this.selectedOptionCode);
            if (this.selectedVariant != null && this.selectedVariant.isInventoryTracked()) {
                if (this.selectedVariant.getInventoryQuantity() > 0) {
                    setOutOfStock(false);
                    if (animate) {
                        // The state check runs before the label update, so it compares the old
                        // label with the new in-cart state.
                        updateCartButtonState(this.selectedVariant);
                    }
                    updateCartButtonLabel(this.selectedVariant);
                } else if (AppGlobals.appConfig.getPlatform().equalsIgnoreCase("zepo")) {
                    if (this.selectedVariant.getInventoryQuantity() == -1) {
                        setOutOfStock(false);
                    } else {
                        setOutOfStock(true);
                    }
                } else {
                    setOutOfStock(true);
                }
            } else if (this.selectedVariant != null) {
                setOutOfStock(false);
                if (animate) {
                    updateCartButtonState(this.selectedVariant);
                }
                updateCartButtonLabel(this.selectedVariant);
            } else {
                setOutOfStock(false);
            }
        }
    }

    /**
     * Enquiry products always get the send-enquiry text and ignore the stock flag. Otherwise both
     * buttons are either enabled with the add-to-cart text and theme colors, or disabled with the
     * out-of-stock text in gray.
     */
    public void setOutOfStock(boolean isOutOfStock) {
        if (this.product.isEnquiryProduct()) {
            this.addToCartButton.setText(getString(com.normevo.store86.R.string.send_enquiry));
            this.bottomAddToCartButton.setText(getString(com.normevo.store86.R.string.send_enquiry));
            this.addToCartButton.setBackgroundColor(getResources().getColor(com.normevo.store86.R.color.title_background_color_2));
            this.bottomAddToCartButton.setTextColor(getResources().getColor(com.normevo.store86.R.color.white_color));
            return;
        }
        if (!isOutOfStock) {
            this.bottomAddToCartButton.setEnabled(true);
            this.bottomAddToCartButton.setText(getResources().getString(com.normevo.store86.R.string.addToCart));
            this.bottomAddToCartButton.setBackgroundColor(getResources().getColor(com.normevo.store86.R.color.title_background_color_2));
            this.bottomAddToCartButton.setTextColor(getResources().getColor(com.normevo.store86.R.color.white_color));
            this.addToCartButton.setEnabled(true);
            this.addToCartButton.setText(getResources().getString(com.normevo.store86.R.string.addToCart));
            this.addToCartButton.setBackgroundColor(getResources().getColor(com.normevo.store86.R.color.title_background_color_2));
            this.addToCartButton.setTextColor(getResources().getColor(com.normevo.store86.R.color.white_color));
        } else {
            this.bottomAddToCartButton.setEnabled(false);
            this.bottomAddToCartButton.setText(getResources().getString(com.normevo.store86.R.string.outOfStock));
            this.bottomAddToCartButton.setTextColor(getResources().getColor(com.normevo.store86.R.color.text_new_gray_color));
            this.bottomAddToCartButton.setBackgroundColor(getResources().getColor(com.normevo.store86.R.color.divider_gray_color));
            this.addToCartButton.setEnabled(false);
            this.addToCartButton.setText(getResources().getString(com.normevo.store86.R.string.outOfStock));
            this.addToCartButton.setTextColor(getResources().getColor(com.normevo.store86.R.color.text_new_gray_color));
            this.addToCartButton.setBackgroundColor(getResources().getColor(com.normevo.store86.R.color.divider_gray_color));
        }
    }

    /**
     * Asks cartManager whether the product is in the wishlist and shows the matching state on all
     * three wishlist images.
     */
    private void updateWishlistIcon() {
        Bitmap wishlistBitmap;
        // -1 means the product is not in the wishlist
        if (this.cartManager.getWishlistIndex(this.product) != -1) {
            // The top icon is shown only for a listed product and cleared otherwise. The two bar
            // icons switch between the plain and hover bitmaps.
            this.inWishlist = true;
            wishlistBitmap = this.likeHoverBitmap;
            this.topWishlistIcon.setImageBitmap(wishlistBitmap);
        } else {
            this.inWishlist = false;
            wishlistBitmap = this.likeBitmap;
            this.topWishlistIcon.setImageBitmap(null);
        }
        this.wishlistIcon.setImageBitmap(wishlistBitmap);
        this.bottomWishlistIcon.setImageBitmap(wishlistBitmap);
    }

    /**
     * Every request goes out with this activity's messenger, so its reply reaches
     * ActivityMessageHandler under the same code.
     */
    public void sendRequest(int code, Bundle args) {
        sendRequest(code, args, this.messenger);
    }

    /**
     * On success the enquiry form closes; on failure it stays open so the details can be sent
     * again. The progress dialog is dismissed in both cases.
     */
    private void handleEnquiryResult(Message message) {
        try {
            if (message.getData().getBoolean("REQUEST_STATUS")) {
                showMessage("Your enquiry has been sent successfully.");
                this.enquiryDialog.dismiss();
            } else {
                showMessage("Failed to send your enquiry.");
            }
            this.sendingDialog.dismiss();
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Reads the shipping and more-section flags from the config JSON, then renders the page. A
     * missing or non-boolean flag throws a JSON exception, so nothing is rendered, and dataLoaded
     * stays false unless the product reply sets it.
     */
    private void handleConfigMessage(Message message) {
        try {
            String configString = message.getData().getString(getString(com.normevo.store86.R.string.config));
            JSONObject configObject = new JSONObject(configString);
            this.shippingCharged = configObject.getBoolean(getString(com.normevo.store86.R.string.shipping_charge));
            this.moreSectionVisible = configObject.getBoolean(getString(com.normevo.store86.R.string.is_more_section));
            bindProductData();
            populateViews();
            this.dataLoaded = true;
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * On success the wishlist state is read again from cartManager; on failure the icons stay as
     * they were.
     */
    private void handleWishlistResult(Message message) {
        try {
            if (message.getData().getBoolean("REQUEST_STATUS")) {
                updateWishlistIcon();
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Handles the add-to-cart reply (code 9). A reply tagged add that carries a message shows that
     * message. When the reply also succeeded and carries the added cart item, the matching variant
     * is marked as in the cart, and if it is the selected variant, its button flips to the
     * go-to-cart state. The badge is refreshed in every case.
     */
    private void handleCartResult(Message message) {
        try {
            Bundle args = message.getData();
            // The overlay shown while adding is lifted whatever the outcome.
            this.transparentOverlay.setVisibility(View.GONE);
            // Resets the overlay background to white after addToCart made it transparent.
            this.transparentOverlay.setBackgroundColor(Color.WHITE);
            boolean status = args.getBoolean("REQUEST_STATUS");
            if (args.containsKey("TAG") && args.getString("TAG").equalsIgnoreCase(getString(com.normevo.store86.R.string.add)) && args.containsKey(getString(com.normevo.store86.R.string.add))) {
                String display = args.getString(getString(com.normevo.store86.R.string.add));
                showMessage(display);
                if (display.contains(this.context.getString(com.normevo.store86.R.string.no_quantity))) {
                }
                if (status && args.containsKey(getString(com.normevo.store86.R.string.cart_item))) {
                    CartItem cartItem = (CartItem) args.getSerializable(getString(com.normevo.store86.R.string.cart_item));
                    // For example, a cart item for the second variant gives index 1, while -1 or
                    // an index past the list skips the update.
                    int variantIndex = this.variantResolver.getVariantIndex(this.product, cartItem.getVariantId());
                    if (variantIndex != -1 && this.product.getVariants() != null && this.product.getVariants().size() > variantIndex) {
                        Variant addedVariant = (Variant) this.product.getVariants().get(variantIndex);
                        addedVariant.setInCart(true);
                        if (this.selectedVariant != null && this.selectedVariant.getId().equalsIgnoreCase(addedVariant.getId())) {
                            // State first, label second, because the animation check compares the
                            // old label with the new in-cart flag.
                            updateCartButtonState(addedVariant);
                            updateCartButtonLabel(addedVariant);
                        }
                    }
                }
            }
            updateCartBadge();
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
    }

    /**
     * Picks the cart button text: send-enquiry for enquiry products, go-to-cart when the variant
     * is already in the cart, and add-to-cart otherwise.
     */
    private void updateCartButtonLabel(Variant variant) {
        if (this.product.isEnquiryProduct()) {
            this.addToCartButton.setText(getString(com.normevo.store86.R.string.send_enquiry));
            this.bottomAddToCartButton.setText(getString(com.normevo.store86.R.string.send_enquiry));
            this.addToCartButton.setBackgroundColor(getResources().getColor(com.normevo.store86.R.color.title_background_color_2));
            this.bottomAddToCartButton.setTextColor(getResources().getColor(com.normevo.store86.R.color.white_color));
        } else if (variant.isInCart()) {
            this.addToCartButton.setText(getString(com.normevo.store86.R.string.go_to_cart));
            this.bottomAddToCartButton.setText(getString(com.normevo.store86.R.string.go_to_cart));
        } else {
            this.addToCartButton.setText(getString(com.normevo.store86.R.string.addToCart));
            this.bottomAddToCartButton.setText(getString(com.normevo.store86.R.string.addToCart));
        }
    }

    /**
     * Flips whichever cart button is in view, which is the top one when the bottom bar is hidden.
     * It does so only when the label is about to change: an add-to-cart label with the variant now
     * in the cart, or a go-to-cart label with the variant no longer in it. For example, after a
     * successful add the button still reads add-to-cart while isInCart is true, so it flips.
     */
    private void updateCartButtonState(final Variant variant) {
        if (this.bottomActions.getVisibility() == View.GONE) {
            if (this.addToCartButton.getText().toString().equalsIgnoreCase(getString(com.normevo.store86.R.string.addToCart))) {
                if (variant.isInCart()) {
                    animateButton(this.addToCartButton, variant);
                }
            } else if (this.addToCartButton.getText().toString().equalsIgnoreCase(getString(com.normevo.store86.R.string.go_to_cart)) && !variant.isInCart()) {
                animateButton(this.addToCartButton, variant);
            }
        } else if (this.bottomAddToCartButton.getText().toString().equalsIgnoreCase(getString(com.normevo.store86.R.string.addToCart))) {
            if (variant.isInCart()) {
                animateButton(this.bottomAddToCartButton, variant);
            }
        } else if (this.bottomAddToCartButton.getText().toString().equalsIgnoreCase(getString(com.normevo.store86.R.string.go_to_cart)) && !variant.isInCart()) {
            animateButton(this.bottomAddToCartButton, variant);
        }
    }

    /**
     * Handles the product reply (code 6). On success, the product is replaced by the one in the
     * reply and a variant code is settled: a single variant is always chosen, and an empty code
     * falls back to the first variant. The page is then bound and built. On failure a retry dialog
     * appears. Any message under TAG is shown either way.
     */
    private void handleProductResult(Message message) {
        try {
            Bundle args = message.getData();
            this.transparentOverlay.setVisibility(View.GONE);
            if (args.getBoolean("REQUEST_STATUS")) {
                this.product = (Product) args.getSerializable(getString(com.normevo.store86.R.string.list));
                ArrayList<Variant> variants = this.product.getVariants();
                if (!(variants == null || variants.size() != 1)) {
                    // A product with exactly one variant uses that variant's id, overriding any
                    // code taken from the intent.
                    this.selectedOptionCode = ((Variant) variants.get(0)).getId();
                }
                if (TextUtils.isEmpty(this.selectedOptionCode) && variants != null && variants.size() > 0) {
                    this.selectedOptionCode = ((Variant) variants.get(0)).getId();
                }
                bindProductData();
                populateViews();
            } else {
                showLoadError();
            }
            if (args.containsKey("TAG")) {
                showMessage(args.getString("TAG"));
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
        // Set outside the try, so scroll tracking starts even after a failed or broken reply.
        this.dataLoaded = true;
    }

    /**
     * Builds one chip row for each option that has values. With linked options, the rows come from
     * buildOptionList, so later rows offer only values that exist together with the earlier
     * choices. A lone option named as the default title counts as no options: the container is
     * hidden, but the variant, prices and image are still updated. A null or empty list hides the
     * container and updates nothing else.
     */
    private void buildOptionViews() {
        ArrayList<ProductOption> optionList;
        boolean validOptions = true;
        LayoutInflater inflater;
        if (AppGlobals.appConfig.hasLinkedOptions()) {
            optionList = buildOptionList();
        } else {
            optionList = this.options;
        }
        if (optionList != null && optionList.size() == 1 && ((ProductOption) optionList.get(0)).getName().equalsIgnoreCase(getString(com.normevo.store86.R.string.default_title))) {
            validOptions = false;
        }
        if (!validOptions || optionList == null || optionList.size() <= 0) {
            if (!validOptions) {
                // firstLoad guards findMissingOptionIndex on this path too, so the first build
                // keeps the code set by the intent or the reply.
                if (!this.firstLoad) {
                    findMissingOptionIndex();
                    selectFirstImage();
                }
                this.firstLoad = false;
                updatePrices();
            }
            this.optionsContainer.removeAllViews();
            this.optionsContainer.setVisibility(View.GONE);
            return;
        }
        this.optionsContainer.removeAllViews();
        this.optionsContainer.setVisibility(View.VISIBLE);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int index = 0; index < optionList.size(); index++) {
            ProductOption option = (ProductOption) optionList.get(index);
            if (option.getValues().size() > 0) {
                View view = inflater.inflate(com.normevo.store86.R.layout.product_options_container, null);
                FlowLayout flowLayout = (FlowLayout) view.findViewById(com.normevo.store86.R.id.action_product_details_option_1_FlowLayout);
                ArrayList<String> values = option.getValues();
                TextView optionName = (TextView) view.findViewById(com.normevo.store86.R.id.action_product_details_option_1_TextView);
                // The header reads Select followed by the option name, for example Select Size.
                optionName.setText(String.format("%s%s", new Object[]{"Select ", option.getName()}));
                // Slots line up with rows by index, because buildOptionList returns one row per
                // option.
                String selectedValue = this.selectedOptions[index];
                for (int i = 0; i < values.size(); i++) {
                    View inflated = inflater.inflate(com.normevo.store86.R.layout.product_options_layout, null);
                    TextView valueText = (TextView) inflated.findViewById(com.normevo.store86.R.id.product_options_textView);
                    String value = (String) values.get(i);
                    // The chip that matches the stored choice gets the selected border and the
                    // highlight color.
                    if (value.equals(selectedValue)) {
                        inflated.setBackground(getResources().getDrawable(com.normevo.store86.R.drawable.selected_rectangle_border));
                        valueText.setTextColor(this.highlightColor);
                    }
                    if (!TextUtils.isEmpty(value)) {
                        valueText.setText(Html.fromHtml(value));
                    } else {
                        valueText.setText(" ");
                    }
                    FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.rightMargin = (int) getResources().getDimension(com.normevo.store86.R.dimen.top_margin_10);
                    layoutParams.topMargin = (int) getResources().getDimension(com.normevo.store86.R.dimen.top_margin_10);
                    inflated.setLayoutParams(layoutParams);
                    // The raw value is kept on the chip and read back when the chip is tapped.
                    inflated.setTag(value);
                    final int currentIndex = index;
                    inflated.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Picking a value clears the choices of this and all following options
                            for (int clearIndex = currentIndex; clearIndex < ProductDetailsActivity.this.selectedOptions.length; clearIndex++) {
                                ProductDetailsActivity.this.selectedOptions[clearIndex] = "";
                            }
                            // For example, with choices [M, Red, Cotton], tapping L in the first
                            // row leaves [L, "", ""]. With linked options, the rebuild then offers
                            // only values that exist with L, and the cart buttons update with
                            // animation.
                            ProductDetailsActivity.this.selectedOptions[currentIndex] = (String) v.getTag();
                            ProductDetailsActivity.this.buildOptionViews();
                            ProductDetailsActivity.this.updateCartButtons(true);
                        }
                    });
                    flowLayout.addView(inflated);
                }
                this.optionsContainer.addView(view);
            }
        }
        // Outside the first build, the choices are resolved to a variant code, which is cleared
        // when no variant matches. Prices, info and image then follow that result.
        if (!this.firstLoad) {
            findMissingOptionIndex();
        }
        this.firstLoad = false;
        updatePrices();
        fillProductInfo();
        selectFirstImage();
    }

    /**
     * Moves the pager to the first image of the selected variant. Image positions are treated as
     * one-based, so position 3 shows page index 2. A variant without images leaves the pager where
     * it is.
     */
    private void selectFirstImage() {
        if (this.product.getVariants() == null || this.product.getVariants().size() <= 0) {
            this.selectedVariant = null;
        } else {
            this.selectedVariant = this.variantResolver.getVariant(this.product, this.selectedOptionCode);
        }
        if (this.selectedVariant != null) {
            ArrayList<ProductImage> variantImages = this.selectedVariant.getImages();
            if (variantImages != null && variantImages.size() > 0) {
                int imageIndex = ((ProductImage) variantImages.get(0)).getPosition();
                this.viewPager.setCurrentItem(imageIndex - 1);
            }
        }
    }

    /**
     * Shown when the product request fails, and it cannot be dismissed without choosing a button.
     * Try Again repeats request 6 with the current product under the overlay, and Close finishes
     * the activity.
     */
    private void showLoadError() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(com.normevo.store86.R.string.product_fetch_fail)).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Bundle data = new Bundle();
                    data.putSerializable(ProductDetailsActivity.this.getString(com.normevo.store86.R.string.list), ProductDetailsActivity.this.product);
                    ProductDetailsActivity.this.sendRequest(6, data);
                    ProductDetailsActivity.this.transparentOverlay.setVisibility(View.VISIBLE);
                    ProductDetailsActivity.this.transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                } catch (Exception e) {
                    new ExceptionReporter(ProductDetailsActivity.this, e, ProductDetailsActivity.this.getResources().getString(com.normevo.store86.R.string.app_id), ProductDetailsActivity.this.getResources().getString(com.normevo.store86.R.string.api_key), ProductDetailsActivity.class.getSimpleName()).execute(new String[0]);
                }
            }
        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ProductDetailsActivity.this.finish();
            }
        });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    // Offers for each later option only the values that exist in variants matching the earlier choices
    private ArrayList<ProductOption> buildOptionList() {
        try {
            ArrayList<ProductOption> productOptions = new ArrayList();
            // With no first choice, every option keeps its full value list. With no variants, the
            // list is empty, which hides the option rows.
            if (this.selectedOptions == null || this.selectedOptions.length <= 0 || TextUtils.isEmpty(this.selectedOptions[0])) {
                return this.options;
            }
            if (this.product.getVariants() == null || this.product.getVariants().size() <= 0) {
                return productOptions;
            }
            String firstSelectedValue = this.selectedOptions[0];
            // The first option always keeps all its values.
            productOptions.add((ProductOption) this.options.get(0));
            ArrayList<Variant> allVariants = this.product.getVariants();
            ArrayList<Variant> firstFilterdTypeVariants = new ArrayList();
            // Keeps the variants whose first value matches the first choice, ignoring case.
            for (int i = 0; i < allVariants.size(); i++) {
                ArrayList<ProductOption> variantOptions = ((Variant) allVariants.get(i)).getOptions();
                if (variantOptions.size() > 0 && firstSelectedValue.equalsIgnoreCase(((ProductOption) variantOptions.get(0)).getName())) {
                    firstFilterdTypeVariants.add(allVariants.get(i));
                }
            }
            String previousSelectedValue = "";
            // For each later option k, collects the distinct values at position k from those
            // variants. From the third option on, only variants whose value at k-1 equals the
            // choice at k-1 count. For example, with variants S/Red/Cotton, S/Blue/Wool and
            // M/Red/Silk and choices [S, Red, ""], the second row offers Red and Blue and the
            // third row offers only Cotton.
            for (int k = 1; k < this.selectedOptions.length; k++) {
                ProductOption currentOption = new ProductOption();
                // Options are copied field by field, so the product's own option list keeps its
                // full values.
                ProductOption templateModel = (ProductOption) this.options.get(k);
                ArrayList<String> filterTypeValues = new ArrayList();
                currentOption.setName(templateModel.getName());
                currentOption.setCode(templateModel.getCode());
                currentOption.setPosition(templateModel.getPosition());
                currentOption.setId(templateModel.getId());
                currentOption.setType(templateModel.getType());
                for (int j = 0; j < firstFilterdTypeVariants.size(); j++) {
                    ArrayList<ProductOption> filterVariantOptions = ((Variant) firstFilterdTypeVariants.get(j)).getOptions();
                    if (filterVariantOptions.size() > k) {
                        String value = ((ProductOption) filterVariantOptions.get(k)).getName();
                        String previousValue = ((ProductOption) filterVariantOptions.get(k - 1)).getName();
                        if ((TextUtils.isEmpty(previousSelectedValue) || previousSelectedValue.equalsIgnoreCase(previousValue)) && !filterTypeValues.contains(value)) {
                            filterTypeValues.add(value);
                        }
                    }
                }
                currentOption.setValues(filterTypeValues);
                productOptions.add(currentOption);
                previousSelectedValue = this.selectedOptions[k];
            }
            return productOptions;
        } catch (Exception e) {
            new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
        }
        // Reached only after an exception, and falls back to the full option list.
        return this.options;
    }

    // Returns the index of the first unselected option, or -1 after storing the matching variant
    private int findMissingOptionIndex() {
        // Clears the chosen variant first, so a partial or unmatched choice leaves the code empty
        // and the id at -1.
        this.selectedOptionId = -1;
        this.selectedOptionCode = "";
        // Choices are joined without separators and compared, ignoring case, with each variant's
        // joined option values. For example, M and Red give MRed, which matches a variant with the
        // values M, Red.
        StringBuilder variantIdentifier = new StringBuilder();
        for (int i = 0; i < this.selectedOptions.length; i++) {
            // At the first empty slot, only the choices before it are compared, so a variant whose
            // values all come before the gap still counts as chosen. Otherwise the index of that
            // slot is returned.
            if (TextUtils.isEmpty(this.selectedOptions[i])) {
                ArrayList<Variant> allVariants = this.product.getVariants();
                for (int j = 0; j < allVariants.size(); j++) {
                    StringBuilder optionString = new StringBuilder();
                    Variant variant = (Variant) allVariants.get(j);
                    ArrayList<ProductOption> variantOptions = variant.getOptions();
                    for (int k = 0; k < variantOptions.size(); k++) {
                        optionString.append(((ProductOption) variantOptions.get(k)).getName());
                    }
                    if (variantIdentifier.toString().equalsIgnoreCase(optionString.toString())) {
                        this.selectedOptionId = j;
                        this.selectedOptionCode = variant.getId();
                        return -1;
                    }
                }
                return i;
            }
            variantIdentifier.append(this.selectedOptions[i]);
        }
        // When all slots are filled, the full string picks the variant. No match still returns -1,
        // with the code left empty.
        ArrayList<Variant> allVariants = this.product.getVariants();
        for (int i = 0; i < allVariants.size(); i++) {
            StringBuilder optionString = new StringBuilder();
            Variant variant = (Variant) allVariants.get(i);
            ArrayList<ProductOption> variantOptions = variant.getOptions();
            for (int j = 0; j < variantOptions.size(); j++) {
                optionString.append(((ProductOption) variantOptions.get(j)).getName());
            }
            if (variantIdentifier.toString().equalsIgnoreCase(optionString.toString())) {
                this.selectedOptionId = i;
                this.selectedOptionCode = variant.getId();
                return -1;
            }
        }
        return -1;
    }

    private void setupEmptySection() {
    }

    /**
     * Builds a new adapter on each render, so the pager shows the current product's images.
     */
    private void setupImagePager() {
        pagerAdapter = new ImagePagerAdapter(this);
        this.viewPager.setAdapter(pagerAdapter);
        this.pageIndicator.setViewPager(this.viewPager);
    }

    /**
     * Adds the selected variant in the given quantity, and opens the cart instead when that
     * variant is already in it. Otherwise it builds a summary of option lines. A summary holding
     * the default title text adds at once, and any other summary is shown in a confirm dialog
     * first. The direct path and the Confirm button both cover the screen with the overlay and
     * send request 9, which handleCartResult handles.
     */
    private void addToCart(final int quantity) {
        boolean canAddToCart = true;
        StringBuilder optionSummary = new StringBuilder();
        if (this.product.getVariants() == null || this.product.getVariants().size() <= 0) {
            canAddToCart = true;
        } else {
            Variant variant = this.variantResolver.getVariant(this.product, this.selectedOptionCode);
            if (variant == null || !variant.isInCart()) {
                if (variant != null) {
                    ArrayList<ProductOption> options = this.product.getOptions();
                    ArrayList<ProductOption> variantOptions = variant.getOptions();
                    for (int i = 0; i < variantOptions.size(); i++) {
                        // Option names come from the product and values from the variant, matched
                        // by position, giving one line per option such as Size : M and then Color
                        // : Red.
                        optionSummary.append("\n").append(((ProductOption) options.get(i)).getName()).append(" : ").append(Html.fromHtml(((ProductOption) variantOptions.get(i)).getName()));
                    }
                    canAddToCart = true;
                } else {
                    // With no variant for the current code, the summary is the default title text,
                    // which takes the direct path.
                    optionSummary.append(getString(com.normevo.store86.R.string.default_title));
                    canAddToCart = true;
                }
            } else {
                // Variant already in the cart: open the cart instead
                try {
                    JSONObject featureObject = new JSONObject();
                    featureObject.put("feature_name", getString(com.normevo.store86.R.string.title_shopping_cart));
                    featureObject.put("container_id", "2");
                    Intent intent = new Intent(getApplicationContext(), MainActivityContainer.class);
                    intent.putExtra("feature_details", featureObject.toString());
                    startActivity(intent);
                    canAddToCart = false;
                } catch (Exception e) {
                    new ExceptionReporter(this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), getClass().getSimpleName()).execute(new String[0]);
                    // If the cart cannot be opened, the add goes ahead instead.
                    canAddToCart = true;
                }
            }
        }
        if (canAddToCart) {
            String summary = optionSummary.toString();
            if (summary.contains(getResources().getString(com.normevo.store86.R.string.default_title))) {
                // The transparent overlay blocks further taps until handleCartResult
                // hides it.
                this.transparentOverlay.setVisibility(View.VISIBLE);
                this.transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                CartItem cartItem = new CartItem();
                cartItem.setProduct(this.product);
                cartItem.setQuantity(quantity);
                cartItem.setVariantPosition(this.selectedOptionId);
                // The cart item carries the variant position and id that findMissingOptionIndex
                // resolved.
                cartItem.setVariantId(this.selectedOptionCode);
                Bundle data = new Bundle();
                data.putString("TAG", getString(com.normevo.store86.R.string.add));
                data.putSerializable(getString(com.normevo.store86.R.string.cart_item), cartItem);
                sendRequest(9, data);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setCancelable(false);
                adb.setMessage(getResources().getString(com.normevo.store86.R.string.add_to_cart_alert_msg) + " " + summary).setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ProductDetailsActivity.this.transparentOverlay.setVisibility(View.VISIBLE);
                        ProductDetailsActivity.this.transparentOverlay.setBackgroundColor(Color.TRANSPARENT);
                        CartItem cartItem = new CartItem();
                        cartItem.setProduct(ProductDetailsActivity.this.product);
                        cartItem.setQuantity(quantity);
                        cartItem.setVariantPosition(ProductDetailsActivity.this.selectedOptionId);
                        cartItem.setVariantId(ProductDetailsActivity.this.selectedOptionCode);
                        Bundle data = new Bundle();
                        data.putString("TAG", ProductDetailsActivity.this.getString(com.normevo.store86.R.string.add));
                        data.putSerializable(ProductDetailsActivity.this.getString(com.normevo.store86.R.string.cart_item), cartItem);
                        ProductDetailsActivity.this.sendRequest(9, data);
                        dialog.cancel();
                    }
                }).setNegativeButton("Change", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Change only closes the dialog, so another option can be picked.
                        dialog.cancel();
                    }
                });
                adb.create().show();
            }
        }
    }

    /**
     * Points the shared flip animator at the button that matches the given view's id and starts
     * it; listeners from earlier runs are removed.
     */
    private void animateButton(View view, final Variant variant) {
        if (view.getId() == com.normevo.store86.R.id.btn_add_to_cart) {
            this.flipAnimator.setTarget(this.addToCartButton);
        } else {
            this.flipAnimator.setTarget(this.bottomAddToCartButton);
        }
        this.flipAnimator.start();
        this.flipAnimator.removeAllListeners();
        this.flipAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animation) {
            }

            public void onAnimationRepeat(Animator animation) {
            }

            public void onAnimationEnd(Animator animation) {
            }

            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Builds the enquiry form. Submit checks the name, email, email format, mobile, mobile format
     * and message in that order, and stops at the first failure with a message. A valid form is
     * sent as request 43 with the product id, the selected variant code and the chosen quantity.
     * The progress dialog stays up until handleEnquiryResult runs.
     */
    private void showEnquiryDialog() {
        this.enquiryDialog = new Dialog(this);
        // Removes the title bar. This call must come before
        // setContentView.
        this.enquiryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.enquiryDialog.setContentView(com.normevo.store86.R.layout.activity_enquiry);
        final EditText nameEt = (EditText) this.enquiryDialog.findViewById(com.normevo.store86.R.id.enquiry_name_et);
        final EditText emailEt = (EditText) this.enquiryDialog.findViewById(com.normevo.store86.R.id.enquiry_email_et);
        final EditText mobileEt = (EditText) this.enquiryDialog.findViewById(com.normevo.store86.R.id.enquiry_mobile_et);
        final EditText messageEt = (EditText) this.enquiryDialog.findViewById(com.normevo.store86.R.id.enquiry_message_et);
        final Spinner quantitySpinner = (Spinner) this.enquiryDialog.findViewById(com.normevo.store86.R.id.editaddressactivity_country_spinner);
        ArrayList<String> quantities = new ArrayList();
        // Quantity choices run from 1 to 999, and the first item, 1, starts selected.
        for (int i = 1; i < 1000; i++) {
            quantities.add("" + i);
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, quantities);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        quantitySpinner.setAdapter(dataAdapter);
        Button submitBtn = (Button) this.enquiryDialog.findViewById(com.normevo.store86.R.id.editaddressactivity_submit_button);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String name = nameEt.getText().toString().trim();
                String email = emailEt.getText().toString().trim();
                String mobile = mobileEt.getText().toString().trim();
                String message = messageEt.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    ProductDetailsActivity.this.showMessage("Please enter your name");
                } else if (TextUtils.isEmpty(email)) {
                    ProductDetailsActivity.this.showMessage("Please enter your email");
                } else if (!ProductDetailsActivity.this.analytics.isValidEmail(email)) {
                    ProductDetailsActivity.this.showMessage("Please enter valid email");
                } else if (TextUtils.isEmpty(mobile)) {
                    ProductDetailsActivity.this.showMessage("Please enter your mobile number");
                } else if (!ProductDetailsActivity.this.analytics.isValidMobile(mobile)) {
                    ProductDetailsActivity.this.showMessage(ProductDetailsActivity.this.getString(com.normevo.store86.R.string.please_enter_valid_mobile));
                } else if (TextUtils.isEmpty(message)) {
                    ProductDetailsActivity.this.showMessage("Please enter your message");
                } else {
                    Bundle enquiryData = new Bundle();
                    enquiryData.putString("name", name);
                    enquiryData.putString("email", email);
                    enquiryData.putString("mobile", mobile);
                    enquiryData.putString("message", message);
                    enquiryData.putString("product_id", ProductDetailsActivity.this.product.getId());
                    enquiryData.putString("option_id", ProductDetailsActivity.this.selectedOptionCode);
                    enquiryData.putString("quantity", quantitySpinner.getSelectedItem().toString());
                    ProductDetailsActivity.this.sendRequest(43, enquiryData);
                    ProductDetailsActivity.this.sendingDialog.show();
                }
            }
        });
        // The window animation style is set before show, so the dialog animates in.
        this.enquiryDialog.getWindow().getAttributes().windowAnimations = com.normevo.store86.R.style.sortDialogAnimation;
        this.enquiryDialog.show();
    }

    /**
     * Opens the delivery check dialog, with a single number field as its view.
     */
    private void showDeliveryDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        EditText editText = new EditText(this);
        // Limits the input to digits.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog.setMessage(getString(com.normevo.store86.R.string.check_deliver_options));
        dialog.setTitle(getString(com.normevo.store86.R.string.delivery));
        dialog.setView(editText);
        dialog.setPositiveButton(getString(com.normevo.store86.R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.setNegativeButton(getString(com.normevo.store86.R.string.cancel_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    /**
     * Pager adapter over the product images, which it reads once when it is built. Each page loads
     * its image with Picasso and opens the full-screen gallery when tapped.
     */
    class ImagePagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;
        private Picasso imageLoader;
        ArrayList<ProductImage> images = null;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.imageLoader = Picasso.with(this.context);
            // With no images, one placeholder with an empty URL keeps the pager at one page, which
            // shows the no-image icon.
            if (ProductDetailsActivity.this.product.getImages() == null || ProductDetailsActivity.this.product.getImages().size() == 0) {
                ProductImage placeholder = new ProductImage();
                placeholder.setUrl("");
                this.images = new ArrayList();
                this.images.add(placeholder);
            } else {
                this.images = ProductDetailsActivity.this.product.getImages();
            }
        }

        @Override
        public int getCount() {
            return this.images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by the view that instantiateItem returns.
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = this.inflater.inflate(com.normevo.store86.R.layout.pager_item, container, false);
            final ImageView imageView = (ImageView) itemView.findViewById(com.normevo.store86.R.id.pager_item_imageView);
            final ProgressBar progressBar = (ProgressBar) itemView.findViewById(com.normevo.store86.R.id.pager_item_progressBar);
            ProductImage image = (ProductImage) this.images.get(position);
            if (image != null) {
                // A single page hides the indicator but keeps its space.
                if (this.images.size() == 1) {
                    ProductDetailsActivity.this.indicatorLayout.setVisibility(View.INVISIBLE);
                }
                else{
                    ProductDetailsActivity.this.indicatorLayout.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(image.getUrl())) {
                    String url = image.getUrl();
                    imageView.setImageResource(0);
                    final int width = ProductDetailsActivity.this.getResources().getDisplayMetrics().widthPixels;
                    final int height = (int) ProductDetailsActivity.this.getResources().getDimension(com.normevo.store86.R.dimen.pdp_img_height);
                    // Requests a square of about the slot's area. For example, 1080 px wide by 800
                    // px tall gives ceil(sqrt(864000)) = 930 px per side. The transformation is
                    // then given the slot's width and height.
                    final int imageSize = (int) Math.ceil(Math.sqrt((double) (width * height)));
                    final String str = url;
                    // On failure, retries once without resizing before showing the placeholder
                    this.imageLoader.load(url).resize(imageSize, imageSize).transform(new ru.truba.touchgallery.ResizeTransformation(this.context, width, height)).centerCrop().into(imageView, new com.squareup.picasso.Callback() {
                        public void onSuccess() {
                            progressBar.setVisibility(View.GONE);
                        }

                        public void onError() {
                            // The retry keeps the transformation but drops the resize and the
                            // center crop.
                            ImagePagerAdapter.this.imageLoader.load(str).transform(new ru.truba.touchgallery.ResizeTransformation(ImagePagerAdapter.this.context, width, height)).into(imageView, new com.squareup.picasso.Callback() {
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                public void onError() {
                                    progressBar.setVisibility(View.GONE);
                                    imageView.setImageResource(com.normevo.store86.R.drawable.icon_product_no_image);
                                }
                            });
                        }
                    });
                } else {
                    imageView.setImageResource(com.normevo.store86.R.drawable.icon_product_no_image);
                }
            }
            imageView.setTag(Integer.valueOf(position));
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only non-empty URLs go to the gallery, together with this page's position.
                    // The placeholder page has none, so a tap there does nothing.
                    ArrayList<String> imagesUrlList = new ArrayList();
                    for (int i = 0; i < ImagePagerAdapter.this.images.size(); i++) {
                        String url = ((ProductImage) ImagePagerAdapter.this.images.get(i)).getUrl();
                        if (!TextUtils.isEmpty(url)) {
                            imagesUrlList.add(url);
                        }
                    }
                    if (imagesUrlList.size() > 0) {
                        Intent intent = new Intent(ProductDetailsActivity.this, ProductFullScreenActivity.class);
                        intent.putExtra("position", position);
                        intent.putStringArrayListExtra("imageUrls", imagesUrlList);
                        ProductDetailsActivity.this.startActivity(intent);
                        ProductDetailsActivity.this.overridePendingTransition(com.normevo.store86.R.anim.shopify_left_in, com.normevo.store86.R.anim.shopify_right_out);
                    }
                }
            });
            container.addView(itemView);
            return itemView;
        }

        /**
         * Removes the page view that instantiateItem added.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Handles both cart buttons. Enquiry products open the enquiry form. Otherwise the choices are
     * resolved: a full or matched choice adds one item, and a gap shows a toast naming the first
     * unchosen option. For example, Size chosen and Color empty gives Please Select Color.
     */
    class AddToCartClickListener implements View.OnClickListener {
        AddToCartClickListener() {

        }

        @Override
        public void onClick(View view) {
            try {
                if (product.isEnquiryProduct()) {
                    showEnquiryDialog();
                } else {
                    int missingOptIndex = findMissingOptionIndex();

                    if (missingOptIndex == -1) {
                        addToCart(1);
                    } else {
                        String name;
                        if (options.size() > missingOptIndex) {
                            name = ((ProductOption) options.get(missingOptIndex)).getName();
                        } else {
                            // An index past the option list falls back to a generic name.
                            name = "Product";
                        }
                        Toast toast = Toast.makeText(getApplicationContext(), "Please Select " + name, Toast.LENGTH_SHORT);
                        int actionBarSize = getResources().getDimensionPixelSize(com.normevo.store86.R.dimen.abc_action_bar_default_height_material);
                        // Places the toast at the top, below the action bar height plus 20 px.
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, actionBarSize + 20);
                        toast.show();
                    }
                }
            } catch (Exception e) {
                new ExceptionReporter(ProductDetailsActivity.this, e, getResources().getString(com.normevo.store86.R.string.app_id), getResources().getString(com.normevo.store86.R.string.api_key), ProductDetailsActivity.this.getClass().getSimpleName()).execute(new String[0]);
            }
        }
    }

    /**
     * Shares a text message with the app name, the product title and a link through the system
     * chooser, then tracks a share event with the product id and the value 1.
     */
    class ShareClickListener implements View.OnClickListener {
        ShareClickListener() {

        }

        @Override
        public void onClick(View view) {
            Spanned productName;
            if (!TextUtils.isEmpty(product.getTitle())) {
                // The title is turned into text without markup before it joins the message.
                productName = Html.fromHtml(product.getTitle());
            } else {
                productName = Html.fromHtml(" ");
            }

            String shareMsg;
            // With deep links enabled, the link is the deep link host and product path followed by
            // the product id; otherwise it is the product URL.
            if (AppGlobals.appConfig != null && AppGlobals.appConfig.isDeepLinkEnabled()) {
                shareMsg = "Check out what I have found on the " + getString(com.normevo.store86.R.string.app_name) + ". " + "\nI think you will like the " + productName + ".\n\n"
                        + getString(com.normevo.store86.R.string.deep_link_host) + getString(com.normevo.store86.R.string.deep_link_product_suburl) + product.getId();
            } else {
                shareMsg = "Check out what I have found on the " + getString(com.normevo.store86.R.string.app_name) + ". " + "\nI think you will like the " + productName + ".\n\n" + product.getProductUrl();
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            startActivity(Intent.createChooser(shareIntent, "Sharing " + productName + " via " + getString(com.normevo.store86.R.string.app_name)));
            analytics.trackEvent(getString(com.normevo.store86.R.string.category_product),
                    getString(com.normevo.store86.R.string.action_product_shared),
                    product.getId(), 1L);
        }
    }

    /**
     * Routes each reply by its code: 6 product, 9 cart, 10 wishlist, 32 config, 42 description and
     * 43 enquiry. These codes must match the ones passed to sendRequest. Any other code goes to
     * the base handler.
     */
    @SuppressLint({"HandlerLeak"})
    private class ActivityMessageHandler extends Handler {
        ActivityMessageHandler() {

        }

        public void handleMessage(Message message) {
            switch (message.what) {
                case 9:
                    handleCartResult(message);
                    break;
                case 10:
                    handleWishlistResult(message);
                    break;
                case 6:
                    handleProductResult(message);
                    break;
                case 32:
                    handleConfigMessage(message);
                    break;
                case 42:
                    showDescription(message);
                    break;
                case 43:
                    handleEnquiryResult(message);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * Both wishlist icons share this listener. It shows a message chosen from the current state,
     * then sends request 10 with the product, tagged with the add string. The icons change only
     * after a successful reply.
     */
    class WishlistClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (inWishlist) {
                showMessage(getResources().getString(com.normevo.store86.R.string.remove_from_wishlist));
            } else {
                showMessage(getResources().getString(com.normevo.store86.R.string.adding_to_wishlist));
            }
            Bundle bundle = new Bundle();
            bundle.putString("TAG", getString(com.normevo.store86.R.string.add));
            bundle.putSerializable(getString(com.normevo.store86.R.string.wish_list), product);
            sendRequest(10, bundle);
        }
    }

    /**
     * Keeps description navigation within the host of the description URL.
     */
    private class ProductWebViewClient extends WebViewClient {
        String host;
        ProductWebViewClient(String host) {
            this.host = host;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // For example, with a description URL on one host, a link to a page on the same host
            // returns false and loads in the WebView, while a link to any other host opens through
            // an ACTION_VIEW intent.
            if (Uri.parse(host).getHost().equals(Uri.parse(url).getHost())) {
                // Keep loading inside the WebView
                return false;
            }
            // Other links open in an external app
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivity(intent);
            return true;
        }
    }

    /**
     * Declared last but assigned in the constructor, so it exists before onCreate attaches it to
     * the size chart text.
     */
    View.OnClickListener sizeChartClickListener;
}
