/*
 * Holds an ordered list of functions over FieldSpec lists and runs them one after another, each
 * taking the previous result. Chains can be copied, extended one step at a time, or joined with
 * another chain, and all of these keep the order the steps were added in.
 */
package com.e1c.g5rt.ans.core.database.internal.translator;

import com.e1c.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class TransformChain {
	private final List<Function<List<FieldSpec>, List<FieldSpec>>> transforms;

	public TransformChain() {
		transforms = new ArrayList<>();
	}

	public TransformChain(@Nullable TransformChain transformChain) {
		// A null argument gives an empty chain; otherwise the list is copied, so later additions
		// to either chain do not affect the other, although the functions themselves are shared.
		transforms = new ArrayList<>(transformChain == null ? new ArrayList<>() : transformChain.transforms);
	}

		public TransformChain add(Function<List<FieldSpec>,
		List<FieldSpec>> transform) {
		transforms.add(transform);
		return this;
	}

	public TransformChain addAll(TransformChain other) {
		// Appends the other chain's steps after this chain's own steps.
		this.transforms.addAll(other.transforms);
		return this;
	}

	// Applies the transforms in the order they were added
	public List<FieldSpec> apply(List<FieldSpec> input) {
		// With no transforms, the input list itself is returned unchanged.
		for (var f : transforms) {
			input = f.apply(input);
		}
		return input;
	}
}
