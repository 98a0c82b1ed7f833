package app.api.response;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.PaymentAccount;
import app.model.UserProfile;

public class ConsumerResponseBuilder extends JsonResponseBuilder<UserProfile> {
    /**
     * All string fields are read through this method, so a subclass can change how they are
     * extracted.
     */
    protected String optString(JSONObject json, String name) {
        return json.optString(name);
    }

    @Override
    public UserProfile parse(JSONObject jsonObject) {
        UserProfile person = new UserProfile();

        // Server keys are matched exactly as written. Several setters take a key whose name
        // differs from theirs, e.g. "consumer_str_telephone" feeds setCustomerId.
        person.setEmail(optString(jsonObject, "login_identity"));
        person.setFirstName(optString(jsonObject, "consumer_str_firstname"));
        person.setLastName(optString(jsonObject, "consumer_str_lastname"));
        // optBoolean gives false when the key is missing or not a boolean.
        person.setVerified(jsonObject.optBoolean("consumer_active"));
        person.setPhoneNumber(optString(jsonObject, "consumer_registration"));
        person.setLostPasswordUsed(jsonObject.optBoolean("lostpassword_used", false));
        person.setReceiptEnabled(jsonObject.optBoolean("consumer_bool_receipt"));
        person.setDisplayName(optString(jsonObject, "consumer_str_language"));
        person.setTimezone(optString(jsonObject, "consumer_str_timezone"));
        person.setCountryName(optString(jsonObject, "consumer_str_country"));
        person.setState(optString(jsonObject, "consumer_str_state"));
        person.setCity(optString(jsonObject, "consumer_str_city"));
        person.setAddress1(optString(jsonObject, "consumer_str_address1"));
        person.setAddress2(optString(jsonObject, "consumer_str_address2"));
        person.setZip(optString(jsonObject, "consumer_str_zip"));
        person.setCustomerId(optString(jsonObject, "consumer_str_telephone"));
        person.setConsumerNumber(optString(jsonObject, "consumer_number"));
        person.setRegistrationStatus(optString(jsonObject, "consumer_registration_status"));
        person.setCountry(optString(jsonObject, "consumer_str_ssn"));

        person.setLocale(optString(jsonObject, "consumer_pending_str_telephone"));
        person.setNewUser(jsonObject.optBoolean("consumer_phone_required", false));

        JSONArray accounts = jsonObject.optJSONArray("consumer_account");

        ArrayList<PaymentAccount> paymentAccounts = new ArrayList<>();

        if (accounts != null) {
            for (int i = 0; i < accounts.length(); i++) {
                PaymentAccount account = new PaymentAccount();
                JSONObject jsonAccount = accounts.optJSONObject(i);
                account.setType(jsonAccount.optString("type"));
                account.setNumber(jsonAccount.optString("number"));
                // The account counts as limited whenever "left" is present. When it is absent,
                // optDouble leaves the balance as NaN.
                account.setLimited(jsonAccount.has("left"));
                account.setBalance(jsonAccount.optDouble("left"));
                account.setLimit(jsonAccount.optDouble("limit"));
                // A missing "sign" leaves the account enabled.
                account.setEnabled(jsonAccount.optBoolean("sign", true));
                account.setDisplayName(jsonAccount.optString("description"));

                String unfinished = jsonAccount.optString("unfinished");
                // optString yields "" for a missing key. Boolean.valueOf then gives false; only
                // "true", in any letter case, gives true.
                if (unfinished != null) {
                    try {
                        account.setPrimary(Boolean.valueOf(unfinished));
                    } catch (Exception ignore) {
                    }
                }

                // Position of the account in the received list
                account.setStatus(i);

                paymentAccounts.add(account);
            }
        }
        person.setAccounts(paymentAccounts);

        // Reading consumer_dict_keystore into a dict
        JSONObject keysStore = jsonObject.optJSONObject("consumer_dict_keystore");
        if (keysStore != null) {
            // Every keystore entry is copied into extras as a string, in the order keys() yields
            // them.
            Iterator<String> iter = keysStore.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = keysStore.optString(key);
                person.putExtra(key, value);
            }
        }

        ArrayList<String> roles = new ArrayList<>();
        JSONArray externalIds = jsonObject.optJSONArray("consumer_list_externalid");
        // Roles are set only when the array is present; otherwise the profile keeps its default.
        // Login methods below work the same way.
        if (externalIds != null) {
            for (int i = 0; i < externalIds.length(); i++) {
                String role = externalIds.optString(i);
                if (role != null) {
                    roles.add(role);
                }
            }
            person.setRoles(roles);
        }

        ArrayList<String> providers = new ArrayList<>();
        JSONArray registrationPending = jsonObject.optJSONArray("consumer_registration_pending");
        if (registrationPending != null) {
            for (int i = 0; i < registrationPending.length(); i++) {
                String provider = registrationPending.optString(i);
                if (provider != null) {
                    providers.add(provider);
                }
            }
        }
        // Providers are set even when the array is absent, as an empty list.
        person.setProviders(providers);

        ArrayList<String> authProviders = new ArrayList<>();
        JSONArray authProvidersArray = jsonObject.optJSONArray("consumer_auth_providers");
        if (authProvidersArray != null) {
            for (int i = 0; i < authProvidersArray.length(); i++) {
                String provider = authProvidersArray.optString(i);
                if (provider != null) {
                    authProviders.add(provider);
                }
            }
            person.setLoginMethods(authProviders);
        }

        return person;
    }
}
