/*
 * Builds a popup menu at the top right of an Activity with a help entry and a version entry. The
 * version entry opens a bottom sheet dialog that runs an app-update flow. Shared state is two int
 * flags and the version name and date, which callers set through the accessors before showing the
 * popup or dialog: tag_btn_status picks what the dialog button does, and has_new_version_status
 * drives the badge and the latest-version rows. A button click starts a thread that checks the
 * network and posts to mHandler. mHandler then moves the button through checking, upgrade-now and
 * downloading, and back to check-update as result messages arrive. The context must be an
 * Activity, because the constructor path casts it.
 */
package com.quatetor.testtffmobilesdk.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetor.testtffmobilesdk.R;
import com.quatetor.testtffmobilesdk.activity.HelpActivity;
import com.quatetor.testtffmobilesdk.common.Constant;
import com.quatetor.testtffmobilesdk.upgrade.LangGuoHttpFactory;
import com.quatetor.testtffmobilesdk.utils.CommonUtil;

public class MyPopupWindow extends PopupWindow implements View.OnClickListener {
    private static final String TAG = MyPopupWindow.class.getSimpleName();
    /**
     * Must be an Activity: it is cast to Activity in initWindow, in the dismiss listener and in
     * showPopupWindow to change the window alpha.
     */
    private Context context;

    private View viewRoot;
        private TextView help_text_view;
        private LinearLayout ll_pop_item_version;
        private ImageView badge_img;

    // update app
    private int tag_btn_status=0; // 0:needCheckUpdate; 1:upgradeNow
    /**
     * Read only when the popup is shown and when the dialog view is built; no handler case changes
     * it, so finding a new version sets tag_btn_status but not this flag.
     */
    private int has_new_version_status=0; //0:no; 1:yes
    /**
     * Displayed only when non-null and non-empty; otherwise initDialogView hides the
     * latest-version row even when has_new_version_status is 1.
     */
    private String new_version_name;
    private String new_version_date;

    /**
     * These dialog views are bound each time initDialogView runs and are updated afterwards by
     * mHandler, so the handler cases that touch them rely on a dialog having been built first.
     */
    private TextView latest_app_version_text_value; //最新版本
    private TextView latest_app_version_date;
    private TextView cur_app_version_text_value; //当前版本
    private Button check_update_btn;

    public int getTag_btn_status() {
        return tag_btn_status;
    }

    /**
     * Lets a caller put the dialog button into upgrade-now mode (1) before the dialog is built,
     * since initDialogView picks the label from this value.
     */
    public void setTag_btn_status(int tag_btn_status) {
        this.tag_btn_status = tag_btn_status;
    }

    public String getNew_version_name() {
        return new_version_name;
    }

    public void setNew_version_name(String new_version_name) {
        this.new_version_name = new_version_name;
    }

    public String getNew_version_date() {
        return new_version_date;
    }

    public void setNew_version_date(String new_version_date) {
        this.new_version_date = new_version_date;
    }

    public int getHas_new_version_status() {
        return has_new_version_status;
    }

    public void setHas_new_version_status(int has_new_version_status) {
        this.has_new_version_status = has_new_version_status;
    }

    /**
     * Inflates and configures the window, then measures the content view so a measured size exists
     * before the first show.
     */
    public MyPopupWindow(Context context) {
        super(context);

        this.context = context;
        init();

        View contentView = getContentView();
        // getWidth() is 35% of the screen width, giving an EXACTLY spec, and getHeight() is
        // WRAP_CONTENT, giving an UNSPECIFIED spec, both as set in initWindow.
        contentView.measure(makeDropDownMeasureSpec(getWidth()),
                makeDropDownMeasureSpec(getHeight()));
    }

    private void init() {
        // With a null parent the layout root's own size params are not applied; the window size
        // comes from initWindow instead.
        viewRoot = LayoutInflater.from(context).inflate(R.layout.popup_dialog, null);
        setContentView(viewRoot);
        // Runs before the child views are looked up, because it only sets size, focus, background
        // and dismiss handling.
        initWindow();

        help_text_view = (TextView)viewRoot.findViewById(R.id.help_text_view);
        ll_pop_item_version = (LinearLayout)viewRoot.findViewById(R.id.ll_pop_item_version);
        badge_img = (ImageView)viewRoot.findViewById(R.id.badge_img);

        help_text_view.setOnClickListener(this);
        ll_pop_item_version.setOnClickListener(this);
    }

