// Stand-in for the host's data view of an object type, which has a presentation field.
package com.e1c.g5.datalayer.views;

public interface IObjectView extends IReferenceView {
    IViewField getPresentationField();
}
