/*
 * Bridges app messages to Crashlytics crash reporting, holding log lines and key/value pairs in a
 * buffer until the SDK has been started. OnCreate starts Fabric with the Crashlytics and NDK kits,
 * replays the buffer in arrival order, empties it, and then registers with the activity for
 * messages. RespondToMessage turns a Bundle's "what" string into a log call, a key set or a user
 * id set. OnDestroy must come after OnCreate, because it uses the activity that OnCreate stores.
 */
package com.privera.android.horque.thirdparty;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.privera.android.horque.HorqueActivity;
import com.privera.android.horque.MRBInterface;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class AndroidCrashlyticsImpl implements MRBInterface {

    private HorqueActivity mActivity = null;
    private boolean mActive = false;

    /**
     * Holds calls made while mActive is false; on replay, each entry's keyval flag chooses
     * setString over log.
     */
    private List<ErrorLog> mBackLog = new ArrayList<ErrorLog>();

    class ErrorLog
    {
        public ErrorLog(int logpriority, String logTag, String logmsg, boolean keyValuePair )
        {
        	this.priority = logpriority;
        	this.tag = logTag;
        	this.msg = logmsg;
        	this.keyval = keyValuePair;
        }
        
        public int priority;
        public String tag;
        public String msg;
        public boolean keyval;
    }

    
    public void OnCreate(HorqueActivity activity){

        try {
            Fabric.with(activity, new Crashlytics(), new CrashlyticsNdk());

            mActive = true;

            for (ErrorLog log : mBackLog)
            {
                if (log.keyval)
                    Crashlytics.setString(log.tag, log.msg);
                else
                    Crashlytics.log(log.priority, log.tag, log.msg);
            }

        } catch (Exception ex){
            Log.e("Horque", "Crashlytics INIT error: " + (ex.getMessage() != null ? ex.getMessage() : "NULL MESSAGE"));
        }

       // This runs even when startup threw, so entries not yet replayed are dropped; mActive then
       // stays false, and later calls start buffering again.
       mBackLog.clear();
        
        mActivity = activity;
        mActivity.RegisterForMRBMessages(this);

    }

    public void OnDestroy(){
        // mActivity is still null if OnCreate never ran, so this would throw NullPointerException.
        mActivity.UnregisterForMRBMessages(this);
    }

    @Override
    public boolean RespondToMessage(Bundle bundle) {
        String what = bundle.getString("what");
        boolean result = false;
        
        if (what != null)
        {
        	// -1 matches no case in the switch, so an unknown "what" leaves result false.
        	int which = -1;
        	
        	if( what.equals("CRASHLYTICS_LOG"))
        	{
        		which = 0;
        	}
            else if( what.equals("CRASHLYTICS_SETKEY"))
            {
            	which = 1;
            }
            else if( what.equals("SET_CRASHLYTICS_USERID"))
           	{
           		which = 2;
           	}

            switch (which)
            {
                case 0:
                    // Priority is fixed at 1 and the tag at "Horque"; only the message text comes
                    // from arg0.
                    LogError(1, "Horque", bundle.getString("arg0"));
                    result = true;
                    break;
                case 1:
                    SetKey(bundle.getString("arg0"), bundle.getString("arg1"));
                    result = true;
                    break;
                case 2:
                    try{
                        // If this throws, the error is only logged and result is still set to
                        // true, so the message counts as handled.
                        Crashlytics.getInstance().core.setUserIdentifier(bundle.getString("arg0"));
                    } catch (Exception ex){
                        Log.e("Horque", "Crashlytics SET USERID error");
                    }
                    result = true;
                    break;
            }
        }
        
        return result;
    }

    public void LogError(int priority, String tag, String msg){

        try {
            if (!mActive)
                mBackLog.add(new ErrorLog(priority, tag, msg, false));
            else
                Crashlytics.log(priority, tag, msg);

        } catch (Exception ex){
            Log.e("Horque", "Crashlytics LOG error: " + (ex.getMessage() != null ? ex.getMessage() : "NULL MESSAGE"));
        }
    }

    public void SetKey(String key, String value) {

        try
        {
            if (!mActive)
                mBackLog.add(new ErrorLog(1, key, value, true));
            else
                Crashlytics.setString(key, value);
        }
        catch (Exception ex)
        {
            Log.e("Horque", "Crashlytics SET KEY error: " + (ex.getMessage() != null ? ex.getMessage() : "NULL MESSAGE"));
        }
    }
}
