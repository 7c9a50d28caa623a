/*
 * Record of one undoable edit, tied to the UndoHistory that owns it. Each constructor sets a type
 * code and fills only the fields that edit needs: shape indices, secondary point indices, x/y
 * offsets or positions, saved coordinates, text and sizes. Fields a constructor doesn't set keep
 * their defaults of null or zero. Array arguments are cloned, so later changes to the caller's
 * arrays don't alter the recorded action. The constructors here fix the codes 0, 1, 2, 5 and 7
 * themselves, and the others take the code from the caller.
 */
package net.mitatia.andcad_demo;

public final class EditAction {
	final UndoHistory owner;
	public int type;
	public String text;
	public int[] indices;
	public float[] coordinates;
	public int[] secondaryIndices;
	public float x;
	public float y;
	public float size;
	public float fontSize;

	public EditAction(final UndoHistory owner) {
		this.owner = owner;
	}

	/**
	 * Type 0 wraps its single index in a one-element array, so readers can always go through
	 * indices.
	 */
	public EditAction(final UndoHistory owner, final int index) {
		this.owner = owner;
		type = 0;
		indices = new int[]{index};
	}

	public EditAction(final UndoHistory owner, final int index, final String text, final float size) {
		this.owner = owner;
		type = 7;
		indices = new int[]{index};
		this.text = text;
		fontSize = size;
	}

	/**
	 * actionIndices must not be null, because it is cloned.
	 */
	public EditAction(final UndoHistory owner, final int type, final int[] actionIndices) {
		this.owner = owner;
		this.type = type;
		indices = actionIndices.clone();
	}

	/**
	 * Both arrays are cloned, so neither actionIndices nor oldcoord may be null.
	 */
	public EditAction(final UndoHistory owner, final int type, final int[] actionIndices, final float offsetx, final float offsety, final float[] oldcoord) {
		this.owner = owner;
		this.type = type;
		indices = actionIndices.clone();
		x = offsetx;
		y = offsety;
		coordinates = oldcoord.clone();
	}

	public EditAction(final UndoHistory owner, final int type, final int[] actionIndices, final int[] points) {
		this.owner = owner;
		this.type = type;
		indices = actionIndices.clone();
		secondaryIndices = points.clone();
	}

	/**
	 * Type 5 stores a position and a size but no indices, so indices stays null.
	 */
	public EditAction(final UndoHistory owner, final float newx, final float newy, final float newsize) {
		this.owner = owner;
		type = 5;
		x = newx;
		y = newy;
		size = newsize;
	}

	public EditAction(final UndoHistory owner, final int[] shapeIndices, final float newx, final float newy) {
		this.owner = owner;
		type = 2;
		indices = shapeIndices.clone();
		x = newx;
		y = newy;
	}

	public EditAction(final UndoHistory owner, final int[] shapeIndices, final int[] pointIndices, final float newx, final float newy) {
		this.owner = owner;
		type = 1;
		indices = shapeIndices.clone();
		secondaryIndices = pointIndices.clone();
		x = newx;
		y = newy;
	}
}
