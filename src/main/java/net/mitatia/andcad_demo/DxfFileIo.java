package net.mitatia.andcad_demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.mitatia.math.Geometry;
import net.mitatia.math.Measures;

/**
 * DXF-FILE I/O OPERATIONS
 *
 */
public final class DxfFileIo {
    // Real units per drawing unit of the export running (its scaleUnit), for buildLineEntity
    private static float exportScale = 1f;

    /**
     * Build Linetype Table
     * Returns the DXF LTYPE entries for the supported line types.
     */
    private static String buildLinetypeTable() {
        String ret = "";
        // Continuous
        ret += "  0\n";
        ret += "LTYPE\n";
        ret += "  2\n";
        ret += "CONTINUOUS\n";
        ret += " 70\n";
        ret += "0\n";
        ret += "  3\n";
        ret += "Solid line\n";
        ret += " 72\n";
        ret += "65\n";
        ret += " 73\n";
        ret += "0\n";
        ret += " 40\n";
        ret += "0.0\n";
        // Hidden
        ret += "  0\n";
        ret += "LTYPE\n";
        ret += "  2\n";
        ret += "HIDDEN\n";
        ret += " 70\n";
        ret += "0\n";
        ret += "  3\n";
        ret += "Hidden __ __ __ __ __ __ __ __ __ __ __ __ __ __\n";
        ret += " 72\n";
        ret += "65\n";
        ret += " 73\n";
        ret += "2\n";
        ret += " 40\n";
        ret += "0.375\n";
        ret += " 49\n";
        ret += "0.25\n";
        ret += " 49\n";
        ret += "-0.125\n";
        // Phantom
        ret += "  0\n";
        ret += "LTYPE\n";
        ret += "  2\n";
        ret += "PHANTOM\n";
        ret += " 70\n";
        ret += "0\n";
        ret += "  3\n";
        ret += "Phantom ______  __  __  ______  __  __  ______\n";
        ret += " 72\n";
        ret += "65\n";
        ret += " 73\n";
        ret += "6\n";
        ret += " 40\n";
        ret += "2.5\n";
        ret += " 49\n";
        ret += "1.25\n";
        ret += " 49\n";
        ret += "-0.25\n";
        ret += " 49\n";
        ret += "0.25\n";
        ret += " 49\n";
        ret += "-0.25\n";
        ret += " 49\n";
        ret += "0.25\n";
        ret += " 49\n";
        ret += "-0.25\n";
        // Center
        ret += "  0\n";
        ret += "LTYPE\n";
        ret += "  2\n";
        ret += "CENTER\n";
        ret += " 70\n";
        ret += "0\n";
        ret += "  3\n";
        ret += "Center ____ _ ____ _ ____ _ ____ _ ____ _ ____\n";
        ret += " 72\n";
        ret += "65\n";
        ret += " 73\n";
        ret += "4\n";
        ret += " 40\n";
        ret += "2.0\n";
        ret += " 49\n";
        ret += "1.25\n";
        ret += " 49\n";
        ret += "-0.25\n";
        ret += " 49\n";
        ret += "0.25\n";
        ret += " 49\n";
        ret += "-0.25\n";
        // Dot
        ret += "  0\n";
        ret += "LTYPE\n";
        ret += "  2\n";
        ret += "DOT\n";
        ret += " 70\n";
        ret += "0\n";
        ret += "  3\n";
        ret += "Dot . . . . . . . . . . . . . . . . . . . . . . . .\n";
        ret += " 72\n";
        ret += "65\n";
        ret += " 73\n";
        ret += "2\n";
        ret += " 40\n";
        ret += "0.25\n";
        ret += " 49\n";
        ret += "0.0\n";
        ret += " 49\n";
        ret += "-0.25\n";

        return(ret);
    }
    
    /**
     * Build Line Entity
     * 
     * Returns the DXF text for a LINE entity built from the given line information.
     * @param xStart
     * @param yStart
     * @param xEnd
     * @param yEnd
     * @param handle
     * @param layer
     */
    private static String buildLineEntity(float xStart, float yStart,
                                        float xEnd,   float yEnd,
                                        String handle, String layer) {
            String ret = "";
            // Line Parameters
            ret += "  0\n";
            ret += "LINE\n";
            ret += "  5\n";
            ret += handle + "\n";
            ret += "  8\n";
            ret += layer + "\n";
            ret += " 10\n";
            ret += xStart*exportScale + "\n";
            ret += " 20\n";
            ret += yStart*-exportScale + "\n";
            ret += " 30\n";
            ret += "0.0\n";
            ret += " 11\n";
            ret += xEnd*exportScale + "\n";
            ret += " 21\n";
            ret += yEnd*-exportScale + "\n";
            ret += " 31\n";
            ret += "0.0\n";

            return(ret);
    }
    
