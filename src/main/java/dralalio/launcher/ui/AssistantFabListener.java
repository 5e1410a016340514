/*
 * Reacts to a floating action button finishing its hide animation by showing the activity's FAB
 * again, but only while the activity is not destroyed and the assistant state still has a FAB
 * icon; any exception goes to ErrorReporter.
 */
package dralalio.launcher.ui;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.ErrorReporter;
import unnamed.LauncherToolbarState;

class AssistantFabListener extends FloatingActionButton.OnVisibilityChangedListener
{
    final HomeActivity activity;
    final LauncherToolbarState assistantState;

    AssistantFabListener(HomeActivity activity, LauncherToolbarState assistantState)
    {
        this.activity = activity;
        this.assistantState = assistantState;
    }

    @Override
    public void onHidden(FloatingActionButton fab)
    {
        try
        {
            if (!activity.destroyed && assistantState.getHasFabIcon())
            {
                activity.fab.show();
            }
        }
        catch (Exception exception)
        {
            ErrorReporter.report(exception);
        }
    }
}
