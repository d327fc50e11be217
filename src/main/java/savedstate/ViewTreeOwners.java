/*
 * Stores the owner as a tag on the view under ViewTagIds.tagId.
 */
package savedstate;

import android.view.View;

public abstract class ViewTreeOwners {

    public static final void set(View view, StateOwner owner) {
        view.setTag(ViewTagIds.tagId, owner);
    }

}
