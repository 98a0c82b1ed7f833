package app.validation;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * A text field must not be blank. validate shows the message as the field's error when the text
 * fails the check and clears the error when it passes.
 */
public class EmptyFieldRule {

    private final String message;

    public EmptyFieldRule(String message) {
        this.message = message;
    }

    /** The check itself; rules for other formats override it. */
    protected boolean check(String text) {
        return !text.trim().isEmpty();
    }

    public boolean validate(TextInputLayout layout) {
        EditText edit = layout.getEditText();
        boolean ok = edit != null && check(edit.getText().toString());
        layout.setError(ok ? null : message);
        return ok;
    }

    public boolean isValid(EditText edit) {
        boolean ok = check(edit.getText().toString());
        edit.setError(ok ? null : message);
        return ok;
    }
}
