package com.e1c.g5rt.ans.core.runtime.component;

/**
 * The root graph type handed to the host; RuntimeComponent implements it.
 */
public interface IRuntimeComponent extends AppComponent {
}
