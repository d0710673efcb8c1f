/*
 * Binds a list of Deal2 objects to deal cards in a RecyclerView, picking one of three layouts by
 * the device's smallest screen width. Each bind paints a gradient chosen by row, shows either a
 * points value or an old and new price, fills two rating bars, sets the heart and loads the image
 * through Picasso. One expandedPosition field is shared by all rows: a card tap sets or clears it
 * and rebinds every row, so at most one card is expanded. Rating and like changes go to the
 * hosting DealsActivity by casting the context.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.like.LikeButton;
import com.like.OnLikeListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class DealsAdapter2 extends RecyclerView.Adapter<DealsAdapter2.DealViewHolder> {

    /**
     * Must be the DealsActivity itself: the rating and like listeners cast it to that class, so
     * any other Context throws ClassCastException on the first change.
     */
    private Context context;
    private List<Deal2> deals;

    DealsAdapter2(Context context, List<Deal2> deals) {
        this.context = context;
        this.deals = deals;
    }

    @Override
    public int getItemCount() {
        return deals.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final DealViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final Deal2 deal = deals.get(position);
        // Colours repeat every eight rows: adapter position 9 gives 9 % 8 = 1, the same second
        // pair as position 1.
        int[] colorarray = holder.getGradientColors(holder.getAdapterPosition());

        GradientDrawable gradient_cardView = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{colorarray[0], colorarray[1]}); //here we define colors

        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
        }

        gradient_cardView.setCornerRadius(8);
        holder.cardView.setBackground(gradient_cardView);


        holder.title.setText(deal.getTitle());
        holder.descValue.setText(deal.getDescription());

        // Discount is parsed as a float and truncated, so "0.5" becomes 0 and shows the points
        // box, where the price is truncated as well, e.g. "150.75" as 150; "12" shows the price
        // box. Text that is not a number throws NumberFormatException.
        if ((int) Float.parseFloat(deal.getDiscount()) == 0){
            holder.pointsParent.setVisibility(View.VISIBLE);
            holder.priceParent.setVisibility(View.GONE);
            holder.offerValue.setText(String.valueOf((int) Float.parseFloat(deal.getPrice())));
        } else {
            holder.pointsParent.setVisibility(View.GONE);
            holder.priceParent.setVisibility(View.VISIBLE);
            // The discount string goes into the old-price field and the price into the new-price
            // field, both as received.
            holder.oldPriceValue.setText(deal.getDiscount());
            holder.newPriceValue.setText(deal.getPrice());
        }

        holder.avgRatingBar.setRating(Float.parseFloat(deal.getAverageRating()));
        // The label reads back from the bar, so it shows the value the bar kept after rounding to
        // its step size, not the raw string.
        holder.avgRatingValue.setText(String.valueOf(holder.avgRatingBar.getRating()));

        // The previous bind's listener is removed first so the setRating below does not report a
        // change and submit this stored rating, possibly for a different deal on a recycled card.
        holder.ratingBar.setOnRatingBarChangeListener(null);
        holder.ratingBar.setRating(Float.parseFloat(deal.getRating()));
        holder.ratingValue.setText(String.valueOf(holder.ratingBar.getRating()));

        // Attached only after the stored rating is set, so it fires on later changes; the rating
        // is truncated before it is submitted, e.g. 3.5 is sent as "3" while the label shows 3.5.
        holder.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                holder.ratingValue.setText(String.valueOf(rating));
                ((DealsActivity)context).submitRating(deal.getId(), String.valueOf((int)rating));
            }
        });


        // findViewById returns null when a layout has no heart view, so the like state is skipped
        // for such layouts.
        if (holder.likeButton != null) {

            // Only the exact string "1" counts as liked; "0", "true" or an empty string all show
            // the heart empty.
            if (deal.getLiked().equals("1")) {
                holder.likeButton.setLiked(true);
            } else {
                holder.likeButton.setLiked(false);
            }
        }

        holder.productDescLabel.setText(deal.getTitle());
        holder.productDescValue.setText(deal.getDescription());

        // The request is configured step by step before into() starts it: the error drawable
        // replaces a failed image and the whitebackground colour shows while loading.
        RequestCreator img = Picasso.get().load(deal.getImageUrl());

        img.error(R.drawable.deal_placeholder);

        img.placeholder(R.color.whitebackground);


        // Tagging with the deal id lets Picasso pause or cancel the request by that tag; fit()
        // sizes the image to the view once the view is measured.
        img.tag(deal.getId());
        img.fit();

        img.into(holder.productImage, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
                // Load failures are logged to Crashlytics as non-fatal exceptions; the error
                // drawable is still shown.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });

        if (holder.constCardView != null) {
            holder.constCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // "!@#" marks a user who is not logged in
                    if (!PrefsStore.getUserDetails(context)[0].equals("!@#")) {
                        // Only a logged-in user can expand a card; a second tap on it clears the
                        // mark. Rebinding every row collapses whichever card was expanded before.
                        expandedPosition = expandedPosition == position ? -1 : position;
                        notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, "Please login to avail this feature", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Only the marked card is open, however often it is bound.
        if (expandedPosition == position) {
            // Guarded so that rebinding an already open card does not call setExpanded again.
            if (!holder.expandableLayout.isExpanded()) {
                holder.expandableLayout.setExpanded(true);
            }
        } else {
            // Unconditional, because a recycled holder may still be open from another position.
            holder.expandableLayout.setExpanded(false);
        }

        // expansion runs from 0 to 1 as the layout moves; the listener set here replaces the one
        // from the previous bind.
        holder.expandableLayout.setOnExpansionUpdateListener((expansion, state) -> {

            // Half open (0.5) turns the arrow 90 degrees, fully open 180.
            holder.arrowImage.setRotation(expansion * 180);

            // Each update restarts the fade from 0 with a duration of expansion × 180 ms, e.g. 90
            // ms at half open and 0 ms when closed, so a closed card shows the label with no fade.
            holder.viewDetailsLabel.setAlpha(0);
            holder.viewDetailsLabel.animate().alpha(1).setDuration((long) (expansion * 180));

            // The text changes only when the state is 3 or 0; updates with any other state keep
            // the current text.
            if (state == 3) {
                holder.viewDetailsLabel.setText("Hide");
            }

            if (state == 0) {
                holder.viewDetailsLabel.setText("View");
            }

        });

        // Replaced on every bind, so a recycled heart reports the deal now bound to it, not the
        // one it showed before.
        if (holder.likeButton != null) {
            holder.likeButton.setOnLikeListener(new OnLikeListener() {
                @Override
                public void unLiked(LikeButton likeButton) {
                    // The library calls unLiked() and liked() for the two like states. Here
                    // unLiked() stores "0" and liked() stores "1".
                    Toast.makeText(context, deals.get(position).getTitle() + " is removed", Toast.LENGTH_SHORT).show();
                    ((DealsActivity) context).addFavorite(deal.getId(), "0");
                }

                @Override
                public void liked(LikeButton likeButton) {
                    Toast.makeText(context, deals.get(position).getTitle() + " is added to favourites", Toast.LENGTH_SHORT).show();
                    ((DealsActivity) context).addFavorite(deal.getId(), "1");
                }
            });

        }

    }

    @Override
    public DealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // Buckets by smallest width in dp: 600 and up uses the _600 layout, 360 to 599 (e.g. 411)
        // the default one, and below 360 the _320 layout.
        if (parent.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_deals_adapter_600, parent, false);
        } else if (parent.getResources().getConfiguration().smallestScreenWidthDp >= 360) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_deals_adapter, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_deals_adapter_320, parent, false);
        }

        return new DealViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is reused only for the position it was
        // created for and onCreateViewHolder runs for every new position; the viewType argument is
        // not read.
        return position;
    }

    /**
     * -1 means no card is open; any other value is the one position drawn expanded, read by every
     * bind.
     */
    private int expandedPosition = -1;

    public class DealViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        TextView nowPriceLabel;

        TextView newPriceValue;

        TextView oldPriceLabel;

        TextView oldPriceValue;

        TextView descValue;

        TextView viewDetailsLabel;

        ImageView arrowImage;

        CircleImageView productImage;

        CardView cardView;

        ExpandableLayout expandableLayout;

        TextView offerValue;

        RelativeLayout pointsParent;
        RelativeLayout priceParent;
        TextView ratingValue, productDescLabel, productDescValue;
        RatingBar ratingBar;
        LikeButton likeButton;

        RatingBar avgRatingBar;
        TextView avgRatingValue;
        TextView rateOurProductLabel;
        ConstraintLayout constCardView;

        /**
         * Parallel arrays: index i of each forms the left-to-right gradient pair for rows whose
         * position leaves remainder i when divided by 8.
         */
        private String darkColors [] =  {"#0f9b0f","#000ade", "#d20dd4","#bb4b00","#2597b4",
                                            "#239c70","#503831", "#480262"};

        private String lightColors [] = {"#69e369", "#6a6fe6", "#e56ae6", "#e35b00", "#6dd4ed",
                                        "#93f9b9", "#755c55", "#a66dbd"};

        /**
         * Both lookups use darkColors.length, so the two arrays must keep the same length;
         * position 10 gives 10 % 8 = 2, the third entry of each, parsed from hex by
         * Color.parseColor.
         */
        int [] getGradientColors(int position){
            String startColor = darkColors[position % darkColors.length];
            String endColor = lightColors[position % darkColors.length];
            return new int[]{Color.parseColor(startColor), Color.parseColor(endColor)};
        }

        TextView offerLabel, plusLabel;

        /**
         * Views are looked up once per holder; every view given a typeface below has no null
         * check, so it must exist in all three layouts, unlike likeButton and constCardView.
         */
        public DealViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.tvDealsTitleValue);

            nowPriceLabel = view.findViewById(R.id.tvHotDealsNowPriceLabel);

            newPriceValue = view.findViewById(R.id.tvHotDealsNewPriceValue);

            oldPriceLabel = view.findViewById(R.id.tvHotDealsOldPriceLabel);

            oldPriceValue = view.findViewById(R.id.tvHotDealsOldPriceValue);

            descValue = view.findViewById(R.id.tvDealsDescValue);

            viewDetailsLabel = view.findViewById(R.id.tvViewDetailsLabel);

            arrowImage = view.findViewById(R.id.ivArrowDownGrey);

            productImage = view.findViewById(R.id.ivDealsImage);

            cardView = view.findViewById(R.id.cvDealsItem);

            expandableLayout = view.findViewById(R.id.elDealsParent);

            offerValue = view.findViewById(R.id.tvDealsOfferValue);

            pointsParent = view.findViewById(R.id.rel_pointsParent);

            priceParent = view.findViewById(R.id.rel_DealsPriceParent);

            ratingValue =  view.findViewById(R.id.tvRatingValue);

            productDescLabel = view.findViewById(R.id.tvDealsProductDescLabel);
            productDescValue = view.findViewById(R.id.tvDealsProductDescValue);

            ratingBar = view.findViewById(R.id.rbHotDeals);
            likeButton = view.findViewById(R.id.lbHeart);

            avgRatingBar = view.findViewById(R.id.rbavgHotDeals);
            avgRatingValue = view.findViewById(R.id.tvavgRatingValue);

            rateOurProductLabel = view.findViewById(R.id.tvRateOurProduct);

            RelativeLayout relativeLayout = view.findViewById(R.id.rel_ratingfavsection);

            constCardView = view.findViewById(R.id.const_cardview);

            offerLabel = view.findViewById(R.id.tvDealsOfferLabel);
            plusLabel = view.findViewById(R.id.tv_pluslabel);

            // The three fonts are read from assets again for each new holder; a missing file makes
            // createFromAsset throw.
            Typeface raleway_medium =  Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Medium.ttf" );
            Typeface raleway_regular =  Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Regular.ttf" );
            Typeface raleway_semibold =  Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-SemiBold.ttf" );

            title.setTypeface(raleway_regular);
            nowPriceLabel.setTypeface(raleway_regular);
            newPriceValue.setTypeface(raleway_medium);
            oldPriceLabel.setTypeface(raleway_regular);
            oldPriceValue.setTypeface(raleway_regular);
            descValue.setTypeface(raleway_regular);
            viewDetailsLabel.setTypeface(raleway_regular);
            offerValue.setTypeface(raleway_medium);
            ratingValue.setTypeface(raleway_regular);
            productDescLabel.setTypeface(raleway_semibold);
            productDescValue.setTypeface(raleway_regular);
            avgRatingValue.setTypeface(raleway_regular);
            rateOurProductLabel.setTypeface(raleway_regular);
            offerLabel.setTypeface(raleway_regular);
            plusLabel.setTypeface(raleway_regular);



        }
    }

}
