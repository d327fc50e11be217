/*
 * Checks ShapeAppearanceModel built from a style and built in code. Corner treatments and sizes
 * are resolved against a fixed 100 by 20 rectangle. The tests cover isRoundRect and models derived
 * through toBuilder, withCornerSize and transform. sizes() lists resolved sizes clockwise from
 * top-left: top-left, top-right, bottom-right, bottom-left.
 */
package shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.RectF;

import java.util.Arrays;

import org.jallator.android.evlevio2.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapeAppearanceModelTest {

    /**
     * The shorter side is 20, so a half relative size resolves to 10.
     */
    private static final RectF BOUNDS = new RectF(0, 0, 100, 20);

    private static float[] sizes(ShapeAppearanceModel m) {
        return new float[] { m.getTopLeftCornerSize().getCornerSize(BOUNDS), m.getTopRightCornerSize().getCornerSize(BOUNDS),
                m.getBottomRightCornerSize().getCornerSize(BOUNDS), m.getBottomLeftCornerSize().getCornerSize(BOUNDS) };
    }

    @Test
    public void readsShapeAppearanceStyle() {
        Context context = RuntimeEnvironment.getApplication();
        ShapeAppearanceModel model = ShapeAppearanceModel.builder(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shapeAppearance, "@style/CutCornersShapeAppearance").build(), 0, 0).build();
        assertTrue(model.getTopLeftCorner() instanceof RoundedCornerTreatment);
        assertTrue(model.getTopRightCorner() instanceof CutCornerTreatment);
        assertTrue(model.getBottomRightCorner() instanceof CutCornerTreatment);
        assertTrue(model.getBottomLeftCorner() instanceof CutCornerTreatment);
        // The style rounds the top-left corner and cuts the others, with size 4 everywhere except
        // 10 at bottom-right.
        assertEquals("[4.0, 4.0, 10.0, 4.0]", Arrays.toString(sizes(model)));

        // Without attributes the default size 7 applies to all four corners, and equal rounded
        // corners count as a round rect.
        ShapeAppearanceModel plain = ShapeAppearanceModel.builder(context, null, 0, 0, 7).build();
        assertEquals("[7.0, 7.0, 7.0, 7.0]", Arrays.toString(sizes(plain)));
        assertTrue(plain.isRoundRect(BOUNDS));
    }

    @Test
    public void builderWithCornerSizeAndTransform() {
        ShapeAppearanceModel model = ShapeAppearanceModel.builder().setAllCornerSizes(5).build();
        assertTrue(model.isRoundRect(BOUNDS));
        // Family 1 puts a cut treatment on the top-right corner, which breaks isRoundRect; so does
        // a different size on a single corner.
        ShapeAppearanceModel cut = model.toBuilder().setTopRightCorner(1, new AbsoluteCornerSize(5)).build();
        assertFalse(cut.isRoundRect(BOUNDS));
        assertFalse(model.toBuilder().setBottomLeftCornerSize(6).build().isRoundRect(BOUNDS));

        // Half the shorter side is 20 / 2 = 10 for every corner, while the cut treatment stays.
        ShapeAppearanceModel pill = cut.withCornerSize(ShapeAppearanceModel.HALF_RELATIVE_SIZE);
        assertTrue(pill.getTopRightCorner() instanceof CutCornerTreatment);
        assertEquals("[10.0, 10.0, 10.0, 10.0]", Arrays.toString(sizes(pill)));
        // transform resolves each size and doubles it: 2 * 10 = 20.
        ShapeAppearanceModel doubled = pill.transform(size -> new AbsoluteCornerSize(2 * size.getCornerSize(BOUNDS)));
        assertEquals("[20.0, 20.0, 20.0, 20.0]", Arrays.toString(sizes(doubled)));
        // withCornerSize(3) applies to the untouched original model, giving 3 on every corner.
        assertEquals("[3.0, 3.0, 3.0, 3.0]", Arrays.toString(sizes(model.withCornerSize(3))));
    }
}
