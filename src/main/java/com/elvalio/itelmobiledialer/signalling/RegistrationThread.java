/*
 * Runs a SIP registration loop that repeats about every 3 seconds while stored credentials exist.
 * Through SIPProvider it sends REGISTER (and presence when IM is on) whenever registration is
 * missing, unreplied or due for a refresh, or else checks social bypass. The gap of at least 3 s
 * is kept by lastSendTime, even when an interrupt cuts a sleep short. Other threads control the
 * loop through the paused flag (pause, unpause, resume), cancelDelay and stopRegistration. The
 * static expiresSeconds is shared by all instances.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class RegistrationThread extends Thread {

    /**
     * run sets this to 60 when the thread starts. A setExpiresSeconds call made before start is
     * overwritten by that.
     */
    public static int expiresSeconds;

    private boolean running = false;
    /**
     * The flag starts true but run clears it on entry. It is volatile because the pause and resume
     * methods are called from other threads.
     */
    private volatile boolean paused = true;
    private int pendingDelayMs = 0;
    /**
     * This holds the end time of the previous cycle. The gate below uses it to keep cycles at
     * least 3000 ms apart.
     */
    private long lastSendTime = 0;
    private SharedPreferences prefs = null;
    /**
     * This counts cycles from 1 to 10. On the tenth cycle a REGISTER goes out even when already
     * registered, as a periodic refresh about every 30 seconds.
     */
    private int sleepCount = 0;
    private SIPProvider sipProvider;

    public RegistrationThread(SIPProvider sipProvider) {
        super("SIPRegistration");
        this.sipProvider = sipProvider;
        prefs = sipProvider.getContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
    }

    @Override
    public final void run() {

        running = true;
        paused = false;
        expiresSeconds = 60;
        while (running) {
            // cancelDelay clears the delay and interrupts. The catch then restarts the pass, and
            // it goes on without sleeping.
            if (pendingDelayMs > 0) {
                try {
                    sleep(pendingDelayMs);
                    pendingDelayMs = 0;
                } catch (InterruptedException ignored) {
                    continue;
                }
            }
            // pauseRegistration only sets the flag, so the thread blocks here only on its next
            // pass. resumeRegistration is then needed to wake it; unpauseRegistration alone does
            // not. The flag is checked again under the lock, so a resume that came first is not
            // missed.
            if (paused) {
                Log.d("SIPRegistration","pausing registration");
                synchronized (this) {
                    try {
                        if (paused)
                            this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                sleepCount++;

                // This loop keeps the spacing even after an interrupt. For example, if the last
                // cycle ended 1200 ms ago, it sleeps 1800 ms more.
                while (System.currentTimeMillis() - lastSendTime < 3000) {
                    long sleepTime = 3000 - (System.currentTimeMillis() - lastSendTime);
                    if (SIPProvider.debugEnabled) {
                        Log.w("SIPRegistration", "rescheduling registration send sleeptime " + sleepTime);
                    }
                    sleep(sleepTime);
                }

                // Without both a stored username and a stored password nothing is sent, but the
                // cycle is still counted and the thread still sleeps.
                if (prefs.getString("username", "").length() > 0 && prefs.getString("password", "").length() > 0) {
                    if (SIPProvider.debugEnabled) {
                        Log.d("SIPRegistration", "registration sending sleeptime 3000 and IM Available: " + SIPProvider.getConfig().IM);
                    }


                    // REGISTER is sent if any one of these holds: it is the tenth cycle while
                    // registered, earlier REGISTERs went unanswered, the client is not registered,
                    // or IM is configured but not yet registered. For example, registered with
                    // nothing unreplied on cycle 4 and IM registered means no send.
                    if ((sleepCount == 10 && SIPProvider.registrationFlag) || sipProvider.registrationUnrepliedCount > 0 || !SIPProvider.registrationFlag || (SIPProvider.getConfig().IM && !SIPProvider.imRegistered)) {//second condition is that if registration message did not get any reply from server
                        if (SIPProvider.debugEnabled) {
                            Log.d("SIPRegistration", "sleepCount==" + sleepCount + " &&  SIPProvider.registrationFlag: " + SIPProvider.registrationFlag + " && sipProvider.registrationUnrepliedCount: " + sipProvider.registrationUnrepliedCount);
                        }
                        sipProvider.sendRegister(expiresSeconds);
                        if (SIPProvider.getConfig().IM) {
                            sipProvider.sendPresence(prefs.getString("presence_status", ""), prefs.getString("presence_note", ""));
                        }
                    } else if (SIPProvider.registrationFlag && SIPProvider.getConfig().enableSocialBypass == 1) {
                        sipProvider.checkSocialBypass();
                        if (SIPProvider.debugEnabled) {
                            Log.d("SIPRegistration", "SIPProvider.registrationFlag && SIPProvider.getConfig().enableSocialBypass==1");
                        }
                    }
                }
                // Every tenth cycle ends the count, whether or not it could send.
                if (sleepCount == 10) {
                    sleepCount = 0;
                }

                lastSendTime = System.currentTimeMillis();
                // An interrupt here is caught, and the loop goes round again. The gate at the top
                // still holds the next send until 3000 ms after lastSendTime.
                sleep(3000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    public static void setExpiresSeconds(int expiresSeconds) {
        RegistrationThread.expiresSeconds = expiresSeconds;
    }

    /**
     * Interrupting wakes any sleep or wait, and join then blocks until run sees running false. It
     * does nothing if the loop was never started.
     */
    public final synchronized void stopRegistration() {
        if(running) {
            running = false;
            this.interrupt();
            try {
                this.join();
                Log.d("SIPRegistration",getName() + " exited successully.");
            } catch (InterruptedException e) {
                Log.e("morgan", e.getMessage());
            }
        }
    }

    /**
     * This interrupts whatever sleep is in progress, including the normal 3 s wait. The next send
     * is still held to the 3 s spacing.
     */
    public final synchronized void cancelDelay() {
        pendingDelayMs = 0;
        if(running) {
            this.interrupt();
        }
    }

    public final void pauseRegistration() {
        Log.v("SipRegistration","Pausing registration");
        paused = true;
    }

    public final void resumeRegistration() {
        Log.v("SipRegistration","Resuming registration");
        paused = false;
        synchronized (this) {
            this.notify();
        }
    }

    public final void unpauseRegistration() {
        Log.v("SipRegistration","unPausing registration");
        paused = false;
    }

    /**
     * This reads the volatile flag, so it reflects calls made from any thread.
     */
    public final boolean isPaused() {
        return paused;
    }

    /**
     * Active means the thread has started, has not been stopped and is not paused.
     */
    public final boolean isRegistrationActive() {
        return this.isAlive() && running && !paused;
    }
}
