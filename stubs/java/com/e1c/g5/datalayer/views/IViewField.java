// Stand-in for the host's field of a data view.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.misc.LongName;

public interface IViewField {
    LongName getName();
}
