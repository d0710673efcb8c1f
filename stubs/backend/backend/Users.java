// Replacement of the app's backend for local runs and tests: accounts, PIN login, OTPs, profile and cards.
package backend;

import org.json.JSONObject;

import java.util.Collections;

import static backend.BackendServer.result;
import static backend.BackendServer.s;

/** Sign-up after an SMS OTP, login with the MD5 of the PIN, social look-up by e-mail, PIN reset, profile, cards. */
final class Users {

    private static final String[] ACCOUNT = {"UserID", "UserNAme", "UserEmail", "IsActive", "Points", "UserImageURL", "CardNo", "FName", "LName"};
    private static final String[] PROFILE = {"UserID", "FName", "LName", "Mail", "Image", "MobileNo", "CountyCode", "Gender", "Country", "PasswordHint",
            "DOB", "Nationality", "Address", "Address2", "contactmail", "Points", "cardNo", "CardNo"};
    /** Member field <- p_user_register field. */
    private static final String[] REGISTER = {"FName", "fname", "LName", "lname", "Mail", "mail", "contactmail", "mail", "MobileNo", "mobile",
            "UserNAme", "mobile", "CountyCode", "code", "Gender", "gender", "Country", "country", "pass", "password", "PasswordHint", "hint",
            "Image", "image", "DOB", "dob", "Nationality", "nation"};

    static void install(BackendServer b) {
        b.routes.put("p_user_login.php", p -> {
            JSONObject u = find(b, "MobileNo", p.get("user"));
            boolean ok = u != null && !s(u, "pass").isEmpty() && s(u, "pass").equalsIgnoreCase(p.get("pass"));
            return ok ? account(u) : "NoData";
        });
        b.routes.put("p_user_emailinfo.php", p -> {
            JSONObject u = find(b, "Mail", p.get("user"));
            return u == null ? "NoData" : account(u);
        });
        b.routes.put("p_user_userCheck.php", p -> {
            String v = p.get("checkValue");
            return find(b, "MobileNo", v) != null || find(b, "Mail", v) != null ? "1" : "0";
        });
        b.routes.put("p_mobile_otp_call.php", p -> {
            if (p.get("user").isEmpty()) return "NoData";
            b.newOtp(p.get("user"));
            return "Success";
        });
        b.routes.put("p_user_approval.php", p -> b.useOtp(p.get("user"), p.get("otp")) ? "Success" : "Failure");
        b.routes.put("p_user_register.php", p -> {
            if (p.get("mobile").isEmpty()) return "NoData";
            if (find(b, "MobileNo", p.get("mobile")) != null) return "Failure-Mobile";
            if (find(b, "Mail", p.get("mail")) != null) return "Failure-Email";
            int id = 0;
            for (JSONObject m : b.rows("members")) id = Math.max(id, m.optInt("UserID"));
            JSONObject u = new JSONObject().put("UserID", String.valueOf(id + 1)).put("IsActive", "1").put("CardNo", "").put("Points", "0");
            for (int i = 0; i < REGISTER.length; i += 2) u.put(REGISTER[i], p.get(REGISTER[i + 1]));
            b.db.getJSONArray("members").put(u);
            return s(u, "UserID");
        });
        b.routes.put("p_user_updprof.php", p -> {
            JSONObject u = b.user(p.get("user"));
            if (u == null) return "NoData";
            u.put("FName", p.get("fname")).put("LName", p.get("lname")).put("Gender", p.get("gender")).put("DOB", p.get("dob"))
                    .put("Address", p.get("addr1")).put("Address2", p.get("addr2"));
            // The profile screen sends the nationality's name here, the sign-up chain the residence code "UAE".
            String country = p.get("country");
            if (country.length() > 3) u.put("Nationality", country);
            else if (!country.isEmpty()) u.put("Country", country);
            if (!p.get("image").isEmpty()) u.put("Image", p.get("image"));
            return "Success";
        });
        b.routes.put("p_user_updcard.php", p -> {
            JSONObject u = b.user(p.get("user"));
            if (u == null) return "NoData";
            String card = p.get("card").trim();
            if (card.isEmpty()) {
                // A new member without a card of their own gets a fresh 16-digit number.
                while (s(u, "CardNo").isEmpty()) {
                    StringBuilder no = new StringBuilder().append(1 + BackendServer.random.nextInt(9));
                    while (no.length() < 16) no.append(BackendServer.random.nextInt(10));
                    if (find(b, "CardNo", no.toString()) == null && stock(b, no.toString()) == null) u.put("CardNo", no.toString());
                }
                return "Success";
            }
            JSONObject owner = find(b, "CardNo", card), stock = stock(b, card);
            if (owner == u) return "Success";
            if (owner != null) return "Failed-Already";
            if (stock == null || !stock.optBoolean("active", true)) return "Failed-NoActive";
            u.put("CardNo", card).put("Points", String.valueOf(u.optLong("Points") + stock.optLong("points")));
            return "Success";
        });
        b.routes.put("p_user_accountval.php", p -> {
            JSONObject u = find(b, "MobileNo", p.get("user"));
            if (u == null) return "NoUser";
            b.newOtp(s(u, "MobileNo"));
            return s(u, "MobileNo");
        });
        b.routes.put("p_user_resetpass.php", p -> {
            JSONObject u = b.user(p.get("user"));
            if (u == null || p.get("pass").isEmpty() || !b.useOtp(s(u, "MobileNo"), p.get("otp"))) return "Failure";
            u.put("pass", p.get("pass"));
            return "Success";
        });
        b.routes.put("p_user_updmail.php", p -> {
            JSONObject u = b.user(p.get("userID"));
            if (u == null || p.get("mail").isEmpty()) return "Failure";
            u.put("contactmail", p.get("mail"));
            return "Success";
        });
        b.routes.put("p_user_profile.php", p -> {
            JSONObject u = b.user(p.get("user"));
            return u == null ? "NoData" : result(Collections.singletonList(new JSONObject(u.toString()).put("cardNo", s(u, "CardNo"))), PROFILE);
        });
        b.routes.put("p_user_updtoken.php", p -> {
            JSONObject u = b.user(p.get("user"));
            if (u == null) return "NoData";
            u.put("token", p.get("token"));
            return "Success";
        });
    }

    /** The member whose field equals the value (e-mails ignore case), or null. */
    private static JSONObject find(BackendServer b, String field, String value) {
        for (JSONObject u : b.rows("members")) {
            if (!value.isEmpty() && value.equalsIgnoreCase(s(u, field))) return u;
        }
        return null;
    }

    private static JSONObject stock(BackendServer b, String card) {
        for (JSONObject c : b.rows("cards")) {
            if (card.equals(s(c, "no"))) return c;
        }
        return null;
    }

    /** The nine account keys login and emailinfo callers read. */
    private static String account(JSONObject u) throws Exception {
        JSONObject v = new JSONObject(u.toString()).put("UserEmail", s(u, "Mail")).put("UserImageURL", s(u, "Image"));
        return result(Collections.singletonList(v), ACCOUNT);
    }
}
