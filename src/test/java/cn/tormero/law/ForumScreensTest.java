/*
 * Drives the forum screens under Robolectric, with HTTP going through the proxy properties that
 * Screens points at LawServer. Each test first saves a login, then taps through boards, topic
 * lists, posting, replying, finishing and deleting, reading the rows back as SimpleAdapter maps.
 * Results between screens are handed over by hand with receiveResult. openTopic stores the board
 * and the intent it started in fields, so topicDetail can return the detail screen's result to
 * that same board afterwards.
 */
package cn.tormero.law;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.tormero.law.activity.forum.DetailActivity;
import cn.tormero.law.activity.forum.ForumActivity;
import cn.tormero.law.activity.forum.ListActivity;
import cn.tormero.law.activity.forum.PostActivity;
import cn.tormero.law.activity.forum.ReplyActivity;
import cn.tormero.law.activity.forum.SelectPartakeActivity;
import cn.tormero.law.model.forum.TopicInfo;
import cn.tormero.law.stubs.LawServer;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.forum.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Topic endpoint used for direct API calls, which travel through the same proxy settings as
     * the app's own requests.
     */
    private static final String TOPIC = "http://backend.example/api/forum/topic.ashx";
    /**
     * Set by openTopic, which records the board it opened and the intent that started the detail
     * screen.
     */
    private ListActivity board;
    private Intent opened;

    @Test
    public void boardsAndCounts() throws Exception {
        Screens.loginAs(1, "zhangsan", "张三");
        // Per-board totals are read from the API, so the count views are checked against the
        // server's current data rather than fixed numbers.
        JSONObject total = Helper.getResultInfo(Helper.httpGet(TOPIC, "total", null)).result.getJSONObject(0);
        ForumActivity forum = Screens.start(ForumActivity.class);
        ListView list = forum.findViewById(R.id.list);
        String[] names = {"劳动纠纷", "婚姻家庭", "综合交流"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], Screens.row(list, i).get("name"));
            assertEquals("版主：李四", Screens.row(list, i).get("moderatior"));
        }
        int[] counts = {R.id.total1, R.id.total2, R.id.total3};
        // total1 to total3 of the first result object belong to the three boards in list order.
        for (int i = 0; i < 3; i++) assertEquals(total.getString("total" + (i + 1)), Screens.text(forum, counts[i]));
        ListActivity topics = openBoard(forum, 0);
        assertEquals("劳动纠纷", Screens.text(topics, R.id.forumname));
        assertTrue(titles(topics).contains("试用期被辞退能要求赔偿吗"));
        // A topic from another board must not appear here, which checks that the list is filtered
        // by board.
        assertFalse(titles(topics).contains("离婚冷静期怎么计算"));
    }

    @Test
    public void postTopic() throws Exception {
        Screens.loginAs(1, "zhangsan", "张三");
        ListActivity topics = openBoard(Screens.start(ForumActivity.class), 0);
        Screens.click(topics, R.id.post);
        Intent postIntent = shadowOf(topics).getNextStartedActivity();
        PostActivity post = Screens.start(postIntent);
        Screens.click(post, R.id.save);
        // Saving with an empty title is refused before any request is made.
        assertEquals("未填写标题", ShadowToast.getTextOfLatestToast());

        // nanoTime makes the title unique, since topics posted by earlier runs stay on the server.
        String title = "帖" + System.nanoTime();
        Screens.type(post, R.id.title, title);
        Screens.type(post, R.id.content, "内容");
        Screens.click(post, R.id.partake);
        Intent pick = shadowOf(post).getNextStartedActivity();
        synchronized (LawServer.class) { // saved before its user list has loaded
            SelectPartakeActivity early = Screens.start(pick);
            Screens.click(early, R.id.save);
            assertEquals("", shadowOf(early).getResultIntent().getStringExtra("ids"));
        }
        SelectPartakeActivity select = Screens.start(pick);
        ListView users = select.findViewById(R.id.list);
        assertTrue(users.getCount() >= 3);
        // Searching "lisi" narrows the list to one user, whose checkbox is then ticked.
        Screens.type(select, R.id.keyword, "lisi");
        Screens.click(select, R.id.search);
        assertEquals(1, users.getCount());
        ((CheckBox) users.getAdapter().getView(0, null, users).findViewById(R.id.loginname)).performClick();
        Screens.click(select, R.id.save);
        // Robolectric does not pass results between activities started this way, so the picker's
        // result is delivered to the post screen by hand.
        shadowOf(post).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The partake field shows the login names of the picked users.
        assertEquals("lisi", Screens.text(post, R.id.partake));

        Screens.click(post, R.id.save);
        // Success is reported in an AlertDialog, and the post screen finishes with its result
        // after the positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("帖子发布成功！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle();
        assertTrue(post.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        assertEquals("success", shadowOf(post).getResultIntent().getStringExtra("status"));
        // topiclist returns the newest topic first; "2" is the user id that lisi logs in with
        // elsewhere in this class, picked above.
        assertEquals("2", topics().get(0).partakeIDs);

        // Passing the post result back makes the board reload, putting the new title first.
        shadowOf(topics).receiveResult(postIntent, Activity.RESULT_OK, shadowOf(post).getResultIntent());
        Screens.settle();
        assertEquals(title, titles(topics).get(0));
    }

    @Test
    public void topicDetail() throws Exception {
        Screens.loginAs(1, "zhangsan", "张三");
        String title = "详" + System.nanoTime();
        // Posts a fresh topic by API as user 1, the logged-in user, so this user is its author and
        // may finish and delete it.
        HashMap<String, String> values = new HashMap<>();
        values.put("forumid", "1");
        values.put("userid", "1");
        values.put("title", title);
        values.put("content", "第一行\n第二行");
        values.put("partakeids", "");
        Helper.httpPost(TOPIC, "post", values);
        DetailActivity detail = openTopic(title);
        View header = header(detail);
        assertEquals(title, text(header, R.id.title));
        // The real line break in the content survives the round trip to the detail header.
        assertEquals("第一行\n第二行", text(header, R.id.content));
        // The author sees the finish button.
        assertEquals(View.VISIBLE, header.findViewById(R.id.finish).getVisibility());

        header.findViewById(R.id.reply).performClick();
        Intent replyIntent = shadowOf(detail).getNextStartedActivity();
        ReplyActivity reply = Screens.start(replyIntent);
        Screens.click(reply, R.id.save);
        assertEquals("未输入回复内容", ShadowToast.getTextOfLatestToast());
        Screens.type(reply, R.id.content, "回" + title);
        Screens.click(reply, R.id.save);
        assertTrue(reply.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reply).getResultCode());
        assertEquals("success", shadowOf(reply).getResultIntent().getStringExtra("status"));
        shadowOf(detail).receiveResult(replyIntent, Activity.RESULT_OK, shadowOf(reply).getResultIntent());
        Screens.settle();
        ListView replies = detail.findViewById(R.id.list);
        // Row 0 of the detail list is the topic header, so the first reply is row 1.
        assertEquals("回" + title, Screens.row(replies, 1).get("content"));

        header.findViewById(R.id.finish).performClick();
        Screens.settle();
        assertEquals("帖子完结设置成功", ShadowToast.getTextOfLatestToast());
        header.findViewById(R.id.delete).performClick();
        Screens.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        // Deleting finishes the detail with result code 1, not RESULT_OK; once the board receives
        // that result, the topic is gone from its list.
        assertEquals(1, shadowOf(detail).getResultCode());
        // The API is checked too, with a page of up to 1000 topics.
        for (TopicInfo t : topics()) assertFalse(title.equals(t.title));
        shadowOf(board).receiveResult(opened, 1, shadowOf(detail).getResultIntent());
        Screens.settle();
        assertFalse(titles(board).contains(title));
    }

    @Test
    public void onlyAuthorOrModeratorMayFinishOrDelete() {
        // 李四 is listed as moderator of the boards, so lisi sees both buttons on zhangsan's topic.
        Screens.loginAs(2, "lisi", "李四");
        View header = header(openTopic("试用期被辞退能要求赔偿吗"));
        assertEquals(View.VISIBLE, header.findViewById(R.id.finish).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.delete).getVisibility());

        // wangwu is neither the author nor the moderator, so both buttons are hidden.
        Screens.loginAs(3, "wangwu", "王五");
        DetailActivity detail = openTopic("试用期被辞退能要求赔偿吗");
        header = header(detail);
        assertEquals(View.GONE, header.findViewById(R.id.finish).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.delete).getVisibility());
        // The first reply shows the replier's real name, and the content has its line break
        // decoded.
        Map<?, ?> first = Screens.row(detail.findViewById(R.id.list), 1);
        assertEquals("李四", first.get("username"));
        assertEquals("公司应当说明不符合录用条件的理由。\n可以先申请劳动仲裁。", first.get("content"));
    }

    /**
     * Taps a board row and starts the activity that the tap opened.
     */
    private static ListActivity openBoard(ForumActivity forum, int position) {
        ListView list = forum.findViewById(R.id.list);
        Screens.tap(list, position);
        return Screens.next(forum);
    }

    private DetailActivity openTopic(String title) {
        board = openBoard(Screens.start(ForumActivity.class), 0);
        ListView list = board.findViewById(R.id.list);
        // The title must be listed on the first board for the tap to reach it.
        int i = titles(board).indexOf(title);
        Screens.tap(list, i);
        opened = shadowOf(board).getNextStartedActivity();
        return Screens.start(opened);
    }

    private static View header(DetailActivity detail) {
        ListView list = detail.findViewById(R.id.list);
        // Position 0 of the detail list is the topic header view.
        return list.getAdapter().getView(0, null, list);
    }

    private static List<Object> titles(ListActivity topics) {
        ListView list = topics.findViewById(R.id.list);
        List<Object> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) titles.add(Screens.row(list, i).get("title"));
        return titles;
    }

    /**
     * The topic array arrives as a JSON string inside the first result object, so it is parsed a
     * second time.
     */
    private static List<TopicInfo> topics() throws Exception {
        HashMap<String, String> values = new HashMap<>();
        values.put("pagesize", "1000");
        JSONArray result = Helper.getResultInfo(Helper.httpPost(TOPIC, "topiclist", values)).result;
        return Topic.getList(new JSONArray(result.getJSONObject(0).getString("topic")));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
