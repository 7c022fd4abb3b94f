/*
 * Marshals gradients with the inherited behaviour alone: no references, original id only.
 */
package com.e1c.g5rt.ans.core.storage.treesql.marshaller;

public class GradientMarshaller extends AbstractMarshaller {
}
