/*
 * Runs a one-shot task at a given epoch-millisecond expiry time that hands the license service its
 * own current key again, with after-grace validation switched off and then back on, and logs the
 * end of the grace period. One static instance is kept: schedule builds it only when none is set
 * and the time is positive, and reset clears it so a later schedule can build another. An expiry
 * time already in the past makes the constructor run the task at once instead of starting a timer.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseIdentity;
import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.time.Instant;
import java.util.Timer;
import java.util.TimerTask;

public class GraceTimer extends TimerTask {
    private static GraceTimer instance = null;
    private Timer timer;
    private long expiryTime = -1;

    /**
     * Any existing instance is returned unchanged, so a second call with a different time does not
     * reschedule; a non-positive time with no instance returns null.
     */
    public static GraceTimer schedule(long expiryTime) {
        if (instance == null && expiryTime > 0) {
            instance = new GraceTimer(expiryTime);
        }

        return instance;
    }

    public static boolean isScheduled() {
        return (instance != null);
    }

    private GraceTimer(long expiryTime) {
        if (expiryTime > 0) {
            // For example, an expiry 5,000 ms after now gives a delay of 5000, while a past expiry
            // gives a delay of zero or less.
            long delay = expiryTime - Instant.now().toEpochMilli(); //(expiryTime - now) in milliseconds

            if (delay <= 0) {
                run();
                reset();
            }
            else {
                this.expiryTime = expiryTime;
                timer = new Timer();
                timer.schedule(this, delay);
            }
        }
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    @Override
    public void run() {
        try {
            if (ServiceFactory.getLicenseService()!=null) {
                ServiceFactory.getLicenseService().setAfterGraceValidation(false);
                // The key set is the one the service already holds, so only the after-grace flag
                // around the call differs from a plain revalidation.
                ServiceFactory.getLicenseService().setLicenseKey(ServiceFactory.getLicenseService().getLicenseKey());
                ServiceFactory.getLicenseService().setAfterGraceValidation(true);
                this.cancel();
                this.reset();
            }
        }
        catch (Exception e){
            //ignore
        }

        CFLogs.LICENSINGDATA_LOG.info(RB.getString(LicenseIdentity.class, "LicenseDataLog.message.endingGrace"));
    }

    public void reset() {
        //no timer exists when the expiry time had already passed at construction
        if (timer != null) {
            timer.cancel();
        }
        instance = null;
        expiryTime = -1;
    }
}
