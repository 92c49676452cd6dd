/*
 * Each screen gets an activity reference and a Handler in onCreate. initToolbar finds the first
 * Toolbar under the content view and keeps its parts. The setters act on those kept views and
 * silently do nothing while one is null, either because initToolbar has not run yet or because it
 * found no match. So initToolbar has to be called before setToolbarTitle, setToolbarNavIcon and
 * addToolbarRightFrame.
 */
package com.example.achc.achcywapptest.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * The screens' common base: a layout's own Toolbar holds a back ImageButton, a title TextView and
 * a right-hand FrameLayout, found by their kind, since the layouts give them several ids.
 */
public class BaseActivity extends AppCompatActivity {
    protected Activity activity;
    protected Handler handler;
    private ImageButton toolbarBack;
    private TextView toolbarTitleView;
    private FrameLayout toolbarRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // new Handler() binds to the calling thread's looper, which here is the main thread.
        handler = new Handler();
    }

    /**
     * This is an empty hook that onCreate here never calls; the screens call it themselves after
     * setContentView and binding.
     */
    protected void initial() {
    }

    protected void initToolbar() {
        Toolbar toolbar = find((ViewGroup) findViewById(android.R.id.content), Toolbar.class, true);
        if (toolbar == null) {
            return;
        }
        toolbarBack = find(toolbar, ImageButton.class, false);
        toolbarTitleView = find(toolbar, TextView.class, false);
        toolbarRight = find(toolbar, FrameLayout.class, false);
        // The default finish() click is added only when the button has no listener yet, so a
        // listener set earlier is kept.
        if (toolbarBack != null && !toolbarBack.hasOnClickListeners()) {
            toolbarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /** The first view of that kind, looking into frames only when asked (a toolbar's right frame holds views). */
    private static <T extends View> T find(ViewGroup group, Class<T> type, boolean intoFrames) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A match is returned before its children are searched. So with intoFrames false, a
            // FrameLayout search stops at the first frame met, and views inside frames are never
            // returned for the other types.
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup && (intoFrames || !(child instanceof FrameLayout))) {
                T found = find((ViewGroup) child, type, intoFrames);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void setToolbarTitle(String title) {
        if (toolbarTitleView != null) {
            toolbarTitleView.setText(title);
        }
    }

    protected void setToolbarNavIcon(int resId) {
        if (toolbarBack != null) {
            toolbarBack.setImageResource(resId);
        }
    }

    protected void addToolbarRightFrame(View view) {
        if (toolbarRight != null) {
            toolbarRight.addView(view);
        }
    }
}
