/*
 * Holds static tables of Android resource IDs for the tab bar and tool palette, plus lookups keyed
 * by a tool's drawable ID. Every tab array is parallel and eight entries long, so one tab index
 * picks that tab's icon from whichever icon set is in use, along with its type, toggle flag, title
 * and description. toolGroups has six rows, matching tab indices 0 to 5 (File through Snap);
 * indices 6 and 7, the two tabs with type 2 in tabTypes, have no row. getToolLabel, isSettingsTool
 * and isSnapTool each take a drawable ID from those rows as their key, so a tool's icon doubles as
 * its identity.
 */
package net.mitatia.andcad_demo;

import android.content.res.Resources;

/* Class/utility functions for handling tool icons */

public final class ToolIcons {
	// Tip of the Day IDs
	public static final int tipIds[] =
		{
			R.string.TIP_1,
			R.string.TIP_2,
			R.string.TIP_3,
			R.string.TIP_4,
			R.string.TIP_5,
			R.string.TIP_6,
			R.string.TIP_7,
			R.string.TIP_8,
			R.string.TIP_9,
			R.string.TIP_10,
			R.string.TIP_11,
		};
	
	////////////////////////// Definitions for ALL VERSIONS //////////////////////////
	
	// Interface icon set definitions
	public static final int tabIcons[] =
		{
			R.drawable.tab_file,
			R.drawable.tab_edit,
			R.drawable.tab_view,
			R.drawable.tab_draw,
			R.drawable.tab_text,
			R.drawable.tab_snap,
			R.drawable.tab_input,
			R.drawable.tab_layers,
		};
	
	/**
	 * Same order as tabIcons. Only the first six entries swap to the "2" drawables; the Input and
	 * Layers entries reuse the drawables from tabIcons. Any tab added to one set must be added at
	 * the same index in every other tab array, or the parallel lookup by tab index goes out of
	 * step.
	 */
	public static final int tabIconsAlt[] =
		{
			R.drawable.tab_file2,
			R.drawable.tab_edit2,
			R.drawable.tab_view2,
			R.drawable.tab_draw2,
			R.drawable.tab_text2,
			R.drawable.tab_snap2,
			R.drawable.tab_input,
			R.drawable.tab_layers,
		};
	
	// Landscape icons
	public static final int tabIconsLand[] =
		{
			R.drawable.tab_file_land,
			R.drawable.tab_edit_land,
			R.drawable.tab_view_land,
			R.drawable.tab_draw_land,
			R.drawable.tab_text_land,
			R.drawable.tab_snap_land,
			R.drawable.tab_input_land,
			R.drawable.tab_layers_land,
		};
	
	/**
	 * Landscape form of tabIconsAlt. As there, only indices 0 to 5 change, and the Input and
	 * Layers entries are the same as in tabIconsLand.
	 */
	public static final int tabIconsAltLand[] =
		{
			R.drawable.tab_file2_land,
			R.drawable.tab_edit2_land,
			R.drawable.tab_view2_land,
			R.drawable.tab_draw2_land,
			R.drawable.tab_text2_land,
			R.drawable.tab_snap2_land,
			R.drawable.tab_input_land,
			R.drawable.tab_layers_land,
		};
	
	// Tab types control how the tab button behaves.
	public static final int tabTypes[] =
		{
			0,
			0,
			0,
			0,
			0,
			0,
			2,
			2,
		};
	
	// Tab icons while a polyline is drawn
	public static final int tabIconsPoly[] =
		{
			R.drawable.tab_file3,
			R.drawable.tab_edit3,
			R.drawable.tab_view,
			R.drawable.tab_polyline,
			R.drawable.tab_text3,
			R.drawable.tab_snap,
			R.drawable.tab_input,
			R.drawable.tab_layers3,
		};
	
