/*
 * Holds a user profile and also serves as the Session, mapping each Session query onto a profile
 * field. isReady reads newUser, isLocked reads verified, isValid and isActive report password and
 * Google login, getToken returns the customer id, and getEntries returns the providers. Licences
 * live as "_<name>_license" keys in an extras map. Several setters accept a value and discard it.
 */
package app.model;

import api.request.RequestUtils;

import app.auth.Session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class UserProfile extends RequestUtils implements Serializable, Session {
    /**
     * Starts as "" rather than null; PhoneActivationViewModel reads this field as the phone number
     * and checks it with isEmpty.
     */
    private String locale = "";
    private String displayName;
    private String email;
    private String customerId;
    private String phoneNumber;
    private boolean hasGoogleLogin;
    private boolean hasPasswordLogin;
    private boolean verified;

    private String country;

    private ArrayList<PaymentAccount> accounts = new ArrayList<>();
    private ArrayList<String> roles = new ArrayList<>();
    private ArrayList<String> providers = new ArrayList<>();
    private HashMap<String, String> extras;

    @Override
    public boolean isReady() {
        return newUser;
    }
    public void setRoles(ArrayList<String> roles) {
        this.roles = roles;
    }
    @Override
    public boolean isLocked() {
        return verified;
    }

    @Override
    public boolean hasItem(String name) {
        // For example, hasItem("maps") looks up "_maps_license" and is true only when that key
        // maps to a non-null value.
        String itemName = String.format("_%s_license", name);
        return getExtra(itemName) != null;
    }

    public String getExtra(String itemName) {
        // extras is created in the constructor, so this does not fail for a freshly built profile.
        return extras.get(itemName);
    }

    @Override
    public boolean isValid() {
        return hasPasswordLogin;
    }

    @Override
    public boolean isActive() {
        return hasGoogleLogin;
    }



    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getToken() {
        return this.customerId;
    }

    @Override
    public ArrayList<String> getEntries() {
        return providers;
    }

    @SuppressWarnings("EmptyMethod")
    public void setFirstName(String data) { }

    @SuppressWarnings("EmptyMethod")
    public void setLastName(String data) { }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    @SuppressWarnings("EmptyMethod")
    public void setTimezone(String data) { }

    @SuppressWarnings("EmptyMethod")
    public void setCountryName(String data) { }

    public void setNewUser(boolean newUser) { this.newUser = newUser; }

    @SuppressWarnings("EmptyMethod")
    public void setState(String data) { }

    public ArrayList<PaymentAccount> getAccounts() {
        return this.accounts;
    }

    /**
     * extras has to be created here because getExtra and putExtra use it directly.
     */
    public UserProfile() {
        new ArrayList<>();
        extras = new HashMap<>();
        newUser = false;
        new ArrayList<>();
        new ArrayList<>();
    }

    public ArrayList<String> getRoles() {
        return roles;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getLocale() {
        return locale;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCountry() {
        return country;
    }
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }


    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void putExtra(String itemName, String itemTitle) {
    extras.put(itemName, itemTitle);
    }

    @SuppressWarnings("EmptyMethod")
    public void setCity(String data) { }


    @SuppressWarnings("EmptyMethod")
    public void setAddress1(String data) { }

    @SuppressWarnings("EmptyMethod")
    public void setAddress2(String data) { }

    /**
     * Keeps the caller's list, so later changes to it show through getAccounts.
     */
    public void setAccounts(ArrayList<PaymentAccount> accounts) {
        for (PaymentAccount account :
                accounts) {
            "account ".concat(String.valueOf(account.toString()));
        }
        this.accounts = accounts;
    }

    public void setVerified(boolean value) {
        verified = value;
    }

    /**
     * Flags are only ever turned on: ["google"] followed by ["password"] leaves both true. Other
     * strings are ignored, and the providers list is not touched.
     */
    public void setLoginMethods(ArrayList<String> methods) {
        for (String provider :
                methods) {
            if (provider.equals("google")) {
                hasGoogleLogin = true;
            }
            if (provider.equals("password")) {
                hasPasswordLogin = true;
            }

        }
    }

    public void setProviders(ArrayList<String> providers) {
        this.providers = providers;
    }

    @SuppressWarnings("EmptyMethod")
    public void setLostPasswordUsed(Boolean data) { }

    @SuppressWarnings("EmptyMethod")
    public void setReceiptEnabled(boolean data) { }

    @SuppressWarnings("EmptyMethod")
    public void setZip(String data) { }

    @SuppressWarnings("EmptyMethod")
    public void setConsumerNumber(String data) { }

    @SuppressWarnings("EmptyMethod")
    public void setRegistrationStatus(String data) { }

    /**
     * Set to false in the constructor and changed only by setNewUser; isReady reports it.
     */
    private boolean newUser;
}
