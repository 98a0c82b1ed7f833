package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.response.ConsumerResponseBuilder;
import app.api.response.TransactionResponseBuilder;
import app.model.BoughtProduct;
import app.model.PaymentAccount;
import app.model.PaymentOptions;
import app.model.ProductGroup;
import app.model.UserProfile;

/** Replies of consumertransaction and consumerget parsed into the app's models. */
@RunWith(RobolectricTestRunner.class)
public class CoreTransportParseTest {

    @Test
    public void transactionsBecomeGroupsAndTickets() throws Exception {
        JSONObject reply = new JSONObject("{\"timestamp\":\"2026-12-15 08:00:00\",\"transaction\":[{"
                + "\"id\":\"T42\",\"status\":\"accept\",\"timestamp\":\"2026-12-15 07:58:00\",\"reference\":\"R1\","
                + "\"shop\":{\"id\":\"S1\",\"name\":\"Shop\"},"
                + "\"product\":["
                + "{\"id\":\"P1\",\"name\":\"Single\",\"validityseconds\":3600,\"validfrom\":\"2026-12-15 07:58:00\","
                + "\"valid\":true,\"signature\":\"SIG\",\"barcode\":{\"type\":\"Aztec\",\"payload\":\"PAY\"}},"
                + "{\"id\":\"P2\",\"name\":\"NoValidity\"}]}]}");

        PaymentOptions options = new TransactionResponseBuilder().parse(reply);
        ProductGroup group = options.findGroup("R1");
        assertEquals("T42", group.getTitle());
        assertEquals("S1", group.getCode());
        assertTrue(group.isAccepted());

        BoughtProduct first = group.getProducts().get(0);
        assertEquals("P1", first.getTicket());
        assertEquals("T42_0", first.getCacheKey());
        assertEquals(BoughtProduct.BARCODE_AZTEC, first.getBarcodeType());
        assertEquals("PAY", first.getBarcodeValue());
        long validFrom = app.api.response.JsonResponseBuilder.dateStringToLong("2026-12-15 07:58:00");
        assertEquals(validFrom + 3600_000L, first.getEndTimeMillis());
        assertTrue(first.isValidAt(validFrom + 60_000L));
        assertFalse(first.isValidAt(validFrom + 3601_000L));
        assertFalse(first.isActive());

        // an accepted ticket without validityseconds gets 300 s from the transaction time
        BoughtProduct fallback = group.getProducts().get(1);
        assertEquals(300.0, fallback.getRemaining(), 0.0);
        assertEquals(group.getTimestamp() + 300_000L, fallback.getEndTimeMillis());
        assertTrue(fallback.isActive());
        assertEquals(2, options.getProducts().size());
    }

    @Test
    public void consumerBecomesProfile() throws Exception {
        JSONObject reply = new JSONObject("{\"login_identity\":\"a@b.example\",\"consumer_active\":true,"
                + "\"consumer_str_telephone\":\"+358401234567\",\"consumer_str_language\":\"fi\","
                + "\"consumer_account\":[{\"type\":\"CREDITCARD\",\"number\":\"1234\",\"left\":12.5},"
                + "{\"type\":\"IQ_BONUS\",\"number\":\"9\",\"sign\":false,\"unfinished\":\"true\"}],"
                + "\"consumer_dict_keystore\":{\"_CREDITCARD_license\":\"{2026-12-15}\"},"
                + "\"consumer_registration_pending\":[\"emailverify\"],"
                + "\"consumer_auth_providers\":[\"password\"]}");

        UserProfile profile = new ConsumerResponseBuilder().parse(reply);
        assertEquals("a@b.example", profile.getEmail());
        assertEquals("+358401234567", profile.getToken());
        assertEquals("fi", profile.getDisplayName());
        assertTrue(profile.isLocked());
        assertTrue(profile.isValid());
        assertFalse(profile.isActive());
        assertTrue(profile.hasItem("CREDITCARD"));
        assertFalse(profile.hasItem("IQ_BONUS"));
        assertEquals("emailverify", profile.getEntries().get(0));

        PaymentAccount card = profile.getAccounts().get(0);
        assertTrue(card.isLimited());
        assertEquals(12.5, card.getBalance(), 0.0);
        assertTrue(card.isEnabled());
        PaymentAccount bonus = profile.getAccounts().get(1);
        assertFalse(bonus.isLimited());
        assertFalse(bonus.isEnabled());
        assertTrue(bonus.isPrimary());
        assertEquals(1, bonus.getStatus());
    }
}
