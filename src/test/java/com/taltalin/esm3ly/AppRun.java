/*
 * Keeps a stack of Robolectric activity controllers, with a matching list of request codes, and
 * moves the app between screens the way the system would. start pushes the first activity. follow
 * runs on every round of until: it either pushes the activity the top one started, or pops a
 * finished top, passes its result down when it was started for a result, and resumes the activity
 * below. run advances the main looper in 50 ms steps with short real sleeps, so replies from
 * worker threads get posted and handled. The static helpers find, fill, click and read views, and
 * account turns a LoginManager callback into a blocking return value.
 */
package com.taltalin.esm3ly;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import com.taltalin.esm3ly.app.mainScreen.MainActivity;
import com.taltalin.lzeezamoduleflux.core.callbacks.LoginCallback;
import com.taltalin.lzeezamoduleflux.core.models.User;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric the way a launcher does: the activities it starts are created in
 * turn, a finished activity's result goes back to the one that started it, and each new screen can
 * be printed and saved as a PNG. Also starts the stub server and points the app at it.
 */
public class AppRun {

    /**
     * Created on the first startServer call and kept for the rest of the JVM, so every test and
     * test class talks to the same server.
     */
    private static StubServer server;

    /**
     * Back stack, oldest first; top() reads its last entry. Every push and pop also changes
     * requestCodes at the same index, and the code follow delivers depends on the two lists
     * staying aligned.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Request code per stack entry; start stores -1, and follow delivers no result for a negative
     * code.
     */
    private final List<Integer> requestCodes = new ArrayList<>();
    private boolean print;
    /**
     * Incremented before use, so the first screenshot of each AppRun is numbered 01.
     */
    private int shots;

    /** Starts the stub server once and points both of the app's hosts at it. */
    public static String startServer() {
        try {
            if (server == null) {
                server = StubServer.start(0);
            }
        } catch (IOException e) {
            // Wrapped so callers such as a JUnit setUp need no throws clause.
            throw new IllegalStateException(e);
        }
        // Written on every call, not only when the server is created, so a test that changed the
        // property is pointed back at the running server by the next call.
        System.setProperty("esm3ly.server", server.baseUrl());
        return server.baseUrl();
    }

    public AppRun printing() {
        // Applies only to activities pushed afterwards; ones already on the stack are not shown.
        print = true;
        return this;
    }

    public <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        push(Robolectric.buildActivity(activityClass, intent), -1);
        return activityClass.cast(top());
    }

    public Activity top() {
        // Null on an empty stack; until(Class) then keeps waiting, since isInstance(null) is
        // false.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the main looper run for the given time while background threads work. */
    public static void run(long millis) {
        // Rounds up to whole 50 ms steps: run(120) makes three steps, which is 150 ms of looper
        // time and about 15 ms of real sleep.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The real sleep gives worker threads, such as network calls to the stub server,
                // time to post their results before the next idle runs them.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Follows started and finished activities until the condition holds or ten seconds pass. */
    public void until(Callable<Boolean> condition) {
        // Each of the 400 rounds first moves through any screen change, then checks the condition,
        // then advances the looper by one 50 ms step.
        for (int i = 0; i < 400; i++) {
            follow();
            try {
                // A condition that throws, for example because a list isn't built yet, counts as
                // not met rather than failing the test.
                if (condition.call()) {
                    return;
                }
            } catch (Exception ignored) {
            }
            run(50);
        }
        fail("condition not met; top is " + top());
    }

    public <T extends Activity> T until(final Class<T> activityClass) {
        until(() -> activityClass.isInstance(top()));
        return activityClass.cast(top());
    }

    /** Creates each activity that the top one started, and returns results of finished ones. */
    public void follow() {
        // Idling first runs posted work, so a startActivity or finish posted to the main looper is
        // seen before the top is read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = top();
        if (top == null) {
            return;
        }
        // Reading the next started activity takes it off the shadow's queue, so each one is pushed
        // only once.
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        // An intent with no component, such as an implicit share or view intent, is left here;
        // tests read those with getNextStartedActivity.
        if (next != null && next.intent.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Read before push, because push pauses the current top.
                boolean finishing = top.isFinishing();
                push(Robolectric.buildActivity(cls, next.intent), next.requestCode);
                // An activity that starts another and finishes itself in the same step is taken
                // out from under the new top; after the push it sits at size - 2 in both lists.
                if (finishing) {
                    stack.remove(stack.size() - 2);
                    requestCodes.remove(requestCodes.size() - 2);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else if (top.isFinishing()) {
            // Only one activity is popped per call; until keeps calling follow, so a chain of
            // finishing activities unwinds over several rounds.
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            // The finished activity completes its lifecycle before its parent gets the result and
            // resumes.
            done.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Activity parent = top();
                if (requestCode >= 0) {
                    shadowOf(parent).callOnActivityResult(requestCode, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                // The parent was paused when the child was pushed, so it is resumed here.
                stack.get(stack.size() - 1).resume();
            }
        }
    }

    private void push(ActivityController<? extends Activity> controller, int requestCode) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        stack.add(controller);
        requestCodes.add(requestCode);
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller.setup();
        // 300 ms of looper time lets the new screen's first posted work and early replies arrive
        // before it is printed or inspected.
        run(300);
        if (print) {
            show(controller.get());
        }
    }

    /** Prints the activity's name and visible texts, and saves its screen under target/screens. */
    public void show(Activity activity) {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third screenshot of a MainActivity is 03-MainActivity.png; a new AppRun
        // starts again at 01 and overwrites files of the same name.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        // A root that hasn't been laid out reports 0, and createBitmap rejects zero sizes, so 480
        // by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("   screenshot " + file.getPath());
    }

    public static View header(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.menuNavigation)).getHeaderView(0);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Walks the tree depth-first in child order, collecting the non-empty text of every visible
     * TextView, buttons and edit fields included. Returns the list it was given, so callers can
     * pass a new list and use the result directly.
     */
    public static List<String> texts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    /** Closes every activity still open, newest (the resumed one) first, so none stays on the shared buses. */
    public void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            // Only the newest entry is resumed and needs pausing; the others were paused when
            // covered and go straight to stop and destroy.
            ActivityController<? extends Activity> controller = stack.get(i);
            (i == stack.size() - 1 ? controller.pause() : controller).stop().destroy();
        }
        stack.clear();
        requestCodes.clear();
    }

    /** Runs a call of the app's LoginManager: the user it signs up or logs in, or its error message. */
    public static Object account(Consumer<LoginCallback> call) {
        // The future keeps the first completion; a later callback changes nothing.
        final CompletableFuture<Object> result = new CompletableFuture<>();
        call.accept(new LoginCallback() {
            @Override
            public void onLoginDone(User user) {
                result.complete(user);
            }

            @Override
            public void onError(String message) {
                result.complete(message);
            }
        });
        try {
            // get blocks the calling thread without running the main looper, so a callback posted
            // to the main looper could not arrive within the ten seconds.
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
