/*
 * Pins the server's integer order status to ServiceSetStatus: 1 valid, 2 not proven, 3 expired,
 * and both 0 and 4 invalid.
 */
package jaltetix.com.tw.health_consultant.modules.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ServiceSetStatusTest {

    @Test
    public void theServersStatusCodesMapToStatuses() {
        assertEquals(ServiceSetStatus.INVALID, ServiceSetStatus.getStatus(0));
        assertEquals(ServiceSetStatus.VALID, ServiceSetStatus.getStatus(1));
        assertEquals(ServiceSetStatus.NOT_PROVEN, ServiceSetStatus.getStatus(2));
        assertEquals(ServiceSetStatus.EXPIRED, ServiceSetStatus.getStatus(3));
        assertEquals(ServiceSetStatus.INVALID, ServiceSetStatus.getStatus(4));
    }
}
