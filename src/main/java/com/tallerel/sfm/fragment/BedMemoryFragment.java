/*
 * Shows a bed memory page with four position buttons and a timer button that send commands through
 * the host MainActivity, and plays a GIF behind the buttons while a position button is held.
 * updateTimerStatus shows or hides an icon according to a timer code. onCreateView looks up the
 * views, resets the GIF area, records btnBedZg's size before every draw and creates a Handler;
 * onActivityCreated attaches one shared ButtonListener and stores MainActivity. Memory A, memory B
 * and the timer start a repeating key on press that buttonUp ends on release or drag-out, while
 * btnBedZg and btnBedFlat send a single message. showGifView and hideGifView share drawableGif and
 * free the previous GIF through destroyDrawable.
 */
package com.tallerel.sfm.fragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class BedMemoryFragment extends Fragment {

    private ImageView ivTimer, bgImgView;
    private ImageButton btnBedMemoryA;
    private ImageButton btnBedMemoryB;
    private ImageButton btnBedZg;
    private ImageButton btnBedFlat;
    private ImageButton btnTimer;
    private MainActivity mainActivity;
    /**
     * btnBedZg's measured size, refreshed before each draw and used as the drag-out bounds for all
     * five buttons; both stay 0 until the first pre-draw.
     */
    private int height = 0;
    private int width = 0;
    /**
     * The GIF currently set as bgImgView's background, or null; only showGifView assigns it, and
     * destroyDrawable releases it.
     */
    private GifDrawable drawableGif;
    App app;
    public static final String TAG = BedMemoryFragment.class.getSimpleName();
    /**
     * Created in onCreateView, so it is bound to the Looper of the thread creating the view.
     */
    private Handler handler = null;

    /**
     * Calls hideGifView when run; posted through handler, it would run on the thread that created
     * handler, where view calls are allowed.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            hideGifView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bed_memory, container, false);
        ivTimer = (ImageView) view.findViewById(R.id.ivTimer);
        btnTimer = (ImageButton) view.findViewById(R.id.btnTimer);
        btnBedMemoryA = (ImageButton) view.findViewById(R.id.bedMemoryA);
        btnBedMemoryB= (ImageButton) view.findViewById(R.id.bedMemoryB);
        btnBedZg = (ImageButton) view.findViewById(R.id.bedZg);
        btnBedFlat = (ImageButton) view.findViewById(R.id.bedFlat);
        bgImgView = (ImageView) view.findViewById(R.id.bgImgView);

        // Needs bgImgView and the four position buttons already looked up, because it resets the
        // background and re-enables them; placed above the findViewById calls, it would throw a
        // NullPointerException.
        hideGifView();
        app = (App) getActivity().getApplication();
        ViewTreeObserver vto = btnBedZg.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                height = btnBedZg.getMeasuredHeight();
                width = btnBedZg.getMeasuredWidth();
                return true;
            }
        });
        handler = new Handler();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButtonListener listenr = new ButtonListener();
        btnTimer.setOnTouchListener(listenr);
        btnBedMemoryA.setOnTouchListener(listenr);
        btnBedMemoryB.setOnTouchListener(listenr);
        btnBedZg.setOnTouchListener(listenr);
        btnBedFlat.setOnTouchListener(listenr);
        // The listener dereferences mainActivity on every touch; it is assigned here on the UI
        // thread before any touch can be dispatched to that listener.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Recycling frees the GIF's native frame memory. The field is set to null even when it was
     * already null, so repeated calls are harmless.
     */
    private void destroyDrawable() {
        if (drawableGif != null){
            drawableGif.recycle();
        }
        drawableGif = null;
    }

    /**
     * The colour replaces the GIF background before destroyDrawable recycles it, so the view stops
     * using the drawable first. Only the four position buttons are re-enabled; btnTimer is left as
     * it is.
     */
    private void hideGifView() {
        bgImgView.setImageResource(R.drawable.bg_img_view);
        bgImgView.setBackgroundColor(Color.TRANSPARENT);
        destroyDrawable();
        btnBedMemoryA.setEnabled(true);
        btnBedMemoryB.setEnabled(true);
        btnBedZg.setEnabled(true);
        btnBedFlat.setEnabled(true);
    }
    /**
     * The foreground image is cleared so the GIF, set as the background, is visible, and any
     * previous GIF is recycled before the new one is decoded. If the resource is missing or cannot
     * be read, the stack trace is printed and drawableGif stays null.
     */
    private void showGifView(int img) {
        try {
            bgImgView.setImageResource(0);
            destroyDrawable();
            drawableGif = new GifDrawable(getResources(), img);
            bgImgView.setBackground(drawableGif);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class ButtonListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isFeedBack = app.isFeedBack();
            // During Bluetooth LE discovery, every event is swallowed, so neither a press nor a
            // release reaches the cases below.
            if(mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying)
                return true;
            if(event.getAction() == MotionEvent.ACTION_DOWN)
                mainActivity.autoConnectedBluetooth();
            // Without a connected, initialised link, only ACTION_UP and ACTION_CANCEL fall through,
            // so the GIF is hidden, any repeat is stopped, and the image is reset even if the link
            // dropped mid-press.
            if(!mainActivity.ismConnected() || !mainActivity.isInit()){
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                    ;
                else
                    return true;
            }
            // Release and drag-out run the same cleanup for each button: for A, B and the timer it
            // includes buttonUp, while btnBedZg and btnBedFlat only hide the GIF, because they
            // sent a single message.
            switch (v.getId()){
                case R.id.bedMemoryA:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        // Stops the repeating key started by setContinueKeyCode on press; the
                        // release (or cancel) and drag-out paths must both call it or the key
                        // keeps repeating.
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                    } else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // The hex string is parsed base 16 and handed to setContinueKeyCode;
                        // memory A and B have different codes but show the same memory GIF.
                        mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                        showGifView(R.drawable.memory);
                        btnBedMemoryA.setImageResource(R.drawable.btn_memorya_off);

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // finger left the button area: treat it as a release
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedMemoryA.setImageResource(R.drawable.btn_memorya_on);
                        }
                    }
                    break;
                case R.id.bedMemoryB:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        mainActivity.buttonUp();
                        hideGifView();
                        btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                    } else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                        showGifView(R.drawable.memory);
                        btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_off);

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        // This is the same bounds test as memory A: with width 100 and height 100,
                        // a MOVE at x 101 ends the repeat and hides the GIF, and every further
                        // MOVE outside calls buttonUp again.
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            mainActivity.buttonUp();
                            hideGifView();
                            btnBedMemoryB.setImageResource(R.drawable.btn_memoryb_on);
                        }
                    }
                    break;
                case R.id.bedZg:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        hideGifView();
                        btnBedZg.setImageResource(R.drawable.btn_zg_on);
                    } else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // Sent once per press; release hides the GIF and restores the image but
                        // sends no stop command.
                        mainActivity.sendSingleMessage(Long.parseLong("00001000",16));
                        showGifView(R.drawable.zg);
                        btnBedZg.setImageResource(R.drawable.btn_zg_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            hideGifView();
                            btnBedZg.setImageResource(R.drawable.btn_zg_on);
                        }
                    }
                    break;
                case R.id.bedFlat:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        hideGifView();
                        btnBedFlat.setImageResource(R.drawable.btn_flat_on);

                    } else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        mainActivity.sendSingleMessage(Long.parseLong("08000000",16));
                        // Flat uses its own GIF resource, so each press decodes a fresh drawable
                        // after the previous one is recycled.
                        showGifView(R.drawable.flat);
                        btnBedFlat.setImageResource(R.drawable.btn_flat_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            hideGifView();
                            btnBedFlat.setImageResource(R.drawable.btn_flat_on);
                        }
                    }
                    break;
                case R.id.btnTimer:
                    if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                        mainActivity.buttonUp();
                        btnTimer.setImageResource(R.drawable.btn_timer_on);
                    } else if(event.getAction()==MotionEvent.ACTION_DOWN) {
                        if(isFeedBack)
                            mainActivity.vibrate();
                        // The timer key repeats while held, like the memory keys, but shows no
                        // GIF, so its release only calls buttonUp and restores the image.
                        mainActivity.setContinueKeyCode(Long.parseLong("00000200",16));
                        btnTimer.setImageResource(R.drawable.btn_timer_off);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        mainActivity.mPager.requestDisallowInterceptTouchEvent(true);
                        if(event.getX()>width || event.getY()>height || event.getX() < 0 || event.getY()<0){
                            mainActivity.buttonUp();
                            btnTimer.setImageResource(R.drawable.btn_timer_on);
                        }
                    }
                    break;

            }
            // Consuming every event keeps the later MOVE and UP events of the gesture coming to
            // this listener and stops the buttons' own click handling.
            return true;
        }
    }

    /**
     * Codes 1, 2 and 3 show ivTimer with the 10, 20 or 30 minute icon; -1 hides it with GONE, so
     * it takes no layout space. Any other value leaves both its visibility and its image as they
     * were.
     */
    public void updateTimerStatus(byte currentTimer) {
        switch (currentTimer) {
            case 1:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_10min);
                break;
            case 2:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_20min);
                break;
            case 3:
                ivTimer.setVisibility(View.VISIBLE);
                ivTimer.setImageResource(R.drawable.ic_timer_30min);
                break;
            case -1:
                ivTimer.setVisibility(View.GONE);
                break;
        }
    }
}
