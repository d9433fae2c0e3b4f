/*
 * Starts the manifest's launcher activity under Robolectric and follows each screen it finishes
 * into. It then draws the final window to a PNG and prints its view tree with ids, bounds,
 * visibility and text. main runs the same test through JUnitCore, so it also works as a plain Java
 * program.
 */
package ixlanor.socialpal;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a unit test (the name does not match surefire's *Test pattern): starts the manifest's
 * LAUNCHER activity under Robolectric (and the screen it hands over to), writes a PNG and prints
 * the view tree.
 *   mvn test -Dtest=LaunchApp [-Dlaunch.png=target/launch.png]
 *   mvn test-compile exec:exec            (forks java ... ixlanor.socialpal.LaunchApp)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    public static void main(String[] args) {
        // Only sets a default, so a value given on the command line wins.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(LaunchApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit status 0 on success and 1 on any failure, so a calling script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        // The LAUNCHER category and this app's package narrow the match to this app's entry
        // screen; null means the manifest declares none.
        ResolveInfo info = ctx.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no LAUNCHER activity in the manifest", info);
        String name = info.activityInfo.name;
        System.out.println("Launching " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        intent.setClassName(ctx, name);
        // setup() runs create, start and resume and makes the window visible, so the decor view
        // has a size before it is drawn.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher hands over to another screen (sign-in without a saved user): show that one.
        Intent next;
        // Follows the chain only while the current screen is finishing and started another; it
        // stops at the first screen that stays open or started nothing.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("Handed over to " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextCls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextCls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View decor = activity.getWindow().getDecorView();
        // The decor size comes from the w360dp-h640dp-xhdpi qualifiers on the class; createBitmap
        // throws if either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/launch.png"));
        // A bare file name has no parent, and the PNG is then written to the working directory.
        if (png.getParentFile() != null) png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder tree = new StringBuilder();
        dump(decor, "", tree);
        System.out.print(tree);
        System.out.println("Screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " -> " + png.getAbsolutePath());
    }

    static void dump(View v, String indent, StringBuilder sb) {
        sb.append(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no resource entry and make this lookup throw, so the
                // catch below prints the id in hex instead.
                sb.append(" @id/").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        // Left and top are relative to the parent view, not to the screen.
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() == View.GONE) sb.append(" GONE");
        if (v.getVisibility() == View.INVISIBLE) sb.append(" INVISIBLE");
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Depth-first, with two more spaces of indent per level.
                dump(g.getChildAt(i), indent + "  ", sb);
            }
        }
    }
}
