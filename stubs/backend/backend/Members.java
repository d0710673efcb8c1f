// Replacement of the app's backend for local runs and tests: member data (receipts, notifications, feedback, favourites, ratings, images).
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import static backend.BackendServer.result;
import static backend.BackendServer.s;

/** What belongs to one member: receipts and their lines, notifications with read flags, feedback, deal favourites and ratings, photo. */
final class Members {

    static void install(BackendServer b) {
        b.routes.put("p_user_addfav.php", p -> {
            String key = key(b, p.get("user"), "deals", "DealID", p.get("dealID"));
            if (key == null) return "NoData";
            if (p.get("rating").equals("1")) b.favs.add(key);
            else b.favs.remove(key);
            return "Success";
        });
        b.routes.put("p_user_rating.php", p -> {
            String key = key(b, p.get("user"), "deals", "DealID", p.get("dealID"));
            if (key == null) return "NoData";
            int stars = Math.max(0, Math.min(5, (int) Float.parseFloat(p.get("rating"))));
            if (stars == 0) b.ratings.remove(key);
            else b.ratings.put(key, stars);
            return "Success";
        });
        b.routes.put("p_user_notifications.php", p -> {
            JSONObject u = b.user(p.get("user"));
            if (u == null) return "NoData";
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject n : b.rows("notifications")) {
                if (s(n, "to").isEmpty() || s(n, "to").equals(s(u, "UserID"))) {
                    out.add(0, new JSONObject(n.toString()).put("ReadFlag", b.reads.contains(s(u, "UserID") + ":" + s(n, "ID")) ? "1" : "0"));
                }
            }
            return result(out, "ID", "Date", "NHeader", "NDescription", "ReadFlag");
        });
        b.routes.put("p_user_updnotification.php", p -> {
            String key = key(b, p.get("user"), "notifications", "ID", p.get("id"));
            if (key == null) return "NoData";
            if (p.get("flag").equals("1")) b.reads.add(key);
            else b.reads.remove(key);
            return "Success";
        });
        b.routes.put("p_user_feedback.php", p -> {
            JSONObject u = b.user(p.get("userID"));
            if (u == null) return "NoData";
            if (p.get("title").trim().isEmpty()) return "Failure";
            if (!b.db.has("feedback")) b.db.put("feedback", new JSONArray());
            b.db.getJSONArray("feedback").put(new JSONObject().put("user", s(u, "UserID")).put("title", p.get("title"))
                    .put("desc", p.get("desc")).put("rating", p.get("rating")));
            return "Success";
        });
        b.routes.put("p_user_image.php", p -> {
            JSONObject u = b.user(p.get("ID"));
            if (u == null) return "NoData";
            String data = p.get("data").replaceAll("\\s", "");
            if (data.isEmpty()) return s(u, "Image");
            String name = "u" + s(u, "UserID") + "_" + (b.images.size() + 1) + ".jpg";
            b.images.put(name, Base64.getDecoder().decode(data));
            u.put("Image", b.base + "images/" + name);
            return s(u, "Image");
        });
        b.routes.put("p_user_billheader.php", p -> {
            JSONObject u = b.user(p.get("user"));
            if (u == null) return "NoData";
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : b.rows("receipts")) {
                if (!s(r, "user").equals(s(u, "UserID")) || s(r, "date").compareTo(p.get("date")) < 0) continue;
                JSONArray items = r.getJSONArray("items");
                double subtotal = 0;
                int count = 0;
                for (int i = 0; i < items.length(); i++) {
                    count += items.getJSONArray(i).getInt(1);
                    subtotal += items.getJSONArray(i).getDouble(2);
                }
                double vat = Math.round(subtotal * 5) / 100.0;
                int at = 0;
                while (at < out.size() && s(out.get(at), "date").compareTo(s(r, "date")) > 0) at++;
                out.add(at, new JSONObject(r.toString()).put("Items", String.valueOf(count)).put("subtotal", money(subtotal))
                        .put("vat", money(vat)).put("Amount", money(subtotal + vat)).put("points", String.valueOf((int) (subtotal + vat)))
                        .put("Date", LocalDate.parse(s(r, "date")).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH))));
            }
            return result(out, "Date", "Time", "StoreNumber", "ReceiptNo", "Items", "Amount", "ID", "vat", "subtotal", "points");
        });
        b.routes.put("p_user_billdetails.php", p -> {
            JSONObject u = b.user(p.get("user"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : b.rows("receipts")) {
                if (u == null || !s(r, "user").equals(s(u, "UserID")) || !s(r, "ReceiptNo").equals(p.get("receipt"))) continue;
                JSONArray items = r.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONArray it = items.getJSONArray(i);
                    out.add(new JSONObject().put("ItemName", it.getString(0)).put("Quantity", it.getString(1)).put("Price", it.getString(2)).put("Barcode", it.getString(3)));
                }
            }
            return result(out, "ItemName", "Quantity", "Price", "Barcode");
        });
    }

    /** "UserID:itemID" for a known member and a known row of the list, else null. */
    private static String key(BackendServer b, String user, String list, String idKey, String id) {
        JSONObject u = b.user(user);
        for (JSONObject row : b.rows(list)) {
            if (u != null && s(row, idKey).equals(id)) return s(u, "UserID") + ":" + id;
        }
        return null;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
