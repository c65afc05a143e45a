/*
 * Sends and fetches chat messages for a service through Communicator and reports results through
 * the two callback interfaces at the end of the class. send builds a form-encoded POST body and
 * turns the server reply into a sent flag and a message id. getChatMessages issues a GET by
 * service id and turns the reply into a list. Both methods are static and keep no state, and
 * results arrive only through the callbacks, from Communicator's handle.
 */
package com.renneren.ui.view;

import com.renneren.entity.ChatMessage;
import com.renneren.server.Communicator;
import com.renneren.settings.Strings;
import com.renneren.util.JSONSerializer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ChatManager {

    /**
     * The body has the form serviceId=12&from=X&body=..., with from taken from the sender's
     * toString; if encoding fails, the body field is left out and the request is still sent.
     */
    public static void send(final ChatMessage chatMessage, final ChatSendCallback chatSendCallback) {
        String data = "";
        data += "serviceId=" + chatMessage.getServiceId();
        data += "&from=" + chatMessage.getFrom().toString();
        try {
            // The user's text is form-encoded, so "&", "=", "+" and "%" reach the server as typed.
            data += "&body=" + URLEncoder.encode(chatMessage.getBody(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A null reply, "1" or "2" means not sent, with id 0. Any other reply must be a JSON
        // object whose "id" is a JSON integer; json-simple parses it as a Long, which is narrowed
        // to int. A reply that fails to parse is also reported as not sent.
        Communicator.sendPostRequest(Strings.CHAT_SEND, data, false, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean useUtf8, String string) {
                if (string != null) {
                    if (string.equals("1") || string.equals("2")) {
                        chatSendCallback.onChatSent(false, 0);
                    } else {
                        JSONParser jsonParser = new JSONParser();
                        try {
                            JSONObject jsonObject = (JSONObject)jsonParser.parse(string);
                            int id = ((Long)jsonObject.get("id")).intValue();
                            chatSendCallback.onChatSent(true, id);
                        } catch (ParseException e) {
                            e.printStackTrace();
                            chatSendCallback.onChatSent(false, 0);
                        }
                    }
                } else {
                    chatSendCallback.onChatSent(false, 0);
                }
            }
        });
    }

    /**
     * A null reply, any exception during conversion, or a null result all fall through to an empty
     * list, so callers never receive null.
     */
    public static void getChatMessages(int serviceId, final ChatDownloadCallback chatDownloadCallback) {
        String get = "?id=" + serviceId;
        Communicator.sendGetRequest(Strings.CHAT_GET, get, new Communicator.CommunicatorDelegate() {
            @Override
            public void handle(boolean useUtf8, String string) {
                if (string != null) {
                    try {
                        // The cast is unchecked: only the list type is requested here, and element
                        // types are not verified.
                        List<ChatMessage> chatMessages = (List<ChatMessage>)JSONSerializer.toObject(string, ArrayList.class);
                        if (chatMessages != null) {
                            chatDownloadCallback.onChatsDownload(chatMessages);
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                    
                chatDownloadCallback.onChatsDownload(new ArrayList<ChatMessage>());
            }
        });
    }


    public interface ChatDownloadCallback {
        public void onChatsDownload(List<ChatMessage> chatMessages);
    }

    public interface ChatSendCallback {
        /**
         * sent is false and messageId is 0 in every failure case that send handles.
         */
        public void onChatSent(boolean sent, int messageId);
    }
}
