package unlimited.fc.udp;

import unlimited.fc.client.api.UDPTransferMetricsContainer;

/**
 * An interface that supplies the transfer metrics.
 * */

public interface TransferMetricsSource {
    /**
     * Returns the metrics for the current transfer.
     */
    UDPTransferMetricsContainer getTransferMetrics();
}
