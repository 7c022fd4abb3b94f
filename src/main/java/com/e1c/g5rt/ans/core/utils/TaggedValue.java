package com.e1c.g5rt.ans.core.utils;

/**
 * Immutable triple of level, tag and text.
 */
public final class TaggedValue
{
	private final int level;
	private final String tag;
	private final String text;

	public TaggedValue(int level, String tag, String text)
	{
		this.level = level; this.tag = tag; this.text = text;
	}

	public int getLevel() {
		return level;
	}

	public String getTag() {
		return tag;
	}

	public String getText() {
		return text;
	}
}
