/*
 * Supplies a ViewPager with one page per banner, each page an inflated layout whose ImageView is
 * filled by Picasso from the banner's image URL. The pager calls instantiateItem to build and
 * attach a page and destroyItem to detach it. Because the page view itself is returned as the page
 * key, isViewFromObject only needs an equality check. While a page loads, and if loading fails, it
 * shows one of four bundled card drawables picked at random. Load failures are reported to
 * Crashlytics.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;
import java.util.Random;

public class BannerPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;
    private List<Banner2> banners;
    /**
     * Drawables used as placeholder and error images.
     */
    private int[] imageResIds = {
            R.drawable.card_one,
            R.drawable.card_two,
            R.drawable.card_three,
            R.drawable.card_four,
    };

    BannerPagerAdapter(Context context, List<Banner2> banners) {
        this.banners = banners;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Creates a new Random on each call and returns an index from 0 to imageResIds.length - 1,
     * which is 0 to 3 for the four drawables.
     */
    private int randomImageIndex() {
        return new Random().nextInt(imageResIds.length);
    }

    @Override
    public int getCount() {
        // One page per banner, so an empty list gives an empty pager.
        return banners.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View myImageLayout = inflater.inflate(R.layout.activity_home_banner_view_pager_adapter, container, false);
        final ImageView imageView = myImageLayout.findViewById(R.id.ivHotDealsViewPager);
        RequestCreator requestCreator = Picasso.get().load(banners.get(position).getImageUrl());
        // The error and placeholder indexes are drawn separately, so a failed load can swap one
        // card image for a different one.
        requestCreator.error(imageResIds[randomImageIndex()]);
        requestCreator.placeholder(imageResIds[randomImageIndex()]);
        // Tags the request with the banner's link, grouping it under that value for Picasso's
        // pause, resume and cancel-by-tag calls.
        requestCreator.tag(banners.get(position).getLink());
        // fit() resizes the image to the ImageView's measured size, so the load waits until the
        // view has been laid out.
        requestCreator.fit();
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
        // The page is attached here and returned, and that returned view is the key destroyItem
        // later removes.
        container.addView(myImageLayout, 0);
        return myImageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page object is the view itself, so identity-style equality is enough.
        return view.equals(object);
    }
}
