// Stand-in for the app's outside servers (the publisher's e-edition server, the weather service and
// Twitter's OAuth endpoints), used by the tests and the run command.
// This file: the weather service (WeatherBug live/forecast RSS and its icons) and Twitter's
// OAuth 1.0a endpoints (request_token, authorize, access_token).
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Outside {
    private static final Pattern ICON = Pattern.compile("/forecast/icons/localized/(\\d+)x(\\d+)/.*?([^/]+)\\.png",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTH_PARAM = Pattern.compile("([A-Za-z0-9_.\\-]+)\\s*=\\s*\"([^\"]*)\"");
    private static final String DEG_F = "&deg;F";   // sent escaped, so the app reads the literal text

    /** A request token: its secret, where authorize sends the user, and the verifier once approved. */
    private static final class RequestToken {
        final String secret, callback;
        volatile String verifier;
        RequestToken(String secret, String callback) { this.secret = secret; this.callback = callback; }
    }

    private final Store store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, RequestToken> requestTokens = new ConcurrentHashMap<>();

    Outside(Store store) { this.store = store; }

    /** Answers weather and OAuth paths; null when the path is none of them. */
    StandInServer.Reply handle(String lower, String path, HttpExchange ex, Map<String, String> q, String body) {
        if (lower.equals("/getliveweatherrss.aspx")) return live(q.getOrDefault("zipcode", ""));
        if (lower.equals("/getforecastrss.aspx")) return forecast(q.getOrDefault("zipcode", ""));
        Matcher m = ICON.matcher(path);
        if (m.matches()) {
            int w = Math.min(2000, Integer.parseInt(m.group(1))), h = Math.min(2000, Integer.parseInt(m.group(2)));
            return StandInServer.Reply.binary(Media.png(m.group(3), w, h, m.group(3)));
        }
        if (lower.startsWith("/oauth/")) return oauth(lower, ex, q, body);
        return null;
    }

    // ---- weather ----
    private static String open() {
        return "<aws:weather xmlns:aws=\"http://www.aws.com/aws\">";
    }

    private StandInServer.Reply live(String zip) {
        Store.Weather w = store.weather.get(zip.trim());
        if (w == null) return StandInServer.Reply.error("Unknown zip code");
        String x = open() + "<aws:ob>\n"
                + " <aws:city-state zipcode=\"" + Store.esc(w.zip()) + "\">" + Store.esc(w.place()) + "</aws:city-state>\n"
                + " <aws:temp units=\"" + Store.esc(DEG_F) + "\">" + Store.esc(w.temp()) + "</aws:temp>\n"
                + " <aws:current-condition icon=\"" + Store.esc(w.icon()) + "\">" + Store.esc(w.condition()) + "</aws:current-condition>\n"
                + " " + time("sunrise", w.sunrise()) + "\n"
                + " " + time("sunset", w.sunset()) + "\n"
                + " <aws:feels-like units=\"" + Store.esc(DEG_F) + "\">" + Store.esc(w.feelsLike()) + "</aws:feels-like>\n"
                + " <aws:wind-speed units=\"mph\">" + Store.esc(w.wind()) + "</aws:wind-speed>\n"
                + "</aws:ob></aws:weather>\n";
        return StandInServer.Reply.xml(x);
    }

    /** "6:42 AM" -> hour/minute/am-pm children. */
    private static String time(String el, String t) {
        String[] hm = t.trim().split("[:\\s]+");
        String h = hm[0], m = hm.length > 1 ? hm[1] : "00", ap = hm.length > 2 ? hm[2] : "AM";
        return "<aws:" + el + "><aws:hour number=\"" + Store.esc(h) + "\"/><aws:minute number=\"" + Store.esc(m)
                + "\"/><aws:am-pm abbrv=\"" + Store.esc(ap) + "\"/></aws:" + el + ">";
    }

    private StandInServer.Reply forecast(String zip) {
        Store.Weather w = store.weather.get(zip.trim());
        if (w == null) return StandInServer.Reply.error("Unknown zip code");
        StringBuilder x = new StringBuilder(open()).append("<aws:forecasts>\n");
        LocalDate day = LocalDate.now();
        for (String[] f : w.forecast()) {
            x.append(" <aws:forecast><aws:title>").append(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US))
             .append("</aws:title><aws:image>").append(Store.esc(f[2])).append("</aws:image><aws:high units=\"")
             .append(Store.esc(DEG_F)).append("\">").append(Store.esc(f[0])).append("</aws:high><aws:low units=\"")
             .append(Store.esc(DEG_F)).append("\">").append(Store.esc(f[1])).append("</aws:low></aws:forecast>\n");
            day = day.plusDays(1);
        }
        return StandInServer.Reply.xml(x.append("</aws:forecasts></aws:weather>\n").toString());
    }

    // ---- Twitter OAuth 1.0a ----
    private StandInServer.Reply oauth(String lower, HttpExchange ex, Map<String, String> query, String body) {
        Map<String, String> p = new TreeMap<>(query);
        String ctype = ex.getRequestHeaders().getFirst("Content-Type");
        if (ctype != null && ctype.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded"))
            StandInServer.params(body).forEach(p::putIfAbsent);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = AUTH_PARAM.matcher(auth.substring(6));
            // header values are percent-encoded (RFC 3986): a '+' there is a literal plus
            while (m.find()) p.put(m.group(1), StandInServer.decode(m.group(2).replace("+", "%2B")));
        }
        switch (lower) {
            case "/oauth/request_token": {
                if (p.getOrDefault("oauth_consumer_key", "").isEmpty()) return text(401, "Missing oauth_consumer_key");
                String token = fresh(), secret = fresh();
                requestTokens.put(token, new RequestToken(secret, p.getOrDefault("oauth_callback", "oob")));
                return form("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize":
            case "/oauth/authenticate": {
                RequestToken rt = requestTokens.get(p.getOrDefault("oauth_token", ""));
                if (rt == null) return text(401, "Unknown oauth_token");
                rt.verifier = fresh();
                String token = p.get("oauth_token");
                if (rt.callback.equals("oob")) return text(200, "oauth_verifier=" + rt.verifier);
                String loc = rt.callback + (rt.callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token)
                        + "&oauth_verifier=" + enc(rt.verifier);
                return new StandInServer.Reply(302, StandInServer.TEXT, ("Redirecting to " + loc).getBytes(StandardCharsets.UTF_8), loc);
            }
            case "/oauth/access_token": {
                String token = p.getOrDefault("oauth_token", "");
                RequestToken rt = requestTokens.get(token);
                String verifier = p.getOrDefault("oauth_verifier", "");
                if (rt == null || rt.verifier == null || !rt.verifier.equals(verifier))
                    return text(401, "Invalid request token or oauth_verifier");
                requestTokens.remove(token);
                String at = store.twitterUserId + "-" + fresh(), secret = fresh();
                return form("oauth_token=" + enc(at) + "&oauth_token_secret=" + secret + "&user_id="
                        + enc(store.twitterUserId) + "&screen_name=" + enc(store.twitterScreenName));
            }
            default:
                return null;
        }
    }

    private String fresh() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static StandInServer.Reply text(int status, String s) {
        return StandInServer.Reply.of(status, StandInServer.TEXT, s);
    }

    private static StandInServer.Reply form(String s) {
        return StandInServer.Reply.of(200, "application/x-www-form-urlencoded", s);
    }
}
