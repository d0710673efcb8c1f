/*
 * Binds a list of Banner objects to clickable brand tiles in a RecyclerView. Each tile loads its
 * image with Picasso, shows randomly chosen drawables while loading and on failure, and reports
 * load errors to Crashlytics. Tapping a tile opens the banner's link with an ACTION_VIEW intent
 * through the Context given at construction.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;
import java.util.Random;

public class BrandsAdapter extends RecyclerView.Adapter<BrandsAdapter.BrandViewHolder> {

    private final List<Banner> items;
    /**
     * randomPlaceholderIndex picks among these four drawables, so adding one here widens the pick
     * with no other change.
     */
    private int[] placeholderIds = {
            R.drawable.placeholder_farm,
            R.drawable.placeholder_romedium,
            R.drawable.placeholder_nutellabrand,
            R.drawable.placeholder_coffeebrand
    };
    private Context context;

    BrandsAdapter(Context context, List<Banner> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Returns a value from 0 to placeholderIds.length - 1, here 0 to 3, using a fresh Random on
     * each call.
     */
    private int randomPlaceholderIndex() {
        Random random = new Random();
        return random.nextInt(placeholderIds.length);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(BrandViewHolder holder, @SuppressLint("RecyclerView") int position) {
        final Banner brand = items.get(position);

        RequestCreator r = Picasso.get().load(brand.getImageUrl());
        // The error and placeholder indexes are drawn separately, so a tile can show one drawable
        // while loading and a different one after a failure.
        r.error(placeholderIds[randomPlaceholderIndex()]);
        r.placeholder(placeholderIds[randomPlaceholderIndex()]);
        // The link doubles as the Picasso request tag, so requests can be paused or cancelled by
        // link.
        r.tag(brand.getLink());

        r.into(holder.brandImage, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        });

        // The listener captures this bind's banner, so a rebound holder opens the link of its
        // current item.
        holder.brandParent.setOnClickListener(view -> {
            Uri uri = Uri.parse(brand.getLink());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // When no activity can handle the URI, the tap does nothing instead of throwing
            // ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        });
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    // Picks the item layout matching the device's smallest screen width
    @Override
    public BrandViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        int screenWidthDp = parent.getResources().getConfiguration().smallestScreenWidthDp;
        View v;

        // Example: smallestScreenWidthDp 411 fails the 600 test and passes 360, giving
        // home_brands_adapter, while 320 falls through to the _320 layout.
        if (screenWidthDp >= 600) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_brands_adapter_600, parent, false);
        } else if (screenWidthDp >= 360) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_brands_adapter, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_brands_adapter_320, parent, false);
        }

        return new BrandViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only reused for the same position.
        return position;
    }

    public class BrandViewHolder extends RecyclerView.ViewHolder {
        ImageView brandImage;
        RelativeLayout brandParent;

        public BrandViewHolder(View itemView) {
            super(itemView);

            brandImage = itemView.findViewById(R.id.ivbrandIcon);
            brandParent = itemView.findViewById(R.id.rel_HomebrandParent);

        }

    }
}
