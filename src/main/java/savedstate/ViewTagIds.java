package savedstate;

import org.jallator.android.evlevio2.R;

/**
 * tagId is not final, so ViewTreeOwners.set uses whatever value it holds at call time.
 */
public abstract class ViewTagIds {

    // Resource id of the view tag that holds the state owner.
    public static int tagId = R.id.view_tree_saved_state_registry_owner;

}
