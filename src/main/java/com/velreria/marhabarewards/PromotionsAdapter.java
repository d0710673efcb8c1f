/*
 * Shows each Promotion as an image tile in a RecyclerView and chooses the tile layout by the
 * device's smallest screen width. Picasso loads each image, using randomly chosen bundled
 * drawables as placeholder and error image, and load failures go to Crashlytics. Tapping a tile
 * opens its catalogue URL in a viewing app, or asks the HomeFragment to show a snackbar when the
 * promotion has none.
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

public class PromotionsAdapter extends RecyclerView.Adapter<PromotionsAdapter.PromotionViewHolder> {

    private List<Promotion> promotions;

    private Context context;
    private int[] imageResIds = {R.drawable.placeholder_farm, R.drawable.placeholder_romedium, R.drawable.placeholder_nutellabrand, R.drawable.placeholder_coffeebrand};

    /**
     * Receives the snackbar message when a promotion has no catalogue.
     */
    private HomeFragment listener;

    PromotionsAdapter(Context context, List<Promotion> promotions, HomeFragment listener) {

        this.context = context;
        this.promotions = promotions;
        this.listener = listener;
    }

    @Override
    public PromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // smallestScreenWidthDp stays the same on rotation. For example, a 411dp phone gets the
        // default layout, widths of 600dp and up get the _600 layout, and widths below 360dp get
        // the _320 layout.
        int width =
                parent.getResources().getConfiguration().smallestScreenWidthDp;

        if (width >= 600) {

            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.home_promotions_adapter_600, parent, false);

        } else if (width >= 360) {

            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.home_promotions_adapter, parent, false);

        } else {

            view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.home_promotions_adapter_320, parent, false);
        }

        return new PromotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PromotionViewHolder holder, @SuppressLint("RecyclerView") int position) {

        Promotion currentPromotion = promotions.get(position);

        RequestCreator requestCreator = Picasso.get().load(currentPromotion.getImageUrl());

        // The error and placeholder indexes are drawn separately, so a tile may show one drawable
        // while loading and another on failure.
        requestCreator.error(imageResIds[pickRandomImageIndex()]);
        requestCreator.placeholder(imageResIds[pickRandomImageIndex()]);
        // Tagging by title lets Picasso pause, resume or cancel requests by that tag.
        requestCreator.tag(currentPromotion.getTitle());
        // fit() scales the image to the ImageView's measured size, so the load waits until the
        // view has been laid out.
        requestCreator.fit();
        requestCreator.into(holder.image, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        holder.image.setOnClickListener(v -> {

            if (!currentPromotion.getCatalogueUrl().equals("")) {

                openUrl(currentPromotion.getCatalogueUrl().replace("\\", "/"));

            } else {

                listener.showSnackbar("There is no catalogue for this promotion");
            }
        });
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Exceptions from startActivity, such as when no app can view the URL, are caught and not
     * reported, so the tap has no visible effect.
     */
    private void openUrl(String url) {

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Returns 0 to 3, one index for each of the four drawables, and creates a new Random on every
     * call.
     */
    private int pickRandomImageIndex() {

        Random random = new Random();
        return random.nextInt(imageResIds.length);
    }

    public class PromotionViewHolder extends RecyclerView.ViewHolder {

        ImageView image;

        public PromotionViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.ivPromoIcon);
            RelativeLayout relPromoParent = itemView.findViewById(R.id.rel_HomePromoParent);

        }
    }

}
