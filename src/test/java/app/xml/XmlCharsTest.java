/*
 * Checks XmlChars against XML character classes. Letters, underscore, U+00C0 and U+4E00 may start
 * a name; '-', '.', digits and U+0300 may only continue one. The colon is rejected as both. The
 * test also covers whitespace, digit and letter classes, and which code points are valid in text
 * or anywhere in XML.
 */
package app.xml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XmlCharsTest {

    @Test
    public void classifiesCharacters() {
        for (int c : new int[] { 'a', 'Z', '_', 0xC0, 0x4E00 })
            assertTrue(XmlChars.isNameStartChar(c) && XmlChars.isNameChar(c));
        for (int c : new int[] { '-', '.', '7', 0x300 })
            assertTrue(!XmlChars.isNameStartChar(c) && XmlChars.isNameChar(c));
        assertTrue(XmlChars.isDigitChar('7') && XmlChars.isDigitChar(0x660) && XmlChars.isLetterChar('a'));
        for (int c : new int[] { 'a', '-', '.', 0x300 })
            assertFalse(XmlChars.isDigitChar(c));
        assertFalse(XmlChars.isLetterChar('_') || XmlChars.isLetterChar(':') || XmlChars.isLetterChar('7'));
        assertFalse(XmlChars.isNameStartChar(':') || XmlChars.isNameChar(':') || XmlChars.isNameChar(' '));
        for (int c : new int[] { ' ', '\t', '\n', '\r' })
            assertTrue(XmlChars.isSpaceChar(c));
        assertFalse(XmlChars.isSpaceChar('x') || XmlChars.isSpaceChar(0));
        assertTrue(XmlChars.isTextChar('x') && XmlChars.isTextChar(0x1F600));
        // These three are valid XML characters but not plain text characters.
        for (int c : new int[] { '<', '&', ']' })
            assertTrue(!XmlChars.isTextChar(c) && XmlChars.isXmlChar(c));
        // NUL, a lone surrogate, U+FFFE and a value past U+10FFFF must fail both checks.
        for (int c : new int[] { 0, 0xD800, 0xFFFE, 0x110000 })
            assertFalse(XmlChars.isTextChar(c) || XmlChars.isXmlChar(c));
    }
}
