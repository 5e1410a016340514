/*
 * Finishes the launcher's first-start setup for a MainViewModel. requestStart launches
 * FirstStartTask only when the setup was not restored. applyResult, given a task result, sets
 * finished to true, marks the launcher state loaded, clears the save store cache and saves the
 * result's system state. completeSetup resumes the screen manager, persists the selection on a
 * fresh setup, unlocks transitions, shows screen 0 and clears the loader.
 */
package unnamed;

import dralalio.launcher.core.MainViewModel;

public class SetupHelper {
    public MainViewModel launcher;
    public final androidx.lifecycle.MutableLiveData<Float> progress = new androidx.lifecycle.MutableLiveData<>();
    public final androidx.lifecycle.MutableLiveData<Boolean> finished = new androidx.lifecycle.MutableLiveData<>();

    private final boolean restored;

    public SetupHelper(MainViewModel launcher, boolean restored) {
        this.launcher = launcher;
        this.restored = restored;
    }

    public void completeSetup() {
        final LauncherScreenManager screenManager = launcher.screenManager;
        screenManager.onResume();

        // Only a fresh setup writes the pinned items and the two preference values; a restored one
        // leaves them as they are.
        if (!restored) {
            // save the selected items
            launcher.feedManager.getPinnedFeedData().setItems(screenManager.selectedItemInfos());
            // apply() queues the preference write asynchronously, so completeSetup does not wait
            // for storage.
            launcher.prefs
                    .edit()
                    .putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 168)
                    .putInt("dralalio.launcher.key.BOOT_STATE", 1)
                    .apply();
        }

        screenManager.setTransitionsLocked(false);
        screenManager.switchToScreen(0, true);

        launcher.launcherState.setLoader(null);
    }

    public void applyResult(FirstStartTask.TaskResult result) {
        finished.setValue(true);
        launcher.launcherState.setLoaded(true);
        launcher.saveStore.clearCache();
        result.getSystemState().saveState();
    }

    public boolean isRestored() {
        return restored;
    }

    public void requestStart() {
        if (!restored) {
            FirstStartTask.Companion.start(launcher, this);
        }
    }
}
