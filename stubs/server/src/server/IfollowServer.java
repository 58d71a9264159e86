/*
 * A small working replacement of the app's server, for running and testing the app here
 * (R.string.website = http://localhost:8080). It follows the protocol the client code reads: form POSTs to
 * /im/ifw_usr.asp, ifw_grp.asp, ifw_msg.asp, ifw_ctrl.asp, ifw_tch.asp and ifw_err_log.asp are answered
 * from its own memory (users, follows, message queues, positions, time windows, guardian phones,
 * teachers, error logs); nothing is canned and nothing is kept after it stops. GETs serve the files folder
 * (version files, help page, placeholder apk, pay images and the share page wx.htm); /ifollow_update/sethelp.zip is
 * zipped on request from files/ifollow_update/sethelp/.
 *
 * Run: java stubs/server/src/server/IfollowServer.java [port, default 8080] [files dir, default stubs/server/files]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class IfollowServer {
    private static final class User {
        String id, name, password, tel, imei, sellerId, vipDate;
    }

    private final int port;
    private final Path root;
    private HttpServer server;
    private ExecutorService pool;

    private int nextUserId = 1001, nextNo = 1;
    private final Map<String, User> usersById = new LinkedHashMap<>();
    private final Map<String, User> usersByName = new HashMap<>();
    private final Map<String, Set<String>> follows = new HashMap<>();      // parent id -> child ids
    private final Map<String, List<String>> queues = new HashMap<>();      // user id -> messages
    private final Map<String, String[]> positions = new HashMap<>();       // lat, lng, time, accuracy
    private final Map<String, List<String[]>> windows = new HashMap<>();   // no, kind, repeat, begin, end
    private final Map<String, List<String[]>> phones = new HashMap<>();    // no, phone
    private final Map<String, String> teachers = new HashMap<>();          // user id -> teacher id
    private final Map<String, String> errorLogs = new LinkedHashMap<>();   // file name -> body

    public IfollowServer(int port, File filesDir) {
        this.port = port;
        this.root = filesDir.toPath().toAbsolutePath().normalize();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/files");
        new IfollowServer(port, dir).start();
        System.out.println("IfollowServer on http://localhost:" + port + "/ serving " + dir);
    }

    public synchronized void start() {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "IfollowServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** For tests only: the one way to extend a user's VIP date (y/M/d). */
    public synchronized void setVipDate(String userName, String yMd) {
        User u = usersByName.get(userName);
        if (u == null) throw new IllegalArgumentException("no user " + userName);
        u.vipDate = yMd;
    }

    /** The error logs the app has posted, by file name. */
    public synchronized Map<String, String> errorLogs() {
        return new LinkedHashMap<>(errorLogs);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/im/")) {
                Map<String, String> p = new HashMap<>();
                parseForm(ex.getRequestURI().getRawQuery(), p);
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
                String reply;
                synchronized (this) {
                    reply = api(path.substring(4), p);
                }
                if (reply == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ifollow_update/sethelp.zip")) {
                byte[] zip = zipSetHelp();
                if (zip == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/zip", zip);
            } else {
                Path f = root.resolve(path.substring(1)).normalize();
                if (!f.startsWith(root) || !Files.isRegularFile(f))
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(f.getFileName().toString()), Files.readAllBytes(f));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) ex.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (n.endsWith(".htm") || n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** The callers do not encode their values, so '&' only splits where a field name and '=' follow. */
    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&(?=[A-Za-z_][A-Za-z0-9_]*=)")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s; // a raw '%' in an unencoded text
        }
    }

    private byte[] zipSetHelp() throws IOException {
        Path dir = root.resolve("ifollow_update/sethelp");
        if (!Files.isDirectory(dir)) return null;
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                zip.putNextEntry(new ZipEntry("sethelp/" + dir.relativize(f).toString().replace(File.separatorChar, '/')));
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- the protocol; called with the server's lock held ----

    private String api(String page, Map<String, String> p) {
        String oper = v(p, "Oper");
        switch (page) {
            case "ifw_usr.asp": return users(oper, p);
            case "ifw_grp.asp": return follows(oper, p);
            case "ifw_msg.asp": return messages(oper, p);
            case "ifw_ctrl.asp": return controls(oper, p);
            case "ifw_tch.asp": return teachers(oper, p);
            case "ifw_err_log.asp":
                errorLogs.put(v(p, "FileName"), v(p, "FileBody"));
                System.out.println("IfollowServer: error log " + v(p, "FileName") + ", " + v(p, "FileBody").length() + " chars");
                return "1";
            default: return null;
        }
    }

    private static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null ? "" : s;
    }

    private String users(String oper, Map<String, String> p) {
        User u = usersByName.get(v(p, "UserName"));
        switch (oper) {
            case "login":
                if (u == null || !u.password.equals(v(p, "Password"))) return "0";
                String friends = friends(u.id);
                return "1|" + u.id + "|" + u.vipDate + "|" + u.tel + (friends.isEmpty() ? "" : "^" + friends);
            case "registe": {
                if (u != null) return "1";
                String imei = v(p, "Imei");
                for (User o : usersById.values())
                    if (!imei.isEmpty() && imei.equals(o.imei)) return "2" + o.name;
                u = new User();
                u.id = String.valueOf(nextUserId++);
                u.name = v(p, "UserName");
                u.password = v(p, "Password");
                u.tel = v(p, "Tel");
                u.imei = imei;
                u.sellerId = v(p, "SellerID");
                u.vipDate = LocalDate.now().format(DateTimeFormatter.ofPattern("y/M/d"));
                usersById.put(u.id, u);
                usersByName.put(u.name, u);
                return "0";
            }
            case "repassword":
                if (u == null) return "0";
                u.password = v(p, "Password");
                u.tel = v(p, "Tel");
                return "1";
            case "initpassword":
                if (u == null || !u.tel.equals(v(p, "Tel"))) return "0";
                u.password = v(p, "Password");
                return "1";
            case "getfriend": {
                User me = usersById.get(v(p, "ID"));
                if (me == null) me = u;
                return me == null ? "0" : "1^" + friends(me.id);
            }
            default: return "0";
        }
    }

    /** The users that id follows, as id|name|vipDate joined by '#'. */
    private String friends(String id) {
        List<String> out = new ArrayList<>();
        for (String c : follows.getOrDefault(id, new LinkedHashSet<>())) {
            User f = usersById.get(c);
            out.add(f.id + "|" + f.name + "|" + f.vipDate);
        }
        return String.join("#", out);
    }

    private List<String> followersOf(String id) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : follows.entrySet())
            if (e.getValue().contains(id)) out.add(e.getKey());
        return out;
    }

    private String follows(String oper, Map<String, String> p) {
        switch (oper) {
            case "add": {
                User child = usersByName.get(v(p, "UserName"));
                String parent = v(p, "ParentID");
                if (child == null || !child.password.equals(v(p, "Password"))
                        || !usersById.containsKey(parent) || parent.equals(child.id)) return "0";
                follows.computeIfAbsent(parent, k -> new LinkedHashSet<>()).add(child.id);
                return "1";
            }
            case "del": {
                Set<String> children = follows.get(v(p, "ID"));
                if (children != null) children.remove(v(p, "FriendID"));
                return "1";
            }
            default: return "0";
        }
    }

    private String messages(String oper, Map<String, String> p) {
        String id = v(p, "ID"), usr = v(p, "usrID");
        switch (oper) {
            case "recive": {
                List<String> q = queues.remove(id);
                return "1" + (q == null ? "" : String.join("@%", q));
            }
            case "send": {
                String msg = v(p, "Msg");
                if (msg.isEmpty()) return "0";
                Set<String> to = new LinkedHashSet<>();
                if (!usr.isEmpty()) to.add(usr);
                else to.addAll(followersOf(id));
                String[] f = msg.split("\\^", 3);
                if (f[0].equals("27") && f.length > 1) { // windows/phones also reach the child's other followers
                    to.add(f[1]);
                    for (String o : followersOf(f[1])) if (!o.equals(id)) to.add(o);
                }
                for (String t : to)
                    if (usersById.containsKey(t)) queues.computeIfAbsent(t, k -> new ArrayList<>()).add(msg);
                return "1";
            }
            case "getusrcurmsg": {
                String[] pos = positions.get(usr);
                if (pos == null) return "0";
                return "1^" + usr + "^" + block("1", windowsOf(usr, "1")) + "^" + block("2", windowsOf(usr, "2"))
                        + "^" + pos[0] + "^" + pos[1] + "^" + pos[2] + "^" + block("3", phonesOf(usr)) + "^^" + pos[3];
            }
            case "pos": {
                if (!usersById.containsKey(id)) return "0";
                long time;
                try {
                    time = Long.parseLong(v(p, "Time").trim());
                    if (time > 100_000_000_000L) time /= 1000; // given in milliseconds
                } catch (NumberFormatException e) {
                    time = System.currentTimeMillis() / 1000;
                }
                long acc;
                try {
                    acc = Math.round(Double.parseDouble(v(p, "Acc")));
                } catch (NumberFormatException e) {
                    acc = 0;
                }
                positions.put(id, new String[]{v(p, "Lat"), v(p, "Lng"), String.valueOf(time), String.valueOf(acc)});
                return "1";
            }
            default: return "0";
        }
    }

    /** kind|a|b|… or an empty field when there is nothing. */
    private static String block(String kind, List<String> items) {
        return items.isEmpty() ? "" : kind + "|" + String.join("|", items);
    }

    private List<String> windowsOf(String usr, String kind) {
        List<String> out = new ArrayList<>();
        for (String[] w : windows.getOrDefault(usr, new ArrayList<>()))
            if (w[1].equals(kind)) out.add(w[2] + "|" + w[3] + "|" + w[4]);
        return out;
    }

    private List<String> phonesOf(String usr) {
        List<String> out = new ArrayList<>();
        for (String[] ph : phones.getOrDefault(usr, new ArrayList<>())) out.add(ph[1]);
        return out;
    }

    private String controls(String oper, Map<String, String> p) {
        String usr = v(p, "usrID");
        switch (oper) {
            case "gettime": return list(windows.get(usr)); // All=1 (both kinds) is all the callers send
            case "settime": {
                String kind = v(p, "Kind"), repeat = v(p, "Repeat"), begin = v(p, "Begin"), end = v(p, "End");
                if (!kind.matches("[12]") || !repeat.matches("[01]{7}") || !begin.matches("\\d+") || !end.matches("\\d+"))
                    return "0";
                return save(windows, usr, v(p, "CtrlNO"), kind, repeat, begin, end);
            }
            case "deltime": return remove(windows, usr, v(p, "CtrlNO"));
            case "getphone": return list(phones.get(usr));
            case "setphone": {
                String phone = v(p, "Phone").trim();
                return phone.isEmpty() ? "0" : save(phones, usr, v(p, "NO"), phone);
            }
            case "delphone": return remove(phones, usr, v(p, "NO"));
            default: return "0";
        }
    }

    private static String list(List<String[]> records) {
        if (records == null || records.isEmpty()) return "0";
        StringBuilder sb = new StringBuilder("1");
        for (String[] r : records) sb.append('^').append(String.join("|", r));
        return sb.toString();
    }

    /** Updates record no of usr, or adds a new record (no 0 or unknown); returns its number. */
    private String save(Map<String, List<String[]>> m, String usr, String no, String... values) {
        List<String[]> records = m.computeIfAbsent(usr, k -> new ArrayList<>());
        String[] rec = new String[values.length + 1];
        System.arraycopy(values, 0, rec, 1, values.length);
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i)[0].equals(no)) {
                rec[0] = no;
                records.set(i, rec);
                return no;
            }
        }
        rec[0] = String.valueOf(nextNo++);
        records.add(rec);
        return rec[0];
    }

    private static String remove(Map<String, List<String[]>> m, String usr, String no) {
        List<String[]> records = m.get(usr);
        if (records != null) records.removeIf(r -> r[0].equals(no));
        return "1";
    }

    private String teachers(String oper, Map<String, String> p) {
        String usr = v(p, "usrID");
        switch (oper) {
            case "set": {
                User t = usersByName.get(v(p, "Teacher"));
                if (t == null) return "0";
                teachers.put(usr, t.id);
                return t.id;
            }
            case "del":
                teachers.remove(usr);
                return "1";
            case "get": {
                User t = usersById.get(teachers.get(usr));
                return t == null ? "0" : "1|" + t.id + "|" + t.name;
            }
            default: return "0";
        }
    }
}
