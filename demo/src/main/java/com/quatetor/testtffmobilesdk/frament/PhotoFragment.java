package com.quatetor.testtffmobilesdk.frament;

import android.app.ProgressDialog;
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
import com.quatetor.testtffmobilesdk.activity.PhotoPlayActivity;
import com.quatetor.testtffmobilesdk.adapter.PhotoListAdapter;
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
 * {@link PhotoFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PhotoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PhotoFragment extends BaseFragment implements PinCodeInputDialog.InputCompleteListener {

    private static final String TAG = PhotoFragment.class.getSimpleName();
    private static final String ARG_PIN_FLAG = "param1";
    private static final String ARG_DEVICE_IP = "param2";
    /**
     * Read by the item-click listener: when this is 1 and ClientConfig.isInputedPinCode is 0, a
     * click opens the pin dialog instead of starting playback. Static, so the last newInstance
     * or onCreate call sets it for every PhotoFragment.
     */
    private static int is_need_pincode = 0;    //1 is need enter pincode to connect Mobile, others don't.

    /**
     * Static and shared across instances. A null or empty value makes callPhotoPlay return without
     * starting anything.
     */
    private static String devIp = null;   //the ip of target device.
    private PinCodeInputDialog pinCodeInputDialog;   //used to input pincode
    private int clicked_position = 0;
    /**
     * Time of the last accepted click in milliseconds. Clicks within 2000 ms of it are rejected.
     */
    private long clickTime = 0;    //check double click faster
    private ProgressDialog loadingDialog;

    private String mPinFlag;
    private String mDeviceIp;

    private GridView photo_listview;
    private PhotoListAdapter mPhotoListAdapter;

    private OnFragmentInteractionListener mListener;

    /**
     * Runs on the thread that created the fragment, so the adapter and dialog are only touched
     * there. The media query itself runs on a separate thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Clears the progress dialog before rebinding. Setting loadingDialog to null keeps a
                // second MSG_PHOTO_LIST_CHANGED from dismissing it twice.
                case Constant.MSG_PHOTO_LIST_CHANGED:   //photo query finished, refresh the list.
                    // The query can end after the fragment is gone; its views are not touched then.
                    if (!isAdded()) {
                        break;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    mPhotoListAdapter.setData(ClientConfig.photoBeanList);
                    mPhotoListAdapter.notifyDataSetChanged();
                    break;
                case Constant.MSG_START_LOAD_IMG:   //query photos in a worker thread.
                    // Shown before the worker starts, so the dialog is up for the whole query. It
                    // is dismissed by the MSG_PHOTO_LIST_CHANGED case.
                    loadingDialog = ProgressDialog.show(getActivity(), getString(R.string.wait), getString(R.string.loading));
                    new Thread() {
                        @Override
                        public void run() {
                            MediaBrowserUtil.queryImages();
                            // Posts back to this handler instead of touching the adapter from the
                            // worker thread.
                            mHandler.sendEmptyMessage(Constant.MSG_PHOTO_LIST_CHANGED);
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        }
    };

    public PhotoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param pinFlag "1" if a PIN is needed, "0" if not.
     * @param deviceIp the device IP.
     * @return A new instance of fragment PhotoFragment.
     */
    public static PhotoFragment newInstance(String pinFlag, String deviceIp) {
        // Throws NumberFormatException if pinFlag is not an integer string. Both statics are set
        // before the instance exists, so they also change the values seen by any other live
        // PhotoFragment.
        is_need_pincode = Integer.parseInt(pinFlag);
        devIp = deviceIp;
        PhotoFragment fragment = new PhotoFragment();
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
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        photo_listview = (GridView)view.findViewById(R.id.photo_gridview);
        mPhotoListAdapter = new PhotoListAdapter(getContext(), ClientConfig.photoBeanList);
        photo_listview.setAdapter(mPhotoListAdapter);
        photo_listview.setOnItemClickListener(onItemClickListener);
        // Queries on every view creation, even if ClientConfig.photoBeanList is already filled.
        mHandler.sendEmptyMessage(Constant.MSG_START_LOAD_IMG);  //query photos.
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
        // The loading dialog goes with its screen, even while the query still runs.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // Resets the shared statics. A PhotoFragment created by newInstance before an older one is
        // destroyed loses its pin flag and device IP here.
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
            // Both codes count as a correct pin. Marking the pin as entered lets later clicks skip
            // the dialog.
            case What.PIN_CODE_INPUT_OK:   //input pincode correctly
            case What.START_MOVIE:
                ClientConfig.isInputedPinCode = 1;
                if(pinCodeInputDialog != null){
                    pinCodeInputDialog.dismiss();
                }
                break;
            case What.PIN_CODE_INPUT_ERROR:               //input pincode error
                // A stored "-1" stands for an entered "0000" (see onInputCompletion). No error
                // toast is shown in that case.
                if(!"-1".equals(ClientConfig.my_pin_code)) {
                    showToast(getString(R.string.code_error));
                }

                ClientConfig.isInputedPinCode = 0;
                Log.e(TAG, "photo, curTag=" + MediaBrowserActivity.curTab);
                Log.e(TAG, "PIN_CODE_INPUT_ERROR");
                // Reopens the pin dialog only when MediaBrowserActivity.curTab is 2. Otherwise the
                // error is just recorded by resetting isInputedPinCode.
                if (2 == MediaBrowserActivity.curTab) {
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
     * Start photo play for the given item.
     * @param temp_pos, it will go to photoPlay..,
     */
    private void callPhotoPlay(int temp_pos){
        // Throws if temp_pos is out of range for photoBeanList, for example after the list was
        // refreshed between the click and this call.
        String path = ClientConfig.photoBeanList.get(temp_pos).getImage_path();
        if (null == devIp || devIp.length() < 1) {
            return;
        }

        // Throws NumberFormatException if my_pin_code is null or not numeric. A stored "-1" parses
        // to -1.
        int pinCode = Integer.parseInt(ClientConfig.my_pin_code);
        int status = TFFMobileApi.getInstance().getMirrorStatus();
        // Mirror status 1 or 10 means mirroring must be stopped before the photo stream starts.
        // This check repeats the one in the click handler, because this method is also reached
        // from the pin dialog callback.
        if(1 == status || 10 == status){
            TFFMobileApi.getInstance().stopMirrorDecoder();  //stop at first, then start streaming
        }

        Intent intent = new Intent(getActivity(),PhotoPlayActivity.class);
        intent.putExtra("path",path);  //photo path
        intent.putExtra("clicked_position", temp_pos);   //click photo position
        intent.putExtra("devIp", devIp);           //mobile Ip address
        intent.putExtra("pin_code", pinCode);    //user input pin-code
        intent.putExtra("name",ClientConfig.photoBeanList.get(temp_pos).getImage_name());

        startActivity(intent);

    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long click_time = System.currentTimeMillis();
            int status = TFFMobileApi.getInstance().getMirrorStatus();
            String wifiSsid = TFFMobileApi.getInstance().getWifiSsid();
            // A return value other than 0 means the device was not found, and no playback is
            // attempted.
            int isDeviceExist = TFFMobileApi.getInstance().isDeviceExisted(devIp, wifiSsid, MediaBrowserActivity.devName);

            Log.e("play-stop", TAG +" onItemClickListener(), wifiSsid=" + wifiSsid + "; isDeviceExist="+isDeviceExist
                    + "; devIp=" + devIp + "; devName=" + MediaBrowserActivity.devName
                    + "; is_need_pincode=" + is_need_pincode + "; ClientConfig.isInputedPinCode=" + ClientConfig.isInputedPinCode);

            if (0 != isDeviceExist) {
                showToast(R.string.dev_not_exist);
            } else if ((click_time - clickTime) < 2000L) {
                showToast(getString(R.string.click_too_fast));
            } else {
                // Updated only for accepted clicks. Rejected clicks never extend the 2000 ms
                // window.
                clickTime = click_time;

                //If current TFF SDK is in Mirror mode, stop Mirror first.
                if(1 == status || 10 == status){
                    TFFMobileApi.getInstance().stopMirrorDecoder();   //stop at First, then start streaming.
                    // Blocks the UI thread for 50 ms after stopping the mirror decoder, before
                    // playback starts.
                    SystemClock.sleep(50);
                }

                // Stored so onInputCompletion can start the same item after the pin dialog closes.
                clicked_position = position;  //remember the clicked position.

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
                    pinCodeInputDialog.setListener(PhotoFragment.this);

                } else {
                    //directly click the selected GridView item(photo) to start photo play.
                    callPhotoPlay(clicked_position);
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
        // "0000" is stored as "-1". This also suppresses the error toast in handleMessages.
        if ("0000".equals(pinCode)) {
            ClientConfig.my_pin_code = "-1";
        } else {
            ClientConfig.my_pin_code = pinCode;
        }

        // isInputedPinCode is not set here; it changes only on PIN_CODE_INPUT_OK or START_MOVIE in
        // handleMessages.
        callPhotoPlay(clicked_position);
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
