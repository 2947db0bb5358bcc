/*
 * Shows the product images from the "imageUrls" extra in a ViewPager, one full-screen page per
 * URL, and opens at the "position" extra. Each page is inflated when the pager asks for it and
 * then loaded by Picasso. A spinner stays on the page until loading succeeds or fails. On failure
 * the page shows the no-image drawable.
 */
package com.normevo.store86.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.normevo.store86.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The product's images ("imageUrls") one per page, full screen, starting at "position".
 */
public class ProductFullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_full_screen);
        // getCount() reads this list, so the intent must carry the "imageUrls" extra.
        final ArrayList<String> imageUrls = getIntent().getStringArrayListExtra("imageUrls");
        ViewPager pager = (ViewPager) findViewById(R.id.full_screen_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageUrls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page view is also the key object returned by instantiateItem, so the pager
                // matches a page to its view by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The view is inflated without attaching it, then added to the container by hand
                // below, which is how the pager expects it.
                View page = getLayoutInflater().inflate(R.layout.pager_item, container, false);
                final ImageView imageView = (ImageView) page.findViewById(R.id.pager_item_imageView);
                final ProgressBar progressBar = (ProgressBar) page.findViewById(R.id.pager_item_progressBar);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Both callbacks hide this page's own spinner, which the anonymous callback holds
                // through the final locals.
                Picasso.with(ProductFullScreenActivity.this).load(imageUrls.get(position)).into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                        imageView.setImageResource(R.drawable.icon_product_no_image);
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The object is the page view that instantiateItem returned, so removing it undoes
                // the addView.
                container.removeView((View) object);
            }
        });
        // This runs after the adapter is set, so the index is checked against the image count;
        // with no extra the pager opens on the first image.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
