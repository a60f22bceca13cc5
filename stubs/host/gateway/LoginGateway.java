package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the login gateway, a sign-in service: a small HTTP server on loopback that answers
 * ApiClient's calls and serves AuthDialog's login page, from the app and subscribers in
 * gateway.tsv beside it. start() points the SDK at it through the cm.pass.sdk.authnHost setting.
 */
public class LoginGateway {
    private static final String SIGN_KEY = "12345678";
    /**
     * Only reported in issue's answer: tokens stay in the tokens map for the gateway's whole life
     * and are never expired or removed here.
     */
    private static final String EXPIRES_IN_HOURS = "24";

    private final HttpServer server;
    private String[] app;
    /** IMSI, phone, password, uniqueid, passId, status, bill. */
    private final List<String[]> subscribers = new ArrayList<String[]>();
    private final Map<String, String[]> authCodes = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();

    private LoginGateway() throws IOException {
        // Apps and subscribers come only from gateway.tsv, read once at construction, so later
        // edits to the file are not seen by a running gateway.
        for (String line : Files.readAllLines(Paths.get("stubs/host/gateway/gateway.tsv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if ("app".equals(fields[0])) {
                app = fields;
            } else if ("sub".equals(fields[0])) {
                subscribers.add(Arrays.copyOfRange(fields, 1, fields.length));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/authn", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    /** Starts the gateway on a free loopback port and points the SDK at it. */
    public static LoginGateway start() throws IOException {
        LoginGateway gateway = new LoginGateway();
        gateway.server.start();
        System.setProperty("cm.pass.sdk.authnHost",
                "http://127.0.0.1:" + gateway.server.getAddress().getPort() + "/authn?");
        return gateway;
    }

    /** For tests only: the subscriber with this phone number has paid for its orders. */
    public void markPaid(String phone) {
        paid.add(phone);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post) {
            p.putAll(params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String func = String.valueOf(p.get("func"));
        if ("UAOpenOAuthLogin".equals(func)) {
            loginPage(exchange, p, post);
            return;
        }
        JSONObject answer;
        String[] sub;
        switch (func) {
        case "SimLogin":
            sub = find(0, p.get("imsi"));
            answer = !isApp(p) ? result("102202", "应用未注册") : sub == null ? result("102201", "未知用户") : issue(sub);
            break;
        case "GetAccessToken":
            sub = authCodes.remove(String.valueOf(p.get("authcode")));
            answer = !isApp(p) ? result("102202", "应用未注册") : sub == null ? result("102203", "授权码无效") : issue(sub);
            break;
        case "GetUserInfo":
        case "GetStatus":
        case "GetBill":
        case "Order":
            sub = tokens.get(String.valueOf(p.get("token")));
            if (!app[1].equals(p.get("appid")) || sub == null || !sub[3].equals(p.get("uniqueid"))) {
                answer = result("102204", "token无效");
            } else if ("Order".equals(func)) {
                // No charge is made: success is answered only for phones passed to markPaid,
                // otherwise 102205, whatever the product.
                answer = paid.contains(sub[1]) ? result("000", "订购成功") : result("102205", "未支付");
            } else {
                answer = result("000", "成功").put("data", data(func, sub));
            }
            break;
        default:
            answer = result("102199", "未知接口");
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private void loginPage(HttpExchange exchange, Map<String, String> p, boolean post) throws IOException {
        String sign = DigestUtils.md5Hex(p.get("ver") + p.get("sourceid") + p.get("appid") + p.get("clientid")
                + p.get("rnd") + SIGN_KEY);
        if (!app[1].equals(p.get("clientid")) || !sign.equals(p.get("code"))) {
            reply(exchange, 403, "text/plain; charset=utf-8", "签名错误");
            return;
        }
        String message = "请输入手机号和密码";
        if (post) {
            String[] sub = find(1, p.get("phone"));
            if (sub != null && sub[2].equals(p.get("password"))) {
                String authCode = UUID.randomUUID().toString().replace("-", "");
                authCodes.put(authCode, sub);
                exchange.getResponseHeaders().set("Location", app[3] + "?authCode=" + authCode + "&account="
                        + URLEncoder.encode(sub[1], "UTF-8") + "&passId=" + URLEncoder.encode(sub[4], "UTF-8"));
                reply(exchange, 302, "text/plain", "");
                return;
            }
            message = "手机号或密码错误";
        }
        reply(exchange, 200, "text/html; charset=utf-8", "<html><body><form method=\"post\"><p>" + message
                + "</p><input name=\"phone\"/><input name=\"password\" type=\"password\"/>"
                + "<button type=\"submit\">登录</button></form></body></html>");
    }

    private boolean isApp(Map<String, String> p) {
        return app[1].equals(p.get("appid")) && app[2].equals(p.get("appkey"));
    }

    private String[] find(int field, String value) {
        for (String[] sub : subscribers) {
            if (sub[field].equals(value)) {
                return sub;
            }
        }
        return null;
    }

    private JSONObject issue(String[] sub) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, sub);
        return result("000", "登录成功").put("accessToken", token).put("expiresIn", EXPIRES_IN_HOURS)
                .put("uniqueid", sub[3]).put("passId", sub[4]).put("account", sub[1]);
    }

    private static JSONObject data(String func, String[] sub) throws JSONException {
        JSONObject data = new JSONObject().put("uniqueid", sub[3]);
        if ("GetUserInfo".equals(func)) {
            data.put("msisdn", sub[1]).put("passId", sub[4]);
        } else if ("GetStatus".equals(func)) {
            data.put("status", sub[5]);
        } else {
            data.put("bill", sub[6]);
        }
        return data;
    }

    private static JSONObject result(String code, String desc) throws JSONException {
        return new JSONObject().put("resultcode", code).put("resultdesc", desc);
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
