/*
 * Shows one chat room's messages in a RecyclerView and sends new ones, with every request going
 * through the chat service reached via MinerApplication.getChatBinder(). onCreate builds the
 * message list and the two consumers. onViewCreated then reads the room id, wires the input,
 * subscribes to room events, starts a once-a-second write-permission check, builds the list and
 * requests the latest page. That page's reply replaces the rows and only then subscribes to pushed
 * messages, while older pages are asked for by the first row's id until an empty reply sets
 * isEndReached. The list object is shared by reference with the nested adapter, so each change to
 * it is followed by a notify call. subscribe() and unsubscibe() restart and stop the subscriptions
 * and the timer.
 */
package com.valvomex.miner.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvomex.miner.EndlessChatScrollListener;
import com.valvomex.miner.LinearLayoutManagerWrapper;
import com.valvomex.miner.MinerApplication;
import com.valvomex.miner.R;
import com.valvomex.miner.SocketActions;
import com.valvomex.miner.adapters.BaseRecyclerAdapter;
import com.valvomex.miner.adapters.BaseViewHolder;
import com.valvomex.miner.models.MessageItem;
import com.valvomex.miner.models.SocketEvent;
import com.valvomex.miner.tracker.AnswersEventHelper;
import com.valvomex.miner.tracker.CustomEventFabric;
import com.valvomex.miner.utils.ChatUtils;
import com.valvomex.miner.views.ChatUserInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * One instance per room; the room id arrives in the arguments written by newInstance.
 */
public class ChatRoomFragment extends BaseFragment implements SocketActions {

    /**
     * Read from the "id" argument in onViewCreated and passed to every service call; it is also
     * the "lang" attribute of the sent-message analytics event.
     */
    private String channelId;
    private RecyclerView rvChat;
    private EndlessChatScrollListener chatListener;
    private EditText etMessage;
    private ChatRecyclerAdapter adapter;
    /**
     * Index 0 holds the oldest loaded message: older pages are inserted at the front and new or
     * sent messages are appended at the end. The adapter holds this same list, so every change
     * must be followed by a notify call.
     */
    private List<MessageItem> data;
    private ImageView ivSend;
    /**
     * Each is disposed before it is replaced, and all three are disposed in unsubscibe().
     */
    private Disposable messageSubscription, eventsSubscription, muteDisposable;
    /**
     * Size of the last older page, read on the main thread for notifyItemRangeInserted.
     */
    private int itemsCount;
    private Consumer<MessageItem> newMessageObserver;
    private Consumer<SocketEvent> othersEvents;
    /**
     * Set when an older-page reply is empty and cleared by loadMessages(); while set, onLoadMore
     * requests nothing.
     */
    private boolean isEndReached;
    private RelativeLayout rlLoading;
    /**
     * Replaced by the service's copy on each enableChat call. Its name goes to the parsers and its
     * limit to the input length filter.
     */
    private ChatUserInfo userInfo;
    private FloatingActionButton fabToBot;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A default object so that getMaxLengthFilter and the parsers have a value before
        // enableChat fetches the service's copy.
        userInfo = new ChatUserInfo();

        newMessageObserver = new Consumer<MessageItem>() {
            @Override
            public void accept(@NonNull MessageItem messageItem) throws Exception {
                // Read before the insert, so the list follows a new message only when the user was
                // already at the bottom; someone reading older messages is not pulled down.
                boolean needToScroll = chatListener.isAtBottom();

                // Appends at the end, after the newest row; the inserted row's index is size - 1.
                data.add(data.size(), messageItem);
                adapter.notifyItemInserted(data.size() - 1);

                if (needToScroll) {
                    rvChat.smoothScrollToPosition(data.size() - 1);
                }
            }
        };

        // Forwards each room event pushed by the service to processEvents.
        othersEvents = new Consumer<SocketEvent>() {
            @Override
            public void accept(@NonNull SocketEvent socketEvent) throws Exception {
                Log.d("MIINE", "event has came " + channelId);
                processEvents(socketEvent);
            }
        };

