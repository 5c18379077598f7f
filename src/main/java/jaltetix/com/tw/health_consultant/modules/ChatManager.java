/*
 * Keeps a static registry of ChatRoom objects, each keyed by a customer id and a solution id. init
 * builds the registry once. For a logged-in normal user it creates one room for each service set
 * whose status is VALID and whose solution is present. Each ChatRoom starts polling in its
 * constructor, so this also starts network traffic. getChatRoom finds a room by both ids and
 * creates one on demand only for consultants and doctors. clearAllChatRoomData closes and removes
 * every room and resets the flag, so the next init builds the list again.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.util.Log;

import jaltetix.com.tw.health_consultant.modules.data.ServiceSetStatus;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
    public static enum MessageType{
        TEXT,
        IMAGE
    };
    /**
     * ChatRoom fills these fields in. A messageId of 0 marks a message the server has not yet
     * returned, and employeeId is set only when isEmployee is true.
     */
    public static class ChatMessage {
        public MessageType type;
        public String text;
        public String imagePath;
        public long messageId;
        public String time;
        public boolean isSent;
        public String senderId;
        public boolean isEmployee;
        public int employeeId;
    }
    private static final String LOG_TAG = "ChatManager";
    private static Context mContext;

    /**
     * Makes repeat init calls keep the existing rooms; clearAllChatRoomData sets it back to false.
     */
    private static boolean initialized = false;
    private static List<ChatRoom> chatRoomList;

    public static void init(Context context){
        if(!initialized) {
            initialized = true;
            mContext = context;
            chatRoomList = new ArrayList<ChatRoom>();
            initlializeChatRooms();
        }
    }

    private static void initlializeChatRooms(){
        Log.d(LOG_TAG, "initializeChatRooms");
        AccountManager.User user = AccountManager.getLoggedInUser();
        if(user!=null && user.role == AccountManager.Role.NORMAL_USER){
            List<AccountManager.ServiceSet> serviceSetList = AccountManager.getCurrentSolutionList();
            if(serviceSetList != null){
                for(int i=0;i<serviceSetList.size();i++){
                    if(serviceSetList.get(i).status == ServiceSetStatus.VALID && serviceSetList.get(i).solution!=null) {
                        String solutionId = serviceSetList.get(i).solution.id;
                        ChatRoom chatRoom = new ChatRoom(mContext, user.memberId, solutionId);
                        chatRoomList.add(chatRoom);
                    }
                }
            }
        }

    }
    public static void clearAllChatRoomData(){

        if(chatRoomList != null) {
            // Walking from the end keeps remove(i) from shifting rooms that have not been closed
            // yet.
            for (int i = chatRoomList.size() - 1; i >= 0; i--) {
                ChatRoom room = chatRoomList.get(i);
                room.close();
                chatRoomList.remove(i);
            }
        }
        initialized = false;
    }
    public static ChatRoom getChatRoom(String customerId, String solutionId){
        ChatRoom tmpRoom;
        if(chatRoomList != null){
            for(int i=0;i<chatRoomList.size();i++){
                tmpRoom = chatRoomList.get(i);
                Log.d(LOG_TAG, "getCustomerId:" + tmpRoom.getCustomerId() + ",getSolutionId:" + tmpRoom.getSolutionId());
                if (tmpRoom.getCustomerId().equals(customerId) && tmpRoom.getSolutionId().equals(solutionId))
                    return tmpRoom;
            }
        }else{
            // Creating the list here lets staff register rooms even when init never ran.
            chatRoomList = new ArrayList<ChatRoom>();
        }
        tmpRoom = null;
        // Only staff may open a chat room that was not set up at login
        AccountManager.User user = AccountManager.getLoggedInUser();
        if(user!=null && (user.role == AccountManager.Role.CONSULTANT || user.role == AccountManager.Role.DOCTOR)){
            tmpRoom = new ChatRoom(mContext, customerId, solutionId);
            chatRoomList.add(tmpRoom);
        }
        // Null when no room matches and the user is neither a consultant nor a doctor.
        return  tmpRoom;
    }
}
