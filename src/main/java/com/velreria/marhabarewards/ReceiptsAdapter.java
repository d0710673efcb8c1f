/*
 * Lists receipts held in RewardItem objects whose fields carry receipt data under other names:
 * code is the time, name the date, type the branch, category the receipt number, description the
 * item number and imageUrl the total. Tapping a row opens ReceiptsDetailActivity with those values
 * plus status as VAT, date as subtotal and amount as points, all passed as intent extras.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReceiptsAdapter extends RecyclerView.Adapter<ReceiptsAdapter.ReceiptViewHolder> {

    Typeface boldFont, regularFont,  helveticaBold, helveticaRegular;

    private Context context;

    private List<RewardItem> receipts;

    /**
     * The context is kept only to start the detail activity on a tap.
     */
    public ReceiptsAdapter(Context context, List<RewardItem> receiptItems) {
        this.context=context;
        this.receipts =receiptItems;
    }

    @Override
    public int getItemCount() {
        return receipts.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ReceiptViewHolder holder, int position) {

        final RewardItem receiptsItem = receipts.get(position);
        holder.timeText.setText(receiptsItem.getCode());
        holder.dateText.setText(receiptsItem.getName());

        // An empty type shows "-" instead of a blank branch; only the exact empty string is
        // replaced, so whitespace stays as it is.
        if (receiptsItem.getType().equals("")){
            holder.branchText.setText("-");
        } else {
            holder.branchText.setText(receiptsItem.getType());
        }


        // Same rule for the category shown as the receipt number.
        if (receiptsItem.getCategory().equals("")){
            holder.receiptNumberText.setText("-");
        } else {
            holder.receiptNumberText.setText(receiptsItem.getCategory());
        }

        holder.itemNumberText.setText(receiptsItem.getDescription());
        holder.priceAmountText.setText(receiptsItem.getImageUrl());

        // A new listener is set on each bind and captures this row's item, so a recycled row opens
        // the receipt it currently shows.
        holder.mainParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras are keyed by plain strings, e.g. "TotalPrice" with its capitals; the
                // detail screen has to read the same keys.
                Intent intent =new Intent(context, ReceiptsDetailActivity.class);
                intent.putExtra("time",receiptsItem.getCode());
                intent.putExtra("date",receiptsItem.getName());
                // Branch and receipt number are read back from the text views, so the detail
                // screen gets "-" where the source field was empty, while the other extras come
                // straight from the item.
                intent.putExtra("branch",holder.branchText.getText().toString());
                intent.putExtra("receiptnumber", holder.receiptNumberText.getText().toString());
                intent.putExtra("itemnumber",receiptsItem.getDescription());
                intent.putExtra("TotalPrice",receiptsItem.getImageUrl());
                intent.putExtra("vat",receiptsItem.getStatus());
                intent.putExtra("subtotal",receiptsItem.getDate());
                intent.putExtra("points",receiptsItem.getAmount());
                context.startActivity(intent);
            }
        });

    }

    @Override
    public ReceiptViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_recipts, parent, false);

        return new ReceiptViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so onCreateViewHolder runs for every new position
        // rather than reusing holders from other rows.
        return position;
    }


    public class ReceiptViewHolder extends RecyclerView.ViewHolder {

        TextView timeText, dateText, branchText, viewDetailsText;

        TextView receiptNumberLabel, receiptNumberText, itemLabel, itemNumberText,
                totalText, priceValueText, priceAmountText;

        RelativeLayout mainParent;

        public ReceiptViewHolder(View view) {
            super(view);
            timeText = view.findViewById(R.id.tvTime);
            dateText = view.findViewById(R.id.tvDate);
            branchText = view.findViewById(R.id.tvBranchName);
            viewDetailsText = view.findViewById(R.id.tvViewDetails);
            receiptNumberLabel = view.findViewById(R.id.tvReceiptsnumberLabel);
            receiptNumberText = view.findViewById(R.id.tvReceiptsnumber);
            itemLabel = view.findViewById(R.id.tvItemLabel);
            itemNumberText = view.findViewById(R.id.tvItemNumber);
            totalText = view.findViewById(R.id.tvTotal);
            priceValueText = view.findViewById(R.id.tvPriceValue);
            priceAmountText = view.findViewById(R.id.tvPriceAmount);
            mainParent = view.findViewById(R.id.Mainparent);
            ImageView viewDetailsImage = view.findViewById(R.id.ivViewDetails);
            ImageView slipImage = view.findViewById(R.id.ivSlip);

            RelativeLayout viewDetailsParent = view.findViewById(R.id.ViewDetails);

            // Every new holder reloads all four fonts into the adapter fields; Raleway and
            // Helvetica regular faces are the ones applied below.
            boldFont = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Bold.ttf");
            regularFont = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            helveticaBold = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
            helveticaRegular = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Helvetica-Regular.ttf");

            timeText.setTypeface(helveticaRegular);
            dateText.setTypeface(helveticaRegular);
            branchText.setTypeface(regularFont);
            viewDetailsText.setTypeface(helveticaRegular);
            receiptNumberText.setTypeface(helveticaRegular);
            receiptNumberLabel.setTypeface(regularFont);
            itemLabel.setTypeface(helveticaRegular);
            itemNumberText.setTypeface(helveticaRegular);
            totalText.setTypeface(regularFont);
            priceValueText.setTypeface(regularFont);
            priceAmountText.setTypeface(helveticaRegular);
        }
    }
}
