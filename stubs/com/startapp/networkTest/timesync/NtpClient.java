/*
 * Replacement for the SDK's NTP client, which no registry serves: a working SNTP client over UDP
 * port 123, built on commons-net.
 */
package com.startapp.networkTest.timesync;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

public class NtpClient {
    private static final int TIMEOUT_MS = 3000;

    private long ntpTime;

    /**
     * Asks the server for the time; true when it answered with a usable server packet, whose
     * transmit time, corrected by half the round trip, then stands in getNtpTime().
     */
    public boolean requestTime(String host) {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT_MS);
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(host));
            NtpV3Packet message = info.getMessage();
            if (message.getMode() != NtpV3Packet.MODE_SERVER || message.getStratum() < 1
                    || message.getStratum() > 15 || message.getTransmitTimeStamp().ntpValue() == 0
                    || message.getOriginateTimeStamp().ntpValue() == 0) {
                return false;
            }
            info.computeDetails();
            ntpTime = info.getReturnTime() + info.getOffset();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            client.close();
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }
}
