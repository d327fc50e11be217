package shape;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.StyleRes;

import com.google.android.material.R;

/**
 * Holds the treatment and size of each of the four corners and the treatment of each of the four
 * edges. The with and transform methods return new instances built through Builder and leave this
 * one as it is.
 */
public class ShapeAppearanceModel {

    /**
     * A relative corner size of 0.5.
     */
    @NonNull
    public static final CornerSize HALF_RELATIVE_SIZE = new RelativeCornerSize(0.5f);

    /**
     * Treatment of the top left corner.
     */
    CornerTreatment topLeftCorner;

    /**
     * Treatment of the top right corner.
     */
    CornerTreatment topRightCorner;

    /**
     * Treatment of the bottom right corner.
     */
    CornerTreatment bottomRightCorner;

    /**
     * Treatment of the bottom left corner.
     */
    CornerTreatment bottomLeftCorner;

    /**
     * Size of top left corner.
     */
    CornerSize topLeftCornerSize;

    /**
     * Size of top right corner.
     */
    CornerSize topRightCornerSize;

    /**
     * Size of bottom right corner.
     */
    CornerSize bottomRightCornerSize;

    /**
     * Size of bottom left corner.
     */
    CornerSize bottomLeftCornerSize;

    /**
     * Top edge
     */
    EdgeTreatment topEdge;

    /**
     * Right edge
     */
    EdgeTreatment rightEdge;

    /**
     * Bottom edge
     */
    EdgeTreatment bottomEdge;

    /**
     * Left edge
     */
    EdgeTreatment leftEdge;

    /**
     * Uses the same defaults as a fresh Builder: default corner treatments, zero-pixel absolute
     * sizes and default edges.
     */
    public ShapeAppearanceModel() {
        topLeftCorner = TreatmentFactory.createDefaultCornerTreatment();
        topRightCorner = TreatmentFactory.createDefaultCornerTreatment();
        bottomRightCorner = TreatmentFactory.createDefaultCornerTreatment();
        bottomLeftCorner = TreatmentFactory.createDefaultCornerTreatment();
        topLeftCornerSize = new AbsoluteCornerSize(0);
        topRightCornerSize = new AbsoluteCornerSize(0);
        bottomRightCornerSize = new AbsoluteCornerSize(0);
        bottomLeftCornerSize = new AbsoluteCornerSize(0);
        topEdge = TreatmentFactory.createEdgeTreatment();
        rightEdge = TreatmentFactory.createEdgeTreatment();
        bottomEdge = TreatmentFactory.createEdgeTreatment();
        leftEdge = TreatmentFactory.createEdgeTreatment();
    }

    /**
     * Copies references only, so the model shares treatment and size objects with the builder.
     * Reassigning a builder field later does not change a model that is already built.
     */
    private ShapeAppearanceModel(@NonNull Builder builder) {
        topLeftCorner = builder.topLeftCorner;
        topRightCorner = builder.topRightCorner;
        bottomRightCorner = builder.bottomRightCorner;
        bottomLeftCorner = builder.bottomLeftCorner;
        topLeftCornerSize = builder.topLeftCornerSize;
        topRightCornerSize = builder.topRightCornerSize;
        bottomRightCornerSize = builder.bottomRightCornerSize;
        bottomLeftCornerSize = builder.bottomLeftCornerSize;
        topEdge = builder.topEdge;
        rightEdge = builder.rightEdge;
        bottomEdge = builder.bottomEdge;
        leftEdge = builder.leftEdge;
    }

    /**
     * Returns a new {@link Builder}.
     */
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The default corner size here is 0 px, used when neither style sets cornerSize or a
     * per-corner size.
     */
    @NonNull
    public static Builder builder(
            @NonNull Context context, @StyleRes int defaultStyle, @StyleRes int overlayStyle) {
        return builder(context, defaultStyle, overlayStyle, 0);
    }

