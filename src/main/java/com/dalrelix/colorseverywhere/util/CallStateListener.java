/*
 * Pauses the shared PlayerManager when a call rings or goes off-hook, and resumes it when the
 * phone returns to idle, but only if it was playing before the call. The states follow the
 * TelephonyManager values: 0 idle, 1 ringing, 2 off-hook. Two static flags carry the decision
 * across callbacks, so every listener instance shares them.
 */
package com.dalrelix.colorseverywhere.util;

import android.telephony.PhoneStateListener;

import com.dalrelix.colorseverywhere.login.PlayerManager;

class CallStateListener  extends PhoneStateListener {

    private static boolean resumeOnCallEnd;
    private static boolean skipResumeOnCallEnd;



    @Override
    public void onCallStateChanged(int state, String incomingNumber){
        if(state == 1 ){
            //listening for a new call to ring
            if(!PlayerManager.getInstance().isPlayingFlag()){
                skipResumeOnCallEnd = true;
            }else{
                resumeOnCallEnd = true;
                PlayerManager.getInstance().pause();
            }

        }else if(state == 0 ){
            //A call ended
            if(skipResumeOnCallEnd) {
                skipResumeOnCallEnd = false;
            }else if(resumeOnCallEnd){
                resumeOnCallEnd = false;
                // Resuming through togglePlayPause relies on the player still being paused from
                // the ringing or off-hook step.
                PlayerManager.getInstance().togglePlayPause();
            }


            //listening for dialing out
        }else if(state == 2){
            if(!PlayerManager.getInstance().isPlayingFlag()){
                // Answering an incoming call goes ringing, then off-hook; ringing has already
                // paused playback and set resumeOnCallEnd, so skip stays false and playback still
                // resumes at idle.
                skipResumeOnCallEnd = !resumeOnCallEnd;
            }else{
                resumeOnCallEnd = true;
                PlayerManager.getInstance().pause();
            }
        }
    }
}
