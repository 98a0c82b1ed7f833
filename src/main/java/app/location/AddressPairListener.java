package app.location;

import android.location.Address;

public interface AddressPairListener {
    /**
     * Both addresses arrive in one call; the first is the current one.
     */
    void onAddressesChanged(Address current, Address addressB);
}
