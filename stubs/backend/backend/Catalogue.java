// Replacement of the app's backend for local runs and tests: catalogue (home ads, deals, promotions, locations, FAQ).
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static backend.BackendServer.result;
import static backend.BackendServer.s;

/**
 * Lists from the seed data. "master" rows have a mode (1 banner, 3 brand, 7 country, 8 city, 6 store) and
 * cities and stores name their parent; a promotion's scope is a country, city or store id ("" = everywhere).
 */
final class Catalogue {

    static void install(BackendServer b) {
        b.routes.put("p_user_homeads.php", p -> {
            String mode = p.get("mode"), parentMode = mode.equals("8") ? "7" : mode.equals("6") ? "8" : null;
            JSONObject parent = parentMode == null || p.get("type").isEmpty() ? null : ref(b, parentMode, p.get("type"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : b.rows("master")) {
                boolean inParent = parentMode == null || p.get("type").isEmpty() || parent != null && s(parent, "ID").equals(s(m, "parent"));
                if (mode.equals(s(m, "mode")) && inParent) out.add(m);
            }
            return result(out, "Image", "ID", "MasterTitle", "MasterDescription", "MasterLink");
        });
        b.routes.put("p_user_deals.php", p -> {
            JSONObject me = b.user(p.get("user"));
            String uid = me == null ? "0" : s(me, "UserID");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject d : b.rows("deals")) {
                String id = s(d, "DealID");
                int sum = 0, n = 0;
                for (Map.Entry<String, Integer> r : b.ratings.entrySet()) {
                    if (r.getKey().endsWith(":" + id)) {
                        sum += r.getValue();
                        n++;
                    }
                }
                out.add(new JSONObject(d.toString()).put("TotalRating", n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", sum / (float) n))
                        .put("MyRating", String.valueOf(b.ratings.getOrDefault(uid + ":" + id, 0)))
                        .put("MyFavStatus", b.favs.contains(uid + ":" + id) ? "1" : "0"));
            }
            return result(out, "DealID", "DImgURL", "OldPrice", "NewPrice", "ProductTitle", "ProductDescription", "TotalRating", "MyRating", "MyFavStatus");
        });
        b.routes.put("p_user_promo.php", p -> {
            Map<String, JSONObject> filter = filter(b, p.get("country"), p.get("emirates"), p.get("store"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject promo : b.rows("promotions")) {
                JSONObject scope = null;
                for (String mode : new String[]{"7", "8", "6"}) {
                    if (scope == null && !s(promo, "scope").isEmpty()) scope = ref(b, mode, s(promo, "scope"));
                }
                if (filter != null && fits(b, scope, filter)) out.add(promo);
            }
            return result(out, "PromotionID", "PHeader", "PDescription", "PImage", "StartDate", "EndDate", "pdf");
        });
        b.routes.put("p_user_locations.php", p -> {
            Map<String, JSONObject> filter = filter(b, p.get("country"), p.get("emirates"), "");
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject store : b.rows("master")) {
                if (filter == null || !s(store, "mode").equals("6") || !fits(b, store, filter)) continue;
                Map<String, JSONObject> at = chain(b, store);
                out.add(new JSONObject(store.toString()).put("title", s(store, "MasterDescription"))
                        .put("emirate", s(at.get("8"), "MasterTitle")).put("country", s(at.get("7"), "MasterTitle")));
            }
            return result(out, "title", "phone", "StoreAddress", "geo", "mail", "emirate", "country");
        });
        b.routes.put("p_user_faq.php", p -> result(b.rows("faq"), "Title", "Desc"));
    }

    /** The master row of the mode whose ID, title or description is the value (callers send any of them), or null. */
    static JSONObject ref(BackendServer b, String mode, String value) {
        for (JSONObject m : b.rows("master")) {
            boolean named = value.equals(s(m, "ID")) || value.equalsIgnoreCase(s(m, "MasterTitle")) || value.equalsIgnoreCase(s(m, "MasterDescription"));
            if (mode.equals(s(m, "mode")) && named) return m;
        }
        return null;
    }

    /** The row and its parents (city, country) by mode. */
    private static Map<String, JSONObject> chain(BackendServer b, JSONObject row) {
        Map<String, JSONObject> at = new HashMap<>();
        while (row != null) {
            at.put(s(row, "mode"), row);
            row = ref(b, s(row, "mode").equals("6") ? "8" : "7", s(row, "parent"));
            if (row != null && at.containsKey(s(row, "mode"))) break;
        }
        return at;
    }

    /** Country, city and store chosen by a filter ("", "0" or "default" = any), or null if one names nothing known. */
    private static Map<String, JSONObject> filter(BackendServer b, String country, String city, String store) {
        Map<String, JSONObject> f = new HashMap<>();
        String[] modes = {"7", "8", "6"}, values = {country, city, store};
        for (int i = 0; i < 3; i++) {
            if (values[i].isEmpty() || values[i].equals("0") || values[i].equals("default")) continue;
            JSONObject row = ref(b, modes[i], values[i]);
            if (row == null) return null;
            f.put(modes[i], row);
        }
        return f;
    }

    /** A row (null = everywhere) fits when it and its parents agree with every level the filter sets. */
    private static boolean fits(BackendServer b, JSONObject row, Map<String, JSONObject> filter) {
        Map<String, JSONObject> at = row == null ? new HashMap<>() : chain(b, row);
        for (Map.Entry<String, JSONObject> f : filter.entrySet()) {
            if (at.containsKey(f.getKey()) && at.get(f.getKey()) != f.getValue()) return false;
        }
        return true;
    }
}
