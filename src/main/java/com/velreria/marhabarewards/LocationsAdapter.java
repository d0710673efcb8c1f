/*
 * Fills a RecyclerView with store locations, one row_locate row per StoreLocation, showing name,
 * address, phone, mail, and emirate plus country. Tapping a row's phone, mail or map area starts a
 * call, an email or a maps route, but only when that field is non-empty. Calls, and maps on
 * Android 6.0 and later, go through a runtime permission flow. That flow casts the context to
 * LocateUsActivity or MainActivity according to origin, and records in that activity's private
 * preferences whether the permission was asked for before. Permission and settings results return
 * to the host activity with request codes 100 and 101.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;
import java.util.Objects;

public class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.LocationViewHolder> {

    /**
     * Shared by all rows; every new LocationViewHolder reloads these four fonts from assets and
     * overwrites them.
     */
    Typeface ralewayRegular, ralewayBold, helveticaBold, helveticaRegular;
    private List<StoreLocation> locations;
    private Context context;
    /**
     * Each array holds one permission; element 0 is both the permission that is checked and the
     * preference key that records an earlier request.
     */
    private String[] callPermissions = {Manifest.permission.CALL_PHONE};
    private String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Reassigned on each permission-guarded tap from the preferences of the host activity that
     * origin selects.
     */
    private SharedPreferences preferences;

    /**
     * Expected to be "locate" or "main"; with any other value the permission methods fall through
     * both branches, so phone taps, and map taps on Android 6.0 and later, do nothing.
     */
    private String origin;

    /**
     * The context must be a LocateUsActivity when origin is "locate" and a MainActivity when it is
     * "main", because the permission methods cast it to that type.
     */
    LocationsAdapter(Context context, List<StoreLocation> locations, String origin) {

        this.context = context;
        this.locations = locations;
        this.origin = origin;
    }

    /**
     * Starts a direct call to the location's phone number. ACTION_CALL needs CALL_PHONE, so the
     * permission is checked again here and the call is silently skipped when it is missing.
     */
    private void callPhone(StoreLocation currentLocation) {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)

                != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        context.startActivity(new Intent(Intent.ACTION_CALL,
                Uri.parse("tel:" + currentLocation.getPhone())));
    }

    /**
     * Calls the store once CALL_PHONE is granted; otherwise it picks one of three ways to get the
     * permission. If the system says a rationale should be shown, an explanation dialog offers to
     * request again. If the stored flag is false, the permission is requested at once. Otherwise
     * the user is sent to the app's settings screen. For example, a first tap finds the flag false
     * and requests; after a denial the next tap shows the rationale; once the system stops
     * offering a rationale, taps lead to settings. Granting during this call does not dial; a
     * later tap does.
     */
    private void callPhoneWithPermission(StoreLocation currentLocation, String origin) {

        if (origin.equals("locate")) {

            // Preferences private to the activity and keyed by permission name, so each host
            // activity keeps its own asked-before flag.
            preferences = ((LocateUsActivity) context).getPreferences(Context.MODE_PRIVATE);

            // 'context' must be an Activity
            if (ContextCompat.checkSelfPermission(context, callPermissions[0]) != PackageManager.PERMISSION_GRANTED) {

                // True after the user has denied once without choosing not to be asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(((LocateUsActivity) context),
                        callPermissions[0])) {

                    // Explain why the permission is needed before requesting it
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Phone permission necessary");
                    // Not cancelable, so the dialog closes only through Grant or Cancel.
                    builder.setCancelable(false);
                    builder.setMessage("Marhaba Rewards need the Phone permission to initiate the call");
                    builder.setPositiveButton("Grant", (dialog, which) -> {
                        dialog.cancel();
                        // Request code 100 identifies this request in the activity's
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(((LocateUsActivity) context),
                                callPermissions, 100);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {

                    });
                    builder.show();

                } else {

                    // The flag is false only before this activity's first request, so the first
                    // tap asks the system directly without a dialog.
                    if (!preferences.getBoolean(callPermissions[0], false)) {

                        ActivityCompat.requestPermissions(((LocateUsActivity) context),
                                callPermissions, 100);

                    } else {

                        // Reached when a request was made before but no rationale is offered,
                        // which covers a permanent denial; the system prompt would not appear
                        // then, so the app's details screen is offered instead.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Phone permission necessary");
                        builder.setMessage("Marhaba Rewards need the Phone permission to initiate the call");
                        builder.setPositiveButton("Grant", (dialog, which) -> {
                            dialog.cancel();
                            // Opens this app's details page in system settings; request code 101
                            // lets the activity react when the user comes back.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            ((LocateUsActivity) context).startActivityForResult(intent, 101);
                            Toast.makeText(context, "Go to Permissions to grant the Phone permission", Toast.LENGTH_SHORT).show();
                        });

                        builder.setNegativeButton("Cancel", (dialog, which) -> {

                        });
                        builder.show();

                    }

                }

                // Runs on every path that lacks the permission, right after the request or dialog
                // starts and not after the user answers, so even a cancelled rationale dialog
                // marks the permission as asked.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(callPermissions[0], true);
                editor.apply();

            } else {

                // Permission already held, so dial immediately.
                callPhone(currentLocation);
            }
        } else if (origin.equals("main")) {

            // Same flow as the "locate" branch, with MainActivity as the cast target and owner of
            // the preferences.
            preferences = ((MainActivity) context).getPreferences(Context.MODE_PRIVATE);

            // 'context' must be an Activity
            if (ContextCompat.checkSelfPermission(context, callPermissions[0]) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(((MainActivity) context),
                        callPermissions[0])) {

                    // Explain why the permission is needed before requesting it
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Phone permission necessary");
                    builder.setCancelable(false);
                    builder.setMessage("Marhaba Rewards need the Phone permission to initiate the call");
                    builder.setPositiveButton("Grant", (dialog, which) -> {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(((MainActivity) context),
                                callPermissions, 100);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {

                    });
                    builder.show();

                } else {

                    if (!preferences.getBoolean(callPermissions[0], false)) {

                        ActivityCompat.requestPermissions(((MainActivity) context),
                                callPermissions, 100);

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Phone permission necessary");
                        builder.setMessage("Marhaba Rewards need the Phone permission to initiate the call");
                        builder.setPositiveButton("Grant", (dialog, which) -> {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            ((MainActivity) context).startActivityForResult(intent, 101);
                            Toast.makeText(context, "Go to Permissions to grant the Phone permission", Toast.LENGTH_SHORT).show();
                        });

                        builder.setNegativeButton("Cancel", (dialog, which) -> {

                        });
                        builder.show();

                    }

                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(callPermissions[0], true);
                editor.apply();

            } else {

                callPhone(currentLocation);
            }
        }
    }

    /**
     * Opens directions to the location in the Google Maps app, with the geo value appended
     * unencoded as the destination. For example, a geo of "25.2,55.3" gives a URL ending in
     * daddr=25.2,55.3.
     */
    private void openMaps(StoreLocation location) {

        try {

            String url = "http://maps.google.com/maps?daddr=" + location.getGeo();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Allows the activity to start even when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targets the Maps app's component explicitly, so no chooser appears and other map
            // apps are not used.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

            // resolveActivity returns null when that component is not installed, and then nothing
            // is launched instead of an ActivityNotFoundException being thrown.
            if (intent.resolveActivity(Objects.requireNonNull(context).getPackageManager()) != null) {

                context.startActivity(intent);
            }
        } catch (Exception e) {

            // Failures go to Crashlytics as a new Throwable whose message carries the user id from
            // PrefsStore and the original message; the user sees nothing.
            FirebaseCrashlytics.getInstance().recordException(new Throwable("User " + PrefsStore.getUserId(context.getApplicationContext()) + " has " + e.getMessage() + " in goToLocation"));
        }
    }

    /**
     * Same three-way permission flow as callPhoneWithPermission, but for ACCESS_FINE_LOCATION, and
     * it ends in openMaps once the permission is held. Both flows use request codes 100 and 101.
     */
    private void openMapsWithPermission(StoreLocation location, String origin) {

        if (origin.equals("locate")) {

            preferences = ((LocateUsActivity) context).getPreferences(Context.MODE_PRIVATE);

            // 'context' must be an Activity
            if (ContextCompat.checkSelfPermission(context, locationPermissions[0]) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(((LocateUsActivity) context),
                        locationPermissions[0])) {

                    // Explain why the permission is needed before requesting it
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Location permission necessary");
                    builder.setCancelable(false);
                    builder.setMessage("Marhaba Rewards need the Location permission to retrieve your current location");
                    builder.setPositiveButton("Grant", (dialog, which) -> {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(((LocateUsActivity) context),
                                locationPermissions, 100);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {

                    });
                    builder.show();

                } else {

                    // False only before this activity's first location request.
                    if (!preferences.getBoolean(locationPermissions[0], false)) {

                        ActivityCompat.requestPermissions(((LocateUsActivity) context),
                                locationPermissions, 100);

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Location permission necessary");
                        builder.setMessage("Marhaba Rewards need the Location permission to retrieve your current location");
                        builder.setPositiveButton("Grant", (dialog, which) -> {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            ((LocateUsActivity) context).startActivityForResult(intent, 101);
                            Toast.makeText(context, "Go to Permissions to grant the Your Location permission", Toast.LENGTH_SHORT).show();
                        });

                        builder.setNegativeButton("Cancel", (dialog, which) -> {

                        });
                        builder.show();

                    }

                }

                // Marks location as asked even when the user cancels the dialog.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(locationPermissions[0], true);
                editor.apply();

            } else {

                // Location already granted, so the map opens directly.
                openMaps(location);
            }
        } else if (origin.equals("main")) {

            // Mirrors the "locate" branch with MainActivity as the host.
            preferences = ((MainActivity) context).getPreferences(Context.MODE_PRIVATE);

            // 'context' must be an Activity
            if (ContextCompat.checkSelfPermission(context, locationPermissions[0]) != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(((MainActivity) context),
                        locationPermissions[0])) {

                    // Explain why the permission is needed before requesting it
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Location permission necessary");
                    builder.setCancelable(false);
                    builder.setMessage("Marhaba Rewards need the Location permission to retrieve your current location");
                    builder.setPositiveButton("Grant", (dialog, which) -> {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(((MainActivity) context),
                                locationPermissions, 100);
                    });
                    builder.setNegativeButton("Cancel", (dialog, which) -> {

                    });
                    builder.show();

                } else {

                    if (!preferences.getBoolean(locationPermissions[0], false)) {

                        ActivityCompat.requestPermissions(((MainActivity) context),
                                locationPermissions, 100);

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Location permission necessary");
                        builder.setMessage("Marhaba Rewards need the Location permission to retrieve your current location");
                        builder.setPositiveButton("Grant", (dialog, which) -> {
                            dialog.cancel();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            ((MainActivity) context).startActivityForResult(intent, 101);
                            Toast.makeText(context, "Go to Permissions to grant the Your Location permission", Toast.LENGTH_SHORT).show();
                        });

                        builder.setNegativeButton("Cancel", (dialog, which) -> {

                        });
                        builder.show();

                    }

                }

                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(locationPermissions[0], true);
                editor.apply();

            } else {

                openMaps(location);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per location; the list is read live, so changes to it must be followed by a
        // notify call.
        return locations.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so a holder is only ever bound at the position it
        // was created for; onCreateViewHolder ignores the type and always inflates the same
        // layout.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Row id equals position, e.g. the third row has id 2.
        return position;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without attaching; RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_locate, parent, false);
        return new LocationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {

        // Captured as effectively final so the click lambdas below act on this row's location.
        StoreLocation currentLocation = locations.get(position);

        holder.nameText.setText(currentLocation.getTitle());
        holder.addressText.setText(currentLocation.getAddress());
        holder.phoneText.setText(currentLocation.getPhone());
        holder.mailText.setText(currentLocation.getMail());
        // Joins emirate and country with one space, e.g. "Dubai" and "UAE" give "Dubai UAE".
        holder.cityText.setText(String.format("%s %s", currentLocation.getEmirate(), currentLocation.getCountry()));

        // Only a non-empty phone gets a listener; with an empty one the row has no click action.
        if (!currentLocation.getPhone().equals("")) {

            holder.phoneRow.setOnClickListener(v -> callPhoneWithPermission(currentLocation, origin));
        }

        if (!currentLocation.getMail().equals("")) {

            holder.mailRow.setOnClickListener(v -> {

                // ACTION_SENDTO with a mailto: URI limits handlers to email apps, and
                // resolveActivity below skips the launch when none is installed.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + currentLocation.getMail()));
                if (emailIntent.resolveActivity(context.getPackageManager()) != null) {

                    context.startActivity(emailIntent);
                }
            });
        }

        if (!currentLocation.getGeo().equals("")) {

            holder.mapRow.setOnClickListener(v -> {

                // Before Android 6.0 permissions are granted at install, so the map opens
                // directly; from 6.0 on, the location permission is requested at run time first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    openMapsWithPermission(currentLocation, origin);


                } else {
                    // Pre-Marshmallow
                    openMaps(currentLocation);

                }
            });
        }
    }

    /**
     * Looks up the row's views once per holder and sets their fonts: labels use Raleway Regular
     * and values use Helvetica Regular.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {

        TextView nameText, addressText, phoneLabel, phoneText, mailLabel, mailText, mapLabel, cityText;
        RelativeLayout mapRow, phoneRow, mailRow;

        public LocationViewHolder(View itemView) {
            super(itemView);

            nameText = itemView.findViewById(R.id.tvLocation);
            addressText = itemView.findViewById(R.id.tvLocation1);
            phoneLabel = itemView.findViewById(R.id.tvPhoneLabel);
            phoneText = itemView.findViewById(R.id.tvPhonenumber);
            mailLabel = itemView.findViewById(R.id.tvmailLabel);
            mailText = itemView.findViewById(R.id.tvmail);
            RelativeLayout phoneNumberRow = itemView.findViewById(R.id.phonenumber);
            mapRow = itemView.findViewById(R.id.LocationName);
            mailRow = itemView.findViewById(R.id.Mail);
            ImageView locationPinIcon = itemView.findViewById(R.id.ivLocationPin);
            ImageView phoneIcon = itemView.findViewById(R.id.ivPhone);
            ImageView mailIcon = itemView.findViewById(R.id.ivMail);
            phoneRow = itemView.findViewById(R.id.Phone);
            mapLabel = itemView.findViewById(R.id.tv_MapLabel);
            cityText = itemView.findViewById(R.id.tvLocation2);

            // Fonts are decoded from assets for every new holder, and each assignment replaces the
            // adapter's shared Typeface fields.
            ralewayBold = Typeface.createFromAsset(itemView.getResources().getAssets(),
                    "fonts/Raleway-Bold.ttf");
            ralewayRegular = Typeface.createFromAsset(itemView.getResources().getAssets(),
                    "fonts/Raleway-Regular.ttf");
            helveticaBold = Typeface.createFromAsset(itemView.getResources().getAssets(),
                    "fonts/Helvetica-Bold.ttf");
            helveticaRegular = Typeface.createFromAsset(itemView.getResources().getAssets(),
                    "fonts/Helvetica-Regular.ttf");

            nameText.setTypeface(helveticaRegular);
            addressText.setTypeface(helveticaRegular);
            cityText.setTypeface(helveticaRegular);
            mapLabel.setTypeface(helveticaRegular);

            phoneLabel.setTypeface(ralewayRegular);
            phoneText.setTypeface(helveticaRegular);

            mailLabel.setTypeface(ralewayRegular);
            mailText.setTypeface(helveticaRegular);
        }
    }

}
