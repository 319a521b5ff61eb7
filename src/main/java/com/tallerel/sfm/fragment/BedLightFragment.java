/*
 * Shows the lamp page: pressing the button sends one lamp key frame through MainActivity, and the
 * lamp image is set by MainActivity calling updateLampStatus. The touch listener reads
 * MainActivity's connection state on each event and asks it to connect on every press. The
 * button's measured size is kept up to date by a pre-draw listener so that a drag can tell when
 * the finger has left the button. onCreateView must run before onActivityCreated, because the
 * listener uses the views and references found there.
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

/**
 * Fragment for the under-bed lamp: its button sends the lamp key once, and the lamp image follows
 * the lamp bit of the bed's status frames.
 */
public class BedLightFragment extends Fragment {
    private ImageView ivLamp;
    private ImageButton btnLamp;
    private MainActivity mainActivity;
    /**
     * Both stay 0 until the first pre-draw; before then any ACTION_MOVE with a positive x or y
     * counts as outside the button.
     */
    private int height = 0;
    private int width = 0;
    App app;
    public static final String TAG = BedLightFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_light, container, false);
        ivLamp = (ImageView) view.findViewById(R.id.ivLamp);
        btnLamp = (ImageButton) view.findViewById(R.id.btnLamp);

        mainActivity = (MainActivity) getActivity();

        app = (App) getActivity().getApplication();
        ViewTreeObserver vto = btnLamp.getViewTreeObserver();
        // Runs before every draw and is never removed, so the size follows any re-layout;
        // returning true lets the draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = btnLamp.getMeasuredHeight();
                width = btnLamp.getMeasuredWidth();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        btnLamp.setOnTouchListener(new ButtonListener());
    }

    class ButtonListener implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Read again on each touch, so a change to the feedback switch applies from the next
            // touch.
            boolean isFeedBack = app.isFeedBack();
            // While the service is discovering devices, every touch is swallowed.
            if(mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying)
                return true;
            // The connect request comes before the check below, so a press while disconnected
            // starts a connection but is then swallowed unless the link is already up and
            // initialised.
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                mainActivity.autoConnectedBluetooth();
            // Without a connected, initialised link, only ACTION_UP and ACTION_CANCEL fall through.
            if(!mainActivity.ismConnected() || !mainActivity.isInit()){
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                    ;
                else
                    return true;
            }
            // Release events reach this point even without a link, so a press that started while
            // connected still gets its released image back.
            if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                btnLamp.setImageResource(R.drawable.btn_lamp_on);
            else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                if(isFeedBack)
                    mainActivity.vibrate();
                // The controller's under-bed light key, sent once.
                mainActivity.sendSingleMessage(Long.parseLong("00020000",16));
                btnLamp.setImageResource(R.drawable.btn_lamp_off);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Stops the ViewPager from taking over the gesture, so a drag that starts on the
                // button does not swipe the page.
                mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                // finger left the button area: show the released image
                if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                    btnLamp.setImageResource(R.drawable.btn_lamp_on);
                }
            }
            // Every event is consumed, so the button never gets a click or long-click of its own.
            return true;
        }
    }

    /**
     * status 1 shows the lamp on, 0 off.
     */
    public void updateLampStatus(int status) {
        // Any value other than 1, including unexpected ones, shows the lamp as off.
        ivLamp.setImageResource(1 == status ? R.drawable.ic_lamp_on : R.drawable.ic_lamp_off);
    }
}
