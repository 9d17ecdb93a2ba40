/*
 * Keeps, in one shared list, the chat sessions picked out from the message manager's sessions.
 */
package db;

import messaging.MessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The chats of the user, as the messaging layer has them.
 */
public class ChatRepository {

    public static ChatRepository instance = new ChatRepository();

    public List<MessageManager.Session> chats = new ArrayList<>();

    /** Reads the chat sessions again. */
    public void refresh() {
        List<MessageManager.Session> read = new ArrayList<>();
        for (MessageManager.Session session : MessageManager.getInstance().sessions) {
            if (session.chat) {
                read.add(session);
            }
        }
        // A new list replaces the old one, so a caller still holding the old list sees no change.
        chats = read;
    }
}
