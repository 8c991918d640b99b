package cn.tormero.law;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.tormero.law.model.user.LoginInfo;
import cn.tormero.law.stubs.LawServer;
import cn.tormero.law.utils.user.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the stand-in server behind the proxy setting, and the app's screens under Robolectric. */
public final class Screens {
    static {
        serve();
    }

    private Screens() {
    }

    /** Starts the stand-in once per JVM and points the proxy setting at it. */
    public static void serve() {
        try {
            System.setProperty("http.proxyPort", String.valueOf(LawServer.start(0)));
            System.setProperty("http.proxyHost", "127.0.0.1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the background work that posts to it has been quiet a while. */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 700) {
            if (!main.isIdle()) {
                main.idle();
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Creates, starts and resumes the activity the intent names, then lets its background work finish. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The screen that the activity opened last, started as the app would. */
    public static <T extends Activity> T next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Logs the stand-in's user in as LoginActivity does on success. */
    public static void loginAs(int userID, String loginName, String realName) {
        LoginInfo info = new LoginInfo();
        info.userID = userID;
        info.loginName = loginName;
        info.realName = realName;
        info.token = "";
        User.saveLoginInfo(RuntimeEnvironment.getApplication(), info);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A row of a list, as its adapter holds it (a SimpleAdapter's map). */
    public static Map<?, ?> row(ListView list, int position) {
        return (Map<?, ?>) list.getAdapter().getItem(position);
    }

    public static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The texts that the views under root show, each with its view's kind. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return texts;
        if (root instanceof TextView) {
            TextView view = (TextView) root;
            CharSequence text = view.getText().length() > 0 ? view.getText() : view.getHint();
            if (text != null && text.length() > 0) texts.add(root.getClass().getSimpleName() + ": " + text);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }
}
