// Stands in for the company's REST server (the real one can't be had here): same paths and JSON, data kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AbsenServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Set<String> ABSEN_TIPE = Set.of("in", "out", "breakin", "breakout");
    private static final Set<String> IJIN_TIPE = Set.of("cuti", "izin", "sakit", "telat", "konfirmasi", "lembur");

    private final Properties data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private boolean paid;
    private int accountSeq, ijinSeq, fileSeq;
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private final List<Map<String, String>> absensi = new ArrayList<>();
    private final List<Map<String, String>> ijin = new ArrayList<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private static class Fail extends RuntimeException {
        Fail(String detail) { super(detail); }
    }

    private AbsenServer(Properties data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static AbsenServer start(int port) {
        String path = System.getProperty("absen.data", "stubs/server/company.properties");
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(r);
            return new AbsenServer(p, port);
        } catch (IOException e) {
            throw new IllegalStateException("AbsenServer: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // Billing is never settled over HTTP: only a test's own call marks the company as paid.
    public synchronized void setPaid(String kode, boolean paid) {
        if (!data.getProperty("kode").equals(kode)) throw new IllegalArgumentException("unknown company " + kode);
        this.paid = paid;
    }

    // HR deciding on a permission; id = 1 for the first permission stored by this server, 2 for the next, ...
    public synchronized void setIzinStatus(int id, String status) {
        if (!Set.of("waiting", "approved", "unapproved").contains(status)) throw new IllegalArgumentException(status);
        for (Map<String, String> i : ijin) {
            if (i.get("id").equals(String.valueOf(id))) { i.put("status", status); return; }
        }
        throw new IllegalArgumentException("unknown permission " + id);
    }

    public static void main(String[] args) throws Exception {
        int port = URI.create(System.getProperty("absen.server", "http://127.0.0.1:8080/")).getPort();
        start(port == -1 ? 80 : port);
        Thread.currentThread().join();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (method.equals("POST")) parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            if (method.equals("GET") && path.startsWith("filesupload/")) {
                byte[] b = files.get(path.substring("filesupload/".length()));
                send(ex, b == null ? 404 : 200, b == null ? "text/plain" : "image/jpeg", b == null ? "Not found".getBytes() : b);
            } else if (method.equals("GET") && path.equals("rest_hrd/detail_gaji")) {
                byte[] pdf = slipPdf(p.getOrDefault("id", ""));
                send(ex, pdf == null ? 404 : 200, pdf == null ? "text/plain" : "application/pdf", pdf == null ? "Slip tidak ditemukan".getBytes() : pdf);
            } else {
                String json;
                try {
                    json = route(method + " " + path, p);
                } catch (Fail f) {
                    json = err(f.getMessage());
                }
                if (json == null) send(ex, 404, "text/plain", "Not found".getBytes());
                else send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private String route(String key, Map<String, String> p) {
        switch (key) {
            case "GET rest_adv/check_version":
                return data.getProperty("versi").equals(p.get("versi")) ? ok() : err("Versi aplikasi sudah usang");
            case "GET rest_adv/cek_kode":
                return data.getProperty("kode").equals(p.get("kode")) ? ok("nama_perusahaan", data.getProperty("nama_perusahaan")) : err("Kode perusahaan tidak valid");
            case "POST rest_login/login": return login(p);
            case "POST rest_login/daftar": return daftar(p);
            case "POST rest_login/cek_email_imei": return cekEmailImei(p);
            case "GET rest_login/cek_pembayaran": return cekPembayaran(p);
            case "POST rest_login/update_detail": return updateDetail(p);
            case "POST rest_absensi/insert": return insertAbsen(p);
            case "GET rest_absensi": return listOf(absensi, p.get("id"), Integer.MAX_VALUE, "date", "time", "status", "telat", "foto", "location");
            case "GET rest_absensi/detail_shift": {
                account(p.get("id_karyawan"));
                return ok("time_start", data.getProperty("time_start"), "time_end", data.getProperty("time_end"),
                        "rest_start", data.getProperty("rest_start"), "rest_end", data.getProperty("rest_end"));
            }
            case "POST rest_ijin/insert": return insertIjin(p);
            case "GET rest_ijin/data_ijin_member": return listOf(ijin, p.get("id_karyawan"), Integer.MAX_VALUE, IJIN_FIELDS);
            case "GET rest_ijin/data_ijin_member_dashboard": return listOf(ijin, p.get("id_karyawan"), 5, IJIN_FIELDS);
            case "GET rest_adv/all_news": {
                if (!data.getProperty("id_perusahaan").equals(p.get("id_perusahaan"))) return "[]";
                return "[" + obj("title", data.getProperty("news.title"), "content", data.getProperty("news.content"),
                        "date", data.getProperty("news.date"), "time", data.getProperty("news.time"),
                        "first_name", data.getProperty("news.first_name"), "foto", data.getProperty("news.foto")) + "]";
            }
            case "GET rest_adv/dashboard_member": return dashboard(p);
            case "GET rest_adv/gaji_per_karyawan": return gaji(p);
            case "POST rest_adv/save_feedback": {
                if (blank(p, "name", "email", "feedback")) throw new Fail("Mohon isi semua field!");
                feedback.add(Map.of("name", p.get("name"), "email", p.get("email"), "feedback", p.get("feedback")));
                return ok();
            }
            default: return null;
        }
    }

    private static final String[] IJIN_FIELDS = {"tipe", "date", "time", "status", "notes", "notes_admin", "first_name", "date_start", "date_end", "time_khusus", "foto"};

    private String login(Map<String, String> p) {
        Map<String, String> a = byEmail(p.get("email"));
        if (a == null || !a.get("password").equals(p.get("password"))) throw new Fail("Email atau password salah");
        return ok("id", a.get("id"), "email", a.get("email"), "id_perusahaan", data.getProperty("id_perusahaan"),
                "nama_perusahaan", data.getProperty("nama_perusahaan"), "nama_depan", a.get("first_name"), "foto", a.get("foto"));
    }

    private String daftar(Map<String, String> p) {
        if (blank(p, "kode", "nama", "email", "password")) throw new Fail("Mohon isi semua field!");
        if (!data.getProperty("kode").equals(p.get("kode"))) throw new Fail("Kode perusahaan tidak valid");
        if (byEmail(p.get("email")) != null) throw new Fail("Email sudah terdaftar");
        Map<String, String> a = new HashMap<>();
        a.put("id", String.valueOf(++accountSeq));
        a.put("email", p.get("email").trim());
        a.put("password", p.get("password"));
        a.put("first_name", p.get("nama").trim());
        a.put("no_hp", "");
        a.put("alamat", "");
        a.put("foto", "null");
        a.put("imei", "");
        accounts.put(a.get("id"), a);
        return ok();
    }

    private String cekEmailImei(Map<String, String> p) {
        Map<String, String> a = byEmail(p.get("email"));
        if (a == null) throw new Fail("Email tidak terdaftar");
        String imei = p.getOrDefault("imei", "");
        if (a.get("imei").isEmpty()) a.put("imei", imei);
        else if (!a.get("imei").equals(imei)) throw new Fail("Akun ini sudah terdaftar di perangkat lain");
        if (a.get("no_hp").isEmpty() || a.get("alamat").isEmpty()) return obj("error", "detail");
        return ok("nama", a.get("first_name"), "foto", a.get("foto"));
    }

    private String cekPembayaran(Map<String, String> p) {
        if (byEmail(p.get("email")) == null) throw new Fail("Email tidak terdaftar");
        return paid ? ok() : err("Perusahaan belum membayar tagihan");
    }

    private String updateDetail(Map<String, String> p) {
        Map<String, String> a = account(p.get("id"));
        if (blank(p, "nama", "no_hp", "alamat")) throw new Fail("Mohon isi semua field!");
        String foto = savePhoto("foto_profile", p.getOrDefault("foto", ""), "profile_" + a.get("id"));
        a.put("first_name", p.get("nama").trim());
        a.put("no_hp", p.get("no_hp").trim());
        a.put("alamat", p.get("alamat").trim());
        if (foto != null) a.put("foto", foto);
        return ok("nama", a.get("first_name"), "foto", a.get("foto"));
    }

    private String insertAbsen(Map<String, String> p) {
        Map<String, String> a = account(p.get("id"));
        String tipe = p.getOrDefault("tipe", "");
        if (!ABSEN_TIPE.contains(tipe)) throw new Fail("Tipe absensi tidak valid");
        if (!p.getOrDefault("location", "").matches("-?\\d+(\\.\\d+)?, -?\\d+(\\.\\d+)?")) throw new Fail("Lokasi tidak valid");
        String foto = savePhoto("foto_absensi", p.getOrDefault("foto", ""), "absen_" + a.get("id"));
        LocalDateTime now = LocalDateTime.now().withNano(0);
        boolean late = tipe.equals("in") && now.toLocalTime().isAfter(LocalTime.parse(data.getProperty("time_start")))
                || tipe.equals("breakout") && now.toLocalTime().isAfter(LocalTime.parse(data.getProperty("rest_end")));
        Map<String, String> r = new HashMap<>();
        r.put("karyawan", a.get("id"));
        r.put("date", now.format(DATE));
        r.put("time", now.format(TIME));
        r.put("status", tipe);
        r.put("telat", late ? "y" : "n");
        r.put("foto", foto == null ? "" : foto);
        r.put("location", p.get("location"));
        absensi.add(r);
        return ok();
    }

    private String insertIjin(Map<String, String> p) {
        Map<String, String> a = account(p.get("id"));
        String tipe = p.getOrDefault("tipe", "");
        if (!IJIN_TIPE.contains(tipe)) throw new Fail("Tipe izin tidak valid");
        String ds = p.getOrDefault("date_start", ""), de = p.getOrDefault("date_end", ""), tk = p.getOrDefault("time_khusus", "");
        boolean range = tipe.equals("cuti") || tipe.equals("izin") || tipe.equals("sakit");
        if (range && (ds.isEmpty() || de.isEmpty()) || !tipe.equals("telat") && ds.isEmpty()) throw new Fail("Tanggal harus diisi");
        LocalDate start = ds.isEmpty() ? null : date(ds), end = de.isEmpty() ? null : date(de);
        if (start != null && end != null && end.isBefore(start)) throw new Fail("Tanggal tidak valid");
        if (tipe.equals("lembur") && !tk.matches("\\d{1,2}:[0-5]\\d")) throw new Fail("Durasi lembur tidak valid");
        String foto = savePhoto("foto_ijin", p.getOrDefault("foto", ""), "ijin_" + a.get("id"));
        LocalDateTime now = LocalDateTime.now();
        Map<String, String> r = new HashMap<>();
        r.put("id", String.valueOf(++ijinSeq));
        r.put("karyawan", a.get("id"));
        r.put("tipe", tipe);
        r.put("date", now.format(DATE));
        r.put("time", now.format(TIME));
        r.put("status", "waiting");
        r.put("notes", p.getOrDefault("notes", ""));
        r.put("notes_admin", "null");
        r.put("first_name", a.get("first_name"));
        r.put("date_start", ds);
        r.put("date_end", de);
        r.put("time_khusus", tk.isEmpty() ? "null" : tk);
        r.put("foto", foto == null ? "null" : foto);
        ijin.add(r);
        return ok();
    }

    private String dashboard(Map<String, String> p) {
        String id = account(p.get("id")).get("id");
        Map<String, Long> days = new HashMap<>();
        for (Map<String, String> i : ijin) {
            if (!i.get("karyawan").equals(id) || !i.get("status").equals("approved")) continue;
            LocalDate s = date(i.get("date_start")), e = i.get("date_end").isEmpty() ? s : date(i.get("date_end"));
            days.merge(i.get("tipe"), ChronoUnit.DAYS.between(s, e) + 1, Long::sum);
        }
        String month = LocalDate.now().format(DATE).substring(3);
        int telat = 0, bulan = 0, all = 0;
        for (Map<String, String> r : absensi) {
            if (!r.get("karyawan").equals(id)) continue;
            all++;
            if (r.get("telat").equals("y")) telat++;
            if (r.get("date").endsWith(month)) bulan++;
        }
        return obj("tCuti", "" + days.getOrDefault("cuti", 0L), "tIjin", "" + days.getOrDefault("izin", 0L), "tSakit", "" + days.getOrDefault("sakit", 0L),
                "tTelat", "" + telat, "bln_t_all", "" + bulan, "absensi_all", "" + all);
    }

    private String gaji(Map<String, String> p) {
        Map<String, String> a = account(p.get("id_karyawan"));
        if (!data.getProperty("id_perusahaan").equals(p.get("id_perusahaan"))) throw new Fail("Perusahaan tidak valid");
        int bulan, tahun;
        try {
            bulan = Integer.parseInt(p.getOrDefault("bulan", ""));
            tahun = Integer.parseInt(p.getOrDefault("tahun", ""));
        } catch (NumberFormatException e) {
            throw new Fail("Periode tidak valid");
        }
        Map<String, String> s = slip(a, bulan, tahun);
        if (s == null) throw new Fail("Data gaji bulan ini belum tersedia");
        return ok("id", s.get("id"), "first_name", a.get("first_name"), "lamakerja", s.get("lamakerja"), "lamalembur", s.get("lamalembur"),
                "gPokok", s.get("gPokok"), "gLembur", s.get("gLembur"), "tGaji", s.get("tGaji"));
    }

    // Salary of one employee for one month, or null when no day was worked.
    private Map<String, String> slip(Map<String, String> a, int bulan, int tahun) {
        String period = String.format("%02d-%04d", bulan, tahun);
        Set<String> worked = new HashSet<>();
        for (Map<String, String> r : absensi) {
            if (r.get("karyawan").equals(a.get("id")) && r.get("status").equals("in") && r.get("date").endsWith(period)) worked.add(r.get("date"));
        }
        if (worked.isEmpty()) return null;
        int minutes = 0;
        for (Map<String, String> i : ijin) {
            if (i.get("karyawan").equals(a.get("id")) && i.get("tipe").equals("lembur") && i.get("status").equals("approved") && i.get("date_start").endsWith(period)) {
                String[] hm = i.get("time_khusus").split(":");
                minutes += Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
            }
        }
        BigDecimal pokok = new BigDecimal(data.getProperty("gaji_harian")).multiply(BigDecimal.valueOf(worked.size())).setScale(2, RoundingMode.HALF_UP);
        BigDecimal lembur = new BigDecimal(data.getProperty("lembur_per_jam")).multiply(BigDecimal.valueOf(minutes)).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);
        Map<String, String> s = new HashMap<>();
        s.put("id", a.get("id") + "-" + period);
        s.put("period", period);
        s.put("lamakerja", String.valueOf(worked.size()));
        s.put("lamalembur", minutes / 60 + ":" + String.format("%02d", minutes % 60));
        s.put("gPokok", pokok.toPlainString());
        s.put("gLembur", lembur.toPlainString());
        s.put("tGaji", pokok.add(lembur).toPlainString());
        return s;
    }

    private byte[] slipPdf(String slipId) {
        String[] part = slipId.split("-");
        if (part.length != 3 || !accounts.containsKey(part[0]) || !part[1].matches("\\d{1,2}") || !part[2].matches("\\d{4}")) return null;
        Map<String, String> a = accounts.get(part[0]);
        Map<String, String> s = slip(a, Integer.parseInt(part[1]), Integer.parseInt(part[2]));
        if (s == null) return null;
        return pdf(List.of("SLIP GAJI", data.getProperty("nama_perusahaan"), "Karyawan: " + a.get("first_name") + " (" + a.get("email") + ")",
                "Periode: " + s.get("period"), "Hari kerja: " + s.get("lamakerja") + " hari", "Lembur: " + s.get("lamalembur"),
                "Gaji pokok: Rp " + s.get("gPokok"), "Gaji lembur: Rp " + s.get("gLembur"), "Total gaji: Rp " + s.get("tGaji")));
    }

    // One A4 page of Helvetica text lines; ASCII only, so char offsets are byte offsets.
    private static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td");
        for (String l : lines) c.append("\n(").append(l.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*");
        c.append("\nET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // Stores a Base64 JPEG as <folder>/<file> and <folder>/thumb/<file>; null when none was sent.
    private String savePhoto(String folder, String base64, String prefix) {
        if (base64.isEmpty()) return null;
        byte[] b;
        try {
            b = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Fail("Foto tidak valid");
        }
        if (b.length < 3 || (b[0] & 0xff) != 0xFF || (b[1] & 0xff) != 0xD8) throw new Fail("Foto tidak valid");
        String name = prefix + "_" + (++fileSeq) + ".jpg";
        files.put(folder + "/" + name, b);
        files.put(folder + "/thumb/" + name, b);
        return name;
    }

    private String listOf(List<Map<String, String>> rows, String karyawan, int max, String... fields) {
        List<String> out = new ArrayList<>();
        for (int i = rows.size() - 1; i >= 0 && out.size() < max; i--) {
            Map<String, String> r = rows.get(i);
            if (!r.get("karyawan").equals(karyawan)) continue;
            String[] kv = new String[fields.length * 2];
            for (int f = 0; f < fields.length; f++) { kv[2 * f] = fields[f]; kv[2 * f + 1] = r.get(fields[f]); }
            out.add(obj(kv));
        }
        return "[" + String.join(",", out) + "]";
    }

    private Map<String, String> account(String id) {
        Map<String, String> a = id == null ? null : accounts.get(id);
        if (a == null) throw new Fail("Karyawan tidak ditemukan");
        return a;
    }

    private Map<String, String> byEmail(String email) {
        if (email == null) return null;
        for (Map<String, String> a : accounts.values()) if (a.get("email").equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s, DATE);
        } catch (DateTimeParseException e) {
            throw new Fail("Tanggal tidak valid");
        }
    }

    private static boolean blank(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.getOrDefault(k, "").trim().isEmpty()) return true;
        return false;
    }

    private static void parseForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static String ok(String... kv) {
        String[] all = new String[kv.length + 2];
        all[0] = "error";
        all[1] = "no";
        System.arraycopy(kv, 0, all, 2, kv.length);
        return obj(all);
    }

    private static String err(String detail) {
        return obj("error", "yes", "error_detail", detail);
    }

    private static String obj(String... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) b.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        return b.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : (s == null ? "null" : s).toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
