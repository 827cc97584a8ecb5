/*
 * A FrameLayout added to the WindowManager as an overlay window, made only through Builder. init
 * must come first, because setContentView and build use the button and params it creates. build
 * copies the params' x, y, width and height into the button's own fields, optionally adds a drag
 * listener, then adds the window. Afterwards those fields change only through setPosition, setSize
 * and the drag listener, so code that changes the window's params must update them too.
 */
package com.torsavel.mobile.smallball.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Overlay window over other apps holding one content view. It remembers its own position and size
 * (getParamX/Y/W/H), which the owner keeps in step with the window's layout params.
 */
public class FloatingActionButton extends FrameLayout {

    /** Window flags for windows built from now on (default: not focusable, not touch modal). */
    public static int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

    /**
     * Taken from the constructor's context; used to add, move, resize and remove this window.
     */
    private final WindowManager windowManager;
    private View contentView;
    private int paramX;
    private int paramY;
    private int paramW;
    private int paramH;

    FloatingActionButton(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public View getContentView() {
        return contentView;
    }

    public int getParamX() {
        return paramX;
    }

    public int getParamY() {
        return paramY;
    }

    public int getParamW() {
        return paramW;
    }

    public int getParamH() {
        return paramH;
    }

    public void setParamW(int w) {
        this.paramW = w;
    }

    public void setParamH(int h) {
        this.paramH = h;
    }

    public void setPosition(int x, int y) {
        this.paramX = x;
        this.paramY = y;
    }

    public void setSize(int w, int h) {
        this.paramW = w;
        this.paramH = h;
    }

    /**
     * Takes the window off the screen.
     */
    public void remove() {
        // removeView throws for a view the window manager does not hold, so only an attached
        // window is removed.
        if (getParent() != null) {
            windowManager.removeView(this);
        }
    }

    public static class Builder {
        private final Context context;
        private FloatingActionButton button;
        private WindowManager.LayoutParams params;
        private boolean draggable;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Params for an overlay window at the top left, sized to its content.
         */
        public static WindowManager.LayoutParams createParams(Context context) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // From Android O on, apps must use TYPE_APPLICATION_OVERLAY for such windows, and
            // TYPE_PHONE is used before that.
            params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            params.format = PixelFormat.TRANSLUCENT;
            // windowFlags is read here, so changing it affects only params built afterwards.
            params.flags = windowFlags;
            // Left-top gravity makes x and y plain offsets from the screen's top-left corner.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            return params;
        }

        public Builder init() {
            button = new FloatingActionButton(context);
            params = createParams(context);
            return this;
        }

        public Builder setContentView(View view) {
            button.contentView = view;
            button.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return this;
        }

        /**
         * The window follows a finger dragged on it (until the owner sets its own touch listener).
         */
        public Builder setDraggable() {
            draggable = true;
            return this;
        }

        public Builder setLayoutParams(WindowManager.LayoutParams params) {
            // Replaces the params made by init, so it has to be called after init.
            this.params = params;
            return this;
        }

        /**
         * Shows the window.
         */
        @SuppressLint("ClickableViewAccessibility")
        public FloatingActionButton build() {
            final FloatingActionButton floating = button;
            final WindowManager.LayoutParams lp = params;
            floating.setPosition(lp.x, lp.y);
            // With default params the size copied here is WRAP_CONTENT, -2, not a pixel size.
            floating.setSize(lp.width, lp.height);
            if (draggable) {
                floating.setOnTouchListener(new OnTouchListener() {
                    private float lastX;
                    private float lastY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // Moves by the raw screen delta since the last event, truncated to
                            // whole pixels: a finger going from raw x 300 to 310 adds 10 to lp.x.
                            lp.x += (int) (event.getRawX() - lastX);
                            lp.y += (int) (event.getRawY() - lastY);
                            floating.setPosition(lp.x, lp.y);
                            floating.windowManager.updateViewLayout(floating, lp);
                        }
                        // Recording the position on every event, ACTION_DOWN included, makes the
                        // first move measure from where the finger went down.
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        // Returning false leaves the event to the view's own touch handling as
                        // well.
                        return false;
                    }
                });
            }
            // The window first appears here and stays until remove is called.
            floating.windowManager.addView(floating, lp);
            return floating;
        }
    }
}
