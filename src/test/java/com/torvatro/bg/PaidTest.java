/*
 * Tests the locked-video flow. Tapping a locked video shows an addition check, and only the right
 * answer opens the payment dialog. Its buy and restore buttons are then exercised without a
 * billing service, and with a test billing service bound through Robolectric's shadow application.
 * Each test reaches the payment dialog through answerTheSum. bindBillingService registers the
 * service for the billing bind intent, so it is called before startMain, before the activity
 * binds. The last test seeds a paid, downloaded row, its file and a monthly-subscription flag,
 * then checks that a start with nothing owned undoes all three.
 */
package com.torvatro.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.torvatro.bg.utils.DBHelperFraction;
import com.torvatro.bg.utils.Global;
import com.torvatro.bg.utils.VideoDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaidTest extends AppTest {
    /** Taps the locked video and answers its sum with the text made from the right sum; gives the dialog shown last. */
    static Dialog answerTheSum(MainActivity activity, IntFunction<String> answer) {
        // The first cell of the second row, which holds the third video, Old MacDonald.
        activity.ll_main_tb.getChildAt(1).findViewById(R.id.rl_main_img1).performClick();
        Dialog calc = ShadowDialog.getLatestDialog();
        // Reads the two operands shown in the dialog. For "3 + 4", right is 7 and answer.apply(7)
        // fills the field.
        Matcher sum = Pattern.compile("(\\d+) \\+ (\\d+)")
                .matcher(((TextView) calc.findViewById(R.id.tv_random_calc)).getText());
        assertTrue(sum.find());
        int right = Integer.parseInt(sum.group(1)) + Integer.parseInt(sum.group(2));
        ((EditText) calc.findViewById(R.id.et_answer)).setText(answer.apply(right));
        calc.findViewById(R.id.iv_ok).performClick();
        // On a right answer this is the payment dialog; on a wrong one it is the error alert.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aLockedVideoAsksTheSumAndOnlyTheRightAnswerOpensPayment() {
        MainActivity activity = startMain();
        // An empty answer and an answer one too high must each show st_age_error.
        for (IntFunction<String> wrong : List.<IntFunction<String>>of(right -> "", right -> String.valueOf(right + 1))) {
            answerTheSum(activity, wrong);
            assertEquals(activity.getString(R.string.st_age_error),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        assertNotNull(answerTheSum(activity, String::valueOf).findViewById(R.id.tv_pay_some));
    }

    @Test
    public void withoutABillingServiceNothingIsBoughtOrRestored() {
        MainActivity activity = startMain();
        // Each button closes the payment dialog, so every pass answers a fresh sum to reopen it.
        for (int id : new int[]{R.id.tv_pay_some, R.id.tv_pay_all, R.id.btn_restore}) {
            Dialog payment = answerTheSum(activity, String::valueOf);
            payment.findViewById(id).performClick();
            assertFalse(payment.isShowing());
        }
        // Restore was clicked last, and with no billing service it fails.
        assertEquals("Restore Failed", ShadowToast.getTextOfLatestToast());
        // The video is still locked afterwards: answering again leads back to the payment dialog.
        answerTheSum(activity, String::valueOf);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_pay_some));
    }

    /** A billing service of the test's own that owns the given subscriptions. */
    static void bindBillingService(String... owned) {
        IInAppBillingService.Stub service = new IInAppBillingService.Stub() {
            // 0 is the billing API's OK response, so billing reads as supported.
            public int isBillingSupported(int version, String packageName, String type) {
                return 0;
            }

            public Bundle getPurchases(int version, String packageName, String type, String token) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                // Only the "subs" query reports the owned products; any other type gets empty
                // lists.
                for (String product : type.equals("subs") ? owned : new String[0]) {
                    items.add(product);
                    // Each product adds one entry to each of the three lists in the same order,
                    // since the lists are read as parallel arrays. The JSON names the asking
                    // package and purchaseState 0.
                    data.add("{\"orderId\":\"1\",\"packageName\":\"" + packageName + "\",\"productId\":\"" + product
                            + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\",\"autoRenewing\":true}");
                    signatures.add("s");
                }
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }

            public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
                return null;
            }

            public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
                return null;
            }

            public int consumePurchase(int version, String packageName, String token) {
                return 0;
            }

            public int stub(int version, String packageName, String type) {
                return 0;
            }

            public Bundle getBuyIntentToReplaceSkus(int version, String packageName, List<String> old, String sku,
                                                    String type, String payload) {
                return null;
            }

            public Bundle getBuyIntentExtraParams(int version, String packageName, String sku, String type,
                                                  String payload, Bundle extras) {
                return null;
            }

            public Bundle getPurchaseHistory(int version, String packageName, String type, String token, Bundle extras) {
                return null;
            }

            public int isBillingSupportedExtraParams(int version, String packageName, String type, Bundle extras) {
                return 0;
            }
        };
        // The action and package match the intent that in-app billing clients bind with.
        // Robolectric then answers bindService for that intent with this service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), service);
    }

    @Test
    public void restoreUnlocksAnOwnedSubscription() {
        // The service reports "yearly" as an owned subscription.
        bindBillingService("yearly");
        MainActivity activity = startMain();
        answerTheSum(activity, String::valueOf).findViewById(R.id.btn_restore).performClick();
        assertEquals("Yearly Subscription Restored!", ShadowToast.getTextOfLatestToast());
        // With the subscription restored, tapping the same video asks about downloading instead of
        // showing the sum.
        activity.ll_main_tb.getChildAt(1).findViewById(R.id.rl_main_img1).performClick();
        assertEquals(activity.getString(R.string.st_download_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void anExpiredSubscriptionLocksAndDeletesPaidDownloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VideoDB paid = new VideoDB();
        paid.name = "Old MacDonald";
        paid.video = "macdonald.mp4";
        paid.image = "macdonald.png";
        paid.caption = "macdonald.srt";
        // paid, download and thumb are chained assignments, so all three are true.
        paid.paid = paid.download = paid.thumb = true;
        DBHelperFraction dbHelper = new DBHelperFraction(context);
        dbHelper.insertData(paid);
        dbHelper.close();
        File video = context.getFileStreamPath(paid.video);
        // createNewFile returns true only if the file did not already exist, so the test starts
        // with a fresh files directory.
        assertTrue(video.createNewFile());
        // The stored flag says a monthly subscription was active.
        context.getSharedPreferences(Global.app, Context.MODE_PRIVATE).edit().putBoolean("subscripte_month", true).commit();
        // No owned products, so the service reports no subscription and the start must treat it as
        // expired.
        bindBillingService();

        MainActivity activity = startMain();
        assertTrue(ShadowToast.showedToast("Subscription Expired"));
        assertFalse(video.exists());
        assertFalse(activity.dbHelper.getData("Old MacDonald").download);
    }
}
