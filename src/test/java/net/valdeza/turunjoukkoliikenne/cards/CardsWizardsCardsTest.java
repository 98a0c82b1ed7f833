package net.valdeza.turunjoukkoliikenne.cards;

import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import net.valdeza.turunjoukkoliikenne.TestWaits;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.account.WalletSdk;
import app.dialogs.TicketAcceptDialog;
import app.dialogs.TicketInvalidDialog;
import app.model.BoughtProduct;
import net.valdeza.turunjoukkoliikenne.activities.CaptureActivity;
import net.valdeza.turunjoukkoliikenne.activities.FoliTravelCardReaderActivity;

/** Travel cards, the card number read over NFC, and validation by camera QR. */
@RunWith(RobolectricTestRunner.class)
public class CardsWizardsCardsTest {

    @Test
    @Config(shadows = DesfireCardStandIn.Reader.class)
    public void nfcReaderReadsTheTravelCardNumberFromTheCard() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // the card's travel application 0xAB1000, file 8: a lead byte, the number, a check byte
        DesfireCardStandIn.Reader.card = new DesfireCardStandIn().withFile(0xAB1000, 8,
                new byte[]{0x01, (byte) 0x92, 0x46, 0x10, 0x11, 0x16, 0x00, 0x01, 0x23, 0x5C});
        Activity reader = Robolectric.buildActivity(FoliTravelCardReaderActivity.class).setup().get();

        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x04, 0x11, 0x22, 0x33}),
                ClassParameter.from(int[].class, new int[]{3 /* ISO-DEP */}),
                ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(tag);

        assertTrue(waitFor(reader::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("9246101116000123", shadowOf(reader).getResultIntent().getStringExtra("card_number"));
    }

    @Test
    public void cameraQrCodeStampsTheTicketAndShowsItAccepted() throws Exception {
        WalletSdk sdk = CardsWizardsTestSupport.startLoggedIn("stamper@example.com");
        BoughtProduct ticket = TestWaits.buyTicket(sdk, "1001");
        CaptureActivity capture = startCapture(ticket);

        // the camera can't run here: the decoded code goes to the screen's own scan callback
        scan(capture, "https://bus.example/validate?line=3&milafen=4711");

        assertTrue(waitFor(() -> dialogOf(capture) != null));
        assertTrue(dialogOf(capture) instanceof TicketAcceptDialog);
        assertEquals(ticket.getName(), dialogOf(capture).getArguments().getString("ticketName"));
        assertEquals(0, dialogOf(capture).getArguments().getInt("serverError"));
    }

    @Test
    public void codeWithoutValidationDataShowsTheTicketInvalid() {
        CaptureActivity capture = startCapture(null);
        scan(capture, "https://bus.example/timetable?line=3");
        assertTrue(dialogOf(capture) instanceof TicketInvalidDialog);

        CaptureActivity malformed = startCapture(null);
        scan(malformed, "https://bus.example/validate?line=3&milafen=47%zz");
        assertTrue(dialogOf(malformed) instanceof TicketInvalidDialog);
    }

    @Test
    public void aStampAnsweredAfterTheUserLeftIsShownOnReturn() throws Exception {
        WalletSdk sdk = CardsWizardsTestSupport.startLoggedIn("leaver@example.com");
        BoughtProduct ticket = TestWaits.buyTicket(sdk, "1001");
        ActivityController<CaptureActivity> controller = captureController(ticket);
        BarcodeCallback callback = ReflectionHelpers.getField(controller.get(), "scanCallback");
        callback.barcodeResult(new BarcodeResult(new Result("https://bus.example/validate?milafen=4711", null, null, BarcodeFormat.QR_CODE), null));
        // the user leaves the app before the backend answers
        controller.pause().stop();
        assertTrue(waitFor(() -> dialogOf(controller.get()) != null));
        controller.start().resume();
        assertTrue(dialogOf(controller.get()) instanceof TicketAcceptDialog);
    }

    private static CaptureActivity startCapture(BoughtProduct ticket) {
        return captureController(ticket).get();
    }

    private static ActivityController<CaptureActivity> captureController(BoughtProduct ticket) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, CaptureActivity.class).putExtra("product", ticket).putExtra("STAMP_ACTION", "stamp");
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup();
    }

    private static void scan(CaptureActivity capture, String text) {
        BarcodeCallback callback = ReflectionHelpers.getField(capture, "scanCallback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Fragment dialogOf(CaptureActivity capture) {
        return capture.getSupportFragmentManager().findFragmentByTag("validationComplete");
    }
}
