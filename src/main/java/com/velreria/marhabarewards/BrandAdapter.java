/*
 * Binds a list of Brand items to rows that show a title, a detail line and a remote image loaded
 * with Picasso. Tapping a row opens the brand's link in whatever app handles it.
 * onCreateViewHolder inflates brand_adapter, the holder finds the views and applies a font, and
 * onBindViewHolder fills them for one position. The adapter keeps the list passed to the
 * constructor, so getItemCount and binding read it as it stands at that moment.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;
import java.util.Random;

public class BrandAdapter extends RecyclerView.Adapter<BrandAdapter.BrandViewHolder> {
    Typeface RalewayBold;
    Typeface RalewayRegular;
    Typeface HelveticaBold;
    Typeface HelveticaRegular;

    /**
     * Local drawables used as the image placeholder and as the error fallback while or when a
     * brand image fails to load.
     */
    private int[] iconIds = {R.drawable.placeholder_farm, R.drawable.placeholder_romedium, R.drawable.placeholder_nutellabrand, R.drawable.placeholder_coffeebrand,};

    private List<Brand> brands;
    private Context context;

    /**
     * Picks an index from 0 to iconIds.length - 1, which is 0 to 3 with four entries. A new Random
     * is made per call, so the placeholder and error picks in one bind are independent and can
     * differ.
     */
    private int randomIconIndex()
    {
        Random random = new Random();
        return random.nextInt(iconIds.length);
    }

    public BrandAdapter(Context context, List<Brand> brands) {
        this.context = context;
        this.brands = brands;
    }



    /**
     * Each new holder reloads the four fonts from assets into the adapter's shared Typeface
     * fields, then sets both text views to HelveticaRegular.
     */
    public class BrandViewHolder extends RecyclerView.ViewHolder {

        TextView detailText;
        TextView titleText;
        ImageView iconImage;
        RelativeLayout parentLayout;

        public BrandViewHolder(View itemView) {
            super(itemView);
            detailText = itemView.findViewById(R.id.tvBrandDetail);
            titleText = itemView.findViewById(R.id.tvBrandTitle);
            iconImage = itemView.findViewById(R.id.ivBrandsIcon);
            parentLayout = itemView.findViewById(R.id.rel_brandParent);
            RalewayBold = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Bold.ttf");
            RalewayRegular = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            HelveticaBold = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
            HelveticaRegular = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
            detailText.setTypeface(HelveticaRegular);
            titleText.setTypeface(HelveticaRegular);
        }


    }

    @Override
    public int getItemCount() {
        return brands.size();
    }

    @Override
    public void onBindViewHolder(BrandViewHolder holder, final int position
    ) {
        context.getResources().getConfiguration();

        final Brand brand = brands.get(position);

        // Picasso shows the random placeholder while the URL loads and the random error drawable
        // if it fails. The failure is also reported to Crashlytics through the callback.
        RequestCreator requestCreator = Picasso.get().load(brand.getImageUrl());
        requestCreator.error(iconIds[randomIconIndex()]);
        requestCreator.placeholder(iconIds[randomIconIndex()]);
        // Tagging the request with the link groups it with other requests that share the link, for
        // Picasso's tag-based pause, resume and cancel.
        requestCreator.tag(brand.getLink());
        requestCreator.into(holder.iconImage, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
        holder.titleText.setText(brand.getTitle());
        holder.detailText.setText(brand.getDetail());

        // The listener captures this brand, so a tap opens the link most recently bound to the
        // row.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(brand.getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity returns null when no installed app can view the URI. The tap
                // then does nothing, instead of startActivity throwing ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        });


    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public BrandViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.brand_adapter, parent, false);
        return new BrandViewHolder(v);
    }

    /**
     * Returning the position makes every row its own view type. RecyclerView then reuses a holder
     * only for the same position and calls onCreateViewHolder for each new position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
