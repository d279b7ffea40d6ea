package com.valvomex.miner.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat message. Two items are equal when their ids are equal, so an item built from an id
 * alone finds the loaded message in a list.
 */
public class MessageItem {

    /**
     * Values of userType for the sender's level. Any other value is an ordinary user.
     */
    public static class USER_LEVEL {
        public static final int ADMIN = 1;
        public static final int MODERATOR = 2;
    }

    private long id;
    private String sender;
    private String text;
    private int userType;
    private boolean out;
    private boolean announced;
    private boolean highlighted;
    private String anchor;
    private final List<NickMention> nickMentions = new ArrayList<>();
    private final List<Quote> quotes = new ArrayList<>();

    public MessageItem() {
    }

    public MessageItem(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * True for the current user's own messages, which are shown as outgoing bubbles.
     */
    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    public boolean isAnnounced() {
        return announced;
    }

    public void setAnnounced(boolean announced) {
        this.announced = announced;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Short id that other messages quote as "[anchor]".
     */
    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public void addMentions(List<NickMention> mentions) {
        nickMentions.addAll(mentions);
    }

    public List<NickMention> getNickMentions() {
        return nickMentions;
    }

    public void addQuotes(List<Quote> quotes) {
        this.quotes.addAll(quotes);
    }

    public List<Quote> getQuotes() {
        return quotes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageItem)) return false;
        return id == ((MessageItem) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * An "@nick" in the text, as character offsets start (inclusive) to end (exclusive). isMe is
     * true when the nick is the current user's name.
     */
    public static class NickMention {
        private boolean me;
        private int start;
        private int end;

        public NickMention() {
        }

        public boolean isMe() {
            return me;
        }

        public void setMe(boolean me) {
            this.me = me;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

    /**
     * A quoted "[anchor]" in the text. quoteId keeps the brackets; start and end locate the marker
     * that replaces it in the shown text.
     */
    public static class Quote {
        private String quoteId;
        private int start;
        private int end;

        public Quote(String quoteId) {
            this.quoteId = quoteId;
        }

        public String getQuoteId() {
            return quoteId;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }
}
