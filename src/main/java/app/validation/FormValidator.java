package app.validation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its rules on a field in the order they were added and stops at the first that fails, so
 * the field shows that rule's message.
 */
public class FormValidator {

    private final List<EmptyFieldRule> rules = new ArrayList<>();

    public void addRule(EmptyFieldRule rule) {
        rules.add(rule);
    }

    public boolean validate(TextInputLayout layout) {
        for (EmptyFieldRule rule : rules) {
            if (!rule.validate(layout)) {
                return false;
            }
        }
        return true;
    }
}
