/*
 * Renders one chat message as a bubble. init inflates the item layout into this RelativeLayout and
 * keeps its text views. setChatMessage then fills in the body and a formatted send time, and
 * aligns and colours the bubble by whether the message is the user's own. Every constructor runs
 * init, so the child views exist before setChatMessage is called.
 */
package com.renneren.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renneren.R;
import com.renneren.entity.ChatMessage;
import com.renneren.ui.DRActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatItemView extends RelativeLayout {

    private TextView messageTexView;
    private TextView timeTexView;
    private ViewGroup chatContainer;
    private ChatMessage chatMessage;
    private int maxWidth;
    private int minWidth;
    private DRActivity drActivity;

    public ChatItemView(Context context) {
        super(context);
        init();
    }

    public ChatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    private void init() {
        inflate(getContext(), R.layout.view_chat_item, this);

        messageTexView = (TextView)findViewById(R.id.message_text_view);
        timeTexView = (TextView)findViewById(R.id.time_text_view);
        chatContainer = (ViewGroup)findViewById(R.id.chat_container);
    }

    public void setChatMessage(ChatMessage chatMessage, int minWidth, int maxWidth, boolean isMyMessage) {
        this.chatMessage = chatMessage;
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;

        messageSetup(isMyMessage);
    }

    /**
     * Own messages go right with an 80 px left margin and the background_3 colour; others go left
     * with an 80 px right margin and background_6. The cast requires chatContainer to sit inside a
     * LinearLayout, and the params object is changed in place, so the change takes effect at the
     * next layout pass.
     */
    private void messageSetup(boolean isMyMessage) {
        messageTexView.setText(chatMessage.getBody());

        timeTexView.setText(getTimeString(chatMessage.getSentTime()));
        LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams)chatContainer.getLayoutParams());
        if (isMyMessage) {
            params.gravity = Gravity.RIGHT;
            params.leftMargin=80;
            chatContainer.setBackgroundColor(getResources().getColor(R.color.background_3));
        } else {
            params.rightMargin=80;
            params.gravity = Gravity.LEFT;
            chatContainer.setBackgroundColor(getResources().getColor(R.color.background_6));
        }
    }

    private void adjustHeight() {
    }

    /**
     * Formats epoch milliseconds as 12-hour time with an AM/PM marker in the default time zone and
     * locale, so 13:05 becomes "1:05 PM"; the date is dropped.
     */
    private String getTimeString(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        return sdf.format(new Date(timestamp));
    }
}