    /**
     * Import DXF
     * Read a DXF drawing file into this drawing.
     * @param dxfFileName
     * @return msg         Import Succeeded/Failed message
     */
    public static final String importDxf(String dxfFileName, LayerTable layers, ShapeCollection shapes) {
        String msg = "Error reading file... may be corrupt... ";
        File sdCard;
        FileInputStream fileInStr = null;
        DataInputStream dataInStr;
        BufferedReader buffRead;
        int sec = 0, entType = 0;
        int table = 0; // Table to read within TABLES section
        int curLayer = -1;
        int index = 1000000; // Base index for which vertex to read.
        Map<Integer,String> data = new HashMap<Integer,String>();
        // Read Mode
        final int NONE = 0;

        /*
         * Must catch in case the file fails for any reason.
         */
        try {
            // Setup file IO operations, specify input file
            sdCard = Environment.getExternalStorageDirectory();
            // We need to be able to read..
            if (!sdCard.canRead()) {
                return("Cannot read from file system...");
            }
            fileInStr = new FileInputStream(new File(sdCard, dxfFileName));
            dataInStr = new DataInputStream(fileInStr);
            buffRead = new BufferedReader(new InputStreamReader(dataInStr));
            String strCode, strVal;

            while (sec >= 0) {
                // Read in two whole lines at a time (group code and value).
                strCode = buffRead.readLine();
                if (strCode == null) {
                    break;
                }
                strVal = buffRead.readLine();
                int code = Integer.parseInt(strCode.trim());
                // Switch off section keyword, all modes will drop out when ENDSEC is read.
                if (code == 0 && strVal.trim().compareToIgnoreCase("ENDSEC") == 0) {
                    // ENTITIES end section - if data map is not empty, build the entity
                    if (sec == 20 && !data.isEmpty()) {
                        Shape s = buildEntity(data);
                        if (s != null) {
                            shapes.addShape(s);
                            // Find Layer
                            int i = layers.indexOfLayer(data.get(8));
                            if (i == -1) {
                                i = 0; // 0 = DEFAULT LAYER
                            }
                            // Set Layer of shape
                            shapes.getShape(shapes.shapes.size()-1).order = i;
                        }
                    }

                    // Reset to start looking for another section.
                    sec = NONE;
                    continue;
                }

                switch(sec) {
                    case NONE:
                        // Look for SECTION tag
                        if (code == 0) {
                            if (strVal.trim().compareToIgnoreCase("SECTION") == 0) {
                                sec = 1;
                            }
                            // Drop out to end parsing..
                            if (strVal.trim().compareToIgnoreCase("EOF") == 0) {
                                sec = -1;
                            }
                        }
                        break;
                    //
                    // Section started, read the section name
                    //
                    case 1:
                        // Group value 2 names the section
                        if (code == 2) {
                            if (strVal.trim().compareToIgnoreCase("TABLES") == 0) {
                                sec = 10;
                            }
                            if (strVal.trim().compareToIgnoreCase("ENTITIES") == 0) {
                                sec = 20;
                                curLayer = -1;
                            }
                            table = 0;
                        }
                        break;
                    //
                    // TABLES section
                    //
                    case 10:
                        // table determines which table we are reading...
                        if (table == 0) {
                            // Check if this is a table/endtab, if not, check if this is a layer table
                            if (code == 0) {
                                if (strVal.trim().compareToIgnoreCase("TABLE") == 0) {
                                    table = 0;
                                }
                                if (strVal.trim().compareToIgnoreCase("ENDTAB") == 0) {
                                    table = 0;
                                }
                            }
                            else if (code == 2) {
                                if (strVal.trim().compareToIgnoreCase("LAYER") == 0) {
                                    table = 11;
                                    curLayer = -1;
                                }
                            }
                            break;
                        }
                        
                        // Else - (table > 0)
                        switch(table) {
                            //
                            // LAYER table
                            //
                            case 11:
                                // Layer table
                                // Search for next layer..
                                // Start new layer, add layer with defaults
                                if (code == 0) {
                                    if (strVal.trim().compareToIgnoreCase("LAYER") == 0) {
                                        // Add a layer with default settings, the following
                                        // entries set its attributes...
                                        layers.addLayer("~NONE~", 1, 1f, true, 0);
                                        curLayer++;
                                    }
                                    else if (strVal.trim().compareToIgnoreCase("ENDTAB") == 0) {
                                        table = 0; // Left this table..
                                    }
                                }
                                // Set Layer attributes
                                else if (code == 2) {
                                    layers.setLayerName(curLayer, strVal.trim());
                                }
                                // Layer color...
                                else if (code == 62) {
                                    // If this value is negative, it marks a hidden layer.
                                    if (Integer.parseInt(strVal.trim()) < 0) {
                                        layers.setLayerVisible(curLayer, false);
                                    }
                                    layers.setLayerColor(curLayer, Math.abs(Integer.parseInt(strVal.trim())));
                                }
                                else if (curLayer >= 0 && code == 70) {
                                    // Layer flags...
                                    if (Integer.parseInt(strVal.trim())%2 == 1) {
                                        layers.setLayerVisible(curLayer, false);
                                    }
                                }
                                // Layer line type...
                                else if (code == 6) {
                                    layers.setLayerLineType(curLayer, DrawStyles.parseLineType(strVal.trim()));
                                }
                                break;
                        }
                        break;
                    //
                    // ENTITIES section
                    //
                    case 20:
                        // Check for code 0, code 0 signals end of entity
                        if (code == 0) {
                            // Group value 0 ends the previous entity, submit data
                            // Do not build shape for VERTEX entities
                            if (!data.isEmpty() && strVal.trim().compareToIgnoreCase("VERTEX") != 0) {
                                Shape s = buildEntity(data);
                                if (s != null) {
                                    shapes.addShape(s);
                                    // Find layer for shape
                                    int i = layers.indexOfLayer(data.get(8));
                                    if (i == -1) {
                                        i = 0; // 0 = DEFAULT LAYER
                                    }
                                    // Set layer for this shape
                                    shapes.getShape(shapes.shapes.size()-1).order = i;
                                }
                                data.clear();
                            }

                            // New entity, pick entry type (LINE, CIRCLE, ARC, etc) making
                            // it the active entry type...
                            if (strVal.trim().compareToIgnoreCase("LINE") == 0) {
                                entType = 21;
                            }
                            else if (strVal.trim().compareToIgnoreCase("CIRCLE") == 0) {
                                entType = 22;
                            }
                            else if (strVal.trim().compareToIgnoreCase("ARC") == 0) {
                                entType = 23;
                            }
                            else if (strVal.trim().compareToIgnoreCase("LWPOLYLINE") == 0) {
                                index = 1000000;
                                entType = 24;
                            }
                            else if (strVal.trim().compareToIgnoreCase("POLYLINE") == 0) {
                                index = 1000000;
                                entType = 25;
                            }
                            else if (strVal.trim().compareToIgnoreCase("VERTEX") == 0) {
                                entType = 26;
                            }
                            else if (strVal.trim().compareToIgnoreCase("TEXT") == 0) {
                                entType = 27;
                            }
                        }

                        // Lightweight polyline - read in vertex points specially...
                        if (entType == 24) {
                            if (code == 10) {
                                data.put(index, strVal.trim());
                                index++;
                            }
                            else if (code == 20) {
                                data.put(index+1000000-1, strVal.trim());
                            }
                            else if (code == 42) {
                                data.put(index+2000000-1, strVal.trim());
                            }
                            else {
                                data.put(code, strVal.trim());
                            }
                        }
                        else if (entType == 26) {
                            // PolyLine - read in VERTEX entities for vertex points...
                            if (code == 10) {
                                data.put(index, strVal.trim());
                                index++;
                                // Vertex count so far
                                data.put(90, String.valueOf(index - 1000000));
                            }
                            else if (code == 20) {
                                data.put(index+1000000-1, strVal.trim());
                            }
                            else if (code == 42) {
                                data.put(index+2000000-1, strVal.trim());
                            }
                        }
                        else {
                            data.put(code, strVal.trim());
                        }
                        break;
                }

            }

            // Close the reader
            dataInStr.close();

        } catch (Exception e) {
            return(msg);
        } finally {
            try { if (fileInStr != null) fileInStr.close(); } catch (IOException e) { }
        }

        // Build the success message...
        msg = Measures.baseName(dxfFileName) + " Imported Successfully";
        return(msg);
    }
    
    /**
     * Load Layers
     * Opens the layer template file and returns a LayerTable based on the settings
     * found within.
     * @param fileName
     * @return lt         LayerTable instance
     */
    public static LayerTable loadLayers(String fileName) {
        LayerTable lt = null;
        // Create a new layer-table from file
        // Get SD Card directory and file, check if we can read it
        File sdCard;
        File file;
        try {
            sdCard = Environment.getExternalStorageDirectory();
            if (sdCard.canRead()) {
                // Open a reader on the layer template file
                file = new File(sdCard, fileName);
                if (file.exists()) {
                    // Create a FileReader and character buffer, read in the
                    // file to the buffer, close, assign buffer to file
                    FileReader fr = new FileReader(file);
                    char[] inbuf = new char[(int)file.length()];
                    fr.read(inbuf);
                    fr.close();
                    String inStr = new String(inbuf);
                    
                    int start = inStr.indexOf("[START LAYERS]");
                    int end   = inStr.indexOf("[END LAYERS]");
                    if (start >= 0 && end >= 0) {
                        // Assign from file to layer table
                        lt = new LayerTable(inStr.substring(start, end));
                    }
                }
            }
        } catch (IOException ex) {
        }
        return(lt);
    }
    
