package unlimited.fc.udp;

import unlimited.fc.client.api.UDPTransferMetricsContainer;

/**
 * 전송 메트릭을 제공하는 인터페이스
 * */

public interface TransferMetricsSource {
    /**
     * Returns the metrics for the current transfer.
     */
    UDPTransferMetricsContainer getTransferMetrics();
}
