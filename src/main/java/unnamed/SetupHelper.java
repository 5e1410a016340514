package unnamed;

import dralalio.launcher.core.MainViewModel;

import java.util.Collections;

/**
 * Drives first-run setup. When restored is true, selection saving and the first-start task are
 * skipped.
 */
public class SetupHelper {
    public MainViewModel launcher;
    public final androidx.lifecycle.p<Float> progress = new androidx.lifecycle.p<>();
    public final androidx.lifecycle.p<Boolean> finished = new androidx.lifecycle.p<>();

    private final boolean restored;

    public SetupHelper(MainViewModel launcher, boolean restored) {
        this.launcher = launcher;
        this.restored = restored;
    }

    public void completeSetup() {
        final LauncherScreenManager screenManager = launcher.screenManager;
        // Resumes the screen manager before saving, so the selected items are read from the
        // current state.
        screenManager.onResume();

        if (!restored) {
            // save the selected items
            launcher.repository.getStore().saveItems(screenManager.getSelectedItemInfos());
            // The count comes from the store after saving, so it matches what was actually
            // persisted.
            launcher.itemCounter.setCount(launcher.repository.getStore().getItems().size());
            launcher.preferences
                    .edit()
                    .putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 168)
                    .putInt("dralalio.launcher.key.BOOT_STATE", 1)
                    .apply();
        }

        screenManager.setTransitionsLocked(false);
        screenManager.switchToScreen(0, true);

        // Clears the holder so setup is treated as finished.
        launcher.setupHolder.set((SetupHelper) null);
    }

    public void applyResult(FirstStartTask.TaskResult result) {
        // Replaces all repository contents with only the app list from the result. The other two
        // collections are emptied.
        launcher.repository.replaceAll(Collections.emptyList(), result.getAppList(), Collections.emptyList());
        finished.b(true);
        launcher.launcherState.setLoaded(true);
        launcher.dataCache.flush();
        // Completion is signalled last, after state is marked loaded and the cache is flushed.
        result.getCompletion().complete();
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
