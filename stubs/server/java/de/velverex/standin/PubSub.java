// Stand-in for the app's backend server: the PubNub service (subscribe long-poll, time, push registration).
package de.velverex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class PubSub {

	/**
	 * Subscribe requests are held for at most 30 seconds, much shorter than PubNub's own
	 * long-poll, which keeps an idle request open for several minutes.
	 */
	private static final long POLL_MILLIS = 30000;
	private static final int KEEP = 100;

	private final String subscribeKey;
	private final Map<String, LinkedList<Object[]>> channels = new HashMap<String, LinkedList<Object[]>>();
	/** GCM registration id to the channels pushed to it. */
	final Map<String, Set<String>> pushDevices = new HashMap<String, Set<String>>();
	private long lastTimetoken;
	private boolean closed;

	PubSub(String subscribeKey) {
		this.subscribeKey = subscribeKey;
	}

	synchronized long timetoken() {
		lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000L);
		return lastTimetoken;
	}

	synchronized void publish(String channel, JsonObject message) {
		LinkedList<Object[]> list = channels.get(channel);
		if (list == null) {
			list = new LinkedList<Object[]>();
			channels.put(channel, list);
		}
		list.add(new Object[] {timetoken(), message});
		if (list.size() > KEEP) {
			list.removeFirst();
		}
		notifyAll();
	}

	synchronized void close() {
		closed = true;
		notifyAll();
	}

	/** Waits until a message newer than the timetoken is on one of the channels, or the poll times out. */
	private synchronized List<Object[]> await(Set<String> names, long since) throws InterruptedException {
		long end = System.currentTimeMillis() + POLL_MILLIS;
		List<Object[]> found = new ArrayList<Object[]>();
		while (true) {
			for (String name : names) {
				List<Object[]> list = channels.get(name);
				if (list != null) {
					for (Object[] entry : list) {
						if ((Long) entry[0] > since) {
							found.add(new Object[] {entry[0], entry[1], name});
						}
					}
				}
			}
			long left = end - System.currentTimeMillis();
			if (!found.isEmpty() || left <= 0 || closed) {
				return found;
			}
			wait(left);
		}
	}

	/** Answers a PubNub REST path; null when the path is not one of PubNub's. */
	StandInServer.Reply handle(String path, Map<String, String> query) throws Exception {
		String[] s = path.split("/");
		if (path.startsWith("/time/")) {
			JsonArray a = new JsonArray();
			a.add(timetoken());
			return StandInServer.Reply.json(200, a);
		}
		if (path.startsWith("/v2/subscribe/") && s.length >= 5) {
			if (!subscribeKey.equals(s[3])) {
				return invalidKey();
			}
			long since = parse(query.get("tt"));
			JsonObject t = new JsonObject();
			JsonArray m = new JsonArray();
			if (since == 0) {
				t.addProperty("t", String.valueOf(timetoken()));
			} else {
				long newest = since;
				for (Object[] e : await(channelSet(s[4]), since)) {
					JsonObject p = new JsonObject();
					p.addProperty("t", String.valueOf(e[0]));
					p.addProperty("r", 1);
					JsonObject item = new JsonObject();
					item.addProperty("a", "1");
					item.addProperty("f", 0);
					item.add("p", p);
					item.addProperty("k", subscribeKey);
					item.addProperty("c", (String) e[2]);
					item.add("d", (JsonObject) e[1]);
					m.add(item);
					newest = Math.max(newest, (Long) e[0]);
				}
				t.addProperty("t", String.valueOf(newest));
			}
			t.addProperty("r", 1);
			JsonObject body = new JsonObject();
			body.add("t", t);
			body.add("m", m);
			return StandInServer.Reply.json(200, body);
		}
		if (path.startsWith("/subscribe/") && s.length >= 6) {
			// the older V1 form: /subscribe/{subKey}/{channels}/0/{timetoken} -> [[messages], "timetoken"]
			if (!subscribeKey.equals(s[2])) {
				return invalidKey();
			}
			long since = parse(s[5]);
			long newest = since == 0 ? timetoken() : since;
			JsonArray messages = new JsonArray();
			if (since != 0) {
				for (Object[] e : await(channelSet(s[3]), since)) {
					messages.add((JsonObject) e[1]);
					newest = Math.max(newest, (Long) e[0]);
				}
			}
			JsonArray body = new JsonArray();
			body.add(messages);
			body.add(String.valueOf(newest));
			return StandInServer.Reply.json(200, body);
		}
		if (path.startsWith("/v1/push/sub-key/") && s.length >= 7) {
			if (!subscribeKey.equals(s[4])) {
				return invalidKey();
			}
			String device = URLDecoder.decode(s[6], "UTF-8");
			synchronized (this) {
				Set<String> set = pushDevices.get(device);
				if (set == null) {
					set = new TreeSet<String>();
					pushDevices.put(device, set);
				}
				if (s.length > 7 && "remove".equals(s[7])) {
					pushDevices.remove(device);
				} else if (query.containsKey("add") || query.containsKey("remove")) {
					set.addAll(channelSet(query.get("add")));
					set.removeAll(channelSet(query.get("remove")));
				} else {
					JsonArray list = new JsonArray();
					for (String c : set) {
						list.add(c);
					}
					return StandInServer.Reply.json(200, list);
				}
			}
			JsonArray ok = new JsonArray();
			ok.add(1);
			ok.add("Modified Channels");
			return StandInServer.Reply.json(200, ok);
		}
		// Every presence request gets the same fixed OK reply and nothing is recorded, whereas
		// PubNub tracks who is on each channel and answers here-now requests with occupancy.
		if (path.startsWith("/v2/presence/sub_key/") || path.startsWith("/v2/presence/sub-key/")) {
			JsonObject ok = new JsonObject();
			ok.addProperty("status", 200);
			ok.addProperty("message", "OK");
			ok.addProperty("service", "Presence");
			return StandInServer.Reply.json(200, ok);
		}
		return null;
	}

	private StandInServer.Reply invalidKey() {
		JsonObject e = new JsonObject();
		e.addProperty("status", 400);
		e.addProperty("error", true);
		e.addProperty("message", "Invalid Subscribe Key");
		e.addProperty("service", "Access Manager");
		return StandInServer.Reply.json(400, e);
	}

	private static Set<String> channelSet(String list) throws Exception {
		Set<String> set = new HashSet<String>();
		if (list != null) {
			for (String c : Arrays.asList(URLDecoder.decode(list, "UTF-8").split(","))) {
				if (!c.isEmpty()) {
					set.add(c);
				}
			}
		}
		return set;
	}

	private static long parse(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
