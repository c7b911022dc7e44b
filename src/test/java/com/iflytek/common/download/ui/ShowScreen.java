/*
 * Launches DownloadListActivity with the package's launch intent, runs everything it posted on the
 * main looper, prints the class name the intent names, and then prints each visible TextView's
 * text by walking the view tree depth-first from the decor view.
 */
package com.iflytek.common.download.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric stands in for Android, launches the screen as the launcher
 * does and prints every text it shows, top to bottom. Run it with mvn test -Dtest=ShowScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DownloadListActivity activity = Robolectric.buildActivity(DownloadListActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("=== " + launch.getComponent().getClassName());
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree, even if its children
        // are set visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a Button, prints its text here; a TextView is never a
        // ViewGroup, so no branch is lost.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
