/*
 * Sends the app's REST calls. Each public method builds an endpoint URL from the application's
 * base URL plus path and query values. Write calls also get a JSON body from JsonUtils, and the
 * request goes to one of four helpers chosen by HTTP method. Every helper first sets the shared
 * headers, then starts the request asynchronously on one lazily created HttpClient. The response
 * handler receives the target class, a wrapper key (null for some calls) and the caller's handler.
 * The returned HttpTask lets callers observe the running request. Private wrapper classes give the
 * JSON bodies their nesting.
 */
package de.velverex.messenger.api;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpClient;
import de.elvivio.http.HttpRequest;
import de.elvivio.http.HttpTask;
import de.elvivio.http.HttpWriteRequest;
import de.elvivio.http.JsonAPIResponseHandler;
import de.elvivio.http.entity.HttpEntityBuilder;
import de.elvivio.json.JsonUtils;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.FunMatch;
import de.velverex.messenger.model.FunMatchAnswer;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessageHeader;
import de.velverex.messenger.model.MessagesWrapper;
import de.velverex.messenger.model.Payment;
import de.velverex.messenger.model.PictureURL;
import de.velverex.messenger.model.ProfileWrapper;
import de.velverex.messenger.model.RejectionReason;
import de.velverex.messenger.model.SearchSettings;
import de.velverex.messenger.model.SentMessage;
import de.velverex.messenger.model.Suggestion;
import de.velverex.messenger.model.Translation;

import java.util.HashMap;

public class ApiCalls extends BaseApi {

	/**
	 * Set as the accept value of every request by prepareAPIRequest.
	 */
	private static final String API_ACCEPT = "application/json";
	/**
	 * Created on first use by getApiClient and shared by all calls afterwards.
	 */
	private static HttpClient _client = null;

	/**
	 * Synchronized, so concurrent first calls create only one client. The settings applied here
	 * (JSON content type, 10 s read timeout and 5 s connect timeout) hold for every request.
	 */
	public static synchronized HttpClient getApiClient() {
		if (_client == null) {
			_client = new HttpClient(null);
			_client.setDefaultContentType("application/json;charset=UTF-8");
			_client.setReadTimeout(10000);
			_client.setConnectTimeout(5000);
		}
		return _client;
	}

	/**
	 * builds the user agent string to use in the API
	 *
	 * @return user agent
	 */
	private static String buildUserAgent() {
		// Release "9", codename REL, model "X1" and build id "AB12" give "messenger/3.0 (Linux; U;
		// Android 9; X1 Build/AB12)".
		StringBuilder result = new StringBuilder(64);
		result.append("messenger/");
		result.append("3.0");
		result.append(" (Linux; U; Android ");

		String version = Build.VERSION.RELEASE; // "1.0" or "3.4b5"
		// An empty release string falls back to "1.0".
		if (version.length() <= 0)
			version = "1.0";
		result.append(version);

		// add the model for the release build
		if ("REL".equals(Build.VERSION.CODENAME)) {
			String model = Build.MODEL;
			if (model.length() > 0) {
				result.append("; ").append(model);
			}
		}
		String id = Build.ID; // "MASTER" or "M4-rc20"
		// An empty build id leaves out the whole " Build/" part.
		if (id.length() > 0) {
			result.append(" Build/");
			result.append(id);
		}
		result.append(")");
		return result.toString();
	}

	private static void prepareAPIRequest(HttpRequest request) {
		request.accept = API_ACCEPT;
		// An existing header map is kept, so headers set by the caller survive unless they share
		// one of the names below, which are overwritten.
		if (request.headers == null) {
			request.headers = new HashMap<String, String>();
		}
		request.headers.put("APIVersion", "1");
		request.headers.put("Accept-Encoding", "gzip");
		// Language and client version are read on each request, so a locale change applies to the
		// next call.
		String language = VelverexMessengerApp.getInstance().getLocaleString();
		request.headers.put("Accept-Language", language);
		// The user agent is rebuilt for every request.
		request.headers.put("User-Agent", buildUserAgent());
		request.headers.put("client_version", VelverexMessengerApp.getInstance().getString(R.string.client_version));
	}

	/**
	 * The four helpers differ only in the client method they call. Each runs prepareAPIRequest
	 * before dispatch, so the shared headers are present on every call.
	 */
	private static <T> HttpTask doAPIGetCall(HttpRequest request, String wrap, Class<T> cls, APIResultHandler<T> handler) {
		prepareAPIRequest(request);
		return getApiClient().asyncGet(request, new JsonAPIResponseHandler<T>(wrap, cls, handler));
	}

