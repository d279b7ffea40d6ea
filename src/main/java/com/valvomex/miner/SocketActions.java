/*
 * Shared string constants for a socket-based chat connection: a server address, keys for fields of
 * remote messages (channel, message, type, payload, timestamp), the allowed transport list, and
 * short event codes for authentication, channel and feed loading, moderation results, message
 * deletion and posting.
 */
package com.valvomex.miner;

public interface SocketActions {
    String CHAT_URL = "https://chat.example";
    String CHANNEL_ID = "channelId";
    String MESSAGE_ID = "messageId";
    String REMOTE_TYPE = "type";
    String REMOTE_PAYLOAD = "payload";
    String TIMESTAMP = "timestamp";
    /**
     * Transport list holding a single entry, the websocket transport.
     */
    String[] TRANSPORT = {"websocket"};
    String REMOTE = "s19";
    String AUTH_SESSION = "s24";
    String FETCH_CHANNELS = "s35";
    String JOIN_CHANNEL = "s32";
    String LOAD_PREV_FEED = "s15";
    String LOAD_FEED = "s30";
    String UNMUTE_USER_APPLIED = "s10";
    String MUTE_USER_APPLIED = "s8";
    String UNBAN_USER_APPLIED = "s14";
    String BAN_USER_APPLIED = "s12";
    String FLUSH_MESSAGES_OK = "s29";
    String DELETE_MESSAGE_OK = "s45";
    String PUBLISH_MESSAGE = "s49";
    String POST_MESSAGE = "s47";
}
