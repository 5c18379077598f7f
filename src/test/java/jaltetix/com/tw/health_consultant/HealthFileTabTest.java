/*
 * Fills in the first category form of the health file tab and checks its validation, its date and
 * time pickers, and its upload to the test server. The form's container holds labels and inputs in
 * turn, so field reaches inputs at odd indexes, with the date and time pair grouped at index 7.
 * The record the server received is compared as text after its receive time is removed.
 */
package jaltetix.com.tw.health_consultant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import kangzhi.health.technology.health_consultant.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HealthFileTabTest extends AppTestBase {

    @Test
    public void aCategoryFormRefusesAnEmptyFieldAndUploadsTheRecord() {
        MainActivity main = startLoggedIn(CUSTOMER_PHONE, CUSTOMER_PASSWORD);
        selectTab(main, "健康档案");
        assertEquals("日常监测|血压|血糖|身体指标|体重|", page(main));
        // Saving at once must be refused for the first empty field, and no record may reach the
        // server.
        clickChild(main, R.id.list_view, 0, 0);
        click(main, R.id.btn_save);
        assertEquals("请输入收缩压", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.healthRecords().size());

        ((EditText) field(main, 1)).setText("128");
        ((EditText) field(main, 3)).setText("82");
        ((EditText) field(main, 5)).setText("70");
        // A picker closed with Back opens again on the next touch.
        touch(((ViewGroup) field(main, 7)).getChildAt(0));
        // Back cancels each picker without a value; the touches that follow must still open them.
        ShadowDialog.getLatestDialog().onBackPressed();
        touch(((ViewGroup) field(main, 7)).getChildAt(1));
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
        touch(((ViewGroup) field(main, 7)).getChildAt(0));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(datePicker.isShowing());
        // DatePicker months are zero-based, so month 2 shows as 03 on the page and is sent as
        // -03-.
        datePicker.updateDate(2024, 2, 5);
        click(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        touch(((ViewGroup) field(main, 7)).getChildAt(1));
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(timePicker.isShowing());
        timePicker.updateTime(7, 3);
        click(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        ((Spinner) field(main, 9)).setSelection(4);
        settle();
        assertEquals("收缩压|128|舒张压|82|心率|70|测量时间|2024/03/05|07:03|测量时段|午餐后|保存|", page(main));
        click(main, R.id.btn_save);

        assertEquals("上傳成功", ShadowToast.getTextOfLatestToast());
        // The server sets the receive time and it changes on every run, so it is cut out before
        // the comparison.
        assertEquals("{member_id=1001, brc_id=1, value11=128, value12=82, value13=70, value14=2024-03-05 07:03:00,"
                + " value15=5}", server.healthRecords().get(0).toString().replaceFirst(" received_time=[^,]*,", ""));
        // After a successful upload, the tab shows the category list again.
        assertEquals("日常监测|血压|血糖|身体指标|体重|", page(main));
    }

    /**
     * Returns the form container's child at index; labels sit at even indexes and inputs at odd
     * ones.
     */
    private static View field(MainActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.layout_field_container)).getChildAt(index);
    }

    /**
     * Sends only an ACTION_DOWN, which is enough to open the pickers here, then settles so that
     * any dialog it opens is showing.
     */
    private void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        settle();
    }
}
