/*
 * Checks that encodeString gives standard Base64 with no line breaks of the text's default-charset
 * bytes, and that decodeString turns this back into the same text containing quotes, a question
 * mark and a newline.
 */
package com.dalrelix.colorseverywhere.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsStringEscaperTest {

    @Test
    public void encodedTextDecodesBackToTheSameText() {
        String text = "var q = \"del Mar?\";\n";
        String encoded = JsStringEscaper.encodeString(text);

        assertEquals(android.util.Base64.encodeToString(text.getBytes(), android.util.Base64.NO_WRAP), encoded);
        assertEquals(text, JsStringEscaper.decodeString(encoded));
    }
}
