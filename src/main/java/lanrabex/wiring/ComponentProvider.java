package lanrabex.wiring;

import androidx.annotation.NonNull;

/**
 * Hands out the library's AppComponent, creating it on first use.
 */
public interface ComponentProvider {

    @NonNull
    AppComponent get();
}
