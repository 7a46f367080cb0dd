package it.printo.prdsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches MainActivity as Android's launcher would, with Robolectric as the
 * host and the stand-in web service behind the app's URLs. It runs the looper and the background
 * tasks, starts each activity the app asks for, prints browser intents instead of opening them, and
 * ends when no new screen opens for 5 s; then it prints each screen's title and texts and saves a
 * PNG of it under target/screens. README: bash stubs/server/run.sh mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Activity> lScreens = new ArrayList<Activity>();
        lScreens.add(open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        long lLast = System.currentTimeMillis();
        while (System.currentTimeMillis() - lLast < 5000) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent itNext = shadowOf(app).getNextStartedActivity();
            if (itNext == null) continue;
            if (Intent.ACTION_VIEW.equals(itNext.getAction())) {
                System.out.println("browser: " + itNext.getDataString());
            } else {
                lScreens.add(open(itNext));
                lLast = System.currentTimeMillis();
            }
        }
        new File("target/screens").mkdirs();
        for (int iI = 0; iI < lScreens.size(); iI++) {
            Activity activity = lScreens.get(iI);
            String sName = (iI + 1) + "-" + activity.getClass().getSimpleName();
            System.out.println("== " + sName + ": " + activity.getTitle());
            printTexts(activity.findViewById(android.R.id.content));
            View vRoot = activity.getWindow().getDecorView();
            Bitmap bmScreen = Bitmap.createBitmap(vRoot.getWidth(), vRoot.getHeight(), Bitmap.Config.ARGB_8888);
            vRoot.draw(new Canvas(bmScreen));
            try (FileOutputStream fosPng = new FileOutputStream("target/screens/" + sName + ".png")) {
                bmScreen.compress(Bitmap.CompressFormat.PNG, 100, fosPng);
            }
        }
    }

    private Activity open(Intent itScreen) throws ClassNotFoundException {
        Class<? extends Activity> cScreen = Class.forName(itScreen.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("start: " + cScreen.getSimpleName() + (itScreen.getExtras() == null ? "" : " " + itScreen.getExtras()));
        return Robolectric.buildActivity(cScreen, itScreen).setup().get();
    }

    private void printTexts(View vView) {
        if (vView.getVisibility() != View.VISIBLE) return;
        if (vView instanceof TextView && ((TextView) vView).getText().length() > 0) {
            System.out.println("  " + ((TextView) vView).getText());
        }
        if (vView instanceof ViewGroup) {
            for (int iI = 0; iI < ((ViewGroup) vView).getChildCount(); iI++) printTexts(((ViewGroup) vView).getChildAt(iI));
        }
    }
}
