// Stand-in for TrueTime (com.instacart.library.truetime, not served anywhere): asks the given NTP
// host once by plain SNTP (RFC 4330) over UDP, keeps network time against the device's elapsed
// time, and caches both in SharedPreferences so that a later start in the same boot has it at once.
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import io.reactivex.Single;

public class TrueTimeRx {

    private static final String TAG = "TrueTimeRx";
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private static boolean initialized;
    private static long ntpTime;
    private static long elapsedAtNtpTime;

    private SharedPreferences cache;
    private boolean loggingEnabled;
    private float rootDelayMax = 100;

    public static TrueTimeRx build() {
        return new TrueTimeRx();
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized Date now() {
        if (!initialized) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        return new Date(ntpTime + SystemClock.elapsedRealtime() - elapsedAtNtpTime);
    }

    public TrueTimeRx withSharedPreferencesCache(Context context) {
        cache = context.getSharedPreferences("truetime", Context.MODE_PRIVATE);
        long cachedElapsed = cache.getLong("elapsed", -1);
        // Elapsed time restarts at boot, so a cached value from an earlier boot lies ahead of now.
        if (cachedElapsed >= 0 && cachedElapsed <= SystemClock.elapsedRealtime()) {
            store(cache.getLong("ntp_time", 0), cachedElapsed);
        }
        return this;
    }

    public TrueTimeRx withLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    public TrueTimeRx withRootDelayMax(float rootDelayMax) {
        this.rootDelayMax = rootDelayMax;
        return this;
    }

    public Single<Date> initializeRx(String ntpHost) {
        return Single.fromCallable(() -> {
            requestTime(ntpHost);
            return now();
        });
    }

    private void requestTime(String ntpHost) throws IOException {
        byte[] buffer = new byte[48];
        buffer[0] = 0x1B; // no leap warning, version 3, client mode
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(30000);
            long requestTime = System.currentTimeMillis();
            long requestElapsed = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ntpHost), 123));
            socket.receive(new DatagramPacket(buffer, buffer.length));
            long responseElapsed = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseElapsed - requestElapsed);

            // Only the root delay is checked against a limit here, while TrueTime's own client
            // also rejects answers whose root dispersion or server response delay is above its
            // limit, and this stub has no setters for those two limits.
            double rootDelayMs = read32(buffer, 4) * 1000.0 / 65536.0;
            if (rootDelayMs > rootDelayMax) {
                throw new IOException("NTP root delay " + rootDelayMs + " ms is above " + rootDelayMax + " ms");
            }
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            long offset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            if (loggingEnabled) {
                Log.d(TAG, "NTP offset from " + ntpHost + ": " + offset + " ms");
            }
            store(responseTime + offset, responseElapsed);
        }
        if (cache != null) {
            cache.edit().putLong("ntp_time", ntpTime).putLong("elapsed", elapsedAtNtpTime).apply();
        }
    }

    private static synchronized void store(long time, long elapsed) {
        ntpTime = time;
        elapsedAtNtpTime = elapsed;
        initialized = true;
    }

    private static long read32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + SECONDS_1900_TO_1970;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
