// Stand-in for the host's provider of the data view of a reference type.
package com.e1c.g5.datalayer.views;

import com.e1c.g5.datalayer.types.IReferenceType;

public interface IViewProvider {
    IReferenceView getView(IReferenceType type);
}
