/*
 * Handles a broadcast by starting registration, but only when start on boot is enabled in settings
 * and the application allows both auto start and registration. In every other case it only logs.
 */
package com.dalromex.visafone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalromex.visafone.VippieApplication;
import com.voipswitch.util.Logger;

public class ServiceAutoStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("ServiceAutoStarter.onReceive()");
        if (VippieApplication.getSettings().isStartOnBootEnabled() && VippieApplication.isAutoStartAllowed() && VippieApplication.isRegistrationAllowed()) {
            Logger.info("Register triggered after phone boot");
            // The boot flag is set before startRegistration is called, so anything that call runs
            // can already read it.
            VippieApplication.setBootRegistration(true);
            VippieApplication.startRegistration();
        } else {
            Logger.info("ServiceAutoStarter - Service service start skipped");
        }
    }
}
