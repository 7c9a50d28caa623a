/*
 * Plain record of one layer's name, color, pen width, visibility and line type, with a reference
 * to its owning table. erased starts false and is set true by LayerTable.eraseLayer.
 */
package net.mitatia.andcad_demo;

public final class Layer
{
	final LayerTable layerTable;
	public String name;
	public int color;
	public float width;
	public boolean visible;
	public int lineType;
	public boolean erased;

	public Layer(LayerTable layerTable, String name, int color, float width, boolean visible, int lineType)
	{
		this.layerTable = layerTable;
		this.name = name;
		this.color = color;
		this.width = width;
		this.visible = visible;
		this.lineType = lineType;
		this.erased = false;
	}
}
