// Stand-in for the host's data view of a reference type.
package com.e1c.g5.datalayer.views;

public interface IReferenceView {
}
