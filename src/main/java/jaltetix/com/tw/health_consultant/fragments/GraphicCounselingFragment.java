/*
 * Shows one chat room's messages in a vertical list and sends typed text into that room. onCreate
 * reads the solution id, customer id and customer photo URL from the arguments, picks the room,
 * and registers a listener that pushes each new message list, member data and downloaded photos
 * into the adapter. onCreateView wires the views, the send button and the upload-zone toggle, then
 * hooks network changes so sending is enabled only while connected. scrollListToBottom uses
 * linearLayoutManager, which only initRclview sets, so scrolling depends on onCreateView having
 * run. The list is scrolled to the last message after updates, sends, taps on the input and a
 * delayed start.
 */
package jaltetix.com.tw.health_consultant.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jaltetix.com.tw.health_consultant.adapters.GraphicCounselingAdapter;
import jaltetix.com.tw.health_consultant.modules.AccountManager;
import jaltetix.com.tw.health_consultant.modules.ChatManager;
import jaltetix.com.tw.health_consultant.modules.ChatRoom;
import jaltetix.com.tw.utilities.CacheManager;
import jaltetix.com.tw.utilities.NetworkChangeReceiver;

import java.util.HashMap;
import java.util.List;

import kangzhi.health.technology.health_consultant.R;

/**
 * Chat screen for one room. Message data comes from a ChatRoom held from onCreate onward.
 */
public class GraphicCounselingFragment extends Fragment {
    private static final String LOG_TAG="GraphicCounseling";
    /**
     * Argument keys read in onCreate; CUSTOMER_PHOTO_URL is read there as a literal key.
     */
    private static final String SOLUTION_ID="SOLUTION_ID";
    private static final String CUSTOMER_ID="CUSTOMER_ID";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private LinearLayout linearUpload;
    /**
     * Mirrors the upload zone's visibility so the toggle icon knows which way to switch.
     */
    private boolean isShowUpload=false;
    private ImageView imageShowUploadList;
    private View rootView;
    private String solutionIdValue;
    private Button btnMessageSend;
    private EditText editMessageInput;
    private String messageText;
    private RecyclerView rclviewMessage;
    private LinearLayoutManager linearLayoutManager;
    private TextView textNetworkDisable;
    /**
     * Set from the connectivity check in onCreate and updated by the network listener.
     */
    private boolean isNetworkEnable;
    private GraphicCounselingAdapter graphicCounselingAdapter;
    private List<ChatManager.ChatMessage> listChatMessage;
    private AccountManager.User user;
    private String userId;
    private String solutionId;
    private String userType;
    /**
     * Member photos keyed by member id, filled by the asynchronous download started in onCreate.
     */
    private HashMap<String, Drawable> chatMemberPhotoDrawables;
    private String customerId;
    private ChatRoom chatRoom;

    private OnFragmentInteractionListener mListener;

