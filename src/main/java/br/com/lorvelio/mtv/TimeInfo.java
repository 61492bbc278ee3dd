package br.com.lorvelio.mtv;

import android.os.SystemClock;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.net.time.TimeTCPClient;

/**
 * Tracks whether the device wall clock can be relied on. It compares the wall clock with the
 * elapsed time since boot, and checks it against a network time server.
 */
class TimeInfo {

    /// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // Contants

    private final int timeoutMillis = 30_000 ;

    private final int retryCount = 5 ;

    // Maximum drift allowed between the wall clock and the elapsed realtime
    private final long toleranceMillis = 10_000 ;

    /// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // Clock Statuses
    public static enum TimeStates { CLOCK_UNKNOWN, CLOCK_OK, CLOCK_OUT_OF_SYNCH } ;

    /**
     * Starts as CLOCK_UNKNOWN. Only synchronizeClock sets CLOCK_OK or CLOCK_OUT_OF_SYNCH;
     * verifyClockDrift can only move it back to CLOCK_UNKNOWN.
     */
    public TimeStates clockState ;
    /// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // Device Clock Holders
    // baseElapsedRealtime: Holds a baseline reference of the elapsed time since boot;
    // baseCurrentTimeMillis: Holds a baseline reference of the device wall-clock time;
    private Long baseElapsedRealtime ;
    private Long baseCurrentTimeMillis ;
    /// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    /// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    // Constructor
    TimeInfo () {
        // The two baselines are taken together, so later deltas of both clocks cover the same
        // interval.
        this.baseElapsedRealtime = SystemClock.elapsedRealtime() ;
        this.baseCurrentTimeMillis = System.currentTimeMillis() ;
        this.clockState = TimeStates.CLOCK_UNKNOWN ;
    }
    /// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    public void verifyClockDrift () {

        long baseElapsedRealTime = SystemClock.elapsedRealtime() ;
        long baseCurrentTimeMillis = System.currentTimeMillis() ;

        long deltaElapsedRealTime = baseElapsedRealTime - this.baseElapsedRealtime ;
        long deltaCurrentTimeMillis = baseCurrentTimeMillis - this.baseCurrentTimeMillis ;

        long diff = deltaCurrentTimeMillis - deltaElapsedRealTime ;

        // A drift within the tolerance leaves the baselines and the state as they were.
        if ( Math.abs(diff) > this.toleranceMillis ) {

            // Reset internal clock references!
            this.baseElapsedRealtime = baseElapsedRealTime ;
            this.baseCurrentTimeMillis = baseCurrentTimeMillis ;

            // The wall clock was changed; its state is unknown until verified against the network
            this.clockState = TimeStates.CLOCK_UNKNOWN ;
        }
    }

    /**
     * When the network time is unavailable, clockState keeps its previous value.
     */
    public void synchronizeClock() {
        Long netTime = this.fetchNetworkTime() ;
        Long localTime = System.currentTimeMillis() ;

        if ( netTime != null ) {
            // Example: the network says 1_000_000 and the device says 1_200_000, so the offset is
            // 200_000 ms and the clock counts as out of synch.
            long offset = Math.abs( netTime - localTime ) ;

            // MaxValue = 150 Seconds
            if ( offset > 150_000 ) this.clockState = TimeStates.CLOCK_OUT_OF_SYNCH ;
            else this.clockState = TimeStates.CLOCK_OK ;
        }

    }

    /**
     * Queries the Time Protocol (RFC 868) over TCP through commons-net. Blocks for up to about 10
     * s to connect, and applies a 10 s socket timeout, so it must not run on the UI thread.
     */
    public Long fetchNetworkTime () {
        TimeTCPClient client = new TimeTCPClient();
        try {
            // 10 segundos para tentar uma conexão
            client.setConnectTimeout(10_000);
            // 10 segundos se travar uma conexão
            client.setDefaultTimeout(10_000);
            client.connect("time.nist.gov");
            Date date = client.getDate();
            client.disconnect();
            if ( date != null ) return date.getTime() ;
        } catch ( IOException e) {
            // If the reference time is unavailable: returns null
        }
        // Reached on any IOException or a null date; callers must handle null.
        return null ;
    }



}
