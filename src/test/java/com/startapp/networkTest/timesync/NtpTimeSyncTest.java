/*
 * Tests NtpTimeSync as reached through NetworkTester.getTimeSync: a sync against a local NTP
 * responder, a GPS fix taking over from it, the fall back to device time when a reply is unusable,
 * and the hold on retries after a failure. setUp clears NetworkTester's static timeSync by
 * reflection, so each test's getTimeSync starts a fresh sync. Tests then poll the static
 * NtpTimeSync.getTimeInfo or the responder's request count, and move elapsedRealtime with idle to
 * control the time since the last sync.
 */
package com.startapp.networkTest.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.dorritix.theme.Catalogue;
import com.startapp.networkTest.NetworkTester;
import com.startapp.networkTest.data.TimeInfo;
import com.startapp.networkTest.enums.TimeSources;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.OffsetDateTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

/**
 * NTP answers come from a responder on 127.0.0.1:123 (binding it needs root), which the JVM's hosts
 * file names 0.de.pool.ntp.org. Robolectric's elapsedRealtime moves only as the looper idles, while
 * the wall clock runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class NtpTimeSyncTest {
    private static final long HOUR = 3600000;
    private Responder responder;

    @Before
    public void setUp() throws Exception {
        // Without this, the first test's instance would be reused and later tests would send no
        // new request.
        Field timeSync = NetworkTester.class.getDeclaredField("timeSync");
        timeSync.setAccessible(true);
        timeSync.set(null, null);
    }

    @After
    public void tearDown() {
        // Closing the socket ends the responder's receive loop and frees port 123 for the next
        // test; every test creates a responder.
        responder.socket.close();
    }

    @Test
    public void ntpAnswerGivesNtpTime() throws Exception {
        // The server answers one hour ahead of the wall clock, so an NTP result is easy to tell
        // from device time.
        responder = new Responder(NtpV3Packet.MODE_SERVER, () -> System.currentTimeMillis() + HOUR);
        NetworkTester.getTimeSync();
        Catalogue.waitFor(() -> NtpTimeSync.getTimeInfo().TimeSource == TimeSources.NTP);
        // elapsedRealtime advances 5 s while the wall clock barely moves.
        idle(5000);

        TimeInfo info = NtpTimeSync.getTimeInfo();
        assertTrue(info.IsSynced);
        // Synced time is the NTP time plus elapsed time since the sync, so wall clock + 1 h + 5 s,
        // within 2 s for network and thread delay.
        assertEquals(System.currentTimeMillis() + HOUR + 5000, info.TimestampMillis, 2000.0);
        // Drift is device time minus synced time, here about wall - (wall + 3600000 + 5000) =
        // -3605000 ms.
        assertEquals(System.currentTimeMillis() - info.TimestampMillis, info.DeviceDriftMillis, 1000.0);
        // Exact, because the elapsed time is measured on the looper's clock.
        assertEquals(5000, info.MillisSinceLastSync);
        assertEquals(info.TimestampMillis, NtpTimeSync.getSyncedTimeMillis());

        // TimestampDateTime is an ISO date-time with offset for the same instant; TimestampTableau
        // is its first 23 characters, down to milliseconds, with a space in place of T.
        assertEquals(info.TimestampMillis, OffsetDateTime.parse(info.TimestampDateTime).toInstant().toEpochMilli());
        assertEquals(info.TimestampDateTime.substring(0, 23).replace('T', ' '), info.TimestampTableau);
        // The zone offset in hours as a float, e.g. a zone one hour east gives 1.0.
        assertEquals(TimeZone.getDefault().getOffset(info.TimestampMillis) / (float) HOUR, info.TimestampOffset, 0.001);
        // The separate fields are in the default time zone, with month counted from 1.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(info.TimestampMillis);
        assertEquals(local.get(Calendar.YEAR), info.year);
        assertEquals(local.get(Calendar.MONTH) + 1, info.month);
        assertEquals(local.get(Calendar.DAY_OF_MONTH), info.day);
        assertEquals(local.get(Calendar.HOUR_OF_DAY), info.hour);
        assertEquals(local.get(Calendar.MINUTE), info.minute);
        assertEquals(local.get(Calendar.SECOND), info.second);
        assertEquals(local.get(Calendar.MILLISECOND), info.millisecond);
    }

    @Test
    public void newerGpsFixWinsOverNtp() throws Exception {
        responder = new Responder(NtpV3Packet.MODE_SERVER, () -> System.currentTimeMillis() + HOUR);
        final NtpTimeSync sync = NetworkTester.getTimeSync();
        Catalogue.waitFor(() -> NtpTimeSync.getTimeInfo().TimeSource == TimeSources.NTP);
        idle(1000);
        Location fix = new Location("gps");
        fix.setTime(1800000000000L);
        // The fix is handled after the NTP sync, and the synced time now counts from it:
        // 1800000000000 + 2000 ms of looper time = 1800000002000.
        sync.updateFromLocation(fix);
        idle(2000);

        TimeInfo info = NtpTimeSync.getTimeInfo();
        assertEquals(TimeSources.GPS, info.TimeSource);
        assertEquals(1800000002000L, info.TimestampMillis);
        assertEquals(2000, info.MillisSinceLastSync);
        assertEquals(1800000002000L, NtpTimeSync.getSyncedTimeMillis());
    }

    @Test
    public void failedRequestFallsBackToDeviceTimeAndHoldsRetriesFor30Seconds() throws Exception {
        // Replies in client mode make the request fail.
        responder = new Responder(NtpV3Packet.MODE_CLIENT, System::currentTimeMillis);
        NetworkTester.getTimeSync();
        Catalogue.waitFor(() -> responder.requests.get() == 1);
        idle(100);

        TimeInfo info = NtpTimeSync.getTimeInfo();
        assertEquals(TimeSources.Device, info.TimeSource);
        assertFalse(info.IsSynced);
        assertEquals(System.currentTimeMillis(), info.TimestampMillis, 1000.0);
        // 20 s of looper time is still inside the 30 s hold, so getSyncedTimeMillis must not send
        // a request; the sleep gives one time to arrive if it wrongly did.
        idle(20000);
        NtpTimeSync.getSyncedTimeMillis();
        Thread.sleep(300);
        assertEquals(1, responder.requests.get());

        // 100 + 20000 + 11000 = 31100 ms since the failure passes the hold, so the next call sends
        // a second request.
        idle(11000);
        NtpTimeSync.getSyncedTimeMillis();
        Catalogue.waitFor(() -> responder.requests.get() == 2);
    }

    @Test
    public void implausibleTimeIsRejectedWithoutHoldingRetries() throws Exception {
        idle(31000);
        // The responder answers with a fixed time that the sync rejects as implausible.
        responder = new Responder(NtpV3Packet.MODE_SERVER, () -> 631152000000L);
        NetworkTester.getTimeSync();
        Catalogue.waitFor(() -> responder.requests.get() == 1);
        idle(100);

        assertEquals(TimeSources.Device, NtpTimeSync.getTimeInfo().TimeSource);
        // A rejected time falls back to device time but sets no hold, so a second request follows
        // with no further idling.
        Catalogue.waitFor(() -> responder.requests.get() == 2);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** Answers each request with a packet of the given mode carrying the given time. */
    private static final class Responder extends Thread {
        /**
         * A field initializer, so a failed bind throws from the constructor before the thread is
         * started.
         */
        final DatagramSocket socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.1"));
        final AtomicInteger requests = new AtomicInteger();
        private final int mode;
        private final LongSupplier time;

        Responder(int mode, LongSupplier time) throws IOException {
            this.mode = mode;
            this.time = time;
            // A daemon thread blocked in receive does not keep the JVM alive after the tests end.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    NtpV3Impl request = new NtpV3Impl();
                    // Blocks until a packet arrives or the socket is closed, which throws and ends
                    // the loop.
                    socket.receive(request.getDatagramPacket());
                    NtpV3Impl reply = new NtpV3Impl();
                    reply.setMode(mode);
                    reply.setStratum(1);
                    // NTP clients match a reply by its originate time, which must echo the
                    // request's transmit time.
                    reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                    // Receive and transmit times come from the same supplier, so the server
                    // appears to take no processing time.
                    reply.setReceiveTimeStamp(TimeStamp.getNtpTime(time.getAsLong()));
                    reply.setTransmitTime(TimeStamp.getNtpTime(time.getAsLong()));
                    // 48 bytes is the NTP header without extension fields.
                    socket.send(new DatagramPacket(reply.getDatagramPacket().getData(), 48,
                            request.getDatagramPacket().getSocketAddress()));
                    // Counted after sending, so a test that sees the count rise knows the reply is
                    // already on its way.
                    requests.incrementAndGet();
                }
            } catch (IOException closed) {
                // the test closed the socket
            }
        }
    }
}
