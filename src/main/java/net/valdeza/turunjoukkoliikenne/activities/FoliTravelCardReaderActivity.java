package net.valdeza.turunjoukkoliikenne.activities;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.MessageDialog;
import app.util.DesfireCardReader;
import app.util.StatusBarHelper;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Activity which reads the travel card number over NFC.
 */
public class FoliTravelCardReaderActivity extends AppCompatActivity {

	protected NfcAdapter nfcAdapter;
	
	private String cardNumber = "";
	
	/**
	 * Reader mode exists only from KITKAT; nothing is done on older versions.
	 */
	private void disableReaderMode() {
		if (nfcAdapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			nfcAdapter.disableReaderMode(this);
		}
	}
	
	private void checkNfcEnabled() {
		if(nfcAdapter != null && !nfcAdapter.isEnabled()) {
			MessageDialog.showMessageWithButtons(getSupportFragmentManager(),
                    R.string.nfc_is_not_in_use,
                    R.string.nfc_goto_settings,
                    R.string.dlg_common_button_yes,
                    R.string.dlg_common_button_cancel,
                    (di, which) -> onNfcDialogClick(di, which));
		}
	}
	
	/**
	 * Re-creates the tag so that the SAK values of the NfcA entries are merged into the first one
	 * and the MifareClassic entry gets the NfcA extras when it has none.
	 */
	public static Tag fixMifareTag(Tag tag) {
		IBinder serviceBinder = null;
		if (tag == null)
			return null;

		String[] techList = tag.getTechList();

		// Parcel the object
		Parcel parcel = Parcel.obtain();
		// The reads below follow the same order as the rewrite further down: id, technologies,
		// extras, service handle, (cookie,) then binder flag and binder. A change to one must be made in
		// both.
		tag.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);

		// Get the ID
		int len = parcel.readInt();
		byte[] id = new byte[0];
		// A length of -1 marks a null id. id then stays empty, and any rewrite stores length 0.
		if (len >= 0) {
			id = new byte[len];
			parcel.readByteArray(id);
		}

		// Get the technologies
		int[] technologies = new int[parcel.readInt()];
		parcel.readIntArray(technologies);

		// Get the tech extras
		Bundle[] techExtras = parcel.createTypedArray(Bundle.CREATOR);

		// Get the service handle
		int serviceHandle = parcel.readInt();

		// Android 14 and later write the tag cookie after the service handle
		long cookie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? parcel.readLong() : 0;

		// The binder follows only when this flag is 0
		int binderFlag = parcel.readInt();
		// The binder is present in the parcel only when the flag is 0, and it is written back
		// under the same rule.
		if (binderFlag == 0) {
			serviceBinder = parcel.readStrongBinder();
		}

		// The parcel has been read
		parcel.recycle();

		int mifareV1Idx = -1;

		// isFirstSak ends up false when the last NfcA entry carrying "sak" is not the first NfcA
		// entry. Only then are the merged bits written to the first entry.
		boolean isFirstSak = true;
		int firstSakIdx = -1;
		short sak = 0;

		for (int i = 0; i < techList.length; i++) {
			// Collect the SAK values of the NfcA technology
			if (techList[i].equals(NfcA.class.getName())) {
				if (firstSakIdx == -1) {
					firstSakIdx = i;
				}

				// SAK values are ORed together; for example, 0x08 and 0x10 give 0x18.
				if (techExtras[i] != null && techExtras[i].containsKey("sak")) {
					sak = (short) (techExtras[i].getShort("sak") | sak);
					isFirstSak = firstSakIdx == i;
				}
			}

			// Remember the MifareClassic technology
			else if (techList[i].equals(MifareClassic.class.getName())) {
				mifareV1Idx = i;
			}
		}

		boolean modified;
		// If isFirstSak is false, an NfcA entry was seen, so firstSakIdx is a valid index here.
		if (!isFirstSak) {
			techExtras[firstSakIdx].putShort("sak", sak);
			modified = true;
		} else {
			modified = false;
		}

		// Give the MifareClassic technology the NfcA extras
		if (firstSakIdx != -1 && mifareV1Idx != -1 && techExtras[mifareV1Idx] == null) {
			// The MifareClassic entry gets the same Bundle object, not a copy.
			techExtras[mifareV1Idx] = techExtras[firstSakIdx];
			modified = true;
		}

		// Check if the tag was modified
		Tag newTag;
		// An unmodified tag is returned as the same instance.
		if (modified) {
			// Re-marshall the data
			parcel = Parcel.obtain();

			// Write the tag ID
			parcel.writeInt(id.length);
			parcel.writeByteArray(id);

			// Write the tech list
			parcel.writeInt(technologies.length);
			parcel.writeIntArray(technologies);

			// Write the tech extra
			parcel.writeTypedArray(techExtras, 0);

			// Write the service handle
			parcel.writeInt(serviceHandle);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				parcel.writeLong(cookie);
			}

			// Write the binder flag and the binder
			parcel.writeInt(binderFlag);
			if (binderFlag == 0) {
				parcel.writeStrongBinder(serviceBinder);
			}

			parcel.setDataPosition(0);

			// Re-create the tag
			newTag = Tag.CREATOR.createFromParcel(parcel);

