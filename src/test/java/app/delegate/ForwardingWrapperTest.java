/*
 * Checks that a ForwardingWrapper built from a name and an XPath expression evaluates as the
 * wrapped expression and prints itself as the name behind a dollar sign.
 */
package app.delegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.xpath.NumExpr;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ForwardingWrapperTest {

    @Test
    public void namedExpressionEvaluatesAsWrappedAndPrintsName() throws Exception {
        // Parses a minimal document only to get a VTDNav, since each eval method takes one.
        VTDGen gen = new VTDGen();
        gen.setDoc("<gpx/>".getBytes(StandardCharsets.UTF_8));
        gen.parse(false);
        VTDNav nav = gen.getNav();
        ForwardingWrapper named = new ForwardingWrapper("zoom", new NumExpr(2.5));
        assertEquals(2.5, named.evalNumber(nav), 0);
        assertEquals("2.5", named.evalString(nav));
        // A nonzero number is true as an XPath boolean, so 2.5 gives true.
        assertTrue(named.isNumerical() && named.evalBoolean(nav));
        assertEquals("$zoom", named.toString());
    }
}
