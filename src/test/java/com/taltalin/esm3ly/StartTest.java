package com.taltalin.esm3ly;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.taltalin.esm3ly.app.StartPointActivity;
import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.lzeezamoduleflux.tutorialsScreen.TutorialsActivity;
import com.taltalin.lzeezamoduleflux.welcomeScreen.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The app's start, as a new user sees it: launcher → splash → welcome and tutorials, skipped →
 * the main screen with the server's categories. Prints each screen and saves its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartReachesMainScreenWithCategories() {
        AppRun.startServer();
        final AppRun app = new AppRun().printing();
        app.start(StartPointActivity.class, null);
        app.until(() -> {
            Activity top = app.top();
            if ((top instanceof WelcomeActivity || top instanceof TutorialsActivity) && !top.isFinishing()) {
                View skip = top.findViewById(R.id.skipButton);
                View next = top.findViewById(R.id.nextButton);
                if (skip.isShown()) {
                    skip.performClick();
                } else if (next.isShown()) {
                    next.performClick();
                }
                // A person's pace: the splash's own delayed routing has run before the next tap.
                AppRun.run(1000);
            }
            return top instanceof MainActivity;
        });
        final MainActivity main = (MainActivity) app.top();
        app.until(() -> {
            ListView list = (ListView) main.findViewById(R.id.contentListView);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        app.show(main);
        assertTrue(AppRun.texts(main.getWindow().getDecorView(), new java.util.ArrayList<String>()).contains("Technology"));
    }
}
