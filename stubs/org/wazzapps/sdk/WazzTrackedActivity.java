// Stand-in for the Wazz Apps ad SDK (org.wazzapps.sdk), which is not to be had here:
// the interface MainActivity implements so the SDK can name the screen it tracks.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}