    public GraphicCounselingFragment() {
    }
    /**
     * Stores the strings under ARG_PARAM1 and ARG_PARAM2, while onCreate reads SOLUTION_ID,
     * CUSTOMER_ID and CUSTOMER_PHOTO_URL.
     */
    public static GraphicCounselingFragment newInstance(String param1, String param2) {
        GraphicCounselingFragment fragment = new GraphicCounselingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the download starts so the download callback always has a map to write
        // into.
        chatMemberPhotoDrawables=new HashMap<>();
        if (getArguments() != null) {
            solutionIdValue = getArguments().getString(SOLUTION_ID);
            customerId=getArguments().getString(CUSTOMER_ID, null);

            String customerPhotoUrl = getArguments().getString("CUSTOMER_PHOTO_URL");
            // The download runs only for a non-empty URL and asks for a 150 by 150 drawable.
            if (customerPhotoUrl!=null&&customerPhotoUrl.length()>0) {
                CacheManager.getImageDrawableFromUrl(customerPhotoUrl, 150, 150, new CacheManager.WebImageDownloadListener() {
                    @Override
                    public void onImageGotten(String strUrl, Drawable imageDrawable, boolean isCache) {
                       // Keyed by the customerId field as it stands when the image arrives;
                       // HashMap accepts a null key, so the photo is still stored when CUSTOMER_ID
                       // was absent.
                       chatMemberPhotoDrawables.put(customerId, imageDrawable);
                    }

                    @Override
                    public void errorOccured(String strUrl, String errorMsg) {

                    }
                });
            }
        }

        // Connectivity is read once here, before any view exists; setButtonEnableDependOnNetwork
        // applies it once the views are inflated.
        firstEnterCheckNetwork();
        // solutionId changes only for a non-empty value; otherwise it keeps its prior value, null
        // on a new instance.
        if(solutionIdValue!=null&&!solutionIdValue.isEmpty())solutionId=solutionIdValue;
        user=AccountManager.getLoggedInUser();
        // A logged-in user is required here, since memberId and role are read without a null
        // check.
        userId=user.memberId;
        userType=user.role.toString();
        Log.d("Chat", "userId:" + userId + ",solutionId:" + solutionId + ",userType:" + userType);
        // With CUSTOMER_ID "C1" the room is looked up by ("C1", solutionId); with no customer id
        // it is looked up by the user's own id.
        chatRoom= ChatManager.getChatRoom(customerId==null?userId:customerId, solutionId);
        if(chatRoom!=null) {
            listChatMessage = chatRoom.getCurrentMessages();
            chatRoom.setOnMessageChangeListener(new ChatRoom.OnMessagesChangeListener() {
                @Override
                public void onMessagesChange(List<ChatManager.ChatMessage> allMessages, HashMap<String, ChatRoom.ChatMember> chatMembers) {
                    listChatMessage = allMessages;
                    // True once any photo has arrived, so every later change pushes the photo map
                    // to the adapter as well.
                    boolean photoUpdated=!chatMemberPhotoDrawables.isEmpty();
                    // listChatMessage has already been replaced, but an empty or null list skips
                    // the adapter update and the scroll.
                    if (listChatMessage == null || listChatMessage.size() == 0) return;
                    if (graphicCounselingAdapter != null) {
                        graphicCounselingAdapter.updateChatMessages(listChatMessage, chatMembers);
                        if (photoUpdated) graphicCounselingAdapter.updatePhotoDrawables(chatMemberPhotoDrawables);
                        graphicCounselingAdapter.notifyDataSetChanged();
                    }
                    // Runs even when no adapter exists yet.
                    scrollListToBottom();
                }
            });
        }
        else{
            Log.d("Chat","chatRoom null");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView=inflater.inflate(R.layout.fragment_graphic_counseling, container, false);
        linearUpload=(LinearLayout)rootView.findViewById(R.id.linear_message_upload_zone);
        btnMessageSend=(Button)rootView.findViewById(R.id.btn_message_send);
        editMessageInput=(EditText)rootView.findViewById(R.id.edit_message_input);
        rclviewMessage=(RecyclerView)rootView.findViewById(R.id.rclview_message);
        textNetworkDisable=(TextView)rootView.findViewById(R.id.text_message_network_disable);
        // Draws the offline banner above its sibling views.
        textNetworkDisable.bringToFront();
        imageShowUploadList=(ImageView)rootView.findViewById(R.id.image_message_show_upload_list);
        imageShowUploadList.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Flips the upload zone to the opposite of its current state.
                if(!isShowUpload)
                    showLinearUpload(true);
                else{
                    showLinearUpload(false);
                }
            }
        });
        btnMessageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageText=editMessageInput.getText().toString();
                // Only non-empty text is sent, and the input is cleared only after a send. The
                // list scrolls to the bottom either way.
                // Without a chat room (none is opened for this user) nothing is sent.
                if(!TextUtils.isEmpty(messageText) && chatRoom != null){
                    chatRoom.sendMessage(ChatManager.MessageType.TEXT, messageText, "");
                    editMessageInput.setText("");
                }
                scrollListToBottom();
            }
        });

        // On a recreated view the existing adapter is kept and only refreshed.
        if(graphicCounselingAdapter==null) {
            graphicCounselingAdapter = new GraphicCounselingAdapter(getActivity(), listChatMessage);
        }
        else{
            graphicCounselingAdapter.notifyDataSetChanged();
        }
        rclviewMessage.setAdapter(graphicCounselingAdapter);
        // These three calls depend on the views found above; initRclview then installs the layout
        // manager and a new adapter over the same list.
        setButtonEnableDependOnNetwork();
        setEditMessageMoveUp();
        initRclview();

        // The title view belongs to the host activity, which must contain text_toolbar_title.
        TextView textToolbarTitle=(TextView)getActivity().findViewById(R.id.text_toolbar_title);
        textToolbarTitle.setText("图文谘询");
        return rootView;
    }

    /**
     * Forwards the URI only when a listener has been set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Clears the static receiver hook so network changes no longer reach this fragment's
        // views.
        NetworkChangeReceiver.connectionStateListener=null;
        // TYPE_NULL stops the soft keyboard from opening for this field.
        editMessageInput.setInputType(InputType.TYPE_NULL);
    }




    private void firstEnterCheckNetwork(){
        // Any status other than TYPE_NOT_CONNECTED counts as connected.
        if(NetworkChangeReceiver.getConnectivityStatus(getActivity())== NetworkChangeReceiver.TYPE_NOT_CONNECTED){
            isNetworkEnable=false;
        }
        else{
                isNetworkEnable=true;
        }
        Log.d(LOG_TAG,"isNetworkEnable:"+isNetworkEnable);
    }

    private void setButtonEnableDependOnNetwork(){
        // Only the offline case is applied here; when connected the button and banner keep their
        // layout state.
        if(!isNetworkEnable) {
            btnMessageSend.setEnabled(false);
            textNetworkDisable.setVisibility(View.VISIBLE);
        }
        NetworkChangeReceiver.setConnectionStateListener(new NetworkChangeReceiver.ConnectionStateListener() {
            @Override
            public void onChange(String status, int type) {
                // Toasts only a non-empty status text, but the button and banner are updated for
                // every change.
                if (status != null && !status.isEmpty()) {
                    Toast.makeText(getActivity(), "連線狀態:" + status, Toast.LENGTH_SHORT).show();
                }

                Log.d("Listener","status:"+status);
                if(type==NetworkChangeReceiver.TYPE_NOT_CONNECTED) {
                    isNetworkEnable=false;
                    btnMessageSend.setEnabled(false);
                    textNetworkDisable.setVisibility(View.VISIBLE);
                }
                else{
                    isNetworkEnable=true;
                    btnMessageSend.setEnabled(true);
                    textNetworkDisable.setVisibility(View.GONE);
                }
                updateChatMessage();
            }
        });
    }

    /**
     * Keeps isShowUpload in step with the zone's visibility, and scrolls to the last message only
     * when opening it.
     */
    private void showLinearUpload(boolean isShow){
        if(isShow){
            linearUpload.setVisibility(View.VISIBLE);
            isShowUpload=true;
            scrollListToBottom();
        }
        else{
            linearUpload.setVisibility(View.GONE);
            isShowUpload=false;
        }

    }
    private void initRclview(){
        linearLayoutManager=new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rclviewMessage.setLayoutManager(linearLayoutManager);
        rclviewMessage.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        rclviewMessage.setHasFixedSize(true);
        graphicCounselingAdapter=new GraphicCounselingAdapter(getActivity(), listChatMessage);
        rclviewMessage.setAdapter(graphicCounselingAdapter);
        Log.d("chat","adapterSize:"+graphicCounselingAdapter.getItemCount());
        Handler handler=new Handler();
        // Handler() binds to the calling thread's looper, so the scroll runs on the UI thread one
        // second after setup.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollListToBottom();
            }
        },1000);
    }
    private void updateChatMessage(){
        if(isNetworkEnable){
        }
    }
    private void scrollListToBottom(){
        // Nothing to scroll to for an empty or null list.
        if(listChatMessage==null||listChatMessage.size()==0) return;
        // With 5 messages this puts position 4 at the top edge of the list, with offset 0.
        linearLayoutManager.scrollToPositionWithOffset(listChatMessage.size() - 1, 0);
    }
    private void setEditMessageMoveUp(){
        editMessageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On each touch-down the scroll runs 300 ms later, on the UI thread's looper.
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollListToBottom();
                        }
                    }, 300);
                }

                // Returning false leaves the touch unconsumed, so the EditText still gets focus
                // and its normal touch handling.
                return false;
            }
        });
    }

    /**
     * Host callback carrying a URI, used by onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
