/*
 * Launches the login activity under Robolectric with native graphics and waits until the app has
 * written the login form to its storage. It then lays the window out at a fixed pixel size, prints
 * the visible texts and writes a PNG of the drawn screen.
 */
package com.lanmedex.sdp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmedex.sdp.Activities.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher against the replacement server, prints what the login
 * screen shows and saves a picture of it as target/login-screen.png. Run with `mvn test -Dtest=StartApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        LoginActivity activity = launch().get();
        waitFor(() -> sdFile("input/Forms/Login.html").exists());
        View root = activity.getWindow().getDecorView();
        // The 822 by 1462 pixels match the configured screen: 411dp and 731dp at xhdpi, which is
        // two pixels per dp. Measuring and laying out by hand gives every view a real size before
        // it is drawn into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1462, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 822, 1462);

        System.out.println("==== Login screen (server " + server.rootUrl() + ") ====");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(822, 1462, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/login-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== picture: " + png.getAbsolutePath() + " ====");
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children. Edit fields are printed with their hint, and other text views only when they hold
     * text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[field] " + field.getText() + (field.getHint() != null ? " (" + field.getHint() + ")" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
