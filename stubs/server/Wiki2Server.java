/*
 * Stands in for the app's Wiki2 server, which cannot be had. It answers every command the app
 * sends to wikiApplication.URL_PREFIX ("http://<host>:<port>/wiki2?Command=...") in the byte
 * layouts the app reads, computed from the plain text files of its data folder and from
 * what it has been sent (article views, chat messages and names, Facebook posts). Pictures it
 * names are small solid-colour PNGs it draws itself at /img/<name>.png; plain web pages of its
 * data folder are served at /pages/<file>. Its carrier billing command always refuses.
 *
 * Start from the project folder: java stubs/server/Wiki2Server.java [port] [dataDir]
 * (defaults 8080 and stubs/server/data; port 0 picks a free port).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class Wiki2Server {

	static final int PIC_WIDTH = 80, PIC_HEIGHT = 60;
	static final long DAY = 24L * 60 * 60 * 1000;
	static final int FACEBOOK_POSTS_PER_MINUTE = 3;

	final Path mDataDir;
	// Every article request, oldest first: {title, time}.
	final List<Object[]> mViews = new ArrayList<Object[]>();
	// Chat per topic: messages {user, message}, and who owns each name.
	final Map<String, List<String[]>> mChatMessages = new HashMap<String, List<String[]>>();
	final Map<String, String> mChatNameOwners = new HashMap<String, String>();
	// Times of the recent Facebook posts per Facebook user id.
	final Map<String, List<Long>> mFacebookPosts = new HashMap<String, List<Long>>();
	int mFacebookObjectCount = 0;

	Wiki2Server(Path dataDir) {
		mDataDir = dataDir;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path dataDir = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
		Wiki2Server wiki2Server = new Wiki2Server(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/wiki2", wiki2Server::HandleWiki2);
		server.createContext("/img/", wiki2Server::HandlePicture);
		server.createContext("/pages/", wiki2Server::HandlePage);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Wiki2Server listening on " + server.getAddress().getPort());
		System.out.flush();
	}

	/////////////////////////
	// Requests

	void HandleWiki2(HttpExchange exchange) throws IOException {
		Map<String, String> params = ParseQuery(exchange.getRequestURI().getRawQuery());
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null)
			host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
		String command = params.getOrDefault("Command", "");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String contentType = "application/octet-stream";
		try {
			switch (command) {
			case "Wiki2_GetSettings": WriteSettings(out, host); break;
			case "Wikimobile_GetArticle":
				out.write(ArticlePage(params, host).getBytes(StandardCharsets.UTF_8));
				contentType = "text/html; charset=utf-8";
				break;
			case "Wiki2_GetPopularArticleList": WriteArticleList(out, host, RankByViews(0), params); break;
			case "Wiki2_GetTrendingArticleList":
				long[] timeFrames = { DAY, 7 * DAY, 30 * DAY };
				int tf = Math.max(0, Math.min(2, IntParam(params, "tf", 0)));
				WriteArticleList(out, host, RankByViews(System.currentTimeMillis() - timeFrames[tf]), params);
				break;
			case "Wiki2_GetLiveFeed": WriteArticleList(out, host, LiveFeed(), params); break;
			case "Wiki2_GetNearbyArticleList": WriteNearby(out, host, params); break;
			case "Wiki2_GetNewsSearchResults": WriteLinks(out, host, "news.txt", params); break;
			case "Wiki2_GetImageSearchResults": WriteLinks(out, host, "images.txt", params); break;
			case "Wiki2_GetYouTubeVideos": WriteLinks(out, host, "videos.txt", params); break;
			case "Wiki2_GetTweets": WriteLinks(out, host, "tweets.txt", params); break;
			case "Wiki2_OpenSearch": WriteOpenSearch(out, host, params); break;
			case "Wiki2_GetChatMessages": WriteChatMessages(out, params); break;
			case "Wiki2_PostChatMessage": PostChatMessage(out, params); break;
			case "Wiki2_SaveChatSettings": SaveChatSettings(out, params); break;
			case "Wiki2_GetBannerAd": WriteBannerAd(out, host, params); break;
			case "Wiki2_Facebook": Facebook(out, params); break;
			case "Wiki2_GetNotificationTrayAlert": WriteNotificationTrayAlert(out, host, params); break;
			case "ATTDirectBill":
				// Stands in for a carrier's billing, so it always refuses.
				WriteError(out, "Billing through your carrier is not available.", "Upgrade");
				break;
			default: WriteError(out, "Unknown command: " + command, "Error");
			}
		} catch (Exception e) {
			bytes.reset();
			WriteError(out, e.toString(), "Server error");
			contentType = "application/octet-stream";
		}
		System.out.println(command + " " + params);
		Send(exchange, contentType, bytes.toByteArray());
	}

	void HandlePicture(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/img/".length()).replaceAll("\\.png$", "");
		Send(exchange, "image/png", Picture(name));
	}

	void HandlePage(HttpExchange exchange) throws IOException {
		Path page = mDataDir.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
		Send(exchange, "text/html; charset=utf-8", Files.readAllBytes(page));
	}

	static void Send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> ParseQuery(String rawQuery) {
		Map<String, String> params = new HashMap<String, String>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.put(Decode(pair.substring(0, eq)), Decode(pair.substring(eq + 1)));
			}
		return params;
	}

	static String Decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static int IntParam(Map<String, String> params, String name, int defaultValue) {
		try {
			return Integer.parseInt(params.get(name).trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	static void WriteError(DataOutputStream out, String message, String title) throws IOException {
		out.writeByte(9);
		out.writeUTF(message);
		out.writeUTF(title);
	}

	/////////////////////////
	// Data files: one record a line, fields separated by '|'; blank lines and lines starting
	// with '#' are skipped; "{host}" stands for the host the request was sent to.

	List<String[]> Records(String fileName, String host) throws IOException {
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(mDataDir.resolve(fileName), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#"))
				records.add(line.replace("{host}", host).split("\\|", -1));
		}
		return records;
	}

	static String PictureURL(String host, String name) {
		return name.length() == 0 ? "" : "http://" + host + "/img/" + name + ".png";
	}

	static String ArticleURL(String host, String title) {
		return "http://" + host + "/wiki2?Command=Wikimobile_GetArticle&ot=1&q=1&ti=" + URLEncoder.encode(title, StandardCharsets.UTF_8);
	}

	/////////////////////////
	// Settings

	void WriteSettings(DataOutputStream out, String host) throws IOException {
		Map<String, String> s = Settings(host);
		out.writeByte(0);
		boolean dialog = Boolean.parseBoolean(s.get("dialog"));
		out.writeBoolean(dialog);
		if (dialog) {
			out.writeUTF(s.get("dialog_message"));
			out.writeUTF(s.get("dialog_title"));
			byte[] image = s.get("dialog_image").length() > 0 ? Picture(s.get("dialog_image")) : new byte[0];
			out.writeInt(image.length);
			out.write(image);
			out.writeUTF(s.get("dialog_action"));
			if (s.get("dialog_action").length() > 0) {
				out.writeUTF(s.get("dialog_uri"));
				out.writeBoolean(Boolean.parseBoolean(s.get("dialog_force")));
			}
		}
		out.writeByte(Integer.parseInt(s.get("regular_ad_mode")));
		WriteInts(out, s, "tapjoy_percent", "flurry_percent", "banner_chances", "interstitial_chances", "interstitial_shares");
		out.writeBoolean(Boolean.parseBoolean(s.get("in_app_billing")));
		WriteInts(out, s, "first_feedback_nua", "subsequent_feedback_nua", "tapjoy_nua");
		out.writeUTF(s.get("topic"));
		List<String[]> tabs = new ArrayList<String[]>();
		for (int i = 1; s.containsKey("tab." + i); i++)
			tabs.add(s.get("tab." + i).split("\\|", -1));
		out.writeInt(tabs.size());
		for (String[] tab : tabs) {
			out.writeUTF(tab[0]);
			out.writeInt(Integer.parseInt(tab[1].trim()));
			out.writeUTF(tab[2]);
		}
		WriteInts(out, s, "free_limit", "free_limit_att", "monthly_price_cents");
		WriteUTFs(out, s, "package_name", "market_account", "market_public_key", "facebook_permissions");
		WriteInts(out, s, "house_banner_chance");
		// The carrier's billing stand-in never sells, so no carrier user has rights.
		out.writeBoolean(false);
		out.writeLong(System.currentTimeMillis());
		WriteUTFs(out, s, "adwhirl_key", "mopub_banner_key", "mopub_interstitial_key", "millennial_key", "inneractive_key", "inmobi_key");
		out.writeBoolean(Boolean.parseBoolean(s.get("show_pontiflex")));
		WriteUTFs(out, s, "facebook_app_id", "chartboost_app_id", "chartboost_signature");
		WriteInts(out, s, "chartboost_frequencies");
		out.writeBoolean(Boolean.parseBoolean(s.get("use_trending")));
		WriteUTFs(out, s, "revmob_app_id");
		WriteInts(out, s, "revmob_frequencies");
		WriteUTFs(out, s, "revmob_banner_app_id");
		WriteInts(out, s, "revmob_banner_percent");
		WriteUTFs(out, s, "admob_mediation_key");
		WriteInts(out, s, "airpush_frequencies");
	}

	Map<String, String> Settings(String host) throws IOException {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(mDataDir.resolve("settings.properties"), StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		Map<String, String> s = new HashMap<String, String>();
		for (String key : settings.stringPropertyNames())
			s.put(key, settings.getProperty(key).replace("{host}", host));
		return s;
	}

	// Each named setting holds one int or a comma-separated list of them.
	static void WriteInts(DataOutputStream out, Map<String, String> s, String... names) throws IOException {
		for (String name : names)
			for (String value : s.get(name).split(","))
				out.writeInt(Integer.parseInt(value.trim()));
	}

	static void WriteUTFs(DataOutputStream out, Map<String, String> s, String... names) throws IOException {
		for (String name : names)
			out.writeUTF(s.get(name));
	}

	/////////////////////////
	// Articles: title|lat|lon|blocked(0/1)|picture|summary|text, where [[Title]] in the text
	// links to another article.

	Map<String, String[]> Articles(String host) throws IOException {
		Map<String, String[]> articles = new LinkedHashMap<String, String[]>();
		for (String[] article : Records("articles.txt", host))
			articles.put(article[0].toLowerCase(Locale.ROOT), article);
		return articles;
	}

	static boolean Blocked(String[] article) {
		return article[3].trim().equals("1");
	}

	String ArticlePage(Map<String, String> params, String host) throws IOException {
		Map<String, String[]> articles = Articles(host);
		List<String[]> open = new ArrayList<String[]>();
		for (String[] a : articles.values())
			if (!Blocked(a))
				open.add(a);
		String[] article = null;
		String query = params.getOrDefault("ti", "").replace('_', ' ').trim();
		if (params.containsKey("random")) {
			article = open.get((int) (Math.random() * open.size()));
		} else {
			article = articles.get(query.toLowerCase(Locale.ROOT));
		}

		StringBuilder body = new StringBuilder();
		String title, thumbnail = "";
		boolean searchResults = article == null;
		if (!searchResults) {
			title = article[0];
			thumbnail = PictureURL(host, article[4]);
			synchronized (mViews) {
				mViews.add(new Object[] { title, System.currentTimeMillis() });
			}
			body.append("<h1>").append(Html(title)).append("</h1>\n");
			if (thumbnail.length() > 0)
				body.append("<img src=\"").append(thumbnail).append("\" width=\"").append(PIC_WIDTH).append("\" height=\"").append(PIC_HEIGHT).append("\"/>\n");
			body.append("<p><b>").append(Html(article[5])).append("</b></p>\n<p>");
			// Each [[Title]] becomes a link the app's WebView client loads as another article.
			String[] parts = article[6].split("\\[\\[|\\]\\]", -1);
			for (int i = 0; i < parts.length; i++)
				body.append(i % 2 == 0 ? Html(parts[i]) : "<a href=\"" + Html(ArticleURL(host, parts[i])) + "\">" + Html(parts[i]) + "</a>");
			body.append("</p>\n");
		} else {
			title = query;
			body.append("<h1>").append(Html(query)).append("</h1>\n<p>No article has this title. Near matches:</p>\n<ul>\n");
			for (String[] match : Matches(open, query, 5))
				body.append("<li><a href=\"").append(Html(ArticleURL(host, match[0]))).append("\">").append(Html(match[0])).append("</a></li>\n");
			body.append("</ul>\n");
		}
		// The coded title: title|||real|||isSearchResults|||size|||source|||blocked|||cacheAge|||thumbnailURL
		// The app's split drops an empty last field, so no thumbnail is a short "none" (the app
		// shares no thumbnail under 6 characters).
		String coded = title + "|||" + (searchResults ? 0 : 1) + "|||" + searchResults + "|||" + body.length() + "|||0|||"
				+ (!searchResults && Blocked(article) ? 1 : 0) + "|||0|||" + (thumbnail.length() > 0 ? thumbnail : "none");
		return "<html><head><meta charset=\"utf-8\"/><title>" + Html(coded) + "</title></head>\n<body>\n" + body + "</body></html>\n";
	}

	static String Html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// The records that contain the most query words (case-insensitive), best first, at most max.
	static List<String[]> Matches(Iterable<String[]> records, String query, int max) {
		String[] words = query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		List<Object[]> scored = new ArrayList<Object[]>();
		for (String[] record : records) {
			String text = String.join(" ", record).toLowerCase(Locale.ROOT);
			int score = 0;
			for (String word : words)
				if (word.length() > 0 && text.contains(word))
					score++;
			if (score > 0)
				scored.add(new Object[] { record, score });
		}
		scored.sort(Comparator.comparing((Object[] o) -> -(Integer) o[1]));
		List<String[]> matches = new ArrayList<String[]>();
		for (Object[] o : scored.subList(0, Math.min(max, scored.size())))
			matches.add((String[]) o[0]);
		return matches;
	}

	/////////////////////////
	// Article lists: status; int count; count ArticleMini (int language; UTF real title;
	// UTF summary; UTF picture URL; float aspect ratio); long server time.

	// Titles read since 'since', most read first.
	List<String> RankByViews(long since) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		synchronized (mViews) {
			for (Object[] view : mViews)
				if ((Long) view[1] >= since)
					counts.merge((String) view[0], 1, Integer::sum);
		}
		List<String> titles = new ArrayList<String>(counts.keySet());
		titles.sort(Comparator.comparing((String t) -> -counts.get(t)).thenComparing(t -> t));
		return titles;
	}

	// Titles most recently read, newest first, each once.
	List<String> LiveFeed() {
		List<String> titles = new ArrayList<String>();
		synchronized (mViews) {
			for (int i = mViews.size() - 1; i >= 0; i--)
				if (!titles.contains(mViews.get(i)[0]))
					titles.add((String) mViews.get(i)[0]);
		}
		return titles;
	}

	void WriteArticleList(DataOutputStream out, String host, List<String> titles, Map<String, String> params) throws IOException {
		Map<String, String[]> articles = Articles(host);
		List<String[]> list = new ArrayList<String[]>();
		for (String title : titles) {
			String[] article = articles.get(title.toLowerCase(Locale.ROOT));
			if (article != null && !Blocked(article))
				list.add(article);
		}
		WriteArticleMinis(out, host, list, IntParam(params, "num", 25));
	}

	static void WriteArticleMinis(DataOutputStream out, String host, List<String[]> list, int num) throws IOException {
		list = list.subList(0, Math.max(0, Math.min(num, list.size())));
		out.writeByte(0);
		out.writeInt(list.size());
		for (String[] article : list) {
			out.writeInt(0);
			out.writeUTF(article[0]);
			out.writeUTF(article[5]);
			out.writeUTF(PictureURL(host, article[4]));
			out.writeFloat(article[4].length() > 0 ? (float) PIC_WIDTH / PIC_HEIGHT : 0f);
		}
		out.writeLong(System.currentTimeMillis());
	}

	void WriteNearby(DataOutputStream out, String host, Map<String, String> params) throws IOException {
		double lat, lon;
		try {
			lat = Double.parseDouble(params.get("lat"));
			lon = Double.parseDouble(params.get("lon"));
		} catch (Exception e) {
			WriteError(out, "Your location is needed to find articles near you.", "Near Me");
			return;
		}
		List<Object[]> placed = new ArrayList<Object[]>();
		for (String[] article : Articles(host).values())
			if (!Blocked(article) && article[1].trim().length() > 0)
				placed.add(new Object[] { article, Distance(lat, lon, Double.parseDouble(article[1]), Double.parseDouble(article[2])) });
		placed.sort(Comparator.comparing((Object[] o) -> (Double) o[1]));
		List<String[]> list = new ArrayList<String[]>();
		for (Object[] o : placed)
			list.add((String[]) o[0]);
		WriteArticleMinis(out, host, list, IntParam(params, "num", 25));
	}

	// Great-circle distance in km.
	static double Distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/////////////////////////
	// News, images, videos, tweets: title|link|picture|source. Reply: status; int count;
	// count (UTF title; UTF link; UTF thumbnail URL; UTF source line); long server time.

	void WriteLinks(DataOutputStream out, String host, String fileName, Map<String, String> params) throws IOException {
		List<String[]> links = Matches(Records(fileName, host), params.getOrDefault("q", ""), IntParam(params, "num", 50));
		out.writeByte(0);
		out.writeInt(links.size());
		for (String[] link : links) {
			out.writeUTF(link[0]);
			out.writeUTF(link[1]);
			out.writeUTF(PictureURL(host, link[2]));
			out.writeUTF(link[3]);
		}
		out.writeLong(System.currentTimeMillis());
	}

	// Titles starting with q first, then those containing it.
	void WriteOpenSearch(DataOutputStream out, String host, Map<String, String> params) throws IOException {
		String q = params.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
		List<String> starting = new ArrayList<String>(), containing = new ArrayList<String>();
		for (String[] article : Articles(host).values()) {
			String title = article[0].toLowerCase(Locale.ROOT);
			if (Blocked(article) || q.length() == 0)
				continue;
			if (title.startsWith(q))
				starting.add(article[0]);
			else if (title.contains(q))
				containing.add(article[0]);
		}
		starting.addAll(containing);
		out.writeByte(0);
		out.writeInt(starting.size());
		for (String title : starting)
			out.writeUTF(title);
	}

	/////////////////////////
	// Chat, kept in memory per topic.

	void WriteChatMessages(DataOutputStream out, Map<String, String> params) throws IOException {
		List<String[]> messages;
		synchronized (mChatMessages) {
			messages = new ArrayList<String[]>(mChatMessages.getOrDefault(params.getOrDefault("top", ""), new ArrayList<String[]>()));
		}
		messages = messages.subList(Math.max(0, messages.size() - IntParam(params, "num", 50)), messages.size());
		out.writeByte(0);
		out.writeInt(messages.size());
		for (String[] message : messages) {
			out.writeUTF(message[0]);
			out.writeUTF(message[1]);
		}
		out.writeLong(System.currentTimeMillis());
	}

	void PostChatMessage(DataOutputStream out, Map<String, String> params) throws IOException {
		String user = params.getOrDefault("uid", "").trim(), message = params.getOrDefault("msg", "").trim();
		if (user.length() == 0) {
			out.writeByte(9);
			out.writeUTF("Choose a chat name in the chat settings first.");
		} else if (message.length() == 0) {
			out.writeByte(9);
			out.writeUTF("Type a message first.");
		} else {
			synchronized (mChatMessages) {
				mChatMessages.computeIfAbsent(params.getOrDefault("top", ""), t -> new ArrayList<String[]>()).add(new String[] { user, message });
			}
			out.writeByte(0);
		}
	}

	// A name belongs, within a topic, to the first who saved it: the Facebook user (udis) when
	// sent with fb=1, else the plain-name users. Anyone else saving it is told it is taken.
	void SaveChatSettings(DataOutputStream out, Map<String, String> params) throws IOException {
		String name = params.getOrDefault("uid", "").trim();
		if (name.length() == 0) {
			out.writeByte(9);
			out.writeUTF("Choose a chat name.");
			return;
		}
		String owner = "1".equals(params.get("fb")) ? "fb:" + params.getOrDefault("udis", "") : "plain";
		String key = params.getOrDefault("top", "") + "|" + name.toLowerCase(Locale.ROOT);
		String current;
		synchronized (mChatNameOwners) {
			current = mChatNameOwners.putIfAbsent(key, owner);
		}
		if (current != null && !current.equals(owner)) {
			out.writeByte(9);
			out.writeUTF("The name " + name + " is already taken. Please choose another.");
		} else
			out.writeByte(0);
	}

	/////////////////////////
	// House ads: keywords (comma-separated)|title|call to action|icon picture|action URL.

	void WriteBannerAd(DataOutputStream out, String host, Map<String, String> params) throws IOException {
		String keywords = params.getOrDefault("kws", "").toLowerCase(Locale.ROOT);
		List<String[]> ads = Records("house_ads.txt", host), matching = new ArrayList<String[]>();
		for (String[] ad : ads)
			for (String keyword : ad[0].toLowerCase(Locale.ROOT).split(","))
				if (keyword.trim().length() > 0 && keywords.contains(keyword.trim()) && !matching.contains(ad))
					matching.add(ad);
		if (matching.isEmpty())
			matching = ads;
		String[] ad = matching.get((int) (Math.random() * matching.size()));
		out.writeByte(0);
		out.writeUTF(ad[1]);
		out.writeUTF(ad[2]);
		out.writeUTF(PictureURL(host, ad[3]));
		out.writeUTF(ad[4]);
		WriteInts(out, Settings(host), "house_banner_chance");
	}

	/////////////////////////
	// Facebook: stands in for posting through Facebook's Graph API for the app.
	// Reply: status (0 done, 21 rate limit hit, 9 failed); UTF extra.

	void Facebook(DataOutputStream out, Map<String, String> params) throws IOException {
		String user = params.getOrDefault("fb_uid", "");
		int action = IntParam(params, "fb_action", -1);
		if (user.length() == 0 || user.equals("null") || action < 0 || action > 4) {
			out.writeByte(9);
			out.writeUTF("Not a Facebook request this server knows.");
			return;
		}
		long now = System.currentTimeMillis();
		boolean rateLimited;
		int objectNumber;
		synchronized (mFacebookPosts) {
			List<Long> posts = mFacebookPosts.computeIfAbsent(user, u -> new ArrayList<Long>());
			posts.removeIf(time -> time < now - 60 * 1000);
			rateLimited = posts.size() >= FACEBOOK_POSTS_PER_MINUTE;
			if (!rateLimited)
				posts.add(now);
			objectNumber = ++mFacebookObjectCount;
		}
		if (rateLimited) {
			out.writeByte(21);
			// A saved image is still handed back, as the object for the app's own feed dialog.
			out.writeUTF(action == 3 ? user + "_photo_" + objectNumber : "");
		} else {
			out.writeByte(0);
			out.writeUTF(user + "_" + (action == 3 ? "photo_" : "post_") + objectNumber);
		}
	}

	/////////////////////////
	// Notification tray alerts: id|icon|ticker|panel text|url|popup id|popup text|yes|no|
	// popup url|extra 1|extra 2. The one with the smallest id above nt_lastid is handed out.

	void WriteNotificationTrayAlert(DataOutputStream out, String host, Map<String, String> params) throws IOException {
		int lastId = IntParam(params, "nt_lastid", -1);
		String[] next = null;
		for (String[] alert : Records("alerts.txt", host)) {
			int id = Integer.parseInt(alert[0].trim());
			if (id > lastId && (next == null || id < Integer.parseInt(next[0].trim())))
				next = alert;
		}
		if (next == null)
			next = new String[] { "-1", "-1", "", "", "", "-1", "", "", "", "", "", "" };
		out.writeByte(0);
		out.writeInt(Integer.parseInt(next[0].trim()));
		out.writeInt(Integer.parseInt(next[1].trim()));
		out.writeUTF(next[2]);
		out.writeUTF(next[3]);
		out.writeUTF(next[4]);
		out.writeInt(Integer.parseInt(next[5].trim()));
		for (int i = 6; i < 12; i++)
			out.writeUTF(next[i]);
	}

	/////////////////////////
	// Placeholder pictures: a solid-colour PNG, its colour taken from the name.

	static byte[] Picture(String name) throws IOException {
		int hash = name.hashCode();
		byte[] colour = { (byte) (64 + (hash & 0xbf)), (byte) (64 + ((hash >> 8) & 0xbf)), (byte) (64 + ((hash >> 16) & 0xbf)) };
		byte[] raw = new byte[PIC_HEIGHT * (1 + 3 * PIC_WIDTH)];
		for (int y = 0, i = 0; y < PIC_HEIGHT; y++) {
			raw[i++] = 0; // filter: none
			for (int x = 0; x < PIC_WIDTH; x++) {
				raw[i++] = colour[0];
				raw[i++] = colour[1];
				raw[i++] = colour[2];
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished())
			compressed.write(buffer, 0, deflater.deflate(buffer));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(PIC_WIDTH);
		h.writeInt(PIC_HEIGHT);
		h.write(new byte[] { 8, 2, 0, 0, 0 }); // 8-bit RGB
		WriteChunk(out, "IHDR", header.toByteArray());
		WriteChunk(out, "IDAT", compressed.toByteArray());
		WriteChunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void WriteChunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