        // Created once per fragment instance, so it outlives a recreated view; initRecycler hands
        // the same list to each new adapter.
        data = new ArrayList<>();
    }


    /**
     * Several event names only re-run enableChat(). UNBAN_USER_APPLIED also restarts the socket through the
     * chat service when a binder is present.
     */
    private void processEvents(SocketEvent event) {
        Log.d("MIINE", "event name " + event.getName());

        switch (event.getName()) {
            case DELETE_MESSAGE_OK: {
                // The argument's text form is parsed as the message id; Long.valueOf throws
                // NumberFormatException if it is not a number.
                findAndDeleteMessage(Long.valueOf(event.getArg().toString()));
            }
            break;

            case FLUSH_MESSAGES_OK: {
                flushChat();
            }
            break;

            case MUTE_USER_APPLIED: {
                enableChat();
            }
            break;

            case UNMUTE_USER_APPLIED: {
                enableChat();
            }
            break;

            case BAN_USER_APPLIED: {
                enableChat();
            }
            break;

            case UNBAN_USER_APPLIED: {
                enableChat();

                // The binder is checked before use, as it can be null while no service is bound.
                if (MinerApplication.getChatBinder() != null)
                    MinerApplication.getChatBinder().getService().startSocket();
            }
            break;

            default:
                break;
        }
    }

    private void findAndDeleteMessage(long id) {
        // A probe item built from the id is looked up with contains and indexOf, so matching goes
        // by MessageItem.equals. The index is taken before removal so notifyItemRemoved gets the
        // row that vanished; List.remove drops only the first equal item.
        MessageItem itemToDelete = new MessageItem(id);

        if (data.contains(itemToDelete)) {
            int pos = data.indexOf(itemToDelete);
            data.remove(itemToDelete);
            adapter.notifyItemRemoved(pos);
        }
    }

    private void flushChat() {
        // Empties the list the adapter shares and redraws every row.
        data.clear();
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.item_pager_chat, container, false);
    }

    // Re-checks every second whether the user is allowed to write
    private void startCheckMute() {
        // The first tick fires immediately, then one every second. The timer keeps re-reading
        // write permission until muteDisposable is disposed in unsubscibe(). A timer from an
        // earlier view of this fragment is stopped first.
        if (muteDisposable != null) muteDisposable.dispose();
        muteDisposable = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<Long>() {
            @Override
            public void onNext(@NonNull Long aLong) {
                // Each tick re-reads the user info from the service and sets the input and send
                // button to match.
                enableChat();
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The arguments come from newInstance; without them getArguments() is null and this line
        // throws.
        channelId = getArguments().getString("id");
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        ivSend = (ImageView) view.findViewById(R.id.ivSend);
        rlLoading = (RelativeLayout) view.findViewById(R.id.rlLoading);
        fabToBot = (FloatingActionButton) view.findViewById(R.id.fabToBot);

        // Starts hidden; chatListener's showButton shows or hides it as the list scrolls.
        fabToBot.hide();

        fabToBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Smooth-scrolls to the last row after a 200 ms delay.
                rvChat.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rvChat.smoothScrollToPosition(data.size() - 1);
                    }
                }, 200);

            }
        });

        // The loading panel starts hidden and is shown only while an older page is requested.
        showLoading(false);
        // Sets the input's enabled state straight away from the service's user info, if a binder
        // is present.
        enableChat();

        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a fully empty field is skipped; text made only of spaces is still sent.
                if (!etMessage.getText().toString().isEmpty()) {
                    sendMessage(etMessage.getText().toString());
                    sendMsgSentEvent();
                    // The field is cleared as soon as the request goes out, without waiting for
                    // the reply.
                    etMessage.setText("");
                }

            }
        });

        // userInfo is non-null here unless enableChat replaced it with null, so the service's
        // character limit caps what can be typed.
        if (getMaxLengthFilter() != null) {
            etMessage.setFilters(getMaxLengthFilter());
        }


        subscribeEvents();
        startCheckMute();

        // initRecycler reads rvChat, so it must be found first.
        rvChat = (RecyclerView) view.findViewById(R.id.rvChat);
        initRecycler();
    }

    private void sendMsgSentEvent() {
        // The room id is sent under the "lang" key with the "msgSent" event.
        Map<String, String> atrs = new HashMap<String, String>();
        atrs.put("lang", channelId);
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent("msgSent", atrs));
    }

    private void subscribeMessages() {
        // A second feed reply must not leave an earlier subscription running beside the new one.
        if (messageSubscription != null) messageSubscription.dispose();
        // With no binder nothing is subscribed, and messageSubscription still holds the disposed
        // earlier one.
        if (MinerApplication.getChatBinder() != null)
            messageSubscription = MinerApplication.getChatBinder().getService().subscribeNewMessage(newMessageObserver, channelId);
    }

    private void subscribeEvents() {
        Log.d("MIINE", "subscribeEvents " + channelId);
        // A subscription from an earlier view of this fragment must not keep running beside the
        // new one.
        if (eventsSubscription != null) eventsSubscription.dispose();
        if (MinerApplication.getChatBinder() != null) {
            eventsSubscription = MinerApplication.getChatBinder().getService().subscribeOthersEvents(othersEvents, channelId);
        }
    }


    private void initRecycler() {

        // Stacking from the end fills rows from the bottom up, which fits a list whose newest
        // message is last.
        LinearLayoutManagerWrapper manager = new LinearLayoutManagerWrapper(getActivity());
        manager.setStackFromEnd(true);
        rvChat.setLayoutManager(manager);

        chatListener = new EndlessChatScrollListener(manager) {
            @Override
            public void onLoadMore(int page, RecyclerView view) {
                // Requests the page before the oldest loaded message, data.get(0), and shows the
                // loading panel until the reply arrives.
                if (!isEndReached) {
                    showLoading(true);
                    loadMessages(data.get(0).getId());
                }
            }

            @Override
            public void showButton(boolean needToShow) {
                // The listener decides when the jump-to-bottom button appears; the fragment only
                // shows or hides it.
                if (needToShow)
                    fabToBot.show();
                else
                    fabToBot.hide();
            }

            @Override
            public boolean isFabShown() {
                return fabToBot.isShown();
            }
        };


        rvChat.addOnScrollListener(chatListener);


        // Requests the latest page; its reply replaces data and then subscribes to pushed
        // messages.
        loadMessages();

        // The adapter gets the fragment's own list rather than a copy.
        adapter = new ChatRecyclerAdapter(data, getActivity());
        // Quote taps emit the anchor text with its brackets removed, which findMsgByAnchor matches
        // against each message's anchor.
        adapter.getQuoteClickListener().subscribeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(@NonNull String s) throws Exception {
                findMsgByAnchor(s);
            }
        });

        // Taps on a row's body emit here, and the keyboard is hidden.
        adapter.getOnHideKBClick().subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer integer) throws Exception {
                hideSoftKeyboard(etMessage);
            }
        });
        rvChat.setAdapter(adapter);
    }

    /**
     * Filtering and the index lookup run on the main thread, like every change to data, and so do
     * the scroll and highlight. Every message whose anchor matches is scrolled to and highlighted.
     */
    private void findMsgByAnchor(final String anchor) {
        Observable.fromIterable(data)
                .filter(new Predicate<MessageItem>() {
                    @Override
                    public boolean test(@NonNull MessageItem messageItem) throws Exception {
                        // Exact string match; the emitted anchor has already had its square
                        // brackets stripped by the view holder.
                        return messageItem.getAnchor().equals(anchor);
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<MessageItem, ObservableSource<Integer>>() {
                    @Override
                    public ObservableSource<Integer> apply(@NonNull MessageItem messageItem) throws Exception {
                        // indexOf returns the row of the first message equal to this one.
                        return Observable.just(data.indexOf(messageItem));
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(@NonNull final Integer position) throws Exception {

                        if (position != -1) {
                            rvChat.smoothScrollToPosition(position);

                            final MessageItem quoted = data.get(position);
                            quoted.setHighlighted(true);
                            adapter.notifyItemChanged(position);

                            // The highlight lasts 1000 ms and is then cleared on the same message,
                            // at the row it has by then, as rows may have come or gone meanwhile.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    quoted.setHighlighted(false);
                                    int now = data.indexOf(quoted);
                                    if (now != -1)
                                        adapter.notifyItemChanged(now);
                                }
                            }, 1000);

                        }

                    }
                });


    }

    private void loadMessages() {
        // Cleared so that a fresh load can page back again after an earlier run hit the oldest
        // message.
        isEndReached = false;

        if (MinerApplication.getChatBinder() != null)
            MinerApplication.getChatBinder().getService().getMessages(channelId, new Ack() {
                @Override
                public void call(Object... args) {


                    try {
                        // Only args[1] is read, as a JSON array of messages. Parsing is subscribed
                        // on an io thread, and the result is moved to the main thread before data
                        // is touched.
                        ChatUtils.parseMessagesObservable(new JSONArray(args[1].toString()), userInfo.getName()).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<MessageItem>>() {
                            @Override
                            public void accept(@NonNull List<MessageItem> messageItems) throws Exception {


                                runFromMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // data is only changed on the main thread, which reads it.
                                        // A reload from subscribe() replaces the rows shown before.
                                        data.clear();
                                        data.addAll(messageItems);
                                        adapter.notifyDataSetChanged();
                                        // Subscribing after the rows are replaced means pushed
                                        // messages are appended after the loaded page rather than
                                        // wiped by it.
                                        subscribeMessages();
                                    }
                                });

                            }
                        });


                    } catch (Exception e) {
                        // A reply that fails to parse is logged and the list is left as it was.
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Synchronized on the fragment, like enableChat. The argument is the id of the oldest loaded
     * message and the reply holds messages before it.
     */
    private synchronized void loadMessages(long msgId) {
        if (MinerApplication.getChatBinder() != null) {
            MinerApplication.getChatBinder().getService().getMessages(channelId, msgId, new Ack() {
                @Override
                public void call(Object... args) {
                    try {

                        // An empty array means no older messages remain; the array is parsed again
                        // below when it is not empty.
                        if (new JSONArray(args[1].toString()).length() > 0) {

                            ChatUtils.parseMessagesObservable(new JSONArray(args[1].toString()), userInfo.getName()).subscribeOn(Schedulers.io()).subscribe(new Consumer<List<MessageItem>>() {
                                @Override
                                public void accept(@NonNull List<MessageItem> newItems) throws Exception {
                                    // Set on the parse thread and read in the main-thread runnable
                                    // below.
                                    itemsCount = newItems.size();
                                    // The send button follows the user's write permission when
                                    // an older page arrives.
                                    enableSendMessage(userInfo.canWrite());

                                    runFromMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Older messages go in front. Example: with 20 rows
                                            // and a page of 10, the old rows move to 10 to 29 and
                                            // notifyItemRangeInserted(0, 10) tells the adapter so.
                                            data.addAll(0, newItems);
                                            adapter.notifyItemRangeInserted(0, itemsCount);
                                            // Tells the scroll listener the request is done so
                                            // that it can ask again.
                                            chatListener.setLoading(false);
                                            showLoading(false);
                                        }
                                    });

                                }
                            });

                        } else {
                            // From now on onLoadMore asks for nothing until loadMessages() clears
                            // this flag.
                            isEndReached = true;

                            runFromMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Lets a later fresh load page again.
                                    chatListener.setLoading(false);
                                    showLoading(false);
                                }
                            });


                        }


                    } catch (Exception e) {
                        // Any parse or JSON failure still hides the loading indicator and
                        // lets the next scroll ask again.
                        runFromMainThread(new Runnable() {
                            @Override
                            public void run() {
                                chatListener.setLoading(false);
                                showLoading(false);
                            }
                        });
                        // The stack trace is logged after the loading state is reset.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void sendMessage(String text) {
        if (MinerApplication.getChatBinder() != null)
            MinerApplication.getChatBinder().getService().sendMessage(channelId, text, new Ack() {
                @Override
                public void call(Object... args) {
                    final List<MessageItem> sent = new ArrayList<>();
                    try {
                        sent.addAll(ChatUtils.parseMessage(new JSONArray(args[1].toString()), userInfo.getName()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runFromMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is inserted when the reply did not parse.
                            if (!sent.isEmpty()) {
                                // The parsed messages go at the end, after the newest row.
                                data.addAll(sent);
                                adapter.notifyItemInserted(data.size() - 1);

                                // After 100 ms it jumps without animation to the last row, so the
                                // user sees their own message.
                                rvChat.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        rvChat.scrollToPosition(adapter.getItemCount() - 1);

                                    }
                                }, 100);
                            }

                        }
                    });
                }
            });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is recorded by the view holders' long-click listeners. NO_POSITION means no
        // row was long-pressed, and the menu action is ignored. Every room page gets the item, so
        // only the visible one acts on it.
        int pos = adapter.getLongClickItemPosition();

        if (pos != RecyclerView.NO_POSITION && getUserVisibleHint()) {
            switch (item.getItemId()) {
                case R.id.act_mention:
                    // Appends " @sender " and puts the caret at the end. Example: text "hi" and
                    // sender "bob" give "hi @bob ".
                    etMessage.setText(etMessage.getText() + " @" + data.get(pos).getSender() + " ");
                    etMessage.setSelection(etMessage.length());
                    break;

                case R.id.act_quote:
                    // Appends the anchor in square brackets, the same form the view holders strip
                    // when a quote is tapped.
                    etMessage.setText(etMessage.getText() + " [" + data.get(pos).getAnchor() + "] ");
                    etMessage.setSelection(etMessage.length());
                    break;

                case R.id.act_copy:
                    // Passes a confirmation string and the message text to copyText.
                    copyText(getString(R.string.textCopied), data.get(pos).getText());
                    break;
            }
        }
        // Returns the base class's result whichever branch ran.
        return super.onContextItemSelected(item);
    }


    private void enableSendMessage(final boolean needToEnable) {
        // Posted to the main thread because one caller runs on the io thread that parses older
        // pages.
        runFromMainThread(new Runnable() {
            @Override
            public void run() {
                // A disabled button is drawn at 40% opacity.
                ivSend.setAlpha(needToEnable ? 1f : 0.4f);
                ivSend.setEnabled(needToEnable);
            }
        });
    }

    private InputFilter[] getMaxLengthFilter() {
        // The limit comes from the current userInfo; a null userInfo gives null, and onViewCreated
        // then sets no filter.
        return (userInfo != null) ? new InputFilter[]{new InputFilter.LengthFilter(userInfo.getLimit())} : null;
    }

    private synchronized void enableChat() {
        if (MinerApplication.getChatBinder() != null) {
            // Replaces the field with the service's copy, which later parsing and the length
            // filter then use.
            userInfo = MinerApplication.getChatBinder().getService().getUserInfo();

            // If the service returned null, canWrite throws NullPointerException, which is caught
            // and logged, and the views keep their last state.
            try {
                boolean needToEnable = userInfo.canWrite();
                etMessage.setEnabled(needToEnable);
                etMessage.setAlpha(needToEnable ? 1f : 0.4f);
                enableSendMessage(needToEnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it holds no reference to the fragment. It reports quote taps and keyboard-hide
     * taps through its two subjects, and the fragment subscribes to both.
     */
    static class ChatRecyclerAdapter extends BaseRecyclerAdapter {
        private List<MessageItem> data;
        /**
         * Outgoing messages get the out bubble layout; all others get the in bubble.
         */
        private static final int TYPE_OUT = 1;
        private static final int TYPE_IN = 0;
        private Context context;
        private static final int adminColor = Color.RED;
        private static final int userColor = Color.BLACK;
        private static final int colorTranspanent = Color.TRANSPARENT;
        /**
         * Resolved once from resources in the constructor.
         */
        private final int colorHightlight, colorMention, moderColor;


        private LayoutInflater inflater;
        private PublishSubject<String> onQuoteClick;
        private PublishSubject<Integer> onHideKBClick;

        public ChatRecyclerAdapter(List<MessageItem> data, Context context) {
            this.data = data;
            this.context = context;

            moderColor = ContextCompat.getColor(context, R.color.colorModer);
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            onQuoteClick = PublishSubject.create();
            onHideKBClick = PublishSubject.create();
            colorMention = ContextCompat.getColor(context, R.color.colorMention);
            colorHightlight = ContextCompat.getColor(context, R.color.colorQuote);
        }

        @Override
        public int getItemViewType(int position) {
            // Chooses the layout from the message's direction flag.
            return data.get(position).isOut() ? TYPE_OUT : TYPE_IN;
        }

        public PublishSubject<String> getQuoteClickListener() {
            return onQuoteClick;
        }

        public PublishSubject<Integer> getOnHideKBClick() {
            return onHideKBClick;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so an item's id changes whenever rows are inserted
            // above it.
            return position;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // TYPE_IN gets the in bubble and any other type gets the out bubble.
            return (viewType == TYPE_IN) ? new ViewHolderIn(inflater.inflate(R.layout.item_chat_bubble_in, parent, false)) : new ViewHolderOut(inflater.inflate(R.layout.item_chat_bubble_out, parent, false));
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            MessageItem item = data.get(position);
            // Only announced messages from admins or moderators get a coloured body; the sender
            // name is coloured by level alone.
            int msgColor = getMessageColor(item);

            int nameColor = getSenderColor(item);


            if (holder.getItemViewType() == TYPE_IN) {
                ViewHolderIn holderIn = (ViewHolderIn) holder;

                holderIn.tvName.setText(item.getSender());
                holderIn.tvMessage.setTextColor(msgColor);
                holderIn.tvName.setTextColor(nameColor);
                Spannable s = new SpannableString(item.getText());
                for (MessageItem.NickMention mention : item.getNickMentions()) {
                    try {
                        // Every mention is set in bold italic, and a mention of the current user
                        // is also coloured. A range that setSpan rejects is logged and skipped,
                        // and the other spans still apply.
                        s.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), mention.getStart(), mention.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        if (mention.isMe()) {
                            s.setSpan(new ForegroundColorSpan(colorMention), mention.getStart(), mention.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (MessageItem.Quote q : item.getQuotes()) {
                    try {
                        // Quote ranges get the same colour as a mention of the current user.
                        s.setSpan(new ForegroundColorSpan(colorMention), q.getStart(), q.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                holderIn.tvMessage.setText(s);
            } else {
                // The outgoing branch builds the same spans on the out bubble's views.
                ViewHolderOut holderOut = (ViewHolderOut) holder;
                holderOut.tvName.setText(item.getSender());
                holderOut.tvMessage.setTextColor(msgColor);
                holderOut.tvName.setTextColor(nameColor);
                Spannable s = new SpannableString(item.getText());
                for (MessageItem.NickMention mention : item.getNickMentions()) {
                    try {
                        s.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), mention.getStart(), mention.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (mention.isMe()) {
                            s.setSpan(new ForegroundColorSpan(colorMention), mention.getStart(), mention.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                for (MessageItem.Quote q : item.getQuotes()) {
                    try {
                        s.setSpan(new ForegroundColorSpan(colorMention), q.getStart(), q.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                holderOut.tvMessage.setText(s);
            }

            // Holders are recycled, so the background must be reset each time; otherwise a
            // highlight would stay on whatever message reused that row.
            if (item.isHighlighted())
                holder.itemView.setBackgroundColor(colorHightlight);
            else
                holder.itemView.setBackgroundColor(colorTranspanent);

        }

        private int getMessageColor(MessageItem item) {
            // Example: an announced moderator message gets moderColor, while an unannounced one
            // stays black.
            int color = userColor;

            if (item.isAnnounced()) {
                if (item.getUserType() == MessageItem.USER_LEVEL.ADMIN) {
                    color = adminColor;
                } else if (item.getUserType() == MessageItem.USER_LEVEL.MODERATOR) {
                    color = moderColor;
                }
            }

            return color;
        }

        private int getSenderColor(MessageItem item) {
            // Coloured by user level whether or not the message is announced.
            int color = userColor;

            if (item.getUserType() == MessageItem.USER_LEVEL.ADMIN) {
                color = adminColor;
            } else if (item.getUserType() == MessageItem.USER_LEVEL.MODERATOR) {
                color = moderColor;
            }

            return color;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        private String getQuoteMessage(List<MessageItem.Quote> quotes) {

            // Returns the first quote's id, or an empty string when the message quotes nothing;
            // callers treat the empty string as "no quote".
            return !quotes.isEmpty() ? quotes.get(0).getQuoteId() : "";
        }

        /**
         * Long clicks record the adapter position that onContextItemSelected reads. Returning
         * false leaves the long click unconsumed; the container returns true here and consumes it.
         */
        class ViewHolderIn extends BaseViewHolder {

            TextView tvName, tvMessage;
            RelativeLayout rl;
            PercentRelativeLayout prlCont;

            public ViewHolderIn(View v) {
                super(v);
                tvName = (TextView) v.findViewById(R.id.tvName);
                rl = (RelativeLayout) v.findViewById(R.id.rl);
                tvMessage = (TextView) v.findViewById(R.id.tvMessage);
                prlCont = (PercentRelativeLayout) v.findViewById(R.id.prlCont);
                rl.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });

                prlCont.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return true;
                    }
                });

                prlCont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // A tap on the bubble container asks the fragment to hide the keyboard.
                        onHideKBClick.onNext(1);

                    }
                });


                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the first quote is followed, and its brackets are stripped.
                        // Example: "[12]" is emitted as "12".
                        String q = getQuoteMessage(data.get(getAdapterPosition()).getQuotes());
                        if (!q.isEmpty()) {
                            onQuoteClick.onNext(q.replace("[", "").replace("]", ""));
                        }
                    }
                });

                tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });

                // A tap anywhere else on the row also hides the keyboard.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHideKBClick.onNext(1);
                    }
                });


            }


        }

        /**
         * Wired like ViewHolderIn, except that the container has no tap listener and its long
         * click is not consumed.
         */
        class ViewHolderOut extends BaseViewHolder {
            TextView tvName, tvMessage;
            RelativeLayout rl;
            PercentRelativeLayout prlCont;

            public ViewHolderOut(View v) {
                super(v);
                tvName = (TextView) v.findViewById(R.id.tvName);
                rl = (RelativeLayout) v.findViewById(R.id.rl);
                tvMessage = (TextView) v.findViewById(R.id.tvMessage);
                prlCont = (PercentRelativeLayout) v.findViewById(R.id.prlCont);
                rl.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });
                prlCont.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });

                tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String q = getQuoteMessage(data.get(getAdapterPosition()).getQuotes());
                        if (!q.isEmpty()) {
                            onQuoteClick.onNext(q.replace("[", "").replace("]", ""));
                        }
                    }
                });
                tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        setLongClickItemPosition(getAdapterPosition());
                        return false;
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onHideKBClick.onNext(1);
                    }
                });


            }
        }

    }

    /**
     * The id is stored under "id", the key that onViewCreated reads.
     */
    public static ChatRoomFragment newInstance(String id) {
        Bundle args = new Bundle();
        ChatRoomFragment fragment = new ChatRoomFragment();
        args.putString("id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("MIINE", "destroy");
        // Stops the subscriptions and the timer so they do not outlive the fragment.
        unsubscibe();
        super.onDestroy();
    }

    /**
     * Called when this room becomes the selected one. Its subscriptions were stopped, or never
     * made, while another room was selected, and messages posted meanwhile were not received. So
     * events and the mute timer start again and the feed is reloaded, which then subscribes to new
     * messages. Before the view exists nothing is done, as onViewCreated does the same.
     */
    public void subscribe() {
        if (getView() != null) {
            // Disposes everything first so that repeated calls do not stack subscriptions or
            // timers.
            unsubscibe();
            subscribeEvents();
            startCheckMute();
            loadMessages();
        }
    }

    /**
     * Each handle is disposed only if it exists and is still live, so a second call does nothing
     * more.
     */
    public void unsubscibe() {
        if (messageSubscription != null && !messageSubscription.isDisposed()) {
            messageSubscription.dispose();
        }

        if (eventsSubscription != null && !eventsSubscription.isDisposed()) {
            eventsSubscription.dispose();
        }


        if (muteDisposable != null && !muteDisposable.isDisposed()) {
            muteDisposable.dispose();
        }
    }


    private void showLoading(boolean needToShow) {
        // GONE rather than INVISIBLE, so the hidden panel takes no space.
        rlLoading.setVisibility(needToShow ? View.VISIBLE : View.GONE);
    }
}
