/*
 * Binds NotificationItem rows with a time, a title, a description and a read or unread icon; only
 * the selected row is expanded to show its body. A tap stores the position in selectedPosition and
 * rebinds every row. Binding then expands the selected row if it is collapsed and collapses all
 * others, including the selected row when it was already open. Expanding an unread row marks it
 * read in the item and through the hosting NotificationsActivity.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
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

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    Typeface RalewayMedium;
    Typeface RalewayRegular;

    private List<NotificationItem> notifications;
    private Context context;
    /**
     * -1 means no row is selected, so at first every row binds collapsed.
     */
    int selectedPosition = -1;

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        TextView timeText;
        TextView titleText;
        TextView descText;
        ImageView statusImage;
        RelativeLayout parentLayout;
        ExpandableLayout expandableLayout;

        /**
         * Each new holder reloads both Raleway fonts into the adapter's shared fields before
         * applying them.
         */
        public NotificationViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tvTimeLabel);
            titleText = itemView.findViewById(R.id.tvNotificationsTitle);
            descText = itemView.findViewById(R.id.tvNotificationsDesc);
            statusImage = itemView.findViewById(R.id.ivNotifyStatus);
            parentLayout = itemView.findViewById(R.id.rel_NotificationParent);
            expandableLayout = itemView.findViewById(R.id.el_layout);

            RalewayMedium = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Medium.ttf");
            RalewayRegular = Typeface.createFromAsset(itemView.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
            titleText.setTypeface(RalewayMedium);
            descText.setTypeface(RalewayRegular);
            timeText.setTypeface(RalewayRegular);
        }
    }

    public NotificationsAdapter(Context context, List<NotificationItem> notifications) {
        this.context = context;
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    @Override
    public void onBindViewHolder(NotificationViewHolder holder, @SuppressLint("RecyclerView") final int position
    ) {
        final NotificationItem notification = notifications.get(position);

        holder.timeText.setText(notification.getTime());
        holder.titleText.setText(notification.getTitle());
        holder.descText.setText(notification.getDescription());
        // Read status is compared as a string: "0" shows the unread icon, and any other value
        // shows the read icon.
        if (notification.getReadStatus().equals("0")) {
            holder.statusImage.setImageResource(R.drawable.ic_notificationunread);
        } else holder.statusImage.setImageResource(R.drawable.ic_notificationread);


        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the value captured at bind time. notifyDataSetChanged rebinds every
                // row, so each listener is set again with its current position.
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
        // Example: tapping collapsed row 3 sets selectedPosition to 3, and rebinding expands row 3
        // and collapses the rest. Tapping row 3 again finds it expanded, so the else branch
        // collapses it while selectedPosition stays 3.
        if (selectedPosition == position && !(holder.expandableLayout.isExpanded())) {
            holder.expandableLayout.expand();
            if (notification.getReadStatus().equals("0")) {
                holder.statusImage.setImageResource(R.drawable.ic_notificationread);
                // The context given to the constructor must be a NotificationsActivity, or the
                // cast below throws ClassCastException. The flag update runs once per item, since
                // its status is now "1".
                notification.setReadStatus("1");
                ((NotificationsActivity) context).updateNotificationFlag(notification.getId(), "1");
            }
        } else holder.expandableLayout.collapse();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The three width ranges cover every value, so v is always inflated. 600 dp or more uses
        // the _600 layout, 360 to 599 the plain one, and below 360 the _320 one.
        Configuration config = parent.getResources().getConfiguration();
        View v = null;
        if (config.smallestScreenWidthDp >= 600) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notifications_adapter_600, parent, false);
        } else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp < 600) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notifications_adapter, parent, false);
        } else if (config.smallestScreenWidthDp < 360) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notifications_adapter_320, parent, false);
        }
        return new NotificationViewHolder(v);
    }

    /**
     * Every position is its own view type, so a holder, with its expanded state, is reused only
     * for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
