/*
 * Shows a list of audio entries and plays the chosen one on a remote device through TFFMobileApi,
 * with a bottom bar that shows the current track and has open, next and play/pause controls.
 * onCreateView builds the views and posts a load message; mHandler runs
 * MediaBrowserUtil.queryAudios on a worker thread and then fills the adapter from
 * ClientConfig.audioBeanList. A row tap or a bottom-bar button leads to callMusicPlay, which calls
 * startTffMovie, sometimes only after a PIN dialog returns through onInputCompletion. Playback
 * results arrive later as What codes in handleMessages, which set isPlaying and isPlaybackStopped
 * and redraw the bar. State is shared through clicked_position, the static is_need_pincode and
 * devIp, and the ClientConfig globals. A broadcast received from another screen, and onResume,
 * bring the bar back in line with that state.
 */
package com.quatetor.testtffmobilesdk.frament;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.activity.MediaBrowserActivity;
import com.quatetor.testtffmobilesdk.activity.MusicPlayActivity;
import com.quatetor.testtffmobilesdk.adapter.AudioListAdapter;
import com.quatetor.testtffmobilesdk.bean.AudioBean;
import com.quatetor.testtffmobilesdk.common.ClientConfig;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.dialog.PinCodeInputDialog;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;
import com.quatetor.testtffmobilesdk.utils.MediaBrowserUtil;
import com.torsavel.mobile.base.BaseFragment;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple fragment subclass.
 * Activities that contain this fragment must implement the
 * {@link MusicFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MusicFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MusicFragment extends BaseFragment implements PinCodeInputDialog.InputCompleteListener {

    private static final String TAG = MusicFragment.class.getSimpleName();

    /**
     * Bundle keys under which newInstance stores the PIN flag and the device IP, so that onCreate
     * can read both back.
     */
    private static final String ARG_PIN_FLAG = "param1";
    private static final String ARG_DEVICE_IP = "param2";

    /**
     * Copies of the arguments; onCreate uses them only to restore the static fields.
     */
    private String mPinFlag;
    private String mDeviceIp;

    private ListView music_listview;
    /**
     * The adapter starts on this empty list, but once loading finishes it gets
     * ClientConfig.audioBeanList through setData, so every position in this class indexes
     * ClientConfig.audioBeanList.
     */
    private List<AudioBean> audioList = new ArrayList<AudioBean>();
    private AudioListAdapter mAudioListAdapter;

    private OnFragmentInteractionListener mListener;

    private ProgressDialog loadingDialog;

    private  RelativeLayout music_bottom_ctl_layout;
    private  ImageView music_bottom_next_img;
    private  ImageView music_bottom_play_stop_img;
    private TextView music_name_focus_text;
    private TextView music_artist_focus_text;

    /**
     * 1 means a PIN is required, 0 means it is not; while it is 1 and no PIN has been accepted, a
     * row tap opens the PIN dialog instead of playing. onDestroy resets it to 0.
     */
    private static int is_need_pincode = 0;

    private PinCodeInputDialog pinCodeInputDialog;

    /**
     * Address of the target device, used for connect, the existence check and startTffMovie;
     * onDestroy sets it to null.
     */
    private static String devIp;

    /**
     * Index of the selected track in ClientConfig.audioBeanList, or -1 when none is selected.
     * While it is -1 every bottom-bar click is ignored and onResume hides the bar.
     */
    private int clicked_position = -1;
    /**
     * Last playback position received through UPDATE_POS_UI; it is only passed on to
     * MusicPlayActivity.
     */
    private int music_cur_pos = 0;
    /**
     * True from START_MOVIE or RESUME_MOVIE until PAUSE_MOVIE or STOP_MOVIE; it picks the
     * play/pause icon and whether the button pauses.
     */
    private boolean isPlaying = false;
    /**
     * Shared by row taps and the next button, so a tap on either one blocks both for 2000 ms.
     */
    private long clickTime = 0L;
    /**
     * Set by STOP_MOVIE, REQUEST_TIMEOUT and VIDEONAME_TOO_LONG, and cleared by the start, pause
     * and resume results; when it is true the play button starts the track again instead of
     * resuming it.
     */
    private boolean isPlaybackStopped = false;
    /**
     * Separate throttle for the play/pause button, so it does not share the 2000 ms window with
     * row taps and the next button.
     */
    private long play_stop_img_click_time = 0L;

    private IntentFilter mFilter = new IntentFilter();

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the fragment. It handles three local steps: starting the load, applying the
     * loaded list, and connecting.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case Constant.MSG_START_LOAD_AUDIO:{//load the music data
                    // The dialog must exist before the thread starts; MSG_AUDIO_LIST_CHANGED
                    // dismisses it and clears the field.
                    loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.wait), getString(R.string.loading));
                    new Thread() {
                        public void run() {
                            // The query runs off the main thread; the result is read from
                            // ClientConfig.audioBeanList when MSG_AUDIO_LIST_CHANGED arrives on the
                            // handler.
                            MediaBrowserUtil.queryAudios();
                            mHandler.sendEmptyMessage(Constant.MSG_AUDIO_LIST_CHANGED);
                        }
                    }.start();
                    break;
                }
                case Constant.MSG_AUDIO_LIST_CHANGED:{//music data loaded
                    // The query can end after the fragment is gone; its views are not touched then.
                    if(!isAdded()){
                        break;
                    }
                    if(loadingDialog != null){
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }

                    mAudioListAdapter.setData(ClientConfig.audioBeanList);
                    mAudioListAdapter.notifyDataSetChanged();
                    updateBottomNextUi();
                    break;
                }
                case Constant.MSG_CONNECT_DEVICE:{//connect to the device
                    // devIp is static, so this uses whatever value newInstance or onCreate last
                    // set.
                    TFFMobileApi.getInstance().connect(devIp);
                    break;
                }
            }
        }
    };


    /**
     * Checks run in a fixed order: the device must be found, the mirror decoder is stopped if it
     * is active, the path must be an mp3, the tap must pass the throttle, and the row must not
     * already be playing. Only after all of these does the row play or the PIN dialog open.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long click_time = System.currentTimeMillis();
            // The path is read before any check is made; position comes from the adapter, which
            // shows ClientConfig.audioBeanList.
            String music_path = ClientConfig.audioBeanList.get(position).getAudio_path();

            String wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
            // Any result other than 0 counts as the device not being found, and the tap ends with
            // a toast.
            int isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, MediaBrowserActivity.devName);

            Log.e("play-stop", TAG + " onItemClickListener(), wifiSsid=" + wifiSsid + "; isDeviceExist=" + isDeviceExist
                    + "; devIp=" + devIp + "; devName=" + MediaBrowserActivity.devName);
            if(0 != isDeviceExist){
                showToast(R.string.dev_not_exist);
                return;
            }

            int status = TFFMobileApi.getInstance().getMirrorStatus();
            // When the mirror status is 1 or 10, the decoder is stopped and the UI thread then
            // pauses for 50 ms before the remaining checks. This happens even if the format check
            // below then rejects the file.
            if(1 == status || 10 == status){
                TFFMobileApi.getInstance().stopMirrorDecoder();
                SystemClock.sleep(50);
            }

            // The check is case-insensitive and needs a dot in the path: "/music/a.MP3" passes,
            // while "/music/a.wav" or a null path shows the unsupported-format toast.
            if(music_path == null || music_path.length() < 1
                    || music_path.lastIndexOf(".") == -1
                    || !music_path.toLowerCase().endsWith("mp3")){
                showToast(getString(R.string.format_not_surpot));
                return;
            }

            // Example: if the last accepted tap was at 10000 ms, a tap at 11500 gives 1500 < 2000,
            // shows the toast and leaves clickTime at 10000; a tap at 12100 gives 2100 and is
            // accepted.
            if(click_time - clickTime < 2000){
                showToast(getString(R.string.click_too_fast));
                return;
            }
            clickTime = click_time;

            // A tap on the row already playing does nothing; a row that stopped, failed to start
            // or waits for a dropped PIN plays again. The 2-second throttle above still records
            // the tap time first.
            if(clicked_position == position && isPlaying){//重复点击了同一个item
                return;
            }

            clicked_position = -1;
            // isInputedPinCode becomes 1 after a successful start or START_MOVIE, so once a PIN
            // has been accepted later taps play directly. Any older dialog is dismissed first, so
            // that only one dialog is open and bound to this fragment as its listener.
            if(1 == is_need_pincode && 0 == ClientConfig.isInputedPinCode){
                if(pinCodeInputDialog != null){
                    pinCodeInputDialog.dismiss();
                    pinCodeInputDialog = null;
                }
                pinCodeInputDialog = new PinCodeInputDialog(getActivity());
                pinCodeInputDialog.show();
                pinCodeInputDialog.openSoftInput();
                pinCodeInputDialog.setListener(MusicFragment.this);
            } else {
                callMusicPlay(position);
            }

            // Stored even when only the PIN dialog was shown, so onInputCompletion plays this row.
            clicked_position = position;
        }
    };

    /**
     * One listener serves all three bottom-bar views and dispatches on the view id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "mOnClickListener. clicked_position=" + clicked_position);
            if(clicked_position == -1){
                return;
            }
            int temp_pos;
            long cur_click_time;
            switch (v.getId()) {
                case R.id.music_bottom_ctl_layout:
                    // Opens the full player with the selected track's details and the current
                    // playback state, including the position from UPDATE_POS_UI.
                    Intent musicPlayIntent = new Intent(getActivity(), MusicPlayActivity.class);
                    String path = ClientConfig.audioBeanList.get(clicked_position).getAudio_path();
                    String name = ClientConfig.audioBeanList.get(clicked_position).getAudio_display_name();
                    String artist = ClientConfig.audioBeanList.get(clicked_position).getAudio_artist();
                    int duration = ClientConfig.audioBeanList.get(clicked_position).getAudio_duration();
                    if(path != null){
                        // my_pin_code must hold an integer string or parseInt throws
                        // NumberFormatException; the "-1" stored for "0000" parses to -1.
                        int pinCode = Integer.parseInt(ClientConfig.my_pin_code);
                        musicPlayIntent.putExtra("music_path", path);
                        musicPlayIntent.putExtra("music_name", name);
                        musicPlayIntent.putExtra("music_artist", artist);
                        musicPlayIntent.putExtra("music_duration", duration);
                        musicPlayIntent.putExtra("music_cur_pos", music_cur_pos);
                        musicPlayIntent.putExtra("clicked_position", clicked_position);
                        musicPlayIntent.putExtra("isPlaying", isPlaying);
                        musicPlayIntent.putExtra("devIp", devIp);
                        musicPlayIntent.putExtra("pin_code", pinCode);
                        startActivity(musicPlayIntent);
                    }
                    break;
                case R.id.music_bottom_next_img:
                    cur_click_time = System.currentTimeMillis();
                    if(cur_click_time - clickTime < 2000){
                        CommonUtil.showToast(getActivity(), R.string.click_too_fast);
                        return;
                    }
                    clickTime = cur_click_time;
                    // The list does not wrap. Example: with 5 entries and clicked_position 4,
                    // temp_pos is 5, which is greater than 4, so the "last one" toast is shown.
                    // Otherwise clicked_position moves forward before callMusicPlay, even if the
                    // start then fails.
                    temp_pos = clicked_position + 1;
                    if(temp_pos > ClientConfig.audioBeanList.size() - 1){
                        CommonUtil.showToast(getActivity(), R.string.the_last_one);
                        return;
                    }
                    clicked_position = temp_pos;
                    callMusicPlay(temp_pos);
                    break;
                case R.id.music_bottom_play_stop_img:
                    Log.e(TAG, "music_bottom_play_stop_img, isPlaying=" + isPlaying);
                    long curClickTime = System.currentTimeMillis();
                    // Example: a press at 5000 ms followed by one at 6200 ms is 1200 ms apart and
                    // is rejected; play_stop_img_click_time is updated only when a press is
                    // accepted.
                    if(curClickTime - play_stop_img_click_time < 2000){
                        CommonUtil.showToast(getActivity(), R.string.click_too_fast);
                        return;
                    }
                    play_stop_img_click_time = curClickTime;

                    // Pause while playing; when paused, resume unless a stop or timeout set
                    // isPlaybackStopped, in which case the same item is started again.
                    if(isPlaying){
                        TFFMobileApi.getInstance().pausePlay();
                    } else {
                        if(!isPlaybackStopped){
                            TFFMobileApi.getInstance().resumePlay();
                        } else {
                            callMusicPlay(clicked_position);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Registered on the activity in onCreate and unregistered in onDestroy. On the matching
     * action, and only while isPlaying is true, it makes cur_index the selected row and refreshes
     * the bar and the highlight to match.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(TAG, "mReceiver, action=" + action + "; isPlaying=" + isPlaying);
            if("com.quatetor.testtffmobilesdk.ACTION_FINISH_MUSIC_PLAY_ACTIVITY".equals(action)){
                if(!isPlaying){
                    return;
                }

                // cur_index indexes ClientConfig.audioBeanList and is 0 when the extra is missing.
                int cur_index = intent.getIntExtra("cur_index", 0);
                String name = ClientConfig.audioBeanList.get(cur_index).getAudio_display_name();
                String artist = ClientConfig.audioBeanList.get(cur_index).getAudio_artist();
                music_bottom_ctl_layout.setVisibility(View.VISIBLE);
                music_name_focus_text.setText(name);
                music_artist_focus_text.setText(artist);
                updateBottomPlayStopUi();
                clicked_position = cur_index;
                mAudioListAdapter.setClickedPos(clicked_position);
                mAudioListAdapter.notifyDataSetChanged();
            }
        }
    };

    public MusicFragment() {
        // Required empty public constructor
        Log.e(TAG, "MusicFragment() constructor.");
    }

    /**
     * Binds the list and the bottom-bar views and must run before any load result arrives. The
     * adapter starts on the empty audioList, and the bar's text views are stored here so that
     * callMusicPlay, onResume and the receiver can update them.
     */
    private void initView(View v){
        this.music_listview = v.findViewById(R.id.music_listview);
        this.mAudioListAdapter = new AudioListAdapter(getContext(), audioList);
        this.music_listview.setAdapter(this.mAudioListAdapter);
        this.music_listview.setOnItemClickListener(onItemClickListener);

        this.music_bottom_ctl_layout = v.findViewById(R.id.music_bottom_ctl_layout);
        this.music_bottom_next_img = v.findViewById(R.id.music_bottom_next_img);
        this.music_bottom_play_stop_img = v.findViewById(R.id.music_bottom_play_stop_img);
        this.music_bottom_ctl_layout.setOnClickListener(mOnClickListener);
        this.music_bottom_next_img.setOnClickListener(mOnClickListener);
        this.music_bottom_play_stop_img.setOnClickListener(mOnClickListener);

        music_name_focus_text = v.findViewById(R.id.music_name_focus_text);
        music_artist_focus_text = v.findViewById(R.id.music_artist_focus_text);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param pinFlag pinCode switch: "1" needs a PIN, "0" does not.
     * @param deviceIp the device IP.
     * @return A new instance of fragment MusicFragment.
     */
    public static MusicFragment newInstance(String pinFlag, String deviceIp) {
        Log.e(TAG, "newInstance() enter. param1=" + pinFlag + "; param2=" + deviceIp);
        // Static fields, so the last newInstance call sets these for every instance; pinFlag must
        // be an integer string or this throws NumberFormatException.
        is_need_pincode = Integer.parseInt(pinFlag);//pinCode switch; 1 need pinCode; 0:don't need pinCode.
        devIp = deviceIp;
        MusicFragment fragment = new MusicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PIN_FLAG, pinFlag);
        args.putString(ARG_DEVICE_IP, deviceIp);
        fragment.setArguments(args);
        Log.e(TAG, "newInstance() exit. param1=" + pinFlag + "; param2=" + deviceIp);
        return fragment;
    }

    /**
     * The receiver registered here is removed only in onDestroy; the two calls form a pair on the
     * same activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate() enter. savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPinFlag = getArguments().getString(ARG_PIN_FLAG);
            mDeviceIp = getArguments().getString(ARG_DEVICE_IP);
            // The statics come back from the arguments when the system re-creates the fragment.
            is_need_pincode = Integer.parseInt(mPinFlag);
            devIp = mDeviceIp;
        }
        mFilter.addAction("com.quatetor.testtffmobilesdk.ACTION_FINISH_MUSIC_PLAY_ACTIVITY");
        getActivity().registerReceiver(mReceiver, mFilter);
        Log.e(TAG, "onCreate() exit. savedInstanceState=" + savedInstanceState);
    }

    /**
     * Rebuilds the bottom bar from clicked_position and isPlaying each time the fragment comes
     * back to the front, for example after MusicPlayActivity closes: the bar is visible with the
     * title, highlight and matching icon when a row is selected, and hidden otherwise.
     */
    @Override
    public void onResume() {
        Log.e(TAG, "onResume() enter. isPlaying=" + isPlaying);
        super.onResume();
        if(clicked_position != -1) {//show the bottom play star stop ui;
            music_bottom_ctl_layout.setVisibility(View.VISIBLE);
            updateBottomNextUi();
            if (clicked_position != -1 && ClientConfig.audioBeanList.get(clicked_position) != null) {
                String name = ClientConfig.audioBeanList.get(clicked_position).getAudio_display_name();
                String artist = ClientConfig.audioBeanList.get(clicked_position).getAudio_artist();
                if (name != null) {
                    music_name_focus_text.setText(name);
                }
                if (artist != null) {
                    music_artist_focus_text.setText(artist);
                }
            }
            if(mAudioListAdapter != null && clicked_position != -1) {
                mAudioListAdapter.setClickedPos(clicked_position);
                mAudioListAdapter.notifyDataSetChanged();
                if (music_listview != null) {
                    // Posting the scroll lets it run after the list has handled the pending
                    // notifyDataSetChanged.
                    music_listview.post(new Runnable() {
                        @Override
                        public void run() {
                            music_listview.smoothScrollToPosition(clicked_position);
                        }
                    });
                }
            }

            if (isPlaying) {
                music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_stop_selector);
            } else {
                music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_play_selector);
            }
        } else {//hide the bottom play star stop ui;
            music_bottom_ctl_layout.setVisibility(View.GONE);
            music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_play_selector);
        }
        Log.e(TAG, "onResume() exit. isPlaying=" + isPlaying);
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause() enter.");
        super.onPause();
        Log.e(TAG, "onPause() exit.");
    }

    @Override
    public void onStop() {
        Log.e(TAG, "onStop() enter.");
        super.onStop();
        Log.e(TAG, "onStop() exit.");
    }

    /**
     * Unregisters the receiver registered in onCreate and puts the statics back to 0 and null; a
     * later newInstance or onCreate sets them again.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy() enter.");
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
        // The loading dialog goes with its screen, even while the query still runs.
        if(loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Because the statics are shared, clearing them here also affects any other instance of
        // this fragment.
        is_need_pincode = 0;
        devIp = null;
        Log.e(TAG, "onDestroy() exit.");
    }

    @Override
    public void initHandler() {
        getHandler();
    }

    /**
     * Each new view reloads the list, so coming back to the view queries the audio entries again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_music, container, false);
        initView(v);
        // Loading starts after initView, because message MSG_AUDIO_LIST_CHANGED uses the adapter and
        // the next button it creates.
        mHandler.sendEmptyMessage(Constant.MSG_START_LOAD_AUDIO);
        return v;
    }

    /**
     * Forwards the uri to the host activity, and does nothing when no host is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The host must implement OnFragmentInteractionListener, otherwise attaching throws
     * RuntimeException; onDetach clears the reference again.
     */
    @Override
    public void onAttach(Context context) {
        Log.e(TAG, "onAttach() enter.");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        Log.e(TAG, "onAttach() exit.");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.e(TAG, "onSaveInstanceState() enter.outState=" + outState);
        super.onSaveInstanceState(outState);
        Log.e(TAG, "onSaveInstanceState() exit.outState=" + outState);
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach() enter.");
        super.onDetach();
        mListener = null;
        Log.e(TAG, "onDetach() exit.");
    }

    /**
     * Applies the What result codes: each case updates isPlaying and isPlaybackStopped and the
     * bar, and the start, stop and timeout cases also wake threads waiting on PlayLockObject or
     * StopLockObject.
     */
    @Override
    protected void handleMessages(Message message, int what) {
        super.handleMessages(message, what);
        switch (what){
            case What.REQUEST_TIMEOUT:{//request timeout
                Log.e(TAG, "REQUEST_TIMEOUT");
                // A timeout stops the server and marks playback as stopped, so the play button
                // restarts the track; isPlaying and the bar are left unchanged here.
                TFFMobileApi.getInstance().stopServer();
                isPlaybackStopped = true;
                StopLockObject stopLockObject = StopLockObject.getInstance();
                // notify must be called while holding that object's monitor, or it throws
                // IllegalMonitorStateException. The flag is set to 1 before notify, so a woken
                // waiter already sees 1.
                synchronized (stopLockObject) {
                    Log.e(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }
                break;
            }
            case What.START_MOVIE:{//playback started
                // A started playback counts as proof that the PIN was accepted, so later row taps
                // skip the dialog, and any open dialog is dismissed below.
                ClientConfig.isInputedPinCode = 1;
                isPlaying = true;
                isPlaybackStopped = false;
                music_bottom_ctl_layout.setVisibility(View.VISIBLE);
                music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_stop_selector);
                Log.e(TAG, "START_MOVIE");
                synchronized (PlayLockObject.getInstance()) {
                    Log.e(TAG, TAG + " handleMessages() case What.START_MOVIE");
                    PlayLockObject.getInstance().setLockFlag(1);
                    PlayLockObject.getInstance().notify();
                }
                if(pinCodeInputDialog != null){
                    pinCodeInputDialog.dismiss();
                    pinCodeInputDialog = null;
                }
                break;
            }
            case What.PAUSE_MOVIE:{//playback paused
                // message.obj must be a Boolean for this cast to succeed. The value is only
                // logged: the state switches to paused whatever it holds, and the same applies to
                // RESUME_MOVIE.
                boolean isPauseOk = (boolean) message.obj;
                Log.e(TAG, "PAUSE_MOVIE, isPauseOk=" + isPauseOk);
                isPlaying = false;
                isPlaybackStopped = false;
                music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_play_selector);
                break;
            }
            case What.RESUME_MOVIE:{//playback resumed
                boolean isResumeOk = (boolean) message.obj;
                Log.e(TAG, "RESUME_MOVIE, isResumeOk=" + isResumeOk);
                isPlaying = true;
                isPlaybackStopped = false;
                music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_stop_selector);
                break;
            }
            case What.STOP_MOVIE:{//playback stopped
                isPlaying = false;
                isPlaybackStopped = true;
                music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_play_selector);
                music_bottom_ctl_layout.setVisibility(View.GONE);
                // A stop clears the row highlight, but clicked_position is kept, so the play
                // button can restart the same item through callMusicPlay because isPlaybackStopped
                // is true.
                mAudioListAdapter.setClickedPos(-1);
                mAudioListAdapter.notifyDataSetChanged();

                TFFMobileApi.getInstance().stopServer();
                StopLockObject stopLockObject = StopLockObject.getInstance();
                synchronized (stopLockObject) {
                    Log.e(TAG, TAG + " handleMessages() case What.STOP_MOVIE");
                    StopLockObject.getInstance().setLockFlag(1);
                    StopLockObject.getInstance().notify();
                }
                Log.e(TAG, "STOP_MOVIE");
                break;
            }
            case What.PIN_CODE_INPUT_ERROR:{//wrong pin code
                if(!"-1".equals(ClientConfig.my_pin_code)){
                    showToast(getString(R.string.code_error));
                }
                Log.e(TAG, "PIN_CODE_INPUT_ERROR Music, curTag=" + MediaBrowserActivity.curTab);
                // With this flag at 0, the next row tap asks for the PIN again.
                ClientConfig.isInputedPinCode = 0;
                // The dialog is only reopened when curTab is 0; otherwise only the PIN flag is
                // cleared.
                if(MediaBrowserActivity.curTab == 0) {
                    if (pinCodeInputDialog != null) {
                        pinCodeInputDialog.dismiss();
                        pinCodeInputDialog = null;
                    }
                    pinCodeInputDialog = new PinCodeInputDialog(getActivity());
                    pinCodeInputDialog.show();
                    pinCodeInputDialog.openSoftInput();
                    pinCodeInputDialog.setListener(this);
                }
                break;
            }
            case What.VIDEONAME_TOO_LONG:{//media name too long
                Log.e(TAG, "VIDEONAME_TOO_LONG");
                // Unlike STOP_MOVIE, this case leaves isPlaying, the bar, the highlight and the
                // stop lock as they are.
                TFFMobileApi.getInstance().stopServer();
                isPlaybackStopped = true;
                break;
            }
            case What.UPDATE_POS_UI:{//current playback position
                // obj must be an Integer; the value is kept only so it can be passed on to
                // MusicPlayActivity.
                music_cur_pos = (int)message.obj;
                break;
            }
        }
    }

    private void updateBottomPlayStopUi(){
        // Shows the stop icon while playing and the play icon otherwise.
        if(isPlaying){
            music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_stop_selector);
        } else {
            music_bottom_play_stop_img.setBackgroundResource(R.drawable.music_bottom_play_selector);
        }
    }

    //update next ui btn
    private void updateBottomNextUi(){
        // Next is enabled only when there are at least two entries; with 0 or 1 entries it is
        // disabled and shown with the disabled image.
        if(ClientConfig.audioBeanList.size() > 1){
            music_bottom_next_img.setBackgroundResource(R.drawable.music_bottom_next_selector);
            music_bottom_next_img.setEnabled(true);
        } else {
            music_bottom_next_img.setBackgroundResource(R.mipmap.bottombar_next_disable);
            music_bottom_next_img.setEnabled(false);
        }
    }

    /**
     * Starts playback of the list entry at temp_pos on devIp. The playing/stopped flags are not
     * changed here; they follow the START_MOVIE/STOP_MOVIE messages from the SDK.
     */
    private void callMusicPlay(int temp_pos){
        Log.e(TAG, "callMusicPlay() enter. temp_pos=" + temp_pos);

        // An index of -1 or one past the end makes this a no-op, for example when a PIN arrives
        // while no row is selected.
        if(temp_pos < 0 || temp_pos >= ClientConfig.audioBeanList.size()){
            return;
        }

        String next_path = ClientConfig.audioBeanList.get(temp_pos).getAudio_path();
        String next_name = ClientConfig.audioBeanList.get(temp_pos).getAudio_display_name();
        String next_artist = ClientConfig.audioBeanList.get(temp_pos).getAudio_artist();
        if(next_path != null){
            // This parse runs before any SDK call, so a PIN that is not numeric throws before
            // playback is attempted.
            int pinCode = Integer.parseInt(ClientConfig.my_pin_code);

            int status = TFFMobileApi.getInstance().getMirrorStatus();
            // Same mirror check as a row tap, but without the 50 ms pause afterwards.
            if(1 == status || 10 == status){
                TFFMobileApi.getInstance().stopMirrorDecoder();
            }
            int callCode = TFFMobileApi.getInstance().startTffMovie(2, devIp, next_path, pinCode);
            // A callCode of 0 means the request was accepted: only then are the highlight, the
            // titles and the PIN-accepted flag updated. isPlaying changes later, with START_MOVIE.
            if(callCode == 0){
                mAudioListAdapter.setClickedPos(temp_pos);
                mAudioListAdapter.notifyDataSetChanged();
                music_name_focus_text.setText(next_name);
                music_artist_focus_text.setText(next_artist);
                ClientConfig.isInputedPinCode = 1;
            } else {
                // Any non-zero code hides the bar and shows a failure toast; clicked_position is
                // left as it is.
                music_bottom_ctl_layout.setVisibility(View.GONE);
                Log.e(TAG, "callMusicPlay() failed. callCode=" + callCode);
                showToast(R.string.music_play_failed);
            }

            // isPlaying has not changed yet at this point, so the icon still shows the state from
            // before the request until START_MOVIE sets the stop icon.
            updateBottomPlayStopUi();
        }
    }

    @Override
    public void showToast(String msg){
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called both by the dialog opened on a row tap and by the one reopened after
     * PIN_CODE_INPUT_ERROR; both cases retry clicked_position, which the row tap stored after
     * opening the dialog.
     */
    @Override
    public void onInputCompletion(String pinCode) {
        // "0000" is turned into "-1", and the PIN_CODE_INPUT_ERROR handler shows no error toast when
        // the stored code is "-1".
        if("0000".equals(pinCode)){
            ClientConfig.my_pin_code = "-1";
        } else {
            ClientConfig.my_pin_code = pinCode;
        }

        callMusicPlay(clicked_position);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * In this fragment it is called from onButtonPressed, using the host activity stored in
         * onAttach.
         */
        void onFragmentInteraction(Uri uri);
    }
}
