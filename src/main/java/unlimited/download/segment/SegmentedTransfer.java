package unlimited.download.segment;

import unlimited.ftp.RateStatus;

/**
 * A transfer that moves a file in segments; a session tells it apart from its other running
 * transfers when the rate changes.
 */
public interface SegmentedTransfer extends RateStatus {
}
