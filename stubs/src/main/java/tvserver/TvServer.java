// Stand-in for the MobiiliTV TV server, written from the client's protocol (RequestProcessor.run and
// processResponse): answers the client's POSTs from a plain-text data file and serves placeholder streams.
package tvserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class TvServer {
  private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
  private static final String[] LOGIN_KEYS = {"BR_LIMIT_GPRS", "BR_LIMIT_EDGE", "BR_LIMIT_UMTS", "BR_LIMIT_UNLIMITED", "FORCE_UNLIMITED_MODE"};

  private final HttpServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private final String dataFile;
  private volatile boolean running = true;

  /** A non-OK STATUS answer with a short Finnish text. */
  private static final class Refused extends RuntimeException {
    private static final long serialVersionUID = 1L;

    Refused(String text) {
      super(text);
    }
  }

  /** One [TYPE] block of the data file: its KEY=value lines in order. */
  private static final class Rec {
    final String type;
    final List<String[]> kv = new ArrayList<>();

    Rec(String type) {
      this.type = type;
    }

    String get(String key) {
      for (String[] p : kv) {
        if (p[0].equals(key)) {
          return p[1];
        }
      }
      return null;
    }

    int num(String key) {
      String v = get(key);
      return v == null ? 0 : Integer.parseInt(v.trim());
    }
  }

  protected TvServer(int port, String dataFile) {
    this.dataFile = dataFile;
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    server.setExecutor(pool);
    server.createContext("/", this::handle);
    server.start();
  }

  public static TvServer start(int port, String dataFile) {
    return new TvServer(port, dataFile);
  }

  public void stop() {
    running = false;
    server.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
    String file = args.length > 1 ? args[1] : "stubs/tvserver.txt";
    start(port, file);
    System.out.println("TvServer on http://127.0.0.1:" + port + "/MobileTVServer/Server, data " + file);
  }

  private int port() {
    return server.getAddress().getPort();
  }

  /** Settings (keys before the first [TYPE] line) go to a record of type "", then the blocks. */
  private List<Rec> load() throws IOException {
    String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8).replace("{PORT}", String.valueOf(port()));
    List<Rec> recs = new ArrayList<>();
    Rec cur = new Rec("");
    recs.add(cur);
    for (String line : text.split("\r?\n")) {
      if (line.trim().isEmpty() || line.startsWith("#")) {
        continue;
      }
      if (line.startsWith("[")) {
        recs.add(cur = new Rec(line.trim().substring(1, line.trim().length() - 1)));
      } else if (line.indexOf('=') > 0) {
        cur.kv.add(new String[] {line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1)});
      }
    }
    return recs;
  }

  private static Rec find(List<Rec> recs, String type, String key, int id) {
    for (Rec r : recs) {
      if (r.type.equals(type) && r.get(key) != null && r.num(key) == id) {
        return r;
      }
    }
    return null;
  }

  private static Rec link(List<Rec> recs, int id) {
    Rec r = find(recs, "LINK", "LINK_ID", id);
    return r != null ? r : find(recs, "LINK", "VIEW_ID", id);
  }

  private static String stamp(long millis) {
    return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(millis));
  }

  /** The TV day runs 05:00 to 05:00. */
  private static LocalDate tvToday() {
    LocalDateTime now = LocalDateTime.now();
    return (now.getHour() < 5 ? now.minusDays(1) : now).toLocalDate();
  }

  private static long at5(LocalDate day) {
    return day.atTime(5, 0).atZone(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli();
  }

  private static boolean inWindow(List<Rec> recs, LocalDate day) {
    LocalDate today = tvToday();
    return !day.isBefore(today.minusDays(recs.get(0).num("EPG_DAYS_BACK"))) && !day.isAfter(today.plusDays(recs.get(0).num("EPG_DAYS_AHEAD")));
  }

  /** A channel's PROGRAM=HH:MM|title|description lines as {minutes since 00:00 of the TV day, title, desc}. */
  private static List<String[]> programs(Rec epg) {
    List<String[]> out = new ArrayList<>();
    for (String[] p : epg.kv) {
      if (p[0].equals("PROGRAM")) {
        String[] f = p[1].split("\\|", 3);
        int m = Integer.parseInt(f[0].substring(0, 2)) * 60 + Integer.parseInt(f[0].substring(3, 5));
        out.add(new String[] {String.valueOf(m < 300 ? m + 1440 : m), f[1], f.length > 2 ? f[2] : ""});
      }
    }
    return out;
  }

  /** Stable per channel, TV day and slot. */
  private static int pid(int epgId, LocalDate day, int slot) {
    return epgId * 10000000 + (int) (day.toEpochDay() % 100000) * 100 + slot;
  }

  private static int providerIconCount(List<Rec> recs, int providerId) {
    int n = 1;
    for (Rec r : recs) {
      if (r.type.equals("LINK") && r.get("ICON") != null && r.num("PROVIDER_ID") == providerId) {
        n = Math.max(n, r.num("ICON") + 1);
      }
    }
    return n;
  }

  private static byte[] icons(List<Rec> recs, Rec provider) {
    return IconFile.providerIcons(providerIconCount(recs, provider.num("PROVIDER_ID")), Integer.parseInt(provider.get("COLOR"), 16));
  }

  /** The paid subscriptions as {SERVICE_ID, BUNDLE_ID, EXPIRES}: none, since billing never takes a payment. */
  protected String[][] subscriptions() {
    return new String[0][];
  }

  /** Subscription to the service that is valid now (and has the bundle, when bundle >= 0). */
  private boolean subscribed(int serviceId, int bundle) {
    for (String[] s : subscriptions()) {
      try {
        if (Integer.parseInt(s[0]) == serviceId && (bundle < 0 || Integer.parseInt(s[1]) == bundle)
            && new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(s[2]).getTime() >= System.currentTimeMillis()) {
          return true;
        }
      } catch (Exception e) {
        // not a valid subscription
      }
    }
    return false;
  }

  /** Refuses a link that GetMedia doesn't hand out at this bitrate: unknown, unpaid or not offered. */
  private void checkPlayable(List<Rec> recs, int id, int bitrate) {
    Rec l = link(recs, id);
    if (l == null) {
      throw new Refused("Tuntematon linkki");
    }
    // The client's rules: RequestProcessor.needsDefaultRefresh and needsLinkRefresh.
    boolean exempt = l.get("VIEW_ID") != null || String.valueOf(l.get("TYPE")).startsWith("I");
    boolean needsDefault = !exempt && l.num("FREELINK") != 1 && !subscribed(0, -1);
    boolean needsLink = !exempt && (l.num("SERVICE_ID") != 0 || l.num("BUNDLE_ID") != 0) && !subscribed(l.num("SERVICE_ID"), l.num("BUNDLE_ID"));
    if (needsDefault || needsLink) {
      throw new Refused("Katselu vaatii tilauksen");
    }
    boolean offered = false;
    for (String[] p : l.kv) {
      offered |= p[0].equals("BITRATE") && Integer.parseInt(p[1].trim()) == bitrate;
    }
    if (!offered) {
      throw new Refused("Bittinopeutta ei ole tarjolla");
    }
  }

  private static void put(StringBuilder sb, String key, Object value) {
    sb.append(key).append('=').append(value).append("\r\n");
  }

  private static void putAll(StringBuilder sb, Rec r, String... skip) {
    outer:
    for (String[] p : r.kv) {
      for (String s : skip) {
        if (p[0].equals(s)) {
          continue outer;
        }
      }
      put(sb, p[0], p[1]);
    }
  }

  private static int arg(Map<String, String> q, String key) {
    String v = q.get(key);
    if (v == null) {
      throw new Refused("Virheellinen pyyntö");
    }
    return Integer.parseInt(v.trim());
  }

  private static Map<String, String> form(String body, String charset) {
    Map<String, String> q = new HashMap<>();
    if (body == null) {
      return q;
    }
    for (String part : body.split("&")) {
      int eq = part.indexOf('=');
      String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
      try {
        k = URLDecoder.decode(k, charset);
        v = URLDecoder.decode(v, charset);
      } catch (Exception ignored) {
        // kept as sent
      }
      q.put(k, v);
    }
    return q;
  }

  /** The answer to one POST: a String (text/plain) or a byte[] (icon file). */
  private Object answer(List<Rec> recs, Map<String, String> q) {
    Rec set = recs.get(0);
    String func = String.valueOf(q.get("func"));
    StringBuilder sb = new StringBuilder();
    boolean clientData = func.equals("GetData") && q.containsKey("providers") && q.containsKey("links");
    if (func.equals("GetData") && !clientData && set.get("GETDATA_STATUS") != null) {
      put(sb, "STATUS", set.get("GETDATA_STATUS"));
      return sb.toString();
    }
    if (func.equals("Login")) {
      String[] update = set.get("UPDATE") == null ? null : set.get("UPDATE").split("\\|", 2);
      put(sb, "STATUS", update != null ? "NEWVERSION" : "OK");
      sb.append("[LOGININFO]\r\n");
      long now = System.currentTimeMillis();
      put(sb, "SERVER_TIME", stamp(now));
      put(sb, "SERVER_TIME_OFFSET", TimeZone.getDefault().getOffset(now));
      if (update != null) {
        put(sb, "LATEST_VER", update[0]);
        put(sb, "INSTALL_URL", update[1]);
      }
      if (set.get("MESSAGE") != null) {
        String[] msg = set.get("MESSAGE").split("\\|", 2);
        put(sb, "MSG_TITLE", msg[0]);
        put(sb, "MSG_TEXT", msg[1]);
      }
      for (String k : LOGIN_KEYS) {
        if (set.get(k) != null) {
          put(sb, k, set.get(k));
        }
      }
      return sb.toString();
    }
    if (func.equals("GetIconsFile")) {
      Rec p = find(recs, "PROVIDER", "PROVIDER_ID", arg(q, "provider_id"));
      if (p == null) {
        throw new Refused("Tuntematon palveluntarjoaja");
      }
      return icons(recs, p);
    }
    put(sb, "STATUS", "OK");
    if (clientData) {
      sb.append("[PROVIDERS]\r\n");
      for (Rec r : recs) {
        if (r.type.equals("PROVIDER")) {
          CRC32 crc = new CRC32();
          crc.update(icons(recs, r));
          put(sb, "PROVIDER_ID", r.get("PROVIDER_ID"));
          put(sb, "NAME", r.get("NAME"));
          put(sb, "ICONS_CHKSUM", Math.max(1L, crc.getValue()));
        }
      }
      sb.append("[SUBSCRIPTIONS]\r\n");
      for (String[] s : subscriptions()) {
        put(sb, "SERVICE_ID", s[0]);
        put(sb, "BUNDLE_ID", s[1]);
        put(sb, "EXPIRES", s[2]);
      }
      sb.append("[EPGLIST]\r\n");
      for (Rec r : recs) {
        if (r.type.equals("EPG")) {
          put(sb, "EPG_ID", r.get("EPG_ID"));
          put(sb, "TITLE", r.get("TITLE"));
          put(sb, "UPDATED", stamp(at5(tvToday().minusDays(set.num("EPG_DAYS_BACK")))));
          put(sb, "ENDTIME", stamp(at5(tvToday().plusDays(set.num("EPG_DAYS_AHEAD") + 1))));
        }
      }
      sb.append("[LINKS]\r\n");
      for (Rec r : recs) {
        if (r.type.equals("LINK")) {
          putAll(sb, r, "INFO");
        }
      }
    } else if (func.equals("GetData") && q.containsKey("epg_id")) {
      int epgId = arg(q, "epg_id");
      Rec epg = find(recs, "EPG", "EPG_ID", epgId);
      String start = q.get("start");
      if (epg == null || start == null || start.length() < 10) {
        throw new Refused(epg == null ? "Tuntematon ohjelmaopas" : "Virheellinen pyyntö");
      }
      LocalDate day = LocalDate.parse(start.substring(0, 10), DAY);
      if (inWindow(recs, day)) {
        sb.append("[EPG]\r\n");
        put(sb, "EPG_ID", epgId);
        put(sb, "DATE", day.format(DAY));
        List<String[]> progs = programs(epg);
        boolean nextDay = false;
        for (int i = 0; i < progs.size(); i++) {
          int m = Integer.parseInt(progs.get(i)[0]);
          int end = i + 1 < progs.size() ? Integer.parseInt(progs.get(i + 1)[0]) : 1440 + 300;
          if (m >= 1440 && !nextDay) {
            nextDay = true;
            put(sb, "DATE", day.plusDays(1).format(DAY));
          }
          put(sb, "TIME", String.format("%02d:%02d:00", m % 1440 / 60, m % 60));
          put(sb, "PID", pid(epgId, day, i));
          put(sb, "TITLE", progs.get(i)[1]);
          put(sb, "DURATION", (end - m) * 60);
        }
      }
    } else if (func.equals("GetData") && q.containsKey("epgdetails")) {
      int pid = arg(q, "pid");
      Rec epg = find(recs, "EPG", "EPG_ID", pid / 10000000);
      LocalDate day = LocalDate.ofEpochDay(pid % 10000000 / 100);
      List<String[]> progs = epg == null ? new ArrayList<>() : programs(epg);
      if (pid < 0 || pid % 100 >= progs.size() || pid(pid / 10000000, day, pid % 100) != pid || !inWindow(recs, day)) {
        throw new Refused("Tuntematon ohjelma");
      }
      sb.append("[EPGDETAILS]\r\n");
      put(sb, "PID", pid);
      put(sb, "DESC", progs.get(pid % 100)[2]);
    } else if (func.equals("GetData") && q.containsKey("linkdetails")) {
      int id = arg(q, "link_id");
      Rec l = link(recs, id);
      if (l == null || l.get("INFO") == null) {
        throw new Refused(l == null ? "Tuntematon linkki" : "Linkillä ei ole lisätietoja");
      }
      sb.append("[LINKDETAILS]\r\n");
      put(sb, "LINK_ID", id);
      put(sb, "INFO", l.get("INFO"));
    } else if (func.equals("GetData") && q.containsKey("services")) {
      Rec s = find(recs, "SERVICE", "SERVICE_ID", arg(q, "service_id"));
      if (s == null) {
        throw new Refused("Tuntematon palvelu");
      }
      sb.append("[SERVICES]\r\n");
      putAll(sb, s);
    } else if (func.equals("Subscribe")) {
      Rec s = find(recs, "SERVICE", "SERVICE_ID", arg(q, "service_id"));
      if (s == null) {
        throw new Refused("Tuntematon palvelu");
      }
      String billing = String.valueOf(arg(q, "billing_id"));
      for (String[] p : s.kv) {
        if (p[0].equals("BILLING_ID") && p[1].trim().equals(billing)) {
          throw new Refused("Maksua ei suoritettu. Tilausta ei tehty.");
        }
      }
      throw new Refused("Tuntematon maksutapa");
    } else if (func.equals("GetMedia")) {
      int id = arg(q, "link_id");
      int bitrate = arg(q, "bitrate");
      checkPlayable(recs, id, bitrate);
      sb.append("[MEDIA]\r\n");
      put(sb, "BITRATE", bitrate);
      put(sb, "URL", "http://127.0.0.1:" + port() + "/stream/" + id + "?bitrate=" + bitrate);
    } else {
      throw new Refused(func.equals("GetData") ? "Virheellinen pyyntö" : "Tuntematon pyyntö");
    }
    return sb.toString();
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String type = ex.getRequestHeaders().getFirst("Content-Type");
      String charset = type != null && type.indexOf("charset=") >= 0 ? type.substring(type.indexOf("charset=") + 8).trim() : "ISO-8859-1";
      String body;
      if (ex.getRequestMethod().equals("POST")) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read()) >= 0; ) {
          bytes.write(n);
        }
        body = new String(bytes.toByteArray(), charset);
      } else {
        body = ex.getRequestURI().getRawQuery();
      }
      System.out.println(ex.getRequestMethod() + " " + path + (body != null ? " " + body : ""));
      List<Rec> recs = load();
      Rec set = recs.get(0);
      if (set.get("NETWORK_TYPE") != null) {
        ex.getResponseHeaders().add("x-network-type", set.get("NETWORK_TYPE"));
      }
      if (set.get("NETWORK_ROAMING") != null) {
        ex.getResponseHeaders().add("x-network-roaming", set.get("NETWORK_ROAMING"));
      }
      if (ex.getRequestMethod().equals("POST") && path.equals("/MobileTVServer/Server")) {
        if (set.get("HTTP_STATUS") != null) {
          ex.sendResponseHeaders(set.num("HTTP_STATUS"), -1);
          return;
        }
        Object a;
        try {
          a = answer(recs, form(body, charset));
        } catch (Refused e) {
          a = "STATUS=" + e.getMessage() + "\r\n";
        } catch (RuntimeException e) {
          a = "STATUS=Virheellinen pyyntö\r\n";
        }
        boolean text = a instanceof String;
        byte[] out = text ? ((String) a).getBytes(StandardCharsets.UTF_8) : (byte[]) a;
        ex.getResponseHeaders().add("Content-Type", text ? "text/plain; charset=UTF-8" : "application/octet-stream");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
      } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/stream/")) {
        stream(ex, recs, path.substring(8), form(body, "UTF-8").get("bitrate"));
      } else {
        ex.sendResponseHeaders(404, -1);
      }
    } finally {
      ex.close();
    }
  }

  /** Placeholder bytes paced at the bitrate (kbit/s), for at most 10 minutes: only what GetMedia hands out. */
  private void stream(HttpExchange ex, List<Rec> recs, String linkId, String bitrate) throws IOException {
    int kbit;
    try {
      kbit = Integer.parseInt(bitrate);
      checkPlayable(recs, Integer.parseInt(linkId), kbit);
    } catch (NumberFormatException | Refused e) {
      ex.sendResponseHeaders(404, -1);
      return;
    }
    ex.getResponseHeaders().add("Content-Type", "video/3gpp");
    ex.sendResponseHeaders(200, 0);
    OutputStream out = ex.getResponseBody();
    byte[] chunk = new byte[kbit * 1000 / 8 / 5];
    long end = System.currentTimeMillis() + 600000L;
    try {
      while (running && System.currentTimeMillis() < end) {
        out.write(chunk);
        out.flush();
        Thread.sleep(200L);
      }
      out.close();
    } catch (IOException | InterruptedException e) {
      // the player closed the stream, or the server stopped
    }
  }
}
