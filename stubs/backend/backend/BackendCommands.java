package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * STAND-IN backend, part 2 of 2: the commands of the app's protocol and the in-memory state
 * (consumers, passwords, keystores, payment accounts, external ids, rolling OTPs, payments,
 * transactions and remote log lines) of the two regions in stubs/backend/catalogue.json.
 * {@link StandInBackend} is the HTTP side. Every reply is computed from the request.
 *
 * Error replies: status "error", {@code errcode} (5 unknown consumer/id, 8193 wrong password,
 * 30 stale OTP, 31 invalid field, 27 e-mail/phone in use with {@code args}, 22 unknown shop,
 * 4 bad request hash, 15 product not for sale), {@code description}.
 */
class BackendCommands {
    private static final int OTPS_KEPT = 8;

    private final JSONObject catalogue;
    private final String base;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Region> regions = new LinkedHashMap<>();
    /** shop id sent in requests -> (region, the password that signs) */
    private final Map<String, String[]> shops = new HashMap<>();
    /** Every OTP ever issued, to tell a stale OTP (30) from a wrong password (8193). */
    private final Set<String> issuedOtps = new HashSet<>();
    private final List<JSONObject> logLines = new ArrayList<>();
    private long serial = 1000;
    /** The code of the last SMS the stand-in "sent" (a phone number waiting for verification). */
    private String lastSmsCode = "";

    private static final class Region {
        final String name;
        final JSONObject data;
        final Map<String, Consumer> consumers = new LinkedHashMap<>();
        /** device identity -> consumer last authenticated from it */
        final Map<String, Consumer> devices = new HashMap<>();
        final Map<String, Payment> payments = new HashMap<>();
        final Map<String, JSONObject> externalIds = new HashMap<>();

        Region(String name, JSONObject data) {
            this.name = name;
            this.data = data;
        }
    }

    private static final class Consumer {
        String identity;
        String password;
        String number;
        long registered;
        boolean lostPasswordUsed;
        String pendingPhone = "";
        String smsCode = "";
        /** Registered with a phone that still awaits its SMS code (consumer_registration_pending "smsverify"). */
        boolean smsVerifyPending;
        final JSONObject fields = new JSONObject();
        final JSONObject keystore = new JSONObject();
        final List<JSONObject> accounts = new ArrayList<>();
        final List<String> externalIds = new ArrayList<>();
        final List<String> authProviders = new ArrayList<>();
        final ArrayDeque<String> otps = new ArrayDeque<>();
        final List<Transaction> transactions = new ArrayList<>();
        final List<JSONObject> disputes = new ArrayList<>();
    }

    /** A field that clashes with another consumer's: a reject with 27 and the field, as RegistrationActivity reads it. */
    private static Fail clash(String field, String description) {
        Fail f = new Fail(27, description, field);
        f.status = "reject";
        return f;
    }

    private static final class Transaction {
        String id;
        String reference;
        String status = "pending";
        long created;
        long accepted;
        String accountType;
        String accountNumber;
        String currency;
        double amount;
        int stamps;
        final List<JSONObject> lines = new ArrayList<>(); // {product (catalogue), count, amount, ticket}
    }

    private static final class Payment {
        String id;
        Consumer consumer;
        Transaction transaction; // null: an account verification payment
        JSONObject account;
        String returnUrl;
        String state = "pending"; // pending | confirmed | cancelled | accept
        double amount;
        String currency;
    }

    /** A failed check: becomes an error reply. */
    private static final class Fail extends Exception {
        final int code;
        final JSONArray args;
        String status = "error";

        Fail(int code, String description, String... args) {
            super(description);
            this.code = code;
            this.args = new JSONArray();
            for (String a : args) this.args.put(a);
        }
    }

    BackendCommands(JSONObject catalogue, String base) {
        this.catalogue = catalogue;
        this.base = base;
        reset();
    }

    synchronized void reset() {
        regions.clear();
        shops.clear();
        JSONObject rs = catalogue.optJSONObject("regions");
        for (Iterator<String> it = rs.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONObject r = rs.optJSONObject(name);
            regions.put(name, new Region(name, r));
            for (String role : new String[]{"shop", "merchant", "registration", "lostpassword"}) {
                JSONObject cred = r.optJSONObject(role);
                shops.put(cred.optString("id"), new String[]{name, cred.optString("password")});
            }
        }
        issuedOtps.clear();
        logLines.clear();
        lastSmsCode = "";
    }

    // ------------------------------------------------------------------ envelope

    private static String now(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        return sb.toString();
    }

    private String nextId(String prefix) {
        return prefix + (++serial);
    }