	/**
	 * Alternate of tabIconsPoly. Only the View, Draw and Snap entries (indices 2, 3 and 5) differ
	 * from tabIconsPoly. These are the three of the first six tabs that tabToggle marks true. The
	 * File, Edit, Text, Input and Layers entries are identical in both arrays.
	 */
	public static final int tabIconsPolyAlt[] =
		{
			R.drawable.tab_file3,
			R.drawable.tab_edit3,
			R.drawable.tab_view2,
			R.drawable.tab_polyline2,
			R.drawable.tab_text3,
			R.drawable.tab_snap2,
			R.drawable.tab_input,
			R.drawable.tab_layers3,
		};
	
	// Landscape icons
	public static final int tabIconsPolyLand[] =
		{
			R.drawable.tab_file3_land,
			R.drawable.tab_edit3_land,
			R.drawable.tab_view_land,
			R.drawable.tab_polyline_land,
			R.drawable.tab_text3_land,
			R.drawable.tab_snap_land,
			R.drawable.tab_input_land,
			R.drawable.tab_layers3_land,
		};
	
	/**
	 * Landscape form of tabIconsPolyAlt. It differs from tabIconsPolyLand only at indices 2, 3 and
	 * 5, and keeps the same eight-entry order as every other tab array.
	 */
	public static final int tabIconsPolyAltLand[] =
		{
			R.drawable.tab_file3_land,
			R.drawable.tab_edit3_land,
			R.drawable.tab_view2_land,
			R.drawable.tab_polyline2_land,
			R.drawable.tab_text3_land,
			R.drawable.tab_snap2_land,
			R.drawable.tab_input_land,
			R.drawable.tab_layers3_land,
		};
	
	// Toggle flag for each tab
	public static final boolean tabToggle[] =
		{
			false,
			false,
			true,
			true,
			false,
			true,
			true,
			false,
		};
	
	// Tool title and descriptions
	public static final int tabTitleIds[] =
		{
			R.string.TAB_FILE,
			R.string.TAB_EDIT,
			R.string.TAB_VIEW,
			R.string.TAB_DRAW,
			R.string.TAB_TEXT,
			R.string.TAB_SNAP,
			R.string.TAB_INPUT,
			R.string.TAB_LAYERS,
		};
	
	/**
	 * Parallel to tabTitleIds. The description for a tab sits at the same index as its title, so
	 * both arrays must be reordered or extended together.
	 */
	public static final int tabDescIds[] =
		{
			R.string.TAB_FILE_DESC,
			R.string.TAB_EDIT_DESC,
			R.string.TAB_VIEW_DESC,
			R.string.TAB_DRAW_DESC,
			R.string.TAB_TEXT_DESC,
			R.string.TAB_SNAP_DESC,
			R.string.TAB_INPUT_DESC,
			R.string.TAB_LAYERS_DESC,
		};
	
