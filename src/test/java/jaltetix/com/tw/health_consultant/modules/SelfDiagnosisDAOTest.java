/*
 * Checks that SelfDiagnosisDAO serves the body parts and symptoms stored under
 * SelfDiagnosisContent as soon as init returns. After settle it serves the server's content, which
 * it also writes back to the preferences.
 */
package jaltetix.com.tw.health_consultant.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import jaltetix.com.tw.health_consultant.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SelfDiagnosisDAOTest extends AppTestBase {

    @Test
    public void theCachedContentShowsFirstAndTheServersReplacesAndIsCached() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // One part with one symptom, unlike the server's three parts, so the output shows which
        // copy is served.
        prefs.edit().putString("SelfDiagnosisContent",
                "[{\"name\":\"足部\",\"symptoms\":[{\"symptom\":\"脚肿\",\"description\":\"抬高双腿\"}]}]").commit();

        SelfDiagnosisDAO.init(app);
        assertEquals("足部:脚肿,", parts());
        settle();
        assertEquals("头部:头痛,头晕,胸部:胸闷,心悸,腹部:腹痛,", parts());
        assertTrue(prefs.getString("SelfDiagnosisContent", "").contains("\"symptom\":\"腹痛\""));
    }

    /**
     * Flattens the parts as the part name and a colon, then each symptom name and a comma; one
     * part with one symptom gives "part:symptom,".
     */
    private static String parts() {
        StringBuilder parts = new StringBuilder();
        for (SelfDiagnosisDAO.BodyPart part : SelfDiagnosisDAO.getParts()) {
            parts.append(part.name).append(':');
            for (SelfDiagnosisDAO.Sympotom symptom : part.symptoms) parts.append(symptom.name).append(',');
        }
        return parts.toString();
    }
}
