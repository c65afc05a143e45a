/*
 * Hosts the chat screen for one service. It shows a scrolling list of ChatItemView bubbles, sends
 * typed messages through ChatManager, and takes in messages loaded or received elsewhere through
 * loadChatMessages and didReceiveChatMessage. Every message, whether sent, loaded or received,
 * goes through addChatMessage, which switches to the UI thread, records it and appends a bubble.
 * The from value given at construction decides which bubbles count as the user's own. serviceId
 * must be set before sending, because new messages take it.
 */
package com.renneren.ui.view;

import android.media.MediaPlayer;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.renneren.R;
import com.renneren.entity.ChatMessage;
import com.renneren.ui.DRActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatView extends DRView implements View.OnClickListener{

    public interface ChatOperator {
        public void open();
        public void close();
    }

    private ScrollView scrollView;
    private ViewGroup chatListContainer;
    /**
     * Messages in the order they were added, kept in step with the bubbles appended to
     * chatListContainer.
     */
    private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
    private EditText messageEditText;
    private ImageButton sendButton;
    private int serviceId;
    private ChatMessage.From from;
    private ChatOperator chatOperator;
    /**
     * A counter kept for callers; this class changes it only through addUnreadMessageCount and
     * resetUnreadMessagesCount.
     */
    private int unreadMessages;

    /**
     * The child views are looked up right after super has inflated the layout into view, so the
     * send button responds from the start.
     */
    public ChatView(DRActivity drActivity, ViewGroup parentView, ChatOperator chatOperator, ChatMessage.From from) {
        super(drActivity, parentView, R.layout.view_chat);

        this.chatOperator = chatOperator;
        this.from = from;
        chatListContainer = (ViewGroup)view.findViewById(R.id.chat_list_container);
        scrollView = (ScrollView)view.findViewById(R.id.chat_scroll);
        messageEditText = (EditText)view.findViewById(R.id.message_text_edit);
        sendButton = (ImageButton)view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        drActivity.setAdjustMode(true);
    }

    /**
     * The toolbar becomes the activity's action bar. The up listener is set only when an action
     * bar exists, and it does nothing if no ChatOperator was given.
     */
    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatOperator != null) {
                        chatOperator.close();
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread, so it can be called from any thread. Bubble widths are 30% and 80% of
     * this view's width, e.g. 300 and 800 px for a 1000 px view, so a view that has not been laid
     * out yet gives 0 for both. The scroll is posted to the new bubble so that it runs after the
     * bubble has been added, letting fullScroll reach it.
     */
    private void addChatMessage(final ChatMessage chatMessage, final boolean scroll) {
        drActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessages.add(chatMessage);

                ChatItemView chatItemView = new ChatItemView(drActivity);
                chatItemView.setChatMessage(chatMessage, (int) (view.getWidth() * 0.3), (int) (view.getWidth() * 0.8), from.equals(chatMessage.getFrom()));
                chatListContainer.addView(chatItemView);
                chatItemView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scroll) {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }
                });
            }
        });
    }

    /**
     * Each message is queued separately with scrolling on, so the list ends on the last one.
     */
    public void loadChatMessages(List<ChatMessage> chatMessages) {
        for (ChatMessage chatMessage : chatMessages) {
            addChatMessage(chatMessage, true);
        }
    }

    public void didReceiveChatMessage(ChatMessage chatMessage, boolean notifySound) {
        addChatMessage(chatMessage, true);
        if (notifySound) {
            // A new MediaPlayer is created for each notified message and released once it has
            // played.
            MediaPlayer mPlayer = MediaPlayer.create(drActivity, R.raw.activity);
            mPlayer.setOnCompletionListener(MediaPlayer::release);
            mPlayer.start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(sendButton)) {
            // Whitespace-only input is ignored, and the trimmed text is what gets sent.
            final String text = messageEditText.getText().toString().trim();
            if (!text.isEmpty()) {
                final ChatMessage chatMessage = new ChatMessage();
                chatMessage.setBody(text);
                chatMessage.setFrom(from);
                chatMessage.setServiceId(serviceId);
                chatMessage.setSentTime(new Date().getTime());

                // The message is shown at once, before the reply arrives; the callback later sets
                // status on the same object, and sets the id only on success.
                ChatManager.send(chatMessage, new ChatManager.ChatSendCallback() {
                    @Override
                    public void onChatSent(boolean sent, int messageId) {
                        if (sent) {
                            chatMessage.setId(messageId);
                            chatMessage.setStatus(ChatMessage.Status.SENT);
                        } else {
                            chatMessage.setStatus(ChatMessage.Status.ERROR);
                        }
                    }
                });

                addChatMessage(chatMessage, true);
                messageEditText.setText("");
            }
        }
    }

    /**
     * Both flags are set together, so the field can take focus both by touch and otherwise, or not
     * at all.
     */
    public void setMessageEditTextFocusable(boolean focusable) {
        messageEditText.setFocusableInTouchMode(focusable);
        messageEditText.setFocusable(focusable);
    }

    public int getUnreadMessagesCount() {
        return unreadMessages;
    }

    public void addUnreadMessageCount() {
        unreadMessages++;
    }

    public void resetUnreadMessagesCount() {
        unreadMessages = 0;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }
}
