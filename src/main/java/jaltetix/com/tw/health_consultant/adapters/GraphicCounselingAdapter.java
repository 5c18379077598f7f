/*
 * Turns a list of chat messages into RecyclerView rows, choosing a layout per row by comparing
 * each sender id with the logged-in member. The caller swaps in messages, the sender map and
 * photos through the two update methods, then asks the adapter to refresh. getItemViewType is
 * asked again while binding, so a row's layout and name fallback agree. Sender names come from the
 * member map, then the staff catalog, then the logged-in account; photos come only from the photo
 * map.
 */
package jaltetix.com.tw.health_consultant.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ChatManager;
import jaltetix.com.tw.health_consultant.modules.ChatRoom;
import jaltetix.com.tw.health_consultant.modules.SolutionManager;
import jaltetix.com.tw.health_consultant.modules.data.Employee;

import java.util.HashMap;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * Chat messages in list order. The logged-in member's own messages use the right-hand layout and
 * everyone else's the left-hand one. Each row shows the sender's photo and name, the text, the
 * send time, and a "sending" mark while the message is not yet accepted by the server.
 */
public class GraphicCounselingAdapter extends RecyclerView.Adapter<GraphicCounselingAdapter.ViewHolder> {
    /**
     * View type ids returned by getItemViewType; onCreateViewHolder maps them to the two row
     * layouts.
     */
    private static final int TYPE_MINE = 1;
    private static final int TYPE_OTHERS = 2;
    private LayoutInflater inflater;
    private List<ChatManager.ChatMessage> chatMessages;
    /**
     * Keyed by sender id, and null until the first updateChatMessages, so binding checks it before
     * lookup.
     */
    private HashMap<String, ChatRoom.ChatMember> chatMembers;
    private HashMap<String, Drawable> photoDrawables;

    /**
     * A null list shows as empty.
     */
    public GraphicCounselingAdapter(Context context, List<ChatManager.ChatMessage> chatMessages) {
        // Built once from the given context and reused for every row that onCreateViewHolder
        // inflates.
        this.inflater = LayoutInflater.from(context);
        this.chatMessages = chatMessages;
    }

    /**
     * Either argument may be null: a null list gives zero rows, and a null member map falls back
     * to the staff catalog or the account name.
     */
    public void updateChatMessages(List<ChatManager.ChatMessage> chatMessages, HashMap<String, ChatRoom.ChatMember> chatMembers) {
        this.chatMessages = chatMessages;
        this.chatMembers = chatMembers;
    }

    /**
     * Photos keyed by member id. Like updateChatMessages, this does not notify observers.
     */
    public void updatePhotoDrawables(HashMap<String, Drawable> photoDrawables) {
        this.photoDrawables = photoDrawables;
    }

    /**
     * Messages queued here have no sender id yet and count as the member's own.
     */
    @Override
    public int getItemViewType(int position) {
        // For example, senderId "m1" with a logged-in memberId "m1" gives TYPE_MINE; with nobody
        // logged in, only a null senderId gives TYPE_MINE.
        String senderId = chatMessages.get(position).senderId;
        AccountManager.User user = AccountManager.getLoggedInUser();
        if (senderId == null || (user != null && senderId.equals(user.memberId))) {
            return TYPE_MINE;
        }
        return TYPE_OTHERS;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_MINE ? R.layout.adapter_chat_message_mine : R.layout.adapter_chat_message_others;
        View view = inflater.inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatManager.ChatMessage message = chatMessages.get(position);

        // Stays empty when every source below misses, such as a non-staff sender who is absent
        // from the map.
        String senderName = "";
        // Members come only with new messages; staff names are also in the catalog
        Employee employee = message.isEmployee ? SolutionManager.getEmployeeById(String.valueOf(message.employeeId)) : null;
        if (message.senderId != null && chatMembers != null && chatMembers.containsKey(message.senderId)) {
            senderName = chatMembers.get(message.senderId).name;
        } else if (employee != null) {
            senderName = employee.name;
        } else if (getItemViewType(position) == TYPE_MINE && AccountManager.getLoggedInUser() != null) {
            senderName = AccountManager.getLoggedInUser().name;
        }
        holder.textSenderName.setText(senderName);

        Drawable photo = null;
        if (message.senderId != null && photoDrawables != null) {
            photo = photoDrawables.get(message.senderId);
        }
        if (photo != null) {
            holder.imageSenderPhoto.setImageDrawable(photo);
        } else {
            // The default is set explicitly so a recycled row does not keep the previous sender's
            // photo.
            holder.imageSenderPhoto.setImageResource(R.drawable.default_person_male);
        }

        holder.textMessage.setText(message.text);
        // A null time clears the text left by a recycled row.
        holder.textTime.setText(message.time == null ? "" : message.time);
        // Shown until isSent turns true and the row is bound again.
        holder.textSending.setVisibility(message.isSent ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        if (chatMessages == null) return 0;
        return chatMessages.size();
    }

    /**
     * Both row layouts must contain all five ids, since binding calls setters on each view without
     * null checks.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageSenderPhoto;
        TextView textSenderName;
        TextView textMessage;
        TextView textTime;
        TextView textSending;

        public ViewHolder(View itemView) {
            super(itemView);
            imageSenderPhoto = (ImageView) itemView.findViewById(R.id.image_chat_sender_photo);
            textSenderName = (TextView) itemView.findViewById(R.id.text_chat_sender_name);
            textMessage = (TextView) itemView.findViewById(R.id.text_chat_message);
            textTime = (TextView) itemView.findViewById(R.id.text_chat_time);
            textSending = (TextView) itemView.findViewById(R.id.text_chat_sending);
        }
    }
}