    /**
     * Build Entity
     * @param data
     * @return ret - Shape built from the 'data' parameters.
     */
    private static final Shape buildEntity(Map<Integer,String> data) {
        Shape ret = null;
        try {
            // LINE entity
            if (data.get(0).compareToIgnoreCase("LINE") == 0) {
                Log.d("DEBUG", "handle: " + data.get(5));
                float xStart = Float.parseFloat(data.get(10))*16f;
                float yStart = Float.parseFloat(data.get(20))*-1*16f;
                float xEnd   = Float.parseFloat(data.get(11))*16f;
                float yEnd   = Float.parseFloat(data.get(21))*-1*16f;

                // Create a Shape for the 4 point data
                ret = new Shape(Shape.LINE, 0, xStart, yStart, xEnd, yEnd);
            }
            // CIRCLE entity
            else if (data.get(0).compareToIgnoreCase("CIRCLE") == 0) {
                float centerX = Float.parseFloat(data.get(10))*16f;
                float centerY = Float.parseFloat(data.get(20))*-1*16f;
                float rimX    = Float.parseFloat(data.get(40))*16f + centerX;
                float rimY    = centerY;

                // 10:center, 11:rim
                ret = new Shape(Shape.CIRCLE, 0, centerX, centerY, rimX, rimY);
            }
            // ARC entity
            else if (data.get(0).compareToIgnoreCase("ARC") == 0) {
                ret = new Shape(Shape.ARC, 0);

                // 10:center, 11:start, 12:end
                ret.xs[3]       = Float.parseFloat(data.get(10))*16f;
                ret.ys[3]       = Float.parseFloat(data.get(20))*-1*16f;
                ret.xs[1] = ret.xs[3] - Float.parseFloat(data.get(40))*16f;
                ret.ys[1] = ret.ys[3];
                ret.placePoint(2,Float.parseFloat(data.get(50)));
                ret.placePoint(0,Float.parseFloat(data.get(51)));

                // Find perpendicular point to arc.
                float startAngle = Geometry.angleDegrees(ret.xs[3], ret.ys[3], ret.xs[0], ret.ys[0]);
                float endAngle = Geometry.angleDegrees(ret.xs[3], ret.ys[3], ret.xs[2], ret.ys[2]);
                if (endAngle < startAngle) {
                    endAngle += 360f;
                }
                float tAngle = 0.5f * (startAngle + endAngle);

                ret.xs[1] = ret.xs[3] + Geometry.xOffset(ret.radius(), tAngle);
                ret.ys[1] = ret.ys[3] + Geometry.yOffset(ret.radius(), tAngle);
            }
            // LWPOLYLINE entity - Lightweight polyline.
            else if (data.get(0).compareToIgnoreCase("LWPOLYLINE") == 0
                    || data.get(0).compareToIgnoreCase("POLYLINE") == 0) {
                int count = Integer.parseInt(data.get(90));
                // Every vertex has its own entry, so the count cannot exceed the entries read
                if (count < 0 || count > data.size()) {
                    return(null);
                }
                float[] xs     = new float[count];
                float[] ys     = new float[count];
                float[] bulges = new float[count];

                /*
                 * Vertex data is stored under special keys: the x-position of
                 * vertex i under 1000000+i, the y-position under 2000000+i and
                 * the optional 'bulge' information (present if the drawing
                 * contains arcs) under 3000000+i.
                 */

                for (int i = 0; i < count; i++) {
                    // Place x-position of this vertex
                    xs[i] = Float.parseFloat(data.get(1000000+i))*16f;
                    // 20 entry is y-pos of this vertex
                    ys[i] = Float.parseFloat(data.get(2000000+i))*-1*16f;
                    if (data.containsKey(3000000+i)) {
                        // 'Bulge' entries are optional
                        bulges[i] = Float.parseFloat(data.get(3000000+i));
                    }
                    else {
                        // If no bulge, fill array with 0 indicating straight edge
                        bulges[i] = 0f;
                    }
                }

                // If 70 entry is set to 1, then shape is closed.
                boolean closed = data.containsKey(70)
                        && Integer.parseInt(data.get(70)) == 1;

                // Build the polyline!
                ret = new Shape(0, count, xs, ys, bulges, closed);
            }
            // TEXT entity
            else if (data.get(0).compareToIgnoreCase("TEXT") == 0) {
                float textX = Float.parseFloat(data.get(10)) * 16f;
                float textY = Float.parseFloat(data.get(20)) * -1 * 16f;
                
                // 11 and 21 entries are only used for justified text
                if (data.containsKey(11)) {
                    textX = Float.parseFloat(data.get(11)) * 16f;
                }
                if (data.containsKey(21)) {
                    textY = Float.parseFloat(data.get(21)) * -1 * 16f;
                }
                
                // Text size
                float ts = Float.parseFloat(data.get(40));
                // Never have textsize 0, set to 20 if empty...
                ts *= 1.2f;
                if (ts == 0) {
                    ts = 20;
                }
                String str = data.get(1);
                
                // Justified text?
                Rect r = DrawStyles.measureText(ts, str, Paint.Align.CENTER);
                int hj = 0;
                if (data.containsKey(72)) {
                    hj = Integer.parseInt(data.get(72));
                }
                int vj = 0;
                if (data.containsKey(73)) {
                    vj = Integer.parseInt(data.get(73));
                }
                // hj -> 0:left, 1:center, 2:right
                if (hj == 0) {
                    textX += (r.width()/2f);
                }
                else if (hj == 2) {
                    textX -= (r.width()/2f);
                }
                // vj -> 0:baseline, 1:bottom, 2:middle, 3:top
                if (vj == 1) {
                    textY -= (r.height()/2f);
                }
                if (vj == 2) {
                    textY += (r.height()/2f);
                }
                if (vj == 3) {
                    textY += r.height();
                }
                
                // Create a text object
                ret = new Shape(Shape.TEXT, 0, textX, textY, str, ts);
            }

        } catch (Exception e) { ret = null; }
        catch (Error e)     { ret = null; }
        
        return(ret);
    }

