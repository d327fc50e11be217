package shape;

import android.graphics.RectF;

import androidx.annotation.NonNull;

/**
 * A corner size as a fraction of the height of the bounds, so 0.5 gives a pill shape.
 */
public final class RelativeCornerSize implements CornerSize {

    private final float percent;

    public RelativeCornerSize(float percent) {
        this.percent = percent;
    }

    @Override
    public float getCornerSize(@NonNull RectF bounds) {
        return percent * bounds.height();
    }
}
