/*
 * Shows the member's club screen: the photo, name and email from locally stored user details, a
 * stored code as text and as a CODE_128 barcode, and a points total fetched from the server.
 * onAttach keeps the context, and onCreate sends an analytics screen view when the host is
 * MainActivity. onCreateView binds views, applies fonts and width-dependent text sizes, shows the
 * stored profile, then starts the points request. The reply comes back through onResponse into
 * handleProfileResponse, which writes the points into tvPoints. Two rows open EditProfileActivity
 * and ReceiptActivity using the saved context.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyClubFragment extends Fragment implements ServerRequest.ResponseListener {

    CircleImageView ivDp;
    MainActivity mainActivity;
    AnalyticsApplication application;
    Tracker tracker;
    RelativeLayout editProfileParent, ReceiptsParent;
    ImageView ivbarcode;
    JSONObject jsonObject;
    /**
     * Rows by fields of the last parsed profile reply, filled in handleProfileResponse. Only
     * result[0][0] is displayed.
     */
    private String[][] result;

    Typeface RalewayRegular;
    Typeface RalewayMedium;
    Typeface HelveticaBold;

    TextView tvProfileName;
    TextView tvProfileEmail;
    TextView tvfathimaTitle;
    TextView tvPoints;
    TextView tvEarnedPointsLabel;
    TextView tvEditProfileLabel;
    TextView tvExpiryScheduleLabel;

    Context context;
    String output;


    // Returns UTF-8 when the text holds characters outside Latin-1, otherwise null
    private static String findEncoding(CharSequence s) {
        // One character above 0xFF decides. "Café" has é at 0xE9, so it stays null, while Arabic
        // letters from U+0600 upward return UTF-8.
        for (int i = 0 ; i < s.length() ; i++) {
            if (s.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Holds the "result" array of the last parsed profile reply.
     */
    private JSONArray result_array = null;

    /**
     * setTextSize with a bare float uses scale-independent pixels, so the user's font-scale
     * setting still applies. Only these four labels are resized.
     */
    private void setTextSizes(float size){
        tvProfileEmail.setTextSize(size);
        tvEarnedPointsLabel.setTextSize(size);
        tvEditProfileLabel.setTextSize(size);
        tvExpiryScheduleLabel.setTextSize(size);
    }

    /**
     * Returns null for null contents, or when the writer rejects the contents with
     * IllegalArgumentException. A WriterException goes to the caller.
     */
    Bitmap encodeBarcode(String contents, BarcodeFormat format, int width, int height)
            throws WriterException {
        if (contents == null) {
            return null;
        }

        String encoding = findEncoding(contents);
        Map<EncodeHintType,Object> hints = null;
        // Text that fits Latin-1 leaves hints null, so the writer uses its default character set.
        // Only text with wider characters gets an explicit UTF-8 hint.
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contents, format, width, height, hints);
        }catch (IllegalArgumentException iae) {
            return null;
        }
        // The bitmap takes the matrix's own size, which the writer can make larger than the
        // requested width and height when the content needs more room.
        int matrixWidth = result.getWidth();
        int matrixHeight = result.getHeight();
        // Pixels are row-major: pixel (x, y) sits at y * matrixWidth + x, so (5, 2) in a 300-wide
        // matrix lands at index 605. Set bits become black bars and clear bits white.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    TextView tvBarcode;

    /**
     * Fills the header from stored details and changes nothing when the first entry equals "!@#".
     * Slot 6 is decoded as a Base64 photo, and slots 8 and 10 are joined with a space as the name.
     * Slot 4 goes to the email view, and slot 7 is shown as text and passed to showBarcode.
     */
    @SuppressLint("SetTextI18n")
    private void showProfile() {
        String[] data = PrefsStore.getUserDetails(context);
        if (!data[0].equals("!@#")) {
            // A null slot 6 falls back to the bundled user image. A non-null value that cannot be
            // decoded gives a null bitmap instead.
            if (data[6] != null) {
                ivDp.setImageBitmap(decodeBase64Image(data[6]));
            } else {
                ivDp.setImageResource(R.mipmap.user);
            }
            tvProfileName.setText(data[8] + " " + data[10]);
            tvProfileEmail.setText(data[4]);

            tvBarcode.setText(data[7]);
            showBarcode(data[7]);
        }
    }

    /**
     * Uses the same "!@#" check as showProfile, so no request is sent without stored details. Slot
     * 2 and the datakey string resource are sent as parallel arrays with the names user and
     * datakey. "Points" is the one field read back per result row. The tag "profile" is the only
     * case handleProfileResponse handles.
     */
    private void fetchProfile() {
        String[] data = PrefsStore.getUserDetails(context);
        if (!data[0].equals("!@#")) {
            String[] columns = new String[]{"user", "datakey"};

            String[] variables = new String[]{data[2], getResources().getString(R.string.datakey)};
            String[] results = new String[]{"Points"};

            String fetchURL = getResources().getString(R.string.url) + "p_user_profile.php";
            new ServerRequest(context.getApplicationContext(),
                    fetchURL, columns, variables, "NoData", results, "profile", null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_myclub, container, false);
        ivDp = (CircleImageView) v.findViewById(R.id.ivdp);
        ivbarcode = (ImageView) v.findViewById(R.id.ivBarcodeHome);
        ImageView barcodeIcon = (ImageView) v.findViewById(R.id.ivbarcodeicon);
        ImageView ivEarnedPoints = (ImageView) v.findViewById(R.id.ivEarnedPoints);
        ImageView ivEdit = (ImageView) v.findViewById(R.id.iveditprofile);
        ImageView ivExpirySchedule = (ImageView) v.findViewById(R.id.ivexpiryschedule);
        ImageView ivhome = (ImageView) v.findViewById(R.id.ivHome);
        ImageView ivpromotions = (ImageView) v.findViewById(R.id.ivPromotions);
        ImageView ivLocateUs = (ImageView) v.findViewById(R.id.ivLocateUs);
        ImageView ivMore = (ImageView) v.findViewById(R.id.ivMore);

        NestedScrollView nestedScrollView = (NestedScrollView) v.findViewById(R.id.nestedScrollView);

        tvBarcode = (TextView) v.findViewById(R.id.tvbarcode);
        editProfileParent = (RelativeLayout) v.findViewById(R.id.rel_editprofileParent);
        ReceiptsParent = (RelativeLayout) v.findViewById(R.id.rel_ReceiptsParent);

        // Fonts come from the app's assets folder. Only RalewayRegular, RalewayMedium and
        // HelveticaBold are kept in fields and applied below.
        String path = "fonts/Raleway-Regular.ttf";
        RalewayRegular =  Typeface.createFromAsset(getResources().getAssets(), path);
        path = "fonts/Raleway-Bold.ttf";
        Typeface.createFromAsset(getResources().getAssets(), path);
        path = "fonts/Raleway-Medium.ttf";
        RalewayMedium = Typeface.createFromAsset(getResources().getAssets(), path);
        path = "fonts/Helvetica-Bold.ttf";
        HelveticaBold = Typeface.createFromAsset(getResources().getAssets(), path);
        path = "fonts/Helvetica-Regular.ttf";
        Typeface.createFromAsset(getResources().getAssets(), path);

        tvProfileEmail = (TextView) v.findViewById(R.id.tvProfileEmail);
        tvProfileName = (TextView) v.findViewById(R.id.tvProfileName);
        tvfathimaTitle = (TextView) v.findViewById(R.id.tvfathimaTitle);
        tvPoints = (TextView) v.findViewById(R.id.tvTotalPointsCount);
        tvEarnedPointsLabel = (TextView) v.findViewById(R.id.tvEarnedPointsLabel);
        tvEditProfileLabel = (TextView) v.findViewById(R.id.tvEditProfileLabel);
        tvExpiryScheduleLabel = (TextView) v.findViewById(R.id.tvExpiryScheduleLabel);

        tvProfileEmail.setTypeface(RalewayRegular);
        tvProfileName.setTypeface(RalewayMedium);
        tvfathimaTitle.setTypeface(RalewayRegular);
        tvPoints.setTypeface(HelveticaBold);
        tvEarnedPointsLabel.setTypeface(RalewayRegular);
        tvEditProfileLabel.setTypeface(RalewayMedium);
        tvExpiryScheduleLabel.setTypeface(RalewayMedium);

        // Both click handlers start their activity with the context saved in onAttach, which runs
        // before onCreateView.
        editProfileParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EditProfileActivity.class);
                startActivity(intent);
            }
        });

        ReceiptsParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReceiptActivity.class);
                startActivity(intent);
            }
        });

        // Text size follows the smallest width: 600 dp or more gives 16, 360 to 599 gives 14, and
        // below 360 gives 11. A 411 dp phone falls in the middle band and gets 14.
        Configuration config = getResources().getConfiguration();

        if (config.smallestScreenWidthDp >= 600) {
            setTextSizes(16.0f);

        } else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp < 600) {
            setTextSizes(14.0f);
        } else if (config.smallestScreenWidthDp < 360) {
            setTextSizes(11.0f);
        }

        // Stored details appear at once. The points value arrives later through onResponse, so
        // tvPoints keeps its layout text until then.
        showProfile();
        fetchProfile();

        return v;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept for intents and preferences; mainActivity stays null if the host is
        // another activity, and the analytics call in onCreate then does nothing.
        this.context = context;
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }




    /**
     * Parses the "result" array into rows by rows, one column per entry of result_fields, turning
     * the literal string "null" into "". Only the first field of the first row is shown as the
     * points. An empty array, like a response containing the noData marker, shows "-".
     */
    public void handleProfileResponse(String response, String noData, String[] result_fields, String tag) {
        // Example: {"result":[{"Points":"250"}]} with result_fields {"Points"} fills result[0][0]
        // with "250", which tvPoints then shows. A JSONException, such as a missing "result" key
        // or a row lacking a requested field, is printed, and tvPoints keeps its earlier text. Any
        // tag other than "profile" falls through the switch and changes nothing.
        switch (tag) {
            case "profile":
                if (!response.contains(noData)) {
                    try {
                        // Extract JSON array from the response
                        jsonObject = new JSONObject(response);
                        result_array = jsonObject.getJSONArray("result");
                        int array_len = result_fields.length;
                        int json_array_len = result_array.length();
                        this.result = new String[json_array_len][array_len];

                        for (int i = 0; i < result_array.length(); i++) {
                            JSONObject json_data = result_array.getJSONObject(i);
                            for (int j = 0; j < result_fields.length; j++) {
                                result[i][j] = json_data.getString(result_fields[j]);
                                if (result[i][j].equals("null")) {
                                    result[i][j] = "";
                                }
                            }
                        }
                        output = json_array_len > 0 ? this.result[0][0] : "-";
                        tvPoints.setText(output);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    tvPoints.setText("-");
                }
                break;
        }
    }

    @Override
    public void onFailure(String tag, String message, String[] values, String[] responseValues) {

    }

    /**
     * Forwards the reply to handleProfileResponse; the points need only response, noData,
     * result_fields and tag.
     */
    @Override
    public void onResponse(String response, String noData, String[] result_fields, String tag, String[] values, String[] responseValues) {
        handleProfileResponse(response, noData, result_fields, tag);
    }


    /**
     * Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is caught here to
     * return null. Bytes that are not a decodable image make BitmapFactory return null as well.
     */
    public Bitmap decodeBase64Image(String input) {
        try {
            byte[] encodeByte = Base64.decode(input, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }


    /**
     * onAttach runs before onCreate, so mainActivity is already set when it is checked here. The
     * screen view is sent once per fragment creation, not on every view rebuild.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mainActivity != null) {
            application = (AnalyticsApplication) mainActivity.getApplication();
            tracker = application.getGlobalTracker();
            tracker.setScreenName("My Club Main Page");
            tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Holds the most recently encoded barcode bitmap.
     */
    Bitmap bitmapBarcode;

    /**
     * Skips the literal text "null" and otherwise requests a 300 by 70 CODE_128 barcode. ivbarcode
     * changes only when bitmapBarcode is non-null.
     */
    public void showBarcode(String barcode) {
        if (!barcode.equals ("null")) {
            try {
                bitmapBarcode = encodeBarcode(barcode, BarcodeFormat.CODE_128, 300, 70);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            if (bitmapBarcode != null) {
                ivbarcode.setImageBitmap(bitmapBarcode);
            }
        }
    }
}
