/*
 * Runs one conversation for a customer and a solution: it polls the chat service for new messages
 * and posts outgoing ones. The constructor starts checkNewMessage, which sends the highest known
 * message id, merges the returned messages into localMessages, saves them to SharedPreferences and
 * notifies the listener. Its complete callback arms a two-second timer that repeats the check
 * while isActive is true. sendMessage queues a message, and doSchedule posts the whole queue in
 * one request, then moves the batch into localMessages on success and checks for new messages. The
 * checkingMessage and sending flags allow at most one request of each kind at a time.
 */
package jaltetix.com.tw.health_consultant.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;

import jaltetix.com.tw.utilities.NetworkTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom {

    /**
     * Receives the confirmed messages followed by the unsent ones, plus the member map keyed by
     * user id, which is null until the server has sent chat_members.
     */
    public interface OnMessagesChangeListener {
        public void onMessagesChange(List<ChatManager.ChatMessage> messages, HashMap<String, ChatMember> chatMembers);
    }
    public class ChatMember{
        public String name;
        public String photoFileName;
    }
    private final String LOG_TAG = "ChatRoom";
    private Context mContext;
    private String customerId, solutionId;
    /**
     * Server-known messages in merge order; null until the first check returns messages, and null
     * again after close.
     */
    private List<ChatManager.ChatMessage> localMessages;
    /**
     * Highest positive messageId seen so far; it starts at 0, so the first check asks for every
     * message after id 0.
     */
    private long lastReadMsgId;
    private HashMap<String, ChatMember> chatMembers;

    /**
     * Read when the poll timer fires. close, or an error code from 200 to 299, sets it false so
     * that timer does nothing. checkNewMessage and doSchedule set it back to true when a user is
     * logged in.
     */
    private boolean isActive = true;

    /**
     * Taken from chatroom_id on each successful check; it stays 0 until then, and doSchedule posts
     * whatever value it holds.
     */
    private int chatRoomId;
    private OnMessagesChangeListener msgChangeListener;

    /**
     * Unsent messages in the order sendMessage added them; null after close.
     */
    private List<ChatManager.ChatMessage> queueForMessagesToSend;

    private HashMap<String, Drawable> photoDrawables;

    /**
     * Joins the package name, customer id and solution id with underscores, so customer 7 and
     * solution 3 give a key ending in _7_3.
     */
    public String getPreferenceKey(){
        return mContext.getPackageName() + "_" + customerId + "_" + solutionId;
    }
    /**
     * Set while a check request is in flight, so a call from the constructor, the timer or a
     * finished send does not start a second one.
     */
    private boolean checkingMessage = false;
    private boolean sending = false;

    public ChatRoom(Context context, String customerId, String solutionId){
        mContext = context;
        queueForMessagesToSend = new ArrayList<ChatManager.ChatMessage>();
        this.customerId = customerId;
        this.solutionId = solutionId;
        photoDrawables = new HashMap<String, Drawable>();
        checkNewMessage();
    }
    public int getChatRoomId(){
        return chatRoomId;
    }
    public String getCustomerId(){
        return customerId;
    }
    public String getSolutionId(){
        return solutionId;
    }
    /**
     * Removes the same preference entry that saveLocalMessages writes; any poll timer still
     * pending finds isActive false and does not check again.
     */
    public void close() {
        isActive = false;
        localMessages = null;
        queueForMessagesToSend = null;
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("chatRoom_" + customerId + "_" + solutionId);
        editor.apply();
    }

    public void setOnMessageChangeListener(OnMessagesChangeListener onMessageChangeListener){
        msgChangeListener = onMessageChangeListener;
    }
    public void removeOnMessageChangeListener(){
        msgChangeListener = null;
    }
    /**
     * Builds one ChatMessage per array entry. An entry missing msg_id, message, image, send_time
     * or user_id throws JSONException and is skipped, while the other entries are kept. Every
     * parsed message is marked sent. is_employee defaults to false when absent, and employee_id is
     * read only when it is true. A null array gives an empty list.
     */
    private List<ChatManager.ChatMessage> convertJSONArrayToMessages(JSONArray messageArr){

        List<ChatManager.ChatMessage> messages = new ArrayList<ChatManager.ChatMessage>();

        if(messageArr!=null) {
            int messageCount = messageArr.length();
            for (int i = 0; i < messageCount; i++) {
                try {
                    JSONObject messageObj = messageArr.getJSONObject(i);
                    ChatManager.ChatMessage message = new ChatManager.ChatMessage();
                    message.messageId = messageObj.getLong("msg_id");
                    message.text = messageObj.getString("message");
                    message.imagePath = messageObj.getString("image");
                    message.time = messageObj.getString("send_time");

                    message.senderId = messageObj.getString("user_id");
                    message.isSent = true;
                    if (messageObj.has("is_employee")) {
                        message.isEmployee = messageObj.getBoolean("is_employee");
                        if (message.isEmployee)
                            message.employeeId = messageObj.getInt("employee_id");
                    } else
                        message.isEmployee = false;
                    messages.add(message);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }

        return messages;

    }
    /**
     * Writes only localMessages, not the unsent queue, as one JSON array string in the
     * package-named preferences; apply stores it asynchronously. Callers must have created
     * localMessages first.
     */
    private void saveLocalMessages(){
        int messageCount = localMessages.size();
        JSONArray msgJSONArr = new JSONArray();
        for(int i=0;i<messageCount;i++){
            ChatManager.ChatMessage message = localMessages.get(i);

            msgJSONArr.put( convertMessageToJSONObject(message));
        }

        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("chatRoom_" + customerId + "_" + solutionId, msgJSONArr.toString());
        editor.apply();
    }

    /**
     * Uses the keys that convertJSONArrayToMessages reads and writes employee_id only for employee
     * messages. A failed put is printed, and the partly filled object is still returned.
     */
    private JSONObject convertMessageToJSONObject(ChatManager.ChatMessage message){
        JSONObject msgJObj =new JSONObject();
        try {
            msgJObj.put("msg_id",message.messageId);
            msgJObj.put("message",message.text);
            msgJObj.put("image",message.imagePath);
            msgJObj.put("send_time",message.time);
            msgJObj.put("user_id",message.senderId);
            msgJObj.put("is_employee",message.isEmployee);
            if(message.isEmployee){
                msgJObj.put("employee_id",message.employeeId);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return msgJObj;
    }

    /**
     * Waits second times 1000 ms, so 2 gives 2000 ms; the one-second ticks are ignored.
     */
    private void checkNewMessageAfterSecond(int second){
        new CountDownTimer(second*1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if(isActive) {
                    checkNewMessage();
                }
            }
        }.start();
    }
    /**
     * Does nothing without a logged-in user, and then no next poll is scheduled either, because
     * only the request's complete callback arms the timer.
     */
    private void checkNewMessage(){
        AccountManager.User user = AccountManager.getLoggedInUser();
        if(user!=null) {
            isActive = true;
            if (!checkingMessage) {
                Resources sysRes = mContext.getResources();
                String stringUrl = sysRes.getString(R.string.service_root) + sysRes.getString(R.string.service_path_chat_check_new_message);
                NetworkTool networkTool = new NetworkTool(mContext);

                // Takes the largest positive id rather than the last one, because sent messages
                // appended locally carry id 0; ids 5, 9 and 0 give 9.
                if(localMessages!=null && localMessages.size()>0){
                    for(int i=localMessages.size()-1;i>=0;i--){
                        ChatManager.ChatMessage message=localMessages.get(i);
                        if(message.messageId >0)
                            lastReadMsgId = Math.max(lastReadMsgId, message.messageId);
                    }
                }
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("user_id", user.memberId);
                // customer_id is sent only when the logged-in user is not the room's customer, as
                // when staff open a customer's room.
                if (!customerId.equals(user.memberId)) {
                    postParams.put("customer_id", customerId);
                }
                postParams.put("token", user.token);
                postParams.put("solution_id", String.valueOf(solutionId));
                postParams.put("last_message_id", String.valueOf(lastReadMsgId));
                checkingMessage = true;
                networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams, new NetworkTool.NetworkToolResponse() {
                    @Override
                    public void success(Object data, String dataType) {
                        JSONObject returnJSON = (JSONObject) data;
                        try {
                            int errorCode = returnJSON.getInt("error_code");
                            if(errorCode == 0) {
                                chatRoomId = returnJSON.getInt("chatroom_id");
                                // Members are added or replaced by user id; a member missing from
                                // a later response stays in the map.
                                if (returnJSON.has("chat_members")) {
                                    JSONObject chatMembersObj = returnJSON.getJSONObject("chat_members");
                                    if(chatMembers == null)
                                        chatMembers = new HashMap<String, ChatMember>();
                                    for (Iterator<?> keys = chatMembersObj.keys(); keys.hasNext(); ) {
                                        String userId = (String) keys.next();
                                        JSONObject memberObj = chatMembersObj.getJSONObject(userId);
                                        ChatMember member = new ChatMember();
                                        member.name = memberObj.getString("name");
                                        member.photoFileName = memberObj.getString("photo_file_name");
                                        chatMembers.put(userId, member);
                                    }
                                }


                                JSONArray newMessagesArr = returnJSON.getJSONArray("messages");
                                List<ChatManager.ChatMessage> newMessages = convertJSONArrayToMessages(newMessagesArr);

                                if (newMessages.size() > 0) {
                                    if (localMessages == null)
                                        localMessages = new ArrayList<ChatManager.ChatMessage>();
                                    // Drop locally queued messages that have no server id yet
                                    for (int i = localMessages.size() - 1; i >= 0; i--) {
                                        // Entries with id 0 come from a successful send in
                                        // doSchedule. Removing them first leaves a server id in
                                        // the last entry for the comparison below.
                                        if (localMessages.get(i).messageId == 0)
                                            localMessages.remove(i);

                                    }
                                    // Only server messages newer than the last local one are
                                    // appended. If the last local id is 9 and the server returns
                                    // 8, 10 and 11, only 10 and 11 are added.
                                    if (localMessages.size() > 0) {
                                        long lastLocalMsgId = localMessages.get(localMessages.size() - 1).messageId;
                                        for (int i = 0; i < newMessages.size(); i++) {
                                            if (newMessages.get(i).messageId > lastLocalMsgId)
                                                localMessages.add(newMessages.get(i));
                                        }
                                    } else {
                                        localMessages.addAll(newMessages);
                                    }

                                    // Saving and reporting happen only when the response carried
                                    // at least one message, so an empty poll changes neither
                                    // storage nor the listener.
                                    saveLocalMessages();
                                    Log.d(LOG_TAG, "newMessages.size() = " + newMessages.size());
                                    reportMessages();

                                }
                            }else if(errorCode >= 200 && errorCode < 300){
                                // The timer armed in complete will find isActive false, so polling
                                // ends.
                                isActive = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(String textStatus, int statusCode) {
                        Log.d(LOG_TAG, "check new message error:" + textStatus + ", " + statusCode);
                    }

                    @Override
                    public void complete(String textStatus) {
                        // Clearing the flag and arming the two-second timer here keeps the poll
                        // loop going; success and error do neither.
                        checkingMessage = false;
                        checkNewMessageAfterSecond(2);
                    }
                });
            }
        }
    }
    /**
     * Returns a new list, confirmed messages first and unsent ones after, so callers can change it
     * without touching the room's lists. The message objects themselves are shared. After close
     * both lists are null and the result is empty.
     */
    public List<ChatManager.ChatMessage> getCurrentMessages(){
        List<ChatManager.ChatMessage> curMessages = new ArrayList<ChatManager.ChatMessage>();
        if(localMessages != null)
            curMessages.addAll(localMessages);
        if(queueForMessagesToSend!=null)
            curMessages.addAll(queueForMessagesToSend);
        return curMessages;
    }

    private void reportMessages(){
        Log.d(LOG_TAG, "reportMessages");
        if(msgChangeListener!=null)
            msgChangeListener.onMessagesChange(getCurrentMessages(), chatMembers);
    }
    /**
     * The message is queued as unsent and a send is tried at once. If a send is already in flight,
     * it waits for a later doSchedule call. A closed room takes no message.
     */
    public void  sendMessage(ChatManager.MessageType type, String text, String imagePath){
        if(queueForMessagesToSend == null)
            return;
        ChatManager.ChatMessage message = new ChatManager.ChatMessage();
        message.type = type;
        message.text = text;
        message.imagePath = imagePath;
        // messageId stays 0, the mark checkNewMessage uses to drop this copy from localMessages
        // once it has been sent.
        message.isSent = false;
        queueForMessagesToSend.add(message);
        doSchedule();
    }
    /**
     * Posts every queued message in one request, but only when no send is in flight and a user is
     * logged in; otherwise it returns without sending.
     */
    public void doSchedule(){
        if(!sending && queueForMessagesToSend.size() > 0){
            AccountManager.User user = AccountManager.getLoggedInUser();
            if(user!=null){
                isActive = true;
                Resources sysRes = mContext.getResources();
                String stringUrl = sysRes.getString(R.string.service_root) + sysRes.getString(R.string.service_path_chat_send_message);
                NetworkTool networkTool = new NetworkTool(mContext);
                final JSONArray messageJsonArr = new JSONArray();
                sending = true;
                // The batch size is fixed here, so messages added during the request are neither
                // sent nor removed now; they stay queued for a later call.
                final int sendingQueueLength = queueForMessagesToSend.size();

                for(int i=0;i<sendingQueueLength;i++){
                    ChatManager.ChatMessage message = queueForMessagesToSend.get(i);
                    JSONObject msgJSON = new JSONObject();
                    try {
                        // Each entry carries t as text or image, and c only for text; an image
                        // message sends neither a path nor content.
                        msgJSON.put("t", message.type == ChatManager.MessageType.TEXT ? "text" : "image");
                        if(message.type == ChatManager.MessageType.TEXT)
                            msgJSON.put("c", message.text);
                        messageJsonArr.put(msgJSON);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                HashMap<String, String> postParams = new HashMap<String, String>();
                postParams.put("user_id", user.memberId);
                postParams.put("token", user.token);
                postParams.put("messages_json", messageJsonArr.toString());
                postParams.put("chatroom_id", String.valueOf(chatRoomId));

                Log.d(LOG_TAG, "messageJsonArr.toString() = " + messageJsonArr.toString());
                networkTool.sendHTTPRequest(stringUrl, "POST", "JSON", postParams, new NetworkTool.NetworkToolResponse() {
                    @Override
                    public void success(Object data, String dataType) {
                        JSONObject responseJSON = (JSONObject) data;
                        Log.d(LOG_TAG, "send message response JSON:" + responseJSON.toString());

                        try {
                            int errorCode = responseJSON.getInt("error_code");
                            // A room closed while the request was in flight has no queue left.
                            if(errorCode == 0 && queueForMessagesToSend != null){
                                if(localMessages == null)
                                    localMessages = new ArrayList<ChatManager.ChatMessage>();
                                // Walking from the end keeps remove(i) from shifting indices still
                                // to visit. Each message goes in at the same place, so the batch
                                // keeps its order.
                                int insertAt = localMessages.size();
                                for(int i=sendingQueueLength-1;i>=0;i--){
                                    ChatManager.ChatMessage message = queueForMessagesToSend.get(i);
                                    // With five confirmed messages and a batch of A, B and C, each
                                    // is inserted at index 5, starting from C, which leaves A, B
                                    // and C at indices 5 to 7.
                                    message.isSent = true;
                                    localMessages.add(insertAt, message);
                                    // Messages queued during the request end up at the head of the
                                    // queue for the next send.
                                    queueForMessagesToSend.remove(i);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Called after every success response, whatever its error code, so the
                        // room pulls the server's copies of the sent messages; it is skipped if a
                        // check is already running.
                        checkNewMessage();

                    }

                    @Override
                    public void error(String textStatus, int statusCode) {
                        Log.d(LOG_TAG, "send message error:" + textStatus + ", statusCode = " + statusCode);
                    }

                    @Override
                    public void complete(String textStatus) {
                        Log.d(LOG_TAG, "send message complete");
                        // Clearing the flag is all that happens here; a failed batch stays queued
                        // and is sent again, whole, by the next doSchedule.
                        sending = false;
                    }
                });
            }
        }
    }

}
