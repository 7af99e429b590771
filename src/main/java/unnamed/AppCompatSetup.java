/*
 * Callback that, once its activity's context becomes available, consumes the "androidx:appcompat"
 * entry from the activity's state registry between a begun and a finished scope.
 */
package unnamed;

import com.artykk.vpn.MainActivity;

public final class AppCompatSetup implements Callback {
    public final MainActivity activity;

    public AppCompatSetup(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onAvailable(ContextEvent event) {
        Scope scope = this.activity.scope();
        scope.begin();
        ((Registry) this.activity.stateController.registry).consume("androidx:appcompat");
        scope.finish();
    }
}
