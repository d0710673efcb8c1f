/*
 * Lists the products of one receipt, each row showing the name, the price as given, the barcode
 * and a unit-price-by-quantity line. Fonts are loaded into adapter fields by each holder's
 * constructor.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

public class ReceiptDetailsAdapter extends RecyclerView.Adapter<ReceiptDetailsAdapter.ReceiptDetailViewHolder> {

    /**
     * Set in ReceiptDetailViewHolder's constructor and overwritten by each new holder.
     */
    Typeface boldFont, regularFont,  helveticaBold, helveticaRegular;

    private List<ProductItem> items;

    public ReceiptDetailsAdapter(Context context, List<ProductItem> receipts) {
        this.items = receipts;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ReceiptDetailViewHolder holder, int position) {

        // The price is taken as the line total and divided by the quantity: price "7.50" with
        // quantity "3" shows "2.50 x3", formatted with Locale.ENGLISH so the decimal mark is a dot
        // on any device; quantity "0" divides to Infinity, and non-numeric text throws
        // NumberFormatException.
        final ProductItem item = items.get(position);
        holder.productNameText.setText(item.getName());
        // Shown exactly as stored, unlike the details line below, which reformats it.
        holder.priceValueText.setText(item.getPrice());
        holder.barcodeText.setText(item.getBarcode());

        // unit price followed by the quantity
        holder.priceValueDetailsText.setText(String.format(Locale.ENGLISH,"%.2f x%s",
                Float.parseFloat(item.getPrice()) / Float.parseFloat(item.getQuantity()), item.getQuantity()));
    }

    @Override
    public ReceiptDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_receipts_detail, parent, false);

        return new ReceiptDetailViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are not reused across positions.
        return position;
    }


    public class ReceiptDetailViewHolder extends RecyclerView.ViewHolder {

        TextView productNameText, priceValueText, priceLabelText, barcodeText, priceValueDetailsText;
        public ReceiptDetailViewHolder(View view) {
            super(view);
            productNameText = view.findViewById(R.id.tv_billproductName);
            priceValueText = view.findViewById(R.id.tvPriceValue);
            priceLabelText = view.findViewById(R.id.tvPriceLabel);
            barcodeText = view.findViewById(R.id.tv_billproductBarcode);
            priceValueDetailsText = view.findViewById(R.id.tvPriceValueDetails);

            // Every new holder loads all four fonts from assets again; only the Raleway regular
            // and Helvetica regular faces are applied here.
            boldFont = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Bold.ttf");
            regularFont = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            helveticaBold = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
            helveticaRegular = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Helvetica-Regular.ttf");

            productNameText.setTypeface(regularFont);
            priceValueDetailsText.setTypeface(helveticaRegular);
            priceValueText.setTypeface(helveticaRegular);
            priceLabelText.setTypeface(regularFont);
            barcodeText.setTypeface(helveticaRegular);
        }
    }
}
