// Stand-in for the forum server the app talks to: its /new_app_resources/*.php calls, images and avatars, the market
// update check and the profile picture upload (the two fixed hosts reach it as an HTTP proxy). Every answer is
// computed from in-memory state, loaded at start from stubs/server/seed.txt and stubs/server/images/.
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ForumServer implements HttpHandler {
	public static class User {
		public String id, name, password, email, level, modFor, color, tagline, location, about, birthday, gender;
		public boolean banned;
		public User(String... f) { id = f[0]; name = f[1]; password = f[2]; email = f[3]; level = f[4]; modFor = f[5]; color = f[6]; tagline = f[7]; location = f[8]; about = f[9]; birthday = f[10]; gender = f[11]; }
	}
	public static class Subforum {
		public String id, name, description, icon, category, background;
		public Subforum(String... f) { id = f[0]; name = f[1]; description = f[2]; icon = f[3]; category = f[4]; background = f[5]; }
	}
	public static class Category {
		public String sub, id, name, description, icon, background;
		public Category(String... f) { sub = f[0]; id = f[1]; name = f[2]; description = f[3]; icon = f[4]; background = f[5]; }
	}
	/** A thread is its first post (parent "0"); replies have the thread's id as parent. */
	public static class Post {
		public String id, sub, cat, parent, author, time, subject, text, picture;
		public boolean locked, sticky;
		public Post(String... f) { id = f[0]; sub = f[1]; cat = f[2]; parent = f[3]; author = f[4]; time = f[5]; subject = f[6]; text = f[7]; picture = f[8]; locked = f[9].equals("1"); sticky = f[10].equals("1"); }
	}
	public static class Mail {
		public String from, to, time, text;
		public boolean read;
		public Mail(String... f) { from = f[0]; to = f[1]; time = f[2]; read = f[3].equals("1"); text = f[4]; }
	}
	public static class Status {
		public String user, time, text;
		public Status(String... f) { user = f[0]; time = f[1]; text = f[2]; }
	}

	public final List<User> users = new ArrayList<>();
	public final List<Subforum> subforums = new ArrayList<>();
	public final List<Category> categories = new ArrayList<>();
	public final List<Post> posts = new ArrayList<>();
	public final List<Mail> mail = new ArrayList<>();
	public final List<Status> statuses = new ArrayList<>();
	/** user id to the ids that user follows, and user id to favorite category ids */
	public final Map<String, Set<String>> follows = new HashMap<>(), favorites = new HashMap<>();
	/** user name to the password last "mailed" to that user */
	public final Map<String, String> outbox = new LinkedHashMap<>();
	/** served files by path: the seed's images and uploaded avatars (/images/icons/u<ID>.jpg) */
	public final Map<String, byte[]> files = new HashMap<>();
	/** app id to its latest version, for check_for_updates */
	public final Map<String, String> versions = new HashMap<>();
	/** each request's path and query, as a server's access log keeps them */
	public final List<String> log = new ArrayList<>();
	private final Set<String> paid = new HashSet<>();
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		ForumServer s = start(Integer.parseInt(args[0]));
		System.out.println("Forum server stand-in running. Server Settings address: " + s.url());
		System.out.println("Fixed hosts: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=" + s.port());
	}

	public static ForumServer start(int port) throws IOException {
		ForumServer s = new ForumServer();
		s.load(Paths.get("stubs/server"));
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s);
		s.http.start();
		return s;
	}

	public int port() { return http.getAddress().getPort(); }
	public String url() { return "http://localhost:" + port(); }
	public void stop() { http.stop(0); }
	/** Billing stand-in: the only way to make check_noads answer "1". */
	public synchronized void markPaid(String userId) { paid.add(userId); }

	private void load(Path dir) throws IOException {
		for (String l : Files.readAllLines(dir.resolve("seed.txt"))) {
			if (l.isBlank() || l.startsWith("#")) continue;
			String[] f = l.split("\\|", -1), r = Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
				case "user" -> users.add(new User(r));
				case "sub" -> subforums.add(new Subforum(r));
				case "cat" -> categories.add(new Category(r));
				case "post" -> posts.add(new Post(r));
				case "mail" -> mail.add(new Mail(r));
				case "status" -> statuses.add(new Status(r));
				case "follow" -> set(follows, f[1]).add(f[2]);
				case "fav" -> set(favorites, f[1]).add(f[2]);
				case "version" -> versions.put(f[1], f[2]);
			}
		}
		Path img = dir.resolve("images");
		try (Stream<Path> s = Files.walk(img)) {
			for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
				String k = "/" + img.relativize(p).toString().replace('\\', '/');
				files.put(k.startsWith("/uploads/") ? k : "/images" + k, Files.readAllBytes(p));
			}
		}
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), ct = ex.getRequestHeaders().getFirst("Content-Type");
		log.add(ex.getRequestURI().toString());
		byte[] body = ex.getRequestBody().readAllBytes(), out = files.get(path);
		Map<String, String> p = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), p, StandardCharsets.UTF_8);
		if (path.endsWith("/profile_upload.php")) {
			Map<String, byte[]> parts = ct != null && ct.startsWith("multipart/") ? parts(body, ct) : Map.of();
			User u = user(p.get("id"));
			if (u != null && parts.containsKey("uploadedfile") && u.password.equals(new String(parts.getOrDefault("pw", new byte[0]), StandardCharsets.UTF_8)))
				files.put("/images/icons/u" + u.id + ".jpg", parts.get("uploadedfile"));
			out = new byte[0];
		} else if (out == null && path.endsWith(".php")) {
			form(new String(body, StandardCharsets.ISO_8859_1), p, ct != null && ct.contains("charset=") ? Charset.forName(ct.substring(ct.indexOf("charset=") + 8).trim()) : StandardCharsets.UTF_8);
			String r = answer(path.substring(path.lastIndexOf('/') + 1), p, "http://" + ex.getRequestHeaders().getFirst("Host"));
			if (r != null) out = (r.isEmpty() ? r : r + "\n").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg" : "text/html; charset=UTF-8");
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) { if (out != null) os.write(out); }
	}

	private String answer(String name, Map<String, String> p, String host) {
		String id = p.getOrDefault("id", "");
		User me = user(id);
		User auth = me != null && me.password.equals(p.get("pw")) ? me : null;
		List<String> rows = new ArrayList<>();
		switch (name) {
			case "fetch_subforums.php": {
				List<Subforum> l = new ArrayList<>(subforums);
				l.sort(Comparator.comparing(s -> s.category));
				for (Subforum s : l) rows.add(obj("idsubforums", s.id, "name", s.name, "description", s.description, "icon", s.icon, "category", s.category, "app_background", s.background));
				return arr(rows);
			}
			case "fetch_categories.php":
				for (Category c : categories) {
					if (!c.sub.equals(p.get("sub"))) continue;
					List<Post> t = threads(c.sub, c.id);
					rows.add(obj("category", c.id, "category_name", c.name, "last_update", t.isEmpty() ? "n/a" : last(t.get(0)), "description", c.description,
							"subject", t.isEmpty() ? "" : t.get(0).subject, "app_background", c.background, "icon", c.icon));
				}
				return arr(rows);
			case "fetch_threads.php": {
				List<Post> l = threads(p.get("sub"), p.get("cat"));
				l.sort(Comparator.comparing(t -> !t.sticky));
				for (Post t : page(l, p.get("pg"))) {
					User a = user(t.author);
					rows.add(obj("idposts", t.id, "subject", t.subject, "last_maint_date_time", last(t), "username", a.name, "submitter_id", a.id, "color", a.color,
							"locked", t.locked ? "1" : "0", "sticky", t.sticky ? "1" : "0", "replies", String.valueOf(thread(t.id).size() - 1)));
				}
				return arr(rows);
			}
			case "fetch_thread_pagecount.php": return pages(threads(p.get("sub"), p.get("cat")).size());
			case "fetch_posts_new.php":
				for (Post x : page(thread(p.get("thr")), p.get("pg"))) {
					User a = user(x.author);
					rows.add(obj("idposts", x.id, "username", a.name, "submitter_id", a.id, "thumbnail", thumb(host, a.id), "post", x.text, "color", a.color,
							"tagline", a.tagline, "submit_time", x.time, "picture", x.picture, "account_type", a.level, "moderator_for", a.modFor));
				}
				return arr(rows);
			case "fetch_post_pagecount.php": return pages(thread(p.get("thr")).size());
			case "fetch_profile.php":
				if (me != null) rows.add(obj("username", me.name, "birthday", me.birthday, "gender", me.gender, "post_count", String.valueOf(posts.stream().filter(x -> x.author.equals(id)).count()),
						"thumbnail", thumb(host, id), "about", me.about, "tagline", me.tagline, "location", me.location));
				return arr(rows);
			case "followers_count.php": return String.valueOf(follows.values().stream().filter(s -> s.contains(id)).count());
			case "follower_count.php": return String.valueOf(set(follows, id).size());
			case "login.php":
				for (User u : users)
					if (u.name.equalsIgnoreCase(p.getOrDefault("u", "")) && u.password.equals(p.get("p")))
						return u.banned ? "Your account has been banned." : u.id + "###" + u.level + "###" + u.modFor;
				return "Wrong user name or password.";
			case "forgot_password.php":
				for (User u : users)
					if (u.name.equalsIgnoreCase(p.getOrDefault("u", "")) && u.email.equalsIgnoreCase(p.getOrDefault("e", ""))) {
						send(u);
						return "Your password has been sent to " + u.email + ".";
					}
				return "No account matches that user name and e-mail address.";
			case "new_account.php": {
				String u = p.getOrDefault("u", "").trim(), e = p.getOrDefault("e", "").trim();
				if (u.isEmpty()) return "Please choose a user name.";
				if (users.stream().anyMatch(x -> x.name.equalsIgnoreCase(u))) return "That user name is already taken.";
				if (!e.contains("@")) return "Please enter a valid e-mail address.";
				if (!p.getOrDefault("a", "").trim().matches("\\d+")) return "Please enter your age as a number.";
				int n = 5001;
				for (User x : users) n = Math.max(n, Integer.parseInt(x.id) + 1);
				String pw = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
				User x = new User(String.valueOf(n), u, pw, e, "N", "0", "default", "", "", "", "0000-00-00", "M");
				users.add(x);
				send(x);
				return "Account created! Your password has been sent to " + e + ".";
			}
			case "check_noads.php": return paid.contains(id) ? "1" : "0";
			case "check_for_updates.php": return versions.getOrDefault(p.get("app"), "");
			case "add_favorite.php":
			case "remove_favorite.php":
				if (auth == null) return "Not logged in.";
				if (name.startsWith("add")) set(favorites, id).add(p.get("cat")); else set(favorites, id).remove(p.get("cat"));
				return "OK";
			case "fetch_favorites_new.php":
				for (String cid : set(favorites, id)) {
					Category c = category(cid);
					if (c == null) continue;
					Subforum s = subforums.stream().filter(x -> x.id.equals(c.sub)).findFirst().orElse(new Subforum(c.sub, "", "", "n/a", "", "n/a"));
					List<Post> t = threads(c.sub, c.id);
					rows.add(obj("category_name", c.name, "idsubforums", c.sub, "category", c.id, "last_update", t.isEmpty() ? "n/a" : last(t.get(0)), "description", c.description,
							"icon", s.icon, "app_background", s.background, "cat_background", c.background, "cat_icon", c.icon));
				}
				return arr(rows);
			case "delete_thread.php":
			case "sticky_thread.php":
			case "lock_thread.php":
			case "delete_post.php": {
				Post x = post(p.get(name.equals("delete_thread.php") ? "th" : "po"));
				if (x == null || !(mod(auth, x) || name.equals("delete_post.php") && auth != null && auth.id.equals(x.author))) return "You are not allowed to do that.";
				if (name.startsWith("sticky")) x.sticky = !x.sticky;
				else if (name.startsWith("lock")) x.locked = !x.locked;
				else posts.removeAll(x.parent.equals("0") ? thread(x.id) : List.of(x));
				return "Done.";
			}
			case "move_thread.php": {
				Post t = post(id);
				Category c = category(p.get("cat"));
				if (t == null || c == null) return "No such thread or category.";
				for (Post x : thread(t.id)) { x.sub = c.sub; x.cat = c.id; }
				return "Thread moved.";
			}
			case "add_friend.php":
				if (me == null || user(p.get("friend")) == null || id.equals(p.get("friend"))) return "No such user.";
				set(follows, id).add(p.get("friend"));
				return "OK";
			case "delete_follower.php":
				set(follows, id).remove(p.get("fo"));
				return "OK";
			case "fetch_following.php":
				for (String f : set(follows, id)) rows.add(userObj(user(f), host));
				return arr(rows);
			case "search_users.php":
				for (User u : users) if (u.name.toLowerCase().contains(id.replace("333", " ").toLowerCase())) rows.add(userObj(u, host));
				return arr(rows);
			case "ban_user.php": {
				User b = user(p.get("banned"));
				if (auth == null || !admin(auth) || b == null) return "You are not allowed to do that.";
				b.banned = true;
				return "User banned.";
			}
			case "fetch_statuses.php":
				if (auth != null) {
					List<Status> l = new ArrayList<>(statuses);
					Collections.reverse(l);
					l.sort(Comparator.comparing((Status s) -> s.time).reversed());
					for (Status s : l) {
						if (!s.user.equals(id) && !set(follows, id).contains(s.user)) continue;
						User u = user(s.user);
						rows.add(obj("username", u.name, "idusers", u.id, "thumbnail", thumb(host, u.id), "status", s.text, "color", u.color, "last_mnt_date_time", s.time));
					}
				}
				return arr(rows);
			case "update_status.php":
				if (auth == null || p.getOrDefault("comment", "").isBlank()) return "Not posted.";
				statuses.add(new Status(id, now(), p.get("comment")));
				return "OK";
			case "fetch_mail.php": {
				if (auth == null) return "";
				Map<String, Integer> unread = new LinkedHashMap<>();
				for (int i = mail.size() - 1; i >= 0; i--) {
					Mail m = mail.get(i);
					if (m.to.equals(id)) unread.merge(m.from, m.read ? 0 : 1, Integer::sum);
					else if (m.from.equals(id)) unread.merge(m.to, 0, Integer::sum);
				}
				for (Map.Entry<String, Integer> e : unread.entrySet()) {
					User u = user(e.getKey());
					rows.add(e.getValue() + "###" + u.id + "###" + u.name + "###" + thumb(host, u.id) + "###" + u.color);
				}
				return String.join("@@@", rows);
			}
			case "fetch_conversation.php":
				if (auth != null)
					for (int i = mail.size() - 1; i >= 0; i--) {
						Mail m = mail.get(i);
						if (!between(m, id, p.get("from"))) continue;
						if (m.to.equals(id)) m.read = true;
						rows.add(obj("message", m.text, "mail_from", m.from, "timestamp", m.time));
					}
				return arr(rows);
			case "send_message.php":
				if (auth == null || user(p.get("partner")) == null || p.getOrDefault("comment", "").isBlank()) return "Not sent.";
				mail.add(new Mail(id, p.get("partner"), now(), "0", p.get("comment")));
				return "Sent.";
			case "delete_conversation.php":
				if (auth == null) return "Not logged in.";
				mail.removeIf(m -> between(m, id, p.get("from")));
				return "Deleted.";
			case "edit_profile.php":
				if (auth == null) return "Not logged in.";
				auth.tagline = p.get("tagline"); auth.location = p.get("location"); auth.about = p.get("about"); auth.gender = p.get("gender"); auth.birthday = p.get("birthday");
				return "Profile updated!";
			case "change_password.php":
				if (auth == null || p.getOrDefault("new", "").isEmpty()) return "Your old password does not match.";
				auth.password = p.get("new");
				return "Password changed!";
			case "new_post.php": {
				if (auth == null) return "You must be logged in to post!";
				String type = p.get("type"), pic = p.getOrDefault("picture", "0");
				if (pic.isEmpty() || pic.equals("n/a")) pic = "0";
				if ("3".equals(type)) {
					Post x = post(p.get("parent"));
					if (x == null || !(mod(auth, x) || auth.id.equals(x.author))) return "You are not allowed to edit that post.";
					x.text = p.get("comment"); x.picture = pic;
					return "Post edited!";
				}
				Post t = "1".equals(type) ? null : post(p.get("parent"));
				if (!"1".equals(type) && (t == null || t.locked && !mod(auth, t))) return "That thread is locked or gone.";
				int n = 1;
				for (Post x : posts) n = Math.max(n, Integer.parseInt(x.id) + 1);
				posts.add(t == null ? new Post(String.valueOf(n), p.getOrDefault("sub", ""), p.getOrDefault("cat", ""), "0", id, now(), p.getOrDefault("subject", ""), p.get("comment"), pic, "0", "0")
						: new Post(String.valueOf(n), t.sub, t.cat, t.id, id, now(), "", p.get("comment"), pic, "0", "0"));
				return "Posted!";
			}
			default: return null;
		}
	}

	private User user(String id) { return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null); }
	private Post post(String id) { return posts.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null); }
	private Category category(String id) { return categories.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null); }
	private static boolean admin(User u) { return u.level.equals("D") || u.level.equals("A"); }
	private static boolean mod(User u, Post x) { return u != null && (admin(u) || u.modFor.equals(x.sub) || x.sub.equals("1000") && x.cat.equals(u.id)); }
	private static boolean between(Mail m, String a, String b) { return m.from.equals(a) && m.to.equals(b) || m.from.equals(b) && m.to.equals(a); }
	private static Set<String> set(Map<String, Set<String>> m, String k) { return m.computeIfAbsent(k, x -> new LinkedHashSet<>()); }
	private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
	private static String pages(int n) { return String.valueOf(Math.max(1, (n + 19) / 20)); }

	/** The thread's posts, oldest first. */
	private List<Post> thread(String id) {
		List<Post> l = new ArrayList<>();
		for (Post x : posts) if (x.id.equals(id) || x.parent.equals(id)) l.add(x);
		l.sort(Comparator.comparing(x -> Integer.parseInt(x.id)));
		return l;
	}

	/** The category's threads, newest activity first. */
	private List<Post> threads(String sub, String cat) {
		List<Post> l = new ArrayList<>();
		for (Post x : posts) if (x.parent.equals("0") && x.sub.equals(sub) && x.cat.equals(cat)) l.add(x);
		l.sort(Comparator.comparing(this::last).thenComparing(x -> Integer.parseInt(x.id)).reversed());
		return l;
	}

	private String last(Post t) { return thread(t.id).stream().map(x -> x.time).max(String::compareTo).orElse(t.time); }

	private static <T> List<T> page(List<T> l, String pg) {
		int o = Math.min(l.size(), Math.max(0, pg == null ? 0 : Integer.parseInt(pg)));
		return l.subList(o, Math.min(l.size(), o + 20));
	}

	private String thumb(String host, String uid) { return files.containsKey("/images/icons/u" + uid + ".jpg") ? host + "/images/icons/u" + uid + ".jpg" : "n/a"; }
	private String userObj(User u, String host) { return obj("thumbnail", thumb(host, u.id), "color", u.color, "idusers", u.id, "username", u.name); }

	/**
	 * No e-mail is sent, although the forgot-password and sign-up replies say one was: the
	 * password is only kept in outbox and printed to standard output, where a caller or the
	 * console can read it.
	 */
	private void send(User u) {
		outbox.put(u.name, u.password);
		System.out.println("MAIL to " + u.email + ": your password for " + u.name + " is " + u.password);
	}

	private static void form(String s, Map<String, String> p, Charset cs) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), cs), URLDecoder.decode(kv.substring(i + 1), cs));
		}
	}

	/** The parts of a multipart/form-data body by their names. */
	private static Map<String, byte[]> parts(byte[] body, String ct) {
		String s = new String(body, StandardCharsets.ISO_8859_1), b = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
		Map<String, byte[]> m = new HashMap<>();
		for (int at = s.indexOf(b); at >= 0; ) {
			int head = at + b.length(), a = s.indexOf("\r\n\r\n", head), next = s.indexOf("\r\n" + b, head);
			if (a < 0) break;
			Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(s.substring(head, a));
			if (n.find()) m.put(n.group(1), Arrays.copyOfRange(body, a + 4, next < 0 ? body.length : next));
			at = next < 0 ? -1 : next + 2;
		}
		return m;
	}

	private static String arr(List<String> rows) { return "[" + String.join(",", rows) + "]"; }

	private static String obj(String... kv) {
		StringJoiner j = new StringJoiner(",", "{", "}");
		for (int i = 0; i < kv.length; i += 2) j.add(q(kv[i]) + ":" + q(kv[i + 1]));
		return j.toString();
	}

	private static String q(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : (s == null ? "" : s).toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 32) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.append('"').toString();
	}
}
