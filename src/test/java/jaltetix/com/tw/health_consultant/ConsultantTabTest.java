/*
 * Drives the consultant tab of the logged-in main screen through AppTestBase and checks the text
 * it shows against the backend replacement's data. It covers switching between plans, the
 * confirmation dialog before dialling, and the pages behind three entry rows.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;

import jaltetix.com.tw.health_consultant.modules.utilities.Tools;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConsultantTabTest extends AppTestBase {

    @Test
    public void theSwitchIconPicksThePlanTheTabShows() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康师");
        assertTrue(page(main), page(main).startsWith("张顾问|心脏健康团队|"));
        ImageView headShot = (ImageView) main.findViewById(R.id.image_consultant_tab_head_shot);
        String photoPath = shadowOf(((BitmapDrawable) headShot.getDrawable()).getBitmap()).getCreatedFromPath();
        // The head shot bitmap was decoded from a file whose name ends in Tools.md5 of the full
        // photo URL under service_root, so the image came from the file kept for that URL.
        assertTrue(photoPath.endsWith(Tools.md5(main.getString(R.string.service_root) + "photo/c101.png")));

        // Every ImageButton in the static toolbar is clicked, which here replaces the tab content
        // with the list of the customer's plans.
        for (int i = 0; i < MainActivity.toolbar.getChildCount(); i++) {
            if (MainActivity.toolbar.getChildAt(i) instanceof ImageButton) click(MainActivity.toolbar.getChildAt(i));
        }
        assertEquals("心脏健康季度套餐|健康师：张顾问\n团队：心脏健康团队\n到期日：2099/12/31|"
                + "血糖管理季度套餐|健康师：陈顾问\n团队：糖尿病管理团队\n到期日：2099/12/31|", page(main));
        // Position 1 is the second plan, so the tab then shows that plan's consultant and team.
        clickRow(main, R.id.listview_my_consultants, 1);
        assertTrue(page(main), page(main).startsWith("陈顾问|糖尿病管理团队|"));
    }

    @Test
    public void thePhoneAppointmentRowDialsAfterConfirming() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康师");
        clickRow(main, R.id.listview_consultant_counseling, 1);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要拨打到0555-12345678吗？", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number shown in the dialog is dialled with its dash removed.
        assertEquals("tel:055512345678", dial.getDataString());
    }

    @Test
    public void manualSuggestionsAndSelfDiagnosisOpenTheirPages() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康师");
        click(main, R.id.layout_manual);
        assertEquals("心血管内科|内分泌科|", page(main));

        main.onBackPressed();
        settle();
        click(main, R.id.layout_health_suggestion);
        assertEquals("坚持规律运动|2024/04/15 09:00:00|控制食盐摄入|2024/03/01 09:00:00|按时测量血压|2024/02/10 09:00:00|",
                page(main));
        // Group 0, child 1 is the second suggestion, whose detail page then opens.
        clickChild(main, R.id.expandable_list_general, 0, 1);
        assertTrue(page(main), page(main).startsWith("控制食盐摄入|每日食盐不超过5克"));

        main.onBackPressed();
        // Two back presses leave the detail page and then the suggestion list, returning to the
        // tab.
        main.onBackPressed();
        settle();
        click(main, R.id.layout_self_diagnosis);
        clickRow(main, R.id.listview_headlines, 1);
        assertTrue(page(main), page(main).endsWith("|胸闷|心悸|"));
        clickRow(main, R.id.listview_details, 1);
        assertTrue(page(main), page(main).startsWith("心悸|心跳过快或不规则"));
    }
}
