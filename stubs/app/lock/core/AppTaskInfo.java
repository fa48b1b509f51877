// Stand-in for the ad / remote-config SDK's task info passed to AppStateListener (the ad or app task type).
package app.lock.core;

public class AppTaskInfo {
    private int type;

    public AppTaskInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
