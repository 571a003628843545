/*
 * Tests the screen where a signed-in member with no mobile number enters one. Each test starts
 * through openFor, which clears the member's stored number, signs in, types the given text and
 * presses the action button. The test then answers the dialogs that follow and checks the members
 * table through storedMobile. Cases covered are direct saving, refusal of empty, malformed and
 * already-used numbers, and saving that waits for an SMS to come back from the phone's own number.
 */
package tv.beldavik.myninmedia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

import apphost.PhoneNetwork;
import localbackend.Backend;
import tv.beldavik.myninmedia.AppTest;
import tv.beldavik.myninmedia.R;

public class CompleteProfileActivityTest extends AppTest {

    /**
     * Clears this member's mobile by replacing the quoted value "+6281234500004" with JSON null in
     * the members dump. The screen then treats the member as having no number. Every call reloads
     * the table, so each screen opened in one test starts from the same empty number.
     */
    private CompleteProfileActivity openFor(String typed) throws Exception {
        Backend.load("members", Backend.dump("members").replace("\"+6281234500004\"", "null"));
        signedIn("dewi.pelanggan@example.com");
        CompleteProfileActivity screen = launch(CompleteProfileActivity.class, new Intent());
        ((EditText) screen.findViewById(R.id.input_mobile)).setText(typed);
        click(screen, R.id.fab);
        return screen;
    }

    /**
     * Reads the fourth member row, the one openFor cleared. JSON null is returned as Java null
     * rather than the string "null", so assertNull can tell an unsaved number apart.
     */
    private static String storedMobile() throws Exception {
        JSONObject dewi = new JSONArray(Backend.dump("members")).getJSONObject(3);
        return dewi.isNull("mobile") ? null : dewi.getString("mobile");
    }

    /**
     * Builds a polling condition that holds once the mobile field's layout shows exactly this
     * error text. A missing error (null) counts as false, so waitUntil keeps polling until the
     * screen has validated.
     */
    private static Callable<Boolean> fieldError(final CompleteProfileActivity screen, final String error) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CharSequence shown = ((TextInputLayout) screen.findViewById(R.id.input_layout_mobile)).getError();
                return shown != null && shown.toString().equals(error);
            }
        };
    }

    @Test
    public void aConfirmedNumberIsSavedInE164AndOpensTheMainScreen() throws Exception {
        // The typed "0812 3456 7890" is expected back as "+6281234567890": spaces dropped and the
        // leading 0 replaced by +62.
        CompleteProfileActivity screen = openFor("0812 3456 7890");
        waitUntil("the confirmation", alertTitled("Nomor HP benar?"));
        confirmAlert();
        waitUntil("the saved dialog", alertTitled("Perubahan berhasil"));
        assertEquals("+6281234567890", storedMobile());
        confirmAlert();
        follow(screen, Main2Activity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyInvalidOrTakenNumbersAreRefused() throws Exception {
        CompleteProfileActivity empty = openFor("");
        // An empty field is refused on the field itself, with no confirmation dialog.
        waitUntil("the empty number error", fieldError(empty, "Masukkan nomor handphone anda!"));

        CompleteProfileActivity invalid = openFor("nomor saya");
        waitUntil("the invalid number error", fieldError(invalid, "Nomor telephone yang anda masukkan tidak benar!"));

        // Budi's number
        CompleteProfileActivity taken = openFor("081234500001");
        // A number already owned by another member passes local checks and reaches the
        // confirmation. Only the backend refuses it, so the failure dialog comes before the field
        // error.
        waitUntil("the confirmation", alertTitled("Nomor HP benar?"));
        confirmAlert();
        waitUntil("the refusal", alertTitled("Perubahan gagal"));
        confirmAlert();
        waitUntil("the field error", fieldError(taken, "Nomor telephone yang anda masukkan tidak benar, mohon ulangi!"));
        // The refusal leaves the cleared number unsaved and starts no next screen.
        assertNull(storedMobile());
        assertNull(shadowOf(taken).getNextStartedActivity());
    }

    @Test
    public void smsSelfVerificationSavesTheNumberOnlyWhenItsOwnMessageComesBack() throws Exception {
        // Switching the config flag mobile_validation from "0" to "1" makes the screen verify the
        // number by SMS before saving it.
        Backend.load("config", Backend.dump("config").replace("\"mobile_validation\":\"0\"", "\"mobile_validation\":\"1\""));
        final CompleteProfileActivity screen = openFor("081299998888");
        waitUntil("the consent", alertTitled("Verifikasi nomor HP"));
        confirmAlert();
        grantRequested(screen);
        // While it waits for the SMS, the action button is hidden and the countdown container is
        // shown.
        assertEquals(View.GONE, screen.findViewById(R.id.fab).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.timer_container).getVisibility());

        // the same text from another number does not verify it
        String text = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // Feeds the exact sent text in from a different sender, then settles, to show that
        // matching text alone does not save the number.
        PhoneNetwork.receive(screen, "+6281100001111", text);
        settle(200);
        assertNull(storedMobile());

        // With the phone's own number set to the typed one, transmit carries the pending message.
        // Its second element is the text sent, and delivering it completes the save.
        PhoneNetwork.setOwnNumber("+6281299998888");
        assertEquals(text, PhoneNetwork.transmit(screen)[1]);
        waitUntil("the saved dialog", alertTitled("Perubahan berhasil"));
        assertEquals("+6281299998888", storedMobile());
    }
}
