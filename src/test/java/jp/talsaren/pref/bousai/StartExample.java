/*
 * Runs the app once under Robolectric with native graphics and reports its first screen. main runs
 * the single test through JUnitCore and turns its outcome into the process exit status. start
 * prepares permissions and a location through AppHost, launches, and waits for the first screen.
 * It then walks the decor view twice: once to print its texts, and once to end animations before
 * drawing the whole tree into a bitmap saved as PNG.
 */
package jp.talsaren.pref.bousai;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not a test: it does the host's part of launching the app, as Android does on a phone,
 * here under Robolectric. It starts the replacement server, grants the location permissions, gives a
 * location in the prefecture, launches MainActivity (MainApplication first), lets the app run until
 * its first screen is up, prints the texts that the screen shows and saves a picture of it as
 * target/start-screen.png. README: `mvn -B -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    /**
     * Exit status is 0 only when the test passed; every failure's stack trace goes to stderr
     * before the exit.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.grantLocationAndNotifications();
        host.locate(33.2382, 131.6126);
        Activity activity = host.launch();
        // The wait is bounded at 30000 ms, and the texts are read only after it, so they come from
        // the first screen and not from an earlier frame.
        host.runUntil(() -> host.firstScreenIsUp(), 30000);

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("The first screen shows:");
        for (String text : texts) {
            System.out.println("  " + text);
        }

        View root = activity.getWindow().getDecorView();
        // a view that has faded out is drawn by its parent until its animation has run: end them
        endAnimations(root);
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height; a decor view never laid out, at 0x0, gives a 1x1 picture.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target directory must already
        // exist, since FileOutputStream does not create it.
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + file.getPath());
    }

    /**
     * Walks depth first: cancel ends the running animation, and clearAnimation detaches it so the
     * following draw renders each view in its resting state.
     */
    private static void endAnimations(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().cancel();
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Pre-order walk in child order. The early return prunes the whole subtree of a view that is
     * not VISIBLE. Empty texts are skipped, and duplicate texts are kept in the order found.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
