package shape;

/**
 * A plain straight edge. ShapeAppearanceModel.isRoundRect accepts only this exact class.
 */
public class EdgeTreatment {
}
