// Stand-in for Kotlin's EmptyList: one empty immutable list usable as any List.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyList {
    private EmptyList() {}

    @SuppressWarnings("rawtypes")
    public static final List INSTANCE = Collections.EMPTY_LIST;
}