	private static <T> HttpTask doAPIPutCall(HttpWriteRequest request, String wrap, Class<T> cls,
			APIResultHandler<T> handler) {
		prepareAPIRequest(request);
		return getApiClient().asyncPut(request, new JsonAPIResponseHandler<T>(wrap, cls, handler));
	}

	private static <T> HttpTask doAPIDeleteCall(HttpRequest request, String wrap, Class<T> cls,
			APIResultHandler<T> handler) {
		prepareAPIRequest(request);
		return getApiClient().asyncDelete(request, new JsonAPIResponseHandler<T>(wrap, cls, handler));
	}

	private static <T> HttpTask doAPIPostCall(HttpWriteRequest request, String wrap, Class<T> cls,
			APIResultHandler<T> handler) {
		prepareAPIRequest(request);
		return getApiClient().asyncPost(request, new JsonAPIResponseHandler<T>(wrap, cls, handler));
	}

	@Override
	public HttpTask getContacts(APIResultHandler<Contact[]> handler, int offset, int amount) {
		// Paged: with offset 40 and amount 20 the query is "?offset=40&amount=20". The result is
		// read under the contacts key.
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/mycontacts" +
				"?offset=" + offset +
				"&amount=" + amount);

		return doAPIGetCall(request, "contacts", Contact[].class, handler);
	}

	@Override
	public HttpTask deleteContact(APIResultHandler<Void> handler, String chiffre, boolean deleteMessages) {
		// deleteMessages is written into the query as true or false.
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/mycontacts/" + chiffre +
				"?deleteMessages=" + String.valueOf(deleteMessages));
		return doAPIDeleteCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask getTranslations(APIResultHandler<Translation[]> handler) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/translations");
		return doAPIGetCall(request, "localizables", Translation[].class, handler);
	}

	@Override
	public HttpTask getRejectionReasons(APIResultHandler<RejectionReason[]> handler) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/rejectionreasons");
		return doAPIGetCall(request, "rejectionReasons", RejectionReason[].class, handler);
	}

	@Override
	public HttpTask getMessages(APIResultHandler<MessagesWrapper> handler, String chiffre, int offset, int amount) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/mymessageswith/" + chiffre +
				"?offset=" + offset +
				"&amount=" + amount);

		// No wrapper key is passed, so the whole response is mapped to MessagesWrapper.
		return doAPIGetCall(request, null, MessagesWrapper.class, handler);
	}

	@Override
	public HttpTask getPictures(APIResultHandler<PictureURL[]> handler, String chiffre) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/pictures/" + chiffre);
		return doAPIGetCall(request, "pictureURLs", PictureURL[].class, handler);
	}

	@Override
	public HttpTask postMessage(APIResultHandler<Message> handler, SentMessage message) {
		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/message");
		// The message object itself is serialized as the request body.
		request.entity = new HttpEntityBuilder()
				.setContent(JsonUtils.createFrom(message))
				.setContentType("application/json;charset=UTF-8")
				.build();

		return doAPIPostCall(request, null, Message.class, handler);
	}

	@Override
	public HttpTask getProfile(APIResultHandler<ProfileWrapper> handler, String chiffre) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/profile/" + chiffre);
		return doAPIGetCall(request, null, ProfileWrapper.class, handler);
	}

	@Override
	public HttpTask getMessage(APIResultHandler<Message> handler, String messageId) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/message/" + messageId);
		return doAPIGetCall(request, "message", Message.class, handler);
	}

	@Override
	public HttpTask deleteMessage(APIResultHandler<Void> handler, String messageId) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/message/" + messageId);
		return doAPIDeleteCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask logout(APIResultHandler<Void> handler) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/logout");
		// Logout is sent as a GET with a Void result type.
		return doAPIGetCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask assignName(APIResultHandler<Void> handler, String chiffre, String name) {
		// The name is sent inside an object whose only field is alias.
		AssignNameWrapper wrapper = new AssignNameWrapper();
		wrapper.alias = name;

		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/myaliasfor/" + chiffre);
		request.entity = new HttpEntityBuilder()
				.setContent(JsonUtils.createFrom(wrapper))
				.setContentType("application/json;charset=UTF-8")
				.build();

		return doAPIPutCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask putFunMatch(APIResultHandler<Void> handler, String messageId, FunMatchAnswer answer) {
		FunMatchWrapper wrapper = new FunMatchWrapper();
		wrapper.funMatch = answer;

		// Same URL as getMessage and deleteMessage, but sent as a PUT that carries the answer
		// under funMatch.
		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/message/" + messageId);
		request.entity = new HttpEntityBuilder()
				.setContent(JsonUtils.createFrom(wrapper))
				.setContentType("application/json;charset=UTF-8")
				.build();

		return doAPIPutCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask getPartnerSuggestions(APIResultHandler<Suggestion[]> handler, int offset, int amount, SuggestionsSort sort) {
		// sort must not be null, since name() is called on it. The enum constant's name goes into
		// sortBy unchanged.
		String sortParam = sort.name();
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/mypartnersuggestionlist" +
				"?offset=" + offset +
				"&amount=" + amount +
				"&sortBy=" + sortParam);

		return doAPIGetCall(request, "partnerSuggestions", Suggestion[].class, handler);
	}

	@Override
	public HttpTask setProfileVisitedAt(APIResultHandler<Void> handler, String chiffre, String place) {
		// The place is nested one level down, as visited.place, in the body.
		SetProfileVisitedWrapper wrapper = new SetProfileVisitedWrapper(place);
		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/profilevisit/" + chiffre);
		request.entity = new HttpEntityBuilder()
				.setContent(JsonUtils.createFrom(wrapper))
				.setContentType("application/json;charset=UTF-8")
				.build();

		return doAPIPutCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask getSearchSettings(APIResultHandler<SearchSettings> handler) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/mySearchSettings");
		return doAPIGetCall(request, "searchSettings", SearchSettings.class, handler);
	}

	@Override
	public HttpTask setSearchSettings(APIResultHandler<SearchSettings> handler, SearchSettings settings) {
		SetSearchSettingsWrapper wrapper = new SetSearchSettingsWrapper(settings);

		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/mySearchSettings");
		request.entity = new HttpEntityBuilder()
				.setContent(JsonUtils.createFrom(wrapper))
				.setContentType("application/json;charset=UTF-8")
				.build();

		// Unlike the other PUT calls here, this one reads a SearchSettings result back under the
		// searchSettings key.
		return doAPIPutCall(request, "searchSettings", SearchSettings.class, handler);
	}

	@Override
	public HttpTask getFunMatchProposal(APIResultHandler<FunMatch> handler) {
		HttpRequest request = new HttpRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/funmatchproposal");
		return doAPIGetCall(request, "funMatch", FunMatch.class, handler);
	}

	@Override
	public HttpTask postFunMatch(APIResultHandler<Void> handler, Contact contact, FunMatchAnswer funMatch) {
		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/user/message");
		// The answer is sent as an APPLET-type message to the contact's chiffre, through the same
		// endpoint as postMessage.
		SentMessage message = new SentMessage();
		message.setRecipient(contact.getChiffre());
		message.setMessageType(MessageHeader.MessageType.APPLET);
		message.setFunMatch(funMatch);

		String msgJson = JsonUtils.createFrom(message);
		request.entity = new HttpEntityBuilder()
				.setContent(msgJson)
				.setContentType("application/json;charset=UTF-8")
				.build();

		return doAPIPostCall(request, null, Void.class, handler);
	}

	@Override
	public HttpTask getPayWallLink(APIResultHandler<Payment> handler, @NonNull String origin, @Nullable String partnerChiffre) {
		String getRequestUrl = VelverexMessengerApp.getInstance().getBaseUrl() + "/user/paywalllink?origin=" + origin;
		// partnerChiffre is added only when it is neither null nor empty; origin is always sent.
		if (!TextUtils.isEmpty(partnerChiffre)) {
			getRequestUrl += "&partnerChiffre=" + partnerChiffre;
		}
		HttpRequest request = new HttpRequest(getRequestUrl);
		return doAPIGetCall(request, "payment", Payment.class, handler);
	}

	@Override
	public HttpTask acceptValueCompensation(APIResultHandler<Void> handler) {
		// No entity is set on this POST request.
		HttpWriteRequest request = new HttpWriteRequest(VelverexMessengerApp.getInstance().getBaseUrl() + "/userstatus/acceptvaluecompensation");
		return doAPIPostCall(request, null, Void.class, handler);
	}

	/**
	 * Body holders for the write calls; each is passed to JsonUtils.createFrom in the method that
	 * uses it.
	 */
	private class AssignNameWrapper {
		public String alias;
	}

	private class FunMatchWrapper {
		public FunMatchAnswer funMatch;
	}

	private class SetProfileVisitedWrapper {
		/**
		 * Created with the wrapper, so the constructor only has to fill in its place.
		 */
		private Visited visited = new Visited();

		public SetProfileVisitedWrapper(String place) {
			visited.place = place;
		}

		private class Visited {
			private String place;
		}
	}

	private class SetSearchSettingsWrapper {
		private SearchSettings searchSettings;

		public SetSearchSettingsWrapper(SearchSettings searchSettings) {
			this.searchSettings = searchSettings;
		}
	}

}
