/*
 * Shows a massage control page whose six image buttons each send one hexadecimal command to the
 * host MainActivity on press and switch between pressed and released images, plus three timer
 * images that updateTimerStatus sets from a timer code. onCreateView inflates the layout, looks up
 * the views and records the size of btnMasHeadAdd before every draw. onActivityCreated then
 * attaches one shared ButtonListener to all six buttons, so it depends on the fields that
 * onCreateView fills. Before acting, the listener checks MainActivity for discovery, connection
 * and init state, and it uses the recorded width and height to detect a finger dragged off a
 * button.
 */
package com.tallerel.sfm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.tallerel.sfm.R;
import com.tallerel.sfm.activity.MainActivity;
import com.tallerel.sfm.util.App;

public class BedMassageFragment extends Fragment {
    private ImageView img10min;
    private ImageView img20min;
    private ImageView img30min;
    private ImageView bgImgView;
    private ImageButton btnMasHeadAdd;
    private ImageButton btnTimer;
    private ImageButton btnMasFootAdd;
    private ImageButton btnMasHeadDec;
    private ImageButton btnMasLevel;
    private ImageButton btnMasFootDec;
    private MainActivity mainActivity;
    /**
     * Measured size of btnMasHeadAdd, refreshed by the pre-draw listener; ButtonListener uses it
     * as the bounds for every button, and while both are still 0 (before the first pre-draw) any
     * positive touch coordinate counts as outside.
     */
    private int height = 0;
    private int width = 0;
    App app;
    public static final String TAG = BedMassageFragment.class.getSimpleName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout params, and the returned view
        // is added by the fragment machinery, not here.
        View view = inflater.inflate(R.layout.bed_massage, container, false);
        btnMasHeadAdd  = (ImageButton)view.findViewById(R.id.btnMasHeadAdd);
        btnTimer = (ImageButton)view.findViewById(R.id.btnTimer);
        btnMasFootAdd = (ImageButton)view.findViewById(R.id.btnMasFootAdd);
        btnMasHeadDec = (ImageButton)view.findViewById(R.id.btnMasHeadDec);
        btnMasLevel = (ImageButton)view.findViewById(R.id.btnMasLevel);
        btnMasFootDec = (ImageButton)view.findViewById(R.id.btnMasFootDec);
        img10min = (ImageView)view.findViewById(R.id.img10min);
        img20min = (ImageView)view.findViewById(R.id.img20min);
        img30min = (ImageView)view.findViewById(R.id.img30min);
        bgImgView = (ImageView)view.findViewById(R.id.bgImgView);
        bgImgView.setImageResource(R.drawable.bg_img_view);

        // The cast assumes the host is MainActivity; the listener calls its connection, messaging
        // and vibrate methods through this field.
        mainActivity = (MainActivity) getActivity();

