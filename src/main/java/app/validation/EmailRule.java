package app.validation;

import java.util.regex.Pattern;

/**
 * A text field must hold an e-mail address (name@domain.tld).
 */
public class EmailRule extends EmptyFieldRule {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public EmailRule(String message) {
        super(message);
    }

    @Override
    protected boolean check(String text) {
        return EMAIL.matcher(text.trim()).matches();
    }
}