    /** Adds timestamp and random, then signs exactly what the app will parse. */
    private static String sign(JSONObject reply, String key) {
        try {
            JSONObject parsed = new JSONObject(reply.toString());
            if (key != null) parsed.put("hash", StandInBackend.signObject(parsed, key));
            return parsed.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject envelope(String status) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("status", status);
        r.put("timestamp", now(System.currentTimeMillis()));
        r.put("random", randomHex(64));
        return r;
    }

    synchronized String ping() {
        try {
            JSONObject r = envelope("accept");
            r.put("server", "stand-in backend");
            return r.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One POSTed request: the shop's password checks its hash and signs the reply. */
    synchronized String handle(String body) {
        String key = null;
        Consumer bound = null;
        Region region = null;
        String device = "";
        try {
            JSONObject req;
            try {
                req = new JSONObject(body);
            } catch (JSONException e) {
                throw new Fail(31, "request is not a JSON object");
            }
            String[] shop = shops.get(req.optString("shop"));
            if (shop == null) throw new Fail(22, "unknown shop " + req.optString("shop"));
            region = regions.get(shop[0]);
            key = shop[1];
            device = req.optString("identity_plugindata", "");
            if (!StandInBackend.signObject(req, key).equals(req.optString("hash"))) {
                throw new Fail(4, "request hash does not match");
            }
            JSONObject reply = envelope("accept");
            Consumer consumer = dispatch(region, req, reply);
            bound = consumer != null ? consumer : region.devices.get(device);
            if (consumer != null) region.devices.put(device, consumer);
            reply.put("otp", issueOtp(bound));
            return sign(reply, key);
        } catch (Fail f) {
            try {
                JSONObject reply = envelope(f.status);
                reply.put("errcode", f.code);
                reply.put("description", f.getMessage());
                if (f.args.length() > 0) reply.put("args", f.args);
                if (region != null && f.code != 30) bound = region.devices.get(device);
                reply.put("otp", f.code == 30 ? "" : issueOtp(bound));
                return sign(reply, key);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String issueOtp(Consumer consumer) {
        String otp = randomHex(32);
        issuedOtps.add(otp);
        if (consumer != null) {
            consumer.otps.addLast(otp);
            while (consumer.otps.size() > OTPS_KEPT) consumer.otps.removeFirst();
        }
        return otp;
    }

    /** Runs the command; returns the consumer the reply's OTP belongs to, or null. */
    private Consumer dispatch(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        String command = req.optString("command");
        switch (command) {
            case "serverinfo":
                reply.put("server", serverInfo());
                return null;
            case "shopinfo":
                reply.put("shop", shopInfo(region));
                return null;
            case "ping":
                return null;
            case "logger":
                JSONArray lines = req.optJSONArray("loglines");
                for (int i = 0; lines != null && i < lines.length(); i++) logLines.add(lines.optJSONObject(i));
                return null;
            case "consumerget": {
                Consumer c = authenticate(region, req);
                putConsumer(reply, c);
                return c;
            }
            case "consumerset":
                return consumerSet(region, req, reply);
            case "consumeroauth":
                return consumerOauth(region, req, reply);
            case "consumerlostpassword":
                return lostPassword(region, req);
            case "consumertransaction": {
                Consumer c = authenticate(region, req);
                JSONArray list = new JSONArray();
                for (int i = c.transactions.size() - 1; i >= 0; i--) list.put(transactionJson(region, c.transactions.get(i)));
                reply.put("transaction", list);
                return c;
            }
            case "consumershopproduct":
                return shopProducts(region, req, reply);
            case "consumerpayment":
                return payment(region, req, reply);
            case "query":
                return query(region, req, reply);
            case "consumergetfile":
                return getFiles(region, req, reply);
            case "consumerexternalid":
                return externalIds(region, req, reply);
            case "consumerstamp":
                return stamp(region, req, reply);
            case "consumerdispute": {
                Consumer c = authenticate(region, req);
                JSONObject d = new JSONObject();
                d.put("id", req.optString("id"));
                d.put("category", req.optString("category"));
                d.put("text", req.optString("text"));
                d.put("timestamp", now(System.currentTimeMillis()));
                c.disputes.add(d);
                reply.put("id", nextId("D"));
                return c;
            }
            default:
                throw new Fail(5, "command not served: " + command);
        }
    }

    // ------------------------------------------------------------------ consumers

    private static String identityOf(JSONObject req) {
        return req.optString("login_identity", "").trim().toLowerCase(Locale.ROOT);
    }

    /** login_password is the consumer's password or one of the OTPs last issued to it. */
    private Consumer authenticate(Region region, JSONObject req) throws Fail {
        String identity = identityOf(req);
        Consumer c = region.consumers.get(identity);
        if (identity.isEmpty() || identity.equals("-") || c == null) {
            throw new Fail(5, "unknown consumer " + identity);
        }
        String secret = req.optString("login_password", "");
        if (c.password != null && c.password.equals(secret)) return c;
        if (c.otps.contains(secret)) return c;
        if (secret.isEmpty() || issuedOtps.contains(secret)) throw new Fail(30, "one-time password is not valid");
        throw new Fail(8193, "wrong password");
    }

    private void putConsumer(JSONObject reply, Consumer c) throws JSONException {
        reply.put("login_identity", c.identity);
        for (Iterator<String> it = c.fields.keys(); it.hasNext(); ) {
            String k = it.next();
            reply.put(k, c.fields.get(k));
        }
        reply.put("consumer_active", true);
        reply.put("consumer_registration", now(c.registered));
        reply.put("consumer_registration_status", "registered");
        reply.put("consumer_registration_pending", c.smsVerifyPending ? new JSONArray().put("smsverify") : new JSONArray());
        reply.put("consumer_phone_required", false);
        reply.put("consumer_pending_str_telephone", c.pendingPhone);
        reply.put("consumer_number", c.number);
        reply.put("lostpassword_used", c.lostPasswordUsed);
        reply.put("consumer_dict_keystore", new JSONObject(c.keystore.toString()));
        reply.put("consumer_list_externalid", new JSONArray(c.externalIds));
        reply.put("consumer_auth_providers", new JSONArray(c.authProviders));
        JSONArray accounts = new JSONArray();
        for (JSONObject a : c.accounts) accounts.put(new JSONObject(a.toString()));
        reply.put("consumer_account", accounts);
    }

    private static boolean validEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean validPhone(String s) {
        return s.replaceAll("[ -]", "").matches("\\+?[0-9]{6,15}");
    }

    private Consumer findByPhone(Region region, String phone) {
        String p = phone.replaceAll("[ -]", "");
        for (Consumer c : region.consumers.values()) {
            if (p.equals(c.fields.optString("consumer_str_telephone").replaceAll("[ -]", ""))) return c;
        }
        return null;
    }

    /** Checks every field before anything changes, so a failed consumerset changes nothing. */
    private void validate(Region region, JSONObject req, Consumer self) throws Fail {
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String k = it.next();
            String v = req.optString(k);
            if (k.equals("consumer_str_email") && !v.isEmpty()) {
                if (!validEmail(v)) throw new Fail(31, "invalid consumer_str_email");
                Consumer other = region.consumers.get(v.toLowerCase(Locale.ROOT));
                if (other != null && self == null) throw new Fail(7, "A consumer with this e-mail address exists.");
                if (other != null && other != self) throw clash("consumer_str_email", "The e-mail address is already in use.");
            } else if (k.equals("consumer_str_telephone") && !v.isEmpty()) {
                if (!validPhone(v)) throw new Fail(31, "invalid consumer_str_telephone");
                Consumer other = findByPhone(region, v);
                if (other != null && other != self) throw clash("consumer_str_telephone", "The phone number is already in use.");
            } else if (k.equals("consumer_str_password") && v.length() < 4) {
                throw new Fail(31, "invalid consumer_str_password");
            } else if (k.equals("consumer_str_coupon") && !catalogue.optJSONObject("coupons").has(v.toUpperCase(Locale.ROOT))) {
                throw new Fail(31, "invalid consumer_str_coupon");
            } else if (k.equals("consumer_str_sharecode") && sharedTicket(region, v) == null) {
                throw new Fail(31, "invalid consumer_str_sharecode");
            }
        }
    }

    /** A paid ticket's share code, shown on the ticket (display link "sharecode"). */
    private static String shareCode(Region region, Transaction t) {
        return StandInBackend.hmacHex(region.data.optJSONObject("shop").optString("password"), "share|" + t.id)
                .substring(0, 8).toUpperCase(Locale.ROOT);
    }

    /** The paid ticket a share code names, or null. */
    private static Transaction sharedTicket(Region region, String code) {
        for (Consumer c : region.consumers.values()) {
            for (Transaction t : c.transactions) {
                if (t.status.equals("accept") && shareCode(region, t).equals(code.trim().toUpperCase(Locale.ROOT))) return t;
            }
        }
        return null;
    }

    private Consumer consumerSet(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        String identity = identityOf(req);
        Consumer c;
        boolean registering = (identity.isEmpty() || identity.equals("-")) && req.has("consumer_str_email");
        if (registering) {
            // registration
            validate(region, req, null);
            if (req.optString("consumer_str_password").isEmpty()) throw new Fail(31, "invalid consumer_str_password");
            c = new Consumer();
            c.identity = req.optString("consumer_str_email").trim().toLowerCase(Locale.ROOT);
            c.registered = System.currentTimeMillis();
            c.number = nextId("C");
            c.authProviders.add("password");
            region.consumers.put(c.identity, c);
        } else {
            c = authenticate(region, req);
            if (req.optBoolean("consumer_delete_safe", false)) {
                region.consumers.remove(c.identity);
                region.devices.values().removeIf(x -> x == c);
                return null;
            }
            validate(region, req, c);
        }
        long t = System.currentTimeMillis();
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = req.get(k);
            switch (k) {
                case "consumer_str_password":
                    c.password = String.valueOf(v);
                    c.lostPasswordUsed = false;
                    break;
                case "consumer_str_email":
                    String email = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
                    if (!email.isEmpty() && !email.equals(c.identity)) {
                        region.consumers.remove(c.identity);
                        c.identity = email;
                        region.consumers.put(email, c);
                    }
                    break;
                case "consumer_str_telephone":
                    String phone = String.valueOf(v);
                    if (phone.isEmpty()) {
                        c.fields.put(k, phone);
                    } else if (!phone.equals(c.fields.optString(k))) {
                        // the new number waits for the code the stand-in "sends" by SMS
                        sendSmsCode(c, phone);
                        if (registering) {
                            // a registration's number is the consumer's, still to be verified: the reply says so
                            c.fields.put(k, phone);
                            c.smsVerifyPending = true;
                            reply.put("status", "pending");
                            reply.put("pending", new JSONArray().put("smsverify"));
                        }
                    }
                    break;
                case "verifyid":
                    if (!c.pendingPhone.isEmpty() && c.smsCode.equals(String.valueOf(v))) {
                        c.fields.put("consumer_str_telephone", c.pendingPhone);
                        c.pendingPhone = "";
                        c.smsCode = "";
                        c.smsVerifyPending = false;
                    }
                    break;
                case "consumer_str_sharecode":
                    // the shared ticket is copied into this consumer's tickets
                    Transaction shared = sharedTicket(region, String.valueOf(v)), copy = new Transaction();
                    copy.id = nextId("T");
                    copy.reference = "R" + copy.id;
                    copy.status = "accept";
                    copy.created = t;
                    copy.accepted = shared.accepted;
                    copy.accountType = shared.accountType;
                    copy.accountNumber = shared.accountNumber;
                    copy.currency = shared.currency;
                    copy.amount = shared.amount;
                    for (JSONObject line : shared.lines) copy.lines.add(new JSONObject(line.toString()).put("ticket", nextId("K")));
                    c.transactions.add(copy);
                    break;
                case "consumer_str_coupon":
                    c.keystore.put("coupon_" + String.valueOf(v).toUpperCase(Locale.ROOT), now(t));
                    break;
                case "consumer_dict_keystore":
                    JSONObject ks = req.optJSONObject(k);
                    for (Iterator<String> ki = ks.keys(); ki.hasNext(); ) {
                        String kk = ki.next();
                        c.keystore.put(kk, ks.optString(kk).replace("{timestamp}", now(t)));
                    }
                    break;
                case "consumer_list_externalid":
                    c.externalIds.clear();
                    JSONArray ids = req.optJSONArray(k);
                    for (int i = 0; ids != null && i < ids.length(); i++) c.externalIds.add(ids.optString(i));
                    break;
                case "consumer_account":
                    accountChange(region, c, req.optJSONObject(k));
                    break;
                default:
                    if (k.startsWith("consumer_str_") || k.startsWith("consumer_bool_")) {
                        c.fields.put(k, k.startsWith("consumer_bool_") ? Boolean.parseBoolean(String.valueOf(v)) : String.valueOf(v));
                    }
            }
        }
        putConsumer(reply, c);
        return c;
    }

    /** {type, number, index:"+"} adds; {index, move:0} makes it first; {index, move:"-"} removes. */
    private void accountChange(Region region, Consumer c, JSONObject change) throws Fail, JSONException {
        if (change == null) return;
        String index = change.optString("index");
        if (index.equals("+")) {
            String type = change.optString("type");
            if (!contains(region.data.optJSONArray("payment_type"), type)) throw new Fail(31, "invalid consumer_account type " + type);
            JSONObject a = new JSONObject();
            a.put("type", type);
            String number = change.optString("number", "0");
            boolean verify = type.startsWith("CREDITCARD") && (number.isEmpty() || number.equals("0"));
            // a card keeps number "0" until its verification payment is accepted (query)
            a.put("number", verify ? "0" : number);
            a.put("description", type.startsWith("CREDITCARD") ? "Payment card" : type);
            a.put("sign", true);
            a.put("unfinished", verify ? "true" : "false");
            c.accounts.add(a);
            return;
        }
        int i;
        try {
            i = Integer.parseInt(index);
        } catch (NumberFormatException e) {
            throw new Fail(31, "invalid consumer_account index");
        }
        if (i < 0 || i >= c.accounts.size()) throw new Fail(5, "no payment account " + index);
        JSONObject a = c.accounts.remove(i);
        if (!"-".equals(change.optString("move"))) c.accounts.add(0, a);
    }

    private static boolean contains(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(v)) return true;
        return false;
    }

    /** The provider's ID token is a JWT; its payload's e-mail names the consumer (created on first use). */
    private Consumer consumerOauth(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        String provider = req.optString("provider");
        String email = "";
        try {
            String[] parts = req.optString("token").split("\\.");
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            email = new JSONObject(payload).optString("email").trim().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            // not a token
        }
        if (provider.isEmpty() || !validEmail(email)) throw new Fail(5, "the sign-in token names no consumer");
        Consumer c = region.consumers.get(email);
        if (c == null) {
            c = new Consumer();
            c.identity = email;
            c.registered = System.currentTimeMillis();
            c.number = nextId("C");
            region.consumers.put(email, c);
            String language = req.optString("consumer_str_language");
            if (!language.isEmpty()) c.fields.put("consumer_str_language", language);
        }
        if (!c.authProviders.contains(provider)) c.authProviders.add(provider);
        putConsumer(reply, c);
        return c;
    }

    private Consumer lostPassword(Region region, JSONObject req) throws Fail {
        Consumer c = region.consumers.get(identityOf(req));
        if (c == null) throw new Fail(5, "unknown consumer " + identityOf(req));
        c.password = randomHex(10).toLowerCase(Locale.ROOT);
        c.lostPasswordUsed = true;
        // the stand-in's "e-mail" to the consumer
        System.out.println("stand-in backend: new password for " + c.identity + ": " + c.password);
        return null;
    }

    /** A registered consumer, as if it had signed up earlier (tests of the app's login). */
    synchronized void addConsumer(String regionName, String email, String password) {
        addConsumer(regionName, email, password, "");
    }

    /** As above; a phone number makes it wait for that number's SMS code, as a registration not yet verified. */
    synchronized void addConsumer(String regionName, String email, String password, String phone) {
        Region region = regions.get(regionName);
        Consumer c = new Consumer();
        c.identity = email.trim().toLowerCase(Locale.ROOT);
        c.password = password;
        c.registered = System.currentTimeMillis();
        c.number = nextId("C");
        c.authProviders.add("password");
        if (!phone.isEmpty()) {
            sendSmsCode(c, phone);
            c.smsVerifyPending = true;
        }
        region.consumers.put(c.identity, c);
    }

    /** The number waits for the code that the stand-in "sends" to it by SMS (lastSmsCode). */
    private void sendSmsCode(Consumer c, String phone) {
        c.pendingPhone = phone;
        c.smsCode = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        lastSmsCode = c.smsCode;
        System.out.println("stand-in backend: SMS code for " + phone + ": " + c.smsCode);
    }

    synchronized String lastSmsCode() {
        return lastSmsCode;
    }

    /** The remote-log lines ("logger" loglines: tag, text, timestamp) received since the last reset. */
    synchronized List<JSONObject> receivedLogLines() {
        return new ArrayList<>(logLines);
    }

    /** Every consumerdispute received since the last reset, all regions, each with the sender's login. */
    synchronized List<JSONObject> receivedDisputes() {
        List<JSONObject> all = new ArrayList<>();
        for (Region r : regions.values()) {
            for (Map.Entry<String, Consumer> e : r.consumers.entrySet()) {
                for (JSONObject d : e.getValue().disputes) {
                    try {
                        all.add(new JSONObject(d.toString()).put("login", e.getKey()));
                    } catch (JSONException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
        return all;
    }

    // ------------------------------------------------------------------ catalogue

    private JSONObject serverInfo() throws JSONException {
        JSONObject s = new JSONObject(catalogue.optJSONObject("server").toString());
        s.put("app_url", base + "/web/{command}/{shop}?lat={latitude}&lon={longitude}&u={login}&p=");
        s.put("verify_url", base + "/web/verify/{shop}?p=");
        return s;
    }

    private JSONObject shopInfo(Region region) throws JSONException {
        JSONObject d = region.data;
        JSONObject s = new JSONObject();
        s.put("id", d.optJSONObject("shop").optString("id"));
        for (String role : new String[]{"merchant", "registration", "lostpassword"}) {
            s.put(role, new JSONObject(d.optJSONObject(role).toString()));
        }
        s.put("currency", d.optString("currency"));
        s.put("payment_type", d.optJSONArray("payment_type"));
        // the methods an anonymous consumer may use (the app offers the others only after registration)
        s.put("payment_type_excluded", d.optJSONArray("payment_type_anonymous"));
        s.put("externalid_prefix", d.optJSONArray("externalid_prefix"));
        s.put("amount_min", d.optDouble("amount_min"));
        s.put("amount_max", d.optDouble("amount_max"));
        s.put("payment_url", base + "/webshop/{shop}?login={login}&lang={language}&lat={latitude}&lon={longitude}");
        // the languages of the payment page (UrlBuilder fills {language} only with one of these)
        s.put("payment_codes", catalogue.optJSONObject("server").optJSONArray("language"));
        s.put("webshop_url", base + "/webshop/");
        s.put("logo", base + "/files/logo.png");
        s.put("flags", catalogue.optJSONArray("flags"));
        s.put("name", d.optJSONObject("name"));
        s.put("description", d.optJSONObject("description"));
        return s;
    }

    private JSONObject findProduct(String id) {
        JSONArray products = catalogue.optJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.optJSONObject(i).optString("id").equals(id)) return products.optJSONObject(i);
        }
        return null;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** The trip's two ends, from the request's location list (types trip_from / trip_to). */
    private static JSONObject[] tripEnds(JSONObject req) {
        JSONObject from = null, to = null;
        JSONArray locations = req.optJSONArray("location");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            JSONObject l = locations.optJSONObject(i);
            if (l == null) continue;
            if ("trip_from".equals(l.optString("type"))) from = l;
            if ("trip_to".equals(l.optString("type"))) to = l;
        }
        return from != null && to != null ? new JSONObject[]{from, to} : null;
    }

    private static double km(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("latitude")), lat2 = Math.toRadians(b.optDouble("latitude"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    /** Point in the service-area polygon (ray casting over [lon, lat] pairs). */
    private boolean inServiceArea(JSONObject p) {
        JSONArray ring = catalogue.optJSONObject("service_area").optJSONArray("coordinates").optJSONArray(0);
        double x = p.optDouble("longitude"), y = p.optDouble("latitude");
        boolean inside = false;
        for (int i = 0, j = ring.length() - 1; i < ring.length(); j = i++) {
            double xi = ring.optJSONArray(i).optDouble(0), yi = ring.optJSONArray(i).optDouble(1);
            double xj = ring.optJSONArray(j).optDouble(0), yj = ring.optJSONArray(j).optDouble(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    /** Price of one unit: a trip product is priced by its distance. */
    private double unitPrice(Region region, JSONObject product, JSONObject[] trip) {
        double price = product.optJSONObject("price").optDouble(region.name);
        if (product.optBoolean("trip") && trip != null) {
            price += product.optJSONObject("per_km").optDouble(region.name) * km(trip[0], trip[1]);
        }
        return round2(price);
    }

    private JSONObject productJson(Region region, JSONObject p, boolean details, JSONObject[] trip) throws JSONException {
        double vat = region.data.optDouble("vat_percent");
        double amount = unitPrice(region, p, trip);
        String currency = region.data.optString("currency");
        JSONObject j = new JSONObject();
        for (String k : new String[]{"id", "name", "description", "parent", "category", "validityseconds"}) j.put(k, p.get(k));
        j.put("flags", p.optJSONArray("flags"));
        for (String k : new String[]{"variant_options", "variant_products"}) if (p.has(k)) j.put(k, p.get(k));
        // the price for each of the region's payment types: no surcharge
        JSONObject surplus = new JSONObject();
        JSONArray types = region.data.optJSONArray("payment_type");
        for (int i = 0; i < types.length(); i++) surplus.put(types.optString(i), 0);
        j.put("amount_surplus", surplus);
        j.put("amount", amount);
        j.put("amount_vat_percent", vat);
        j.put("amount_vat", round2(amount * vat / (100 + vat)));
        j.put("amount_no_vat", round2(amount - amount * vat / (100 + vat)));
        j.put("currency", currency);
        j.put("buyable", true);
        j.put("buyable_reason", "");
        JSONObject merchant = new JSONObject();
        merchant.put("id", region.data.optJSONObject("merchant").optString("id"));
        merchant.put("logo", base + "/files/logo.png");
        j.put("merchant", merchant);
        JSONArray display = new JSONArray();
        display.put(new JSONObject().put("type", "text").put("value", p.optString("name")).put("style", "heading2"));
        display.put(new JSONObject().put("type", "text").put("value", String.format(Locale.US, "%.2f %s", amount, currency)).put("style", "main"));
        j.put("display", display);
        if (details) {
            JSONArray pd = new JSONArray();
            pd.put(new JSONObject().put("type", "text").put("value", p.optString("description")));
            pd.put(new JSONObject().put("type", "line"));
            j.put("payment_display", pd);
            if (p.optBoolean("trip")) {
                j.put("location", catalogue.optJSONObject("service_area"));
                j.put("list_location", places());
            }
        }
        if (p.optBoolean("trip") && trip != null) {
            JSONArray ends = new JSONArray();
            ends.put(new JSONObject(trip[0].toString()));
            ends.put(new JSONObject(trip[1].toString()));
            j.put("location", ends);
            boolean inside = inServiceArea(trip[0]) && inServiceArea(trip[1]);
            j.put("available_times_reason", inside ? "" : "outside_service_area");
            JSONArray times = new JSONArray();
            if (inside) {
                long slot = catalogue.optLong("trip_slot_minutes") * 60_000L;
                long wanted = parseTime(trip[0].optString("timestamp"));
                long first = Math.max(wanted, System.currentTimeMillis());
                first = (first / slot + 1) * slot;
                for (int i = 0; i < catalogue.optInt("trip_slots"); i++) {
                    times.put(new JSONObject().put("timestamp", now(first + i * slot)));
                }
            }
            j.put("available_times", times);
        }
        return j;
    }

    private static long parseTime(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private JSONObject places() throws JSONException {
        JSONArray geometries = new JSONArray();
        JSONArray places = catalogue.optJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.optJSONObject(i);
            JSONObject g = new JSONObject();
            g.put("type", "Point");
            g.put("name", p.optString("name"));
            g.put("description", p.optString("description"));
            g.put("coordinates", new JSONArray().put(p.optDouble("lon")).put(p.optDouble("lat")));
            g.put("location_type", p.optJSONArray("types"));
            geometries.put(g);
        }
        return new JSONObject().put("type", "GeometryCollection").put("geometries", geometries);
    }

    /** GET /places?query=: the catalogue's places whose name or description holds the text (any case); "" = all. */
    synchronized String places(String query) {
        try {
            String q = query.trim().toLowerCase(Locale.ROOT);
            JSONArray out = new JSONArray();
            JSONArray places = catalogue.optJSONArray("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject p = places.optJSONObject(i);
                String name = p.optString("name"), address = p.optString("description");
                if (!q.isEmpty() && !(name + "\n" + address).toLowerCase(Locale.ROOT).contains(q)) continue;
                out.put(new JSONObject().put("id", "place-" + i).put("name", name).put("address", address)
                        .put("lat", p.optDouble("lat")).put("lon", p.optDouble("lon")));
            }
            return new JSONObject().put("places", out).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Consumer shopProducts(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        String identity = identityOf(req);
        Consumer c = identity.isEmpty() || identity.equals("-") ? null : authenticate(region, req);
        Set<String> wanted = null;
        Object q = req.opt("query_id");
        if (q instanceof JSONArray) {
            wanted = new HashSet<>();
            for (int i = 0; i < ((JSONArray) q).length(); i++) wanted.add(((JSONArray) q).optString(i));
        } else if (q != null && !String.valueOf(q).isEmpty()) {
            wanted = new HashSet<>();
            wanted.add(String.valueOf(q));
        }
        boolean details = req.optBoolean("query_details", false) || req.optBoolean("query_payment_display", false) || wanted != null;
        JSONObject[] trip = tripEnds(req);
        JSONArray out = new JSONArray();
        JSONArray products = catalogue.optJSONArray("products");
        // an asked main product brings its variants along, after it
        for (int i = 0; wanted != null && i < products.length(); i++) {
            JSONArray variants = wanted.contains(products.optJSONObject(i).optString("id"))
                    ? products.optJSONObject(i).optJSONArray("variant_products") : null;
            for (int v = 0; variants != null && v < variants.length(); v++) wanted.add(variants.optJSONObject(v).optString("id"));
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (wanted == null || wanted.contains(p.optString("id"))) out.put(productJson(region, p, details, trip));
        }
        if (wanted != null && out.length() == 0) throw new Fail(5, "no such product " + q);
        reply.put("product", out);
        if (wanted == null) reply.put("category", catalogue.optJSONArray("categories"));
        if (req.has("reference")) reply.put("reference", req.optString("reference"));
        return c;
    }

    // ------------------------------------------------------------------ payments and tickets

    private Consumer payment(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        Consumer c = authenticate(region, req);
        String type = req.optString("account_type");
        String number = req.optString("account_number");
        JSONObject account = null;
        for (JSONObject a : c.accounts) {
            if (a.optString("type").equals(type) && a.optString("number").equals(number)) account = a;
        }
        if (account == null && !contains(region.data.optJSONArray("payment_type"), type)) {
            throw new Fail(5, "no payment account " + type + " " + number);
        }
        String currency = region.data.optString("currency");
        JSONObject[] trip = tripEnds(req);
        Payment pay = new Payment();
        pay.id = nextId("P");
        pay.consumer = c;
        pay.account = account;
        pay.currency = currency;
        pay.returnUrl = req.optString("payment_return_url", "");
        JSONArray items = req.optJSONArray("product");
        if (items != null && items.length() > 0) {
            Transaction t = new Transaction();
            t.id = nextId("T");
            t.reference = req.optString("reference", "");
            if (t.reference.isEmpty()) t.reference = "R" + t.id;
            t.created = System.currentTimeMillis();
            t.accountType = type;
            t.accountNumber = number;
            t.currency = currency;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                JSONObject p = item == null ? null : findProduct(item.optString("id"));
                if (p == null) throw new Fail(15, "product is not for sale: " + (item == null ? "" : item.optString("id")));
                int count = Math.max(1, item.optInt("count", 1));
                double amount = round2(unitPrice(region, p, trip) * count);
                JSONObject line = new JSONObject();
                line.put("product", p);
                line.put("count", count);
                line.put("amount", amount);
                line.put("ticket", nextId("K"));
                t.lines.add(line);
                t.amount = round2(t.amount + amount);
            }
            double max = region.data.optDouble("amount_max");
            if (t.amount > max) throw new Fail(27, String.format(Locale.US, "The purchase exceeds %.2f %s.", max, currency));
            c.transactions.add(t);
            pay.transaction = t;
            pay.amount = t.amount;
            reply.put("reference", t.reference);
        }
        region.payments.put(pay.id, pay);
        reply.put("status", "pending");
        reply.put("id", pay.id);
        reply.put("url", paymentUrl(region, pay, type));
        reply.put("account_amount", pay.amount);
        reply.put("account_currency", currency);
        return c;
    }

    private String paymentUrl(Region region, Payment pay, String type) {
        if ("PH_MOBILEPAY".equals(type)) {
            return String.format(Locale.US, "mobilepay://%s/%s/%.2f/%s/", region.data.optJSONObject("shop").optString("id"), pay.id, pay.amount, pay.currency);
        }
        return base + "/pay/" + pay.id;
    }

    /** A payment stays pending until the provider page's Pay confirms it (accept) or its Cancel cancels it (reject). */
    private Consumer query(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        Consumer c = authenticate(region, req);
        Payment pay = region.payments.get(req.optString("id"));
        if (pay == null || pay.consumer != c) throw new Fail(5, "no payment " + req.optString("id"));
        if (pay.state.equals("cancelled")) {
            reply.put("status", "reject");
            reply.put("description", "The payment was cancelled.");
            if (pay.transaction != null) pay.transaction.status = "reject";
        } else if (pay.state.equals("pending")) {
            reply.put("status", "pending");
        } else {
            if (!pay.state.equals("accept")) {
                pay.state = "accept";
                if (pay.transaction != null) {
                    pay.transaction.status = "accept";
                    pay.transaction.accepted = System.currentTimeMillis();
                } else if (pay.account != null) {
                    pay.account.put("unfinished", "false");
                    pay.account.put("number", "**** **** **** " + String.format(Locale.US, "%04d", random.nextInt(10000)));
                }
            }
            reply.put("status", "accept");
        }
        reply.put("id", pay.id);
        reply.put("url", base + "/pay/" + pay.id);
        reply.put("account_amount", pay.amount);
        reply.put("account_currency", pay.currency);
        if (pay.transaction != null) reply.put("reference", pay.transaction.reference);
        putConsumer(reply, c);
        return c;
    }

    private String fill(String template, Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) template = template.replace("{" + e.getKey() + "}", e.getValue());
        return template;
    }

    private JSONObject transactionJson(Region region, Transaction t) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("id", t.id);
        j.put("status", t.status);
        j.put("timestamp", now(t.status.equals("accept") ? t.accepted : t.created));
        j.put("reference", t.reference);
        j.put("account_type", t.accountType);
        j.put("account_number", t.accountNumber);
        j.put("currency", t.currency);
        j.put("amount", t.amount);
        j.put("receipt_id", "RC" + t.id);
        j.put("receipt_url", base + "/web/receipt/" + t.id);
        JSONObject shop = new JSONObject();
        shop.put("id", region.data.optJSONObject("shop").optString("id"));
        shop.put("name", region.data.optJSONObject("name").optString("en"));
        shop.put("receipt", "RC" + t.id);
        shop.put("reference", t.reference);
        j.put("shop", shop);
        JSONObject merchant = new JSONObject();
        merchant.put("name", region.data.optJSONObject("name").optString("en"));
        merchant.put("id", region.data.optJSONObject("merchant").optString("id"));
        merchant.put("logo", base + "/files/logo.png");
        j.put("merchant", merchant);
        double vat = region.data.optDouble("vat_percent");
        long nowMs = System.currentTimeMillis();
        JSONArray products = new JSONArray();
        for (JSONObject line : t.lines) {
            JSONObject p = line.getJSONObject("product");
            long validity = p.optLong("validityseconds");
            long from = t.accepted;
            long to = from + validity * 1000L;
            boolean valid = t.status.equals("accept") && nowMs >= from && nowMs < to;
            String ticket = line.optString("ticket");
            double amount = line.optDouble("amount");
            JSONObject tp = new JSONObject();
            tp.put("id", ticket);
            tp.put("rebuy_id", p.optString("id"));
            tp.put("name", p.optString("name"));
            tp.put("description", p.optString("description"));
            tp.put("currency", t.currency);
            tp.put("amount", amount);
            tp.put("amount_vat_percent", vat);
            tp.put("amount_vat", round2(amount * vat / (100 + vat)));
            tp.put("amount_no_vat", round2(amount - amount * vat / (100 + vat)));
            tp.put("validityseconds", validity);
            tp.put("count", line.optInt("count"));
            tp.put("valid", valid);
            if (t.status.equals("accept")) {
                tp.put("validfrom", now(from));
                String body = "TKT1|" + region.name + "|" + ticket + "|" + p.optString("id") + "|" + line.optInt("count") + "|" + from / 1000 + "|" + to / 1000;
                String signature = StandInBackend.hmacHex(region.data.optJSONObject("shop").optString("password"), body).substring(0, 16);
                tp.put("signature", signature);
                JSONObject barcode = new JSONObject();
                barcode.put("type", p.optString("barcode", "QR"));
                barcode.put("nfc", p.optString("nfc", ""));
                barcode.put("payload", body + "|" + signature);
                tp.put("barcode", barcode);
                Map<String, String> values = new HashMap<>();
                values.put("name", p.optString("name"));
                values.put("validfrom", now(from));
                values.put("validto", now(to));
                values.put("count", String.valueOf(line.optInt("count")));
                values.put("sharecode", shareCode(region, t));
                tp.put("display", fill(catalogue.optJSONArray("ticket_display").toString(), values));
                tp.put("display-invalid", fill(catalogue.optJSONArray("ticket_display_invalid").toString(), values));
            }
            products.put(tp);
        }
        j.put("product", products);
        return j;
    }

    private Consumer stamp(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        Consumer c = authenticate(region, req);
        String id = req.optString("id");
        Transaction found = null;
        for (Transaction t : c.transactions) if (t.reference.equals(id) || t.id.equals(id)) found = t;
        if (found == null) throw new Fail(5, "no ticket " + id);
        if (!found.status.equals("accept")) throw new Fail(27, "The ticket is not paid.");
        long longest = 0;
        for (JSONObject line : found.lines) longest = Math.max(longest, line.getJSONObject("product").optLong("validityseconds"));
        if (System.currentTimeMillis() > found.accepted + longest * 1000L) throw new Fail(27, "The ticket is no longer valid.");
        String stamper = req.optString("stamper");
        if (!stamper.isEmpty() && !stamper.matches("self_[0-9]+")) throw new Fail(31, "invalid stamper");
        found.stamps++;
        reply.put("count", found.stamps);
        reply.put("id", found.reference);
        reply.put("action", req.optString("action", "stamp"));
        return c;
    }

    // ------------------------------------------------------------------ files and external ids

    private Consumer getFiles(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        String identity = identityOf(req);
        Consumer c = identity.equals("-") ? null : authenticate(region, req);
        JSONArray ids = req.optJSONArray("id");
        if (ids == null) ids = new JSONArray().put(req.optString("id"));
        JSONArray mime = new JSONArray(), data = new JSONArray(), refresh = new JSONArray();
        String refreshAt = now(System.currentTimeMillis() + 12 * 3600_000L);
        JSONObject files = catalogue.optJSONObject("files");
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            if (files.has(id)) {
                mime.put("text/html");
                data.put(Base64.getEncoder().encodeToString(page(files.optString(id)).getBytes(StandardCharsets.UTF_8)));
            } else if (id.startsWith("receipt:") && c != null && receipt(c, id.substring(8)) != null) {
                mime.put("text/html");
                data.put(Base64.getEncoder().encodeToString(receipt(c, id.substring(8)).getBytes(StandardCharsets.UTF_8)));
            } else if (id.startsWith("product:") || id.endsWith(".png") || id.contains("/files/")) {
                mime.put("image/png");
                data.put(logoBase64());
            } else {
                mime.put("");
                data.put("");
            }
            refresh.put(refreshAt);
        }
        reply.put("mime", mime);
        reply.put("data", data);
        reply.put("refresh", refresh);
        return c;
    }

    /** Keys "TYPE_NUMBER_NAME": a card seen first gets the type's value and period. */
    private Consumer externalIds(Region region, JSONObject req, JSONObject reply) throws Fail, JSONException {
        Consumer c = authenticate(region, req);
        JSONArray ids = req.optJSONArray("id");
        JSONArray out = new JSONArray();
        JSONObject types = catalogue.optJSONObject("externalid_types");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String key = ids.optString(i);
            String[] parts = key.split("_", 3);
            JSONObject type = parts.length >= 2 ? types.optJSONObject(parts[0]) : null;
            if (type == null || !parts[1].matches("[0-9A-Za-z]+")) continue;
            JSONObject card = region.externalIds.get(key);
            if (card == null) {
                long t = System.currentTimeMillis();
                card = new JSONObject();
                card.put("id", key);
                card.put("number", parts[1]);
                card.put("type", parts[0]);
                card.put("description", parts.length > 2 && !parts[2].isEmpty() ? parts[2] : type.optString("description"));
                JSONArray products = new JSONArray();
                products.put(new JSONObject().put("type", "value").put("value", type.optDouble("value")).put("currency", region.data.optString("currency"))
                        .put("description", "Value"));
                JSONObject time = new JSONObject().put("from", now(t)).put("to", now(t + type.optLong("period_days") * 86_400_000L));
                products.put(new JSONObject().put("type", "time").put("time", time).put("description", "Period"));
                card.put("product", products);
                region.externalIds.put(key, card);
            }
            out.put(card);
        }
        reply.put("externalid", out);
        return c;
    }

    /** The receipt page of the consumer's own paid transaction with this receipt id, or null. */
    private String receipt(Consumer c, String receiptId) {
        for (Transaction t : c.transactions) {
            if (!t.status.equals("accept") || !("RC" + t.id).equals(receiptId)) continue;
            StringBuilder rows = new StringBuilder();
            for (JSONObject line : t.lines) {
                rows.append(String.format(Locale.US, "<li>%s x %d: %.2f %s</li>", line.optJSONObject("product").optString("name"),
                        line.optInt("count"), line.optDouble("amount"), t.currency));
            }
            return page(String.format(Locale.US, "<h1>Receipt %s</h1><p>%s UTC</p><ul>%s</ul><p>Total: %.2f %s</p>",
                    receiptId, now(t.accepted), rows, t.amount, t.currency));
        }
        return null;
    }

    String logoBase64() {
        return catalogue.optString("logo_png");
    }

    // ------------------------------------------------------------------ pages

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Transit</title></head><body>" + body + "</body></html>";
    }

    /** /web/<page>/<shop>?p=<topic>/<lang>: help, license, terms, verify, product (the web shop), webshop; /web/receipt/<transaction>. */
    synchronized String webPage(String name, String shopId, String params) {
        JSONObject pages = catalogue.optJSONObject("pages");
        if (name.equals("receipt")) {
            // /web/receipt/<transaction id>: the receipt of that paid transaction
            for (Region r : regions.values()) {
                for (Consumer c : r.consumers.values()) {
                    String receipt = receipt(c, "RC" + shopId);
                    if (receipt != null) return receipt;
                }
            }
            return null;
        }
        if (name.equals("product")) {
            String[] shop = shops.get(shopId);
            Region region = regions.get(shop != null ? shop[0] : regions.keySet().iterator().next());
            StringBuilder list = new StringBuilder("<h1>" + region.data.optJSONObject("name").optString("en") + "</h1><ul>");
            JSONArray products = catalogue.optJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.optJSONObject(i);
                // a link that the app's web shop client opens in the purchase screen or the product's wizard
                list.append(String.format(Locale.US, "<li><a href=\"%s/shop/n-buy/%s\">%s</a>: %.2f %s</li>", base, p.optString("id"),
                        p.optString("name"), unitPrice(region, p, null), region.data.optString("currency")));
            }
            return page(list.append("</ul>").toString());
        }
        if (!pages.has(name)) return null;
        String topic = params.contains("/") ? params.substring(0, params.lastIndexOf('/')) : "";
        return page(pages.optString(name).replace("{topic}", topic.isEmpty() ? "general" : topic));
    }

    synchronized String alertsFeed() {
        try {
            JSONObject feed = new JSONObject(catalogue.optJSONObject("alerts").toString());
            JSONArray alerts = feed.optJSONArray("alerts");
            long t = System.currentTimeMillis() / 1000;
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject a = alerts.optJSONObject(i);
                JSONArray hours = (JSONArray) a.remove("valid_hours");
                a.put("valid", new JSONArray().put(t + hours.optLong(0) * 3600).put(t + hours.optLong(1) * 3600));
            }
            return feed.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Payment findPayment(String id) {
        for (Region r : regions.values()) if (r.payments.containsKey(id)) return r.payments.get(id);
        return null;
    }

    /** "confirm" or "cancel" on the provider page: returns where to send the browser, or null. */
    synchronized String paymentPageAction(String id, String action) {
        Payment pay = findPayment(id);
        if (pay == null || action.isEmpty()) return null;
        if (action.equals("cancel") && !pay.state.equals("accept")) pay.state = "cancelled";
        if (action.equals("confirm") && pay.state.equals("pending")) pay.state = "confirmed";
        return pay.returnUrl.isEmpty() ? null : pay.returnUrl;
    }

    synchronized String paymentPage(String id, String action) {
        Payment pay = findPayment(id);
        if (pay == null) return page("<h1>Payment</h1><p>No such payment.</p>");
        if (!action.isEmpty()) {
            return page("<h1>Payment</h1><p>" + (pay.state.equals("cancelled") ? "The payment was cancelled." : "The payment is confirmed.")
                    + "</p><p>Return to the app.</p>");
        }
        return page(String.format(Locale.US, "<h1>Payment</h1><p>Amount: %.2f %s</p>"
                        + "<p><a id=\"confirm\" href=\"/pay/%s/confirm\">Pay</a></p><p><a id=\"cancel\" href=\"/pay/%s/cancel\">Cancel</a></p>",
                pay.amount, pay.currency, pay.id, pay.id));
    }
}
