// Stand-in for the host's clock.
package com.e1c.g5rt.utils.common.time;

import org.threeten.bp.Instant;

public interface ITimeService {
    Instant now();
}
