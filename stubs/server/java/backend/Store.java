/*
 * The state and the endpoints of the stand-in backend (see BackendServer.java and ../shared/SERVER.md).
 * Everything is held in memory for one run, loaded from /backend/data.json; every public method is
 * synchronized, so requests from several devices see one consistent store.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

final class Store {
    // error codes (SERVER.md 1.4): 2xx session/permission, 3xx data; texts are shown where the app shows error_msg
    private static final int E_NO_ACCOUNT = 201, E_NO_PERMISSION = 208, E_BAD_TOKEN = 209;
    private static final int E_LOGIN = 301, E_NOT_FOUND = 302, E_MISSING = 303, E_CODE = 310, E_REGISTERED = 311,
            E_PRICE = 312, E_ORDER_STATE = 313, E_STAFF = 314, E_NO_ROOM = 315, E_INVALID = 316;

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static final Pattern PHONE = Pattern.compile("\\d{11}");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.-]*");
    private static final Pattern DATE_TEXT = Pattern.compile("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}( \\d{1,2}:\\d{2}(:\\d{2})?)?");
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class ApiError extends RuntimeException {
        final int code;
        private static final long serialVersionUID = 1L;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final class Account {
        String memberId, phone, name, salt, pwdHash, idNumber = "", birthDate = "", height = "", description = "", photo = "";
        int role, sex;
    }

    static final class Solution {
        String id, teamId;
        int price, discountedPrice, months;
        int tradePrice() { return discountedPrice >= 0 ? discountedPrice : price; }
    }

    static final class Order {
        int id, status, tradePrice; // stored status: 0 cancelled, 1 confirmed, 2 not proven
        String memberId, solId, teamId, paymentWay, paymentTime, paymentSn, proveTime, startDate, expiryDate,
                consultantId, doctorId;
    }

    static final class Message {
        long id;
        String userId, text, image, sendTime;
        boolean isEmployee;
    }

    static final class Room {
        int id;
        String customerId, solId;
        final List<Message> messages = new ArrayList<>();
    }

    private interface Endpoint { JSONObject call(Map<String, String> p) throws JSONException; }

    private int port; // the port listened on, for the article image URLs
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private int minimumVersionCode, solutionsVersionCode;
    private JSONObject hospital, statements, seedPasswords;
    private JSONArray articleCategories, measuringTabs, diagnosisParts;
    private final Map<String, JSONObject> consultants = new HashMap<>(), doctors = new HashMap<>();
    private final Map<String, List<String>> teamMembers = new HashMap<>();
    private final Map<String, Solution> solutions = new HashMap<>();
    private final Map<Integer, JSONArray> recordCategories = new HashMap<>(); // category_id -> fields
    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by member id
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>(); // phone|purpose -> code
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new HashMap<>(); // customer member id|sol id
    private final Map<Integer, Room> roomsById = new HashMap<>();
    private final List<Map<String, String>> healthRecords = new ArrayList<>();
    private final Map<String, JSONArray> suggestions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextMemberId = 1001, nextOrderId = 1, nextRoomId = 1;

    private Store() {
        endpoints.put("get_control_value", p -> ok().put("minimum_version_code", minimumVersionCode));
        endpoints.put("request_validation_code", this::requestValidationCode);
        endpoints.put("register", this::register);
        endpoints.put("login", this::login);
        endpoints.put("examine_token", this::examineToken);
        endpoints.put("edit_profile", this::editProfile);
        endpoints.put("forget_password", this::forgetPassword);
        endpoints.put("account_team_list", this::accountTeamList);
        endpoints.put("chat_check_new_message", this::chatCheck);
        endpoints.put("chat_send_message", this::chatSend);
        endpoints.put("consultant_members_care_for", this::membersCareFor);
        endpoints.put("trade_order_list", this::tradeOrderList);
        endpoints.put("customer_order_list", this::customerOrderList);
        endpoints.put("trade_prove_order", this::proveOrder);
        endpoints.put("trade_buy_solution", this::buySolution);
        endpoints.put("update_solutions", p -> ok().put("depts_in_hospital", hospital).put("version_code", solutionsVersionCode));
        endpoints.put("update_health_articles", this::articles);
        endpoints.put("get_measuring_field_definition", p -> ok().put("tabs", measuringTabs));
        endpoints.put("upload_health_record", this::uploadHealthRecord);
        endpoints.put("get_self_diagnosis_content", p -> ok().put("parts", diagnosisParts));
        endpoints.put("get_member_benefits", p -> ok().put("STATEMENT", statements.getString("member_benefits")));
        endpoints.put("get_disclaimer", p -> ok().put("STATEMENT", statements.getString("disclaimer")));
        endpoints.put("get_health_suggestions", this::healthSuggestions);
        endpoints.put("upload_photo", null); // raw body, see uploadPhoto
    }

    // ---------------------------------------------------------------- loading

    static Store load() {
        Store s = new Store();
        try {
            s.read(new JSONObject(new String(resource("/backend/data.json"), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException("backend: bad /backend/data.json", e);
        }
        return s;
    }

    private static byte[] resource(String name) {
        try (InputStream in = Store.class.getResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read(JSONObject d) throws JSONException {
        minimumVersionCode = d.getInt("minimum_version_code");
        solutionsVersionCode = d.getInt("solutions_version_code");
        seedPasswords = d.optJSONObject("_seed_passwords");
        hospital = d.getJSONObject("hospital");
        putEach(hospital.getJSONObject("all_consultants"), consultants);
        putEach(hospital.getJSONObject("all_doctors"), doctors);
        JSONArray depts = hospital.getJSONArray("departments");
        for (int i = 0; i < depts.length(); i++) {
            JSONArray teams = depts.getJSONObject(i).getJSONArray("teams");
            for (int j = 0; j < teams.length(); j++) {
                JSONObject team = teams.getJSONObject(j);
                String teamId = team.getString("team_id");
                List<String> members = new ArrayList<>();
                JSONArray ids = team.getJSONArray("memberIds");
                for (int k = 0; k < ids.length(); k++) members.add(ids.getString(k));
                teamMembers.put(teamId, members);
                JSONArray sols = team.getJSONArray("solutions");
                for (int k = 0; k < sols.length(); k++) {
                    JSONObject js = sols.getJSONObject(k);
                    Solution sol = new Solution();
                    sol.id = js.getString("sol_id");
                    sol.teamId = teamId;
                    sol.price = js.getInt("sol_price");
                    sol.discountedPrice = js.getInt("sol_discounted_price");
                    sol.months = js.getInt("sol_duration_in_month");
                    solutions.put(sol.id, sol);
                }
            }
        }
        JSONArray accs = d.getJSONArray("accounts");
        for (int i = 0; i < accs.length(); i++) {
            JSONObject ja = accs.getJSONObject(i);
            Account a = new Account();
            a.memberId = ja.getString("member_id");
            a.phone = ja.getString("phone_number");
            a.name = ja.getString("name");
            a.role = ja.getInt("role");
            a.salt = ja.getString("salt");
            a.pwdHash = ja.getString("pwd_hash");
            a.idNumber = ja.optString("id_number", "");
            a.sex = ja.optInt("sex", 0);
            a.birthDate = ja.optString("birth_date", "");
            a.height = ja.optString("height", "");
            a.description = ja.optString("description", "");
            a.photo = ja.optString("photo_file_name", "");
            accounts.put(a.memberId, a);
            nextMemberId = Math.max(nextMemberId, Integer.parseInt(a.memberId) + 1);
        }
        JSONArray ords = d.getJSONArray("orders");
        for (int i = 0; i < ords.length(); i++) {
            JSONObject jo = ords.getJSONObject(i);
            Order o = new Order();
            o.id = jo.getInt("order_id");
            o.memberId = jo.getString("member_id");
            o.solId = jo.getString("sol_id");
            o.teamId = solutions.get(o.solId).teamId;
            o.status = jo.getInt("status");
            o.tradePrice = jo.getInt("trade_price");
            o.paymentWay = jo.getString("payment_way");
            o.paymentTime = jo.getString("payment_time");
            o.paymentSn = jo.getString("payment_sn");
            o.proveTime = optText(jo, "prove_time");
            o.startDate = optText(jo, "start_date");
            o.expiryDate = optText(jo, "expiry_date");
            o.consultantId = optText(jo, "consultant_id");
            o.doctorId = optText(jo, "doctor_id");
            orders.put(o.id, o);
            nextOrderId = Math.max(nextOrderId, o.id + 1);
        }
        JSONArray chats = d.getJSONArray("chats");
        for (int i = 0; i < chats.length(); i++) {
            JSONObject jc = chats.getJSONObject(i);
            Room room = room(jc.getString("customer_id"), jc.getString("sol_id"));
            JSONArray msgs = jc.getJSONArray("messages");
            for (int k = 0; k < msgs.length(); k++) {
                JSONObject jm = msgs.getJSONObject(k);
                addMessage(room, accounts.get(jm.getString("user_id")), jm.getString("message"), jm.getString("send_time"));
            }
        }
        JSONObject sugg = d.getJSONObject("health_suggestions");
        for (Iterator<String> it = sugg.keys(); it.hasNext(); ) {
            String memberId = it.next();
            suggestions.put(memberId, sugg.getJSONArray(memberId));
        }
        articleCategories = d.getJSONArray("article_categories");
        measuringTabs = d.getJSONArray("measuring_tabs");
        for (int i = 0; i < measuringTabs.length(); i++) {
            JSONArray cats = measuringTabs.getJSONObject(i).getJSONArray("categories");
            for (int j = 0; j < cats.length(); j++) {
                recordCategories.put(cats.getJSONObject(j).getInt("category_id"), cats.getJSONObject(j).getJSONArray("fields"));
            }
        }
        diagnosisParts = d.getJSONArray("self_diagnosis_parts");
        statements = d.getJSONObject("statements");
    }

    private static void putEach(JSONObject from, Map<String, JSONObject> into) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            into.put(key, from.getJSONObject(key));
        }
    }

    private static String optText(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    // ---------------------------------------------------------------- API for BackendServer

    synchronized void setPort(int port) {
        this.port = port;
    }

    boolean hasEndpoint(String path) {
        return endpoints.containsKey(path);
    }

    synchronized JSONObject call(String path, Map<String, String> params) {
        try {
            return endpoints.get(path).call(params);
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(int code, String msg) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized String validationCode(String phone, String purpose) {
        return codes.get(codeKey(phone, purpose));
    }

    synchronized void setMinimumVersionCode(int v) {
        minimumVersionCode = v;
    }

    synchronized List<Map<String, String>> healthRecords() {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Map<String, String> r : healthRecords) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    synchronized Integer orderStatus(int orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : status(o);
    }

    synchronized String memberPhoto(String memberIdOrPhone) {
        Account a = account(memberIdOrPhone);
        return a == null ? null : a.photo;
    }

    synchronized List<String> seedLogins() {
        List<String> lines = new ArrayList<>();
        for (Account a : accounts.values()) {
            String pwd = seedPasswords == null ? "?" : seedPasswords.optString(a.phone, "?");
            lines.add(a.phone + " / " + pwd + ", role " + a.role + ", member_id " + a.memberId + ", " + a.name);
        }
        return lines;
    }

    /** An uploaded photo or a placeholder from /backend/photo/, or null. */
    byte[] photo(String name) {
        if (!SAFE_NAME.matcher(name).matches() || name.contains("..")) return null;
        synchronized (this) {
            if (uploads.containsKey(name)) return uploads.get(name);
        }
        return resource("/backend/photo/" + name);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok() {
        try {
            return new JSONObject().put("error_code", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String req(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new ApiError(E_MISSING, "参数不足：" + key);
        return v;
    }

    private static String codeKey(String phone, String purpose) {
        return phone + "|" + (purpose == null ? "" : purpose);
    }

    private Account account(String memberIdOrPhone) {
        if (memberIdOrPhone == null) return null;
        Account a = accounts.get(memberIdOrPhone);
        if (a != null) return a;
        for (Account b : accounts.values()) if (b.phone.equals(memberIdOrPhone)) return b;
        return null;
    }

    /**
     * The token's account; each given identity key must name that account by member id or phone,
     * and at least one must be given. Otherwise a 2xx code.
     */
    private Account auth(Map<String, String> p, String... idKeys) {
        Account a = tokens.get(p.getOrDefault("token", ""));
        if (a == null) throw new ApiError(E_BAD_TOKEN, "登录已失效，请重新登录");
        boolean named = false;
        for (String key : idKeys) {
            String id = p.get(key);
            if (id == null || id.isEmpty()) continue;
            if (!id.equals(a.memberId) && !id.equals(a.phone)) throw new ApiError(E_BAD_TOKEN, "登录已失效，请重新登录");
            named = true;
        }
        if (!named) throw new ApiError(E_BAD_TOKEN, "登录已失效，请重新登录");
        return a;
    }

    private static void requireRole(Account a, int... roles) {
        for (int r : roles) if (a.role == r) return;
        throw new ApiError(E_NO_PERMISSION, "帐号无权限进行此操作");
    }

    private static String hash(String salt, String pwd) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + pwd).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void setPassword(Account a, String pwd) {
        if (pwd.length() < 6 || pwd.length() > 20) throw new ApiError(E_INVALID, "密码长度须为6至20个字符");
        a.salt = randomHex(8);
        a.pwdHash = hash(a.salt, pwd);
    }

    private String newToken(Account a) {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, a);
        return token;
    }

    private static LocalDate parseDate(String text) {
        if (text == null || !DATE_TEXT.matcher(text.trim()).matches()) return null;
        String[] ymd = text.trim().split(" ")[0].split("[-/]");
        try {
            return LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        } catch (DateTimeException e) {
            return null;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    // ---------------------------------------------------------------- orders

    /** The order lists' int status: a confirmed order past its (inclusive) expiry date is 3. */
    private static int status(Order o) {
        if (o.status == 1) {
            LocalDate expiry = parseDate(o.expiryDate);
            if (expiry != null && expiry.isBefore(LocalDate.now())) return 3;
        }
        return o.status;
    }

    private static String statusText(int status) {
        return switch (status) {
            case 1 -> "OK";
            case 2 -> "not_proven";
            case 3 -> "expired";
            default -> "cancelled";
        };
    }

    /** Orders with the same csts_id adjacent (sorted by solution id, then order id). */
    private List<Order> sorted(Predicate<Order> filter) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) if (filter.test(o)) list.add(o);
        list.sort(Comparator.comparingLong((Order o) -> Long.parseLong(o.solId)).thenComparingInt(o -> o.id));
        return list;
    }

    private JSONArray omOrders(List<Order> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Order o : list) {
            Account c = accounts.get(o.memberId);
            JSONObject j = new JSONObject()
                    .put("order_id", o.id).put("phone_number", c.phone).put("name", c.name)
                    .put("team_id", o.teamId).put("csts_id", o.solId).put("status", status(o))
                    .put("trade_price", o.tradePrice).put("payment_way", o.paymentWay)
                    .put("payment_time", o.paymentTime).put("payment_sn", o.paymentSn)
                    .put("photo_file_name", c.photo);
            if (o.startDate != null) j.put("start_date", o.startDate);
            if (o.expiryDate != null) j.put("expiry_date", o.expiryDate);
            if (o.proveTime != null) j.put("prove_time", o.proveTime);
            arr.put(j);
        }
        return arr;
    }

    /** The account-order shape of login, examine_token and account_team_list. */
    private JSONArray accountOrders(Account a) throws JSONException {
        JSONArray arr = new JSONArray();
        if (a.role != 1) return arr;
        for (Order o : sorted(o -> o.memberId.equals(a.memberId))) {
            JSONObject j = new JSONObject()
                    .put("csts_id", o.solId).put("cstt_id", o.teamId).put("status", statusText(status(o)))
                    .put("expiry_date", o.expiryDate == null ? "" : o.expiryDate);
            if (o.startDate != null) j.put("start_date", o.startDate);
            if (o.consultantId != null) j.put("consultant_id", o.consultantId);
            if (o.doctorId != null) j.put("doctor_id", o.doctorId);
            arr.put(j);
        }
        return arr;
    }

    // ---------------------------------------------------------------- accounts

    private JSONObject requestValidationCode(Map<String, String> p) {
        String phone = req(p, "phone_number");
        String purpose = p.getOrDefault("purpose", "");
        if (!PHONE.matcher(phone).matches()) throw new ApiError(E_INVALID, "手机号码须为11位数字");
        if (purpose.isEmpty()) {
            if (account(phone) != null) throw new ApiError(E_REGISTERED, "该手机号码已注册");
        } else if (purpose.equals("change_password")) {
            if (account(phone) == null) throw new ApiError(E_NO_ACCOUNT, "帐号不存在");
        } else {
            throw new ApiError(E_INVALID, "不支持的用途：" + purpose);
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(codeKey(phone, purpose.isEmpty() ? null : purpose), code);
        System.out.println("backend: validation code for " + phone + " ("
                + (purpose.isEmpty() ? "register" : purpose) + "): " + code);
        return ok();
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String phone = req(p, "phone_number"), code = req(p, "validation_code"), name = req(p, "name"), pwd = req(p, "pwd");
        if (!PHONE.matcher(phone).matches()) throw new ApiError(E_INVALID, "手机号码须为11位数字");
        if (account(phone) != null) throw new ApiError(E_REGISTERED, "该手机号码已注册");
        if (!code.equals(codes.get(codeKey(phone, null)))) throw new ApiError(E_CODE, "验证码错误");
        Account a = new Account();
        setPassword(a, pwd);
        codes.remove(codeKey(phone, null));
        a.memberId = String.valueOf(nextMemberId++);
        a.phone = phone;
        a.name = name;
        a.role = 1;
        a.idNumber = p.getOrDefault("id_number", "");
        accounts.put(a.memberId, a);
        return ok().put("token", newToken(a)).put("member_id", a.memberId).put("name", a.name).put("role", a.role);
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        Account a = account(req(p, "phone_number"));
        String pwd = p.getOrDefault("pwd", "");
        if (a == null || !a.phone.equals(p.get("phone_number")) || !hash(a.salt, pwd).equals(a.pwdHash)) {
            throw new ApiError(E_LOGIN, "手机号码或密码错误");
        }
        return ok().put("token", newToken(a)).put("member_id", a.memberId).put("phone_number", a.phone)
                .put("name", a.name).put("role", a.role).put("photo_file_name", a.photo).put("sex", a.sex)
                .put("birth_date", a.birthDate).put("height", a.height).put("description", a.description)
                .put("order_list", accountOrders(a));
    }

    private JSONObject examineToken(Map<String, String> p) throws JSONException {
        Account a = auth(p, "phone_number", "member_id");
        return ok().put("phone_number", a.phone).put("name", a.name).put("token", p.get("token"))
                .put("member_id", a.memberId).put("role", a.role).put("order_list", accountOrders(a));
    }

    private JSONObject editProfile(Map<String, String> p) {
        Account a = auth(p, "phone_number", "member_id");
        String sex = p.getOrDefault("sex", "");
        int sexValue = a.sex;
        if (!sex.isEmpty()) {
            try {
                int s = Integer.parseInt(sex);
                if (s < 0 || s > 2) throw new NumberFormatException();
                if (s > 0) sexValue = s;
            } catch (NumberFormatException e) {
                throw new ApiError(E_INVALID, "性别须为1或2");
            }
        }
        a.sex = sexValue;
        if (!p.getOrDefault("birth_date", "").isEmpty()) a.birthDate = p.get("birth_date");
        if (p.containsKey("height")) a.height = p.get("height");
        if (p.containsKey("description")) a.description = p.get("description");
        return ok();
    }

    private JSONObject forgetPassword(Map<String, String> p) {
        String phone = req(p, "phone_number"), code = req(p, "validation_code"), pwd = req(p, "new_password");
        Account a = account(phone);
        if (a == null || !a.phone.equals(phone)) throw new ApiError(E_NO_ACCOUNT, "帐号不存在");
        if (!code.equals(codes.get(codeKey(phone, "change_password")))) throw new ApiError(E_CODE, "验证码错误");
        setPassword(a, pwd);
        codes.remove(codeKey(phone, "change_password"));
        tokens.values().removeIf(t -> t == a);
        return ok();
    }

    synchronized JSONObject uploadPhoto(Map<String, String> q, byte[] body, String method) {
        try {
            if (!method.equalsIgnoreCase("POST")) throw new ApiError(E_INVALID, "须以POST上传");
            Map<String, String> p = new HashMap<>(q);
            Account a = auth(p, "memberId");
            String purpose = p.getOrDefault("purpose", "profile_photo");
            if (!purpose.equals("profile_photo")) throw new ApiError(E_INVALID, "不支持的用途：" + purpose);
            int len = body.length;
            if (len >= 2 && body[len - 2] == '\r' && body[len - 1] == '\n') len -= 2;
            if (len == 0) throw new ApiError(E_MISSING, "没有照片内容");
            String ext = p.getOrDefault("ext", "jpg").toLowerCase();
            if (!ext.matches("[a-z0-9]{1,4}")) ext = "jpg";
            String name = randomHex(8) + "." + ext;
            byte[] bytes = new byte[len];
            System.arraycopy(body, 0, bytes, 0, len);
            uploads.put(name, bytes);
            a.photo = name;
            return ok().put("public_file_name", name);
        } catch (ApiError e) {
            return error(e.code, e.getMessage());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject accountTeamList(Map<String, String> p) throws JSONException {
        Account a = auth(p, "member_id");
        requireRole(a, 1);
        return ok().put("order_list", accountOrders(a));
    }

    // ---------------------------------------------------------------- orders endpoints

    private JSONObject buySolution(Map<String, String> p) throws JSONException {
        Account a = auth(p, "phone_number", "member_id");
        requireRole(a, 1);
        Solution sol = solutions.get(req(p, "solution_id"));
        if (sol == null) throw new ApiError(E_NOT_FOUND, "查无此套餐");
        int price;
        try {
            price = Integer.parseInt(req(p, "trade_price"));
        } catch (NumberFormatException e) {
            throw new ApiError(E_INVALID, "金额格式错误");
        }
        if (price != sol.tradePrice()) throw new ApiError(E_PRICE, "金额与套餐价格不符，请更新套餐资料后重试");
        Order o = new Order();
        o.id = nextOrderId++;
        o.memberId = a.memberId;
        o.solId = sol.id;
        o.teamId = sol.teamId;
        o.status = 2;
        o.tradePrice = price;
        o.paymentWay = req(p, "payment_way");
        o.paymentTime = now();
        o.paymentSn = "SN" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%06d", o.id);
        orders.put(o.id, o);
        return ok().put("order_id", o.id);
    }

    private JSONObject customerOrderList(Map<String, String> p) throws JSONException {
        Account a = auth(p, "user_id");
        requireRole(a, 1);
        return ok().put("order_list", omOrders(sorted(o -> o.memberId.equals(a.memberId))));
    }

    private JSONObject membersCareFor(Map<String, String> p) throws JSONException {
        Account a = auth(p, "user_id");
        requireRole(a, 2, 3, 4);
        return ok().put("orders", omOrders(sorted(o -> (status(o) == 1 || status(o) == 3)
                && (a.role == 4 || a.memberId.equals(o.consultantId) || a.memberId.equals(o.doctorId)))));
    }

    private JSONObject tradeOrderList(Map<String, String> p) throws JSONException {
        Account a = auth(p, "user_id");
        requireRole(a, 2, 3, 4);
        return ok().put("orders_need_to_prove", omOrders(sorted(o -> o.status == 2)))
                .put("processed_order", omOrders(sorted(o -> o.status != 2 && o.proveTime != null)));
    }

    private JSONObject proveOrder(Map<String, String> p) {
        Account a = auth(p, "user_id");
        requireRole(a, 2, 3, 4);
        Order o;
        int operation;
        try {
            o = orders.get(Integer.parseInt(req(p, "order_id")));
            operation = Integer.parseInt(req(p, "operation"));
        } catch (NumberFormatException e) {
            throw new ApiError(E_INVALID, "参数格式错误");
        }
        if (o == null) throw new ApiError(E_NOT_FOUND, "查无此订单");
        if (o.status != 2) throw new ApiError(E_ORDER_STATE, "该订单已处理过");
        if (operation == 1) {
            String consultant = p.getOrDefault("consultant_id", ""), doctor = p.getOrDefault("doctor_id", "");
            List<String> members = teamMembers.get(o.teamId);
            if (!consultants.containsKey(consultant) || !members.contains(consultant)
                    || !doctors.containsKey(doctor) || !members.contains(doctor)) {
                throw new ApiError(E_STAFF, "请选择该团队的顾问与医师");
            }
            LocalDate start = LocalDate.now();
            o.status = 1;
            o.consultantId = consultant;
            o.doctorId = doctor;
            o.startDate = start.format(DATE);
            o.expiryDate = start.plusMonths(solutions.get(o.solId).months).format(DATE);
        } else if (operation == 2) {
            o.status = 0;
        } else {
            throw new ApiError(E_INVALID, "未知的操作：" + operation);
        }
        o.proveTime = now();
        return ok();
    }

    // ---------------------------------------------------------------- chat

    private Room room(String customerId, String solId) {
        return rooms.computeIfAbsent(customerId + "|" + solId, k -> {
            Room r = new Room();
            r.id = nextRoomId++;
            r.customerId = customerId;
            r.solId = solId;
            roomsById.put(r.id, r);
            return r;
        });
    }

    private static void addMessage(Room room, Account sender, String text, String sendTime) {
        Message m = new Message();
        m.id = room.messages.size() + 1;
        m.userId = sender.memberId;
        m.text = text;
        m.image = "";
        m.sendTime = sendTime;
        m.isEmployee = sender.role != 1;
        room.messages.add(m);
    }

    /** The confirmed (valid or expired) orders behind a room. */
    private List<Order> roomOrders(String customerId, String solId) {
        return sorted(o -> o.memberId.equals(customerId) && o.solId.equals(solId) && (status(o) == 1 || status(o) == 3));
    }

    /** The customer with a valid order for the plan, or a consultant or doctor of one of its confirmed orders. */
    private void requireRoomAccess(Account caller, String customerId, String solId) {
        for (Order o : roomOrders(customerId, solId)) {
            if (caller.role == 1 && caller.memberId.equals(customerId) && status(o) == 1) return;
            if ((caller.role == 2 || caller.role == 3)
                    && (caller.memberId.equals(o.consultantId) || caller.memberId.equals(o.doctorId))) return;
        }
        throw new ApiError(E_NO_PERMISSION, "无权进入此聊天室");
    }

    private JSONObject chatCheck(Map<String, String> p) throws JSONException {
        Account caller = auth(p, "user_id");
        String solId = req(p, "solution_id");
        if (!solutions.containsKey(solId)) throw new ApiError(E_NOT_FOUND, "查无此套餐");
        Account customer = caller;
        String customerKey = p.getOrDefault("customer_id", "");
        if (!customerKey.isEmpty()) {
            customer = account(customerKey);
            if (customer == null || customer.role != 1) throw new ApiError(E_NOT_FOUND, "查无此会员");
        }
        requireRoomAccess(caller, customer.memberId, solId);
        long last;
        try {
            last = Long.parseLong(p.getOrDefault("last_message_id", "0").isEmpty() ? "0" : p.get("last_message_id"));
        } catch (NumberFormatException e) {
            throw new ApiError(E_INVALID, "参数格式错误");
        }
        Room room = room(customer.memberId, solId);
        JSONArray msgs = new JSONArray();
        for (Message m : room.messages) {
            if (m.id <= last) continue;
            JSONObject j = new JSONObject().put("msg_id", m.id).put("message", m.text).put("image", m.image)
                    .put("send_time", m.sendTime).put("user_id", m.userId).put("is_employee", m.isEmployee);
            if (m.isEmployee) j.put("employee_id", Integer.parseInt(m.userId));
            msgs.put(j);
        }
        Set<String> memberIds = new LinkedHashSet<>();
        memberIds.add(customer.memberId);
        for (Order o : roomOrders(customer.memberId, solId)) {
            if (o.consultantId != null) memberIds.add(o.consultantId);
            if (o.doctorId != null) memberIds.add(o.doctorId);
        }
        for (Message m : room.messages) memberIds.add(m.userId);
        JSONObject members = new JSONObject();
        for (String id : memberIds) {
            Account m = accounts.get(id);
            if (m != null) members.put(id, new JSONObject().put("name", m.name).put("photo_file_name", m.photo));
        }
        return ok().put("chatroom_id", room.id).put("messages", msgs).put("chat_members", members);
    }

    private JSONObject chatSend(Map<String, String> p) {
        Account caller = auth(p, "user_id");
        Room room;
        try {
            room = roomsById.get(Integer.parseInt(p.getOrDefault("chatroom_id", "0")));
        } catch (NumberFormatException e) {
            room = null;
        }
        if (room == null) throw new ApiError(E_NO_ROOM, "聊天室不存在");
        requireRoomAccess(caller, room.customerId, room.solId);
        JSONArray items;
        try {
            items = new JSONArray(req(p, "messages_json"));
        } catch (JSONException e) {
            throw new ApiError(E_INVALID, "messages_json 格式错误");
        }
        String time = now();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String text = item.optString("c", "");
            if (item.optString("t", "text").equals("text") && text.isEmpty()) continue;
            addMessage(room, caller, text, time);
        }
        return ok();
    }

    // ---------------------------------------------------------------- content

    private JSONObject articles(Map<String, String> p) throws JSONException {
        JSONArray cats = new JSONArray();
        for (int i = 0; i < articleCategories.length(); i++) {
            JSONObject c = articleCategories.getJSONObject(i);
            JSONArray arts = new JSONArray();
            JSONArray src = c.getJSONArray("articles");
            for (int k = 0; k < src.length(); k++) {
                JSONObject s = src.getJSONObject(k);
                arts.put(new JSONObject().put("article_id", s.getInt("article_id")).put("subject", s.getString("subject"))
                        .put("content", s.getString("content"))
                        .put("image_url", "http://127.0.0.1:" + port + "/photo/" + s.getString("image"))
                        .put("release_time", s.getString("release_time")));
            }
            cats.put(new JSONObject().put("category_id", c.getInt("category_id"))
                    .put("category_name", c.getString("category_name")).put("articles", arts));
        }
        return ok().put("categories", cats);
    }

    private JSONObject uploadHealthRecord(Map<String, String> p) {
        Account a = auth(p, "member_id");
        requireRole(a, 1);
        JSONArray fields;
        try {
            fields = recordCategories.get(Integer.parseInt(req(p, "brc_id")));
        } catch (NumberFormatException e) {
            fields = null;
        }
        if (fields == null) throw new ApiError(E_NOT_FOUND, "查无此记录类别");
        Map<String, String> record = new LinkedHashMap<>();
        record.put("member_id", a.memberId);
        record.put("brc_id", p.get("brc_id"));
        record.put("received_time", now());
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.optJSONObject(i);
            String key = "value" + f.optInt("field_id");
            String v = req(p, key).trim();
            String type = f.optString("type").toLowerCase();
            if (!validValue(type, v)) throw new ApiError(E_INVALID, f.optString("name") + "的值不正确：" + v);
            record.put(key, v);
        }
        healthRecords.add(record);
        return ok();
    }

    private static boolean validValue(String type, String v) {
        try {
            switch (type) {
                case "integer": Long.parseLong(v); return true;
                case "float": double d = Double.parseDouble(v); return !Double.isNaN(d) && !Double.isInfinite(d);
                case "datetime": return parseDate(v) != null;
                case "moment": int m = Integer.parseInt(v); return m >= 1 && m <= 9;
                case "meal_time": int t = Integer.parseInt(v); return t >= 1 && t <= 6;
                default: return true;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JSONObject healthSuggestions(Map<String, String> p) throws JSONException {
        Account a = auth(p, "member_id");
        JSONArray src = suggestions.getOrDefault(a.memberId, new JSONArray());
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < src.length(); i++) list.add(src.getJSONObject(i));
        list.sort(Comparator.comparing((JSONObject s) -> s.optString("release_time")).reversed());
        return ok().put("suggestions", new JSONArray(list));
    }
}
