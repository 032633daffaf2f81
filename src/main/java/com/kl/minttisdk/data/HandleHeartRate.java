/*
 * Collects audio packets into fixed windows and turns each window into a heart rate on one
 * background thread. handleHeartRate is the producer: it copies packets back to back into a
 * 24000-sample buffer and, after 30 packets, queues a copy on a LinkedList. startHandleHr clears
 * the queue and submits a loop to the single-thread executor; the loop takes windows in FIFO
 * order, runs AlgoHelper.getHeartRate on each and passes the result to the listener. stopHandleHr
 * clears the volatile flag that ends the loop, and the queue is locked on its own monitor by both
 * sides.
 */
package com.kl.minttisdk.data;

import com.kl.minttisdk.ble.callback.IHeartRateListener;
import com.talnozo.minttialgolib.AlgoHelper;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandleHeartRate {

    private IHeartRateListener heartRateListener;

    private int heartRateCount = 0;
    private short[] mHeartRateData =new short[24000];
    private LinkedList<short[]> mHeartRateList= new LinkedList<short[]>();
    private volatile boolean isHandle = false;
    private ExecutorService mHeartRateExecutorService = Executors.newSingleThreadExecutor();

    public HandleHeartRate(IHeartRateListener heartRateListener) {
        this.heartRateListener  = heartRateListener;
    }

    public void handleHeartRate(short[] audioData){
        for(int i=0;i<audioData.length;i++) {
            // The buffer holds 30 packets only when each has at most 800 samples; with 800-sample
            // packets, the 30th (count 29) fills indexes 23200 to 23999 exactly.
            mHeartRateData[audioData.length*heartRateCount + i] = audioData[i];
        }
        heartRateCount++;
        if(heartRateCount == 30) {
            synchronized (mHeartRateList) {
                // The window is cloned so that writes for the next window do not change the copy
                // that was queued.
                mHeartRateList.add(mHeartRateData.clone());
            }
            heartRateCount = 0;
        }
    }

    public void startHandleHr() {
        isHandle = true;
        if(mHeartRateList == null) {
            mHeartRateList = new LinkedList<short[]>();
        }
        synchronized (mHeartRateList) {
            mHeartRateList.clear();
        }
        mHeartRateExecutorService.submit(heartRateRunnable);
    }

    public void stopHandleHr() {
        isHandle = false;
    }

    private Runnable heartRateRunnable = new Runnable() {
        @Override
        public void run() {

            while (isHandle) {
                synchronized (mHeartRateList) {
                    if(mHeartRateList!= null && mHeartRateList.size()>0) {
                        // A window is removed only after its rate has been reported, while the
                        // lock is still held.
                        short[] data=mHeartRateList.getFirst();
                        if(data!=null){
                            int data_hr= AlgoHelper.getHeartRate(data);
                            if(heartRateListener != null) {
                                heartRateListener.onHeartRate(data_hr);
                            }
                        }
                        mHeartRateList.removeFirst();
                    }
                }
            }
        }
    };
}
