/*
 * Serves as the caller's handle on a running transfer: subclasses supply every value, and the
 * class extends Observable so observers can be notified as the transfer goes on. Most getters come
 * in pairs, one for the current file and one for all files, covering bytes, sizes, percent, time,
 * rate and time remaining. Several values come both raw and formatted, such as milliseconds
 * alongside a text form, or an int rate alongside a KB per second double. Status, error and
 * warning queries report the outcome, and setCancelled asks the transfer to stop.
 */
package unlimited.fc.client.api;

import java.util.List;
import java.util.Observable;

/**
 * What a caller holds of a running upload or download: it polls the progress and the outcome
 * here, observes it (observers are told as it goes), or cancels it.
 */
public abstract class TransferHook extends Observable {

    /**
     * Byte counts come in pairs, one for the current file and one for the whole set.
     */
    public abstract long getBytesSoFarAllFiles();
    public abstract long getBytesSoFarCurrentFile();
    public abstract int getCountTransferred();
    public abstract long getCurrentFileTransferTime();
    public abstract String getCurrentFilename();
    public abstract int getCurrentPercent();
    public abstract int getDirection();
    public abstract String getErrorMessage();
    public abstract int getFilesSoFar();
    public abstract List<String> getFilesTransferredLocal();
    public abstract List<String> getFilesTransferredRemote();
    public abstract String getFormattedOverallTransferTime();
    public abstract String getFormattedTransferTime();
    public abstract String getLocalFilename();
    public abstract int getOverallRate();
    /**
     * The overall rate is available as an int and as a double in KB per second.
     */
    public abstract double getOverallRateInKBperSecond();
    public abstract String getOverallTimeRemaining();
    /**
     * Time remaining is available as text and in milliseconds, both overall and for the current
     * file.
     */
    public abstract long getOverallTimeRemainingMillis();
    public abstract long getOverallTransferTime();
    public abstract double getPacketLossPercent();
    public abstract int getPercent();
    public abstract int getRate();
    public abstract int getRateAverage();
    public abstract double getRateAverageInKBperSecond();
    public abstract double getRateInKBperSecond();
    public abstract String getRemoteFilename();
    public abstract int getRoundTripTime();
    public abstract long getSizeAllFiles();
    public abstract long getSizeCurrentFile();
    public abstract long getSizeTransferredAlreadyAllFiles();
    public abstract long getSizeTransferredAlreadyCurrentFile();
    public abstract int getStatusCode();
    public abstract String getStatusMessage();
    public abstract String getTimeRemaining();
    public abstract long getTimeRemainingMillis();
    public abstract int getTotalFiles();
    public abstract UDPTransferMetricsContainer getTransferMetrics();
    public abstract int getTransferMode();
    public abstract long getTransferTime();
    public abstract String getTransferWarningMessage();
    public abstract boolean isCancelled();
    public abstract boolean isCancelledDueToError();
    public abstract boolean isSecure();
    public abstract boolean isTransferCancelled();
    public abstract boolean isTransferComplete();
    public abstract boolean isTransferError();
    public abstract boolean isTransferWarning();
    /**
     * Takes no argument; each subclass decides how a running transfer stops.
     */
    public abstract void setCancelled();
}
