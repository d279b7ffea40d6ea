/*
 * Turns chat messages received as JSON arrays of the form [id, sender, userType, text, ...] into
 * MessageItem objects. parseMessages and parseMessagesFromJson read only these raw fields;
 * parseMessagesObservable passes the latter's list through an enrichment step on the computation
 * scheduler, and both parseMessage overloads run the same step inline. Enrichment sets an anchor
 * from id and sender, collects bracketed quotes from the raw text, replaces them with QUOTE, then
 * finds nick mentions and quote spans in the replaced text, so the offsets match the text that is
 * shown.
 */
package com.valvomex.miner.utils;

import com.valvomex.miner.SocketActions;
import com.valvomex.miner.models.MessageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PUBLISH_MESSAGE, used by parseMessage(JSONObject), is inherited from the implemented
 * SocketActions interface.
 */
public class ChatUtils implements SocketActions {

    /**
     * Every bracketed quote is replaced with this placeholder, and its 7-character length is also
     * the width given to each quote span.
     */
    public static final String QUOTE = "#quote ";

    private static final Pattern nickP = Pattern.compile("@\\S+");
    /**
     * Matches a bracketed token without whitespace such as "[abc]"; "[a b]" is not treated as a
     * quote.
     */
    private static final Pattern qouteP = Pattern.compile("\\[\\S+\\]");

