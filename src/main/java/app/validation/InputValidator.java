package app.validation;

import android.content.res.Resources;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * The password field rule: the password must not be empty.
 */
public class InputValidator extends EmptyFieldRule {

    public InputValidator(Resources resources) {
        super(resources.getString(R.string.text_validator_field_empty));
    }

    @Override
    protected boolean check(String text) {
        return !text.isEmpty();
    }
}
