/*
 * Holds the drawing's ordered Layer list and the index of the current layer, and moves them
 * between three stores: a line-based text block that serialize writes and the String constructor
 * reads, a binary stream written by writeLayers, and the DRAWING_SETTINGS preferences. Layer names
 * stay unique ignoring case through addLayer, setLayerName and renameLayer. Erasing only flags a
 * layer; only the text and stream writers leave erased layers out, shifting the current index to
 * match. In simple mode those two writers emit a marker instead of layer data.
 */
package net.mitatia.andcad_demo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class LayerTable
{
	private ArrayList layers;
	/**
	 * Index into layers with no range check, so getCurrentColor, getCurrentWidth and
	 * getCurrentLineType throw IndexOutOfBoundsException if it is out of range.
	 */
	public int currentLayer;
	/**
	 * Set only by resetLayers and by reading a simple marker; while true, index 0 reads as White
	 * and serialize and writeLayers write no layer data.
	 */
	public boolean simpleMode;

	/**
	 * Starts with the single layer 0, current index 0 and simple mode off.
	 */
	public LayerTable()
	{
		this(true);
	}

	/**
	 * Reads what serialize writes: a [LAYER] header is followed by five lines (name, color, line
	 * type, width, visible), and [CURRENT LAYER] by one index line; other lines are skipped.
	 * Colors and indexes go through Integer.decode, so hex such as 0xFF also parses. Reaching the
	 * end returns with simple mode off. A header missing its following lines throws
	 * ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException.
	 */
	public LayerTable(String text)
	{
		this.layers = new ArrayList();
		String[] layerLines = text.split("\n");
		int i = 0;

		while (layerLines[i].compareToIgnoreCase("[SIMPLE LAYERS]") != 0)
		{
            if (layerLines[i].compareToIgnoreCase("[LAYER]") == 0)
			{
				// addLayer takes width before visible and line type last, so the arguments are not
				// in line order. A name already present, ignoring case, is dropped, and later
				// layers then sit one index lower than in the text.
				addLayer(layerLines[(i + 1)],
					     Integer.decode(layerLines[(i + 2)]),
					     Float.parseFloat(layerLines[(i + 4)]),
					     Boolean.parseBoolean(layerLines[(i + 5)]),
					     Integer.decode(layerLines[(i + 3)]));
				i += 6;
            }

            else if (layerLines[i].compareToIgnoreCase("[CURRENT LAYER]") == 0)
			{
				this.currentLayer = Integer.decode(layerLines[(i + 1)]);
				i += 2;
			}

            else i++;

			if (i >= layerLines.length)
            {
                return;
            }
		}

        // With no layers read before the marker, this yields 16 layers: 0 followed by the 15 from
        // resetLayers.
        addLayer("0", 1, 1.0F, true, 0);
        this.simpleMode = true;
        resetLayers();
	}

	/**
	 * With defaultLayer false the table starts empty, and the current-layer accessors throw until
	 * a layer is added.
	 */
	public LayerTable(boolean defaultLayer)
	{
		this.layers = new ArrayList();

		if (defaultLayer)
        {
            addLayer("0", 1, 1.0F, true, 0);
        }

        this.currentLayer = 0;
	}

	/**
	 * Removes every per-layer key below the stored LAYER_COUNT, then the count, current and action
	 * keys. When the count is missing or 0, nothing is removed, not even LAYER_CURRENT or
	 * LAYER_ACTION.
	 */
	public static void clearPreferences(Context context)
	{
		SharedPreferences currentPrefs = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);

		int layerCount = currentPrefs.getInt("LAYER_COUNT", 0);

		if (layerCount > 0)
		{
			SharedPreferences.Editor editor = currentPrefs.edit();

			for (int i = 0; i < layerCount; i++)
			{
				editor.remove("LAYER_NAME" + i);
				editor.remove("LAYER_COLOR" + i);
				editor.remove("LAYER_WIDTH" + i);
				editor.remove("LAYER_VISIBLE" + i);
				editor.remove("LAYER_LINETYPE" + i);
                editor.remove("LAYER_ERASE" + i);
                editor.remove("LAYER_ACTION" + i);
			}

			editor.remove("LAYER_COUNT");
			editor.remove("LAYER_CURRENT");
			editor.remove("LAYER_ACTION");
			editor.commit();
		}
	}

	/**
	 * In simple mode, index 0 reads as White whatever its stored name; every other index returns
	 * its stored name.
	 */
	public final String getLayerName(int index)
	{
		if (this.simpleMode && index == 0) return "White";

		else return ((Layer)this.layers.get(index)).name;
	}

	/**
	 * Appends 15 fixed color-named layers without clearing the list. addLayer skips any name
	 * already present, ignoring case, so a second call adds nothing.
	 */
	public final void resetLayers()
	{
        this.simpleMode = true;

        addLayer("White", 1, 1.0F, true, 0);
        addLayer("Gray", 2, 1.0F, true, 0);
        addLayer("Black", 0, 1.0F, true, 0);
        addLayer("Red", 13, 1.0F, true, 0);
        addLayer("Orange", 14, 1.0F, true, 0);
        addLayer("Tan", 15, 1.0F, true, 0);
        addLayer("Yellow", 4, 1.0F, true, 0);
        addLayer("Bright Green", 5, 1.0F, true, 0);
        addLayer("Green", 6, 1.0F, true, 0);
        addLayer("Cyan", 7, 1.0F, true, 0);
        addLayer("Teal", 8, 1.0F, true, 0);
        addLayer("Blue", 9, 1.0F, true, 0);
        addLayer("Dark Blue", 10, 1.0F, true, 0);
        addLayer("Purple", 11, 1.0F, true, 0);
        addLayer("Magenta", 12, 1.0F, true, 0);
	}

	/**
	 * Clears the old keys first, so keys for indexes past the new count do not survive. Every
	 * layer is written, erased ones included, and currentLayer is stored unshifted. With
	 * namesOnly, only names, count and current index are written, so the other per-layer keys read
	 * as absent. An empty table leaves the preferences cleared.
	 */
	public final void saveLayers(Context context, boolean namesOnly)
	{
		clearPreferences(context);

		if (!this.layers.isEmpty())
		{
			SharedPreferences.Editor editor = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE).edit();

			int layerCount = this.layers.size();
			editor.putInt("LAYER_COUNT", layerCount);
			editor.putInt("LAYER_CURRENT", this.currentLayer);

			for (int i = 0; i < layerCount; i++)
			{
				Layer layer = (Layer)this.layers.get(i);
				editor.putString("LAYER_NAME" + i, layer.name);

				if (!namesOnly) editor.putInt("LAYER_COLOR" + i, layer.color);
				if (!namesOnly) editor.putFloat("LAYER_WIDTH" + i, layer.width);
				if (!namesOnly) editor.putInt("LAYER_LINETYPE" + i, layer.lineType);
				if (!namesOnly) editor.putBoolean("LAYER_VISIBLE" + i, layer.visible);
                if (!namesOnly) editor.putBoolean("LAYER_ERASE" + i, layer.erased);
			}

			editor.commit();
		}
	}

	public final boolean setLayerWidth(int index, float width)
	{
		((Layer)this.layers.get(index)).width = width;
		return true;
	}

	/**
	 * Stores the value DrawStyles.getPaletteIndex returns for the pen index, while setColorIndex
	 * stores its value as given.
	 */
	public final boolean setLayerColor(int index, int penIndex)
	{
		((Layer)this.layers.get(index)).color = DrawStyles.getPaletteIndex(penIndex);
		return true;
	}

	public final boolean setLayerName(int index, String name)
	{
		// The check includes this layer itself, so renaming Red to red returns false and leaves
		// the name unchanged.
		if (indexOfLayer(name) >= 0) return false;
		((Layer)this.layers.get(index)).name = name;

        return true;
	}

	public final boolean setLayerVisible(int index, boolean visible)
	{
		boolean result = false;

		// Returns true only when the flag actually changes; setting the same value returns false.
		if (((Layer)this.layers.get(index)).visible != visible)
		{
			((Layer)this.layers.get(index)).visible = visible;
			result = true;
		}

		return result;
	}

	public final boolean isNamedLayerVisible(String name)
	{
		boolean visible;

		int index = indexOfLayer(name);

		// An unknown name reads as not visible.
		if (index >= 0) visible = ((Layer)this.layers.get(index)).visible;
        else visible = false;

        return visible;
	}

	/**
	 * Returns false for a name already used, ignoring case; otherwise appends, so the new layer's
	 * index equals the old count.
	 */
	public final boolean addLayer(String name, int color, float width, boolean visible, int linetype)
	{
		if (indexOfLayer(name) >= 0) return false;
		
		this.layers.add(new Layer(this, name, color, width, visible, linetype));
		
		return true;
	}

	public final boolean renameLayer(String oldName, String newName)
	{
		boolean succeed = false;
		int index = indexOfLayer(oldName);

		// Fails when oldName is missing, when it is exactly 0 (a case-sensitive test, though
		// lookups ignore case), or when newName is taken; renaming to a case variant of itself
		// also fails.
		if ((index != -1) && (!"0".equals(oldName)) && (indexOfLayer(newName) < 0))
		{
			((Layer)this.layers.get(index)).name = newName;
			succeed = true;
        }

		return succeed;
	}

	/**
	 * Returns the indexes of erased layers in ascending order, or {-1} on IOException, after which
	 * earlier writes may already be in the stream. Each kept layer is written as LAYR, the name
	 * length in chars, the name as two-byte chars, color, line type, width and visible. The block
	 * ends with CLYR and the shifted current index.
	 */
	public final int[] writeLayers(DataOutputStream stream)
	{
		int erasedLayers = 0;
		int erasedCurrent = 0;

		for (int i = 0; i < this.layers.size(); i++)
        {
			if (((Layer)this.layers.get(i)).erased)
            {
				erasedLayers ++;
            }
        }

		int[] result = new int[erasedLayers];

		try
		{
			if (this.simpleMode)
            {
				stream.writeChars("SLYR");      //signals simple layers
            }

			else
			{
				int layerCount = this.layers.size();
				int erasedIndex = 0;
				erasedCurrent = 0;

				for (int i = 0; i < layerCount; i++)
                {
					if (((Layer)this.layers.get(i)).erased)
					{
                    	result[erasedIndex] = i;               //remember the erased layer's index for later removal
						erasedIndex++;

						// Worked: with layers A, B erased, C, D erased and current 2, A and C are
						// written, {1, 3} is returned and the written current is 2 - 1 = 1, which
						// is C's place among the written layers.
						if (i < this.currentLayer) erasedCurrent ++;
					}

					else
					{
                        stream.writeChars("LAYR");
                        stream.writeInt(((Layer)this.layers.get(i)).name.length());
                        stream.writeChars(((Layer)this.layers.get(i)).name);
                        stream.writeInt(((Layer)this.layers.get(i)).color);
                        stream.writeInt(((Layer)this.layers.get(i)).lineType);
                        stream.writeFloat(((Layer)this.layers.get(i)).width);
                        stream.writeBoolean(((Layer)this.layers.get(i)).visible);
               	 	}
                }
			}

			stream.writeChars("CLYR");
			stream.writeInt(this.currentLayer - erasedCurrent);
		}

		catch (IOException ex) 
		{
			result = new int[] {-1};
		}

        return result;
	}
	
	public final int getLayerColor(int index)
	{
		return ((Layer)this.layers.get(index)).color;
	}

	/**
	 * Produces the block the String constructor reads back: START, then either the SIMPLE marker
	 * alone or one five-line block per kept layer plus the current index, then END. In simple mode
	 * no layer data is stored, so reading it back rebuilds the fixed layers. Names must not
	 * contain a line break, or the five-line blocks fall out of step.
	 */
	public final String serialize()
	{
		String result = "[START LAYERS]\n";

		if (this.simpleMode) result = result + "[SIMPLE LAYERS]\n";
		else
		{
			int layerCount = this.layers.size();
			int current = this.currentLayer;            //less the erased layers before it, which are not written

			for (int i = 0; i < layerCount; i++)
			{
                if (!((Layer)this.layers.get(i)).erased)
                {
					result = result + "[LAYER]\n";
					result = result + ((Layer)this.layers.get(i)).name + "\n";
					result = result + ((Layer)this.layers.get(i)).color + "\n";
					result = result + ((Layer)this.layers.get(i)).lineType + "\n";
					result = result + ((Layer)this.layers.get(i)).width + "\n";
					result = result + ((Layer)this.layers.get(i)).visible + "\n";
                }
                else if (i < this.currentLayer) current--;
            }

			result = result + "[CURRENT LAYER]\n" + current + "\n";
		}

		return result + "[END LAYERS]\n";
	}

	public final boolean setColorIndex(int index, int color)
	{
        ((Layer)this.layers.get(index)).color = color;
		return true;
	}

	public final boolean isNamedLayerErased(String layerName)
	{
		boolean erased;
		int layerIndex = indexOfLayer(layerName);

		// An unknown name counts as erased, the opposite default from isNamedLayerVisible.
		if (layerIndex >= 0) erased = ((Layer)this.layers.get(layerIndex)).erased;
        else erased = true;

        return erased;
	}

	public final float getLayerWidth(int index)
	{
		return ((Layer)this.layers.get(index)).width;
	}

	public final int getLayerCount()
	{
		return this.layers.size();
	}

	/**
	 * Returns the index of the first layer whose name matches ignoring case, or -1; the scan stops
	 * at that first hit.
	 */
	public final int indexOfLayer(String name)
	{
		int result = -1;

		if (!this.layers.isEmpty())
		{
			int layerCount = this.layers.size();
			for (int j = 0; j < layerCount; j++)
			{
				if (((Layer)this.layers.get(j)).name.compareToIgnoreCase(name) == 0)
				{
					result = j;
				}
                else continue;
				break;
			}
		}
		return result;
	}

	public final boolean setLayerLineType(int index, int lineType)
	{
		((Layer)this.layers.get(index)).lineType = lineType;
		return true;
	}
	
	public final int getCurrentColor()
	{
		return ((Layer)this.layers.get(this.currentLayer)).color;
	}

	public final int getLayerLineType(int index)
	{
		return ((Layer)this.layers.get(index)).lineType;
	}

	public final float getCurrentWidth()
	{
		return ((Layer)this.layers.get(this.currentLayer)).width;
	}
	
	public final boolean isLayerVisible(int index)
	{
		return ((Layer)this.layers.get(index)).visible;
	}

	public final int getCurrentLineType()
	{
		return ((Layer)this.layers.get(this.currentLayer)).lineType;
	}

	public final boolean isLayerErased(int index)
	{
		return ((Layer)this.layers.get(index)).erased;
	}

	/**
	 * Only sets the flag. The layer keeps its index and getLayerCount still counts it; only
	 * serialize and writeLayers leave it out.
	 */
	public final boolean eraseLayer(int index)
	{
		((Layer)this.layers.get(index)).erased = true;
        return true;
	}

	/**
	 * Makes the first layer with exactly this color current, erased layers included; with no
	 * match, currentLayer is unchanged.
	 */
	public final void selectLayerByColor(int color)
	{
		if (!this.layers.isEmpty())
		{
			int layerCount = this.layers.size();
			for (int j = 0; j < layerCount; j++)
			{
				if (((Layer)this.layers.get(j)).color == color)
				{
					this.currentLayer = j;
					return;
				}
			}
		}
	}
}
