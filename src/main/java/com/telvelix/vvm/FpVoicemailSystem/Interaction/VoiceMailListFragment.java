/*
 * Shows the stored voicemails in a swipe-to-refresh RecyclerView and lets the user delete one by
 * swiping it left. A left swipe only marks the row as pending: onChildDraw paints the red
 * backdrop, trash icon and DELETED/UNDO labels and records their hit regions, and the list's touch
 * listener then either restores the row or commits it through deleteVoiceMail, which sends a
 * DeleteVoicemail request over UriDelivery. Rows come from MessageDB, and a broadcast receiver
 * registered in onStart and removed in onStop reloads or updates rows and drives the refresh
 * spinner as downloads progress. setInteractionListener uses the adapter, so it must be called
 * after onCreateView.
 */
package com.telvelix.vvm.FpVoicemailSystem.Interaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.telvelix.vvm.FpVoicemailSystem.DataModels.VoiceMail;
import com.telvelix.vvm.FpVoicemailSystem.MessageDB;
import com.telvelix.vvm.FpVoicemailSystem.UriPackage;
import com.telvelix.vvm.FpVoicemailSystem.Utilities;
import com.telvelix.vvm.R;
import com.telvelix.vvm.UriDeliverySystem.UriDelivery;
import com.telvelix.vvm.databinding.VoicemailListItemBinding;
import com.telvelix.vvm.utils.Log;
import com.telvelix.vvm.utils.MyUtils;

import java.util.Collection;
import java.util.List;

public class VoiceMailListFragment extends Fragment {

    /**
     * Key for the column count in the fragment arguments, written by newInstance and read back in
     * onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a linear list; anything larger gives a grid with that many
     * columns.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;
    private RecyclerView myRecyclerView;
    private View noVoicemail;

    private SwipeRefreshLayout mySwipeToRefresh;
    private UriDelivery myUriDelivery;
    private BroadcastReceiver myDownloaderReceiver;
    private UriDelivery.Receive myReceiveDeleteRequest;
    /**
     * Set by the DeleteVoicemail receive handler and read by the DeleteVoicemail result handler,
     * so the lookup must happen before the result arrives.
     */
    private VoiceMail prepForDeleteVoicemail;
    private VoiceMailRecyclerViewAdapter myAdapter;
    /**
     * Row swiped left and waiting for undo or commit, or null when none is pending; a touch
     * outside it, a click, a swipe on another row or onDestroy commits it.
     */
    private VoiceMailRecyclerViewAdapter.ViewHolder myViewHolderForDelete = null;
    /**
     * Records which hit region the last ACTION_DOWN landed in; both flags are cleared on
     * ACTION_UP.
     */
    private boolean myUndoTouched;
    private boolean myDeleteTouched;
    /**
     * Rewritten by onChildDraw on every swipe frame and read by the touch listener to hit-test the
     * pending row.
     */
    private final Rect myUndoRegion = new Rect();
    private final Rect myDeleteRegion = new Rect();
    private final Rect myItemRect = new Rect();
    private Bitmap myTrashIconBitmap;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VoiceMailListFragment() {
        // Created here so that uriDeliverySetup, run from onAttach, has an instance to register on
        // before onStart creates a fresh one.
        myUriDelivery = new UriDelivery(this);
    }

    @SuppressWarnings("unused")
    public static VoiceMailListFragment newInstance(int columnCount) {
        // The count goes into the arguments rather than a field so it survives when the system
        // recreates the fragment through the empty constructor.
        VoiceMailListFragment fragment = new VoiceMailListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the fragment is constructed directly, which keeps the default
        // of 1.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop: each start builds new delivery handlers, registers the receiver and
        // reloads rows, so the list is only kept live while the fragment is started.
        setupUriDelivery();
        regReceivers();
        loadVoicemailList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending deliveries on this instance are discarded because the next onStart replaces it
        // with a new one.
        myUriDelivery.discardAll();
        unregReciever();
    }

