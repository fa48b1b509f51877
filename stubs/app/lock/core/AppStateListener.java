// Stand-in for the ad / remote-config SDK's listener: every callback does nothing unless overridden.
package app.lock.core;

public class AppStateListener {

    public void onAdShown(AppTaskInfo appTaskInfo, int reason) {
    }

    public void onAdClosed(AppTaskInfo appTaskInfo, int reason) {
    }

    public void onAppStateChanged(AppTaskInfo appTaskInfo, int state) {
    }

    public void onAppStateRepeated(AppTaskInfo appTaskInfo, int state) {
    }

    public void onStateChanged(AppTaskInfo appTaskInfo, int oldState) {
    }
}
