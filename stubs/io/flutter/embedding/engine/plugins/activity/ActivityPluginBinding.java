// Stand-in for the Flutter engine's ActivityPluginBinding: only the members this plugin uses.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {

    /**
     * Only getActivity, unlike Flutter's interface, so a lambda can implement it.
     */
    Activity getActivity();
}