    private void setupUriDelivery() {
        myUriDelivery = new UriDelivery(this);

        myReceiveDeleteRequest = new UriDelivery.Receive() {
            @Override
            public void receive(Uri request) {
                // Reads the msgId query parameter that deleteVoiceMail adds and loads that
                // message, so the result handler knows which row to remove; the database is closed
                // in finally even if the lookup throws.
                String msgId = request.getQueryParameter("msgId");
                Context ctx = getContext();
                Log.d("_context_", String.valueOf(ctx));
                MessageDB dbAdapter = new MessageDB(ctx);
                try {
                    prepForDeleteVoicemail = dbAdapter.getMessageByMsgId(msgId);
                }finally {
                    dbAdapter.close();

                }
            }
        };

        myUriDelivery.receive(UriPackage.DeleteVoicemail, myReceiveDeleteRequest);
        myUriDelivery.result(UriPackage.DeleteVoicemail, new UriDelivery.Result() {
            @Override
            public void result(Uri originalRequest, Collection<Uri> triggeredRequests, UriDelivery.Response.Status responseStatus) {
                // Only an OK status removes the row; the removal and the empty-state update are
                // run on the UI thread because they touch views.
                if(responseStatus == UriDelivery.Response.Status.OK){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            myAdapter.deleteVoiceMail(prepForDeleteVoicemail);
                            checkVoicemailCountFeedback();
                        }
                    });
                }
            }
        });

        // Same pattern for a delete-all request: on OK every row is cleared and the empty-state
        // text is refreshed.
        myUriDelivery.result(UriPackage.DeleteAllVoicemails, new UriDelivery.Result() {
            @Override
            public void result(Uri originalRequest, Collection<Uri> triggeredRequests, UriDelivery.Response.Status responseStatus) {
                if(responseStatus == UriDelivery.Response.Status.OK){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            myAdapter.deleteAllVoiceMails();
                            checkVoicemailCountFeedback();
                        }
                    });
                }
            }
        });
    }

    /**
     * Commits a deletion: reports the request with method "swipe" and whether the message type is
     * "opened", then sends DeleteVoicemail carrying the msgId; the callback here only reports
     * success or failure, while the row is removed by the handler in setupUriDelivery.
     */
    public void deleteVoiceMail(final VoiceMail voiceMail){
        MyUtils.SendReport(getContext(), "voicemail_delete_request", "method", "swipe", "check", voiceMail.getMsgType().equals("opened"));


        myUriDelivery
                .request(UriPackage.DeleteVoicemail, new UriDelivery.Result() {
                    @Override
                    public void result(Uri originalRequest, Collection<Uri> triggeredRequests, UriDelivery.Response.Status responseStatus) {
                        if(responseStatus == UriDelivery.Response.Status.OK){
                            Log.d("delete", "success");
                            MyUtils.SendReport(getContext(), "voicemail_delete_success", "method", "swipe", "check", voiceMail.getMsgType().equals("opened"));

                        }else{
                            Log.d("delete", "issue");
                            MyUtils.SendReport(getContext(), "voicemail_delete_fail", "method", "swipe", "check", voiceMail.getMsgType().equals("opened"));

                        }
                    }
                })
                .add("msgId", voiceMail.getMsgId())
                .send();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voicemail_list, container, false);
        mySwipeToRefresh = (SwipeRefreshLayout)view.findViewById(R.id.refresh);

        inflater.inflate(R.layout.static_player, null, false);
        // Decoded once per view creation and reused on every swipe draw frame.
        myTrashIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_48dp);

        noVoicemail = view.findViewById(R.id.noMessagesText);


        View listView = mySwipeToRefresh.findViewById(R.id.list);


        // If the list view is not a RecyclerView, no touch handling, adapter or refresh listener
        // is set up, and the layout is still returned.
        if (listView instanceof RecyclerView) {

            Context context = mySwipeToRefresh.getContext();
            myRecyclerView = (RecyclerView) listView;
            myRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    //since we now have a touch we remove the background
                    exeSelectableStateFeedback();
                    float xTouch = motionEvent.getX();
                    float yTouch = motionEvent.getY();
                    int xTouchInt = (int) xTouch;
                    int yTouchInt = (int) yTouch;
                    // Hit-testing only matters while a row is pending.
                    if (myViewHolderForDelete != null) {
                        boolean inRange = myItemRect.contains(xTouchInt, yTouchInt);
                        boolean inUndoRange = myUndoRegion.contains(xTouchInt, yTouchInt);
                        boolean inDeleteRange = myDeleteRegion.contains(xTouchInt, yTouchInt);

                        // On press, a touch in the undo or delete region is remembered for the
                        // release; a press outside the row that hit neither region commits at
                        // once, e.g. a row spanning y 200 to 350 with a press at y 500.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            if (inUndoRange) {
                                myUndoTouched = true;
                                myDeleteTouched = false;
                            }
                            if (inDeleteRange) {
                                myDeleteTouched = true;
                                myUndoTouched = false;
                            }
                            if (!inRange && !myUndoTouched && !myDeleteTouched) {
                                deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
                                myViewHolderForDelete = null;
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Undo happens only if the finger is still inside the undo region on
                            // release; lifting elsewhere leaves the row pending.
                            if (myUndoTouched) {
                                if (inUndoRange) {
                                    // Rebinding every row redraws the swiped row from the adapter,
                                    // taking back the swipe visuals.
                                    myRecyclerView.getAdapter().notifyDataSetChanged();
                                    myViewHolderForDelete = null;
                                }
                            } else if (myDeleteTouched) {
                                if (inDeleteRange) {
                                    deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
                                    myRecyclerView.getAdapter().notifyDataSetChanged();
                                    myViewHolderForDelete = null;
                                }
                            } else {
                                if (!inRange) {
                                    deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
                                    myRecyclerView.getAdapter().notifyDataSetChanged();
                                    myViewHolderForDelete = null;
                                }
                            }
                            // Cleared so the next gesture starts without a stale region choice.
                            myUndoTouched = false;
                            myDeleteTouched = false;
                        }


                    }
                    // The outer listener decides whether the event is consumed, so
                    // setInteractionListener must have run before the first touch.
                    return mListener.onListTouched(view, motionEvent);
                }
            });

            ItemTouchHelper itemTouchHelper =  new ItemTouchHelper(new ItemTouchHelper.Callback() {

                Paint p = new Paint();
                @Override
                public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

                    // Only leftward swipes are enabled, in both the idle and swipe states; with no
                    // drag flags rows cannot be moved, matching onMove returning false.
                    int idleFlags = makeFlag(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT);
                    int swipeFlags = makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT);

                    return swipeFlags | idleFlags;
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    // A completed swipe deletes nothing yet; it just marks the row pending,
                    // leaving its drawn backdrop until undo or commit.
                    if (direction == ItemTouchHelper.LEFT) {
                        if (viewHolder instanceof VoiceMailRecyclerViewAdapter.ViewHolder) {
                            myViewHolderForDelete = (VoiceMailRecyclerViewAdapter.ViewHolder) viewHolder;
                        }
                    }
                }



                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                        float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);


                    // Drawing happens only for a leftward offset; a dX of 0 or more adds nothing
                    // to the default drawing.
                    if(dX < 0){
                        // Starting a swipe on another row commits the earlier pending row, so at
                        // most one row is pending.
                        if(!viewHolder.equals(myViewHolderForDelete) && myViewHolderForDelete != null){
                            deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
                            myViewHolderForDelete = null;
                        }

                        // The row's hit rectangle spans the full list width at the row's vertical
                        // bounds.
                        myItemRect.left = recyclerView.getLeft();
                        myItemRect.right = recyclerView.getRight();
                        myItemRect.top = viewHolder.itemView.getTop();
                        myItemRect.bottom = viewHolder.itemView.getBottom();

                        // Fraction of the list width swiped so far: dX of -500 on a width of 1000
                        // gives 0.5.
                        float swipePercentage = -dX/ recyclerView.getWidth();


                        p.setColor(getActivity().getResources().getColor(R.color.fp_red));

                        // Backdrop alpha is derived from the swipe fraction through Utilities.lerp
                        // with the 0 to 0.65 and 25 to 255 ranges.
                        p.setAlpha((int) Utilities.lerp(swipePercentage, 0.0f, 0.65f, 25, 255));

                        View itemView = viewHolder.itemView;
                        // With right edge 1000 and fraction 0.5 the left edge is 500, so the red
                        // rectangle fills the strip the row has slid away from.
                        float realLeft =  itemView.getRight() * (1f-swipePercentage);



                        float top = itemView.getTop();
                        float right = itemView.getRight();
                        float bottom = itemView.getBottom();

                        RectF background = new RectF(realLeft, top, right, bottom);
                        c.drawRect(background, p);


                        // The icon box takes the backdrop's height, starts at x 0, and gets its
                        // width from Utilities.calcDimensionSide2 given that height and the
                        // bitmap's size.
                        RectF icon_dest = new RectF(background);
                        icon_dest.left = 0;
                        icon_dest.right = icon_dest.left + Utilities.calcDimensionSide2(icon_dest.height(), myTrashIconBitmap.getWidth(), myTrashIconBitmap.getHeight());
                        float paddingLeft = icon_dest.width() * 0.20f;
                        float paddingTop = icon_dest.height() * 0.20f;

                        // Traced with list width 1000 and icon width 200: maxLeft is 900,
                        // startLeft 800 and maxRight about 25.9, and lerp maps the fraction
                        // between 0.25 and 1.0 onto an offset between 800 and 25.9.
                        float maxLeft = -(icon_dest.width()/2) + recyclerView.getWidth();
                        float startLeft = maxLeft - (icon_dest.width()/2);
                        float maxRight = maxLeft * 0.02875f;
                        float offset = Utilities.lerp(swipePercentage, 0.25f, 1.0f, startLeft, maxRight);

                        icon_dest.offset(offset, 0);
                        p.setAlpha(255);
                        // Padding is 20 percent of the box on each side, so a 200-wide box loses
                        // 40 pixels left and right.
                        icon_dest.inset(paddingLeft, paddingTop);
                        c.drawBitmap(myTrashIconBitmap, null, icon_dest, p);


                        p.setColor(Color.WHITE);
                        p.setTextSize(60);
                        // The DELETED label's alpha follows the swipe fraction over the 0.95 to
                        // 1.0 range.
                        p.setAlpha((int) Utilities.lerp(swipePercentage, 0.95f, 1.0f, 0, 255));

                        String deletedText = getResources().getString(R.string.deleted);
                        // The label starts at 18.5 percent of the list width, with its baseline 25
                        // pixels below the row's centre.
                        c.drawText(deletedText.toUpperCase(), recyclerView.getWidth() * 0.185f, background.centerY()+25, p);

                        String undoText = getResources().getString(R.string.undo);
                        Rect bounds = new Rect();
                        undoText = undoText.toUpperCase();
                        // UNDO is measured so it can be right-aligned below.
                        p.getTextBounds(undoText, 0, undoText.length(), bounds);
                        p.setAlpha((int) Utilities.lerp(swipePercentage, 0.5f, 0.75f, 0, 255));

                        // The undo region is the rightmost 20 percent of the list width.
                        myUndoRegion.left = (int) (recyclerView.getWidth() * 0.8f);
                        myUndoRegion.right = recyclerView.getWidth();
                        // Read before top and bottom are reassigned, so this is the undo region's
                        // height from the previous frame; on the first frame it is 0 and no inset
                        // applies, while a prior height of 150 with row top 200 gives a top of
                        // 222.
                        float height = myUndoRegion.bottom - myUndoRegion.top;
                        myUndoRegion.top = (int) (myItemRect.top + (height * .15f));
                        myUndoRegion.bottom = (int) (myItemRect.bottom - (height * .15f));

                        // The delete region runs from 7 to 43 percent of the width, 70 to 430 on a
                        // width of 1000, with the same vertical inset as undo.
                        myDeleteRegion.left = (int) (recyclerView.getWidth() * 0.07f);
                        myDeleteRegion.right = (int) (recyclerView.getWidth() * 0.43f);
                        myDeleteRegion.top = (int) (myItemRect.top + (height * .15f));
                        myDeleteRegion.bottom = (int) (myItemRect.bottom - (height * .15f));



                        // The right edge of the UNDO text sits at 96.3 percent of the list width.
                        c.drawText(undoText, ((recyclerView.getWidth()*0.963f)-bounds.width()), (int) (background.centerY()+25), p);


                    }
                }
            });

            myRecyclerView.addItemDecoration(itemTouchHelper);
            itemTouchHelper.attachToRecyclerView(myRecyclerView);

            // Chooses a linear or grid layout from the column count read in onCreate.
            if (mColumnCount <= 1) {
                myRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                myRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Creates the adapter on the first call, since myAdapter is still null before
            // setAdapter.
            loadVoicemailList();
            myRecyclerView.setAdapter(myAdapter);
            // Pull-to-refresh sends RefreshVoicemailList with an empty result callback; the
            // spinner is stopped by the feedback registered in uriDeliverySetup.
            mySwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    myUriDelivery.request(UriPackage.RefreshVoicemailList, new UriDelivery.Result() {
                        @Override
                        public void result(Uri originalRequest, Collection<Uri> triggeredRequests, UriDelivery.Response.Status responseStatus) {
                        }
                    }).send();
                }
            });

            // Refresh requests made on this instance get a null response.
            myUriDelivery.respond(UriPackage.RefreshVoicemailList, new UriDelivery.Response() {
                @Override
                public Uri response(Uri request) throws IllegalStateException {
                    return null;
                }
            });

            // The list starts with the white selectable background.
            exeSelectableStateFeedback();
        }
        return mySwipeToRefresh;
    }

    /**
     * Run from onAttach: the refresh feedback stops the spinner and, on an ERROR status, shows the
     * no-connection dialogue.
     */
    protected void uriDeliverySetup(){

        myUriDelivery.result(UriPackage.RefreshVoicemailList, new UriDelivery.Result() {
            @Override
            public void result(Uri originalRequest, Collection<Uri> triggeredRequests, UriDelivery.Response.Status responseStatus) {
            }

            @Override
            public void exeStatusFeedback(Uri originalRequest, final UriDelivery.Response.Status responseStatus, final Uri result) {


                Runnable updateUi = new Runnable() {
                    public void run() {
                        mySwipeToRefresh.setRefreshing(false);

                        //check connection
                        if(responseStatus == UriDelivery.Response.Status.ERROR){
                            // The dialogue is posted to the refresh view's queue so it runs after
                            // the current UI update.
                            mySwipeToRefresh.post(new Runnable() {
                                @Override
                                public void run() {
                                    ConnectionReceiver.NoConnectionDialogue(getContext());
                                }
                            });
                        }
                    }
                };

                try {
                    // Once detached there is no activity to run on, so the request is discarded
                    // and the situation logged instead of touching views.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(updateUi);
                    } else {
                        discardRequest();
                        Crashlytics.logException(new Exception("getActivity is null"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void regReceivers(){
        // Returns early while a receiver is registered, so a second onStart without an onStop does
        // not register twice.
        if(myDownloaderReceiver != null) //no double reg
            return;

        myDownloaderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                // The request-type extra chooses a single-message update or a full reload,
                // independently of the intent action.
                String requestExtra = "com.telvelix.fpvvm.download.request";
                String requestType = intent.getStringExtra(requestExtra);
                Log.d("action - ", action + "  " + requestType);

                if("com.telvelix.fpvvm.download.update_vm".equals(requestType)){
                    // Only while attached, because MessageDB needs a context and the adapter
                    // update touches views.
                    if(getActivity() != null) {

                        String msgIdExtra = "com.telvelix.fpvvm.download.msg_id";
                        String msgId = intent.getStringExtra(msgIdExtra);
                        MessageDB messageDB = new MessageDB(getContext());

                        try {
                            VoiceMail vm = messageDB.getMessageByMsgId(msgId);

                            myAdapter.updateVoicemailDisplay(vm);

                        } finally {
                            if (messageDB != null) {
                                messageDB.close();
                            }
                        }

                    }
                }else if("com.telvelix.fpvvm.download.load_messages".equals(requestType)){
                    loadVoicemailList();

                }


                // The action drives the spinner: a request shows it, and the all-finished action
                // reloads the rows before hiding it.
                if(action.equals("com.telvelix.fpvvm.BROADCAST_REQUESTED")) {
                    mySwipeToRefresh.setRefreshing(true);
                }

                if(action.equals("com.telvelix.fpvvm.DOWNLOADER_ALL_FINISHED")){
                    loadVoicemailList();

                    mySwipeToRefresh.setRefreshing(false);
                }

            }
        };
        // Only these actions reach the receiver; the request-type branches above run for any of
        // them.
        IntentFilter intentFilter = new IntentFilter("com.telvelix.fpvvm.DOWNLOADER_UPDATE");
        intentFilter.addAction("com.telvelix.fpvvm.BROADCAST_STARTED");
        intentFilter.addAction("com.telvelix.fpvvm.BROADCAST_REQUESTED");
        intentFilter.addAction("com.telvelix.fpvvm.DOWNLOADER_ALL_FINISHED");
        intentFilter.addAction("com.telvelix.fpvvm.download.load_messages");
        getActivity().registerReceiver(myDownloaderReceiver, intentFilter);
    }

    private void unregReciever(){
        // Nulled so regReceivers registers again on the next onStart.
        getActivity().unregisterReceiver(myDownloaderReceiver);
        myDownloaderReceiver = null;
    }

    /**
     * A white background marks the list as selectable; it is set after view creation and on every
     * list touch.
     */
    public void exeSelectableStateFeedback(){
        getListView().setBackgroundColor(Color.WHITE);
    }

    /**
     * Applies the list_background drawable with the call the running API level has: the
     * theme-taking getDrawable from Lollipop, setBackground from Jelly Bean, setBackgroundDrawable
     * before that.
     */
    public void exeUnselectableStateFeedback(){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            Drawable background;
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                background = getResources().getDrawable(R.drawable.list_background, null);
            }else{
                background = getResources().getDrawable(R.drawable.list_background);
            }
            getListView().setBackground(background);

        }else{
            getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.list_background));
        }
    }

    /**
     * Reads the display messages, demotes fresh ones, toggles the empty text, then creates or
     * refills the adapter; it uses noVoicemail, so onCreateView must have run first.
     */
    public void loadVoicemailList(){
        Context ctx = getContext();
        MessageDB dbAdapter = new MessageDB(ctx);
        List<VoiceMail> voiceMails = dbAdapter.getMessagesForDisplay();
        demoteFresh(voiceMails);

        checkMessageCountFeedback(voiceMails);


        if(myAdapter == null){
            myAdapter = new VoiceMailRecyclerViewAdapter(voiceMails);
        }else{
            myAdapter.setVoiceMailsList(voiceMails);
        }

        dbAdapter.close();
    }

    /**
     * Recounts from the database after a delete instead of using the adapter's list.
     */
    private void checkVoicemailCountFeedback() {

        MessageDB dbAdapter = new MessageDB(getContext());
        List<VoiceMail> voiceMails = dbAdapter.getMessagesForDisplay();

        checkMessageCountFeedback(voiceMails);

        dbAdapter.close();

    }

    /**
     * An empty list shows the no-messages text; one or more rows hide it.
     */
    private void checkMessageCountFeedback(List<VoiceMail> voiceMails) {
        if(voiceMails.size()>0){
            noVoicemail.setVisibility(View.GONE);
        }else{
            noVoicemail.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each "fresh" message becomes "new" both in the list and in the database, so a later load no
     * longer sees it as fresh.
     */
    public void demoteFresh(List<VoiceMail> voicemails){
        MessageDB dbAdapter = new MessageDB(getContext());
        for(VoiceMail voicemail : voicemails){
            if(voicemail.getMsgType().equals("fresh")){
                voicemail.setMsgType("new");
                dbAdapter.putMsgType(voicemail.getMsgId(), voicemail.getMsgType());
            }
        }
        dbAdapter.close();
    }

    /**
     * Null until onCreateView finds a RecyclerView.
     */
    public RecyclerView getListView(){
        return myRecyclerView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Refresh feedback is registered at attach time, before the view exists.
        uriDeliverySetup();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Stores the outer listener and wraps the adapter's: a click forwards, commits any pending row
     * and resets the background, and a list touch commits any pending row and returns false.
     */
    public void setInteractionListener(OnListFragmentInteractionListener listener){
        mListener = listener;
        myAdapter.setListener(new OnListFragmentInteractionListener() {
            @Override
            public void onItemClicked(VoiceMail item, VoicemailListItemBinding binding) {
                mListener.onItemClicked(item, binding);
                if(myViewHolderForDelete != null){
                    deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
                    myViewHolderForDelete = null;
                }
                //whenever we touch the list, if there is an item to delete, it'll get deleted
                getListView().setBackgroundResource(R.drawable.list_background);
            }

            @Override
            public boolean onListTouched(View view, MotionEvent motionEvent) {
                if(myViewHolderForDelete != null){
                    deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
                    myViewHolderForDelete = null;
                }
                //whenever we touch the list, if there is an item to delete, it'll get deleted
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Commits a pending swipe so it is not dropped when the fragment is destroyed.
        if(myViewHolderForDelete != null){
            deleteVoiceMail(myViewHolderForDelete.getVoiceMail());
            myViewHolderForDelete = null;
        }
        super.onDestroy();
    }

    /**
     * Callbacks for item clicks and touches on the voicemail list.
     */
    public interface OnListFragmentInteractionListener {
        void onItemClicked(VoiceMail item, VoicemailListItemBinding binding);
        boolean onListTouched(View view, MotionEvent event);
    }

    /**
     * Clears the selection and rebinds every row so the rows reflect the new mode with nothing
     * selected.
     */
    public void setInSelectionMode(boolean selectionMode) {
        myAdapter.setInSelectionMode(selectionMode);
        myAdapter.getSelectedItems().clear();
        myAdapter.notifyDataSetChanged();
    }

}
