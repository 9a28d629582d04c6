package de.velverex.messenger.api;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpTask;
import de.velverex.messenger.R;
import de.velverex.messenger.app.VelverexMessengerApp;
import de.velverex.messenger.model.Contact;
import de.velverex.messenger.model.FunMatch;
import de.velverex.messenger.model.FunMatchAnswer;
import de.velverex.messenger.model.Message;
import de.velverex.messenger.model.MessagesWrapper;
import de.velverex.messenger.model.Payment;
import de.velverex.messenger.model.PictureURL;
import de.velverex.messenger.model.ProfileWrapper;
import de.velverex.messenger.model.RejectionReason;
import de.velverex.messenger.model.SearchSettings;
import de.velverex.messenger.model.SentMessage;
import de.velverex.messenger.model.Suggestion;
import de.velverex.messenger.model.Translation;

/**
 * Base for the messenger API calls. Each call returns its HttpTask and reports its result to the
 * given handler. Methods without "public" can only be called or implemented from within
 * de.velverex.messenger.api.
 */
public abstract class BaseApi {

    /**
     * Mit diesem Parameter kann die Sortierung der {@link Suggestion}s
     * festgelegt werden.
     */
    public enum SuggestionsSort {
        /**
         * The constants have no explicit codes, so implementations that map them to request values
         * depend only on the constant, not on toString().
         */
        BY_NEWEST_FIRST, BY_MATCHING_POINTS, BY_ONLINE_STATUS, BY_DISTANCE;


        /**
         * Returns the translated label for display, so it changes with the language. Use name()
         * wherever a stable key is needed.
         */
        @Override
        public String toString() {
            int resId;

            // Every constant needs its own case here. A constant without one falls through to
            // default and shows as an empty label.
            switch (this) {
                case BY_MATCHING_POINTS:
                    resId = R.string.tk_pvl_sortby_mp;
                    break;
                case BY_NEWEST_FIRST:
                    resId = R.string.tk_pvl_sortby_new;
                    break;
                case BY_ONLINE_STATUS:
                    resId = R.string.tk_pvl_sortby_login;
                    break;
                case BY_DISTANCE:
                    resId = R.string.tk_pvl_sortby_distance;
                    break;
                default:
                    return "";
            }
            // Reads the label through the app singleton at call time, so an already created enum
            // picks up newer translations.
            return VelverexMessengerApp.getInstance().getTranslation(resId);
        }


    }


    //******************
    // get MP suggestions
    //******************
    public abstract HttpTask getPartnerSuggestions(APIResultHandler<Suggestion[]> handler, int offset, int limit, SuggestionsSort sort);


    //**********************
    // user deletes contact from list
    //**********************
    public abstract HttpTask deleteContact(APIResultHandler<Void> handler, String chiffre, boolean deleteMessages);



    //************************
    // save new name for contact
    //************************
    public abstract HttpTask assignName(APIResultHandler<Void> handler, String chiffre, String name);


    //********************
    // get list of contacts
    //********************
    public abstract HttpTask getContacts(APIResultHandler<Contact[]> handler, int offset, int limit);

    /**
     * Package-private, so it cannot be called from the app screens directly.
     */
    abstract HttpTask setProfileVisitedAt(APIResultHandler<Void> handler, String userChiffre, String visitedAt);


    /**
     * Loads the profile of the user with the given chiffre.
     */
    public abstract HttpTask getProfile(APIResultHandler<ProfileWrapper> handler, String userChiffre);



    /**
     * Loads the picture URLs of the user with the given chiffre.
     */
    public abstract HttpTask getPictures(APIResultHandler<PictureURL[]> handler, String userChiffre);


    //****************************
    // get list of open and archived messages
    //****************************
    public abstract HttpTask getMessages(APIResultHandler<MessagesWrapper> handler, String chiffre, int offset, int limit);


    //*************************
    // get message by id
    //*************************
    public abstract HttpTask getMessage(APIResultHandler<Message> handler, String messageId);



    //**************************
    // get translations
    //**************************
    public abstract HttpTask getTranslations(APIResultHandler<Translation[]> handler);



    //**************************
    // get list of rejection reasons
    //**************************
    public abstract HttpTask getRejectionReasons(APIResultHandler<RejectionReason[]> handler);



    //******************************
    // logout
    //******************************
    public abstract HttpTask logout(APIResultHandler<Void> handler);


    //******************************
    // deletes message with given id
    //******************************
    public abstract HttpTask deleteMessage(APIResultHandler<Void> handler, String messageId);



    //******************************
    // posts a message
    //******************************
    public abstract HttpTask postMessage(APIResultHandler<Message> handler, SentMessage msg);




    //*****************
    // get FunMatch Proposal
    //*****************

    abstract HttpTask getFunMatchProposal(APIResultHandler<FunMatch> handler);


    //*****************
    // post FunMatch Answer to User
    //*****************
    abstract HttpTask postFunMatch(APIResultHandler<Void> handler, Contact contact, FunMatchAnswer answer);


    //*****************
    // put FunMatch Answer
    //*****************
    public abstract HttpTask putFunMatch(APIResultHandler<Void> handler, String id, FunMatchAnswer answer);




    /**
     * Akzeptiert den Wertausgleich.
     *
     * @param    handler
     *            der Handler, der die Antwort bearbeitet
     */
    abstract HttpTask acceptValueCompensation(APIResultHandler<Void> handler);



    /**
     * Gets the current search settings.
     *
     * @param    handler
     *            der Handler, der die Antwort bearbeitet
     */
    abstract HttpTask getSearchSettings(APIResultHandler<SearchSettings> handler);



    /**
     * Sets the current search settings.
     *
     * @param handler handles the result
     * @param searchSettings the settings to update
     * @return the HTTP task.
     */
    abstract HttpTask setSearchSettings(APIResultHandler<SearchSettings> handler, SearchSettings searchSettings);


    /**
     * Gets the pay wall link as a {@link Payment}.
     *
     * @param handler    handles the response
     * @param productId  the product
     * @param originTrkg the tracking origin
     * @return the HTTP task.
     */
    abstract HttpTask getPayWallLink(APIResultHandler<Payment> handler, String productId, String originTrkg);

}
