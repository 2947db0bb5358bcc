// The start program of store86, written for this project: a stand-in for the Android device. Under Robolectric it
// starts the backend stand-in, does the host's part (creating ShopifyService and handing its binder to bindService),
// starts the launcher WelcomeActivity, follows it to MainMenuTypeThree, waits until the Home tab shows products,
// saves a screenshot of the window to target/screenshot.png and prints the texts on screen.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.normevo.store86.AppTestSupport;
import com.normevo.store86.MainMenuTypeThree;
import com.normevo.store86.R;
import com.normevo.store86.activities.WelcomeActivity;
import com.normevo.store86.cart.HomeFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startBackend();
        // The host's part: a device has an id (the backend keeps its state per device) and binds the app's service.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "store86-host");
        AppTestSupport.bindService();

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        AppTestSupport.waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        MainMenuTypeThree main = Robolectric.buildActivity(MainMenuTypeThree.class, next[0]).setup().get();

        View window = main.getWindow().getDecorView();
        AppTestSupport.waitFor(() -> HomeFragment.products.size() > 0);
        // The slider and banner rows fill the first screen: scroll like a user until the grid's first row shows.
        RecyclerView grid = window.findViewById(R.id.home_screen_collections_popular_product_gridview);
        grid.scrollBy(0, grid.getChildAt(0).getHeight() - grid.getHeight() / 2);
        AppTestSupport.waitFor(() -> window.findViewById(R.id.txt_product_title) != null && window.findViewById(R.id.txt_product_title).isShown());
        // Give the images a moment; the screen is saved either way. Picasso delivers its results in batches after a
        // delay on the device's clock, which under Robolectric only moves when the host moves it.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && loading(window)) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // and lets Picasso's fade-in end
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(0, 0, window.getWidth(), window.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        System.out.println("Texts on screen:");
        for (String text : AppTestSupport.texts(window)) {
            System.out.println("  " + text);
        }
    }

    // True while a shown product or slider image still has its spinner, or a banner row has no image yet.
    private static boolean loading(View view) {
        if (view.getId() == R.id.product_grid_item_image_progressBar || view.getId() == R.id.pager_item_progressBar) {
            return view.isShown();
        }
        if (view.getId() == R.id.popular_offer_1) {
            return ((ImageView) view).getDrawable() == null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (loading(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
