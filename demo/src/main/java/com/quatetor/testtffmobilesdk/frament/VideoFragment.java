package com.quatetor.testtffmobilesdk.frament;

import android.content.Context;
import android.content.Intent;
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
import android.widget.GridView;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.activity.MediaBrowserActivity;
import com.quatetor.testtffmobilesdk.activity.VideoPlayActivity;
import com.quatetor.testtffmobilesdk.adapter.VideoListAdapter;
import com.quatetor.testtffmobilesdk.common.ClientConfig;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.dialog.PinCodeInputDialog;
import com.quatetor.testtffmobilesdk.utils.MediaBrowserUtil;
import com.torsavel.mobile.base.BaseFragment;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.sdk.TFFMobileApi;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VideoFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link VideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoFragment extends BaseFragment implements PinCodeInputDialog.InputCompleteListener {
    private static final String TAG = VideoFragment.class.getSimpleName();
    private static final String ARG_PIN_FLAG = "param1";
    private static final String ARG_DEVICE_IP = "param2";
    /**
     * Read by the item-click listener together with ClientConfig.isInputedPinCode to decide
     * whether to ask for a pin. Static and shared with every VideoFragment, and set by the last
     * newInstance or onCreate call.
     */
    private static int is_need_pincode = 0;    //1 is need enter pincode to connect Mobile, others don't.

    /**
     * Shared static device IP that callVideoPlay passes to startTffMovie. It is not checked for
     * null before use.
     */
    private static String devIp = null;   //the ip of target device.

    private PinCodeInputDialog pinCodeInputDialog;
    private int clicked_position = 0;
    /**
     * Time of the last accepted click in milliseconds. Clicks within 2000 ms of it are rejected.
     */
    private long clickTime = 0;    //check double click faster

    private String mPinFlag;
    private String mDeviceIp;

    private GridView video_listview;
    private VideoListAdapter mVideoListAdapter;


    private OnFragmentInteractionListener mListener;

    /**
     * Handles messages on the creating thread. The query runs on a worker thread and reports back
     * with MSG_VIDEO_LIST_CHANGED, so the adapter is refreshed only here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_START_LOAD_VIDEO:   //query videos in a worker thread.
                    new Thread() {
                        @Override
                        public void run() {
                            MediaBrowserUtil.queryVideos();
                            // Posts back to this handler instead of touching the adapter from the
                            // worker thread.
                            mHandler.sendEmptyMessage(Constant.MSG_VIDEO_LIST_CHANGED);
                        }
                    }.start();
                    break;
                case Constant.MSG_VIDEO_LIST_CHANGED:   //video query finished, refresh the list.
                    mVideoListAdapter.setData(ClientConfig.videoBeanList);
                    mVideoListAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param pinFlag "1" if a PIN is needed, "0" if not.
     * @param deviceIp the device IP.
     * @return A new instance of fragment VideoFragment.
     */
    public static VideoFragment newInstance(String pinFlag, String deviceIp) {
        // Throws NumberFormatException if pinFlag is not an integer string. The statics change for
        // any live VideoFragment too.
        is_need_pincode = Integer.parseInt(pinFlag);
        devIp = deviceIp;
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PIN_FLAG, pinFlag);
        args.putString(ARG_DEVICE_IP, deviceIp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPinFlag = getArguments().getString(ARG_PIN_FLAG);
            mDeviceIp = getArguments().getString(ARG_DEVICE_IP);
            // The statics come back from the arguments when the system re-creates the fragment.
            is_need_pincode = Integer.parseInt(mPinFlag);
            devIp = mDeviceIp;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        video_listview = (GridView)view.findViewById(R.id.video_gridview);
        mVideoListAdapter = new VideoListAdapter(getContext(), ClientConfig.videoBeanList);
        video_listview.setAdapter(mVideoListAdapter);
        video_listview.setOnItemClickListener(onItemClickListener);
        Log.e(TAG, "onCreateView() ClientConfig.videoBeanList.size()="+ClientConfig.videoBeanList.size());
        // Queries only when the shared list is empty. A list left from an earlier query is reused
        // and never refreshed here.
        if(ClientConfig.videoBeanList.size() < 1) {
            mHandler.sendEmptyMessage(Constant.MSG_START_LOAD_VIDEO);  //query videos.
        }
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails fast at attach time, so mListener is never a wrong type later.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared statics. A newer instance made before this one is destroyed loses its
        // pin flag and IP.
        is_need_pincode = 0;
        devIp = null;
        Log.e(TAG, "onDestroy");
    }


    @Override
    public void initHandler() {
        getHandler();
    }

    /**
     * Handle pin code result messages.
     * @param message, msg
     */
    @Override
    protected void handleMessages(Message message, int what) {
        super.handleMessages(message, what);

        switch (what) {
            // Both codes count as a correct pin. Marking the pin as entered lets later clicks go
            // straight to playback.
            case What.PIN_CODE_INPUT_OK:   //input pincode correctly
            case What.START_MOVIE:
                ClientConfig.isInputedPinCode = 1;
                if(pinCodeInputDialog != null){
                    pinCodeInputDialog.dismiss();
                }
                break;
            case What.PIN_CODE_INPUT_ERROR:               //input pincode error
                // A stored "-1" comes from an entered "0000" (see onInputCompletion). No error
                // toast is shown in that case.
                if(!"-1".equals(ClientConfig.my_pin_code)) {
                    showToast(getString(R.string.code_error));
                }
                Log.e(TAG, "Vdieo, curTag=" + MediaBrowserActivity.curTab);
                ClientConfig.isInputedPinCode = 0;
                // Only when MediaBrowserActivity.curTab is 1 is the error broadcast sent and the
                // dialog reopened. getContext() must not be null at this point.
                if (1 == MediaBrowserActivity.curTab) {
                    getContext().sendBroadcast(new Intent("com.quatetor.testtffmobilesdk.ACTION_PIN_CODE_ERROR"));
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
    }


    /**
     * Start video play for the given item.
     * @param temp_pos, it will go to videoPlay..,
     */
    private void callVideoPlay(int temp_pos){
        Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
        // All three fields are read before the null-path check. An out-of-range temp_pos throws
        // here.
        String name = ClientConfig.videoBeanList.get(temp_pos).getVideo_displayName();
        String path = ClientConfig.videoBeanList.get(temp_pos).getVideo_path();
        int duration = ClientConfig.videoBeanList.get(temp_pos).getVideo_duration();

        // A null path starts nothing: no activity, and no movie call.
        if(null != path) {
            int status = TFFMobileApi.getInstance().getMirrorStatus();
            if(1 == status || 10 == status){
                TFFMobileApi.getInstance().stopMirrorDecoder();   //stop at First, then start streaming.
            }

            intent.putExtra("video_path", path);
            intent.putExtra("video_name", name);
            intent.putExtra("video_duration", duration);
            startActivity(intent);

            // Parsed after the play activity has already started. Non-numeric or null my_pin_code
            // throws at this point, and a stored "-1" parses to -1.
            int pinCode = Integer.parseInt(ClientConfig.my_pin_code);
            // Starts streaming on the SDK with the first argument fixed at 1.
            TFFMobileApi.getInstance().startTffMovie(1, devIp, path, pinCode);
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long click_time = System.currentTimeMillis();
            // Recorded before the existence and debounce checks, so even a rejected click changes
            // the position used by a later pin callback.
            clicked_position = position;  //remember the clicked position.
            int status = TFFMobileApi.getInstance().getMirrorStatus();
            String wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
            int isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, MediaBrowserActivity.devName);

            Log.e("play-stop", TAG +" onItemClickListener(), wifiSsid=" + wifiSsid + "; isDeviceExist="+isDeviceExist + "; devIp=" + devIp + "; devName=" + MediaBrowserActivity.devName);
            if (0 != isDeviceExist) {
                showToast(R.string.dev_not_exist);
            } else if ((click_time - clickTime) < 2000L) {
                showToast(getString(R.string.click_too_fast));
            } else {
                clickTime = click_time;

                //If current TFF SDK is in Mirror mode, stop Mirror first.
                if(1 == status || 10 == status){
                    TFFMobileApi.getInstance().stopMirrorDecoder();   //stop at First, then start streaming.
                    // Blocks the UI thread for 50 ms after stopping the mirror decoder, before the
                    // next step.
                    SystemClock.sleep(50);
                }

                //1 is need enter pincode to connect Mobile, others don't.
                if (1 == is_need_pincode && 0 == ClientConfig.isInputedPinCode) {
                    if (pinCodeInputDialog != null) {
                        pinCodeInputDialog.dismiss();
                        pinCodeInputDialog = null;
                    }

                    // Any earlier dialog is dismissed first, so only one pin dialog is shown at a
                    // time.
                    pinCodeInputDialog = new PinCodeInputDialog(getActivity());
                    pinCodeInputDialog.show();
                    pinCodeInputDialog.openSoftInput();
                    pinCodeInputDialog.setListener(VideoFragment.this);

                } else {
                    //directly click the selected GridView item(video) to start video play.
                    callVideoPlay(clicked_position);
                }
            }
        }
    };

    /**
     * Callback from PinCodeInputDialog with the pin code the user entered.
     * @param pinCode, user input Pin-Code,
     */
    @Override
    public void onInputCompletion(String pinCode) {
        // "0000" is stored as "-1". This also suppresses the error toast on PIN_CODE_INPUT_ERROR.
        if ("0000".equals(pinCode)) {
            ClientConfig.my_pin_code = "-1";
        } else {
            ClientConfig.my_pin_code = pinCode;
        }

        callVideoPlay(clicked_position);
        // Set only after callVideoPlay returns. If that call throws, the pin stays marked as not
        // entered.
        ClientConfig.isInputedPinCode = 1;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
