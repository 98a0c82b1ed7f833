/*
 * Describes one payment method with display texts and two lists of payment types. The setters for
 * allowed and excluded types pass through filterSupported, which keeps only types in knownTypes or
 * starting with CREDITCARD or FPS_, so isAllowed can match only such types. The name and
 * description getters fall back to the default texts when their specific value is null.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentMethod implements Serializable {
    /**
     * Shared, mutable list of accepted type names, also read by Product2.stripMethodKeys; editing
     * it changes both filters.
     */
    public static transient String[] knownTypes = {
            "CREDITCARD",
            "IQ_BILLING",
            "IQ_BONUS",
            "OPERATOR",
            "CREDITCARD_ACQUIROPAY",
            "TESTPAY1",
            "TESTPAY3",
            "TESTPAY4",
            "MASTERPASS",
            "PH_MOBILEPAY",
            "CREDITCARD_EDENRED",
            "PIVO",
            "FPS_OPENBANK",
            "FPS_GAZPROM",
            "PLUSID"
    };

    private String defaultName = "";
    private String shortName;
    private String defaultDescription = "";
    private String shortDescription;
    private String id;
    private String name;
    private String description;

    /**
     * Start empty so the getters and isAllowed work before any setter runs.
     */
    private String[] excludedTypes = new String[0];
    private String[] allowedTypes = new String[0];

    /**
     * Keeps input order and duplicates. For example, CREDITCARD_X, FOO, PIVO gives CREDITCARD_X
     * and PIVO, since FOO matches neither a prefix nor a known name. A null array or null element
     * throws NullPointerException.
     */
    private String[] filterSupported(String[] types) {
        ArrayList<String> supportedTypes = new ArrayList<>();

        for (String type : types) {
            boolean trusted = false;

            if (type.startsWith("CREDITCARD") || type.startsWith("FPS_")) {
                trusted = true;
            }

            if (!trusted) {
                for (String knownType : knownTypes) {
                    if (knownType.equals(type)) {
                        trusted = true;
                        break;
                    }
                }
            }

            if (trusted) {
                supportedTypes.add(type);
            }
        }

        return supportedTypes.toArray(new String[supportedTypes.size()]);
    }

    // ------------------------------------------------------------------------

    public PaymentMethod() {
    }

    // ------------------------------------------------------------------------

    public String getDefaultName() {
        return defaultName;
    }

    public String getDefaultDescription() {
        return defaultDescription;
    }

    /**
     * Only null triggers the fallback; an empty shortName is returned as is.
     */
    public String getShortName() {
        if (shortName == null) {
            return defaultName;
        }
        return shortName;
    }

    public String getShortDescription() {
        if (shortDescription == null) {
            return defaultDescription;
        }
        return shortDescription;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        if (name == null) {
            return defaultName;
        }
        return name;
    }

    public String getDescription() {
        if (description == null) {
            return defaultDescription;
        }
        return description;
    }

    public String[] getAllowedTypes() {
        return allowedTypes;
    }

    /**
     * Arrays.asList gives a fixed-size view backed by the internal array, so add or remove throws
     * UnsupportedOperationException.
     */
    public List<String> getAllowedTypesList() {
        return Arrays.asList(allowedTypes);
    }

    public String[] getExcludedTypes() {
        return excludedTypes;
    }

    public List<String> getExcludedTypesList() {
        return Arrays.asList(excludedTypes);
    }

    /**
     * Exact, case-sensitive match against the filtered list; a null type gives false.
     */
    public boolean isAllowed(String type) {
        for (String t : allowedTypes) {
            if (t.equals(type)) {
                return true;
            }
        }

        return false;
    }

    public void notifySelected(String type) {
    }

    public void notifyDeselected(String type) {
    }

    // ------------------------------------------------------------------------

    public void setDefaultName(String defaultName) {
        this.defaultName = defaultName;
    }

    public void setDefaultDescription(String defaultDescription) {
        this.defaultDescription = defaultDescription;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores a new filtered array, not the caller's array.
     */
    public void setAllowedTypes(String[] allowedTypes) {
        this.allowedTypes = filterSupported(allowedTypes);
    }

    public void setExcludedTypes(String[] excludedTypes) {
        this.excludedTypes = filterSupported(excludedTypes);
    }
}
