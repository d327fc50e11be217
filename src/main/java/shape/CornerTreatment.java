package shape;

/**
 * The shape of one corner. ShapeAppearanceModel only stores it and checks its class.
 */
public class CornerTreatment {
}