    private void initWindow() {

        DisplayMetrics d = this.context.getResources().getDisplayMetrics();
        // On a screen 1080 pixels wide this gives (int)(1080 * 0.35) = 378 pixels.
        setWidth((int) (d.widthPixels * 0.35));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Focusable and outside-touchable with a background set, so a tap outside or the back key
        // dismisses the popup and fires the listener that restores alpha.
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        // Color 0 is fully transparent, so only the layout's own background shows.
        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        // The activity is already dimmed to 0.8 at construction; showPopupWindow lowers it further
        // to 0.5.
        backgroundAlpha((Activity)context, 0.8f);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores full opacity on every dismissal, including the one at the start of
                // onClick.
                backgroundAlpha((Activity)context, 1f);

            }
        });
    }

    /**
     * Sets the alpha of the given activity's window. Values outside 0..1 return without any
     * change. Every accepted call, including the restore to 1, also adds FLAG_BLUR_BEHIND.
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        if (bgAlpha < 0 || bgAlpha > 1) {
            return;
        }
        WindowManager.LayoutParams lp = context.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    /**
     * The badge shows only when has_new_version_status is exactly 1, so set it before calling. The
     * popup is anchored at the top right of the window containing view, 30 px in from the right
     * edge and 100 px down. The activity is then dimmed to 0.5.
     */
    public void showPopupWindow(View view) {
        Log.e(TAG, "showPopupWindow(), has_new_version_status="+has_new_version_status);
        if(1==has_new_version_status) {
            badge_img.setVisibility(View.VISIBLE);
        }else{
            badge_img.setVisibility(View.GONE);
        }
        showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 30, 100);
        backgroundAlpha((Activity)context, 0.5f);
    }

    @Override
    public void onClick(View view) {
        // Both items dismiss the popup first, so the activity alpha is back to 1 before the help
        // screen or the bottom dialog appears.
        dismiss();

        switch (view.getId()){
            case R.id.help_text_view:
                Intent intent = new Intent(context, HelpActivity.class);
                context.startActivity(intent);
                break;
            case R.id.ll_pop_item_version:
                // dialog
                showBottomDialog(context, R.layout.bottom_dialog_layout);
                break;
        }
    }

    /**
     * 展示底部弹框
     *
     * @param layout   弹框的布局文件
     */
    private void showBottomDialog(Context context, int layout) {

        final View view = View.inflate(context, layout, null);
        // Binds and fills the views before the dialog exists, so the fields used by mHandler point
        // at this dialog; opening the dialog again rebinds them to the new one.
        initDialogView(view); //展示视图

        final Dialog dialog = new Dialog(context, R.style.bottom_dialog);
        dialog.setContentView(view); //自定义布局应该在这里添加，要在dialog.show()的前面
        Window window = dialog.getWindow();
        // Full width and a fixed height of 680 pixels, pinned to the bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 680);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.bottom_dialog_anim); //添加动画
        dialog.show(); //显示对话框
    }


    /**
     * Turns a layout size into a MeasureSpec: WRAP_CONTENT gives UNSPECIFIED, and any other value
     * gives EXACTLY with that size. For example, 378 becomes EXACTLY 378.
     */
    private static int makeDropDownMeasureSpec(int measureSpec) {
        int mode;
        if (measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
            mode = View.MeasureSpec.UNSPECIFIED;
        } else {
            mode = View.MeasureSpec.EXACTLY;
        }
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), mode);
    }

    /**
     * Binds the dialog views into the fields and renders them from the current state. The button
     * label follows tag_btn_status, and each latest-version row shows only when
     * has_new_version_status is 1 and its text is non-empty.
     */
    private   void initDialogView(View view){

        Log.e(TAG, "initDialogView(), has_new_version_status="+has_new_version_status+
                "; new_version_name="+new_version_name+"; new_version_date="+new_version_date+
                "; tag_btn_status="+tag_btn_status);

        latest_app_version_text_value = (TextView)view.findViewById(R.id.latst_app_version_text_value);
        latest_app_version_date = (TextView)view.findViewById(R.id.latst_app_version_date);

        cur_app_version_text_value = (TextView)view.findViewById(R.id.cur_app_version_text_value);

        // The current version shown is the resource prefix plus a fixed literal; it is not read
        // from the installed package.
        cur_app_version_text_value.setText(context.getString(R.string.cur_version_text)+"PL.1.1.240.190928.R");

        check_update_btn = (Button)view.findViewById(R.id.check_update_btn);
        // Button clicks go to mOnClickListener; this class's own onClick handles only the two
        // popup items.
        check_update_btn.setOnClickListener(mOnClickListener);
        if(1==tag_btn_status) {
            check_update_btn.setText(context.getString(R.string.upgrade_now));
        }else{
            check_update_btn.setText(context.getString(R.string.check_update_btn_text));
        }

        if(1==has_new_version_status){
            latest_app_version_text_value.setVisibility(View.VISIBLE);
            latest_app_version_date.setVisibility(View.VISIBLE);
        }else{
            latest_app_version_text_value.setVisibility(View.GONE);
            latest_app_version_date.setVisibility(View.GONE);
        }

        // A null or empty name hides the row even if the status check above just made it visible.
        if(null!=new_version_name&&new_version_name.length()>0){
            latest_app_version_text_value.setText(context.getString(R.string.latest_version_text)+new_version_name);
        }else{
            latest_app_version_text_value.setText("");
            latest_app_version_text_value.setVisibility(View.GONE);

        }

        if(null!=new_version_date&&new_version_date.length()>0){
            latest_app_version_date.setText(new_version_date);
        }else{
            latest_app_version_date.setText("");
            latest_app_version_date.setVisibility(View.GONE);
        }

    }

    /**
     * Acts on tag_btn_status: 0 checks the network on a worker thread, 1 starts the download
     * through mHandler, and any other value does nothing.
     */
    private View.OnClickListener mOnClickListener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.check_update_btn:

                    if (0 == tag_btn_status) {
                        // The network check runs off the main thread, and its result comes back
                        // only as a message, so every view change happens in mHandler.
                        new Thread() {
                            public void run() {
                                int ret_check_net = CommonUtil.checkNet();
                                // Any non-zero return from checkNet counts as a network failure.
                                if (0 != ret_check_net) {
                                    // network failed
                                    mHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_FAILED_NET_ERROR);

                                } else {
                                    // check for updates
                                    mHandler.sendEmptyMessage(Constant.MSG_CHECK_UPDATE_NET_SUCCESS);
                                }

                            }

                        }.start();
                    } else if (1 == tag_btn_status) {
                        // Reset here and again when MSG_START_DOWNLOAD_APP is handled, so the
                        // button is in check mode once the download flow ends.
                        tag_btn_status = 0;

                        // update app
                        mHandler.sendEmptyMessage(Constant.MSG_START_DOWNLOAD_APP);

                    }

                    break;

            }
        }
    };


    /**
     * Created on the thread that builds the popup, normally the main thread, so every case below
     * may touch views. The message codes are shared with LangGuoHttpFactory, which posts
     * MSG_FIND_NEW_VERSION and the later codes to this handler.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            int what = msg.what;

            switch (what) {

                case Constant.MSG_CHECK_UPDATE_FAILED_NET_ERROR: { // network failed
                    tag_btn_status=0;
                    Toast.makeText(context, context.getString(R.string.network_err_try_again), Toast.LENGTH_SHORT).show();
                    break;
                }
                case Constant.MSG_CHECK_UPDATE_NET_SUCCESS: { // check for updates
                    // The button is disabled until a result message (MSG_FIND_NEW_VERSION,
                    // MSG_CHECK_UPDATE_IS_LATEST or MSG_CHECK_UPDATE_FAILED) turns it back on.
                    check_update_btn.setText(context.getString(R.string.checking_update));
                    check_update_btn.setEnabled(false);
                    check_update_btn.setBackgroundResource(R.color.checking_update);

                    // Runs the update query on its own thread; the result reaches the dialog only
                    // as one of the messages handled below.
                    new Thread() {
                        public void run() {

                            LangGuoHttpFactory.getInstance().checkUpdate(mHandler);

                        }

                    }.start();

                }
                break;
                // msg.obj is split on '@', and the first two parts are used as name and date. For
                // example, "x@y" gives the label PL.x.240.y and the date y. A null obj or one
                // without '@' still sets tag_btn_status to 1 but leaves the views and the button
                // as they were.
                case Constant.MSG_FIND_NEW_VERSION: { // latest version info received
                    tag_btn_status=1;
                    String temp_str = (String)msg.obj;
                    if (null != temp_str) {
                        // The backslashes escape '@' for the regex that split expects, so it
                        // matches a literal '@'.
                        String[] temp_str_split = temp_str.split("\\@");
                        if (null != temp_str_split && temp_str_split.length >= 2) {
                            String ver_name = temp_str_split[0];
                            String ver_date = temp_str_split[1];
                            String latest_tag_full_name = "PL."+ver_name+".240."+ver_date+".R";
                            latest_app_version_text_value.setVisibility(View.VISIBLE);
                            latest_app_version_date.setVisibility(View.VISIBLE);
                            latest_app_version_text_value.setText(context.getString(R.string.latest_version_text)+latest_tag_full_name);
                            latest_app_version_date.setText(ver_date);

                            check_update_btn.setText(context.getString(R.string.upgrade_now));
                            check_update_btn.setEnabled(true);
                            check_update_btn.setBackgroundResource(R.color.title_bar_bg);
                        }
                    }
                }
                break;

                case Constant.MSG_START_DOWNLOAD_APP:{
                    //update now
                    tag_btn_status = 0;

                    check_update_btn.setText(context.getString(R.string.downloading));
                    check_update_btn.setEnabled(false);
                    check_update_btn.setBackgroundResource(R.color.checking_update);

                    // Unlike MSG_CHECK_UPDATE_NET_SUCCESS, download is called here on the handler's
                    // own thread; progress arrives as APP_UPDATE_PROGRESS and the result as
                    // MSG_DOWNLOAD_APP_FAILED, MSG_DOWNLOAD_APP_COMPLETE or MSG_INSTALL_APP_FAILED.
                    LangGuoHttpFactory.getInstance().download(mHandler);

                }
                break;
                case Constant.APP_UPDATE_PROGRESS:{ // download progress
                    // arg1 is shown as a percentage: 42 renders as the downloading label followed
                    // by (42%).
                    int progress = msg.arg1;
                    check_update_btn.setText(context.getString(R.string.downloading)+"("+progress +"%)");

                }
                break;
                // The failure, "up to date" and complete cases below all bring the dialog back to
                // the check-update state, differing only in the toast.
                case Constant.MSG_CHECK_UPDATE_FAILED: {
                    tag_btn_status = 0;
                    // Uses the same download-failed network text as MSG_DOWNLOAD_APP_FAILED.
                    Toast.makeText(context, context.getString(R.string.download_failed_network_err), Toast.LENGTH_SHORT).show();

                    latest_app_version_text_value.setVisibility(View.GONE);
                    latest_app_version_date.setVisibility(View.GONE);

                    // setText with a resource id resolves the string itself, giving the same text
                    // as getString.
                    check_update_btn.setText(R.string.check_update_btn_text);
                    check_update_btn.setEnabled(true);
                    check_update_btn.setBackgroundResource(R.color.title_bar_bg);
                    break;
                }

                case Constant.MSG_INSTALL_APP_FAILED: { // upgrade failed
                    tag_btn_status = 0;
                    Toast.makeText(context, context.getString(R.string.upgrade_failed), Toast.LENGTH_SHORT).show();

                    latest_app_version_text_value.setVisibility(View.GONE);
                    latest_app_version_date.setVisibility(View.GONE);

                    check_update_btn.setText(R.string.check_update_btn_text);
                    check_update_btn.setEnabled(true);
                    check_update_btn.setBackgroundResource(R.color.title_bar_bg);
                    break;
                }
                case Constant.MSG_DOWNLOAD_APP_FAILED: {
                    tag_btn_status = 0;
                    Toast.makeText(context, context.getString(R.string.download_failed_network_err), Toast.LENGTH_SHORT).show();


                    latest_app_version_text_value.setVisibility(View.GONE);
                    latest_app_version_date.setVisibility(View.GONE);

                    check_update_btn.setText(R.string.check_update_btn_text);
                    check_update_btn.setEnabled(true);
                    check_update_btn.setBackgroundResource(R.color.title_bar_bg);
                    break;
                }
                case Constant.MSG_CHECK_UPDATE_IS_LATEST: { // already the latest version
                    tag_btn_status = 0;
                    Toast.makeText(context, context.getString(R.string.version_latest), Toast.LENGTH_SHORT).show();

                    latest_app_version_text_value.setVisibility(View.GONE);
                    latest_app_version_date.setVisibility(View.GONE);

                    check_update_btn.setText(R.string.check_update_btn_text);
                    check_update_btn.setEnabled(true);
                    check_update_btn.setBackgroundResource(R.color.title_bar_bg);
                    break;
                }

                // Completion shows no toast; it only returns the dialog to check mode.
                case Constant.MSG_DOWNLOAD_APP_COMPLETE: {
                    tag_btn_status = 0;

                    latest_app_version_text_value.setVisibility(View.GONE);
                    latest_app_version_date.setVisibility(View.GONE);

                    check_update_btn.setText(R.string.check_update_btn_text);
                    check_update_btn.setEnabled(true);
                    check_update_btn.setBackgroundResource(R.color.title_bar_bg);

                    break;
                }

            }

        }

    };


}