	// Icon set definitions
	public static final int[][] toolGroups =
		{
			// Tool definitions for File tab
			{
				R.drawable.tool_new_drawing,
				R.drawable.tool_open_drawing,
				R.drawable.tool_save_drawing,
				R.drawable.tool_import_dxf,
				R.drawable.tool_export_dxf,
				R.drawable.tool_save_image,
				R.drawable.tool_options,
				R.drawable.tool_camera,
				R.drawable.tool_exit,
				R.drawable.tool_about,
				R.drawable.tool_tour,
			},
			// Tool definitions for Edit tab
			{
				R.drawable.tool_select,
				R.drawable.tool_layer_painter,
				R.drawable.tool_undo,
				R.drawable.tool_redo,
				R.drawable.tool_erase,
				R.drawable.tool_move,
				R.drawable.tool_copy,
				R.drawable.tool_rotate,
				R.drawable.tool_scale,
				R.drawable.tool_break,
			},
			// Tool definitions for View tab
			{
				R.drawable.tool_pan_zoom,
				R.drawable.tool_zoom_extents,
				R.drawable.tool_zoom_100,
				R.drawable.tool_zoom_in,
				R.drawable.tool_zoom_out,
				R.drawable.tool_grid_settings,
				R.drawable.tool_orientation,
			},
			// Tool definitions for Draw tab
			{
				R.drawable.tool_line,
				R.drawable.tool_rectangle,
				R.drawable.tool_circle,
				R.drawable.tool_circle_2p,
				R.drawable.tool_arc,
				R.drawable.tool_polyline,
				R.drawable.tool_polygon,
				R.drawable.tool_polystar,
				R.drawable.tool_point,
			},
			// Tool definitions for Text tab
			{
				R.drawable.tool_text_edit,
				R.drawable.tool_text,
				R.drawable.tool_note,
				R.drawable.tool_drawing_scale,
				R.drawable.tool_distance,
				R.drawable.tool_dim_linear,
				R.drawable.tool_dim_aligned,
			},
			// Tool definitions for Snap tab
			{
				R.drawable.tool_snap_settings,
				R.drawable.tool_snap_end,
				R.drawable.tool_snap_mid,
				R.drawable.tool_snap_grid,
				R.drawable.tool_snap_center,
				R.drawable.tool_snap_quad,
				R.drawable.tool_snap_int,
				R.drawable.tool_snap_perp,
				R.drawable.tool_snap_tan,
				R.drawable.tool_snap_point,
				R.drawable.tool_snap_near,
				R.drawable.tool_ortho_settings,
				R.drawable.tool_ortho_45,
				R.drawable.tool_iso,
			},
		};
	
	// Definitions for the POLYLINE TOOL SET
	public static final int polyToolIds[] =
		{
			R.drawable.tool_poly_line,	// 0
			R.drawable.tool_poly_arc1,	// 1
			R.drawable.tool_poly_arc2,	// 2
			R.drawable.tool_poly_back,	// 3
			R.drawable.tool_poly_close,	// 4
			R.drawable.tool_poly_done,	// 5
		};
	