    public static List<MessageItem> parseMessages(JSONArray resp, String userName) {
        List<MessageItem> result = new ArrayList<>();
        JSONArray item;
        MessageItem msg;
        for (int i = 0; i < resp.length(); i++) {
            try {
                // An element that is not an array, or has no index 3, throws inside the try and is
                // skipped after its stack trace is printed, so the result can be shorter than
                // resp.
                item = resp.getJSONArray(i);
                msg = new MessageItem();
                msg.setSender(item.getString(1));
                msg.setId(item.getInt(0));
                // An element with exactly four entries is a normal message; any other length marks
                // it announced.
                msg.setAnnounced(item.length() != 4);
                msg.setUserType(item.getInt(2));
                msg.setOut(msg.getSender().equals(userName));
                msg.setText(item.getString(3));
                result.add(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parse list of messages and return Single with them.
     * Set nick mentions when we faced "@+{nick}"
     * Set id to message. Anchor generate using id and sender
     * Set announced for all. If data in objects have length 4 then is not announce, else yes.
     * Set UserType from response.
     * Set out - judge by user name and sender
     * Set quotes and mentions if they exist
     * Set text from response object. Replace all quotes to #quote
     *
     * @param resp
     * @return Single with message list
     */

    public static Single<List<MessageItem>> parseMessagesObservable(JSONArray resp, String userName) {
        // The source emits one list, which flatMap splits into single items so that map can enrich
        // each one on the computation scheduler before toList gathers them into the Single.
        Observable<List<MessageItem>> obs = parseMessagesFromJson(resp, userName);
        return obs.flatMap(new Function<List<MessageItem>, ObservableSource<MessageItem>>() {
            @Override
            public ObservableSource<MessageItem> apply(@io.reactivex.annotations.NonNull List<MessageItem> messageItems) throws Exception {
                return Observable.fromIterable(messageItems);
            }
        }).observeOn(Schedulers.computation())
                .map(new Function<MessageItem, MessageItem>() {
            @Override
            public MessageItem apply(@io.reactivex.annotations.NonNull MessageItem msg) throws Exception {
                try {
                    // A failure here is printed and ignored, and the message still goes through
                    // the rest of enrichment without an anchor being set.
                    msg.setAnchor(generateAnchor(msg.getId(), msg.getSender()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Quotes must be collected before replaceQuotes runs, because afterwards the
                // brackets are gone from the text.
                msg.addQuotes(getQuotes(msg.getText()));
                msg.setText(replaceQuotes(msg.getText()));
                // Mentions are found after quotes are replaced, so their offsets refer to the
                // text that is shown.
                msg.addMentions(getNickMentions(msg, userName));
                int qLength = QUOTE.length();
                // set spans for quotes
                int quoteIndex = 0;
                // Each quote is paired with the next QUOTE occurrence in order; for example "[a]
                // hi [b]" becomes "#quote  hi #quote ", giving spans 0 to 7 and 11 to 18.
                for (int i = 0; i < msg.getQuotes().size(); i++) {
                    quoteIndex = msg.getText().indexOf(QUOTE, quoteIndex);
                    if (quoteIndex != -1) {
                        msg.getQuotes().get(i).setStart(quoteIndex);
                        msg.getQuotes().get(i).setEnd(quoteIndex + qLength);
                    }
                    // Moving one past the last hit keeps the next search from finding the same
                    // occurrence again.
                    quoteIndex++;
                }
                return msg;
            }
        }).toList();
    }

    /**
     * Generate anchor using id and sender
     *
     * @param id     message id
     * @param sender message sender
     * @return anchor as base-36 string
     * @throws UnsupportedEncodingException
     */

    private static String generateAnchor(long id, String sender) throws UnsupportedEncodingException {
        // The anchor is the hashCode of "id-sender" in base 36, e.g. the string "42-bob" for id 42
        // and sender "bob"; equal id and sender always give the same anchor, and a negative hash
        // yields a leading minus sign.
        String text = id + "-" + sender;
        Integer hash = text.hashCode();
        return Integer.toString(hash, 36);
    }

    /**
     * Find all nick mentions and set start, end, and who this mention (current user or not)
     *
     * @param item     current message item
     * @param userName our user name
     * @return ArrayList of current nick mentions
     */

    private static List<MessageItem.NickMention> getNickMentions(MessageItem item, String userName) {
        List<MessageItem.NickMention> nickMentions = new ArrayList<>();
        List<String> nicks = new ArrayList<>();
        String text = item.getText();
        Matcher m = nickP.matcher(text);
        while (m.find()) {
            nicks.add(m.group());
        }
        MessageItem.NickMention mention;
        for (String nick : nicks) {
            mention = new MessageItem.NickMention();
            // Every "@" is stripped before comparing with userName, so "@bob" counts as the user
            // "bob" but "@bob," does not.
            mention.setMe(userName.equals(nick.replace("@", "")));
            // The start comes from the first occurrence of the nick, so a nick that appears twice
            // yields two mentions with the same span.
            mention.setStart(text.indexOf(nick));
            mention.setEnd(mention.getStart() + nick.length());
            if (mention.getStart() != -1) nickMentions.add(mention);
        }
        return nickMentions;
    }

    private static List<MessageItem.Quote> getQuotes(String text) {
        List<MessageItem.Quote> quotes = new ArrayList<>();
        Matcher m = qouteP.matcher(text);
        while (m.find()) {
            // Each Quote is built from the whole match, brackets included, in order of appearance.
            quotes.add(new MessageItem.Quote(m.group()));
        }
        return quotes;
    }

    private static String replaceQuotes(String original) {
        Matcher quoteMatcher = qouteP.matcher(original);
        // QUOTE contains no "$" or backslash, so replaceAll inserts it literally for every match.
        return quoteMatcher.replaceAll(QUOTE);
    }

    public static Observable<List<MessageItem>> parseMessagesFromJson(final JSONArray resp, final String userName) {
        // Parsing is deferred until subscription, runs on the subscribing thread and is repeated
        // for each subscriber; it emits one list and then completes, skipping bad elements as
        // parseMessages does.
        return Observable.create(new ObservableOnSubscribe<List<MessageItem>>() {
            @Override
            public void subscribe(@io.reactivex.annotations.NonNull ObservableEmitter<List<MessageItem>> e) throws Exception {
                List<MessageItem> result = new ArrayList<>();
                JSONArray item;
                MessageItem msg;
                for (int i = 0; i < resp.length(); i++) {
                    try {
                        item = resp.getJSONArray(i);
                        msg = new MessageItem();
                        msg.setSender(item.getString(1));
                        msg.setId(item.getInt(0));
                        msg.setAnnounced(item.length() != 4);
                        msg.setUserType(item.getInt(2));
                        msg.setOut(msg.getSender().equals(userName));
                        msg.setText(item.getString(3));
                        result.add(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                    e.onNext(result);
                    e.onComplete();
            }
        });
    }

    /**
     * Returns a list holding at most one item; if reading a raw field throws, the list is empty.
     */
    public static List<MessageItem> parseMessage(JSONArray resp, String userName) {
        List<MessageItem> result = new ArrayList<>();
        MessageItem msg;
        try {
            msg = new MessageItem();
            msg.setSender(resp.getString(1));
            msg.setId(resp.getInt(0));
            msg.setAnnounced(resp.length()!=4);
            msg.setUserType(resp.getInt(2));
            msg.setOut(msg.getSender().equals(userName));
            msg.setText(resp.getString(3));
            // The item is added before enrichment, so an exception in a later step still returns
            // it with the fields set so far.
            result.add(msg);
            try {
                msg.setAnchor(generateAnchor(msg.getId(), msg.getSender()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            msg.addQuotes(getQuotes(msg.getText()));
            msg.setText(replaceQuotes(msg.getText()));
            msg.addMentions(getNickMentions(msg, userName));
            int qLength = QUOTE.length();
            // set spans for quotes
            int quoteIndex = 0;
            for (int i = 0; i < msg.getQuotes().size(); i++) {
                quoteIndex = msg.getText().indexOf(QUOTE, quoteIndex);
                if (quoteIndex != -1) {
                    msg.getQuotes().get(i).setStart(quoteIndex);
                    msg.getQuotes().get(i).setEnd(quoteIndex + qLength);
                }
                quoteIndex++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Only a "type" of PUBLISH_MESSAGE is parsed. Any other or missing type returns an empty MessageItem.
     */
    public static MessageItem parseMessage(JSONObject obj, String userName) {

        MessageItem message = new MessageItem();
        if (obj.has("type")) {
            try {
                // A missing or different type leaves the default MessageItem, and a JSON error
                // after this point returns the message partly filled.
                if (obj.getString("type").equals(PUBLISH_MESSAGE)) {
                    JSONArray msg = obj.getJSONArray("payload");
                    message.setText(msg.getString(3));
                    message.setUserType(msg.getInt(2));
                    message.setSender(msg.getString(1));
                    message.setId(msg.getInt(0));
                    // Out is always false here and announced needs more than four entries, unlike
                    // the not-exactly-four test of the array parsers; userName only decides the me
                    // flag of mentions.
                    message.setOut(false);
                    message.setAnnounced(msg.length() > 4);

                    try {
                        message.setAnchor(generateAnchor(message.getId(), message.getSender()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    message.addQuotes(getQuotes(message.getText()));
                    message.setText(replaceQuotes(message.getText()));
                    message.addMentions(getNickMentions(message, userName));
                    int qLength = QUOTE.length();
                    // set spans for quotes
                    int quoteIndex = 0;
                    for (int i = 0; i < message.getQuotes().size(); i++) {
                        quoteIndex = message.getText().indexOf(QUOTE, quoteIndex);
                        if (quoteIndex != -1) {
                            message.getQuotes().get(i).setStart(quoteIndex);
                            message.getQuotes().get(i).setEnd(quoteIndex + qLength);
                        }
                        quoteIndex++;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return message;
    }

}
