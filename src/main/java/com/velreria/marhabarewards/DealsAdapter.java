/*
 * Binds a list of Deal objects to card views in a RecyclerView. Each bind fills title, description
 * and rating, picks between a points layout and a price layout from the deal's points, and loads
 * the card image with Picasso, reporting failures to Crashlytics. View holders load two Raleway
 * typefaces from assets and store them in the adapter's font fields before styling their text
 * views.
 */
package com.velreria.marhabarewards;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class DealsAdapter extends RecyclerView.Adapter<DealsAdapter.DealViewHolder> {

    /**
     * Written by every DealViewHolder constructor; each new holder reloads both fonts and
     * overwrites these.
     */
    Typeface regularFont, boldFont;
    private List<Deal> items;

    DealsAdapter(List<Deal> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DealViewHolder holder, int position) {
        final Deal deal = items.get(position);

        holder.titleView.setText(deal.getTitle());

        // Deals without points show only the offer value, the rest show points and price
        if ((int) Float.parseFloat(deal.getPoints()) == 0) {
            holder.pointsParent.setVisibility(View.VISIBLE);
            holder.priceParent.setVisibility(View.GONE);
            // Example: price "25.90" becomes 25 here, the fraction being dropped, while the other
            // branch shows the points and price text unchanged.
            holder.offerValue.setText(String.valueOf((int) Float.parseFloat(deal.getPrice())));
        } else {
            holder.pointsParent.setVisibility(View.GONE);
            holder.priceParent.setVisibility(View.VISIBLE);
            // In this branch oldPriceView shows the points string and newPriceView the price.
            holder.oldPriceView.setText(deal.getPoints());
            holder.newPriceView.setText(deal.getPrice());
        }

        holder.descView.setText(deal.getDescription());

        // The rating must also parse as a float, with the same exceptions as the points.
        holder.ratingBar.setRating(Float.parseFloat(deal.getRating()));

        // Shows the bar's stored rating, which the RatingBar may have snapped to its step size, so
        // it can differ from the raw rating text.
        holder.ratingValueView.setText(String.valueOf(holder.ratingBar.getRating()));

        RequestCreator r = Picasso.get().load(deal.getImageUrl());
        r.error(R.drawable.deal_placeholder);
        r.placeholder(R.color.whitebackground);
        // Tagging with the deal id lets Picasso requests be paused or cancelled per deal.
        r.tag(deal.getId());
        // fit() resizes the image to the ImageView's measured size, delaying the request until the
        // view has been laid out.
        r.fit();

        r.into(holder.cardImage, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                // Failures are only recorded; the error drawable set above is what the user sees.
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        });


    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    // Picks the item layout matching the device's smallest screen width
    @Override
    public DealViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        int screenWidthDp = parent.getResources().getConfiguration().smallestScreenWidthDp;

        View v;

        // Thresholds: 600 and up use _600, 360 to 599 the default layout, below 360 the _320
        // layout; for example 411 lands on home_deals_adapter.
        if (screenWidthDp >= 600) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_deals_adapter_600, parent, false);
        } else if (screenWidthDp >= 360) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_deals_adapter, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_deals_adapter_320, parent, false);
        }

        return new DealViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so holders are never shared between positions.
        return position;
    }

    public class DealViewHolder extends RecyclerView.ViewHolder {

        ImageView cardImage;
        TextView descView;
        TextView titleView;
        TextView ratingValueView;
        TextView newPriceView;
        TextView oldPriceView;
        TextView oldPriceLabel;
        RatingBar ratingBar;
        RelativeLayout pointsParent, priceParent;
        TextView offerLabel, offerValue, nowPriceLabel, plusLabel;

        public DealViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.tvHotDealsTitleValue);
            newPriceView = (TextView) itemView.findViewById(R.id.tvHotDealsNewPriceValue);
            oldPriceView = (TextView) itemView.findViewById(R.id.tvHotDealsOldPriceValue);
            descView = (TextView) itemView.findViewById(R.id.tvHotDealsDescValue);
            ratingValueView = (TextView) itemView.findViewById(R.id.tvRatingValue);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rbHotDeals);
            oldPriceLabel = (TextView) itemView.findViewById(R.id.tvHotDealsOldPriceLabel);
            cardImage = (ImageView) itemView.findViewById(R.id.ivCardImage);
            pointsParent = (RelativeLayout) itemView.findViewById(R.id.rel_pointsParent);
            priceParent = (RelativeLayout) itemView.findViewById(R.id.rel_priceParent);
            offerLabel = (TextView) itemView.findViewById(R.id.tvDealsOfferLabel);
            offerValue = (TextView) itemView.findViewById(R.id.tvDealsOfferValue);
            nowPriceLabel = (TextView) itemView.findViewById(R.id.tvHotDealsNowPriceLabel);
            plusLabel = (TextView) itemView.findViewById(R.id.tv_pluslabel);

            // Each holder creation reads both font files from assets again.
            boldFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Bold.ttf");
            regularFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            titleView.setTypeface(regularFont);
            newPriceView.setTypeface(boldFont);
            oldPriceView.setTypeface(regularFont);
            descView.setTypeface(regularFont);
            ratingValueView.setTypeface(regularFont);
            oldPriceLabel.setTypeface(regularFont);
            offerLabel.setTypeface(regularFont);
            offerValue.setTypeface(boldFont);
            nowPriceLabel.setTypeface(regularFont);
            plusLabel.setTypeface(regularFont);
        }

    }
}
