// Stand-in for the app's backend server: the in-memory state, loaded from seed.json, and its rules.
package de.velverex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {

	static final long MINUTE = 60000L;
	static final long DAY = 24 * 60 * MINUTE;
	private static final int[] DISTANCE_STEPS = {10, 25, 50, 100, 200, 500, 1000, 2000};
	private static final SecureRandom RANDOM = new SecureRandom();

	/** An answer with an ApiError body; key names the message in the translations. */
	static class Fail extends RuntimeException {
		final int status;
		final String key;
		final int delay;

		Fail(int status, String key) {
			this(status, key, 0);
		}

		Fail(int status, String key, int delay) {
			super(key);
			this.status = status;
			this.key = key;
			this.delay = delay;
		}
	}

	/** Who asks, in which language, and under which base URL the pictures are reached. */
	static class View {
		User me;
		String lang;
		String base;
	}

	static class Msg {
		String id;
		User from;
		User to;
		String type;
		String subject;
		String body;
		int reason;
		String category;
		int aboutMeId;
		Date sent;
		Date readAt;
		boolean answered;
		boolean hiddenForSender;
		boolean hiddenForRecipient;
		boolean readableForFree;
		List<String> pictures;
		int[] questions;
		int[] senderAnswers;
		int[] recipientAnswers;
		int incentive;

		User other(User me) {
			return me == from ? to : from;
		}

		boolean visibleFor(User me) {
			return me == from ? !hiddenForSender : me == to && !hiddenForRecipient;
		}
	}

	static class Entry {
		String status = "ACTIVE";
		boolean removed;
		Date since = new Date();
	}

	static class Token {
		User user;
		long expires;
		String refresh;
	}

	final String subscribeKey;
	final String defaultLanguage;
	final String minClientVersion;
	final File pictureDir;
	final Map<String, User> byLogin = new LinkedHashMap<String, User>();
	final Map<String, User> byChiffre = new HashMap<String, User>();
	final Map<String, JsonObject> translations = new HashMap<String, JsonObject>();
	final List<Msg> messages = new ArrayList<Msg>();
	final Map<String, Entry> contacts = new HashMap<String, Entry>();
	final Map<String, String> aliases = new HashMap<String, String>();
	final Set<String> releases = new HashSet<String>();
	final Map<String, Date> visits = new HashMap<String, Date>();
	final Map<String, Token> tokens = new HashMap<String, Token>();
	final Map<String, User> refreshTokens = new HashMap<String, User>();
	final Map<String, String[]> paySessions = new HashMap<String, String[]>();
	final JsonObject countries;
	final JsonArray rejectionReasons;
	final JsonArray questions;
	final JsonArray incentives;
	final PubSub pubsub;
	private int nextId = 1000;

	Store(File seedFile) throws Exception {
		JsonObject seed = read(seedFile);
		File dir = seedFile.getAbsoluteFile().getParentFile();
		pictureDir = new File(dir, "pictures");
		JsonObject tr = read(new File(dir, "translations.json"));
		for (Map.Entry<String, JsonElement> e : tr.entrySet()) {
			if (e.getValue().isJsonObject()) {
				translations.put(e.getKey(), e.getValue().getAsJsonObject());
			}
		}
		subscribeKey = seed.get("subscribeKey").getAsString();
		defaultLanguage = seed.get("defaultLanguage").getAsString();
		minClientVersion = seed.get("minClientVersion").getAsString();
		countries = seed.getAsJsonObject("countries");
		rejectionReasons = seed.getAsJsonArray("rejectionReasons");
		questions = seed.getAsJsonObject("funMatch").getAsJsonArray("questions");
		incentives = seed.getAsJsonObject("funMatch").getAsJsonArray("incentives");
		pubsub = new PubSub(subscribeKey);
		long now = System.currentTimeMillis();
		for (JsonElement element : seed.getAsJsonArray("users")) {
			JsonObject o = element.getAsJsonObject();
			User u = new User();
			u.login = o.get("login").getAsString();
			u.password = o.get("password").getAsString();
			u.chiffre = o.get("chiffre").getAsString();
			u.valueCompensation = o.has("valueCompensation") && o.get("valueCompensation").getAsBoolean();
			u.channel = "u-" + random();
			u.seeks = o.get("seeks").getAsString();
			u.registered = new Date(now - o.get("registeredDaysAgo").getAsLong() * DAY);
			u.lastLogin = new Date(now - o.get("lastLoginHoursAgo").getAsLong() * 60 * MINUTE);
			u.online = o.get("online").getAsBoolean();
			u.lat = o.get("lat").getAsDouble();
			u.lon = o.get("lon").getAsDouble();
			u.country = o.get("country").getAsString();
			u.region = o.get("region").getAsInt();
			u.income = o.get("income").getAsInt();
			u.educationLevel = o.get("educationLevel").getAsInt();
			u.smoking = o.get("smoking").getAsString();
			for (JsonElement i : o.getAsJsonArray("interests")) {
				u.interests.add(i.getAsString());
			}
			for (JsonElement h : o.getAsJsonArray("habits")) {
				u.habits.add(h.getAsString());
			}
			JsonArray p = o.getAsJsonArray("personality");
			u.personality = new int[p.size()];
			for (int i = 0; i < p.size(); i++) {
				u.personality[i] = p.get(i).getAsInt();
			}
			for (JsonElement pic : o.getAsJsonArray("pictures")) {
				u.pictures.add(pic.getAsString());
			}
			u.publicPictures = o.get("publicPictures").getAsInt();
			u.profile = o.getAsJsonObject("profile");
			u.searchSettings = o.getAsJsonObject("searchSettings");
			byLogin.put(u.login.toLowerCase(), u);
			byChiffre.put(u.chiffre, u);
		}
		for (JsonElement element : seed.getAsJsonArray("messages")) {
			JsonObject o = element.getAsJsonObject();
			Msg m = newMessage(byLogin.get(o.get("from").getAsString()), byLogin.get(o.get("to").getAsString()),
					o.get("type").getAsString(), new Date(now - o.get("minutesAgo").getAsLong() * MINUTE));
			m.subject = o.has("subject") ? o.get("subject").getAsString() : null;
			m.body = o.has("body") ? o.get("body").getAsString() : null;
			m.reason = o.has("reason") ? o.get("reason").getAsInt() : 0;
			m.category = o.has("category") ? o.get("category").getAsString() : null;
			m.aboutMeId = o.has("aboutMeId") ? o.get("aboutMeId").getAsInt() : 0;
			if (o.get("read").getAsBoolean()) {
				m.readAt = m.sent;
			}
			if (o.has("funMatch")) {
				JsonObject f = o.getAsJsonObject("funMatch");
				m.questions = ints(f.getAsJsonArray("questions"));
				m.senderAnswers = ints(f.getAsJsonArray("senderAnswers"));
				m.recipientAnswers = f.has("recipientAnswers") ? ints(f.getAsJsonArray("recipientAnswers")) : null;
				m.answered = m.recipientAnswers != null;
				m.incentive = f.get("incentive").getAsInt();
			}
			store(m);
		}
		for (JsonElement element : seed.getAsJsonArray("aliases")) {
			JsonObject o = element.getAsJsonObject();
			aliases.put(key(byLogin.get(o.get("owner").getAsString()), byLogin.get(o.get("partner").getAsString())),
					o.get("alias").getAsString());
		}
		for (JsonElement element : seed.getAsJsonArray("visits")) {
			JsonObject o = element.getAsJsonObject();
			visits.put(key(byLogin.get(o.get("visitor").getAsString()), byLogin.get(o.get("visited").getAsString())),
					new Date(now - o.get("minutesAgo").getAsLong() * MINUTE));
		}
	}

	private static JsonObject read(File file) throws Exception {
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} finally {
			reader.close();
		}
	}

	private static int[] ints(JsonArray array) {
		int[] result = new int[array.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.get(i).getAsInt();
		}
		return result;
	}

	static String random() {
		return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
	}

	static String key(User a, User b) {
		return a.chiffre + "/" + b.chiffre;
	}

	static String date(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	String t(String lang, String key) {
		JsonObject table = translations.get(lang);
		if (table == null || !table.has(key)) {
			table = translations.get(defaultLanguage);
		}
		return table.has(key) ? table.get(key).getAsString() : key;
	}

	/** The primary language of an Accept-Language value, or null when there are no translations for it. */
	String language(String header) {
		if (header == null || header.trim().isEmpty()) {
			return defaultLanguage;
		}
		String lang = header.split(",")[0].split(";")[0].trim().split("[-_]")[0].toLowerCase();
		return translations.containsKey(lang) ? lang : null;
	}

	// ---- tokens

	JsonObject issueTokens(User u) {
		Token token = new Token();
		token.user = u;
		token.expires = System.currentTimeMillis() + tokenSeconds() * 1000L;
		token.refresh = random();
		String access = random();
		tokens.put(access, token);
		refreshTokens.put(token.refresh, u);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", access);
		o.addProperty("token_type", "bearer");
		o.addProperty("scope", "app");
		o.addProperty("refresh_token", token.refresh);
		o.addProperty("expires_in", tokenSeconds());
		o.addProperty("subscribeKey", subscribeKey);
		o.addProperty("channel", u.channel);
		o.addProperty("chiffre", u.chiffre);
		o.addProperty("premium", u.premium);
		o.addProperty("userHasToAcceptValueCompensation", u.valueCompensation);
		return o;
	}

	static long tokenSeconds() {
		return Long.getLong("standin.tokenSeconds", 86400L);
	}

	User userForToken(String access) {
		Token token = access == null ? null : tokens.get(access);
		if (token == null || token.expires < System.currentTimeMillis() || !"ACTIVE".equals(token.user.state)) {
			return null;
		}
		return token.user;
	}

	/** Drops the access and refresh tokens that belong to the refresh token. */
	void revoke(String refresh) {
		refreshTokens.remove(refresh);
		for (Iterator<Token> it = tokens.values().iterator(); it.hasNext();) {
			if (it.next().refresh.equals(refresh)) {
				it.remove();
			}
		}
	}

	void revokeAccess(User u) {
		for (Iterator<Token> it = tokens.values().iterator(); it.hasNext();) {
			if (it.next().user == u) {
				it.remove();
			}
		}
	}

	// ---- messages and contacts

	Msg newMessage(User from, User to, String type, Date sent) {
		Msg m = new Msg();
		m.id = "m" + (nextId++) + Long.toHexString(RANDOM.nextInt(0xffff));
		m.from = from;
		m.to = to;
		m.type = type;
		m.sent = sent;
		if ("IMAGE_RELEASE".equals(type)) {
			m.pictures = new ArrayList<String>(from.pictures);
		}
		return m;
	}

	void store(Msg m) {
		messages.add(m);
		touch(m.from, m.to);
		touch(m.to, m.from);
		if ("IMAGE_RELEASE".equals(m.type)) {
			releases.add(key(m.from, m.to));
		}
		if ("REJECTION".equals(m.type)) {
			contacts.get(key(m.from, m.to)).status = "DISMISSED";
			contacts.get(key(m.to, m.from)).status = "DISMISSED";
		}
	}

	private void touch(User owner, User partner) {
		Entry e = contacts.get(key(owner, partner));
		if (e == null) {
			e = new Entry();
			contacts.put(key(owner, partner), e);
		}
		e.removed = false;
	}

	Msg message(String id) {
		for (Msg m : messages) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	/** The messages between the two that me still sees, newest first. */
	List<Msg> conversation(User me, User partner) {
		List<Msg> list = new ArrayList<Msg>();
		for (Msg m : messages) {
			if (m.other(me) == partner && m.visibleFor(me) && (m.from == me || m.to == me)) {
				list.add(m);
			}
		}
		Collections.sort(list, new Comparator<Msg>() {
			@Override
			public int compare(Msg a, Msg b) {
				return b.sent.compareTo(a.sent);
			}
		});
		return list;
	}

	boolean dismissed(User a, User b) {
		Entry e = contacts.get(key(a, b));
		Entry f = contacts.get(key(b, a));
		return e != null && "DISMISSED".equals(e.status) || f != null && "DISMISSED".equals(f.status);
	}

	JsonObject rights(User me, User partner) {
		boolean open = me != partner && me.active() && partner.active() && !dismissed(me, partner);
		boolean openFunMatch = false;
		boolean recentSmile = false;
		for (Msg m : messages) {
			if (m.from == me && m.to == partner && "APPLET".equals(m.type) && !m.answered && !m.hiddenForSender) {
				openFunMatch = true;
			}
			if (m.from == me && m.to == partner && "SMILE".equals(m.type) && m.sent.getTime() > System.currentTimeMillis() - DAY) {
				recentSmile = true;
			}
		}
		JsonObject r = new JsonObject();
		r.addProperty("freetext", open && (me.premium || partner.premium));
		r.addProperty("funMatch", open && !openFunMatch);
		r.addProperty("like", open);
		r.addProperty("smile", open && !recentSmile);
		r.addProperty("pictureRelease", open && !releases.contains(key(me, partner)));
		return r;
	}

	String status(Msg m, User viewer) {
		if (m.from == viewer) {
			return m.readAt != null ? "READ_BY_RECEIVER" : "SENT";
		}
		return m.answered ? "ANSWERED" : m.readAt != null ? "READ" : "RECEIVED";
	}

	JsonObject renderMessage(View v, Msg m, boolean withContact) {
		User other = m.other(v.me);
		JsonObject header = new JsonObject();
		header.addProperty("messageId", m.id);
		header.addProperty("status", status(m, v.me));
		header.addProperty("direction", m.from == v.me ? "OUT" : "IN");
		header.addProperty("messageType", m.type);
		header.addProperty("sent", date(m.sent));
		JsonObject o = new JsonObject();
		o.add("messageHeader", header);
		String body = m.body;
		boolean hidden = "TEXT".equals(m.type) && m.to == v.me && !v.me.premium && !m.readableForFree;
		header.addProperty("bodyObfuscated", hidden);
		if (hidden) {
			body = t(v.lang, "srv_obfuscated");
		}
		String name = m.from.name();
		if ("TEXT".equals(m.type)) {
			header.addProperty("subject", m.subject);
		} else if ("SMILE".equals(m.type)) {
			o.addProperty("standardMessageBody", String.format(t(v.lang, "srv_smile"), name));
		} else if ("WELCOME".equals(m.type)) {
			o.addProperty("standardMessageBody", String.format(t(v.lang, "srv_welcome"), name));
		} else if ("LIKE".equals(m.type)) {
			String subject = t(v.lang, "srv_like_" + m.category);
			if ("ABOUTME".equals(m.category) && m.to.profile.has("aboutMe")) {
				for (JsonElement a : m.to.profile.getAsJsonArray("aboutMe")) {
					if (a.getAsJsonObject().get("id").getAsInt() == m.aboutMeId) {
						subject += ": " + a.getAsJsonObject().get("topic").getAsString();
					}
				}
			}
			header.addProperty("subject", subject);
			o.addProperty("standardMessageBody", String.format(t(v.lang, "srv_like_body"), name));
		} else if ("IMAGE_RELEASE".equals(m.type)) {
			o.addProperty("standardMessageBody", String.format(t(v.lang, "srv_picrelease"), name));
			JsonArray urls = new JsonArray();
			for (String pic : m.pictures) {
				urls.add(pictureUrl(v, pic));
			}
			o.add("pictureReleaseURLs", urls);
		} else if ("REJECTION".equals(m.type)) {
			header.addProperty("subject", t(v.lang, "msg_subject_goodbye"));
			o.addProperty("standardMessageBody", reason(v.lang, m.reason));
		} else if ("APPLET".equals(m.type)) {
			boolean sender = m.from == v.me;
			o.add("funMatch", funMatch(v.lang, m.questions, sender ? m.senderAnswers : m.recipientAnswers,
					sender ? m.recipientAnswers : m.senderAnswers, m.incentive));
		}
		if (body != null) {
			o.addProperty("personalMessageBody", body);
		}
		if (withContact) {
			o.add("contact", renderContact(v, other, false));
		}
		return o;
	}

	JsonObject renderContact(View v, User partner, boolean withLast) {
		Entry e = contacts.get(key(v.me, partner));
		JsonObject c = new JsonObject();
		c.addProperty("chiffre", partner.chiffre);
		c.addProperty("displayName", displayName(v.me, partner));
		c.addProperty("previewPictureURL", partner.pictures.isEmpty() ? null : pictureUrl(v, partner.pictures.get(0)));
		c.addProperty("gender", partner.gender());
		c.addProperty("age", partner.age());
		c.addProperty("contactStatus", !partner.active() ? partner.state : e != null ? e.status : "ACTIVE");
		if (withLast) {
			List<Msg> list = conversation(v.me, partner);
			c.addProperty("lastMessageDateTime", date(list.isEmpty() ? e.since : list.get(0).sent));
			if (!list.isEmpty()) {
				c.add("message", renderMessage(v, list.get(0), false));
			}
		}
		return c;
	}

	String displayName(User me, User partner) {
		String alias = aliases.get(key(me, partner));
		return alias != null ? alias : partner.name();
	}

	String reason(String lang, int id) {
		for (JsonElement r : rejectionReasons) {
			if (r.getAsJsonObject().get("id").getAsInt() == id) {
				return text(r.getAsJsonObject(), lang);
			}
		}
		return null;
	}

	String text(JsonObject o, String lang) {
		return o.has(lang) ? o.get(lang).getAsString() : o.get(defaultLanguage).getAsString();
	}

	JsonObject question(int id) {
		for (JsonElement q : questions) {
			if (q.getAsJsonObject().get("id").getAsInt() == id) {
				return q.getAsJsonObject();
			}
		}
		return null;
	}

	boolean validIncentive(int id) {
		for (JsonElement i : incentives) {
			if (i.getAsJsonObject().get("id").getAsInt() == id) {
				return true;
			}
		}
		return false;
	}

	/** A fun match as the viewer sees it: yours/counterpart answers are viewer-relative; 0 means none. */
	JsonObject funMatch(String lang, int[] ids, int[] yours, int[] theirs, int incentive) {
		int index = "de".equals(lang) ? 1 : 0;
		JsonArray qs = new JsonArray();
		for (int i = 0; i < ids.length; i++) {
			JsonObject q = question(ids[i]);
			JsonObject out = new JsonObject();
			out.addProperty("questionId", ids[i]);
			out.addProperty("question", text(q, lang));
			JsonArray options = new JsonArray();
			JsonArray texts = q.getAsJsonArray("options");
			for (int a = 0; a < texts.size(); a++) {
				JsonObject option = new JsonObject();
				option.addProperty("answerId", a + 1);
				option.addProperty("answerText", texts.get(a).getAsJsonArray().get(index).getAsString());
				options.add(option);
			}
			out.add("answerOptions", options);
			if (yours != null) {
				out.addProperty("yourAnswer", yours[i]);
			}
			if (theirs != null) {
				out.addProperty("counterpartAnswer", theirs[i]);
			}
			qs.add(out);
		}
		JsonArray options = new JsonArray();
		for (JsonElement i : incentives) {
			JsonObject option = new JsonObject();
			option.addProperty("answerId", i.getAsJsonObject().get("id").getAsInt());
			option.addProperty("answerText", text(i.getAsJsonObject(), lang));
			options.add(option);
		}
		JsonObject inc = new JsonObject();
		inc.add("incentiveOptions", options);
		if (incentive > 0) {
			inc.addProperty("incentiveSelected", incentive);
		}
		JsonObject f = new JsonObject();
		f.add("questions", qs);
		f.add("incentive", inc);
		return f;
	}

	JsonObject proposal(String lang) {
		List<Integer> ids = new ArrayList<Integer>();
		for (JsonElement q : questions) {
			ids.add(q.getAsJsonObject().get("id").getAsInt());
		}
		Collections.shuffle(ids, RANDOM);
		int[] chosen = new int[Math.min(3, ids.size())];
		for (int i = 0; i < chosen.length; i++) {
			chosen[i] = ids.get(i);
		}
		java.util.Arrays.sort(chosen);
		return funMatch(lang, chosen, null, null, 0);
	}

	/** Checks fun match answers against the questions; returns the answers in question order. */
	int[] answers(JsonObject funMatch, int[] ids) {
		int[] result = new int[ids.length];
		if (funMatch == null || !funMatch.has("questions")) {
			throw new Fail(400, "err_bad_request");
		}
		for (JsonElement element : funMatch.getAsJsonArray("questions")) {
			JsonObject qa = element.getAsJsonObject();
			int id = qa.has("questionId") ? qa.get("questionId").getAsInt() : 0;
			int answer = qa.has("yourAnswer") ? qa.get("yourAnswer").getAsInt() : 0;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == id) {
					if (answer < 1 || answer > question(id).getAsJsonArray("options").size()) {
						throw new Fail(400, "err_bad_request");
					}
					result[i] = answer;
				}
			}
		}
		for (int answer : result) {
			if (answer == 0) {
				throw new Fail(400, "err_bad_request");
			}
		}
		return result;
	}

	// ---- profiles and suggestions

	String pictureUrl(View v, String name) {
		return v.base + "/pictures/" + name + ".png";
	}

	List<String> visiblePictures(User viewer, User owner) {
		if (viewer == owner || releases.contains(key(owner, viewer))) {
			return owner.pictures;
		}
		return owner.pictures.subList(0, Math.min(owner.publicPictures, owner.pictures.size()));
	}

	JsonArray pictureList(View v, User owner) {
		JsonArray list = new JsonArray();
		for (String pic : visiblePictures(v.me, owner)) {
			JsonObject p = new JsonObject();
			p.addProperty("url", pictureUrl(v, pic));
			p.addProperty("description", owner.name());
			list.add(p);
		}
		return list;
	}

	static double distance(User a, User b) {
		double dLat = Math.toRadians(b.lat - a.lat);
		double dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	static int jaccard(Set<String> a, Set<String> b) {
		Set<String> union = new HashSet<String>(a);
		union.addAll(b);
		Set<String> common = new HashSet<String>(a);
		common.retainAll(b);
		return union.isEmpty() ? 0 : Math.round(100f * common.size() / union.size());
	}

	static JsonObject howWeMatch(User a, User b) {
		int interests = jaccard(a.interests, b.interests);
		int habits = jaccard(a.habits, b.habits);
		int n = Math.min(a.personality.length, b.personality.length);
		int diff = 0;
		for (int i = 0; i < n; i++) {
			diff += Math.abs(a.personality[i] - b.personality[i]);
		}
		int personality = n == 0 ? 0 : Math.round(100 - 25f * diff / n);
		JsonObject o = new JsonObject();
		o.addProperty("matchingpoints", Math.round((interests + habits + personality) / 3f));
		o.addProperty("interests", interests);
		o.addProperty("habits", habits);
		o.addProperty("personality", personality);
		return o;
	}

	JsonObject profile(View v, User target) {
		JsonObject p = target.profile.deepCopy();
		p.addProperty("displayName", displayName(v.me, target));
		p.add("howWeMatch", howWeMatch(v.me, target));
		JsonObject location = p.has("location") ? p.getAsJsonObject("location") : new JsonObject();
		if (v.me != target) {
			double km = distance(v.me, target);
			int bucket = DISTANCE_STEPS[DISTANCE_STEPS.length - 1];
			for (int i = DISTANCE_STEPS.length - 1; i >= 0; i--) {
				if (km <= DISTANCE_STEPS[i]) {
					bucket = DISTANCE_STEPS[i];
				}
			}
			location.addProperty("maxDistance", bucket);
			location.addProperty("distancePrefix", "<");
		}
		p.add("location", location);
		p.add("pictureURLs", pictureList(v, target));
		if (!v.me.pictures.isEmpty()) {
			p.addProperty("myProfilePictureUrl", pictureUrl(v, v.me.pictures.get(0)));
		}
		if (!target.pictures.isEmpty()) {
			p.addProperty("backgroundImage", pictureUrl(v, target.pictures.get(0)));
		}
		p.addProperty("online", target.online);
		return p;
	}

	boolean matches(User me, User u) {
		JsonObject s = me.searchSettings;
		if (u == me || !u.active() || dismissed(me, u) || me.seeks != null && !me.seeks.equals(u.gender())) {
			return false;
		}
		JsonObject age = s.getAsJsonObject("age");
		JsonObject height = s.getAsJsonObject("bodyHeight");
		if (age.has("min") && u.age() < age.get("min").getAsInt() || age.has("max") && u.age() > age.get("max").getAsInt()
				|| height.has("min") && u.height() < height.get("min").getAsInt()
				|| height.has("max") && u.height() > height.get("max").getAsInt()) {
			return false;
		}
		if (s.has("smoking") && s.getAsJsonArray("smoking").size() > 0 && !s.getAsJsonArray("smoking").toString().contains("\"" + u.smoking + "\"")) {
			return false;
		}
		String children = s.get("children").getAsString();
		if ("YES".equals(children) && u.kids("total") == 0 || "NO".equals(children) && u.kids("total") > 0
				|| "NOT_LIVE_BY_PARTNER".equals(children) && u.kids("atHome") > 0) {
			return false;
		}
		if (s.has("countries") && s.getAsJsonArray("countries").size() > 0) {
			boolean inside = false;
			for (JsonElement c : s.getAsJsonArray("countries")) {
				JsonObject country = c.getAsJsonObject();
				JsonArray regions = country.has("regionsIds") ? country.getAsJsonArray("regionsIds") : new JsonArray();
				if (u.country.equals(country.get("countryId").getAsString())
						&& (regions.size() == 0 || regions.contains(new com.google.gson.JsonPrimitive(u.region)))) {
					inside = true;
				}
			}
			if (!inside) {
				return false;
			}
		}
		if (me.premium) {
			if ("VELVEREX_SUGGESTION".equals(s.get("income").getAsString()) && Math.abs(u.income - me.income) > 1) {
				return false;
			}
			String education = s.get("education").getAsString();
			if ("VELVEREX_SUGGESTION".equals(education) && u.educationLevel < me.educationLevel - 1
					|| "ONLY_MY_DEGREE".equals(education) && u.educationLevel != me.educationLevel) {
				return false;
			}
		}
		return true;
	}

	JsonArray suggestions(final View v, int offset, int amount, String sortBy) {
		List<User> list = new ArrayList<User>();
		for (User u : byLogin.values()) {
			if (matches(v.me, u)) {
				list.add(u);
			}
		}
		final String sort = "BY_DISTANCE".equals(sortBy) && !v.me.premium ? "BY_NEWEST_FIRST" : sortBy;
		Collections.sort(list, new Comparator<User>() {
			@Override
			public int compare(User a, User b) {
				int c;
				if ("BY_MATCHING_POINTS".equals(sort)) {
					c = howWeMatch(v.me, b).get("matchingpoints").getAsInt() - howWeMatch(v.me, a).get("matchingpoints").getAsInt();
				} else if ("BY_ONLINE_STATUS".equals(sort)) {
					c = a.online != b.online ? (a.online ? -1 : 1) : b.lastLogin.compareTo(a.lastLogin);
				} else if ("BY_DISTANCE".equals(sort)) {
					c = Double.compare(distance(v.me, a), distance(v.me, b));
				} else {
					c = b.registered.compareTo(a.registered);
				}
				return c != 0 ? c : a.chiffre.compareTo(b.chiffre);
			}
		});
		JsonArray result = new JsonArray();
		for (int i = Math.max(0, offset); i < list.size() && i < offset + amount; i++) {
			User u = list.get(i);
			JsonObject s = profile(v, u);
			s.addProperty("chiffre", u.chiffre);
			s.addProperty("lastLogin", date(u.lastLogin));
			s.addProperty("previewPictureURL", u.pictures.isEmpty() ? null : pictureUrl(v, u.pictures.get(0)));
			s.addProperty("newEntry", u.registered.getTime() > System.currentTimeMillis() - 14 * DAY);
			s.addProperty("visited", visits.containsKey(key(v.me, u)));
			result.add(s);
		}
		return result;
	}

	JsonObject searchSettings(User u) {
		JsonObject s = u.searchSettings.deepCopy();
		if (s.has("countries") && s.getAsJsonArray("countries").size() == 0) {
			s.remove("countries");
		}
		return s;
	}

	/** Validates and stores the settings; income and education change only for premium members. */
	void putSearchSettings(User u, JsonObject s) {
		JsonObject stored = u.searchSettings;
		JsonObject result = new JsonObject();
		result.add("age", range(s.get("age"), 18, 70, false));
		result.add("bodyHeight", range(s.get("bodyHeight"), 141, 209, true));
		JsonArray smoking = new JsonArray();
		if (s.has("smoking")) {
			for (JsonElement e : s.getAsJsonArray("smoking")) {
				smoking.add(choice(e, "NONSMOKER", "IRREGULARSMOKER", "REGULARSMOKER"));
			}
		}
		result.add("smoking", smoking);
		result.addProperty("children", choice(s.get("children"), "YES", "NO_MATTER", "NOT_LIVE_BY_PARTNER", "NO"));
		if (u.premium) {
			result.addProperty("income", choice(s.get("income"), "VELVEREX_SUGGESTION", "ALL_DEGREES"));
			result.addProperty("education", choice(s.get("education"), "VELVEREX_SUGGESTION", "ALL_DEGREES", "ONLY_MY_DEGREE"));
		} else {
			result.add("income", stored.get("income"));
			result.add("education", stored.get("education"));
		}
		if (s.has("countries")) {
			for (JsonElement c : s.getAsJsonArray("countries")) {
				JsonObject country = c.getAsJsonObject();
				String id = country.has("countryId") ? country.get("countryId").getAsString() : "";
				if (!countries.has(id)) {
					throw new Fail(400, "err_bad_request");
				}
				if (country.has("regionsIds")) {
					for (JsonElement r : country.getAsJsonArray("regionsIds")) {
						if (r.getAsInt() < 1 || r.getAsInt() > countries.getAsJsonArray(id).size()) {
							throw new Fail(400, "err_bad_request");
						}
					}
				}
			}
			result.add("countries", s.getAsJsonArray("countries"));
		}
		u.searchSettings = result;
	}

	private static JsonObject range(JsonElement e, int low, int high, boolean odd) {
		if (e == null || !e.isJsonObject()) {
			throw new Fail(400, "err_bad_request");
		}
		JsonObject r = e.getAsJsonObject();
		JsonObject out = new JsonObject();
		for (String bound : new String[] {"min", "max"}) {
			if (r.has(bound) && !r.get(bound).isJsonNull()) {
				int value = r.get(bound).getAsInt();
				if (value < low || value > high || odd && value % 2 == 0) {
					throw new Fail(400, "err_bad_request");
				}
				out.addProperty(bound, value);
			}
		}
		if (out.has("min") && out.has("max") && out.get("min").getAsInt() >= out.get("max").getAsInt()) {
			throw new Fail(400, "err_bad_request");
		}
		return out;
	}

	private static String choice(JsonElement e, String... allowed) {
		for (String a : allowed) {
			if (e != null && e.isJsonPrimitive() && a.equals(e.getAsString())) {
				return a;
			}
		}
		throw new Fail(400, "err_bad_request");
	}

	// ---- notices

	/** Publishes a NotificationMessage to the user's channel, with a GCM payload when a push text is given. */
	void notify(User to, User about, Msg m, String status, String pushKey) {
		JsonObject n = new JsonObject();
		n.addProperty("chiffre", about.chiffre);
		n.addProperty("messageId", m == null ? "" : m.id);
		n.addProperty("messengerAppNotificationType", status);
		if (pushKey != null) {
			JsonArray args = new JsonArray();
			args.add(displayName(to, about));
			JsonObject data = new JsonObject();
			data.addProperty("messageId", m.id);
			data.addProperty("locKey", pushKey);
			data.addProperty("locArgs", args.toString());
			data.addProperty("chiffre", about.chiffre);
			data.addProperty("messengerAppNotificationType", status);
			JsonObject gcm = new JsonObject();
			gcm.add("data", data);
			n.add("pn_gcm", gcm);
		}
		pubsub.publish(to.channel, n);
	}
}
