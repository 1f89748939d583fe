package com.calrito.viualcora.classes;

import android.content.Context;
import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;

/**
 * SNTP client (commons-net NTPUDPClient). After a successful requestTime, getNtpTime is the
 * server's time at the reply and getNtpTimeReference the elapsedRealtime at that moment.
 */
public class SntpClient {

    private long ntpTime;
    private long ntpTimeReference;

    public SntpClient(Context context) {
    }

    /**
     * Returns false on time out or any error, so the caller falls back to the device clock.
     */
    public boolean requestTime(String host, int timeout) {
        NTPUDPClient client = new NTPUDPClient();
        try {
            client.setDefaultTimeout(timeout);
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            info.computeDetails();
            ntpTime = info.getReturnTime() + info.getOffset();
            ntpTimeReference = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            client.close();
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }
}