			// The parcel has been read
			parcel.recycle();
		} else {
			newTag = tag;
		}

		return newTag;
	}
	
	/**
	 * Handles the buttons of the NFC settings dialog.
	 * @param dialogInterface
	 * @param buttonId
	 */
	private void onNfcDialogClick(DialogInterface dialogInterface, int buttonId) {
		// The positive button opens the NFC settings and keeps this screen open; any other button
		// closes it.
		if (buttonId == DialogInterface.BUTTON_POSITIVE) {
			startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
		} else {
			dialogInterface.dismiss();	    	
	    	finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foli_travel_card_reader);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

		enableReaderMode();

		// The result stays cancelled unless returnResult later stores a card number.
		setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Checks whether the tag id can be used as the card number.
	 * ------------------------------------------------------------------------
	 */
	boolean isSupportedTag(Tag tag) {
		// True only when the tag lists MifareClassic or /dev/pn544 exists. Every other path
		// returns false.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		boolean supported = false;
		if (nfcAdapter != null) {
			if (Arrays.asList(tag.getTechList()).contains(MifareClassic.class.getName())
					|| new File("/dev/pn544").exists()) {
				supported = true;
			} else {
				File bcmDevice = new File("/dev/bcm2079x-i2c");
				if ((Build.MANUFACTURER.equals("LENOVO") && Build.MODEL.equals("Lenovo P2a42"))
						|| !bcmDevice.exists()) {
					for (File lib : new File("/system/lib").listFiles()) {
						if (lib.isFile() && (lib.getName().startsWith("libnfc")) && (lib.getName().contains("brcm"))) {
							return supported;
						}
					}
					return supported;
				}
			}
		}
		return supported;
	}
	
	/**
	 * For older versions read also the TECH to get card number.
	 * ------------------------------------------------------------------------
	 */

    public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		StringBuilder tagTxt = new StringBuilder();
		tagTxt.append("Discovered tag with intent: ").append(intent);
		
		Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tagFromIntent != null) {
			tagTxt = new StringBuilder();
			tagTxt.append("tagFromIntent ").append(tagFromIntent.toString());
		}
		
		// Only ACTION_TECH_DISCOVERED intents are handled, which is the path used before KITKAT.
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			handleTag(tagFromIntent);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-enables only once an adapter has been found. onStart has already called
		// enableReaderMode.
		if (nfcAdapter != null) {
			enableReaderMode();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		disableReaderMode();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		enableReaderMode();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void enableReaderMode() {
		// This runs before nfcAdapter is assigned, so the first call from onCreate sees null and
		// shows no dialog. The call from onStart does show it.
		checkNfcEnabled();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The reader-mode callback runs off the main thread. Skipping the NDEF check hands
				// the tag over without NDEF probing.
				nfcAdapter.enableReaderMode(this, tag -> onTagDiscovered(tag),
						NfcAdapter.FLAG_READER_NFC_A |
									NfcAdapter.FLAG_READER_NFC_B |
									NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
								, null);
			} else {
				// SINGLE_TOP delivers the tag to onNewIntent of this instance. Only IsoDep tags
				// match the filter.
				final Intent intent = new Intent(this, this.getClass()).addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
				final IntentFilter[] filters = new IntentFilter[]{
						new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
				final String[][] techLists = new String[][]{
						new String[]{
								IsoDep.class.getName(),
					}};
				nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
			}
		}
	}
	
	/**
	 * Reader mode callback.
	 * @param tag
	 */
	private void onTagDiscovered(Tag tag) {
		handleTag(tag);
	}
	
	/**
	 * Trying to read tag data
	 * @param tag
	 */
	public void handleTag(Tag tag) {
		
		//(1) First try if there is Mifare Classic number available
		Tag tagCheckMifare = fixMifareTag(tag);
		try {
			if (isSupportedTag(tagCheckMifare)) {
				if (tagCheckMifare.getId() != null) {
					// Uppercase hex of the id, zero padded to two digits per byte.
					cardNumber = toHex(tagCheckMifare.getId());
					returnResult();
					finish();
				}
			}
		} catch (Exception e) {
			// Failures here are only logged, so the card read below still runs.
			Log.e("FoliTCReaderActivity", "Exception when checking Mifare Classic", e);
		}
		
		//(2) Read the card number from the card
		final Tag tagOrig = tag;
		// The read runs on a new thread with the original tag, not the re-created one.
		new Thread(() -> readCard(tagOrig)).start();
	}
	
	private void readCard(Tag tag) {
		DesfireCardReader dc = new DesfireCardReader(tag);
		String card = dc.readCardNumber();
		// An empty string means the read failed.
		if (!card.isEmpty()) {
			StringBuilder cardDataTxt = new StringBuilder();
			cardDataTxt.append("Foli travel card data of ").append(card.length()).append(" bytes. Received data : ").append(card).append("");
			cardNumber = card;
			returnResult();
		} else {
			Log.e("FoliTCReaderActivity", "read failed.");
		}
		
		// Finishes whether or not the read succeeded. On failure, the result set earlier remains.
		finish();
	}
	
	private static String toHex(byte[] bytes) {
		// Signum 1 keeps a high top bit from making the value negative. The width restores leading
		// zeros: {0x04, 0xA1} formats with "%04X" to "04A1".
		BigInteger bi = new BigInteger(1, bytes);
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}
	
	/**
	 * Send back the result to previous upper activity.
	 * ------------------------------------------------------------------------
	 */
	private void returnResult() {
		// An empty number leaves the earlier result untouched.
		if (cardNumber == null || cardNumber.isEmpty()) return;
		
		Intent i = new Intent();
		i.putExtra("card_number", cardNumber);
		setResult(RESULT_OK, i);		
	}
	
	public void onClickCancel(View v) {
        onBackPressed();
	}
}
