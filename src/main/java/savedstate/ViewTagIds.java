package savedstate;

/**
 * tagId is not final, so ViewTreeOwners.set uses whatever value it holds at call time.
 */
public abstract class ViewTagIds {

    // Resource id of the view tag that holds the state owner.
    public static int tagId = 2131231197;

}
