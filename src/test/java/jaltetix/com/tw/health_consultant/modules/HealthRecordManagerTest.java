/*
 * Uploads the second category of the first health-record tab through HealthRecordManager and reads
 * back what the backend stored. The form's yyyy/MM/dd HH:mm date-time must arrive as yyyy-MM-dd
 * HH:mm:ss. A value the server rejects is reported as a service error and stores nothing, and the
 * retry after it still sends the converted date-time.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;

import jaltetix.com.tw.health_consultant.AppTestBase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class HealthRecordManagerTest extends AppTestBase {
    /**
     * Set by the listener: "ok", or the message and error type joined by a space.
     */
    private String result;

    @Test
    public void dateTimesAreSentInTheServersFormatAndARejectedValueIsAServiceError() {
        startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        HealthRecordManager.HealthRecordCategory sugar = HealthRecordManager.getHealthRecordTabs().get(0).categories.get(1);
        List<HealthRecordManager.HealthRecordField> fields = sugar.fields;
        fields.get(0).value = "5.6";
        fields.get(1).value = "6"; // MEAL_TIME: the sixth entry of the spinner
        fields.get(2).value = "2024/12/31 23:59"; // DATETIME as the form builds it
        upload(sugar);
        assertEquals("ok", result);
        Map<String, String> record = server.healthRecords().get(0);
        // value21 to value23 are the backend's keys for the three fields; 2024/12/31 23:59 becomes
        // 2024-12-31 23:59:00.
        assertEquals("5.6|6|2024-12-31 23:59:00", record.get("value21") + "|" + record.get("value22") + "|" + record.get("value23"));

        // 7 is a meal time the server refuses, as the next assertions show.
        fields.get(1).value = "7";
        fields.get(2).value = "2024/12/31 23:59";
        upload(sugar);
        assertEquals("服务发生问题，请稍候重试。 " + HealthRecordManager.ERR_TYPE_SERVICE, result);
        // The refused upload added no record.
        assertEquals(1, server.healthRecords().size());

        // The date-time is not reset here, so whatever the failed upload left in the field must
        // still be sent as 2024-12-31 23:59:00.
        fields.get(1).value = "6";
        upload(sugar); // the retry sends the same date-time
        assertEquals("ok", result);
        assertEquals("2024-12-31 23:59:00", server.healthRecords().get(1).get("value23"));
    }

    private void upload(HealthRecordManager.HealthRecordCategory category) {
        HealthRecordManager.uploadHealthRecord(category, new HealthRecordManager.UploadRecordResultListener() {
            @Override
            public void onSuccess() {
                result = "ok";
            }

            @Override
            public void onFailed(String message, String errType) {
                result = message + " " + errType;
            }
        });
        settle();
    }
}
