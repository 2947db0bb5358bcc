/*
 * Tests the launch path from WelcomeActivity to MainMenuTypeThree, and holds the static helpers
 * the other home, categories and cart tests share. prepare lets the previous test's replies land
 * before CartSteps.start brings up the backend and service. start runs the welcome screen until it
 * finishes and builds the main screen from the intent it started. close tears that screen down.
 * The controller in started is shared state: start sets it, close destroys it and clears it, so
 * @Before and @After must pair prepare with close. The tests here check the applied init reply, a
 * refused init, replies to init and analytics on failure, and tab switching.
 */
package com.normevo.store86;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.normevo.store86.activities.SearchProductActivity;
import com.normevo.store86.activities.WelcomeActivity;
import com.normevo.store86.cart.HomeFragment;
import com.normevo.store86.cart.ProfilePageFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import plobalapps.android.baselib.model.CartItem;
import plobalapps.android.baselib.utils.AppGlobals;
import plobalapps.android.baselib.utils.DataManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Static so the other test classes can close the screen they started; null when no main screen
     * is open.
     */
    private static ActivityController<MainMenuTypeThree> started;

    @Before
    public void setUp() {
        prepare();
    }

    /** The backend and the bound service, once the last test's replies have landed. */
    static void prepare() {
        // The 500 ms pause comes before the service is set up, so late replies from the last test
        // land first.
        AppTestSupport.settle(500);
        CartSteps.start();
    }

    /** Starts the launcher and follows it to the main screen. */
    static MainMenuTypeThree start() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen finishes once it has started the main screen; that intent is then
        // used to build MainMenuTypeThree.
        AppTestSupport.waitFor(welcome::isFinishing);
        started = Robolectric.buildActivity(MainMenuTypeThree.class, shadowOf(welcome).getNextStartedActivity()).setup();
        return started.get();
    }

    @After
    public void tearDown() {
        close();
    }

    /** Closes the main screen, so that nothing of it acts in the next test. */
    static void close() {
        if (started != null) {
            // Goes through pause, stop and destroy in order, then clears the field so a second
            // close does nothing.
            started.pause().stop().destroy();
            started = null;
        }
    }

    static List<String> screen(MainMenuTypeThree main) {
        // Collects the texts under the main screen's decor view.
        return AppTestSupport.texts(main.getWindow().getDecorView());
    }

    @Test
    public void startAppliesTheInitReplyAndOpensHomeWithProducts() {
        MainMenuTypeThree main = start();
        Application app = RuntimeEnvironment.getApplication();
        // The tracking label and deep-link flag come from the init reply stored in
        // AppGlobals.appConfig.
        assertEquals("store86-android", AppGlobals.appConfig.getTrackingLabel());
        assertTrue(AppGlobals.appConfig.isDeepLinkEnabled());
        // 41 went out too: its reply is kept for analytics
        AppTestSupport.waitFor(() -> app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString("GOOGLE_ANALYTICS_RESPONSE", "").contains("UA-000000-1"));
        // the slider and banner rows fill the first screen; the products follow them. Rows that
        // arrive after the products may push them down again, so the user scrolls until they show.
        RecyclerView grid = main.findViewById(R.id.home_screen_collections_popular_product_gridview);
        // Waits for enough adapter items to be built before scrolling to position 1, the first
        // product.
        AppTestSupport.waitFor(() -> grid.getAdapter().getItemCount() >= 8);
        AppTestSupport.waitFor(() -> {
            grid.scrollToPosition(1);
            return screen(main).contains("Floral Wrap Dress");
        });
        assertTrue(screen(main).containsAll(List.of("$49.50", "Home", "Categories", "Cart", "Profile", "More")));
    }

    @Test
    public void failedInitShowsTheBackendMessageAndStays() {
        // a device without an id: the backend refuses the init
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView message = welcome.findViewById(R.id.welcome_message_textview);
        // The welcome screen shows the backend's message, does not finish, starts nothing and
        // hides its progress bar.
        AppTestSupport.waitFor(() -> message.getText().toString().equals("Missing mac_id"));
        assertFalse(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertEquals(View.GONE, welcome.findViewById(R.id.welcome_progressBar).getVisibility());
    }

    @Test
    public void initAndAnalyticsAlwaysReply() throws Exception {
        List<Message> replies = new ArrayList<>();
        // The callback keeps a copy, since the Message is recycled after dispatch. Returning add's
        // true marks the message handled.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg))));
        Messenger service = new Messenger(AppTestSupport.bindService().onBind(null));
        // no base url yet, then a backend that does not answer
        for (String baseUrl : new String[]{"", "http://127.0.0.1:1/"}) {
            AppTestSupport.setBaseUrl(baseUrl);
            replies.clear();
            // Both codes 1 and 41 are sent with an app id and key, and each must come back with
            // REQUEST_STATUS false. The default of true means a reply lacking the key fails the
            // check.
            for (int what : new int[]{1, 41}) {
                Message msg = Message.obtain(null, what);
                msg.getData().putString("app_id", "store86");
                msg.getData().putString("api_key", "store86-key");
                msg.replyTo = replyTo;
                service.send(msg);
            }
            AppTestSupport.waitFor(() -> replies.size() == 2);
            assertFalse(replies.get(0).getData().getBoolean("REQUEST_STATUS", true));
            assertFalse(replies.get(1).getData().getBoolean("REQUEST_STATUS", true));
        }
    }

    @Test
    public void mainScreenTabsAndHostDuties() {
        MainMenuTypeThree main = start();
        // The app opens on the home tab with HomeFragment in the content area.
        assertEquals(main.getString(R.string.config_shop_home), MainMenuTypeThree.currentTabName);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_menu_content) instanceof HomeFragment);

        int[] tabs = {R.id.main_menu_tab_categories, R.id.main_menu_tab_cart, R.id.main_menu_tab_profile, R.id.main_menu_tab_more};
        String[] names = {"config_shop_categories", "config_shop_cart", "config_shop_profile", "config_shop_more"};
        // Each tab click must set currentTabName, give the shown fragment the same tag, and make
        // it visible.
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_menu_content);
            assertTrue(names[i].equals(MainMenuTypeThree.currentTabName) && names[i].equals(shown.getTag()) && shown.isVisible());
            // Categories gets no arguments. The others get page_position i + 1: cart 2, profile 3,
            // more 4. The Object cast boxes the int to Integer so it compares with the Bundle's
            // value.
            assertEquals(i == 0 ? null : (Object) (i + 1), i == 0 ? shown.getArguments() : shown.getArguments().get("page_position"));
        }
        // The home fragment is detached, not removed, after the switch.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("config_shop_home").isDetached());

        // the cart's "go to favourites" opens the profile tab on its favourites
        main.changeTab(main.getString(R.string.config_shop_profile), "change_tab_to_favourite");
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("config_shop_profile");
        assertTrue(profile instanceof ProfilePageFragment && profile.isVisible());

        // Two bare CartItems put into DataManager; refreshCartCount then shows "2" in the badge.
        DataManager.getInstance(main).getCartItems().addAll(List.of(new CartItem(), new CartItem()));
        main.refreshCartCount();
        TextView badge = main.findViewById(R.id.cart_custom_menu_textView);
        assertEquals("2", badge.getText().toString());
        assertTrue(badge.isShown());
        ((View) badge.getParent()).performClick();
        assertEquals("config_shop_cart", MainMenuTypeThree.currentTabName);

        // The search icon opens SearchProductActivity.
        main.findViewById(R.id.main_menu_search_imageview).performClick();
        AppTestSupport.opened(main, SearchProductActivity.class);
    }
}
