// Stand-in for WeChat Pay's unified-order server (stubs/), on loopback: it checks an order's
// fields and sign and makes a prepay id for it. It only creates orders: nothing is ever paid.
package wxpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnifiedOrderServer {
    private static final String[] REQUIRED = {"appid", "mch_id", "nonce_str", "body", "out_trade_no",
            "total_fee", "spbill_create_ip", "notify_url", "trade_type", "sign"};

    private static final Pattern FIELD = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)]]>|([^<]*))</\\1>", Pattern.DOTALL);

    private final String key;
    private final MessageDigest md5 = MessageDigest.getInstance("MD5");
    private final HttpServer server;

    public UnifiedOrderServer(int port, String key) throws Exception {
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pay/unifiedorder", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/unifiedorder";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String fault = check(parse(exchange.getRequestBody().readAllBytes()));
        // A success answer here carries only the three codes and prepay_id, without a sign, while
        // the real service also returns appid, mch_id, nonce_str, sign and trade_type.
        String xml = fault == null
                ? "<xml><return_code>SUCCESS</return_code><return_msg>OK</return_msg><result_code>SUCCESS</result_code><prepay_id>wx"
                        + UUID.randomUUID().toString().replace("-", "") + "</prepay_id></xml>"
                : "<xml><return_code>FAIL</return_code><return_msg>" + fault + "</return_msg></xml>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parse(byte[] body) {
        Map<String, String> order = new TreeMap<>();
        Matcher m = FIELD.matcher(new String(body, StandardCharsets.UTF_8));
        while (m.find()) {
            order.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return order;
    }

    /**
     * Only the presence of required fields and the MD5 sign are checked here, while the real
     * service also validates values, such as appid against mch_id, and refuses a reused
     * out_trade_no.
     */
    private String check(Map<String, String> order) {
        for (String field : REQUIRED) {
            if (order.getOrDefault(field, "").isEmpty()) {
                return "missing " + field;
            }
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : order.entrySet()) {
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) {
                signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        signed.append("key=").append(key);
        byte[] digest = md5.digest(signed.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032X", new BigInteger(1, digest)).equals(order.get("sign")) ? null : "sign mismatch";
    }
}
