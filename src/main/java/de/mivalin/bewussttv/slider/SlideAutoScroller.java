/*
 * Pages a ViewPager forward on a timer and wraps to the first page after the last. The constructor
 * registers this object as the pager's page-change and touch listener. start() schedules a Timer
 * whose background ticks post the page change through a Handler to the thread that called start. A
 * finger down stops the timer, and up or cancel starts it again. onPageSelected keeps currentPage
 * in step with manual swipes, so the next tick moves on from the page on screen.
 */
package de.mivalin.bewussttv.slider;

import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public final class SlideAutoScroller implements ViewPager.OnPageChangeListener, View.OnTouchListener {

    /**
     * delay is the wait before the first tick and interval is the period between ticks; the
     * constructor and setInterval always set both to the same value.
     */
    private int delay;
    private int interval;
    private Timer timer;
    private ViewPager pager;
    private SlidePagerAdapter adapter;
    private int currentPage;
    private boolean userTouching = false;

    public SlideAutoScroller(ViewPager viewPager, int delay, SlidePagerAdapter adapter) {
        timer = null;
        this.delay = delay;
        this.interval = delay;
        pager = viewPager;
        pager.addOnPageChangeListener(this);
        pager.setOnTouchListener(this);
        this.adapter = adapter;
        this.currentPage = 0;
    }

    private void startTimer() {
        // Prevents a second timer while one is running. Intervals of 1000 ms or less never start,
        // so 1000 does not start and 1001 does.
        if ((timer == null) && (interval > 1000)) {

            // The Handler is bound to the calling thread's Looper, so start() must run on a thread
            // that has one, such as the UI thread, for the ticks to change pages there.
            final Handler handler = new Handler();

            final Runnable scroll = new Runnable() {
                public void run() {
                    if (adapter != null && adapter.getCount() > 0 && (! userTouching)) {
                        // The page wraps around, so with 3 slides it goes 0, 1, 2, 0.
                        currentPage++;
                        if (currentPage >= adapter.getCount()) {
                            currentPage = 0;
                        }
                        pager.setCurrentItem(currentPage, true);
                    }
                }
            };

            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handler.post(scroll);
                }
            };
            timer.schedule(task, delay, interval);
            // Shows currentPage at once when the timer starts, before the first tick after delay.
            if (adapter != null && adapter.getCount() > currentPage) {
                pager.setCurrentItem(currentPage, true);
            }
        }
    }

    public void start() {
        startTimer();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            // Cleared so that startTimer's null check lets a later start() create a new Timer.
            timer = null;
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
    }

    public void setInterval(int interval) {
        this.delay = interval;
        this.interval = interval;
        // Restarts only a running timer, so a stopped scroller stays stopped with the new
        // interval.
        if (timer != null) {
            stop();
            start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                stop();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                start();
                break;
            }
        }
        // Returning false leaves the touch unconsumed, so the ViewPager still handles the swipe.
        return false;
    }
}
