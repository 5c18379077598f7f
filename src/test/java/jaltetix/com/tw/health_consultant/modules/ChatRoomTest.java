/*
 * Checks ChatRoom's polling for new messages, and what a room does around an image send and a
 * log-out. The first test stops the backend and puts a JDK HttpServer on the port of service_root,
 * answering each poll with the next queued reply. How many polls ran is then read off how many
 * replies are left. The second test uses the regular backend and checks that a room used after
 * logOut holds no messages.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import jaltetix.com.tw.health_consultant.AppTestBase;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChatRoomTest extends AppTestBase {

    /** A chat server in the backend's place answers each check with the next queued reply. */
    @Test
    public void reDeliveredMessagesAreKeptOnceAndA2xxCodeStopsPolling() throws Exception {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        ChatManager.clearAllChatRoomData();
        // The backend is stopped so the chat server can bind the same port.
        server.stop();
        // A concurrent queue, because the handler takes replies on the server's thread while the
        // test reads its size on its own.
        Queue<String> replies = new ConcurrentLinkedQueue<>();
        // Message 2 arrives in both the first and second replies; 209 is the 2xx code that must
        // stop polling, so the fourth reply is never to be taken.
        replies.add(reply(1, 2));
        replies.add(reply(2, 3));
        replies.add("{\"error_code\":209}");
        replies.add(reply(4));
        // The port comes from the service_root resource, so the room's requests reach this server.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.service_root)).getPort();
        HttpServer chatServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        chatServer.createContext("/chat_check_new_message", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // remove throws on an empty queue, so an unexpected extra poll gets no reply.
            byte[] reply = replies.remove().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        chatServer.start();
        try {
            ChatRoom room = new ChatRoom(RuntimeEnvironment.getApplication(), "1001", "111");
            advance(2000);
            StringBuilder texts = new StringBuilder();
            for (ChatManager.ChatMessage message : room.getCurrentMessages()) texts.append(message.text);
            // Received in order m1, m2, m2, m3, the room must keep the repeated message once.
            assertEquals("m1m2m3", texts.toString());

            advance(2000);
            advance(6000);
            // The third poll takes the 209 reply; with eight more seconds passed and one reply
            // still queued, no poll followed it.
            assertEquals(1, replies.size());
        } finally {
            chatServer.stop(0);
        }
    }

    @Test
    public void anImageKeepsItsTypeAndPathAndASendInFlightAtLogOutEndsWithTheRoom() {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        ChatRoom room = ChatManager.getChatRoom("1001", "111");
        // An image message has empty text and a path; the last message must record IMAGE as its
        // type and keep the path.
        room.sendMessage(ChatManager.MessageType.IMAGE, "", "/sdcard/DCIM/meal.jpg");
        List<ChatManager.ChatMessage> messages = room.getCurrentMessages();
        ChatManager.ChatMessage image = messages.get(messages.size() - 1);
        assertEquals("IMAGE /sdcard/DCIM/meal.jpg", image.type + " " + image.imagePath);

        AccountManager.logOut(); // the send is still in flight
        settle();
        room.sendMessage(ChatManager.MessageType.TEXT, "还在吗", ""); // the open chat screen still holds the room
        settle();
        // The room keeps no messages after log-out, even after another send through the reference
        // taken before it.
        assertEquals(0, room.getCurrentMessages().size());
    }

    /**
     * Builds a poll reply with one message per id, whose text is "m" plus the id. reply(1, 2)
     * gives a list of msg_id 1 with m1 and msg_id 2 with m2. Single quotes become double quotes
     * only at the end.
     */
    private static String reply(int... ids) {
        StringBuilder messages = new StringBuilder();
        for (int id : ids) {
            // %1$d reuses the first argument, so the id fills both msg_id and the text; each entry
            // starts with a comma that substring(1) drops for the first.
            messages.append(String.format(",{'msg_id':%d,'message':'m%1$d','image':'','send_time':'','user_id':'101'}", id));
        }
        return ("{'error_code':0,'chatroom_id':7,'messages':[" + messages.substring(1) + "]}").replace('\'', '"');
    }
}
