/*
 * A WebView that grabs focus on touch and reports itself as a text editor, so page inputs can
 * raise the soft keyboard even inside a dialog. It also loads a blank page on request.
 */
package com.synelix.commonlib;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class FocusableWebView extends WebView {
    public Dialog myDialog;
    public boolean isFristTime = true;

    public FocusableWebView(Context context) {
        super(context);
    }

    public FocusableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Loading this clears the page without destroying the view, so it can be reused.
     */
    public static final String BLANK_PAGE_URL = "about:blank";

    public void loadBlankPage() {
        loadUrl(BLANK_PAGE_URL);
    }

    // Lets the soft keyboard open for inputs in the page
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    // Takes focus on touch so text input works, e.g. inside a dialog
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both down and up request focus, so a tap still pulls focus here if another view took it
        // mid-gesture. The event always goes on to super, so scrolling and links keep working.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!hasFocus()) {
                    requestFocus();
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
