/*
 * Binds a list of promotions to card rows in a RecyclerView. Each row shows a title, description
 * and date range, and loads its image with Picasso, falling back to local drawables. Tapping a
 * card opens the promotion's link with an ACTION_VIEW intent. When the link is empty, a message is
 * shown through the given PromotionsFragment or, if that is null, by casting the context to
 * PromotionActivity. So the context must be that activity whenever no fragment is passed. Image
 * load failures are recorded in Firebase Crashlytics.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class PromotionsAdapter2 extends RecyclerView.Adapter<PromotionsAdapter2.PromotionViewHolder> {

    private Context context;
    private List<Promotion2> promotions;
    /**
     * Local card drawables used as Picasso's placeholder while loading and as its error image when
     * the remote image fails.
     */
    private int [] drawableIds = {R.drawable.card_one,  R.drawable.card_two, R.drawable.card_three, R.drawable.card_four};
    Typeface regularFont;
    Typeface boldFont;
    Typeface helveticaBoldFont;
    Typeface helveticaRegularFont;
    /**
     * Receives the no-catalogue message. It may be null, in which case the context itself must be
     * a PromotionActivity.
     */
    PromotionsFragment listener;


    public PromotionsAdapter2(Context context, List<Promotion2> promotions, PromotionsFragment listener) {
        this.context = context;
        this.promotions = promotions;
        this.listener = listener;
    }

    /**
     * Any exception from startActivity, such as no app being able to handle the URI, is caught
     * here. The tap then has no visible effect.
     */
    private void openUrl(String urlString) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

        /**
         * Returns an index from 0 to 3 for the four drawables. A new Random is made on each call.
         * Placeholder and error are picked by separate calls, so they can be different cards.
         */
        private int randomImageIndex(){
            Random random = new Random();
            return random.nextInt(drawableIds.length);
        }

    @Override
    public PromotionsAdapter2.PromotionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_promotion, parent, false);

        return new PromotionsAdapter2.PromotionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final PromotionViewHolder holder, int position) {
        final Promotion2 promotion = promotions.get(position);

        holder.titleText.setText(promotion.getTitle());
        holder.descriptionText.setText(promotion.getDescription());

        context.getResources().getConfiguration();

        // The request is tagged with the promotion id, so Picasso can pause or cancel it by that
        // tag. fit() scales the image to the ImageView and waits until the view has been measured.
        Picasso.get().load(promotion.getImageUrl()).error(drawableIds[randomImageIndex()]).placeholder(drawableIds[randomImageIndex()])
                .tag(promotion.getPromotionId()).fit()
                .into(holder.image, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty link means the promotion has no catalogue. getLink has already turned
                // backslashes into slashes, so the replace on the next line finds none.
                if (!promotion.getLink().equals("")){

                    openUrl(promotion.getLink().replace("\\", "/"));

                } else {
                    // With no fragment listener, the cast assumes the adapter was created with a
                    // PromotionActivity context. Any other context throws ClassCastException on
                    // tap.
                    if (listener == null){
                        ((PromotionActivity)context).showSnackbar("There is no catalogue for this promotion");
                    } else {
                        listener.showSnackbar("There is no catalogue for this promotion");
                    }


                }
            }
        });

        // Produces the text start to end. String.format prints a null date as the word null.
        holder.dateText.setText(String.format("%s to %s", promotion.getStartDate(), promotion.getEndDate()));


    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, and every position gets its own view type. RecyclerView therefore
        // reuses a holder only for the same position, and each position creates at least one
        // holder of its own.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class PromotionViewHolder extends RecyclerView.ViewHolder{

        TextView titleText, descriptionText, dateText;
        ImageView image;
        CardView card;

        public PromotionViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.tvPromotionstitle);
            descriptionText = itemView.findViewById(R.id.tvPromotionstitleDecription);
            image = itemView.findViewById(R.id.ivPromoImage);
            card = itemView.findViewById(R.id.cv_promoparent);
            dateText = itemView.findViewById(R.id.tvPromoDate);

            // All four typefaces are loaded from assets for each new holder and stored in adapter
            // fields, replacing the previous ones. Only the regular Raleway face is applied to the
            // three labels.
            boldFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Bold.ttf");
            regularFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            helveticaBoldFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
            helveticaRegularFont = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Helvetica-Regular.ttf");


            titleText.setTypeface(regularFont);
            descriptionText.setTypeface(regularFont);
            dateText.setTypeface(regularFont);
        }

    }
}