    @NonNull
    private static Builder builder(
            @NonNull Context context,
            @StyleRes int defaultStyle,
            @StyleRes int overlayStyle,
            @Px int defaultCornerSize) {
        return builder(
                context, defaultStyle, overlayStyle, new AbsoluteCornerSize(defaultCornerSize));
    }

    /**
     * The overlay theme wraps the default-style theme, so any attribute set in both is read from
     * the overlay.
     */
    @NonNull
    private static Builder builder(
            Context context,
            @StyleRes int defaultStyle,
            @StyleRes int overlayStyle,
            @NonNull CornerSize defaultCornerSize) {
        // Create the default style with the default style resource ID.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, defaultStyle);
        // Zero means no overlay, so only the default style is read.
        if (overlayStyle != 0) {
            // If a non-zero overlay style is provided, we create a new context wrapping the default
            // context and the overlay style.
            contextWrapper = new ContextThemeWrapper(contextWrapper, overlayStyle);
        }

        // Values fall back in two steps. A per-corner family falls back to cornerFamily, which
        // falls back to 0. A per-corner size falls back to cornerSize, which falls back to
        // defaultCornerSize.
        TypedArray a = contextWrapper.obtainStyledAttributes(R.styleable.ShapeAppearance);
        try {
            int cornerFamily =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamily, 0);
            int cornerFamilyTopLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopLeft, cornerFamily);
            int cornerFamilyTopRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyTopRight, cornerFamily);
            int cornerFamilyBottomRight =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomRight, cornerFamily);
            int cornerFamilyBottomLeft =
                    a.getInt(R.styleable.ShapeAppearance_cornerFamilyBottomLeft, cornerFamily);
            CornerSize cornerSize =
                    getCornerSize(
                            a, R.styleable.ShapeAppearance_cornerSize, defaultCornerSize);
            CornerSize cornerSizeTopLeft =
                    getCornerSize(
                            a, R.styleable.ShapeAppearance_cornerSizeTopLeft, cornerSize);
            CornerSize cornerSizeTopRight =
                    getCornerSize(
                            a, R.styleable.ShapeAppearance_cornerSizeTopRight, cornerSize);
            CornerSize cornerSizeBottomRight =
                    getCornerSize(
                            a, R.styleable.ShapeAppearance_cornerSizeBottomRight, cornerSize);
            CornerSize cornerSizeBottomLeft =
                    getCornerSize(
                            a, R.styleable.ShapeAppearance_cornerSizeBottomLeft, cornerSize);
            // Each call sets the treatment before the size, so the size read from the style
            // replaces any size the new treatment would have set.
            return new Builder()
                    .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
                    .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
                    .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
                    .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
        } finally {
            // Recycled in finally so the array is released even if reading an attribute throws.
            a.recycle();
        }
    }


    /**
     * @see #builder(Context, AttributeSet, int, int, int)
     */
    @NonNull
    public static Builder builder(
            Context context,
            AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes) {
        return builder(context, attrs, defStyleAttr, defStyleRes, 0);
    }

    /**
     * Creates a builder from the shape appearance and shape appearance overlay styles referenced by
     * the attribute set, using an absolute default corner size.
     */
    @NonNull
    public static Builder builder(
            Context context,
            AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes,
            @Px int defaultCornerSize) {
        return builder(
                context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
    }

    /**
     * Reads the style ids from shapeAppearance and shapeAppearanceOverlay on the view attributes,
     * the default style attribute or the default style resource. An absent attribute gives 0,
     * which for the overlay means none.
     */
    @NonNull
    public static Builder builder(
            Context context,
            AttributeSet attrs,
            @AttrRes int defStyleAttr,
            @StyleRes int defStyleRes,
            @NonNull CornerSize defaultCornerSize) {
        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.MaterialShape, defStyleAttr, defStyleRes);

        int shapeAppearanceResId = a.getResourceId(R.styleable.MaterialShape_shapeAppearance, 0);
        int shapeAppearanceOverlayResId =
                a.getResourceId(R.styleable.MaterialShape_shapeAppearanceOverlay, 0);

        a.recycle();

        // The TypedArray has already been recycled, so only the two resource ids are passed on.
        return builder(
                context, shapeAppearanceResId, shapeAppearanceOverlayResId, defaultCornerSize);
    }

    /**
     * Turns a style value into a CornerSize. A dimension becomes an absolute size in whole pixels,
     * and a fraction becomes a relative size. An absent value, or any other type such as a plain
     * float or an integer, returns defaultValue.
     */
    @NonNull
    private static CornerSize getCornerSize(
            @NonNull TypedArray a, int index, @NonNull CornerSize defaultValue) {
        TypedValue value = a.peekValue(index);
        if (value == null) {
            return defaultValue;
        }
        if (value.type == TypedValue.TYPE_DIMENSION) {
            // complexToDimensionPixelSize converts to pixels with the display metrics and rounds
            // to an int.
            return new AbsoluteCornerSize(
                    TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
        } else if (value.type == TypedValue.TYPE_FRACTION) {
            // Base and parent base are both 1, so "50%" and "50%p" both give 0.5.
            return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
        }

        return defaultValue;
    }

    public EdgeTreatment getBottomEdge() {
        return bottomEdge;
    }

    /**
     * Returns the current corner shape for the bottom left corner.
     */
    @NonNull
    public CornerTreatment getBottomLeftCorner() {
        return bottomLeftCorner;
    }

    /**
     * Returns the current bottom left corner size
     */
    @NonNull
    public CornerSize getBottomLeftCornerSize() {
        return bottomLeftCornerSize;
    }

    /**
     * Returns the present bottom right corner shape.
     */
    @NonNull
    public CornerTreatment getBottomRightCorner() {
        return bottomRightCorner;
    }

    /**
     * Returns the current bottom right corner size
     */
    @NonNull
    public CornerSize getBottomRightCornerSize() {
        return bottomRightCornerSize;
    }

    @NonNull
    public EdgeTreatment getLeftEdge() {
        return leftEdge;
    }

    @NonNull
    public EdgeTreatment getRightEdge() {
        return rightEdge;
    }

    @NonNull
    public EdgeTreatment getTopEdge() {
        return topEdge;
    }

    /**
     * Returns the present corner shape for the top left corner.
     */
    @NonNull
    public CornerTreatment getTopLeftCorner() {
        return topLeftCorner;
    }

    /**
     * Returns the current top left corner size.
     */
    @NonNull
    public CornerSize getTopLeftCornerSize() {
        return topLeftCornerSize;
    }

    /**
     * Returns the current corner shape for the top right corner.
     */
    @NonNull
    public CornerTreatment getTopRightCorner() {
        return topRightCorner;
    }

    /**
     * Returns the current top right corner size.
     */
    @NonNull
    public CornerSize getTopRightCornerSize() {
        return topRightCornerSize;
    }

    /**
     * Returns {@code true} if the shape is drawn as a rounded rectangle. This only applies to shapes
     * where all edges are plain edge treatments, all corner sizes are the same for the given bounds
     * and all of the corners are rounded corners.
     */
    public boolean isRoundRect(RectF bounds) {
        // Uses an exact class match, so any subclass of EdgeTreatment makes this false.
        boolean hasDefaultEdges =
                leftEdge.getClass().equals(EdgeTreatment.class)
                        && rightEdge.getClass().equals(EdgeTreatment.class)
                        && topEdge.getClass().equals(EdgeTreatment.class)
                        && bottomEdge.getClass().equals(EdgeTreatment.class);

        // Sizes are resolved against the given bounds and compared with exact float equality, so
        // the result can change with the bounds.
        float topLeftCornerSizePx = this.topLeftCornerSize.getCornerSize(bounds);
        boolean allCornersSameSize =
                this.topRightCornerSize.getCornerSize(bounds) == topLeftCornerSizePx
                        && this.bottomLeftCornerSize.getCornerSize(bounds) == topLeftCornerSizePx
                        && this.bottomRightCornerSize.getCornerSize(bounds) == topLeftCornerSizePx;

        // Uses instanceof, so subclasses of RoundedCornerTreatment also pass, unlike the edge
        // check above.
        boolean allCornersAreRoundedCorners =
                (topLeftCorner instanceof RoundedCornerTreatment)
                        && (topRightCorner instanceof RoundedCornerTreatment)
                        && (bottomRightCorner instanceof RoundedCornerTreatment)
                        && (bottomLeftCorner instanceof RoundedCornerTreatment);

        return hasDefaultEdges && allCornersSameSize && allCornersAreRoundedCorners;
    }

    /**
     * Returns a new {@link Builder} with the configuration of this shape appearance model.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * Convenience overload for {@link #withCornerSize(CornerSize)} that uses {@link
     * AbsoluteCornerSize}.
     *
     * <p>See {@link #withCornerSize(CornerSize)}.
     */
    @NonNull
    public ShapeAppearanceModel withCornerSize(@Px float cornerSize) {
        // Only the sizes change. Corner treatments and edges carry over from this model.
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Returns a copy of this shape with all corner sizes set to {@code cornerSize}, keeping the
     * present corner treatments.
     *
     * @see #withCornerSize(float)
     */
    @NonNull
    public ShapeAppearanceModel withCornerSize(@NonNull CornerSize cornerSize) {
        return toBuilder().setAllCornerSizes(cornerSize).build();
    }

    /**
     * Returns a modified instance of this {@link ShapeAppearanceModel} by transforming the corner
     * size of all corners using the {@code transformer}.
     */
    @NonNull
    public ShapeAppearanceModel transform(@NonNull CornerSizeUnaryOperator cornerSizeTransformer) {
        // The transformer is called once per corner on that corner's present size. Treatments and
        // edges are kept.
        return toBuilder()
                .setTopLeftCornerSize(cornerSizeTransformer.apply(getTopLeftCornerSize()))
                .setTopRightCornerSize(cornerSizeTransformer.apply(getTopRightCornerSize()))
                .setBottomLeftCornerSize(cornerSizeTransformer.apply(getBottomLeftCornerSize()))
                .setBottomRightCornerSize(cornerSizeTransformer.apply(getBottomRightCornerSize()))
                .build();
    }

    /**
     * Utility class which builds a new {@link ShapeAppearanceModel} with the specified corners.
     */
    public static final class Builder {

        /**
         * These defaults match the no-argument ShapeAppearanceModel constructor.
         */
        @NonNull
        private CornerTreatment topLeftCorner = TreatmentFactory.createDefaultCornerTreatment();

        @NonNull
        private CornerTreatment topRightCorner = TreatmentFactory.createDefaultCornerTreatment();

        @NonNull
        private CornerTreatment bottomRightCorner = TreatmentFactory.createDefaultCornerTreatment();

        @NonNull
        private CornerTreatment bottomLeftCorner = TreatmentFactory.createDefaultCornerTreatment();

        @NonNull
        private CornerSize topLeftCornerSize = new AbsoluteCornerSize(0);

        @NonNull
        private CornerSize topRightCornerSize = new AbsoluteCornerSize(0);

        @NonNull
        private CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0);

        @NonNull
        private CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0);

        @NonNull
        private EdgeTreatment topEdge = TreatmentFactory.createEdgeTreatment();

        @NonNull
        private EdgeTreatment rightEdge = TreatmentFactory.createEdgeTreatment();

        @NonNull
        private EdgeTreatment bottomEdge = TreatmentFactory.createEdgeTreatment();

        @NonNull
        private EdgeTreatment leftEdge = TreatmentFactory.createEdgeTreatment();

        public Builder() {
        }

        /**
         * Returns the treatment size of a corner treatment defined in terms of {@link
         * RoundedCornerTreatment} or {@link CutCornerTreatment}. Otherwise returns -1.
         */
        private static float treatmentSize(@NonNull CornerTreatment cornerTreatment) {
            if (cornerTreatment instanceof RoundedCornerTreatment) {
                // The callers pass this value to the float setters, so it is stored as an
                // AbsoluteCornerSize.
                return ((RoundedCornerTreatment) cornerTreatment).size;
            }
            if (cornerTreatment instanceof CutCornerTreatment) {
                return ((CutCornerTreatment) cornerTreatment).size;
            }
            return -1;
        }

        /**
         * Copies the current configuration into the builder.
         */
        public Builder(@NonNull ShapeAppearanceModel shapeAppearanceModel) {
            topLeftCorner = shapeAppearanceModel.topLeftCorner;
            topRightCorner = shapeAppearanceModel.topRightCorner;
            bottomRightCorner = shapeAppearanceModel.bottomRightCorner;
            bottomLeftCorner = shapeAppearanceModel.bottomLeftCorner;
            topLeftCornerSize = shapeAppearanceModel.topLeftCornerSize;
            topRightCornerSize = shapeAppearanceModel.topRightCornerSize;
            bottomRightCornerSize = shapeAppearanceModel.bottomRightCornerSize;
            bottomLeftCornerSize = shapeAppearanceModel.bottomLeftCornerSize;
            topEdge = shapeAppearanceModel.topEdge;
            rightEdge = shapeAppearanceModel.rightEdge;
            bottomEdge = shapeAppearanceModel.bottomEdge;
            leftEdge = shapeAppearanceModel.leftEdge;
        }

        /**
         * Sets all corner sizes to the provided corner size and returns the updated builder.
         */
        @NonNull
        public Builder setAllCornerSizes(@NonNull CornerSize cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Sets all corner sizes to the provided absolute size and returns the updated builder.
         */
        @NonNull
        public Builder setAllCornerSizes(@Px float cornerSize) {
            return setTopLeftCornerSize(cornerSize)
                    .setTopRightCornerSize(cornerSize)
                    .setBottomRightCornerSize(cornerSize)
                    .setBottomLeftCornerSize(cornerSize);
        }

        /**
         * Sets the top left corner size to an absolute size and returns the updated builder.
         */
        @NonNull
        public Builder setTopLeftCornerSize(@Px float cornerSize) {
            this.topLeftCornerSize = new AbsoluteCornerSize(cornerSize);
            return this;
        }

        /**
         * Sets the size of the top left corner and returns the updated builder.
         */
        @NonNull
        public Builder setTopLeftCornerSize(@NonNull CornerSize topLeftCornerSize) {
            this.topLeftCornerSize = topLeftCornerSize;
            return this;
        }

        /**
         * Sets the shape of the top right corner and returns the updated builder.
         *
         * @param cornerFamily the corner family for the corner treatment
         */
        @NonNull
        public Builder setTopRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            // The treatment is set first because it may overwrite the size. Setting cornerSize
            // afterwards makes the given size win.
            return setTopRightCorner(TreatmentFactory.createCornerTreatment(cornerFamily))
                    .setTopRightCornerSize(cornerSize);
        }

        /**
         * Sets the shape of the top right corner and returns the updated builder.
         */
        @NonNull
        public Builder setTopRightCorner(@NonNull CornerTreatment topRightCorner) {
            // Setting a rounded or cut treatment replaces any top right size set earlier. Set the
            // size after the treatment to keep it.
            this.topRightCorner = topRightCorner;
            // Try setting this treatment size if topRightCorner is rounded or cut.
            float treatmentSize = treatmentSize(topRightCorner);
            if (treatmentSize != -1) {
                setTopRightCornerSize(treatmentSize);
            }
            return this;
        }

        /**
         * Sets the top right corner size to an absolute size and returns the updated builder.
         */
        @NonNull
        public Builder setTopRightCornerSize(@Px float topRightCornerSizePx) {
            this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSizePx);
            return this;
        }

        @NonNull
        public Builder setTopRightCornerSize(@NonNull CornerSize topRightCornerSize) {
            this.topRightCornerSize = topRightCornerSize;
            return this;
        }


        @NonNull
        public Builder setBottomLeftCornerSize(@Px float bottomLeftCornerSize) {
            this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
            return this;
        }

        /**
         * Sets the shape of the bottom right corner and returns the updated builder.
         *
         * @param cornerFamily the corner family for the corner treatment
         */
        @NonNull
        public Builder setBottomRightCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            return setBottomRightCorner(TreatmentFactory.createCornerTreatment(cornerFamily))
                    .setBottomRightCornerSize(cornerSize);
        }

        /**
         * Sets the shape of the bottom right corner and returns the updated builder.
         */
        @NonNull
        public Builder setBottomRightCorner(@NonNull CornerTreatment bottomRightCorner) {
            // Setting a rounded or cut treatment replaces any bottom right size set earlier.
            this.bottomRightCorner = bottomRightCorner;
            // Try setting this treatment size if bottomRightCorner is rounded or cut.
            float treatmentSize = treatmentSize(bottomRightCorner);
            if (treatmentSize != -1) {
                setBottomRightCornerSize(treatmentSize);
            }
            return this;
        }

        @NonNull
        public Builder setTopLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            // Treatment first, then size, so the given size is the one kept.
            return setTopLeftCorner(TreatmentFactory.createCornerTreatment(cornerFamily))
                    .setTopLeftCornerSize(cornerSize);
        }

        /**
         * Sets the shape of the top left corner and returns the updated builder.
         */
        @NonNull
        public Builder setTopLeftCorner(@NonNull CornerTreatment topLeftCornerTreatment) {
            // Setting a rounded or cut treatment replaces any top left size set earlier.
            this.topLeftCorner = topLeftCornerTreatment;
            // Try setting this treatment size if topLeftCornerTreatment is rounded or cut.
            float treatmentSize = treatmentSize(topLeftCornerTreatment);
            if (treatmentSize != -1) {
                setTopLeftCornerSize(treatmentSize);
            }
            return this;
        }

        @NonNull
        public Builder setBottomRightCornerSize(@Px float cornerSize) {
            bottomRightCornerSize = new AbsoluteCornerSize(cornerSize);
            return this;
        }

        @NonNull
        public Builder setBottomRightCornerSize(@NonNull CornerSize bottomRightCornerSize) {
            this.bottomRightCornerSize = bottomRightCornerSize;
            return this;
        }

        /**
         * Sets the shape of the bottom left corner and returns the updated builder.
         */
        @NonNull
        public Builder setBottomLeftCorner(@NonNull CornerTreatment bottomLeftCorner) {
            // Setting a rounded or cut treatment replaces any bottom left size set earlier.
            this.bottomLeftCorner = bottomLeftCorner;
            // Try setting this treatment size if bottomLeftCorner is rounded or cut.
            float treatmentSize = treatmentSize(bottomLeftCorner);
            if (treatmentSize != -1) {
                setBottomLeftCornerSize(treatmentSize);
            }
            return this;
        }

        /**
         * Sets the shape of the bottom left corner from a corner family and its size, and returns
         * the updated builder.
         */
        @NonNull
        public Builder setBottomLeftCorner(int cornerFamily, @NonNull CornerSize cornerSize) {
            // Treatment first, then size, so the given size is the one kept.
            return setBottomLeftCorner(TreatmentFactory.createCornerTreatment(cornerFamily))
                    .setBottomLeftCornerSize(cornerSize);
        }

        @NonNull
        public Builder setBottomLeftCornerSize(@NonNull CornerSize cornerSize) {
            this.bottomLeftCornerSize = cornerSize;
            return this;
        }

        /**
         * Builds a new {@link ShapeAppearanceModel} from the builder.
         */
        @NonNull
        public ShapeAppearanceModel build() {
            // Each call returns a new model holding the builder's current references, so one
            // builder can build several models.
            return new ShapeAppearanceModel(this);
        }
    }

    /**
     * An interface to transform {@link CornerSize} of a shape.
     */
    public interface CornerSizeUnaryOperator {
        /**
         * Must return a non-null size. The result replaces the corner's size as it is.
         */
        @NonNull
        CornerSize apply(@NonNull CornerSize cornerSize);
    }
}
