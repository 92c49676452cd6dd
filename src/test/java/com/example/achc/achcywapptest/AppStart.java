/*
 * Finds the launcher activity through the package manager, as a home screen would, then starts it.
 * It prints the visible text so the first screen a user sees can be read. The test passes when
 * that text includes the login label.
 */
package com.example.achc.achcywapptest;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.achc.achcywapptest.Activity.loginPageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start command: the launcher activity that the manifest names, shown with what it holds. */
public class AppStart extends ServerTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity in this package that answers MAIN with LAUNCHER and aims the
        // intent at it.
        Intent launch = new Intent(main).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo.getComponentName());
        Activity a = Robolectric.buildActivity(loginPageActivity.class, launch).setup().get();
        assertEquals(loginPageActivity.class.getName(), launch.getComponent().getClassName());
        StringBuilder sb = new StringBuilder();
        dump(a.getWindow().getDecorView(), sb);
        System.out.println("Login screen:\n" + sb);
        assertTrue(sb.toString().contains(a.getString(R.string.lp_login)));
    }

    private static void dump(View v, StringBuilder sb) {
        // Writes one line per visible text view, adding the hint in brackets for an EditText, as
        // in "  EditText: 138 [hint]". Children of a hidden parent are still visited.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            TextView t = (TextView) v;
            String hint = v instanceof EditText && t.getHint() != null ? " [" + t.getHint() + "]" : "";
            sb.append("  ").append(v.getClass().getSimpleName()).append(": ").append(t.getText()).append(hint).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                dump(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