	/* ********************************************************************
	 * Method returns a string representing the tool identified by the
	 * specified resource ID, or an empty string for an unknown tool.
	 */
	public final static String getToolLabel(Resources res,int toolId)
	{
		// Tests the ID against each known drawable in turn, and the first match returns its
		// localized string. The lookup runs in time linear in the position of the match. A match
		// reads from res, so res must be non-null then. No match, including every entry of
		// polyToolIds (none has a branch), returns the empty string without using res. A caller
		// can therefore test for an empty result instead of catching an error. Adding a tool to
		// toolGroups without a branch here leaves it with no label.
		if(toolId == R.drawable.tool_new_drawing)
			return res.getString(R.string.NEW_DRAWING);
		else if(toolId == R.drawable.tool_open_drawing)
			return res.getString(R.string.OPEN_DRAWING);
		else if(toolId == R.drawable.tool_save_drawing)
			return res.getString(R.string.SAVE_DRAWING);
		else if(toolId == R.drawable.tool_import_dxf)
			return res.getString(R.string.IMPORT_DXF);
		else if(toolId == R.drawable.tool_export_dxf)
			return res.getString(R.string.EXPORT_DXF);
		else if(toolId == R.drawable.tool_save_image)
			return res.getString(R.string.SAVE_IMAGE);
		else if(toolId == R.drawable.tool_options)
			return res.getString(R.string.OPTIONS);
		else if(toolId == R.drawable.tool_about)
			return res.getString(R.string.ABOUT);
		else if(toolId == R.drawable.tool_tour)
			return res.getString(R.string.TOUR);
		else if(toolId == R.drawable.tool_camera)
			return res.getString(R.string.IMPORT_IMAGE);
		else if(toolId == R.drawable.tool_exit)
			return res.getString(R.string.EXIT);
		else if(toolId == R.drawable.tool_select)
			return res.getString(R.string.SELECT);
		else if(toolId == R.drawable.tool_layer_painter)
			return res.getString(R.string.LAYER_PAINTER);
		else if(toolId == R.drawable.tool_undo)
			return res.getString(R.string.UNDO);
		else if(toolId == R.drawable.tool_redo)
			return res.getString(R.string.REDO);
		else if(toolId == R.drawable.tool_erase)
			return res.getString(R.string.ERASE);
		else if(toolId == R.drawable.tool_rotate)
			return res.getString(R.string.ROTATE);
		else if(toolId == R.drawable.tool_copy)
			return res.getString(R.string.COPY);
		else if(toolId == R.drawable.tool_move)
			return res.getString(R.string.MOVE);
		else if(toolId == R.drawable.tool_scale)
			return res.getString(R.string.SCALE);
		else if(toolId == R.drawable.tool_nudge)
			return res.getString(R.string.NUDGE);
		else if(toolId == R.drawable.tool_break)
			return res.getString(R.string.BREAK);
		else if(toolId == R.drawable.tool_extend)
			return res.getString(R.string.EXTEND);
		else if(toolId == R.drawable.tool_trim)
			return res.getString(R.string.TRIM);
		else if(toolId == R.drawable.tool_offset)
			return res.getString(R.string.OFFSET);
		else if(toolId == R.drawable.tool_mirror)
			return res.getString(R.string.MIRROR);
		else if(toolId == R.drawable.tool_pan_zoom)
			return res.getString(R.string.PAN_ZOOM);
		else if(toolId == R.drawable.tool_zoom_extents)
			return res.getString(R.string.ZOOM_EXTENTS);
		else if(toolId == R.drawable.tool_zoom_100)
			return res.getString(R.string.ZOOM_100);
		else if(toolId == R.drawable.tool_zoom_in)
			return res.getString(R.string.ZOOM_IN);
		else if(toolId == R.drawable.tool_zoom_out)
			return res.getString(R.string.ZOOM_OUT);
		else if(toolId == R.drawable.tool_zoom_window)
			return res.getString(R.string.ZOOM_WINDOW);
		else if(toolId == R.drawable.tool_orientation)
			return res.getString(R.string.ORIENTATION);
		else if(toolId == R.drawable.tool_point)
			return res.getString(R.string.POINT);
		else if(toolId == R.drawable.tool_line)
			return res.getString(R.string.LINE);
		else if(toolId == R.drawable.tool_circle)
			return res.getString(R.string.CIRCLE);
		else if(toolId == R.drawable.tool_rectangle)
			return res.getString(R.string.RECTANGLE);
		else if(toolId == R.drawable.tool_arc)
			return res.getString(R.string.ARC);
		else if(toolId == R.drawable.tool_circle_2p)
			return res.getString(R.string.CIRCLE_2P);
		else if(toolId == R.drawable.tool_circle_3p)
			return res.getString(R.string.CIRCLE_3P);
		else if(toolId == R.drawable.tool_insert_symbol)
			return res.getString(R.string.INSERT_SYMBOL);
		else if(toolId == R.drawable.tool_polyline)
			return res.getString(R.string.POLYLINE);
		else if(toolId == R.drawable.tool_polygon)
			return res.getString(R.string.POLYGON);
		else if(toolId == R.drawable.tool_polystar)
			return res.getString(R.string.POLYSTAR);
		else if(toolId == R.drawable.tool_text)
			return res.getString(R.string.TEXT);
		else if(toolId == R.drawable.tool_note)
			return res.getString(R.string.NOTE);
		else if(toolId == R.drawable.tool_text_edit)
			return res.getString(R.string.TEXT_EDIT);
		else if(toolId == R.drawable.tool_drawing_scale)
			return res.getString(R.string.DRAWING_SCALE);
		else if(toolId == R.drawable.tool_distance)
			return res.getString(R.string.DISTANCE);
		else if(toolId == R.drawable.tool_dim_linear)
			return res.getString(R.string.DIM_LINEAR);
		else if(toolId == R.drawable.tool_dim_aligned)
			return res.getString(R.string.DIM_ALIGNED);
		else if(toolId == R.drawable.tool_dim_angular)
			return res.getString(R.string.DIM_ANGULAR);
		else if(toolId == R.drawable.tool_dim_radius)
			return res.getString(R.string.DIM_RADIUS);
		else if(toolId == R.drawable.tool_dim_diameter)
			return res.getString(R.string.DIM_DIAMETER);
		else if(toolId == R.drawable.tool_snap_settings)
			return res.getString(R.string.SNAP_SETTINGS);
		else if(toolId == R.drawable.tool_snap_end)
			return res.getString(R.string.SNAP_END);
		else if(toolId == R.drawable.tool_snap_mid)
			return res.getString(R.string.SNAP_MID);
		else if(toolId == R.drawable.tool_snap_grid)
			return res.getString(R.string.SNAP_GRID);
		else if(toolId == R.drawable.tool_snap_center)
			return res.getString(R.string.SNAP_CENTER);
		else if(toolId == R.drawable.tool_snap_quad)
			return res.getString(R.string.SNAP_QUAD);
		else if(toolId == R.drawable.tool_snap_int)
			return res.getString(R.string.SNAP_INT);
		else if(toolId == R.drawable.tool_snap_perp)
			return res.getString(R.string.SNAP_PERP);
		else if(toolId == R.drawable.tool_snap_tan)
			return res.getString(R.string.SNAP_TAN);
		else if(toolId == R.drawable.tool_snap_point)
			return res.getString(R.string.SNAP_POINT);
		else if(toolId == R.drawable.tool_snap_near)
			return res.getString(R.string.SNAP_NEAR);
		else if(toolId == R.drawable.tool_grid_settings)
			return res.getString(R.string.GRID_SETTINGS);
		else if(toolId == R.drawable.tool_ortho_settings)
			return res.getString(R.string.ORTHO_SETTINGS);
		else if(toolId == R.drawable.tool_ortho_45)
			return res.getString(R.string.ORTHO_45);
		else if(toolId == R.drawable.tool_iso)
			return res.getString(R.string.ISO);
		else
			return "";
	}
	
