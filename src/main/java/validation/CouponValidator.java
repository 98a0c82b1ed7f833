package validation;

import app.validation.EmptyFieldRule;

/**
 * A coupon or share code: not blank and at least minLength characters long; the field shows the
 * message while it fails.
 */
public class CouponValidator extends EmptyFieldRule {

    private final int minLength;

    public CouponValidator(String message, int minLength) {
        super(message);
        this.minLength = minLength;
    }

    @Override
    protected boolean check(String text) {
        return super.check(text) && text.length() >= minLength;
    }
}
