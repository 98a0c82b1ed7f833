package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Creates the AppStartViewModel for AppStartActivity.
 */
public class AppStartViewModelFactory implements ViewModelProvider.Factory {

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new AppStartViewModel();
    }
}