    /**
     * Save text to file.
     * @param fileName
     * @param text
     */
    public static void saveText(String fileName, String text) {
        File sdcard;
        File file;
        FileWriter fWriter;
        BufferedWriter buffWrite;
        try {
            sdcard = Environment.getExternalStorageDirectory();
            if (!sdcard.canWrite()) {
                return;
            }
            
            // Check for filename containing '/' and build
            // missing directories.
            ensureParentDirs(fileName);
            
            // Create the file and writer
            file = new File(sdcard, fileName);
            fWriter = new FileWriter(file);
            buffWrite = new BufferedWriter(fWriter);

            buffWrite.write(text);
            buffWrite.close();

        } catch (IOException ex) { }
    }
    /**
     * Export drawing to AutoCAD DXF format.
     * @param dxfFileName
     * @param layers
     * @param shapes
     * @param scaleUnit
     * @param context
     */
    public static void exportDxf(String dxfFileName, LayerTable layers, ShapeCollection shapes,
                                 float scaleUnit, Context context) {
        File sdcard;
        File file;
        FileWriter fWriter;
        BufferedWriter buffWrite;
        int nextObj = 113; // First entity handle
        
        try {
            sdcard = Environment.getExternalStorageDirectory();
            if (!sdcard.canWrite()) {
                return;
            }
            // Create the file and writer
            exportScale = scaleUnit;
            file = new File(sdcard, dxfFileName);
            fWriter = new FileWriter(file);
            buffWrite = new BufferedWriter(fWriter);

            // Tables Section
            buffWrite.write("  0\n");
            buffWrite.write("SECTION\n");
            buffWrite.write("  2\n");
            buffWrite.write("TABLES\n");

            // Write line types
            buffWrite.write("  0\n");
            buffWrite.write("TABLE\n");
            buffWrite.write("  2\n");
            buffWrite.write("LTYPE\n");
            buffWrite.write(" 70\n");
            buffWrite.write("5\n");
            buffWrite.write(DxfFileIo.buildLinetypeTable());
            buffWrite.write("  0\n");
            buffWrite.write("ENDTAB\n");
            buffWrite.write("  0\n");

            // Write layers
            buffWrite.write("TABLE\n");
            buffWrite.write("  2\n");
            buffWrite.write("LAYER\n");
            buffWrite.write(" 70\n");
            buffWrite.write(layers.getLayerCount() + "\n");

            // Loop over layer table, add 'active' layers...
            for (int i = 0, end = layers.getLayerCount(); i < end; i++) {
                if (!layers.isLayerErased(i) && !(layers.simpleMode && i == 0)) {
                    buffWrite.write("  0\n");
                    buffWrite.write("LAYER\n");
                    buffWrite.write("  2\n");
                    buffWrite.write(layers.getLayerName(i).replace(" ", "_") + "\n");
                    buffWrite.write(" 70\n");
                    // Layers flags... 
                    if (layers.isLayerVisible(i)) {
                        buffWrite.write("0\n");
                    }
                    else {
                        buffWrite.write("1\n");
                    }
                    buffWrite.write(" 62\n");
                    buffWrite.write(DrawStyles.dxfColorNumber(layers.getLayerColor(i)) + "\n");
                    buffWrite.write("  6\n");
                    buffWrite.write(DrawStyles.lineTypeName(layers.getLayerLineType(i)) + "\n");
                }
            }

            // End Table Section
            buffWrite.write("  0\n");
            buffWrite.write("ENDTAB\n");
            buffWrite.write("  0\n"); 
            buffWrite.write("ENDSEC\n");

            // Entities Section
            buffWrite.write("  0\n");
            buffWrite.write("SECTION\n");
            buffWrite.write(" 2\n");
            buffWrite.write("ENTITIES\n");
            
            float dimTextHeight = Prefs.getDimText(context);
            int units           = Prefs.getUnits(context);
            int precision       = Prefs.getPrecision(context);
            boolean hideDimLines = Prefs.isHideDimensionLeaders(context);

            int nObjs = shapes.shapes.size();
            Shape sh;
            float[] ang = new float[2];
            
            if (nObjs > 0) {
                for (int i = 0; i < nObjs; i++) {
                    sh = shapes.getShape(i);
                    
                    if (!sh.selected && !layers.isLayerErased(sh.order)) {
                        // Arc Object
                        if (sh.shapeType == Shape.ARC) {
                            // Find start and end angles of arc
                            float as = Geometry.angleDegrees(sh.xs[3], sh.ys[3], sh.xs[0], sh.ys[0]);
                            float ae = Geometry.angleDegrees(sh.xs[3], sh.ys[3], sh.xs[1], sh.ys[1]);
                            float af = Geometry.angleDegrees(sh.xs[3], sh.ys[3], sh.xs[2], sh.ys[2]);

                            // Convert and sort angles for AutoCAD
                            as = 360f - as;
                            ae = 360f - ae;
                            af = 360f - af;
                            if (as > af) {
                                if (as > ae && ae > af) {
                                    ang[0] = af;
                                    ang[1] = as - af;
                                }
                                else {
                                    ang[0] = as;
                                    ang[1] = (360f - as) + af;
                                }
                            }
                            else {
                                if (as < ae && ae < af) {
                                    ang[0] = as;
                                    ang[1] = af - as;
                                }
                                else {
                                    ang[0] = af;
                                    ang[1] = as + (360f - af);
                                }
                            }

                            // Make sure we don't have any bad angles...
                            if (     !Float.isNaN(sh.xs[3])
                                  && !Float.isNaN(sh.ys[3])
                                  && !Float.isNaN(sh.radius())
                                  && !Float.isNaN(ang[0])
                                  && !Float.isNaN(ang[1])) {
                                // Arc Parameters
                                buffWrite.write("  0\n");
                                buffWrite.write("ARC\n");
                                buffWrite.write("  5\n");
                                buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                nextObj++;
                                buffWrite.write("  8\n"); // Layer Group - 8
                                buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                                buffWrite.write(" 10\n");
                                buffWrite.write(sh.xs[3]*scaleUnit + "\n");
                                buffWrite.write(" 20\n");
                                buffWrite.write(sh.ys[3]*-scaleUnit + "\n");
                                buffWrite.write(" 30\n");
                                buffWrite.write("0.0\n");
                                buffWrite.write(" 40\n");
                                buffWrite.write(sh.radius()*scaleUnit + "\n");
                                buffWrite.write(" 50\n");
                                buffWrite.write(ang[0] + "\n");
                                buffWrite.write(" 51\n");
                                buffWrite.write((ang[0] + ang[1]) + "\n");
                            }
                        }
                        // Circle Object
                        else if (sh.shapeType == Shape.CIRCLE) {
                            if (     !Float.isNaN(sh.xs[0])
                                  && !Float.isNaN(sh.ys[0])
                                  && !Float.isNaN(sh.radius())) {
                                
                                // Circle parameters
                                buffWrite.write("  0\n");
                                buffWrite.write("CIRCLE\n");
                                buffWrite.write("  5\n");
                                buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                nextObj++;
                                buffWrite.write("  8\n"); // Layer Group - 8
                                buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                                buffWrite.write(" 10\n");
                                buffWrite.write(sh.xs[0]*scaleUnit + "\n");
                                buffWrite.write(" 20\n");
                                buffWrite.write(sh.ys[0]*-scaleUnit + "\n");
                                buffWrite.write(" 30\n");
                                buffWrite.write("0.0\n");
                                buffWrite.write(" 40\n");
                                buffWrite.write(sh.radius()*scaleUnit + "\n");
                            }
                        }
                        // Text Object
                        else if (sh.shapeType == Shape.TEXT) {
                            // Text parameters
                            if (     !Float.isNaN(sh.xs[0])
                                  && !Float.isNaN(sh.ys[0])
                                  && !Float.isNaN(sh.textSize)) {
                                
                                buffWrite.write("  0\n");
                                buffWrite.write("TEXT\n");
                                buffWrite.write("  5\n");
                                buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                nextObj++;
                                buffWrite.write("  8\n"); // Layer Group - 8
                                buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                                buffWrite.write(" 10\n"); // Alignment Point
                                buffWrite.write(sh.xs[0]*scaleUnit + "\n");
                                buffWrite.write(" 20\n");
                                buffWrite.write(sh.ys[0]*-scaleUnit + "\n");
                                buffWrite.write(" 30\n");
                                buffWrite.write("0.0\n");

                                buffWrite.write(" 11\n"); // Position Point
                                buffWrite.write((sh.xs[0]+1)*scaleUnit + "\n");
                                buffWrite.write(" 21\n");
                                buffWrite.write(sh.ys[0]*-scaleUnit + "\n");
                                buffWrite.write(" 31\n");
                                buffWrite.write("0.0\n");

                                buffWrite.write(" 40\n"); // Text Height
                                buffWrite.write((sh.textSize*0.4f) + "\n");

                                buffWrite.write(" 72\n"); // Center Alignment
                                buffWrite.write("1\n");

                                // Text itself...
                                buffWrite.write("  1\n");
                                buffWrite.write(sh.text + "\n");
                            }
                        }
                        // Line Object
                        else if (sh.shapeType == Shape.LINE) {
                            if (     !Float.isNaN(sh.xs[0])
                                  && !Float.isNaN(sh.ys[0])
                                  && !Float.isNaN(sh.xs[1])
                                  && !Float.isNaN(sh.ys[1])) {
                                
                                // Add a line to represent this shape
                                buffWrite.write(buildLineEntity(sh.xs[0], sh.ys[0], sh.xs[1], sh.ys[1],
                                                                Integer.toHexString(nextObj),
                                                                layers.getLayerName(sh.order).replace(" ", "_")));
                                nextObj++;

                            }
                        }
                        // Polyline object
                        else if (sh.shapeType == Shape.POLYLINE) {
                            if (     !Float.isNaN(sh.xs[0])
                                  && !Float.isNaN(sh.ys[0])
                                  && !Float.isNaN(sh.xs[1])
                                  && !Float.isNaN(sh.ys[1])) {
                                
                                // Polyline parameters
                                buffWrite.write("  0\n");
                                buffWrite.write("POLYLINE\n");
                                buffWrite.write("  5\n");
                                buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                nextObj++;
                                buffWrite.write("  8\n"); // Layer Group - 8
                                buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                                buffWrite.write(" 66\n");
                                buffWrite.write("1\n");
                                buffWrite.write(" 10\n");
                                buffWrite.write("0.0\n");
                                buffWrite.write(" 20\n");
                                buffWrite.write("0.0\n");
                                buffWrite.write(" 30\n");
                                buffWrite.write("0.0\n");
                                buffWrite.write(" 70\n");
                                buffWrite.write((sh.closed ? 1 : 0) + "\n");
                                
                                // Loop over vertices
                                for (int v = 0; v < sh.pointCount; v++) {
                                    buffWrite.write("  0\n");
                                    buffWrite.write("VERTEX\n");
                                    buffWrite.write("  5\n");
                                    buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                    nextObj++;
                                    buffWrite.write("  8\n"); // Layer Group - 8
                                    buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                                    buffWrite.write(" 10\n");
                                    buffWrite.write(sh.xs[v]*scaleUnit + "\n");
                                    buffWrite.write(" 20\n");
                                    buffWrite.write(sh.ys[v]*-scaleUnit + "\n");
                                    buffWrite.write(" 30\n");
                                    buffWrite.write("0.0\n");
                                    if (sh.bulges[v] != 0f) {
                                        buffWrite.write("  42\n");
                                        buffWrite.write(sh.bulges[v] + "\n");
                                    }
                                }
                                
                                // Finish off the polyline...
                                buffWrite.write("  0\n");
                                buffWrite.write("SEQEND\n");
                                buffWrite.write("  5\n");
                                buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                nextObj++;
                                buffWrite.write("  8\n"); // Layer Group - 8
                                buffWrite.write("0\n");
                            }
                        }
                        // Linear (horizontal or vertical) Dimension
                        else if (sh.shapeType == Shape.DIMENSION_LINEAR) {
                            // Linear dimension objects are built from separately
                            // defined entities in DXF. Essentially, add a dimension text object
                            // that holds the length of the line that the dimension represents.
                            // Second, we must add enough lines to 'extend' or 'elbow' to the
                            // dimension from the edge of the object.
                            float adjustX = 0f;
                            float adjustY = 0f;

                            if (     !Float.isNaN(sh.xs[0])
                                  && !Float.isNaN(sh.ys[0])
                                  && !Float.isNaN(sh.xs[1])
                                  && !Float.isNaN(sh.ys[1])
                                  && !Float.isNaN(sh.xs[2])
                                  && !Float.isNaN(sh.ys[2])) {
                                String strLen = Measures.formatMeasure(Math.abs(sh.ys[0]-sh.ys[1])*scaleUnit, units, precision);
                                // Horizontal dimension, swap string length
                                if (sh.flipped) { 
                                    strLen = Measures.formatMeasure(Math.abs(sh.xs[0]-sh.xs[1])*scaleUnit, units, precision);
                                }

                                if (!hideDimLines) {
                                    // Horizontal? Insert verticals...
                                    if (sh.flipped) { 
                                        // LINE:>START
                                        buffWrite.write(buildLineEntity(sh.xs[0], sh.ys[0], sh.xs[0], sh.ys[2],
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                        nextObj++;

                                        // LINE:END<
                                        buffWrite.write(buildLineEntity(sh.xs[1], sh.ys[1], sh.xs[1], sh.ys[2],
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                        nextObj++;

                                        // Find text length/offset
                                        Rect r = DrawStyles.measureText(dimTextHeight, strLen, Paint.Align.CENTER);
                                        r.offset((int)(sh.xs[2] - 0.5f*r.width()), (int)(sh.ys[2]));
                                        r.inset(-5, -5);
                                        float beg = Math.min(sh.xs[0], sh.xs[1]);
                                        float end = Math.max(sh.xs[0], sh.xs[1]);

                                        // Verify text is outside line endpoints
                                        if (r.left > beg && r.right < end) {
                                            // Add lines
                                            buffWrite.write(buildLineEntity(beg, sh.ys[2], r.left, sh.ys[2],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;

                                            buffWrite.write(buildLineEntity(end, sh.ys[2], r.right, sh.ys[2],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else if (r.right < beg) {
                                            // Text up against left extend (text out of line range)
                                            buffWrite.write(buildLineEntity(end, sh.ys[2], r.right, sh.ys[2],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else if (r.left > end) {
                                            // Add line (text beyond the right end of the line)
                                            buffWrite.write(buildLineEntity(beg, sh.ys[2], r.left, sh.ys[2],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else if ((r.left < beg && r.right > beg) ||
                                                 !(r.right > end) || !(r.left < end)) {
                                            // Adjust the text to be right next to the left of the line
                                            adjustX = beg - r.right;
                                            buffWrite.write(buildLineEntity(end, sh.ys[2], beg, sh.ys[2],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else {
                                            // Adjust the text to be right next to the right of the line
                                            adjustX = end - r.left;
                                            buffWrite.write(buildLineEntity(beg, sh.ys[2], end, sh.ys[2],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                    }
                                    // Else.. vertical dimension, insert horizontals
                                    else {
                                        // *---
                                        buffWrite.write(buildLineEntity(sh.xs[0], sh.ys[0], sh.xs[2], sh.ys[0],
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                        nextObj++;

                                        // -__
                                        buffWrite.write(buildLineEntity(sh.xs[1], sh.ys[1], sh.xs[2], sh.ys[1],
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                        nextObj++;

                                        // Find text length/offset
                                        Rect r = DrawStyles.measureText(dimTextHeight, strLen, Paint.Align.CENTER);
                                        r.offset((int)(sh.xs[2] - 0.5f*r.width()), (int)(sh.ys[2]));
                                        r.inset(-5, -5);
                                        float beg = Math.min(sh.ys[0], sh.ys[1]);
                                        float end = Math.max(sh.ys[0], sh.ys[1]);

                                        // Verify text is outside line endpoints
                                        if (r.top > beg && r.bottom < end) {
                                            // Add lines
                                            buffWrite.write(buildLineEntity(sh.xs[2], beg, sh.xs[2], r.top,
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;

                                            buffWrite.write(buildLineEntity(sh.xs[2], end, sh.xs[2], r.bottom,
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else if (r.bottom < beg) {
                                            // Text up against top extend (text out of line range)
                                            buffWrite.write(buildLineEntity(sh.xs[2], end, sh.xs[2], r.bottom,
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else if (r.top > end) {
                                            // Add line (text beyond the bottom end of the line)
                                            buffWrite.write(buildLineEntity(sh.xs[2], beg, sh.xs[2], r.top,
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else if ((r.top < beg && r.bottom > beg) ||
                                                 !(r.bottom > end) || !(r.top < end)) {
                                            // Adjust the text to be right next to the top of the line
                                            adjustY = beg - r.bottom;
                                            buffWrite.write(buildLineEntity(sh.xs[2], end, sh.xs[2], beg,
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                        else {
                                            // Adjust the text to be right next to the bottom of the line
                                            adjustY = end - r.top;
                                            buffWrite.write(buildLineEntity(sh.xs[2], beg, sh.xs[2], end,
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;
                                        }
                                    }
                                }

                                // Must have valid points for drawing...
                                // Add a text object to represent this shape
                                buffWrite.write("  0\n");
                                buffWrite.write("TEXT\n");
                                buffWrite.write("  5\n");
                                buffWrite.write(Integer.toHexString(nextObj) + "\n");
                                nextObj++;
                                buffWrite.write("  8\n"); // Layer Group - 8
                                buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                                buffWrite.write(" 10\n"); // Alignment Point
                                buffWrite.write((sh.xs[2]+adjustX)*scaleUnit + "\n");
                                buffWrite.write(" 20\n");
                                buffWrite.write((sh.ys[2]+adjustY)*-scaleUnit + "\n");
                                buffWrite.write(" 30\n");
                                buffWrite.write("0.0\n");

                                buffWrite.write(" 11\n"); // Position Point
                                buffWrite.write((adjustX+(sh.xs[2]+1))*scaleUnit + "\n");
                                buffWrite.write(" 21\n");
                                buffWrite.write((adjustY+sh.ys[2])*-scaleUnit + "\n");
                                buffWrite.write(" 31\n");
                                buffWrite.write("0.0\n");

                                buffWrite.write(" 40\n"); // Text Height
                                buffWrite.write((dimTextHeight*0.4f) + "\n");

                                buffWrite.write(" 72\n"); // Center Alignment
                                buffWrite.write("1\n");

                                // Text itself...
                                buffWrite.write("  1\n");
                                buffWrite.write(strLen + "\n");
                            }
                        }
                        // Aligned Dimension
                        else if (sh.shapeType == Shape.DIMENSION_ALIGNED) {
                            // Aligned dimension objects are built from separately
                            // defined entities in DXF. Essentially, add a dimension text object
                            // that holds the length, second, add a crossbar through the
                            // dimension text and extension lines from the measured points.
                            String strLen = Measures.formatMeasure(Geometry.distance(sh.xs[0], sh.ys[0], sh.xs[1], sh.ys[1])*scaleUnit, units, precision);

                            if (!hideDimLines) {
                                // Find text length/offset
                                Rect r = DrawStyles.measureText(dimTextHeight, strLen, Paint.Align.CENTER);
                                r.offset((int)(sh.xs[2] - 0.5f*r.width()), (int)(sh.ys[2]));
                                r.inset(-5, -5);

                                float[] pts = Geometry.perpendicularIntersection(sh.xs[0],sh.ys[0],
                                                                                 sh.xs[1],sh.ys[1],
                                                                                 sh.xs[2],sh.ys[2]);

                                float ad = Geometry.angleDegrees(pts[0], pts[1], sh.xs[2], sh.ys[2]);
                                float dd = Geometry.distance(pts[0], pts[1], sh.xs[2], sh.ys[2]);
                                float textX = sh.xs[2];
                                float textY = sh.ys[2];

                                // Crossbar end points, the measured points moved out to the text
                                float crossX1 = sh.xs[0] + Geometry.xOffset(dd, ad);
                                float crossY1 = sh.ys[0] + Geometry.yOffset(dd, ad);
                                float crossX2 = sh.xs[1] + Geometry.xOffset(dd, ad);
                                float crossY2 = sh.ys[1] + Geometry.yOffset(dd, ad);

                                float beg = Math.min(crossX1, crossX2);
                                float end = Math.max(crossX1, crossX2);
                                float begY = Math.min(crossY1, crossY2);
                                float endY = Math.max(crossY1, crossY2);

                                // Verify text lies within the crossbar, grown by a unit so that a
                                // level crossbar counts
                                if (textX > beg - 1
                                        && textX < end + 1
                                        && textY > begY - 1
                                        && textY < endY + 1) {

                                    // Calculate X,Y intersection and draw line...
                                    float[] p1 = Geometry.segmentIntersection(crossX1, crossY1, crossX2, crossY2, r.left, r.bottom, r.right, r.bottom);
                                    float[] p2 = Geometry.segmentIntersection(crossX1, crossY1, crossX2, crossY2, r.left, r.top, r.right, r.top);
                                    if (p1 == null || p2 == null) {
                                        p1 = Geometry.segmentIntersection(crossX1, crossY1, crossX2, crossY2, r.left, r.top, r.left, r.bottom);
                                        p2 = Geometry.segmentIntersection(crossX1, crossY1, crossX2, crossY2, r.right, r.top, r.right, r.bottom);
                                    }
                                    if (p1 != null && p2 != null) {
                                        if (Geometry.distance(p1[0], p1[1], crossX1, crossY1)
                                                < Geometry.distance(p2[0], p2[1], crossX1, crossY1)) {

                                            // Add crossbar, broken around the text
                                            buffWrite.write(buildLineEntity(crossX1,crossY1, p1[0],p1[1],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;

                                            buffWrite.write(buildLineEntity(crossX2,crossY2, p2[0],p2[1],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                        }
                                        else {
                                            // Add crossbar, broken around the text
                                            buffWrite.write(buildLineEntity(crossX1,crossY1, p2[0],p2[1],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                            nextObj++;

                                            buffWrite.write(buildLineEntity(crossX2,crossY2, p1[0],p1[1],
                                                                            Integer.toHexString(nextObj),
                                                                            layers.getLayerName(sh.order).replace(" ", "_")));
                                        }
                                    }
                                    else {
                                        // Add the crossbar
                                        buffWrite.write(buildLineEntity(crossX1, crossY1, crossX2, crossY2,
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                    }
                                }
                                else if (textX < beg) {
                                    // Text left of the crossbar, run from its right end to the text
                                    float farX;
                                    float farY;
                                    if (crossX1 > crossX2) {
                                        farY = crossY1;
                                        farX = crossX1;
                                    }
                                    else {
                                        farY = crossY2;
                                        farX = crossX2;
                                    }
                                    float[] p1 = Geometry.segmentIntersection(textX, textY, farX, farY, r.left, r.top, r.right, r.top);
                                    if (p1 == null) {
                                        p1 = Geometry.segmentIntersection(textX, textY, farX, farY, r.left, r.bottom, r.right, r.bottom);
                                    }
                                    if (p1 == null) {
                                        p1 = Geometry.segmentIntersection(textX, textY, farX, farY, r.right, r.top, r.right, r.bottom);
                                    }
                                    if (p1 != null) {
                                        buffWrite.write(buildLineEntity(farX, farY, p1[0], p1[1],
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                    }
                                }
                                else {
                                    // Otherwise run the crossbar from its left end to the text
                                    float farX;
                                    float farY;
                                    if (crossX1 < crossX2) {
                                        farY = crossY1;
                                        farX = crossX1;
                                    }
                                    else {
                                        farY = crossY2;
                                        farX = crossX2;
                                    }
                                    float[] p1 = Geometry.segmentIntersection(textX, textY, farX, farY, r.left, r.top, r.right, r.top);
                                    if (p1 == null) {
                                        p1 = Geometry.segmentIntersection(textX, textY, farX, farY, r.left, r.bottom, r.right, r.bottom);
                                    }
                                    if (p1 == null) {
                                        p1 = Geometry.segmentIntersection(textX, textY, farX, farY, r.left, r.top, r.left, r.bottom);
                                    }
                                    if (p1 != null) {
                                        buffWrite.write(buildLineEntity(farX, farY, p1[0], p1[1],
                                                                        Integer.toHexString(nextObj),
                                                                        layers.getLayerName(sh.order).replace(" ", "_")));
                                    }
                                }
                                nextObj++;

                                // Extension lines from the measured points to the crossbar
                                buffWrite.write(buildLineEntity(sh.xs[0], sh.ys[0], crossX1, crossY1,
                                                                Integer.toHexString(nextObj),
                                                                layers.getLayerName(sh.order).replace(" ", "_")));
                                nextObj++;

                                buffWrite.write(buildLineEntity(sh.xs[1], sh.ys[1], crossX2, crossY2,
                                                                Integer.toHexString(nextObj),
                                                                layers.getLayerName(sh.order).replace(" ", "_")));
                                nextObj++;

                            } // Done with not hiding dimension line

                            // Add a text object to represent this shape
                            buffWrite.write("  0\n");
                            buffWrite.write("TEXT\n");
                            buffWrite.write("  5\n");
                            buffWrite.write(Integer.toHexString(nextObj) + "\n");
                            nextObj++;
                            buffWrite.write("  8\n"); // Layer Group - 8
                            buffWrite.write(layers.getLayerName(sh.order).replace(" ", "_") + "\n");
                            buffWrite.write(" 10\n"); // Alignment Point
                            buffWrite.write(sh.xs[2]*scaleUnit + "\n");
                            buffWrite.write(" 20\n");
                            buffWrite.write(sh.ys[2]*-scaleUnit + "\n");
                            buffWrite.write(" 30\n");
                            buffWrite.write("0.0\n");

                            buffWrite.write(" 11\n"); // Position Point
                            buffWrite.write((sh.xs[2]+1)*scaleUnit + "\n");
                            buffWrite.write(" 21\n");
                            buffWrite.write(sh.ys[2]*-scaleUnit + "\n");
                            buffWrite.write(" 31\n");
                            buffWrite.write("0.0\n");

                            buffWrite.write(" 40\n"); // Text Height
                            buffWrite.write((dimTextHeight*0.4f) + "\n");

                            buffWrite.write(" 72\n"); // Center Alignment
                            buffWrite.write("1\n");

                            // Text itself...
                            buffWrite.write("  1\n");
                            buffWrite.write(strLen + "\n");
                        }
                    }
                }
            }

            // Finish File
            buffWrite.write("  0\n"); 
            buffWrite.write("ENDSEC\n");

            buffWrite.write("  0\n");
            buffWrite.write("EOF\n");

            // Close the writer
            buffWrite.close();
        } catch (IOException ex) {}
    }

    /**
     * Save drawing to (*.td2) file.
     * The header holds the "VRSN", "ZOOM", "SCAL" and (optional) "IMAG"
     * entries, followed by the layer table and the shape list.
     * See loadDrawing for the entry layout.
     * 
     * @param tdFileName
     * @param layers
     * @param shapes
     * @param originZoom - {origin x, origin y, zoom}
     * @param imagePath  - Path to image
     * @param scaleUnit  - Inch scale unit value
     * @return Boolean   - Was drawing saved successfully?
     */
    public static boolean saveDrawing(String tdFileName, LayerTable layers, ShapeCollection shapes,
                                      float[] originZoom, String imagePath, float scaleUnit) {
        boolean saved = true;

        File sdcard;
        File file;
        FileOutputStream outStr = null;
        BufferedOutputStream buffStr;
        DataOutputStream outDataStr;

        try {
            // Can we write with this file..            
            sdcard = Environment.getExternalStorageDirectory();
            if (!sdcard.canWrite()) {
                return(false);
            }

            // Make sure filename ends with '.td2'
            if (!tdFileName.endsWith(".td2")) {
                tdFileName += ".td2";
            }

            // File / Data output
            ensureParentDirs(tdFileName);
            file = new File(sdcard, tdFileName);
            outStr = new FileOutputStream(file);
            buffStr = new BufferedOutputStream(outStr);
            outDataStr = new DataOutputStream(buffStr);

            // Write Header...
            // 4-character ID followed by the float or int data that belongs to it
            outDataStr.writeChars("VRSN"); // Version
            outDataStr.writeInt(2);

            outDataStr.writeChars("ZOOM");
            outDataStr.writeFloat(originZoom[0]); // Origin X
            outDataStr.writeFloat(originZoom[1]); // Origin Y
            outDataStr.writeFloat(originZoom[2]); // Zoom

            outDataStr.writeChars("SCAL");// Scale unit
            outDataStr.writeFloat(scaleUnit);

            // Do we have an image?
            if (imagePath != null) {
                outDataStr.writeChars("IMAG"); // Image

                // Length of File
                outDataStr.writeInt(imagePath.length());
                outDataStr.writeChars(imagePath); // Filename, path relative to SDCARD
            }

            // Output layer/shape data
            shapes.writeShapes(outDataStr, layers.writeLayers(outDataStr));

            // Close the file
            outDataStr.close();

        } catch (IOException ex) { saved = false; }
        finally {
            try { if (outStr != null) outStr.close(); } catch (IOException ex) { }
        }
        
        return(saved);
    }

    /**
     * Load drawing from (*.td2) file.
     * Each entry starts with a 4-character ID, followed by its data:
     * 
     * "VRSN" version:int
     * "ZOOM" origin x, origin y, zoom:float
     * "SCAL" scale unit value:float
     * "IMAG" length:int, image filename:chars
     * "SLYR" start layer table (adds default layer and clears the layer list)
     * "LAYR" length:int, name:chars, color:int, line type:int, line width:float, visible:boolean
     * "CLYR" current layer:int
     * "LINE" order:int, x1,y1,x2,y2:float
     * "PONT" order:int, x,y:float
     * "CRCL" order:int, x1,y1,x2,y2:float
     * "ARC3" order:int, x1,y1,x2,y2,x3,y3,x4,y4:float
     * "TEXT" order:int, x,y:float, length:int, text:chars, text size:float
     * "NOTE" order:int, x,y:float, length:int, text:chars
     * "POLY" order:int, point count:int, per point x,y:float (and bulge:float, version 2+),
     *        closed:boolean
     * "DMLN" order:int, x1,y1,x2,y2,x3,y3:float, flip:boolean
     * "DMAL" order:int, x1,y1,x2,y2,x3,y3:float
     * 
     * @param tdFileName
     * @param layers
     * @param shapes
     * @param originZoom - {origin x, origin y, zoom, scale unit}
     * @param imagePath - Path to image
     * @return boolean  - Drawing was loaded successfully?
     */
    public static boolean loadDrawing(String tdFileName, LayerTable layers, ShapeCollection shapes,
                                      float[] originZoom, String[] imagePath) {
        
        boolean loaded = true;
        File sdcard;
        File file;
        FileInputStream inStr = null;
        BufferedInputStream buffStr;
        DataInputStream inDataStr;
        int shapeOrder = 0;
        int version = 1; // Assist with loading drawings saved before point data was revised
        try {

            // Can we read this file..
            sdcard = Environment.getExternalStorageDirectory();
            if (!sdcard.canRead()) {
                return(false);
            }

            // File / Data input
            file = new File(sdcard, tdFileName);
            inStr = new FileInputStream(file);
            buffStr = new BufferedInputStream(inStr);
            inDataStr = new DataInputStream(buffStr);

            // Read Header...
            // 4-character ID followed by the float or int data that belongs to it
            try {
                // Read until EOF
                while (true) { // This will quit when it reads past the end.

                    // Read the type-code of the data here
                    String typ  = "";
                    typ += "" + inDataStr.readChar();
                    typ += "" + inDataStr.readChar();
                    typ += "" + inDataStr.readChar();
                    typ += "" + inDataStr.readChar();

                    // Data tag for version
                    if (typ.compareToIgnoreCase("VRSN") == 0) {
                        version = inDataStr.readInt();
                        continue;
                    }

                    // Data tag for zoom
                    if (typ.compareToIgnoreCase("ZOOM") == 0) {
                        originZoom[0] = inDataStr.readFloat();
                        originZoom[1] = inDataStr.readFloat();
                        originZoom[2] = inDataStr.readFloat();
                        continue;
                    }

                    // Data tag for scale
                    if (typ.compareToIgnoreCase("SCAL") == 0) {
                        originZoom[3] = inDataStr.readFloat();
                        continue;
                    }

                    // Data tag for image
                    if (typ.compareToIgnoreCase("IMAG") == 0) {
                        String str = "";
                        int length = inDataStr.readInt();
                        for (int i = 0; i < length; i++) {
                            str += inDataStr.readChar();
                        }
                        // Pass imagepath back to the caller
                        imagePath[0] = str;
                        continue;
                    }

                    // Default layer, single layer, do not store...
                    if (typ.compareToIgnoreCase("SLYR") == 0) {
                        // Add default layer and clear layer list.
                        layers.addLayer("0", 1, 1f, true, 0);
                        layers.resetLayers();
                        continue;
                    }

                    // Data tag for layer
                    if (typ.compareToIgnoreCase("LAYR") == 0) {
                        String name = "";
                        int length = inDataStr.readInt();
                        for (int i = 0; i < length; i++) {
                            name += inDataStr.readChar();
                        }
                        // Add layer
                        int color   = inDataStr.readInt();
                        int lineTyp = inDataStr.readInt();
                        layers.addLayer(name, color, inDataStr.readFloat(), inDataStr.readBoolean(), lineTyp);
                        continue;
                    }

                    // Data tag for current layer
                    if (typ.compareToIgnoreCase("CLYR") == 0) {
                        layers.currentLayer = inDataStr.readInt();
                        continue;
                    }

                    // Data tag for line
                    if (typ.compareToIgnoreCase("LINE") == 0) {
                        shapeOrder = inDataStr.readInt(); // Get Order of shape
                        shapes.addShape(new Shape(Shape.LINE, shapeOrder, // Line
                                                  inDataStr.readFloat(), inDataStr.readFloat(), // Points (x,y)
                                                  inDataStr.readFloat(), inDataStr.readFloat()));
                        continue;
                    }

                    // Data tag for point
                    if (typ.compareToIgnoreCase("PONT") == 0) {
                        shapeOrder = inDataStr.readInt();
                        shapes.addShape(new Shape(shapeOrder,
                                                  inDataStr.readFloat(), inDataStr.readFloat())); // Point (x,y)
                        continue;
                    }

                    // Data tag for circle
                    if (typ.compareToIgnoreCase("CRCL") == 0) {
                        shapeOrder = inDataStr.readInt();
                        shapes.addShape(new Shape(Shape.CIRCLE, shapeOrder, // Circle
                                                  inDataStr.readFloat(), inDataStr.readFloat(), // Points (x,y)
                                                  inDataStr.readFloat(), inDataStr.readFloat()));
                        continue;
                    }

                    // Data tag for arc3
                    if (typ.compareToIgnoreCase("ARC3") == 0) {
                        shapeOrder = inDataStr.readInt();
                        shapes.addShape(new Shape(shapeOrder,
                                        inDataStr.readFloat(), inDataStr.readFloat(), // Points (x,y)
                                        inDataStr.readFloat(), inDataStr.readFloat(),
                                        inDataStr.readFloat(), inDataStr.readFloat(),
                                        inDataStr.readFloat(), inDataStr.readFloat()));
                        continue;
                    }

                    // Data tag for text
                    if (typ.compareToIgnoreCase("TEXT") == 0) {
                        shapeOrder = inDataStr.readInt();
                        float x = inDataStr.readFloat();
                        float y = inDataStr.readFloat();
                        String str = "";
                        int textLength = inDataStr.readInt();
                        for (int i = 0; i < textLength; i++) {
                            str += inDataStr.readChar();
                        }
                        float textSize = inDataStr.readFloat();
                        shapes.addShape(new Shape(Shape.TEXT, shapeOrder, x, y, str, textSize));
                        continue;
                    }

                    // Data tag for note
                    if (typ.compareToIgnoreCase("NOTE") == 0) {
                        shapeOrder = inDataStr.readInt();
                        float x = inDataStr.readFloat();
                        float y = inDataStr.readFloat();
                        String str = "";
                        int length = inDataStr.readInt();
                        for (int i = 0; i < length; i++) {
                            str += inDataStr.readChar();
                        }
                        shapes.addShape(new Shape(shapeOrder, x, y, str));
                        continue;
                    }

                    // Data tag for polyline object
                    if (typ.compareToIgnoreCase("POLY") == 0) {
                        shapeOrder = inDataStr.readInt();
                        int pointCount = inDataStr.readInt();
                        // Each point takes at least two floats, so the count cannot exceed what the file holds
                        if (pointCount < 0 || pointCount > file.length() / 8) {
                            throw new EOFException();
                        }
                        float[] xs = new float[pointCount];
                        float[] ys = new float[pointCount];
                        float[] bulges = new float[pointCount];
                        for (int i = 0; i < pointCount; i++) {
                            xs[i] = inDataStr.readFloat();
                            ys[i] = inDataStr.readFloat();
                            // Must read bulge information if version 2+
                            if (version < 2) {
                                bulges[i] = 0f;
                            }
                            else {
                                bulges[i] = inDataStr.readFloat();
                            }
                        }
                        // Is this polyline closed?
                        boolean isClosed = inDataStr.readBoolean();
                        // Add the polyline
                        shapes.addShape(new Shape(shapeOrder, pointCount, xs, ys, bulges, isClosed));
                        continue;
                    }

                    // Data tag for dimension line object
                    if (typ.compareToIgnoreCase("DMLN") == 0) {
                        shapeOrder = inDataStr.readInt();
                        shapes.addShape(new Shape(
                                        shapeOrder,
                                        inDataStr.readFloat(), inDataStr.readFloat(), // Points (x,y)
                                        inDataStr.readFloat(), inDataStr.readFloat(),
                                        inDataStr.readFloat(), inDataStr.readFloat(),
                                        inDataStr.readBoolean())); // Horizontal or Vertical
                        continue;
                    }

                    // Data tag for dimension angle object
                    if (typ.compareToIgnoreCase("DMAL") == 0) {
                        shapeOrder = inDataStr.readInt();
                        shapes.addShape(new Shape(
                                        shapeOrder,
                                        inDataStr.readFloat(), inDataStr.readFloat(), // Points (x,y)
                                        inDataStr.readFloat(), inDataStr.readFloat(),
                                        inDataStr.readFloat(), inDataStr.readFloat()));
                        continue;
                    }
                }

            } catch (EOFException eofex) {
                buffStr.close();
            }
            

        } catch (IOException ex) {
            loaded = false;
        } finally {
            try { if (inStr != null) inStr.close(); } catch (IOException ex) { }
        }
        
        // Return with status
        return(loaded);
    }
    
    /**
     * Load bitmap from file
     * @param imageFile
     * @return ret - Bitmap created from given file
     */
    public static Bitmap loadBitmap(String imageFile) {
        Bitmap ret = null;
        File sdcard;
        File file;
        try {
            // Can we read this file..
            sdcard = Environment.getExternalStorageDirectory();
            if (sdcard.canRead()) {
                file = new File(sdcard, imageFile);
                FileInputStream in = new FileInputStream(file);
                try { ret = BitmapFactory.decodeStream(in); } finally { in.close(); }
            }
        } catch (IOException ioex) {
        } catch (OutOfMemoryError ooe) {
        }
        return(ret);
    }
    
    /**
     * Ensures that the directories for the given filename
     * exist. Builds missing directories to ensure that the
     * following filename can be written to disk.
     * @param fileName
     */
    private static void ensureParentDirs(String fileName) {
        // Check for filename containing '/' and build
        // missing directories.
        if (fileName.contains("/")) {
            String[] path = fileName.split("/");
            // We have a path...
            if (path.length > 1) {
                // Create a file pointer.
                File sdcard = Environment.getExternalStorageDirectory();
                if (!sdcard.canWrite()) {
                    return;
                }
                for (int i = 0; i < path.length-1; i++) {
                    // Check that the subdirectory exists.
                    sdcard = new File(sdcard, path[i]);
                    if (!sdcard.exists()) {
                        // Create the directory.
                        sdcard.mkdir(); // Make the subdirectory
                    }
                }
            }
        }
    }
}
