/*
 * Runs as a wakeful job through ServiceZ and counts each run. If DQCallService is running, it runs
 * the service's VoIP connection check on a new thread and then posts a message to the main-thread
 * handler. It calls ReleaseStaticLock after the check, or at once when there is no service.
 */
package com.dorranix.sdk.voip;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dorranix.sdk.Log;

public class ServiceNeverDie extends ServiceZ {

    static int timerCount = 0;

    public ServiceNeverDie() {
        super("ServiceNeverDie");
    }
    private Message msg;

    @Override
    void doWakefulWork(Intent intent) {
        ++timerCount;
        Log.d("DQCallService: ServiceNeverDie #" + timerCount);


        msg = new Message();

            if (DQCallService.instance() != null) {
                // The check runs on a separate thread, and ReleaseStaticLock is called only after
                // it returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DQCallService.instance().alarmDoVoipConnectionCheck();

                        msg.arg1 = 1;
                        mHandler.sendMessage(msg);
                        ReleaseStaticLock();
                    }
                }).start();
            } else
                ReleaseStaticLock();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // ui thread
            int result = msg.arg1;
        }
    };
}
