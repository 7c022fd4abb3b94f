// Stand-in for the host's date-time limits.
package com.e1c.g5.datalayer.types;

import org.threeten.bp.LocalDateTime;

public final class G5DateTimeConstraints {
    /** 0001-01-01T00:00. */
    public static final LocalDateTime MIN_G5_DATETIME = LocalDateTime.of(1, 1, 1, 0, 0);

    private G5DateTimeConstraints() {
    }
}
