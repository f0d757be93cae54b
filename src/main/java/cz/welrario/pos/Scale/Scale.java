/*
 * Polls the weight every 200 ms: a Timer task posts to a Handler, which reads the value from the
 * hosting activity and forwards it to the ScaleInterface listener. The context must be a
 * MainBackofficeActivity and the listener must be set before starting.
 */
package cz.welrario.pos.Scale;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cz.welrario.pos.MainBackofficeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Scale {
    protected ScaleInterface onEventListner;
    /**
     * Bound to the looper of the thread that builds this object, so the activity call runs there
     * rather than on the Timer thread.
     */
    protected Handler handler = new Handler();
    protected Timer t = new Timer();
    protected TimerTask mTimerTask;
    protected Context context;

    public Scale(Context context) {
       this.context = context;
    }

    public interface ScaleInterface{
        void scaleAmount(Double amount);
    }

    public void setOnEventListner(ScaleInterface onEventListner){
        this.onEventListner = onEventListner;
    }

    public void stopWeightTaskViaFTDI() {
        if(mTimerTask != null){
            Log.i("TIMER", "timer canceled");
            mTimerTask.cancel();
        }
    }

    /**
     * Each call schedules a new task with no initial delay, but mTimerTask keeps only the latest
     * one, so stop cancels just that task.
     */
    public void startWeightTaskViaFTDI() {

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Double newAmount = ((MainBackofficeActivity) context).getDataFromWeightViaFTDI();
                        onEventListner.scaleAmount(newAmount);
                    }
                });
            }
        };

        t.schedule(mTimerTask, 0, 200);
    }

    public boolean isWeighOpen() {
        return ((MainBackofficeActivity) context).isWeighOpen();

    }
}
