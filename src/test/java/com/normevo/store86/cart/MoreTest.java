/*
 * Robolectric tests of the More tab of MainMenuTypeThree and of the MainActivityContainer pages
 * its rows open. Each test starts from ProfileTest.startApp, then builds the main activity and
 * taps the more tab. Rows are checked through the intents the shadow activity records, without
 * running the target activity, and pages are built from those intents with morePage. Store replies
 * arrive asynchronously, so assertions on loaded content poll with AppTestSupport.waitFor.
 * AppTestSupport.setOnline switches connectivity to drive the error and retry paths.
 */
package com.normevo.store86.cart;

import static com.normevo.store86.cart.ProfileTest.backend;
import static com.normevo.store86.cart.ProfileTest.open;
import static com.normevo.store86.cart.ProfileTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.ContactUsActivity;
import com.normevo.store86.activities.FAQActivity;
import com.normevo.store86.activities.LoginActivity;
import com.normevo.store86.activities.MainActivityContainer;
import com.normevo.store86.activities.MyOrdersActivity;
import com.normevo.store86.activities.WelcomeActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import plobalapps.android.baselib.model.Product;
import plobalapps.android.baselib.model.WishListItem;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Root of the local backend; expected page and link URLs are built from it.
     */
    private static final String BASE = "http://127.0.0.1:8086/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause, resume or destroy the same main activity it opened.
     */
    private ActivityController<MainMenuTypeThree> controller;
    private MainMenuTypeThree main;

    @Before
    public void setUp() {
        ProfileTest.startApp();
    }

    /**
     * Must run before view, section, started or share, which all read main.
     */
    private void openMoreTab() {
        controller = Robolectric.buildActivity(MainMenuTypeThree.class).setup();
        main = controller.get();
        main.findViewById(R.id.main_menu_tab_more).performClick();
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private LinearLayout section(int id) {
        return view(id);
    }

    /**
     * Assumes every child of the section has a more_list_item_TextView; a child without one throws
     * NullPointerException.
     */
    private static List<String> titles(LinearLayout section) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            titles.add(((TextView) section.getChildAt(i).findViewById(R.id.more_list_item_TextView)).getText().toString());
        }
        return titles;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next recorded
     * start, and null once none are left.
     */
    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    // The share text, when the share row is tapped now.
    private String share() {
        // The share row starts a chooser. The intent that actually sends sits in the chooser's
        // EXTRA_INTENT, and the shared text is that inner intent's EXTRA_TEXT.
        view(R.id.layout_share_app).performClick();
        return ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static MainActivityContainer morePage(Intent intent) {
        return Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
    }

    private static String html(MainActivityContainer page) {
        // Reads the last loadData call on the page's WebView. Decoding the base64 payload back to
        // UTF-8 gives the exact markup the page passed, so body text can be compared as written.
        ShadowWebView.LoadData load = shadowOf((WebView) page.findViewById(R.id.more_page_webview)).getLastLoadData();
        assertEquals("base64", load.encoding);
        return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    @Test
    public void menusAndPageSettingsComeFromTheStoreAndRowsOpenTheirPages() throws Exception {
        openMoreTab();
        // Both sections and the contact label come from store replies that may land in any order,
        // so the wait covers all three before the lists are compared.
        AppTestSupport.waitFor(() -> section(R.id.more_info_LinearLayout).getChildCount() == 4 && section(R.id.more_LinearLayout)
                .getChildCount() == 4 && "Contact us".equals(((TextView) view(R.id.txtview_profile)).getText().toString()));
        assertEquals(Arrays.asList("About us", "Shipping", "Blog", "Terms"), titles(section(R.id.more_info_LinearLayout)));
        assertEquals(Arrays.asList("FAQ", "Returns", "Privacy policy", "Care guide"), titles(section(R.id.more_LinearLayout)));
        assertEquals(View.GONE, view(R.id.more_progressBar).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_contact_us).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_show_yor_love).getVisibility());

        // A body_html row opens its page in a container (3), a body row too.
        section(R.id.more_info_LinearLayout).getChildAt(0).performClick();
        Intent aboutUs = started();
        // container_id is read from the JSON string in the feature_details extra of the started
        // intent.
        assertEquals("3", new JSONObject(aboutUs.getStringExtra("feature_details")).getString("container_id"));
        MainActivityContainer page = morePage(aboutUs);
        assertEquals("About us", page.getTitle().toString());
        assertTrue(html(page).contains("store86 is a small independent shop"));
        section(R.id.more_LinearLayout).getChildAt(2).performClick();
        assertTrue(html(morePage(started())).contains("We only use your details to process your orders."));
        // A '#' or '%' in a body reaches the page as written.
        String sale = "<p style=\"color:#c00\">20% off</p>";
        // Built by hand with a body field instead of body_html, to check that the text of a plain
        // body reaches the WebView unchanged.
        JSONObject details = new JSONObject().put("feature_name", "Sale").put("container_id", "3")
                .put("elements_json", new JSONObject().put("title", "Sale").put("body", sale));
        assertTrue(html(morePage(new Intent(app, MainActivityContainer.class).putExtra("feature_details", details.toString()))).contains(sale));

        // A page linking to the web needs the network: offline it shows the error, and retry loads it.
        section(R.id.more_LinearLayout).getChildAt(3).performClick();
        // Goes offline before the page is built, so its first load sees no network and shows the
        // error view.
        AppTestSupport.setOnline(false);
        MainActivityContainer guide = morePage(started());
        assertTrue(guide.findViewById(R.id.error_more_page).isShown());
        AppTestSupport.setOnline(true);
        // Retry is tapped only after going back online, so the reload succeeds and the error view
        // hides.
        guide.findViewById(R.id.error_screen_retry_btn).performClick();
        assertFalse(guide.findViewById(R.id.error_more_page).isShown());
        // The care-guide link comes out as an absolute URL under BASE.
        assertTrue(html(guide).contains("<a href=\"" + BASE + "pages/care-guide\">care guide</a>"));

        // A url row opens in a custom tab.
        section(R.id.more_info_LinearLayout).getChildAt(2).performClick();
        Intent blog = started();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals(Uri.parse(BASE + "pages/blog"), blog.getData());
    }

    @Test
    public void morePageFromAUrlRetriesOfflineAndAsksOnABadCertificate() throws Exception {
        // A url field in place of a body makes the page load the address instead of HTML data.
        JSONObject details = new JSONObject().put("feature_name", "Blog").put("container_id", "3")
                .put("elements_json", new JSONObject().put("title", "Blog").put("url", BASE + "pages/blog"));
        AppTestSupport.setOnline(false);
        MainActivityContainer page = morePage(new Intent(app, MainActivityContainer.class).putExtra("feature_details", details.toString()));
        WebView web = page.findViewById(R.id.more_page_webview);
        assertEquals(View.VISIBLE, page.findViewById(R.id.error_more_page).getVisibility());
        // Null means nothing was loaded while offline.
        assertNull(shadowOf(web).getLastLoadedUrl());

        AppTestSupport.setOnline(true);
        page.findViewById(R.id.error_screen_retry_btn).performClick();
        assertEquals(BASE + "pages/blog", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.findViewById(R.id.error_more_page).isShown());

        // An untrusted certificate: the user chooses to go on, or back to safety.
        List<String> choices = new ArrayList<>();
        // Records each call in order, so the test can see which choice reached the handler.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                choices.add("proceed");
            }

            @Override
            public void cancel() {
                choices.add("cancel");
            }
        };
        // The SslError argument is null, so the test passes only if the dialog path never reads
        // it.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        assertEquals(app.getString(R.string.ssl_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        // Positive means proceed: the page stays open.
        assertFalse(page.isFinishing());
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        tap(DialogInterface.BUTTON_NEGATIVE);
        // The order proves the positive button called proceed and the negative one called cancel.
        assertEquals(Arrays.asList("proceed", "cancel"), choices);
        // Cancelling also finishes the page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginAndLogout() throws Exception {
        openMoreTab();
        // The tab's first login-state replies change nothing on screen: let them come before the login.
        AppTestSupport.settle(300);
        TextView label = view(R.id.txtview_logout);
        View arrow = view(R.id.imageView_loginarrow);
        assertEquals("Login", label.getText().toString());
        assertEquals(View.VISIBLE, arrow.getVisibility());
        view(R.id.layout_logout).performClick();
        Intent login = AppTestSupport.opened(main, LoginActivity.class);
        // The default is true, so a missing extra fails the assertion as well.
        assertFalse(login.getBooleanExtra("is_guest_login", true));

        // Logged in on the login screen: back on the tab the row offers logout.
        backend("login?email=jane@store86.test&password=secret");
        // Logs this device in on the backend, standing in for the login screen. Pausing and
        // resuming the tab makes it re-read the login state.
        controller.pause().resume();
        AppTestSupport.waitFor(() -> "Logout".equals(label.getText().toString()));
        assertEquals(View.GONE, arrow.getVisibility());

        view(R.id.layout_logout).performClick();
        // Confirms the logout dialog.
        tap(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> "Login".equals(label.getText().toString()));
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // Checks the backend too: the server session for this device has ended.
        assertFalse(new JSONObject(backend("login/status")).getBoolean("logged_in"));
    }

    @Test
    public void shareRateFaqContactAndOrdersRows() throws Exception {
        openMoreTab();
        // Shared before the store's settings arrive: no "null" in the text.
        assertFalse(share().startsWith("null"));
        // Each poll taps share again; every tap starts one intent, and share consumes it through
        // started().
        AppTestSupport.waitFor(() -> share().startsWith("Shop at store86"));
        // Expected shape: the message, a colon, the store listing link, a blank line, then the
        // site URL.
        assertEquals("Shop at store86: https://play.google.com/store/apps/details?id=com.normevo.store86\n\nhttps://store86.example/", share());

        view(R.id.layout_rate_us).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.normevo.store86"), started().getData());

        // open taps the row, builds the screen from the intent the tab started, and waits for its
        // text.
        String faq = open(main, view(R.id.layout_faq), FAQActivity.class);
        // (?s) lets .* span line breaks, so the question and its answer may sit on separate lines.
        assertTrue(faq, faq.matches("(?s).*Returns\\s+Return unworn items within 30 days for a full refund\\..*"));
        assertTrue(faq, faq.contains("FAQ\n" + BASE + "pages/faq"));
        String contact = open(main, view(R.id.layout_contact_us), ContactUsActivity.class);
        assertTrue(contact, contact.matches("(?s)About us\\s+store86 is a small independent shop.*"));
        assertEquals("You have no orders yet.", open(main, view(R.id.layout_manage_orders), MyOrdersActivity.class));
    }

    @Test
    public void previewLogoutResetsTheDeviceAndRestarts() throws Exception {
        // A preview build: its launcher is the preview activity.
        ComponentName preview = new ComponentName(app, "com.normevo.store86.PreviewMainActivity");
        // Registers an activity that answers ACTION_MAIN with CATEGORY_INFO. With it present, the
        // logout row reads Exit preview.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(preview);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_INFO);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(preview, launcher);
        // One favourite on the server and one on the device, so the reset has both to clear.
        backend("wishlist/toggle?product_id=1001");
        Product product = new Product();
        product.setId("1001");
        DataManager.getInstance(app).getWishList().add(new WishListItem(product));
        // A saved flag, so the test can check that the reset wipes the app's preferences.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("isAppRate", true).commit();

        openMoreTab();
        assertEquals("Exit preview", ((TextView) view(R.id.txtview_logout)).getText().toString());
        view(R.id.layout_logout).performClick();
        tap(DialogInterface.BUTTON_POSITIVE);
        // Exiting preview opens the welcome screen and finishes the tab.
        AppTestSupport.opened(main, WelcomeActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("isAppRate"));

        // The tab is gone before the replies (24, then 23) come.
        controller.pause().stop().destroy();
        AppTestSupport.waitFor(() -> DataManager.getInstance(app).getWishList().isEmpty());
        // The extra 500 ms lets the server-side removal finish before the count is read.
        AppTestSupport.settle(500);
        assertEquals(0, ProfileTest.favouritesOnServer());
    }
}
