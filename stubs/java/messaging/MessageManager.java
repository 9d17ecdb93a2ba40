// Stand-in for the SIP/messaging layer behind the app (the SIP network is not rebuilt here): it
// records each call or chat session that the app starts, in the order they were started.
package messaging;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {

    /** A call or chat session with an address; its name is the display name of a call or the key of a chat. */
    public static class Session {
        public final String address;
        public final String name;
        public final boolean chat;

        Session(String address, String name, boolean chat) {
            this.address = address;
            this.name = name;
            this.chat = chat;
        }
    }

    private static final MessageManager instance = new MessageManager();

    public final List<Session> sessions = new ArrayList<>();

    public static MessageManager getInstance() {
        return instance;
    }

    public void startSession(String address, String name, boolean chat) {
        sessions.add(new Session(address, name, chat));
    }
}
