// Stand-in replacement for the app's API server: serves the /v1/ API on the JDK's HTTP server
// (127.0.0.1 only) with protobuf bodies, keeping users, security codes, captchas, orders and
// purchases in memory and the resource catalogue in catalogue.txtpb. SMS and the WeChat sign-in
// service are plain stand-ins (codes are printed to System.out); billing answers through `billing`.
package apiserver;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.mivibex.zixibox.protobuf.ProtoData.*;
import com.mivibex.zixibox.protobuf.ProtoUser.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    static { System.setProperty("java.awt.headless", "true"); }

    static final String PREFIX = "/v1/";
    static final String APP_KEY = "com.mivibex.taijijiaoxue";

    static final int SUCCESS = 200, UNKNOWN = 4001, PROTO_INVALID = 4002, PARAM_NULL = 4101, PARAM_INVALID = 4102,
            USER_NOT_EXIST = 4201, USER_PASSWD_WRONG = 4202, USER_ALREADY_REGISTER = 4203,
            USER_PRIVILEGE_NOT_ENOUGH = 4204, USER_WECHAT_NOT_BIND = 4206, USER_WECHAT_ALREADY_BIND = 4207,
            CODE_REQUEST_FREQUENT = 4301, CODE_INVALID = 4302, CODE_WRONG = 4303, CAPTCHA_WRONG = 4304,
            SIG_WRONG = 4305, SIG_EXPIRED = 4306, ORDER_NOT_EXIST = 4401, ORDER_NOT_PAID = 4402;

    static final int VERIFY_REGISTER = 2, VERIFY_RESET_PWD = 4, VERIFY_BIND_MOBILE = 5;
    static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final long SIG_VALID = 30 * DAY, SIGN_WINDOW = 5 * MINUTE, CODE_VALID = 5 * MINUTE, CODE_GAP = MINUTE;
    static final int SMS_PER_HOUR = 3, LOGIN_FAILURES = 3;
    static final String CAPTCHA_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    static final Pattern MOBILE = Pattern.compile("\\d{1,4}-\\d{4,15}");
    static final Pattern CATEGORY = Pattern.compile("(?m)^# category (\\d+)\\s*$");
    static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** Billing stand-in: tells whether an order has been paid. */
    public Predicate<String> billing = orderId -> false;

    private static final class Account {
        long id;
        String mobile, password, wechat = "", sig = "";
        long sigExpire;
        final Map<Long, Long> paid = new LinkedHashMap<>(); // resource id -> valid until (epoch ms)
    }

    private static final class Guard { // per-mobile counters for SMS requests and password failures
        final List<Long> smsRequests = new ArrayList<>();
        long lastCodeSent;
        int loginFailures;
    }

    private record Code(String value, long expires) {}

    private static final class Order {
        String id;
        Account user;
        Resource res;
        boolean done;
    }

    private interface Handler { Object call(byte[] body) throws IOException; }

    private static final class Fail extends RuntimeException {
        final int code;
        final Message resp;
        Fail(int code, String message, Message resp) { super(message, null, false, false); this.code = code; this.resp = resp; }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Handler> routes = new HashMap<>();

    private final List<Resource> catalogue = new ArrayList<>();
    private final Map<Long, Integer> categories = new HashMap<>();
    private final Map<Long, Resource> resById = new HashMap<>(), resByUniqueId = new HashMap<>();
    private final Map<Long, Resource> albumOfVideo = new HashMap<>(), paperOfChapter = new HashMap<>();
    private final Map<Long, Video> videos = new HashMap<>();
    private final Map<Long, Chapter> chapters = new HashMap<>();

    private final Map<Long, Account> users = new HashMap<>();
    private final Map<String, Account> byMobile = new HashMap<>();
    private final Map<String, Guard> guards = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();    // "mobile/type" -> pending code
    private final Map<String, String> captchas = new HashMap<>(); // mobile -> current captcha text
    private final Map<String, Order> orders = new HashMap<>();
    private long nextUserId = 100001, nextOrder = 1;

    // The request being handled; handlers run one at a time (synchronized on the server).
    private byte[] reqBody;
    private Headers reqHeaders;

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("http://127.0.0.1:" + server.port() + PREFIX);
    }

    private ApiServer(int port) throws IOException {
        loadCatalogue();
        route();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext(PREFIX, this::serve);
        http.setExecutor(executor);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The pending (unexpired) security code sent to a mobile for a verify type, or null. */
    public synchronized String smsCode(String mobile, int verifyType) {
        Code c = codes.get(mobile + "/" + verifyType);
        return c == null || c.expires < now() ? null : c.value;
    }

    /** The current captcha text for a mobile, or null. */
    public synchronized String captcha(String mobile) {
        return captchas.get(mobile);
    }

    // ---- HTTP ----

    private void route() {
        routes.put("get_time", b -> null);
        routes.put("user/get_sms_sec_code.php", b -> getSms(GetSms.parseFrom(b)));
        routes.put("user/get_captcha.php", b -> getCaptcha(GetCaptcha.parseFrom(b)));
        routes.put("user/register.php", b -> register(RegisterByPwd.parseFrom(b)));
        routes.put("user/login_by_pwd.php", b -> loginByPwd(LoginByPwd.parseFrom(b)));
        routes.put("user/reset_pwd.php", b -> resetPwd(ResetPwd.parseFrom(b)));
        routes.put("user/bind_mobile.php", b -> bindMobile(BindMobile.parseFrom(b)));
        routes.put("user/login_by_wechat.php", b -> loginByWechat(LoginByWechat.parseFrom(b)));
        routes.put("user/bind_wechat.php", b -> bindWechat(BindWechat.parseFrom(b)));
        routes.put("user/unbind_wechat.php", b -> unbindWechat(UnBindWechat.parseFrom(b)));
        routes.put("user/get_user_info.php", b -> getUserInfo(GetUserInfo.parseFrom(b)));
        routes.put("user/refresh_sig.php", b -> refreshSig(RefreshSig.parseFrom(b)));
        routes.put("res/get_res_list.php", b -> getResList(GetResList.parseFrom(b)));
        routes.put("res/get_paid_res.php", b -> getPaidRes(GetPaidRes.parseFrom(b)));
        routes.put("res/video/get_video.php", b -> getVideo(GetVideo.parseFrom(b)));
        routes.put("res/video/get_video_auth.php", b -> getVideoAuth(GetVideoAuth.parseFrom(b)));
        routes.put("res/paper/get_chapter_question.php", b -> getChapterQuestion(GetChapterQuestion.parseFrom(b)));
        routes.put("pay/sign_alipay_res_order.php", b -> signOrder(SignAlipayResOrder.parseFrom(b)));
        routes.put("pay/pay_success.php", b -> paySuccess(PaySuccess.parseFrom(b)));
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring(PREFIX.length());
            Handler handler = routes.get(path);
            String method = path.equals("get_time") ? "GET" : "POST";
            ex.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
            if (handler == null || !method.equals(ex.getRequestMethod())) {
                log(ex.getRequestMethod() + " " + path + " -> HTTP " + (handler == null ? 404 : 405));
                ex.sendResponseHeaders(handler == null ? 404 : 405, -1);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            ApiResponse.Builder resp = ApiResponse.newBuilder().setCode(SUCCESS).setMessage("success");
            byte[] out;
            String type = "application/x-protobuf";
            try {
                Object result;
                synchronized (this) {
                    reqBody = body;
                    reqHeaders = ex.getRequestHeaders();
                    result = handler.call(body);
                }
                if (result instanceof byte[] png) {
                    out = png;
                    type = "image/png";
                } else {
                    if (result != null) resp.setRespProto(((Message) result).toByteString());
                    out = resp.build().toByteArray();
                }
            } catch (InvalidProtocolBufferException e) {
                out = resp.setCode(PROTO_INVALID).setMessage("request is not a valid protobuf").build().toByteArray();
            } catch (Fail f) {
                resp.setCode(f.code).setMessage(f.getMessage());
                if (f.resp != null) resp.setRespProto(f.resp.toByteString());
                out = resp.build().toByteArray();
            } catch (RuntimeException e) {
                e.printStackTrace();
                out = resp.setCode(UNKNOWN).setMessage("internal error").build().toByteArray();
            }
            log(ex.getRequestMethod() + " " + path + " -> " + (type.equals("image/png") ? "png" : resp.getCode()));
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        }
    }

    // ---- users ----

    private Message getSms(GetSms q) {
        verifySign(0);
        String mobile = mobile(q.getMobile());
        int type = q.getVerifyType();
        if (type != VERIFY_REGISTER && type != VERIFY_RESET_PWD && type != VERIFY_BIND_MOBILE)
            throw fail(PARAM_INVALID, "unknown verify type");
        boolean known = byMobile.containsKey(mobile);
        if (known && type != VERIFY_RESET_PWD) throw fail(USER_ALREADY_REGISTER, "mobile already registered");
        if (!known && type == VERIFY_RESET_PWD) throw fail(USER_NOT_EXIST, "user does not exist");
        Guard g = guard(mobile);
        long now = now();
        g.smsRequests.removeIf(t -> t < now - HOUR);
        g.smsRequests.add(now);
        if (now - g.lastCodeSent < CODE_GAP) throw fail(CODE_REQUEST_FREQUENT, "security code requested too often");
        if (g.smsRequests.size() > SMS_PER_HOUR) {
            passCaptcha(mobile, q.getCaptcha());
            g.smsRequests.clear();
            g.smsRequests.add(now);
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        codes.put(mobile + "/" + type, new Code(code, now + CODE_VALID));
        g.lastCodeSent = now;
        log("SMS " + mobile + " type " + type + ": " + code);
        return null;
    }

    private byte[] getCaptcha(GetCaptcha q) throws IOException {
        String mobile = mobile(q.getMobile());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4; i++) text.append(CAPTCHA_CHARS.charAt(random.nextInt(CAPTCHA_CHARS.length())));
        captchas.put(mobile, text.toString());
        log("CAPTCHA " + mobile + ": " + text);
        BufferedImage img = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2EEE3));
        g.fillRect(0, 0, 120, 48);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(random.nextInt(100), random.nextInt(100), 60 + random.nextInt(100)));
            g.drawString(String.valueOf(text.charAt(i)), 10 + i * 26, 34 + random.nextInt(8) - 4);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private Message register(RegisterByPwd q) {
        String mobile = mobile(q.getMobile());
        String password = required(q.getPassword(), "password");
        if (byMobile.containsKey(mobile)) throw fail(USER_ALREADY_REGISTER, "mobile already registered");
        checkCode(mobile, VERIFY_REGISTER, q.getSecCode());
        Account a = new Account();
        a.id = nextUserId++;
        a.mobile = mobile;
        a.password = password;
        users.put(a.id, a);
        byMobile.put(mobile, a);
        useCode(mobile, VERIFY_REGISTER);
        issueSig(a);
        return user(a, true);
    }

    private Message loginByPwd(LoginByPwd q) {
        String mobile = mobile(q.getMobile());
        String password = required(q.getPassword(), "password");
        Account a = byMobile.get(mobile);
        if (a == null) throw fail(USER_NOT_EXIST, "user does not exist");
        checkPassword(a, password, q.getCaptcha());
        issueSig(a);
        return user(a, true);
    }

    private Message resetPwd(ResetPwd q) {
        String mobile = mobile(q.getMobile());
        String password = required(q.getPassword(), "password");
        Account a = byMobile.get(mobile);
        if (a == null) throw fail(USER_NOT_EXIST, "user does not exist");
        checkCode(mobile, VERIFY_RESET_PWD, q.getSecCode());
        useCode(mobile, VERIFY_RESET_PWD);
        a.password = password;
        guard(mobile).loginFailures = 0;
        issueSig(a);
        return user(a, true);
    }

    private Message bindMobile(BindMobile q) {
        String mobile = mobile(q.getMobile());
        String password = required(q.getPassword(), "password");
        Account a = account(q.getUserId());
        if (byMobile.containsKey(mobile)) throw fail(USER_ALREADY_REGISTER, "mobile already registered");
        checkCode(mobile, VERIFY_BIND_MOBILE, q.getSecCode());
        checkPassword(a, password, q.getCaptcha());
        useCode(mobile, VERIFY_BIND_MOBILE);
        byMobile.remove(a.mobile);
        a.mobile = mobile;
        byMobile.put(mobile, a);
        return user(a, false);
    }

    private Message loginByWechat(LoginByWechat q) {
        String wechatId = wechatId(required(q.getWechatCode(), "wechat_code"));
        for (Account a : users.values()) {
            if (a.wechat.equals(wechatId)) {
                issueSig(a);
                return user(a, true);
            }
        }
        throw new Fail(USER_WECHAT_NOT_BIND, "no user bound to this wechat",
                LoginWechatNotExistResp.newBuilder().setWechatId(wechatId).build());
    }

    private Message bindWechat(BindWechat q) {
        verifySign(q.getUserId());
        Account a = authed(q.getUserId(), q.getSig());
        String wechatId = q.getWechatCode().isEmpty() ? required(q.getWechatId(), "wechat_code") : wechatId(q.getWechatCode());
        BindWechatResp.Builder resp = BindWechatResp.newBuilder().setWechatId(wechatId);
        if (!a.wechat.isEmpty())
            throw new Fail(USER_WECHAT_ALREADY_BIND, "user already bound to a wechat", resp.setCurrentBindWechatId(a.wechat).build());
        for (Account other : users.values()) {
            if (other.wechat.equals(wechatId)) {
                if (!q.getForceBind())
                    throw new Fail(USER_WECHAT_ALREADY_BIND, "wechat bound to another user", resp.setOtherBindUser(masked(other)).build());
                other.wechat = "";
            }
        }
        a.wechat = wechatId;
        return resp.build();
    }

    private Message unbindWechat(UnBindWechat q) {
        verifySign(q.getUserId());
        authed(q.getUserId(), q.getSig()).wechat = "";
        return null;
    }

    private Message getUserInfo(GetUserInfo q) {
        return user(authed(q.getUserId(), q.getSig()), false);
    }

    private Message refreshSig(RefreshSig q) {
        verifySign(q.getUserId());
        Account a = authed(q.getUserId(), q.getSig());
        issueSig(a);
        return RefreshSigResp.newBuilder().setSig(a.sig).setSigExpire(a.sigExpire).build();
    }

    // ---- resources ----

    private Message getResList(GetResList q) {
        List<Resource> found = new ArrayList<>();
        for (Resource r : catalogue) {
            if ((q.getAuthorId() == 0 || r.getAuthor().getId() == q.getAuthorId())
                    && (q.getType() == 0 || r.getType() == q.getType())
                    && (q.getCategory() == 0 || categories.get(r.getId()) == q.getCategory())
                    && r.getTitle().contains(q.getTitle())) found.add(light(r));
        }
        return ResList.newBuilder().addAllResource(page(found, q.getStart(), q.getCount())).build();
    }

    private Message getPaidRes(GetPaidRes q) {
        ResList.Builder list = ResList.newBuilder();
        authed(q.getUserId(), q.getSig()).paid.forEach((id, until) ->
                list.addResource(light(resById.get(id)).toBuilder().setValidTime(until)));
        return list.build();
    }

    private Message getVideo(GetVideo q) {
        Resource album = resById.get(q.getAlbumId());
        if (album == null || !album.hasVideoAlbum()) throw fail(PARAM_INVALID, "no such album");
        List<Video> found = new ArrayList<>();
        for (Video v : album.getVideoAlbum().getVideos().getVideoList())
            if (v.getTitle().contains(q.getTitle())) found.add(v);
        return VideoList.newBuilder().addAllVideo(page(found, q.getStart(), q.getCount())).build();
    }

    private Message getVideoAuth(GetVideoAuth q) {
        verifySign(q.getUserId());
        Video v = videos.get(q.getVideoId());
        if (v == null) throw fail(PARAM_INVALID, "no such video");
        Account a = q.getUserId() == 0 ? null : authed(q.getUserId(), q.getSig());
        if (!v.getIsFree()) requirePaid(a, albumOfVideo.get(v.getId()));
        return GetVideoAuthResp.newBuilder().setAuth(randomHex(16)).setAuthTimeout(q.getAuthTimeout()).build();
    }

    private Message getChapterQuestion(GetChapterQuestion q) {
        Chapter c = chapters.get(q.getChapterId());
        if (c == null) throw fail(PARAM_INVALID, "no such chapter");
        Account a = q.getUserId() == 0 ? null : authed(q.getUserId(), q.getSig());
        if (!c.getIsFree()) requirePaid(a, paperOfChapter.get(c.getId()));
        return c.getQuestions();
    }

    // ---- payment ----

    private Message signOrder(SignAlipayResOrder q) {
        Account a = account(q.getUserId());
        Resource r = resByUniqueId.get(q.getResUniqueId());
        if (r == null) throw fail(PARAM_INVALID, "no such resource");
        Order o = new Order();
        o.id = String.format("%d%06d", now(), nextOrder++);
        o.user = a;
        o.res = r;
        orders.put(o.id, o);
        float discount = r.getDiscount() == 0 ? 1 : r.getDiscount();
        String amount = String.format(Locale.ROOT, "%.2f", r.getPrice() * discount);
        String params = "out_trade_no=" + o.id + "&total_amount=" + amount
                + "&subject=" + URLEncoder.encode(r.getTitle(), StandardCharsets.UTF_8);
        log("ORDER " + o.id + " user " + a.id + " resource " + r.getUniqueId() + " amount " + amount);
        return SignAlipayResp.newBuilder().setParams(params).setOrderId(o.id).build();
    }

    private Message paySuccess(PaySuccess q) {
        Order o = orders.get(q.getOrderId());
        if (o == null) throw fail(ORDER_NOT_EXIST, "no such order");
        if (o.done) return null;
        if (!billing.test(o.id)) throw fail(ORDER_NOT_PAID, "order not paid");
        long now = now();
        long from = Math.max(now, o.user.paid.getOrDefault(o.res.getId(), 0L));
        o.user.paid.put(o.res.getId(), from + o.res.getDuration());
        o.done = true;
        return null;
    }

    // ---- helpers ----

    private void verifySign(long uid) {
        long time;
        try {
            time = Long.parseLong(reqHeaders.getFirst("time"));
        } catch (RuntimeException e) {
            throw fail(SIG_WRONG, "missing or invalid time");
        }
        if (Math.abs(now() - time) > SIGN_WINDOW) throw fail(SIG_WRONG, "time out of range");
        String key = uid == 0 ? APP_KEY : account(uid).sig;
        MessageDigest md = sha256();
        md.update(reqBody);
        md.update(ByteBuffer.allocate(16).putLong(time).putLong(uid).array());
        md.update(key.getBytes(StandardCharsets.UTF_8));
        if (!hex(md.digest()).equals(reqHeaders.getFirst("sign"))) throw fail(SIG_WRONG, "wrong sign");
    }

    private Account account(long id) {
        Account a = users.get(id);
        if (a == null) throw fail(USER_NOT_EXIST, "user does not exist");
        return a;
    }

    private Account authed(long id, String sig) {
        Account a = account(id);
        if (!a.sig.equals(sig)) throw fail(SIG_WRONG, "wrong sig");
        if (a.sigExpire < now()) throw fail(SIG_EXPIRED, "sig expired");
        return a;
    }

    private void requirePaid(Account a, Resource r) {
        Long until = a == null ? null : a.paid.get(r.getId());
        if (until == null || until < now()) throw fail(USER_PRIVILEGE_NOT_ENOUGH, "resource not paid");
    }

    private void checkCode(String mobile, int type, int secCode) {
        Code c = codes.get(mobile + "/" + type);
        if (c == null || c.expires < now()) throw fail(CODE_INVALID, "no valid security code");
        if (!c.value.equals(String.valueOf(secCode))) throw fail(CODE_WRONG, "wrong security code");
    }

    private void useCode(String mobile, int type) {
        codes.remove(mobile + "/" + type);
    }

    /** Password check with the captcha rule: after LOGIN_FAILURES failures the right captcha is needed once. */
    private void checkPassword(Account a, String password, String captcha) {
        Guard g = guard(a.mobile);
        if (g.loginFailures >= LOGIN_FAILURES) {
            passCaptcha(a.mobile, captcha);
            g.loginFailures = 0;
        }
        if (!a.password.equalsIgnoreCase(password)) {
            g.loginFailures++;
            throw new Fail(USER_PASSWD_WRONG, "wrong password",
                    VerifyFailedResp.newBuilder().setNeedCaptcha(g.loginFailures >= LOGIN_FAILURES).build());
        }
        g.loginFailures = 0;
    }

    private void passCaptcha(String mobile, String captcha) {
        String expected = captchas.get(mobile);
        if (expected == null || !expected.equalsIgnoreCase(captcha))
            throw new Fail(CAPTCHA_WRONG, "captcha needed or wrong", VerifyFailedResp.newBuilder().setNeedCaptcha(true).build());
        captchas.remove(mobile);
    }

    private Guard guard(String mobile) {
        return guards.computeIfAbsent(mobile, m -> new Guard());
    }

    private void issueSig(Account a) {
        a.sig = randomHex(16);
        a.sigExpire = now() + SIG_VALID;
    }

    private static User user(Account a, boolean withSig) {
        User.Builder u = User.newBuilder().setId(a.id).setMobile(a.mobile).setWechat(a.wechat).setRole(10);
        if (withSig) u.setSig(a.sig).setSigExpire(a.sigExpire);
        return u.build();
    }

    private static String masked(Account a) {
        String number = a.mobile.substring(a.mobile.indexOf('-') + 1);
        return number.length() < 7 ? number : number.substring(0, 3) + "*".repeat(number.length() - 6) + number.substring(number.length() - 3);
    }

    /** WeChat sign-in stand-in: an auth code always maps to the same WeChat id. */
    private static String wechatId(String code) {
        // The id is a hash of the code itself, with no call to WeChat's service, where a code is
        // exchanged once for the user's id. Here any non-empty code is accepted, and the same code
        // gives the same id on every call.
        return "wx_" + hex(sha256().digest(code.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    private static String mobile(String mobile) {
        if (!MOBILE.matcher(required(mobile, "mobile")).matches()) throw fail(PARAM_INVALID, "invalid mobile");
        return mobile;
    }

    private static String required(String value, String name) {
        if (value.isEmpty()) throw fail(PARAM_NULL, name + " is empty");
        return value;
    }

    private static Resource light(Resource r) {
        return r.toBuilder().clearVideoAlbum().clearPaper().build();
    }

    private static <T> List<T> page(List<T> items, int start, int count) {
        int from = Math.min(Math.max(start, 0), items.size());
        int to = count < 0 ? items.size() : (int) Math.min(items.size(), (long) from + count);
        return items.subList(from, to);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Fail fail(int code, String message) {
        return new Fail(code, message, null);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static void log(String line) {
        System.out.println(line);
    }

    /** Loads catalogue.txtpb: a ResList in text format, split by "# category N" lines. */
    private void loadCatalogue() throws IOException {
        String text;
        try (InputStream in = ApiServer.class.getResourceAsStream("catalogue.txtpb")) {
            if (in == null) throw new IOException("catalogue.txtpb not found beside ApiServer");
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = CATEGORY.matcher(text);
        int from = 0, category = 0;
        while (true) {
            boolean found = m.find();
            ResList.Builder list = ResList.newBuilder();
            TextFormat.merge(text.substring(from, found ? m.start() : text.length()), list);
            for (Resource r : list.getResourceList()) addResource(r, category);
            if (!found) break;
            category = Integer.parseInt(m.group(1));
            from = m.end();
        }
    }

    private void addResource(Resource r, int category) {
        catalogue.add(r);
        categories.put(r.getId(), category);
        resById.put(r.getId(), r);
        resByUniqueId.put(r.getUniqueId(), r);
        for (Video v : r.getVideoAlbum().getVideos().getVideoList()) {
            videos.put(v.getId(), v);
            albumOfVideo.put(v.getId(), r);
        }
        for (Chapter c : r.getPaper().getChapterList()) {
            chapters.put(c.getId(), c);
            paperOfChapter.put(c.getId(), r);
        }
    }
}
