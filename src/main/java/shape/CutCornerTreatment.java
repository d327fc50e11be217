package shape;

/**
 * A cut (bevelled) corner.
 */
public class CutCornerTreatment extends CornerTreatment {

    /**
     * Taken over as the corner's absolute size when the treatment is set on a
     * ShapeAppearanceModel.Builder.
     */
    float size;
}
