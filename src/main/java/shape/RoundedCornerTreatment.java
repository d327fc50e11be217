package shape;

/**
 * A rounded corner.
 */
public class RoundedCornerTreatment extends CornerTreatment {

    /**
     * Taken over as the corner's absolute size when the treatment is set on a
     * ShapeAppearanceModel.Builder.
     */
    float size;
}
