/*
 * Checks the home, law search, class picker, reward and about screens under Robolectric against
 * the law data that LawServer serves. Each test starts screens through Screens, acts on their
 * views, and then reads the next started intent, list rows, clipboard or latest toast. One test
 * adds rows to LawServer's static list by reflection and removes them in a finally block, so the
 * later tests see the original data.
 */
package cn.tormero.law;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.tormero.law.activity.AboutActivity;
import cn.tormero.law.activity.MainActivity;
import cn.tormero.law.activity.RewardActivity;
import cn.tormero.law.activity.law.DetailActivity;
import cn.tormero.law.activity.law.SearchActivity;
import cn.tormero.law.activity.law.SelectClassActivity;
import cn.tormero.law.activity.user.UserActivity;
import cn.tormero.law.stubs.LawServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LawScreensTest {
    /**
     * Application context used to build intents for the screens.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the search screen with one extra, such as "keyword" or "class_no", and waits until its
     * first load has finished.
     */
    private SearchActivity search(String extra, String value) {
        return Screens.start(new Intent(app, SearchActivity.class).putExtra(extra, value));
    }

    @Test
    public void homeShowsTotalNoticeSearchesAndCopiesLink() {
        Screens.loginAs(1, "zhangsan", "张三");
        MainActivity main = Screens.start(MainActivity.class);
        assertEquals("13", Screens.text(main, R.id.total_tv));
        assertEquals("欢迎使用法律条文查询！条文内容仅供学习参考。\n如有疑问，请在“我的-留言”中反馈。", Screens.text(main, R.id.notice_tv));
        Screens.click(main, R.id.search_btn);
        // An empty keyword is refused with a toast and starts no screen.
        assertEquals("未输入搜索关键词", ShadowToast.getTextOfLatestToast());
        Screens.type(main, R.id.keyword_et, "定金");
        Screens.click(main, R.id.search_btn);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // The keyword reaches the search screen as the "keyword" extra.
        assertEquals("定金", next.getStringExtra("keyword"));
        Screens.click(main, R.id.copy_tv);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping copy_tv places the download address on the clipboard.
        assertEquals("http://service.example/download/law.apk", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void keywordSearchListsMatchesAndOpensDetail() {
        SearchActivity s = search("keyword", "试用期");
        ListView list = s.findViewById(R.id.list);
        // Two laws match 试用期; they are listed in the server's order, and the total view agrees.
        assertEquals(2, list.getCount());
        assertEquals("劳动合同，试用期，劳动合同期限", Screens.row(list, 0).get("class_name"));
        assertEquals("劳动合同，试用期，工资", Screens.row(list, 1).get("class_name"));
        assertEquals("2", Screens.text(s, R.id.total_tv));
        Screens.tap(list, 1);
        // Tapping row 1 opens its detail screen with the full article text.
        DetailActivity detail = Screens.next(s);
        assertEquals("劳动者在试用期的工资不得低于本单位相同岗位最低档工资的百分之八十。", Screens.text(detail, R.id.content));
        synchronized (LawServer.class) { // the first search is still waiting when the second starts
            Screens.type(s, R.id.keyword_et, "试用期");
            s.findViewById(R.id.search_btn).performClick();
            Screens.type(s, R.id.keyword_et, "宇宙飞船");
            s.findViewById(R.id.search_btn).performClick();
        }
        // Only the last search may decide what the screen shows, so the empty-result view is
        // visible and the total is 0.
        Screens.settle();
        assertEquals(View.VISIBLE, s.findViewById(R.id.nocontent).getVisibility());
        assertEquals("0", Screens.text(s, R.id.total_tv));
    }

    @Test
    public void searchLoadsNextPageWhenScrollStopsOnLastRow() throws Exception {
        // A run-unique keyword, kept to at most eight digits after "pg", so the added rows match
        // only this search.
        String kw = "pg" + System.nanoTime() % 100000000;
        // Builds 501 LawServer$Law rows by reflection, setting every String field to the keyword
        // except cls, which gets a class number; every row therefore matches the search.
        List<Object> laws = ReflectionHelpers.getStaticField(LawServer.class, "laws");
        Constructor<?> make = Class.forName(LawServer.class.getName() + "$Law").getDeclaredConstructor();
        make.setAccessible(true);
        List<Object> added = new ArrayList<>();
        for (int i = 0; i < 501; i++) {
            Object law = make.newInstance();
            for (Field f : law.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (f.getType() == String.class) f.set(law, f.getName().equals("cls") ? "100001001" : kw);
            }
            added.add(law);
        }
        synchronized (LawServer.class) { laws.addAll(added); }
        try {
            SearchActivity s = search("keyword", kw);
            ListView list = s.findViewById(R.id.list);
            // The first page holds 500 of the 501 rows, leaving one row for the next page.
            assertEquals(500, list.getCount());
            // Scrolls so that row 499, the last loaded row, is visible, because the next page is
            // requested only when scrolling stops there.
            list.setSelection(499);
            Screens.settle();
            assertEquals(499, list.getLastVisiblePosition());
            // The listener is read from ListView's private field so that the idle scroll state can
            // be sent to it directly.
            AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
            String port = System.getProperty("http.proxyPort");
            // Binding port 0 and then closing the socket gives a port with nothing listening, so
            // the next request through the proxy fails.
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
            l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Screens.settle();
            // The proxy is restored before the retry.
            System.setProperty("http.proxyPort", port);
            assertEquals("数据加载错误", ShadowToast.getTextOfLatestToast());
            // After the failed load, paging must still work: the next idle event loads the 501st
            // row.
            l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Screens.settle();
            assertEquals(501, list.getCount());
        } finally {
            synchronized (LawServer.class) { laws.removeAll(added); }
        }
    }

    @Test
    public void classPickReturnsOrSearchesTheClass() {
        SelectClassActivity pick = Screens.start(SelectClassActivity.class);
        ListView list = pick.findViewById(R.id.list);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(Screens.row(list, i).get("name"));
        // Child classes are indented with two ideographic spaces under their parent, and 所有 comes
        // first.
        assertEquals(Arrays.asList("所有", "民事法律", "　　合同", "　　婚姻家庭", "　　继承", "劳动法律",
                "　　劳动合同", "　　工伤保险", "刑事法律", "　　刑法总则"), names);
        // Without a "type" extra, picking row 2 (合同) returns its class_no to the caller instead of
        // opening a screen.
        Screens.tap(list, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("100001001", shadowOf(pick).getResultIntent().getStringExtra("class_no"));
        // With type "main", picking row 7 (工伤保险) opens a search for that class.
        pick = Screens.start(new Intent(app, SelectClassActivity.class).putExtra("type", "main"));
        Screens.tap((ListView) pick.findViewById(R.id.list), 7);
        SearchActivity s = Screens.next(pick);
        assertEquals("100002002", s.getIntent().getStringExtra("class_no"));
        list = s.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("工伤保险，工伤认定", Screens.row(list, 0).get("class_name"));
        assertEquals("工伤保险，工伤，停工留薪", Screens.row(list, 1).get("class_name"));
    }

    /**
     * Deletes any earlier copy first, so the byte comparison shows that the action wrote the file;
     * the saved file must equal the PNG in src/main/res/raw.
     */
    private void assertSaved(String name, Runnable action) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name + ".png");
        file.delete();
        action.run();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw", name + ".png")), Files.readAllBytes(file.toPath()));
        assertEquals("二维码已保存到 " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qrCodesSaveAndAboutOpensAndCloses() throws Exception {
        Screens.loginAs(1, "zhangsan", "张三");
        RewardActivity reward = Screens.start(RewardActivity.class);
        assertSaved("reward_qrcode", () -> reward.findViewById(R.id.qrcode).performClick());
        MainActivity main = Screens.start(MainActivity.class);
        // On the home screen, the download QR code is saved by a long press on copy_iv.
        assertSaved("download_qrcode", () -> main.findViewById(R.id.copy_iv).performLongClick());
        Screens.click(main, R.id.about);
        AboutActivity about = Screens.next(main);
        Screens.click(about, R.id.back);
        assertTrue(about.isFinishing());
        UserActivity user = Screens.start(UserActivity.class);
        // Row 4 of the user menu opens the about screen.
        Screens.tap((ListView) user.findViewById(R.id.list), 4);
        assertTrue(Screens.next(user) instanceof AboutActivity);
    }
}
