package shape;

import androidx.annotation.NonNull;

/**
 * Creates corner and edge treatments. Corner families are those of the cornerFamily attributes:
 * 0 rounded, 1 cut.
 */
public final class TreatmentFactory {

    private TreatmentFactory() {
    }

    /**
     * Returns a cut corner for family 1 and the default rounded corner for any other family.
     */
    @NonNull
    public static CornerTreatment createCornerTreatment(int cornerFamily) {
        if (cornerFamily == 1) {
            return new CutCornerTreatment();
        }
        return createDefaultCornerTreatment();
    }

    @NonNull
    public static CornerTreatment createDefaultCornerTreatment() {
        return new RoundedCornerTreatment();
    }

    @NonNull
    public static EdgeTreatment createEdgeTreatment() {
        return new EdgeTreatment();
    }
}
