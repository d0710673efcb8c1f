/*
 * Shows FAQ question and answer pairs in a RecyclerView, with at most one answer open at a time. A
 * tap on a row header sets or clears the shared expandedPosition and rebinds every row; each bind
 * then opens the marked row in bold and closes the rest in regular font. The fonts live in adapter
 * fields that each holder's constructor fills in.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    /**
     * Written by FaqViewHolder's constructor each time a holder is created; onBindViewHolder reads
     * boldFont and regularFont.
     */
    Typeface boldFont, regularFont,  helveticaBold, helveticaRegular;
    private List<FaqItem> faqs;

    FaqAdapter(List<FaqItem> faqItems) {
        this.faqs = faqItems;
    }

    @Override
    public int getItemCount() {
        return faqs.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final FaqViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        final FaqItem faqItem = faqs.get(position);

        holder.questionText.setText(faqItem.getQuestion());
        holder.answerText.setText(faqItem.getAnswer());

        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebinding every row closes any other open answer; tapping the open one clears
                // the position, so no later bind opens it again.
                expandedPosition = holder.expandableLayout.isExpanded() ? -1 : position;
                notifyDataSetChanged();

            }
        });

        // The arrow turns from 0 to 90 degrees as the answer opens, e.g. 45 at half open.
        holder.expandableLayout.setOnExpansionUpdateListener((expansion, state) -> holder.arrowImage.setRotation(expansion * 90));

        // The open branch needs the row to be marked and currently closed; any other case, a
        // marked row that is already open included, collapses it and sets the regular font.
        if(expandedPosition==position && !holder.expandableLayout.isExpanded()){
            holder.expandableLayout.expand();
            holder.questionText.setTypeface(boldFont);
        }else {
            holder.questionText.setTypeface(regularFont);
            holder.expandableLayout.collapse();
        }
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.faq_adapter, parent, false);

        return new FaqViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so holders are never shared between positions.
        return position;
    }

    /**
     * -1 means every answer is closed.
     */
    private int expandedPosition = -1;

    public class FaqViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout parent;

        ImageView arrowImage;

        TextView questionText, answerText;

        ExpandableLayout expandableLayout;

        public FaqViewHolder(View view) {
            super(view);
            parent = view.findViewById(R.id.rel_faqparent);
            arrowImage = view.findViewById(R.id.ivarrow);
            questionText = view.findViewById(R.id.tvques);
            answerText = view.findViewById(R.id.tvans);

            expandableLayout = view.findViewById(R.id.elFaq);

            // Each new holder reloads the four fonts from assets and overwrites the adapter
            // fields.
            boldFont = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Bold.ttf");
            regularFont = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            helveticaBold = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
            helveticaRegular = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Helvetica-Regular.ttf");

            answerText.setTypeface(regularFont);
            questionText.setTypeface(regularFont);
        }
    }
}
