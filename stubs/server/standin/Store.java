// Stand-in for the app's outside servers (the publisher's e-edition server, the weather service and
// Twitter's OAuth endpoints), used by the tests and the run command.
// This file: loads the plain-text data under stubs/data (format in stubs/data/README.txt) and renders
// editions for dates relative to the server's today.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {
    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
    static final DateTimeFormatter ID_DATE = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US);

    // ---- "[kind name]" + "key=value" blocks ----
    static final class Block {
        final String kind, name;
        final Map<String, List<String>> values = new LinkedHashMap<>();
        Block(String kind, String name) { this.kind = kind; this.name = name; }
        String get(String key) { List<String> v = values.get(key); return v == null ? null : v.get(0); }
        String get(String key, String def) { String v = get(key); return v == null ? def : v; }
        List<String> all(String key) { return values.getOrDefault(key, Collections.emptyList()); }
        String need(String key) throws IOException {
            String v = get(key);
            if (v == null) throw new IOException("[" + kind + " " + name + "] lacks " + key);
            return v;
        }
    }

    static List<Block> readBlocks(File f) throws IOException {
        List<Block> blocks = new ArrayList<>();
        Block cur = null;
        int n = 0;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String[] kn = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                blocks.add(cur = new Block(kn[0], kn.length > 1 ? kn[1] : ""));
            } else if (cur != null && line.indexOf('=') > 0) {
                int eq = line.indexOf('=');
                cur.values.computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<>())
                        .add(line.substring(eq + 1).trim());
            } else {
                throw new IOException(f + ":" + n + ": expected [block] or key=value");
            }
        }
        return blocks;
    }

    // ---- model ----
    record Ad(String id, String url) {}
    record Account(String publisher, String user, String password, String userId, List<String> subscriptions) {}
    record Publisher(String code, String id, String prefix, String name, String analyticsId,
                     List<String> publicationIds, List<Ad> ads) {}
    record Link(String kind, float x, float y, float w, float h, String target) {}
    record MediaT(int rank, int type, String name, int w, int h, String caption, String title) {}
    static final class StoryT {
        String key, title = "", time = "06:00", breaking = "0";
        int rank;
        final List<String> body = new ArrayList<>();
        final List<float[]> areas = new ArrayList<>();
        final List<MediaT> media = new ArrayList<>();
    }
    static final class PageT {
        int number;
        final List<Link> links = new ArrayList<>();
        final List<StoryT> stories = new ArrayList<>();
    }
    static final class SectionT {
        String name, altName;
        final List<PageT> pages = new ArrayList<>();
    }
    record Publication(String id, String publisher, String name, List<Integer> offsets,
                       float pageW, float pageH, List<SectionT> sections) {}

    // rendered edition (concrete ids for one date)
    record Media(String id, int rank, int type, String name, int w, int h, String caption, String title) {}
    record Story(String id, int rank, boolean breaking, String lastUpdate, String title, String body,
                 List<float[]> areas, List<Media> media) {}
    record Page(String id, int number, List<Link> links, List<Story> stories) {}
    record Section(String name, String altName, List<Page> pages) {}
    record Edition(Publication pub, LocalDate date, List<Section> sections) {}

    record Weather(String zip, String place, String temp, String condition, String icon, String feelsLike,
                   String wind, String sunrise, String sunset, List<String[]> forecast) {}

    final String appAnalyticsId, twitterUserId, twitterScreenName;
    final Map<String, Publisher> publishers = new LinkedHashMap<>();   // by upper-case code
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Publication> publications = new LinkedHashMap<>();
    final Map<String, Weather> weather = new HashMap<>();

    Store(File dir) throws IOException {
        Block app = null, tw = null;
        for (Block b : readBlocks(new File(dir, "site.txt"))) {
            if (b.kind.equals("app")) app = b;
            if (b.kind.equals("twitter")) tw = b;
        }
        appAnalyticsId = app == null ? "" : app.get("analyticsId", "");
        twitterUserId = tw == null ? "1" : tw.get("userId", "1");
        twitterScreenName = tw == null ? "reader" : tw.get("screenName", "reader");

        for (Block b : readBlocks(new File(dir, "publishers.txt"))) {
            if (b.kind.equals("publisher")) {
                List<Ad> ads = new ArrayList<>();
                for (String a : b.all("ad")) {
                    String[] p = a.split("\\s+", 2);
                    ads.add(new Ad(p[0], p.length > 1 ? p[1] : ""));
                }
                List<String> pubIds = words(b.get("publications", ""));
                Publisher p = new Publisher(b.name, b.need("id"), b.get("prefix", ""), b.need("name"),
                        b.get("analyticsId", ""), pubIds, ads);
                publishers.put(b.name.toUpperCase(Locale.ROOT), p);
                for (String pid : pubIds)
                    publications.put(pid, readPublication(new File(dir, "publications/" + pid + ".txt"), pid, b.name));
            } else if (b.kind.equals("account")) {
                Publisher p = publishers.get(b.name.toUpperCase(Locale.ROOT));
                List<String> subs = b.get("subscriptions") == null ? (p == null ? List.of() : p.publicationIds)
                        : words(b.get("subscriptions"));
                accounts.add(new Account(b.name, b.need("user"), b.need("password"), b.need("userId"), subs));
            }
        }
        for (Block b : readBlocks(new File(dir, "weather.txt"))) {
            if (!b.kind.equals("zip")) continue;
            List<String[]> fc = new ArrayList<>();
            for (String f : b.all("forecast")) fc.add(f.split("\\s+"));
            weather.put(b.name, new Weather(b.name, b.get("place", ""), b.need("temp"), b.get("condition", ""),
                    b.need("icon"), b.get("feelsLike", b.get("temp")), b.get("wind", "0"),
                    b.get("sunrise", "6:00 AM"), b.get("sunset", "6:00 PM"), fc));
        }
    }

    static List<String> words(String s) {
        List<String> l = new ArrayList<>();
        for (String w : s.trim().split("\\s+")) if (!w.isEmpty()) l.add(w);
        return l;
    }

    static Publication readPublication(File f, String id, String publisher) throws IOException {
        Map<String, String> head = new HashMap<>();
        List<SectionT> sections = new ArrayList<>();
        SectionT sec = null; PageT page = null; StoryT story = null;
        int n = 0;
        for (String raw : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            n++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] kw = line.split("\\s+", 2);
            String rest = kw.length > 1 ? kw[1] : "";
            try {
                switch (kw[0]) {
                    case "section" -> {
                        String[] p = bars(rest);
                        sec = new SectionT(); sec.name = p[0]; sec.altName = p.length > 1 ? p[1] : p[0];
                        sections.add(sec); page = null; story = null;
                    }
                    case "page" -> {
                        page = new PageT(); page.number = Integer.parseInt(rest.trim());
                        sec.pages.add(page); story = null;
                    }
                    case "http", "email", "jump" -> {
                        String[] p = rest.split("\\s+", 5);
                        page.links.add(new Link(kw[0], Float.parseFloat(p[0]), Float.parseFloat(p[1]),
                                Float.parseFloat(p[2]), Float.parseFloat(p[3]), p[4]));
                    }
                    case "story" -> {
                        story = new StoryT();
                        String[] p = rest.split("\\s+");
                        story.key = p[0];
                        for (int i = 1; i < p.length; i++) {
                            String[] kv = p[i].split("=", 2);
                            switch (kv[0]) {
                                case "rank" -> story.rank = Integer.parseInt(kv[1]);
                                case "time" -> story.time = kv[1];
                                case "breaking" -> story.breaking = kv[1];
                                default -> throw new IOException("unknown story option " + kv[0]);
                            }
                        }
                        page.stories.add(story);
                    }
                    case "title" -> story.title = rest;
                    case "body" -> story.body.add(rest);
                    case "area" -> {
                        String[] p = rest.split("\\s+");
                        story.areas.add(new float[] {Float.parseFloat(p[0]), Float.parseFloat(p[1]),
                                Float.parseFloat(p[2]), Float.parseFloat(p[3])});
                    }
                    case "photo", "video" -> {
                        String[] p = bars(rest);
                        String[] t = p[0].split("\\s+");
                        int w = 480, h = 320;
                        if (t.length > 2) {
                            String[] wh = t[2].split("x");
                            w = Integer.parseInt(wh[0]); h = Integer.parseInt(wh[1]);
                        }
                        story.media.add(new MediaT(Integer.parseInt(t[0]), kw[0].equals("video") ? 1 : 0, t[1], w, h,
                                p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : ""));
                    }
                    default -> {
                        int eq = line.indexOf('=');
                        if (eq <= 0 || !sections.isEmpty()) throw new IOException("unknown directive " + kw[0]);
                        head.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (IOException | RuntimeException e) {
                throw new IOException(f + ":" + n + ": " + e.getMessage(), e);
            }
        }
        List<Integer> offsets = new ArrayList<>();
        for (String o : words(head.getOrDefault("offsets", "0"))) offsets.add(Integer.parseInt(o));
        Collections.sort(offsets);
        String[] size = head.getOrDefault("pageSize", "6x10").split("x");
        return new Publication(id, publisher, head.getOrDefault("name", id), offsets,
                Float.parseFloat(size[0]), Float.parseFloat(size[1]), sections);
    }

    private static String[] bars(String s) {
        String[] p = s.split("\\|");
        for (int i = 0; i < p.length; i++) p[i] = p[i].trim();
        return p;
    }

    // ---- editions ----
    /** Edition dates of a publication, newest first. */
    static List<LocalDate> runDates(Publication pub, LocalDate today) {
        List<LocalDate> l = new ArrayList<>();
        for (int off : pub.offsets) l.add(today.minusDays(off));
        return l;
    }

    static Edition render(Publication pub, LocalDate date, LocalDate today) {
        List<LocalDate> dates = runDates(pub, today);
        if (!dates.contains(date)) return null;
        boolean newest = date.equals(dates.get(0));
        String base = pub.id + "-" + ID_DATE.format(date) + "-";
        List<Section> secs = new ArrayList<>();
        for (SectionT st : pub.sections) {
            List<Page> pages = new ArrayList<>();
            for (PageT pt : st.pages) {
                List<Link> links = new ArrayList<>();
                for (Link l : pt.links)
                    links.add(l.kind.equals("jump") ? new Link("jump", l.x, l.y, l.w, l.h, base + l.target) : l);
                List<Story> stories = new ArrayList<>();
                for (StoryT s : pt.stories) {
                    String sid = base + s.key;
                    List<Media> media = new ArrayList<>();
                    for (MediaT m : s.media)
                        media.add(new Media(sid + "-M" + m.rank, m.rank, m.type, m.name, m.w, m.h, m.caption, m.title));
                    boolean breaking = s.breaking.equals("1") || (s.breaking.equals("newest") && newest);
                    stories.add(new Story(sid, s.rank, breaking, US_DATE.format(date) + " " + s.time, s.title,
                            String.join("\n", s.body), s.areas, media));
                }
                pages.add(new Page(base + st.name + pt.number, pt.number, links, stories));
            }
            secs.add(new Section(st.name, st.altName, pages));
        }
        return new Edition(pub, date, secs);
    }

    /** All editions of a publisher's publications, with lookups by page, story and media id. */
    final class Catalog {
        final Map<String, Object[]> pages = new HashMap<>();   // id -> {Edition, Page}
        final Map<String, Story> stories = new HashMap<>();
        final Map<String, Media> media = new HashMap<>();
        Catalog(Publisher p, LocalDate today) {
            for (String pid : p.publicationIds) {
                Publication pub = publications.get(pid);
                for (LocalDate d : runDates(pub, today)) {
                    Edition e = render(pub, d, today);
                    for (Section s : e.sections)
                        for (Page pg : s.pages) {
                            pages.put(pg.id, new Object[] {e, pg});
                            for (Story st : pg.stories) {
                                stories.put(st.id, st);
                                for (Media m : st.media) media.put(m.id, m);
                            }
                        }
                }
            }
        }
    }

    // ---- XML ----
    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> b.append("&amp;");
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '"' -> b.append("&quot;");
                default -> b.append(c);
            }
        }
        return b.toString();
    }

    static String num(float f) {
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }

    static String editionXml(Edition e) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        x.append("<publication id=\"").append(esc(e.pub.id)).append("\" date=\"").append(US_DATE.format(e.date)).append("\">\n");
        for (Section s : e.sections) {
            x.append(" <section name=\"").append(esc(s.name)).append("\" altName=\"").append(esc(s.altName)).append("\">\n");
            for (Page p : s.pages) {
                x.append("  <page id=\"").append(esc(p.id)).append("\" number=\"").append(p.number).append("\">\n");
                for (Link l : p.links) {
                    String el = switch (l.kind) { case "http" -> "httplink"; case "email" -> "emaillink"; default -> "jumplink"; };
                    x.append("   <").append(el).append(box(l.x, l.y, l.w, l.h))
                     .append(l.kind.equals("jump") ? " pageid=\"" : " url=\"").append(esc(l.target)).append("\"/>\n");
                }
                for (Story st : p.stories) {
                    if (st.areas.isEmpty()) continue;
                    x.append("   <storylinks storyid=\"").append(esc(st.id)).append("\">");
                    for (float[] a : st.areas) x.append("<storylink").append(box(a[0], a[1], a[2], a[3])).append("/>");
                    x.append("</storylinks>\n");
                }
                for (Story st : p.stories) {
                    x.append("   <story id=\"").append(esc(st.id)).append("\" rank=\"").append(st.rank)
                     .append("\" breaking=\"").append(st.breaking ? 1 : 0).append("\" lastUpdate=\"").append(esc(st.lastUpdate)).append("\">\n");
                    x.append("    <title>").append(esc(st.title)).append("</title>\n");
                    x.append("    <body>").append(esc(st.body)).append("</body>\n");
                    x.append("    <mediaList>");
                    for (Media m : st.media) {
                        x.append("\n     <media id=\"").append(esc(m.id)).append("\" rank=\"").append(m.rank)
                         .append("\" type=\"").append(m.type).append("\"><mediaName>").append(esc(m.name))
                         .append("</mediaName><mediaCaption>").append(esc(m.caption)).append("</mediaCaption><mediaTitle>")
                         .append(esc(m.title)).append("</mediaTitle></media>");
                    }
                    x.append(st.media.isEmpty() ? "" : "\n    ").append("</mediaList>\n   </story>\n");
                }
                x.append("  </page>\n");
            }
            x.append(" </section>\n");
        }
        return x.append("</publication>\n").toString();
    }

    private static String box(float x, float y, float w, float h) {
        return " x=\"" + num(x) + "\" y=\"" + num(y) + "\" w=\"" + num(w) + "\" h=\"" + num(h) + "\"";
    }
}
