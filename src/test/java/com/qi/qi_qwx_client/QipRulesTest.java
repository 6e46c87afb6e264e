/*
 * Tests two static helpers of MainActivity: validateQipFeatures, which must reject a malformed
 * project with exactly an IOException and otherwise return its features array, and matchQipReply,
 * which reads a .qip file and returns the replies of the features that match a message. project
 * and feature build the JSON. match writes it to a temp file first, because matchQipReply takes a
 * file.
 */
package com.qi.qi_qwx_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QipRulesTest {
    static JSONObject project(JSONObject... features) throws Exception {
        return new JSONObject().put("kind", "plugin").put("name", "测试").put("features", new JSONArray(List.of(features)));
    }

    static JSONObject feature(String trigger, String match, String reply) throws Exception {
        return new JSONObject().put("trigger", trigger).put("match", match).put("reply", reply);
    }

    /**
     * Passes only when validateQipFeatures throws an IOException.
     */
    static void refused(JSONObject project) {
        try {
            MainActivity.validateQipFeatures(project);
            fail("accepted " + project);
        } catch (Exception expected) {
            // Compares exact classes, so a subclass of IOException, or any other exception, fails
            // the test.
            assertEquals(IOException.class, expected.getClass());
        }
    }

    @Test
    public void validateQipFeaturesLimits() throws Exception {
        // Refused in turn: no kind, a kind other than plugin, no features, an empty features
        // array, a blank trigger, a 121-character trigger, a blank reply, an 8001-character reply,
        // an unknown match mode and 201 features.
        refused(new JSONObject());
        refused(project(feature("a", "exact", "b")).put("kind", "agent"));
        refused(new JSONObject().put("kind", "plugin"));
        refused(project());
        refused(project(feature("  ", "exact", "b")));
        refused(project(feature("a".repeat(121), "exact", "b")));
        refused(project(feature("a", "exact", " ")));
        refused(project(feature("a", "exact", "b".repeat(8001))));
        refused(project(feature("a", "fuzzy", "b")));
        JSONObject[] many = new JSONObject[201];
        for (int i = 0; i < many.length; i++) many[i] = feature("t" + i, "exact", "r");
        refused(project(many));

        // The limits are inclusive. 200 features, a 120-character trigger and an 8000-character
        // reply pass, as do the regex mode and a feature with no match field.
        JSONObject[] most = new JSONObject[200];
        System.arraycopy(many, 0, most, 0, 200);
        assertEquals(200, MainActivity.validateQipFeatures(project(most)).length());
        JSONObject longest = project(feature("a".repeat(120), "regex", "b".repeat(8000)), new JSONObject().put("trigger", "x").put("reply", "y"));
        assertEquals(2, MainActivity.validateQipFeatures(longest).length());
    }

    static List<Map<String, String>> match(JSONObject project, Map<String, Object> message) throws Exception {
        File file = File.createTempFile("rules", ".qip");
        Files.write(file.toPath(), project.toString().getBytes(StandardCharsets.UTF_8));
        return MainActivity.matchQipReply(file, message);
    }

    static String reply(JSONObject project, String text) throws Exception {
        List<Map<String, String>> replies = match(project, Map.of("text", text));
        // null when no feature matched; otherwise the text of the first reply.
        return replies.isEmpty() ? null : replies.get(0).get("text");
    }

    @Test
    public void matchQipReplyModesAndPlaceholders() throws Exception {
        JSONObject prefix = project(feature("天气", "prefix", "{arg}|%参数%"));
        // The colon, comma and space after the trigger are dropped from the argument, and {arg}
        // and %参数% both take it. The trigger alone gives an empty argument ("|"), and a trigger
        // that is not at the start gives no reply.
        assertEquals("北京|北京", reply(prefix, "天气：, 北京"));
        assertEquals("|", reply(prefix, "天气"));
        assertEquals(null, reply(prefix, "今天天气"));

        // The pattern "[" cannot be compiled, yet matching must not fail: "123" still gets the
        // valid rule's reply, and "12a" matches neither.
        JSONObject regex = project(feature("^\\d+$", "regex", "数字"), feature("[", "regex", "坏"));
        assertEquals("数字", reply(regex, "123"));
        assertEquals(null, reply(regex, "12a"));

        assertEquals("有", reply(project(feature("好", "contains", "有")), "你好啊"));
        assertEquals(null, reply(project(feature("好", "exact", "有")), "你好"));
        assertEquals(null, reply(project(feature("好", "exact", "有")), "   "));

        JSONObject disabled = project(feature("好", "exact", "一").put("enabled", false), feature("好", "exact", "二"));
        // The disabled first feature is skipped, and the text is trimmed before the exact match,
        // so " 好 " matches "好".
        assertEquals("二", reply(disabled, " 好 "));

        JSONObject names = project(feature("hi", "exact", "%昵称%/%发送者%/%群号%/%群名%/%发送文本%/{user}/{group}"));
        Map<String, Object> message = Map.of("text", " hi ", "senderName", "Ann", "group", "42", "groupName", "G");
        // %昵称%, %发送者% and {user} take senderName; %群号% takes group; %群名% and {group} take
        // groupName; %发送文本% keeps the untrimmed text " hi ".
        assertEquals("Ann/Ann/42/G/ hi /Ann/G", match(names, message).get(0).get("text"));
        // With only text given, %昵称% and {user} fall back to "你", %发送者% falls back to "用户", and
        // the group fields are empty.
        assertEquals("你/用户///hi/你/", reply(names, "hi"));
        assertEquals("测试", match(names, message).get(0).get("plugin"));
    }
}