        app = (App)getActivity().getApplication();
        ViewTreeObserver vto = btnMasHeadAdd.getViewTreeObserver();
        // Runs before every frame, not just once, so the size stays current after a relayout;
        // returning true lets the draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = btnMasHeadAdd.getMeasuredHeight();
                width = btnMasHeadAdd.getMeasuredWidth();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here, after onCreateView has filled the button fields; one
        // instance serves all six buttons and tells them apart by view id.
        ButtonListener listenr = new ButtonListener();
        btnMasHeadAdd.setOnTouchListener(listenr);
        btnTimer.setOnTouchListener(listenr);
        btnMasFootAdd.setOnTouchListener(listenr);
        btnMasHeadDec.setOnTouchListener(listenr);
        btnMasLevel.setOnTouchListener(listenr);
        btnMasFootDec.setOnTouchListener(listenr);
    }

    class ButtonListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read on each event, so a change to the feedback setting applies from the next touch
            // without reattaching listeners.
            boolean isFeedBack = app.isFeedBack();
            // While the Bluetooth LE service reports discovery, every event is consumed with no
            // effect, releases included.
            if(mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying)
                return true;
            // A connection attempt is made on each press before the check below, so the same DOWN
            // is only acted on if ismConnected and isInit already return true by then.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                mainActivity.autoConnectedBluetooth();
            // Without a connected, initialised link, only ACTION_UP and ACTION_CANCEL fall through,
            // so a button left in its pressed image can still return to its released image while
            // DOWN and MOVE are dropped.
            if(!mainActivity.ismConnected() || !mainActivity.isInit()){
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                    ;
                else
                    return true;
            }
            // Every case follows one pattern: UP or CANCEL shows the _on image; DOWN optionally
            // vibrates, sends one command and shows the _off image; MOVE blocks interception and
            // restores the _on image once the finger is outside the bounds.
            switch (v.getId()){
                case R.id.btnMasHeadAdd:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                        btnMasHeadAdd.setImageResource(R.drawable.btn_mas_add_on);
                    else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // The eight-digit string is parsed base 16 into a long. It is sent once
                        // per press, and release sends nothing, unlike the repeating keys on the
                        // memory page.
                        mainActivity.sendSingleMessage(Long.parseLong("00000800",16));
                        btnMasHeadAdd.setImageResource(R.drawable.btn_mas_add_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Asks mPager not to intercept the rest of this gesture, so a sideways
                        // drag over the button stays with this listener instead of being taken
                        // over by the container.
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // finger left the button area: show the released image
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            btnMasHeadAdd.setImageResource(R.drawable.btn_mas_add_on);
                        }
                    }
                    break;
                case R.id.btnTimer:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                        btnTimer.setImageResource(R.drawable.btn_timer_on);
                    else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.sendSingleMessage(Long.parseLong("00000200",16));
                        btnTimer.setImageResource(R.drawable.btn_timer_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // getX and getY are relative to the touched view. With width 120 and
                        // height 80, a MOVE at x 130 or y -5 resets the image, while x 60, y 40
                        // does not; the command sent on DOWN is not withdrawn.
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            btnTimer.setImageResource(R.drawable.btn_timer_on);
                        }
                    }
                    break;
                case R.id.btnMasFootAdd:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                        btnMasFootAdd.setImageResource(R.drawable.btn_mas_add_on);
                    else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.sendSingleMessage(Long.parseLong("00000400",16));
                        btnMasFootAdd.setImageResource(R.drawable.btn_mas_add_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            btnMasFootAdd.setImageResource(R.drawable.btn_mas_add_on);
                        }
                    }
                    break;
                case R.id.btnMasHeadDec:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                        btnMasHeadDec.setImageResource(R.drawable.btn_mas_dec_on);
                    else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.sendSingleMessage(Long.parseLong("00800000",16));
                        btnMasHeadDec.setImageResource(R.drawable.btn_mas_dec_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            btnMasHeadDec.setImageResource(R.drawable.btn_mas_dec_on);
                        }
                    }
                    break;
                case R.id.btnMasLevel:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                        btnMasLevel.setImageResource(R.drawable.btn_mas_level_on);
                    else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.sendSingleMessage(Long.parseLong("00000100",16));
                        btnMasLevel.setImageResource(R.drawable.btn_mas_level_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            btnMasLevel.setImageResource(R.drawable.btn_mas_level_on);
                        }
                    }
                    break;
                case R.id.btnMasFootDec:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                        btnMasFootDec.setImageResource(R.drawable.btn_mas_dec_on);
                    else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // Each of the six buttons has a distinct code, so v.getId() alone decides
                        // which command is sent.
                        mainActivity.sendSingleMessage(Long.parseLong("01000000",16));
                        btnMasFootDec.setImageResource(R.drawable.btn_mas_dec_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            btnMasFootDec.setImageResource(R.drawable.btn_mas_dec_on);
                        }
                    }
                    break;
            }
            // Returning true for every event, including ids that no case matches, consumes the
            // gesture. Later MOVE and UP events therefore keep arriving here, and the buttons' own
            // click handling never runs.
            return true;
        }
    }
    /**
     * Codes 1, 2 and 3 put the _off image on img10min, img20min or img30min and the _on image on
     * the other two; for example, 2 gives 10min on, 20min off, 30min on. -1 puts _on on all three,
     * and any other value, such as 0, leaves the images unchanged. Must run on the UI thread after
     * onCreateView.
     */
    public void updateTimerStatus(byte currentTimer) {
        switch (currentTimer) {
            case 1:
                img10min.setImageResource(R.drawable.img_10min_off);
                img20min.setImageResource(R.drawable.img_20min_on);
                img30min.setImageResource(R.drawable.img_30min_on);
                break;
            case 2:
                img10min.setImageResource(R.drawable.img_10min_on);
                img20min.setImageResource(R.drawable.img_20min_off);
                img30min.setImageResource(R.drawable.img_30min_on);
                break;
            case 3:
                img10min.setImageResource(R.drawable.img_10min_on);
                img20min.setImageResource(R.drawable.img_20min_on);
                img30min.setImageResource(R.drawable.img_30min_off);
                break;
            case -1:
                img10min.setImageResource(R.drawable.img_10min_on);
                img20min.setImageResource(R.drawable.img_20min_on);
                img30min.setImageResource(R.drawable.img_30min_on);
                break;
        }
    }
}