	/* Returns true if the toolId passed represents the snap
	 * settings or grid settings tool */
	public final static boolean isSettingsTool(int toolId)
	{
		// True for exactly two IDs. tool_snap_settings sits in the Snap row of toolGroups.
		// tool_grid_settings sits in the View row.
		return (toolId==R.drawable.tool_snap_settings ||
				toolId==R.drawable.tool_grid_settings);
	}
	
	/**
	 * Covers all fourteen entries of the Snap row of toolGroups (index 5) plus tool_grid_settings
	 * from the View row, so fifteen IDs in all. A new tool added to the Snap row must also be
	 * added here to be reported as a snap tool.
	 */
	public final static boolean isSnapTool(int toolId)
	{
		// Both settings IDs are in this set, so every ID for which isSettingsTool is true also
		// makes this return true. A caller that must treat the settings tools apart from the other
		// snap tools has to test isSettingsTool before this method, not after.
		return (toolId==R.drawable.tool_snap_settings ||
				toolId==R.drawable.tool_snap_end ||
				toolId==R.drawable.tool_snap_mid ||
				toolId==R.drawable.tool_snap_grid ||
				toolId==R.drawable.tool_snap_center ||
				toolId==R.drawable.tool_snap_quad ||
				toolId==R.drawable.tool_snap_int ||
				toolId==R.drawable.tool_snap_perp ||
				toolId==R.drawable.tool_snap_tan ||
				toolId==R.drawable.tool_snap_point ||
				toolId==R.drawable.tool_snap_near ||
				toolId==R.drawable.tool_grid_settings ||
				toolId==R.drawable.tool_ortho_settings ||
				toolId==R.drawable.tool_ortho_45 ||
				toolId==R.drawable.tool_iso );
	}
}
