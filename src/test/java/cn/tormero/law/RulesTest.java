/*
 * Checks, under Robolectric, how Helper turns server answers into APIResultInfo, how requests fail
 * and carry their parameters, how Function decodes and hashes text, and how the JSON parsers cope
 * with missing fields. Requests go through the proxy properties that Screens sets.
 */
package cn.tormero.law;

import static org.junit.Assert.*;

import cn.tormero.law.library.Ajax;
import cn.tormero.law.library.Function;
import cn.tormero.law.model.APIResultInfo;
import cn.tormero.law.model.GuestbookInfo;
import cn.tormero.law.model.forum.TopicInfo;
import cn.tormero.law.model.law.ContentInfo;
import cn.tormero.law.model.user.UserInfo;
import cn.tormero.law.utils.API.Helper;
import cn.tormero.law.utils.forum.Topic;
import cn.tormero.law.utils.law.Content;
import cn.tormero.law.utils.user.Guestbook;
import cn.tormero.law.utils.user.User;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void resultInfoReportsBadAnswersAsErrors() {
        // Empty text, non-JSON text, and answers missing msg or code all come back with status
        // "error", so an answer needs status, msg and code to count as a success.
        for (String bad : new String[] {"", "not json", "{\"status\":\"success\",\"code\":\"0\"}",
                "{\"status\":\"success\",\"msg\":\"\"}"}) {
            APIResultInfo info = Helper.getResultInfo(bad);
            assertEquals(bad, "error", info.status);
            assertFalse(Helper.isSuccess(info.status));
        }
        APIResultInfo info = Helper.getResultInfo("{\"status\":\"success\",\"msg\":\"\",\"code\":\"0\"}");
        assertTrue(Helper.isSuccess(info.status));
        // A success without a result field leaves result null.
        assertNull(info.result);
    }

    @Test
    public void requestsFailEmptyAndCarryParamsIntact() throws Exception {
        // Points the proxy properties at LawServer again before the requests below.
        Screens.serve();
        int port;
        // The port is freed before the request, so nothing listens on it; the connection fails and
        // HttpRequest returns an empty string.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        assertEquals("", Ajax.HttpRequest("GET", "http://127.0.0.1:" + port + "/api/notice.ashx?cmd=get", ""));

        HashMap<String, String> values = new HashMap<>();
        // A keyword with a trailing space still finds the two 试用期 laws.
        values.put("keyword", "试用期 ");
        APIResultInfo info = Helper.getResultInfo(Helper.httpGet("http://api.example/api/law/content.ashx", "list", values));
        assertEquals(2, Content.getTotal(info.result));

        // Spaces, "%", "+" and Chinese text would be altered by missing or wrong form encoding;
        // reading the message back checks that they arrive unchanged. nanoTime keeps the text
        // unique.
        String text = "合同 试用期 100% a+b " + System.nanoTime();
        values.clear();
        values.put("userid", "1");
        values.put("content", text);
        assertTrue(Helper.isSuccess(Helper.getResultInfo(Helper.httpPost("http://api.example/api/guestbook.ashx", "post", values)).status));
        // Listing by userid alone returns this user's newest message first.
        values.remove("content");
        info = Helper.getResultInfo(Helper.httpGet("http://api.example/api/guestbook.ashx", "list", values));
        assertEquals(text, Guestbook.getList(info.result).get(0).content);
    }

    @Test
    public void functionDecodesAndHashes() {
        assertEquals("a\nb c", Function.JsonDeCode("a\\nb&nbsp;c"));
        // MD5 gives 32 lowercase hex digits; the Chinese input checks that the text is hashed as
        // UTF-8.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", Function.MD5("123456"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Function.MD5("中文"));
    }

    @Test
    public void parsersKeepFieldsBeforeAMissingOne() throws Exception {
        // Each parser keeps the fields read before the first missing one and leaves the later
        // fields null.
        TopicInfo topic = Topic.getTopicInfo(new JSONObject("{\"topic_id\":5,\"forum_id\":2}"));
        assertEquals(5, topic.topicID);
        assertEquals(2, topic.forumID);
        assertNull(topic.userName);
        UserInfo user = User.getUserInfo(new JSONObject("{\"user_id\":7,\"login_name\":\"x\",\"real_name\":\"y\"}"));
        assertEquals("y", user.realName);
        assertNull(user.regionNo);
        // The JSON text holds a backslash followed by n, which getGuestbookInfo decodes into a
        // real line break.
        GuestbookInfo g = Guestbook.getGuestbookInfo(new JSONObject("{\"guestbook_id\":3,\"user_id\":1,\"content\":\"a\\\\nb\"}"));
        assertEquals("a\nb", g.content);
        assertNull(g.memo);
        // An empty result array gives a total of 0.
        assertEquals(0, Content.getTotal(new JSONArray()));
        // A row missing fields is still listed, and the next row parses in full.
        List<ContentInfo> list = Content.getList(new JSONArray("[{\"content_id\":1},{\"content_id\":2,\"class_no\":\"100001\"}]"));
        assertEquals(2, list.size());
        assertEquals(2, list.get(1).contentId);
        assertEquals("100001", list.get(1).classNo);
    }
}
