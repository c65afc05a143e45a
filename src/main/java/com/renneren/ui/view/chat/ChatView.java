/*
 * Shows one chat conversation: messages typed into the edit box are sent through ChatManager and
 * shown at once, and messages passed in by loadChatMessages or didReceiveChatMessage are appended
 * the same way. The from value given at construction marks which side of the conversation this
 * screen speaks for. It is stamped on outgoing messages and compared with each message's sender to
 * lay out its row. Both load callbacks install the layout's toolbar as the action bar, with an up
 * arrow that leads back to backView.
 */
package com.renneren.ui.view.chat;

import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.renneren.R;
import com.renneren.entity.ChatMessage;
import com.renneren.ui.DRActivity;
import com.renneren.ui.view.ChatItemView;
import com.renneren.ui.view.ChatManager;
import com.renneren.ui.view.DRView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatView extends DRView implements View.OnClickListener {

    /**
     * Every message appended through addChatMessage, in the order added; it is only written inside
     * the UI-thread runnable there.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    private ChatMessage.From from;

    private DRView backView;
    private ViewGroup chatListContainer;
    private ScrollView scrollView;
    private EditText messageEditText;
    private ImageButton sendButton;
    private int serviceId;

    /**
     * Colour resource used to tint the toolbar's navigation icon; the default 0 leaves the icon as
     * it is. It is read only in viewWillLoad, so it has to be set before that runs.
     */
    public int navigationIconColorId;
    /**
     * Background resource for the toolbar; 0 keeps the layout's own background. Like the colour
     * above, it is read only in viewWillLoad.
     */
    public int toolbarBackgroundId;

    public ChatView(DRActivity activity, ViewGroup viewContainer, DRView backView, ChatMessage.From from, int serviceId){
        super(activity, viewContainer,R.layout.view_chat);

        this.from = from;
        this.backView = backView;
        this.serviceId = serviceId;

        chatListContainer = (ViewGroup)view.findViewById(R.id.chat_list_container);
        scrollView = (ScrollView)view.findViewById(R.id.chat_scroll);
        messageEditText = (EditText)view.findViewById(R.id.message_text_edit);
        sendButton = (ImageButton)view.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        // Hides each item by rising index; the loop ends only when getItem throws for the first
        // index past the end, so an empty menu stops on the first pass.
        int i = 0;
        while (true) {
            try {
                menu.getItem(i).setVisible(false);
                i++;
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    protected void viewWillLoad() {
        super.viewWillLoad();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            if (navigationIconColorId != 0) {
                toolbar.getNavigationIcon().setColorFilter(drActivity.getResources().getColor(navigationIconColorId), PorterDuff.Mode.SRC_ATOP);
            }
            if (toolbarBackgroundId != 0) {
                toolbar.setBackgroundResource(toolbarBackgroundId);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void viewDidLoad(){
        super.viewDidLoad();

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.toolbar);
        drActivity.setSupportActionBar(toolbar);
        if (drActivity.getSupportActionBar() != null) {
            drActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setTitle("");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void addChatMessage(final ChatMessage chatMessage, final boolean scrollDown){
        // The list append and the row creation both run on the UI thread, so this method can be
        // reached from a background thread.
        drActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessages.add(chatMessage);
                ChatItemView chatItemView = new ChatItemView(drActivity);
                // Two widths are taken from the current view width, 30% and 80%: a view 1080
                // pixels wide gives 324 and 864. The last argument is true when the message's
                // sender equals this screen's from.
                chatItemView.setChatMessage(chatMessage, (int)(view.getWidth()*0.3), (int)(view.getWidth()*0.8),(from.equals(chatMessage.getFrom())));
                chatListContainer.addView(chatItemView);
                // The scroll is posted to the new row, so it runs in a later pass of the message
                // loop, after the row added above has been laid out.
                chatItemView.post(new Runnable() {
                    @Override
                    public void run() {
                        if(scrollDown) {
                            scrollDown();
                        }
                    }
                });
            }
        });
    }

    public void scrollDown() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Appends in list order; each message queues its own scroll, so the view ends on the last one.
     */
    public void loadChatMessages(List<ChatMessage> chatMessages){
        for(ChatMessage chatMessage : chatMessages) {
            addChatMessage(chatMessage, true);
        }
    }

    public void didReceiveChatMessage(ChatMessage chatMessage, boolean sound){
        addChatMessage(chatMessage, true);
        if(sound) {
            // Each sound gets its own player, released once it has played.
            MediaPlayer mediaPlayer = MediaPlayer.create(drActivity, R.raw.activity);
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.equals(sendButton)) {
            String message = messageEditText.getText().toString().trim();
            if(!message.isEmpty()) {
                // The message is shown before ChatManager answers; the callback later sets the id
                // and status on this same instance, and no row is rebuilt here.
                final ChatMessage chatMessage = new ChatMessage();
                chatMessage.setBody(message);
                chatMessage.setFrom(from);
                chatMessage.setServiceId(serviceId);
                chatMessage.setSentTime(new Date().getTime());
                ChatManager.send(chatMessage, new ChatManager.ChatSendCallback() {
                    @Override
                    public void onChatSent(boolean success, int id) {
                        if(success) {
                            chatMessage.setId(id);
                            chatMessage.setStatus(ChatMessage.Status.SENT);
                        } else {
                            chatMessage.setStatus(ChatMessage.Status.ERROR);
                        }
                    }
                });
                addChatMessage(chatMessage, true);
                // Only a non-blank message clears the box; input that is only whitespace stays as
                // typed.
                messageEditText.setText("");
            }
        }
    }

    public void setMessageEditTextFocusable(boolean focusable){
        messageEditText.setFocusableInTouchMode(focusable);
        messageEditText.setFocusable(focusable);
    }

    @Override
    public boolean onBackPressed(){
        // backView is shown only while this view is inflated; the keyboard is dismissed either
        // way, and false is always returned.
        if(view != null) {
            drActivity.showView(backView, false, true, null);
        }
        drActivity.dismissKeyBoard();

        return false;
    }


    /**
     * Counter kept apart from chatMessages; nothing in this class changes it except the three
     * methods below, which callers invoke.
     */
    private int unreadMessages;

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

    /**
     * Only messages sent after the change carry the new id; messages already sent keep the one
     * they were stamped with.
     */
    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }
}
