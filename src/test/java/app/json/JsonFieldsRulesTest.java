/*
 * Checks JsonFields' readers against one JSON object holding each awkward value, asserting the
 * value or fallback returned for every key rather than an exception.
 */
package app.json;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class JsonFieldsRulesTest {
    /**
     * JsonFields' lenient readers: booleans as strings or numbers, dates in the connector's UTC
     * format, empty or unusable numbers as 0, null and absent strings, never an exception.
     */
    @Test
    public void lenientReaders() throws Exception {
        JSONObject j = new JSONObject("{\"t\":\"true\",\"two\":2,\"zero\":\"0\",\"bad\":\"yes\",\"nul\":null,"
                + "\"date\":\"2024-03-01 08:00:00\",\"badDate\":\"01.03.2024\",\"numDate\":5,"
                + "\"empty\":\"\",\"numText\":\"2.5\",\"word\":\"x\",\"real\":7.9,\"num\":5}");
        assertTrue(JsonFields.getBoolean(j, "t", false));
        assertTrue(JsonFields.getBoolean(j, "two", false));
        assertFalse(JsonFields.getBoolean(j, "zero", true));
        // For "yes" and for JSON null the result equals the passed default true.
        assertTrue(JsonFields.getBoolean(j, "bad", true));
        assertTrue(JsonFields.getBoolean(j, "nul", true));
        assertFalse(JsonFields.getBoolean(j, "absent", false));

        // The expected millis are the date text read as UTC; reading it in the JVM's local zone
        // would shift the result by the zone offset.
        assertEquals(1709280000000L, JsonFields.getDate(j, "date").getTime());
        assertNull(JsonFields.getDate(j, "badDate"));
        // Neither a number nor an empty string is taken as a date.
        assertNull(JsonFields.getDate(j, "numDate"));
        assertNull(JsonFields.getDate(j, "empty"));

        assertEquals(0, JsonFields.getDouble(j, "empty"), 0);
        assertEquals(2.5, JsonFields.getDouble(j, "numText"), 0);
        assertEquals(0, JsonFields.getDouble(j, "word"), 0);
        assertEquals(0, JsonFields.getDouble(null, "num"), 0);
        assertEquals(2.5f, JsonFields.getFloat(j, "numText"), 0);
        // 7.9 gives 7, so getInt truncates rather than rounds.
        assertEquals(7, JsonFields.getInt(j, "real"));
        assertEquals(0, JsonFields.getInt(j, "empty"));
        assertEquals(0, JsonFields.getInt(j, "word"));

        // A number comes back as its text; JSON null gives null from getStringOrNull and "" from
        // getStringOrEmpty, the same as an absent key.
        assertEquals("5", JsonFields.getStringOrNull(j, "num"));
        assertNull(JsonFields.getStringOrNull(j, "nul"));
        assertEquals("", JsonFields.getStringOrEmpty(j, "nul"));
        assertEquals("", JsonFields.getStringOrEmpty(j, "absent"));
    }
}
