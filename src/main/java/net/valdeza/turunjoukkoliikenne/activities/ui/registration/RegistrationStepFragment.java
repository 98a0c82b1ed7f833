/*
 * Base for registration step fragments, holding a step index that stays -1 until the host sets
 * one.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import androidx.fragment.app.Fragment;

abstract class RegistrationStepFragment extends Fragment {

    private int stepIndex = -1;

    int getStepIndex() {
        return stepIndex;
    }

    void setStepIndex(int index) {
        this.stepIndex = index;
    }
}
